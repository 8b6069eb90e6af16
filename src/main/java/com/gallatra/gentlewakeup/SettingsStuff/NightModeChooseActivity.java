/*
 * Lets the user pick one night-mode preset from a preference list and returns the choice to the
 * caller. withState creates a fresh NightModeSettings for each preset, and that preset's click or
 * change handler captures it. Fields such as soundSettings, nightModeSoundActive or
 * nightModeLightActive are filled in at setup time. Every path ends in selectSound, which either
 * shows the download dialog when SettingsHelper.isAnyEnabled returns true for the sound, or
 * records the key, puts the settings into appSettings.extraSettings and finishes with that key as
 * the result. The time-window preset first asks for a schedule through a dialog and selects only
 * once one comes back.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundCallback;
import app.audio.SoundDescriptor;
import app.prefs.SettingsCallback;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

import location.ErrorInfo;

import talvobex.FilePicker;

/**
 * Settings: choose night mode
 */
public class NightModeChooseActivity extends SettingsHostActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NightModeChooseFragment cityFragment= new NightModeChooseFragment();
        attachFragment(cityFragment, savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through closeActivity instead of the default handling.
        closeActivity();
    }

    ///============================================================
    /// Night Mode

    public static class NightModeChooseFragment extends SettingsFragment {
        /**
         * Passed to the schedule dialog in onWindowClicked; one instance serves every dialog this
         * fragment opens.
         */
        FilePicker state= new FilePicker();

        /**
         * Left empty: no summaries on this screen are refreshed from settings state.
         */
        @Override
        public void refreshState()
        {

        }

        //====================================

        // easy 0
        private boolean onNightClockOnlyClicked(NightModeSettings settings, Preference clicked)
        {
            // Uses the clicked preference's own key, which selectSound stores as
            // nightModeIconFile.
            return selectSound(clicked.getKey(), settings);
        }

        private void setupNightClockOnly(Preference clicked, NightModeSettings settings)
        {
            // Only the sound flag is cleared; soundSettings keeps the value NightModeSettings
            // starts with.
            settings.nightModeSoundActive= false;
            SettingsHelper.setClickListener(context, clicked,
                    (preference) -> onNightClockOnlyClicked(settings, preference));
        }

        // easy 1

        private boolean onWhiteNoiseClicked(NightModeSettings settings, Preference clicked)
        {
            return selectSound(clicked.getKey(), settings);
        }

        private void setupWhiteNoise(Preference clicked, NightModeSettings settings)
        {
            // The display name is entry 1 of soundHomeSleepEntries, read once here at setup.
            settings.soundSettings= new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "whitenoise", context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1], "soundAll");
            // Unlike the other presets, this listener is set directly on the preference rather
            // than through SettingsHelper.setClickListener.
            clicked.setOnPreferenceClickListener((preference) -> onWhiteNoiseClicked(settings, preference)
            );
        }

        // easy 2

        private boolean onOceanOnlyClicked(NightModeSettings settings, Preference clicked)
        {
            return selectSound(clicked.getKey(), settings);
        }

        private void setupOceanOnly(Preference clicked, NightModeSettings settings)
        {
            // Turns the light off and keeps sound, the reverse of the clock-only preset.
            settings.nightModeLightActive= false;
            settings.soundSettings= new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
            SettingsHelper.setClickListener(context, clicked, (preference) -> onOceanOnlyClicked(settings, preference));
        }

        // easy 3

        private boolean onOceanSoundClicked(NightModeSettings settings, Preference clicked)
        {
            return selectSound(clicked.getKey(), settings);
        }

        private void setupOceanSounds(Preference clicked, NightModeSettings settings)
        {
            // Same waves descriptor as the ocean-only preset, but nightModeLightActive is left
            // untouched.
            settings.soundSettings= new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
            SettingsHelper.setClickListener(context, clicked, (preference) -> onOceanSoundClicked(settings, preference));
        }

        // easy 4

        private boolean onWindowClicked(NightModeSettings settings, Preference windowPreference, Preference clicked)
        {
            // The dialog answers later through the lambda; its first argument arrives as the
            // scheduling value of onCustomSoundPicked, and windowPreference supplies the key used
            // for selection.
            SettingsHelper.showCityInputDialog(context, activity, this, activity, state, settings.nightModeSchedule,
                    (startNow, durationMinutes, editRepeats) -> onCustomSoundPicked(settings, windowPreference, startNow, durationMinutes, editRepeats));
            // True marks the click as handled even though selection happens later, in the dialog
            // callback.
            return true;
        }

        private void onCustomSoundPicked(NightModeSettings settings, Preference clicked, ErrorInfo scheduling, boolean soundActive, boolean soundAll)
        {
            // The callback can arrive after the fragment has been detached, when context and
            // activity are no longer usable, so it returns without acting.
            if (! isAdded())
                return;

            if (scheduling == null)
            {
                // A null schedule shows the error and selects nothing, so the screen stays open.
                SettingsHelper.showGpsDetectionError(context);
            }
            else
            {
                settings.nightModeSchedule= scheduling;
                // The schedule is stored before selectSound copies the whole settings object into
                // extraSettings.
                selectSound(clicked.getKey(), settings);
            }
        }

        private void setupNightClockWindow(NightModeSettings settings)
        {
            // Enables sundialAdjust and clears the sound flag before any schedule is known.
            settings.sundialAdjust= true;
            settings.nightModeSoundActive= false;

            Preference clicked= findPreference("night_clock_window");
            Preference.OnPreferenceClickListener listener= (preference) -> onWindowClicked(settings, clicked, preference);
            // The click listener goes in the last argument slot, and selection uses the captured
            // window preference's key.
            SettingsHelper.bindPreferenceWithSuffix(clicked, false, context, activity, settingsState, 901, null, listener);
        }

        // easy 5

        private boolean onPlaylistClicked(String listSettingsKey, NightModeSettings settings, Preference clicked)
        {
            // Ignores the clicked key: every playlist preset reports listSettingsKey,
            // night_clock_playlist, so they all store the same nightModeIconFile.
            return selectSound(listSettingsKey, settings);
        }

        private void setupPlaylist(NightModeSettings settings, Preference preference, String requiresPremiumKey, String listSettingsKey)
        {
            // The lock state is computed once at setup from the same isAnyEnabled check that
            // selectSound uses to refuse a sound.
            SettingsHelper.applyPremiumLockIcon(preference,
                    SettingsHelper.isAnyEnabled(context, settings.soundSettings),
                    context, activity, settingsState, 901, requiresPremiumKey, null,
                    (clicked) -> onPlaylistClicked(listSettingsKey, settings, clicked));
        }

        private void setupHomeJourney(NightModeSettings settings)
        {
            Preference preference = setPlaylistTitle("night_clock_playlist_home_journey_sounds", "playlist9");
            // The descriptor's display name is the title of the preference that setPlaylistTitle
            // returns.
            settings.soundSettings= new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist9", preference.getTitle().toString(), "soundPlaylist");
            setupPlaylist(settings, preference, "night_clock_playlist_l", "night_clock_playlist");
        }

        private void setupDeepSounds(NightModeSettings settings)
        {
            Preference preference = setPlaylistTitle("night_clock_playlist_deep_sounds_nature", "playlist4");
            settings.soundSettings= new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist4", preference.getTitle().toString(), "soundPlaylist");
            setupPlaylist(settings, preference, "night_clock_playlist_l", "night_clock_playlist");
        }

        private void setupJourneyPlaylist(NightModeSettings settings)
        {
            // Targets the same preference and playlist as setupHomeJourney, so onCreate configures
            // that preference twice, each time with a new settings object.
            Preference preference = setPlaylistTitle("night_clock_playlist_home_journey_sounds", "playlist9");
            settings.soundSettings= new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist9", preference.getTitle().toString(), "soundPlaylist");
            setupPlaylist(settings, preference, "night_clock_playlist_l", "night_clock_playlist");
        }

        // easy 6

        private class CustomSoundsClickListener implements Preference.OnPreferenceClickListener
        {
            private CustomSoundsClickListener(NightModeSettings settings){this.settings= settings;}
            /**
             * The preset's settings, filled when the editor reports a change.
             */
            final NightModeSettings settings;

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // A new Playlist is built on each click, named from the current preference title.
                Sound custom= new Playlist("playlist11", preference.getTitle().toString(), context);
                custom.launchEditor(activity, context, activity, new SoundCallback() {
                    @Override
                    public void onChanged()
                    {
                        // Runs when the editor reports a change, not at click time; the descriptor
                        // is overwritten from the edited playlist and its category set before
                        // selecting.
                        settings.soundSettings.setFromSound(custom);
                        settings.soundSettings.category= "soundPlaylist";
                        selectSound("night_clock_playlist", settings);
                    }
                });
                // Returning false tells the preference framework the click was not handled, so its
                // default click handling still runs.
                return false;
            }
        }

        private void setupCustomSounds(NightModeSettings settings)
        {
            // The returned preference feeds the lock-icon call below, which passes a constant
            // false instead of an isAnyEnabled result and opens the editor through
            // CustomSoundsClickListener.
            Preference preference = setPlaylistTitle("night_clock_playlist_custom_sounds", "playlist11");

            // open the playlist editor on click
            SettingsHelper.applyPremiumLockIcon(preference,
                    false,
                    context, activity, settingsState, 901, "night_clock_playlist_l", null,
                    new CustomSoundsClickListener(settings));
        }

        //==========================================
        //== user selections

        private void setupListPreference(ListPreference clicked, String category, NightModeSettings settings)
        {
            // selectPreferenceValue gets this preset's soundSettings and a callback; on a list
            // change the list's own key is used for selection.
            selectPreferenceValue(clicked, category, settings.soundSettings, () -> onListChanged(clicked, settings));
        }

        private void onListChanged(ListPreference preference, NightModeSettings settings)
        {
            selectSound(preference.getKey(), settings);
        }

        public void setupSoundList(ListPreference listPreference, String category)
        {
            // Each list gets its own fresh settings object.
            withState((settings) -> setupListPreference(listPreference, category, settings));
        }

        public boolean selectSound(String listSettingsKey, NightModeSettings settings)
        {
            //== only if premium
            if (SettingsHelper.isAnyEnabled(context, settings.soundSettings))
            {
                // Refuses the selection: false leaves the activity open and writes nothing to app
                // settings.
                SettingsHelper.showDownloadDialog(context);
                return false;
            }

            //== select
            settings.nightModeIconFile= listSettingsKey;
            // The key goes into settings first so extraSettings carries it;
            // NightModeEasyFragment.refreshState passes nightModeIconFile to
            // SettingsHelper.getResourceId for its icon.
            settingsState.appSettings.extraSettings= settings;
            logEvent("chooseNightMode");
            // The result carries listSettingsKey, and its boolean is what the click handlers
            // return.
            return finishWithResult(listSettingsKey);
        }

        public void withState(SettingsCallback callback)
        {
            // A new object on every call, handed to the callback synchronously; a null callback
            // just discards it.
            NightModeSettings settings= new NightModeSettings();
            if (callback!=null)
                callback.onSettings(settings);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Preferences must be loaded before the findPreference calls below, which would
            // otherwise return null.
            addPreferencesFromResource(R.xml.pref_choose_night_clock);

            //== 0) Only Night Clock
            {
                Preference preference= findPreference("night_clock_only");
                withState((settings) -> setupNightClockOnly(preference, settings));
            }

            //== 1) easy mode: ocean sounds for better sleep
            {
                Preference preference= findPreference("night_clock_ocean");
                withState((settings) -> setupOceanSounds(preference, settings));
            }

            //== 2) easy mode: white noise
            {
                Preference preference= findPreference("night_clock_white_noise");
                withState((settings) -> setupWhiteNoise(preference, settings));
            }

            //== 3) easy mode: natural sound for better sleep
            {
                Preference preference= findPreference("night_clock_ocean_only");
                withState((settings) -> setupOceanOnly(preference, settings));
            }

            //==== setup nature sounds for better sleep
            setupSoundList((ListPreference) findPreference("night_clock_deep_nature_sounds"), "soundNaturalSleep");

            //==== setup home journey sounds
            setupSoundList((ListPreference) findPreference("night_clock_home_sounds"), "soundHomeSleep");

            //==== setup entertainment sounds for your travelling journey
            setupSoundList((ListPreference) findPreference("night_clock_travel_sounds"), "soundTravelingSleep");

            //==== setup custom sounds
            setupSoundList((ListPreference) findPreference("night_clock_own_sounds"), "soundCustom");

            //== setup radio
            setupSoundList((ListPreference) findPreference("night_clock_radio"), "soundRadio");

            //==== setup playlists
            withState((settings) -> setupDeepSounds(settings));

            // Order matters for the shared home-journey preference: setupJourneyPlaylist runs
            // later and configures it again.
            withState((settings) -> setupHomeJourney(settings));

            withState((settings) -> setupCustomSounds(settings));

            withState((settings) -> setupJourneyPlaylist(settings));

            //== setup window
            withState((settings) -> setupNightClockWindow(settings));

            //== premium modes
            SettingsHelper.updatePremiumTitle(this, context, settingsState);

            //== update
            refreshState();
        }
    }
}
