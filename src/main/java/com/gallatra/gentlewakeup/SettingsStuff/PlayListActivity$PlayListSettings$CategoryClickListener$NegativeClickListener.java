package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.DialogInterface;

/**
 * Cancel handler of the sound dialog: closes it and adds nothing.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener$NegativeClickListener implements DialogInterface.OnClickListener {

    final PlayListActivity$PlayListSettings$CategoryClickListener categoryListener;

    PlayListActivity$PlayListSettings$CategoryClickListener$NegativeClickListener(PlayListActivity$PlayListSettings$CategoryClickListener categoryListener) {
        super();
        this.categoryListener = categoryListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
