package com.gallatra.gentlewakeup.SettingsStuff;

import app.audio.Sound;
import app.audio.SoundCallback;
import app.settings.SettingsHelper;

import logging.AppLog;

/**
 * Runs when the editor for a sound picked from the custom list closes. It decides whether that
 * sound is added.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener$SoundMenuActionCallback implements SoundCallback {

    final PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener clickListener;
    final int index;
    final Sound sound;

    @Override
    public void onChanged() {
        AppLog.logger.log("", "soundProvider onMenuActionFinished");
        // If the app is not purchased and the picked value is a premium sound, the premium screen
        // opens (request 901) and nothing is added.
        if ((!clickListener.categoryListener.settings.settingsState.appSettings.isPurchased(clickListener.categoryListener.settings.settingsState.inAppInfo.featureId, SettingsHelper.getAppPreferences(clickListener.categoryListener.settings.context))) &&
                SettingsHelper.isPremiumSound((String) clickListener.values.get(index), false)) {
            clickListener.categoryListener.settings.activity.settingsFragment.startActivityOfClass(901, PremiumPreferenceActivity.class);
        } else {
            clickListener.categoryListener.settings.addItem(sound, true);
        }
    }

    PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener$SoundMenuActionCallback(PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener clickListener, int index, Sound sound) {
        this.clickListener = clickListener;
        this.index = index;
        this.sound = sound;
    }
}
