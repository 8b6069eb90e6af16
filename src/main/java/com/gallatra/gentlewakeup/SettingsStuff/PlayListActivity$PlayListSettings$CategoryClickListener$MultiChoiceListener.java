package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.audio.Sound;

/**
 * Check toggles in the multi-select sound dialog. The Sound built here only feeds the editor; OK
 * builds fresh items from the checked positions.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final PlayListActivity$PlayListSettings$CategoryClickListener categoryListener;
    final ArrayList labels;
    final ArrayList values;
    final int categoryIndex;

    PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener(PlayListActivity$PlayListSettings$CategoryClickListener categoryListener, ArrayList labels, ArrayList values, int categoryIndex) {
        super();
        this.categoryListener = categoryListener;
        this.labels = labels;
        this.values = values;
        this.categoryIndex = categoryIndex;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int index, boolean isChecked) {
        // Unchecking opens no editor. The row just leaves the checked set.
        if (isChecked) {
            Sound sound = categoryListener.settings.createSoundItem(labels, values, index);
            sound.launchEditor(categoryListener.settings.activity, categoryListener.settings.context, categoryListener.settings.activity, new PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener$MultiChoiceActionCallback(this, dialog, index));
        }
        // Re-evaluated on both check and uncheck, so unchecking the last row disables OK.
        categoryListener.settings.updateOkButton(categoryListener.settings.currentDialog);
    }
}
