/*
 * Edits the stored sleep timer config directly. The when-finished, duration, info text and
 * show-info preferences write their new values into settingsState.appSettings and then call
 * reloadSettings. The light, sound, quick and meditation items open separate screens with request
 * code 0, handing them the current sleepTimerSound; an OK result from any of them replaces the
 * whole config with the one read back through FallSettingsHolder. refreshState rewrites the
 * summaries from the stored values, so every field it touches must be assigned in onCreate before
 * it runs.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;
import com.gallatra.weatherproof.R;

import bedtime.FallSettingsHolder;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

public class SleepTimerSettingsActivity extends SettingsHostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new SleepTimerSettingsFragment(), savedInstanceState);
    }

    public static class SleepTimerSettingsFragment extends SettingsFragment {
        ListPreference whenFinishedList;
        EditTextPreference fallTextPreference;
        ListPreference durationList;
        Preference lightSettingsPreference;
        Preference soundSettingsPreference;
        Preference quickSettingsPreference;
        Preference meditationSettingsPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sleep_timer);

            whenFinishedList = (ListPreference)findPreference("sleepTimerWhenFinished");
            // When isGooglePlayBuild() is true, the list is only removed from the screen; the
            // field still holds it, so refreshState can still set its summary.
            if (SettingsHelper.isGooglePlayBuild()) getPreferenceScreen().removePreference(whenFinishedList);
            else {
                // String.valueOf turns the stored value into the string form that ListPreference
                // compares with its entry values.
                whenFinishedList.setValue(String.valueOf(settingsState.appSettings.sleepTimerWhenFinished));
                SettingsHelper.setChangeListener(context, whenFinishedList, (preference, newValue) -> onWhenFinishedChanged(preference, newValue));
            }

            durationList = (ListPreference) findPreference("sleepTimerDuration");
            // The int duration is set as a string, so 60 becomes "60", and it must equal one of
            // the list's entry values to show as selected.
            durationList.setValue(String.valueOf(settingsState.appSettings.sleepTimerSound.duration));
            SettingsHelper.bindPreference(durationList, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Entry values are strings, so "60" is parsed back to 60; a non-numeric entry
                    // value would throw NumberFormatException.
                    settingsState.appSettings.sleepTimerSound.duration = Integer.valueOf((String) o);
                    reloadSettings();
                    return true;
                }
            }, null);

            lightSettingsPreference = findPreference("sleepTimerLightSettings");
            SettingsHelper.setClickListener(context, lightSettingsPreference, preference -> openLightSettings(preference));
            soundSettingsPreference = findPreference("sleepTimerSoundSettings");
            SettingsHelper.setClickListener(context, soundSettingsPreference, preference -> openSoundSettings(preference));

            quickSettingsPreference =findPreference("sleepTimerQuickSettings");
            // Removed under the same condition as the when-finished list. When removed it gets no
            // click listener, but refreshState still passes it to setBreathsSummary.
            if (SettingsHelper.isGooglePlayBuild()) getPreferenceScreen().removePreference(quickSettingsPreference); else SettingsHelper.setClickListener(context, quickSettingsPreference, preference -> openQuickSettings(preference));

            meditationSettingsPreference = findPreference("sleepTimerMeditationSettings");
            // Removed under the same condition; refreshState never updates this preference.
            if (SettingsHelper.isGooglePlayBuild()) getPreferenceScreen().removePreference(meditationSettingsPreference); else SettingsHelper.setClickListener(context, meditationSettingsPreference, preference -> openMeditationSettings(preference));

            fallTextPreference = (EditTextPreference) findPreference("fallText");
            // The text and switch are filled from the config before their listeners are attached.
            fallTextPreference.setText(settingsState.appSettings.sleepTimerSound.fallText);
            SettingsHelper.setChangeListener(context, fallTextPreference, (preference, newValue) -> onFallTextChanged(preference, newValue));

            SwitchPreference fallPreferenceLong = (SwitchPreference) findPreference("fallShowInfo");
            fallPreferenceLong.setChecked(settingsState.appSettings.sleepTimerSound.showInfo);
            SettingsHelper.setChangeListener(context, fallPreferenceLong, (preference, newValue) -> onShowInfoChanged(preference, newValue));

            SettingsHelper.setClickListener(context, findPreference("article"), preference -> openArticle(preference));
            refreshState();
        }

        private boolean openLightSettings(Preference preference) {
            // Each sub-screen receives the current config and request code 0, and onActivityResult
            // handles all four the same way.
            SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.sleepTimerSound, 0, FallSettingsLightActivity.class);
            return true;
        }

        private boolean openSoundSettings(Preference preference) {
            SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.sleepTimerSound, 0, FallSettingsSoundActivity.class);
            return true;
        }

        private boolean openQuickSettings(Preference preference) {
            SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.sleepTimerSound, 0, FallSettingsQuickActivity.class);
            return true;
        }

        private boolean openMeditationSettings(Preference preference) {
            SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.sleepTimerSound, 0, FallSettingsMeditationActivity.class);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The check runs after the super call. An OK result with code 0 replaces the whole
            // sleepTimerSound object, not single fields.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                FallSettingsHolder holder = new FallSettingsHolder();
                holder.loadFromIntent(data);
                settingsState.appSettings.sleepTimerSound = holder.config;
                reloadSettings();
            }
        }
        private boolean openArticle(Preference preference) {
            SettingsHelper.logArticleView(context, "lull");
            SettingsHelper.openWebsite(context, "http://sleepguide.example/articles/how-to-fall-asleep-faster");
            return true;
        }

        private boolean onWhenFinishedChanged(Preference preference, Object o) {
            // The raw list value is stored as is; this is the same field the chooser's night clock
            // preset sets to "nightMode".
            settingsState.appSettings.sleepTimerWhenFinished = (String) o;
            reloadSettings();
            return true;
        }

        private boolean onFallTextChanged(Preference preference, Object o) {
            settingsState.appSettings.sleepTimerSound.fallText = (String) o;
            reloadSettings();
            return true;
        }

        private boolean onShowInfoChanged(Preference preference, Object o) {
            // The switch delivers a Boolean, which is unboxed straight into showInfo.
            settingsState.appSettings.sleepTimerSound.showInfo = (Boolean) o;
            reloadSettings();
            return true;
        }

        @Override
        public void refreshState() {
            // getEntryLabelForInt finds the label for the int duration; the sound and light
            // summaries take each part's enabled flag and start minutes.
            durationList.setSummary(SettingsHelper.getEntryLabelForInt(settingsState.appSettings.sleepTimerSound.duration, durationList));
            whenFinishedList.setSummary(SettingsHelper.getEntryLabel(settingsState.appSettings.sleepTimerWhenFinished, whenFinishedList));
            SettingsHelper.setFallTimeSummary(context, soundSettingsPreference, settingsState.appSettings.sleepTimerSound.soundEnabled, settingsState.appSettings.sleepTimerSound.soundStartMinutes);
            SettingsHelper.setFallTimeSummary(context, lightSettingsPreference, settingsState.appSettings.sleepTimerSound.lightEnabled, settingsState.appSettings.sleepTimerSound.lightStartMinutes);
            SettingsHelper.setBreathsSummary(context, quickSettingsPreference, settingsState.appSettings.sleepTimerSound);
            // The info text itself serves as its summary.
            fallTextPreference.setSummary(settingsState.appSettings.sleepTimerSound.fallText);
        }
    }
}
