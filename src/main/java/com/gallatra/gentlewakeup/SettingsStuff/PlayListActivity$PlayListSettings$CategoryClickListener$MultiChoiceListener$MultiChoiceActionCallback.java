package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.audio.SoundCallback;
import app.settings.SettingsHelper;

import logging.AppLog;

/**
 * Runs when the editor for a newly checked row closes. It reverts the check if the sound may not
 * be used.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener$MultiChoiceActionCallback implements SoundCallback {

    final PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener listener;
    final DialogInterface dialog;
    final int index;

    PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener$MultiChoiceActionCallback(PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener listener, DialogInterface dialog, int index) {
        this.listener = listener;
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void onChanged() {
        AppLog.logger.log("", "soundProvider onMenuActionFinished");
        // Uncheck a premium sound when the premium version was not purchased
        if ((!listener.categoryListener.settings.settingsState.appSettings.isPurchased(listener.categoryListener.settings.settingsState.inAppInfo.featureId, SettingsHelper.getAppPreferences(listener.categoryListener.settings.context)))
                && SettingsHelper.isPremiumSound((String) listener.values.get(index), false)) {
            ((AlertDialog) dialog).getListView().setItemChecked(index, false);
            // The row is unchecked before the premium screen opens, so a later OK does not add it.
            listener.categoryListener.settings.activity.settingsFragment.startActivityOfClass(901, PremiumPreferenceActivity.class);
        }
    }
}
