package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import app.audio.Sound;

/**
 * OK handler. It adds one new playlist item per checked row.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener$PositiveClickListener implements DialogInterface.OnClickListener {

    final PlayListActivity$PlayListSettings$CategoryClickListener categoryListener;
    final ArrayList labels;
    final ArrayList values;

    PlayListActivity$PlayListSettings$CategoryClickListener$PositiveClickListener(PlayListActivity$PlayListSettings$CategoryClickListener categoryListener, ArrayList labels, ArrayList values) {
        super();
        this.categoryListener = categoryListener;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        java.util.ArrayList<Sound> soundItems = new java.util.ArrayList<Sound>();
        // Positions that were checked and then unchecked can remain with value false, so valueAt
        // is tested. For {1:true, 4:false, 6:true}, rows 1 and 6 are added.
        android.util.SparseBooleanArray selectedItem = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
        if (selectedItem != null) {
            for (int index = 0; index < selectedItem.size(); index++) {
                if (selectedItem.valueAt(index)) {
                    Sound sound = categoryListener.settings.createSoundItem(labels, values, selectedItem.keyAt(index));
                    categoryListener.settings.addItem(sound, false);
                }
            }
        }
    }
}
