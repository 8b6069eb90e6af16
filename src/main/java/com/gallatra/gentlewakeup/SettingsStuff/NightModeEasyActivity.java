/*
 * Shows the current night mode with entries for the chooser, the advanced settings screen and an
 * article. The change entry starts NightModeChooseActivity with request code 7. On an OK result
 * the returned settings are loaded and reloaded into the fragment, and the SoundManager either
 * plays the chosen sound, when nightModeSoundActive is set, or stops playback. refreshState
 * derives the change icon from extraSettings.nightModeIconFile.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.system.SoundManager;

/**
 * Settings: Night Mode
 */
public class NightModeEasyActivity extends SettingsHostActivity
{
    NightModeEasyFragment easyFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode==7 && resultCode== RESULT_OK)
        {
            // Only request 7 with RESULT_OK reaches here, the code onChangeClicked starts the
            // chooser with; other results go to the superclass.
            settingsFragment.settingsState.loadFromIntent(data, this);

            // update
            settingsFragment.reloadSettings();

            // Read after loading, so these are the settings the chooser put into extraSettings.
            NightModeSettings settings= settingsFragment.settingsState.appSettings.extraSettings;
            if (settings.nightModeSoundActive)
                easyFragment. nightLight.startSound(this, 0.5f, false, false, false, settings.soundSettings.createSound(this), 3, true);
            else
                easyFragment. nightLight.stopPlayback();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result, including those passed to super, so the icon follows the current
        // state.
        settingsFragment.refreshState();
    }

    @Override
    public void onBackPressed()
    {
        // Stops playback before the normal back handling, so sound started by a chosen preset does
        // not go on past this screen.
        easyFragment.nightLight.stopPlayback();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        easyFragment= new NightModeEasyFragment();
        // nightLight is assigned right after attaching, from the activity; onActivityResult and
        // onBackPressed reach it through easyFragment.
        attachFragment(easyFragment, savedInstanceState);

        //== create objects
        easyFragment.nightLight= new SoundManager(this);
    }

    public static class NightModeEasyFragment extends SettingsFragment {

        ///========================
        /// user actions

        public SoundManager nightLight;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_night_mode_easy);

            // Kept in a field because refreshState reads it, so refreshState must not run before
            // this assignment.
            changePreference= findPreference("change");
            //== "change mode" click listener
            SettingsHelper.setClickListener(context, changePreference,
                    (target) -> onChangeClicked(target));

            //== advanced settings
            SettingsHelper.setClickListener(context, findPreference("settings"),
                    (target) -> onSettingsClicked(target));

            //== articles
            SettingsHelper.setClickListener(context, findPreference("article"),
                    (target) -> onArticleClicked(target));

            refreshState();
        }

        //====================================================
        /// click reactions

        Preference changePreference;

        private boolean onChangeClicked(Preference target)
        {
            // Code 7 is what onActivityResult matches to load the chosen mode.
            SettingsFragment.startActivityWithSettings(activity, settingsState, 7, NightModeChooseActivity.class);
            return true;
        }

        private boolean onSettingsClicked(Preference target)
        {
            // Request code 0 is not matched in onActivityResult, so its result only goes to the
            // superclass handler and the later refreshState.
            startActivityOfClass(0, NightModeSettingsActivity.class);
            return true;
        }

        private boolean onArticleClicked(Preference target)
        {
            SettingsHelper.logArticleView(context, "sleep");
            SettingsHelper.openWebsite(context,"http://sleep-articles.example/how-to-better-sleep-through-the-night/");
            return true;
        }

        ///================================================
        /// update summaries

        @Override
        public void refreshState()
        {
            // nightModeIconFile holds the preference key stored by selectSound, and getResourceId
            // resolves it to the icon resource.
            changePreference.setIcon(SettingsHelper.getResourceId(context, settingsState.appSettings.extraSettings.nightModeIconFile));
        }

    }
}
