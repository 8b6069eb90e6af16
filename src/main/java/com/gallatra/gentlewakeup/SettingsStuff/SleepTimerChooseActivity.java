/*
 * Presents a menu of ready-made sleep timer presets and stores the one the user taps as the app's
 * sleep timer config. For each preset, addOption builds a fresh AlarmConfig, a bind method adjusts
 * that copy (sound, light, duration or autostart flags) and attaches a click listener that
 * captures it. A tap goes to applySoundChoice, which either shows a download dialog or records the
 * tapped key, writes the config into settingsState.appSettings.sleepTimerSound and finishes with
 * the key as the result. When isGooglePlayBuild() is true, the night clock, sleep aid and
 * meditation presets are removed and never get a config or listener.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import alarm.AlarmConfig;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundCallback;
import app.audio.SoundDescriptor;
import app.prefs.InAppInfoCallback;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

public class SleepTimerChooseActivity extends SettingsHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new SleepTimerChooseFragment(), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.closeActivity();
    }

    public static class SleepTimerChooseFragment extends SettingsFragment {
        // Creates a fresh default config and hands it to the callback to customize one option
        public void addOption(InAppInfoCallback callback) {
            // Every call builds a new object, so options never share state. For example,
            // bindSunsetOption turning sound off on its copy leaves the nature option's copy
            // untouched. The default label is index 0 of soundNaturalSleepEntries.
            AlarmConfig sts = new AlarmConfig("owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "sleep_timer_nature");
            // A null callback simply discards the new config.
            if (callback != null) callback.onInAppInfo(sts);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any option is bound, because every bind
            // method looks its preference up by key.
            addPreferencesFromResource(R.xml.pref_choose_sleep_timer);

            // The method reference runs at once inside addOption, so each listener is attached
            // during onCreate with its own config already captured.
            addOption(this::bindNatureOption);
            addOption(this::bindBeachOption);
            addOption(this::bindWhiteNoiseOption);

            Preference nightClock = findPreference("sleep_timer_night_clock");
            // When isGooglePlayBuild() is true, the night clock entry is removed and no config is
            // created for it. Otherwise the preference already found is passed in, because this
            // bind method takes it as a parameter instead of looking it up.
            if (SettingsHelper.isGooglePlayBuild()) SettingsHelper.removePreference(this, nightClock); else addOption(sts -> bindNightModeOption(nightClock, sts));

            addOption(this::bindSunsetOption);
            addOption(this::bindNightOwlOption);
            addOption(this::bindOceanOption);

            Preference sleepAid = findPreference("sleep_timer_sleep_aid");
            // Same removal rule as the night clock, applied to the sleep aid preset.
            if (SettingsHelper.isGooglePlayBuild()) SettingsHelper.removePreference(this, sleepAid); else addOption(sts -> bindSleepAidOption(sleepAid, sts));

            // Each of the six lists gets its own default config through bindSoundList, and a value
            // picked in a list is applied under that list's own preference key.
            bindSoundList((ListPreference) findPreference("sleep_timer_deep_nature_sounds"), "soundNaturalSleep");
            bindSoundList((ListPreference) findPreference("sleep_timer_home_sounds"), "soundHomeSleep");
            bindSoundList((ListPreference) findPreference("sleep_timer_travel_sounds"), "soundTravelingSleep");
            bindSoundList((ListPreference) findPreference("sleep_timer_instrumental_sounds"), "soundInstrumentalWakeup");
            bindSoundList((ListPreference) findPreference("sleep_timer_own"), "soundCustom");
            bindSoundList((ListPreference) findPreference("sleep_timer_radio"), "soundRadio");

            addOption(this::bindLongOption);

            Preference meditation = findPreference("sleep_timer_meditation");
            // Meditation follows the same removal rule; when it is kept, it goes through
            // bindTimedPreference like the long preset.
            if (SettingsHelper.isGooglePlayBuild()) SettingsHelper.removePreference(this, meditation); else addOption(sts -> bindMeditationOption(meditation, sts));

            // The four fixed playlists report "sleep_timer_playlist" as the choice key instead of
            // their own preference keys. The custom playlist does the same, but only after its
            // editor reports a change.
            addOption(this::bindNaturalSoundsPlaylist);
            addOption(this::bindDeepNaturePlaylist);
            addOption(this::bindInstrumentalPlaylist);
            addOption(this::bindHomeJourneyPlaylist);
            addOption(this::bindCustomPlaylist);

            SettingsHelper.updatePremiumTitle(this, context, settingsState);
            refreshState();
        }
        /**
         * Left empty; no preference on this screen is updated after onCreate.
         */
        @Override
        public void refreshState() {

        }

        // Stores the chosen config and closes the chooser, unless a feature download is needed first
        public boolean applySoundChoice(String tappedPrefKey, AlarmConfig sts) {
            // This check runs first so nothing is stored when a feature download is needed.
            // Returning false tells the click listener the tap was not handled, and
            // finishWithResult is not called.
            if (SettingsHelper.isDynamicFeatureRequired(context, sts)) {
                SettingsHelper.showDownloadDialog(context);
                return false;
            }

            // The easy screen's refreshState later passes choiceKey to getResourceId to pick the
            // icon on its change item.
            sts.choiceKey = tappedPrefKey;
            // The stored config is the same instance the listener captured, replacing the previous
            // object as a whole.
            settingsState.appSettings.sleepTimerSound = sts;
            logEvent("chooseSleepTimer");
            // The tapped key is also the activity result, and finishWithResult's return value
            // becomes the listener's return value.
            return finishWithResult(tappedPrefKey);
        }

        /**
         * Keeps the addOption default untouched; only the listener is attached.
         */
        private void bindNatureOption(AlarmConfig sts) {
            Preference nature = getPreference("sleep_timer_nature");
            SettingsHelper.setClickListener(context, nature, preference -> onNatureSelected(sts, preference));
        }

        private boolean onNatureSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindBeachOption(AlarmConfig sts) {
            String[] natureList = context.getResources().getStringArray(R.array.soundNaturalSleepEntries);
            // Index 1 becomes the label here while the default config uses index 0, so
            // soundNaturalSleepEntries needs at least two entries or onCreate throws
            // ArrayIndexOutOfBoundsException.
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", natureList[1], "soundAll");
            Preference beach = getPreference("sleep_timer_beach");
            SettingsHelper.setClickListener(context, beach, preference -> onBeachSelected(sts, preference));
        }

        private boolean onBeachSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindWhiteNoiseOption(AlarmConfig sts) {
            String[] homeList = context.getResources().getStringArray(R.array.soundHomeSleepEntries);
            // Index 1 of the home list is used, so soundHomeSleepEntries also needs at least two
            // entries.
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "whitenoise", homeList[1], "soundAll");
            Preference whiteNoise = getPreference("sleep_timer_white_noise");
            SettingsHelper.setClickListener(context, whiteNoise, preference -> onWhiteNoiseSelected(sts, preference));
        }

        private boolean onWhiteNoiseSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindNightModeOption(Preference nightClock, AlarmConfig sts) {
            SettingsHelper.setClickListener(context, nightClock, preference -> onNightModeSelected(sts, preference));
        }

        private boolean onNightModeSelected(AlarmConfig sts, Preference preference) {
            // sleepTimerWhenFinished is set only when no download is needed, so a blocked tap
            // leaves it unchanged; applySoundChoice then repeats the same check and shows the
            // dialog.
            if (!SettingsHelper.isDynamicFeatureRequired(context, sts)) settingsState.appSettings.sleepTimerWhenFinished = "nightMode";
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindSunsetOption(AlarmConfig sts) {
            // Only sound is switched off; the light fields keep the values set by the AlarmConfig
            // constructor.
            sts.soundEnabled = false;
            Preference sunset = getPreference("sleep_timer_sunset_only");
            SettingsHelper.setClickListener(context, sunset, preference -> onSunsetSelected(sts, preference));
        }

        private boolean onSunsetSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindNightOwlOption(AlarmConfig sts) {
            // Only light is switched off; the sound keeps the addOption default.
            sts.lightEnabled = false;
            Preference nightOwl = getPreference("sleep_timer_night_owl_only");
            SettingsHelper.setClickListener(context, nightOwl, preference -> onNightOwlSelected(sts, preference));
        }

        private boolean onNightOwlSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindOceanOption(AlarmConfig sts) {
            // Combines light off with the same waves sound as the beach preset, so ocean and beach
            // differ only in lightEnabled.
            sts.lightEnabled = false;
            String[] natureList = context.getResources().getStringArray(R.array.soundNaturalSleepEntries);
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", natureList[1], "soundAll");
            Preference ocean = getPreference("sleep_timer_ocean_only");
            SettingsHelper.setClickListener(context, ocean, preference -> onOceanSelected(sts, preference));
        }

        private boolean onOceanSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindSleepAidOption(Preference sleepAid, AlarmConfig sts) {
            // quickAutostart is one of the flags that makes the easy screen stop playback instead
            // of previewing once this preset is chosen.
            sts.quickAutostart = true;
            SettingsHelper.setClickListener(context, sleepAid, preference -> onSleepAidSelected(sts, preference));
        }

        private boolean onSleepAidSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        public void bindSoundList(ListPreference deepNature, String prefKey) {
            // The binding is deferred to addOption so every list receives its own default config.
            addOption(sts -> bindListPreference(deepNature, prefKey, sts));
        }

        private void bindListPreference(ListPreference deepNature, String prefKey, AlarmConfig sts) {
            // selectPreferenceValue receives the list, its category key and the config's current
            // sound, plus a no-argument callback that applies the config.
            selectPreferenceValue(deepNature, prefKey, sts.sound, () -> applyListValue(deepNature, sts));
        }

        private void applyListValue(ListPreference deepList, AlarmConfig sleepTimerSound) {
            // The list's key, not the category key, becomes choiceKey.
            applySoundChoice(deepList.getKey(), sleepTimerSound);
        }

        private void bindLongOption(AlarmConfig sts) {
            // 60 is written into duration; the settings screen later shows this value by matching
            // it against durationList's entries with getEntryLabelForInt.
            sts.duration = 60;
            Preference longPreference = findPreference("sleep_timer_long");
            bindTimedPreference(sts, longPreference);
        }

        void bindTimedPreference(AlarmConfig sts, Preference timedPreference) {
            // The lock flag comes from the same dynamic-feature check that applySoundChoice uses,
            // evaluated once at bind time with this option's config. The value 901 is the same one
            // the playlist bindings pass.
            SettingsHelper.bindPreferenceWithSuffix(timedPreference,  SettingsHelper.isDynamicFeatureRequired(context, sts), context, activity, settingsState, 901, null, preference -> onTimedSelected(sts, preference));
        }

        private boolean onTimedSelected(AlarmConfig sts, Preference preference) {
            return applySoundChoice(preference.getKey(), sts);
        }

        private void bindMeditationOption(Preference meditation, AlarmConfig sts) {
            // meditationAutostart, like quickAutostart, makes the easy screen stop playback rather
            // than preview the sound.
            sts.meditationAutostart = true;
            bindTimedPreference(sts, meditation);
        }

        private void bindNaturalSoundsPlaylist(AlarmConfig sts) {
            // The title of the preference returned by setPlaylistTitle is read right away and
            // stored as the name of the playlist sound with id playlist7; the three bind methods
            // after this one repeat the pattern with their own ids.
            Preference playlist = setPlaylistTitle("sleep_timer_playlist_natural_sounds", "playlist7");
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist7", playlist.getTitle().toString(), "soundPlaylist");
            bindPlaylistPreference(sts, playlist);
        }

        private void bindDeepNaturePlaylist(AlarmConfig sts) {
            Preference playlist = setPlaylistTitle("sleep_timer_playlist_deep_sounds_nature", "playlist4");
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist4", playlist.getTitle().toString(), "soundPlaylist");
            bindPlaylistPreference(sts, playlist);
        }

        private void bindInstrumentalPlaylist(AlarmConfig sts) {
            Preference playlist = setPlaylistTitle("sleep_timer_playlist_instrumental_sounds", "playlist3");
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist3", playlist.getTitle().toString(), "soundPlaylist");
            bindPlaylistPreference(sts, playlist);
        }

        private void bindHomeJourneyPlaylist(AlarmConfig sts) {
            Preference playlist = setPlaylistTitle("sleep_timer_playlist_home_journey_sounds", "playlist9");
            sts.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist9", playlist.getTitle().toString(), "soundPlaylist");
            bindPlaylistPreference(sts, playlist);
        }

        private void bindPlaylistPreference(AlarmConfig sts, Preference playlist) {
            // Unlike the custom playlist, the lock flag here comes from the dynamic-feature check
            // on this option's config.
            SettingsHelper.applyPremiumLockIcon(playlist, SettingsHelper.isDynamicFeatureRequired(context, sts), context, activity, settingsState, 901, "sleep_timer_playlist_l", null, preference -> onPlaylistPreferenceSelected(sts, preference));
        }

        private boolean onPlaylistPreferenceSelected(AlarmConfig sts, Preference preference) {
            // All fixed playlists store the shared key "sleep_timer_playlist", so choiceKey does
            // not tell which playlist was picked; only the sound descriptor does.
            return applySoundChoice("sleep_timer_playlist", sts);
        }

        private void bindCustomPlaylist(final AlarmConfig sts) {
            Preference playlist = setPlaylistTitle("sleep_timer_playlist_custom_sounds", "playlist11");
            // The lock flag is fixed to false, and the config's sound stays at the addOption
            // default until the editor reports a change.
            SettingsHelper.applyPremiumLockIcon(playlist, false, context, activity, settingsState, 901, "sleep_timer_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The Playlist is built at click time from the preference's current title.
                    Sound sound = new Playlist("playlist11", preference.getTitle().toString(), context);
                    // Open the playlist editor; once it is done, use the edited playlist as the sleep sound
                    sound.launchEditor(activity, context, activity, new SoundCallback() {
                        @Override
                        public void onChanged() {
                            // The captured config's existing descriptor is updated from the edited
                            // playlist, and its category is then forced to soundPlaylist before
                            // storing.
                            sts.sound.setFromSound(sound);
                            sts.sound.category = "soundPlaylist";
                            applySoundChoice("sleep_timer_playlist", sts);
                        }
                    });
                    // Always returns false; storing and finishing happen only later, in onChanged.
                    return false;
                }
            });
        }
    }
}
