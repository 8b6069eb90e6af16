/*
 * Shows the sleep timer's entry screen. Its change item opens the preset chooser, a settings item
 * opens the detailed settings, and an article item logs a view and opens a web page. When the
 * chooser returns, the activity reloads settings from the result intent and either stops or
 * previews the chosen sound through the SoundManager it handed to the fragment. It then refreshes
 * the change item's icon from the stored choiceKey.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import alarm.AlarmConfig;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.system.SoundManager;

public class SleepTimerEasyActivity extends SettingsHostActivity {
        SleepTimerEasyFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(fragment = new SleepTimerEasyFragment(), savedInstanceState);
        // The player is assigned after attachFragment; onActivityResult and onBackPressed both
        // reach it through this fragment field.
        fragment.player = new SoundManager(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5 is the request code that openChangeClock uses to start the chooser.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            settingsFragment.settingsState.loadFromIntent(data, this);
            settingsFragment.reloadSettings();
            AlarmConfig sts = settingsFragment.settingsState.appSettings.sleepTimerSound;
            // There is no preview when sound is off or either autostart flag is set. Otherwise the
            // chosen sound plays at volume 0.5 on the music stream.
            if (!sts.soundEnabled || sts.quickAutostart || sts.meditationAutostart)
                fragment.player.stopPlayback();
            else
                fragment.player.startSound(this, 0.5f, false, false, false, sts.sound.createSound(this), AudioManager.STREAM_MUSIC, true);
        } else
            super.onActivityResult(requestCode, resultCode, data);
        // This runs after every result, not only the chooser's, so the icon always follows the
        // current choiceKey.
        settingsFragment.refreshState();
    }

    @Override
    public void onBackPressed() {
        // Stops any running preview before leaving.
        fragment.player.stopPlayback();
        super.onBackPressed();
    }

    public static class SleepTimerEasyFragment extends SettingsFragment {
        Preference changePreference;
        public SoundManager player;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sleep_timer_easy);

            changePreference= findPreference("change");
            SettingsHelper.setClickListener(context, changePreference, preference -> openChangeClock(preference));
            SettingsHelper.setClickListener(context, findPreference("settings"), preference -> openSettings(preference));

            Preference article = findPreference("article");
            SettingsHelper.setClickListener(context, article, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.logArticleView(context, "lull");
                    SettingsHelper.openWebsite(context, "http://sleepguide.example/articles/how-to-fall-asleep-faster");
                    return true;
                }
            });

            refreshState();
        }

        private boolean openChangeClock(Preference preference) {
            startActivityWithSettings(activity, settingsState, 5, SleepTimerChooseActivity.class);
            return true;
        }

        private boolean openSettings(Preference preference) {
            startActivityOfClass(0, SleepTimerSettingsActivity.class);
            return true;
        }

        @Override
        public void refreshState() {
            // getResourceId maps the stored choiceKey, such as the key of the tapped preset, to
            // the icon shown on the change item.
            changePreference.setIcon(SettingsHelper.getResourceId(context, settingsState.appSettings.sleepTimerSound.choiceKey));
        }
    }
}
