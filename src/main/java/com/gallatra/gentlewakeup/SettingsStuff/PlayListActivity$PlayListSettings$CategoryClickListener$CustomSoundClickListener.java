package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.DialogInterface;

import java.util.ArrayList;

import logging.AppLog;

import app.audio.Sound;

/**
 * Single-choice handler for the custom category. A tap opens the sound editor at once, and there
 * is no OK step.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener implements DialogInterface.OnClickListener {

    final PlayListActivity$PlayListSettings$CategoryClickListener categoryListener;
    final ArrayList labels;
    final ArrayList values;

    PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener(PlayListActivity$PlayListSettings$CategoryClickListener categoryListener, ArrayList labels, ArrayList values) {
        super();
        this.categoryListener = categoryListener;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public void onClick(DialogInterface dialog, final int index) {
        AppLog.logger.log("", "sound builder onClick");
        // Stop any preview before the editor opens.
        categoryListener.settings.soundProvider.stopPlayback();
        // index is a row of the filtered list, which lines up with labels and values.
        Sound sound = categoryListener.settings.createSoundItem(labels, values, index);
        sound.launchEditor(categoryListener.settings.activity, categoryListener.settings.context, categoryListener.settings.activity, new PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener$SoundMenuActionCallback(this, index, sound));
    }
}
