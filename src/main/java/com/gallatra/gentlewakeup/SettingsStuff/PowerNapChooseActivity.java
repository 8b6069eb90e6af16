/*
 * Offers the power-nap presets as a preference screen and stores the one the user taps. The
 * fragment's onCreate runs every preset through withAlarmSettings, which gives each preset its own
 * newly built AlarmConfig and WakeupAlarm. The preset method edits that pair and binds a click
 * handler that captures it. A tap ends in selectSound, which writes the captured pair into the
 * shared settingsState as the power-nap sound and alarm, unless a download is still needed.
 * Playlist presets all report one shared key, and the custom playlist opens an editor before
 * anything is stored.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.weatherproof.R;

import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import alarm.AlarmConfig;
import app.prefs.AlarmSettingsCallback;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

public class PowerNapChooseActivity extends SettingsHostActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attachFragment(new ChoosePowerNapFragment(), savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back goes through closeActivity instead of the default back handling.
		super.closeActivity();
	}

	public static class ChoosePowerNapFragment extends SettingsFragment {

		// Builds fresh default settings and hands them to the callback.
		public void withAlarmSettings(AlarmSettingsCallback callback) {
			// A new pair is built on every call, so each preset's edits and its captured listener
			// touch only its own objects. With one shared pair, a later preset would overwrite an
			// earlier preset's sound or flags before any tap.
			final WakeupAlarm alarm = new WakeupAlarm();
			alarm.applyQuickDefaults(context);
			// The nap sound starts as the second natural-sleep entry under the "waves" id. Sleep
			// aid, meditation and quick nap keep this descriptor, and the custom playlist
			// overwrites it in place.
			final AlarmConfig sound = new AlarmConfig("waves",
					context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "power_nap_birds");
			if (callback != null) {
				callback.onAlarmSettings(sound, alarm);
			}
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The preference XML has to be loaded first, because every preset below looks up its
			// preference by key.
			addPreferencesFromResource(R.xml.pref_choose_power_nap);

			withAlarmSettings(this::applyBirds);
			withAlarmSettings(this::applyOceanWaves);
			withAlarmSettings(this::applyWhiteNoise);
			withAlarmSettings(this::applySunOnly);
			withAlarmSettings(this::applyBirdsOnly);
			withAlarmSettings(this::applyTimerOceanWaves);
			final Preference meditationPreference = findPreference("power_nap_meditation");
			// On Google Play builds the meditation and sleep-aid presets are removed from the
			// screen and never configured.
			if (SettingsHelper.isGooglePlayBuild()) {
				SettingsHelper.removePreference(this, meditationPreference);
			}
			else {
				withAlarmSettings((sound, alarm) -> applyMeditationWakeup(meditationPreference, sound, alarm));
			}

			final Preference sleepAidPreference = findPreference("power_nap_sleep_aid");
			if (SettingsHelper.isGooglePlayBuild()) {
				SettingsHelper.removePreference(this, sleepAidPreference);
			}
			else {
				withAlarmSettings((sound, alarm) -> applySleepAid(sleepAidPreference, sound, alarm));
			}

			bindListPreferenceSetting((ListPreference)findPreference("power_nap_deep_nature_sounds"), "soundNaturalSleep");
			bindListPreferenceSetting((ListPreference)findPreference("power_nap_home_sounds"), "soundHomeSleep");
			bindListPreferenceSetting((ListPreference)findPreference("power_nap_travel_sounds"), "soundTravelingSleep");
			bindListPreferenceSetting((ListPreference)findPreference("power_nap_instrumental_sounds"), "soundInstrumentalWakeup");
			bindListPreferenceSetting((ListPreference)findPreference("power_nap_own_sounds"), "soundCustom");
			bindListPreferenceSetting((ListPreference)findPreference("power_nap_radio"), "soundRadio");

			withAlarmSettings(this::applyQuickNap);
			withAlarmSettings(this::applyNaturalSoundsPlaylist);
			withAlarmSettings(this::applyDeepNaturePlaylist);
			withAlarmSettings(this::applyInstrumentalPlaylist);
			withAlarmSettings(this::applyHomeJourneyPlaylist);
			withAlarmSettings(this::applyCustomSoundsPlaylist);

			SettingsHelper.updatePremiumTitle(this, context, settingsState);
			refreshState();
		}

		/**
		 * Shows the download dialog and returns false without storing anything when the config or
		 * the alarm needs a dynamic feature. Otherwise the key becomes choiceKey, which
		 * PowerNapEasyFragment.refreshState turns into an icon. The same objects the preset
		 * captured then become powerNapSound and alarmSettings, and finishWithResult supplies the
		 * return value.
		 */
		public boolean selectSound(String soundSetting, AlarmConfig sound, WakeupAlarm alarm) {
			if (SettingsHelper.isDynamicFeatureRequired(context, sound) || SettingsHelper.isDynamicAlarm(context, alarm)) {
				SettingsHelper.showDownloadDialog(context);
				return false;
			}
			sound.choiceKey = soundSetting;

			AppSettings appSettings = settingsState.appSettings;
			appSettings.powerNapSound = sound;
			appSettings.alarmSettings = alarm;
			logEvent("choosePowerNap");
			return finishWithResult(soundSetting);
		}

		/**
		 * Turns on meditation autostart and puts a meditation wake-up sound in the alarm's first
		 * sound slot, with final volume 0.5 and a one-minute ramp. These edits must come before
		 * setupAlarmSoundPicker, which checks the finished pair for a needed download when it
		 * binds.
		 */
		private void applyMeditationWakeup(Preference preference, AlarmConfig sound, WakeupAlarm alarm) {
			sound.meditationAutostart = true;
			alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "wakeup",
					context.getResources().getStringArray(R.array.soundMeditationEntries)[2], "soundAll");
			alarm.soundFinalVolume = 0.5f;
			alarm.soundRampDurationMinutes = 1;

			setupAlarmSoundPicker(sound, alarm, preference);
		}

		/**
		 * Each on...Picked handler only forwards the tapped preference's key, so the stored
		 * choiceKey equals the key the preset was bound to.
		 */
		private boolean onSleepAidPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * Only quickAutostart changes, and the nap sound stays the default waves descriptor.
		 * PowerNapEasyActivity skips the preview when this flag is set.
		 */
		private void applySleepAid(Preference preference, AlarmConfig sound, WakeupAlarm alarm) {
			sound.quickAutostart = true;
			SettingsHelper.setClickListener(context, preference, preference1 -> onSleepAidPicked(sound, alarm, preference1));
		}

		private boolean onOceanPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * Ocean waves go to both the nap sound and the alarm's first sound slot, so the nap and
		 * the wake-up use the same sound.
		 */
		private void applyOceanWaves(AlarmConfig sound, WakeupAlarm alarm) {
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves",
					context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],
					"soundAll");
			alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves",
					context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],
					"soundAll");

			SettingsHelper.setClickListener(context, getPreference("power_nap_ocean"), preference -> onOceanPicked(sound, alarm, preference));
		}

		private boolean onWhiteNoisePicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * Only the nap sound changes; the alarm keeps the sound that applyQuickDefaults gave it.
		 */
		private void applyWhiteNoise(AlarmConfig sound, WakeupAlarm alarm) {
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "whitenoise",
					context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1],
					"soundAll");

			SettingsHelper.setClickListener(context, getPreference("power_nap_white_noise"), preference -> onWhiteNoisePicked(sound, alarm, preference));
		}

		private boolean onSunOnlyPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * Turns sound off for both the nap and the alarm. The light flags stay as the constructor
		 * and applyQuickDefaults set them.
		 */
		private void applySunOnly(AlarmConfig sound, WakeupAlarm alarm) {
			sound.soundEnabled = false;
			alarm.soundActive = false;

			SettingsHelper.setClickListener(context, getPreference("power_nap_sun_only"), preference -> onSunOnlyPicked(sound, alarm, preference));
		}

		private boolean onBirdsOnlyPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * Uses the same owl sound as applyBirds, but switches light off for both the nap and the
		 * alarm.
		 */
		private void applyBirdsOnly(AlarmConfig sound, WakeupAlarm alarm) {
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "owl",
					context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0],
					"soundAll");
			sound.lightEnabled = false;
			alarm.lightActive = false;

			SettingsHelper.setClickListener(context, getPreference("power_nap_birds_only"), preference -> onBirdsOnlyPicked(sound, alarm, preference));
		}

		/**
		 * The boolean from selectSound is not passed on, because the runnable given to
		 * selectPreferenceValue returns nothing.
		 */
		private void selectListSound(ListPreference preference, AlarmConfig sound, WakeupAlarm alarm) {
			selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * sound.sound is handed to selectPreferenceValue, so it works on the same descriptor
		 * object that selectSound later stores.
		 */
		private void bindListPreference(ListPreference pref, String setting, AlarmConfig sound, WakeupAlarm alarm) {
			selectPreferenceValue(pref, setting, sound.sound, () -> selectListSound(pref, sound, alarm));
		}

		public void bindListPreferenceSetting(ListPreference pref, final String setting) {
			withAlarmSettings((sound, alarm) -> bindListPreference(pref, setting, sound, alarm));
		}

		private boolean onAlarmSoundPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * The dynamic flag uses the same two checks as selectSound's guard and is evaluated once,
		 * at bind time. Callers must therefore finish editing the pair first.
		 */
		void setupAlarmSoundPicker(AlarmConfig sound, WakeupAlarm alarm, Preference prefAlarmSound) {
			boolean dynamicSound = SettingsHelper.isDynamicFeatureRequired(context, sound) || SettingsHelper.isDynamicAlarm(context, alarm);
			SettingsHelper.bindPreferenceWithSuffix(prefAlarmSound, dynamicSound, context, activity, settingsState, 901, null, preference -> onAlarmSoundPicked(sound, alarm, preference));
		}

		private boolean onBirdsPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		private void applyBirds(AlarmConfig sound, WakeupAlarm alarm) {
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "owl",
					context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0],
					"soundAll");

			SettingsHelper.setClickListener(context, getPreference("power_nap_birds"), preference -> onBirdsPicked(sound, alarm, preference));
		}

		private boolean onTimerOceanPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound(preference.getKey(), sound, alarm);
		}

		/**
		 * Like applyOceanWaves, this sends waves to both sound targets, and it also turns light
		 * off on both.
		 */
		private void applyTimerOceanWaves(AlarmConfig sound, WakeupAlarm alarm) {
			sound.lightEnabled = false;
			alarm.lightActive = false;
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],
					"soundAll");

			alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],
					"soundAll");

			SettingsHelper.setClickListener(context, getPreference("timer_ocean_waves_only"), preference -> onTimerOceanPicked(sound, alarm, preference));
		}

		/**
		 * Sets the duration to 15 before binding, so setupAlarmSoundPicker checks the final pair.
		 */
		private void applyQuickNap(AlarmConfig sound, WakeupAlarm alarm) {
			sound.duration = 15;
			setupAlarmSoundPicker(sound, alarm, findPreference("power_nap_quick"));
		}

		/**
		 * Every playlist preset reports "power_nap_playlist" instead of its own key. They all
		 * store the same choiceKey and so share one icon on the easy screen.
		 */
		private boolean onPlaylistPicked(AlarmConfig sound, WakeupAlarm alarm, Preference preference) {
			return selectSound("power_nap_playlist", sound, alarm);
		}

		/**
		 * Uses the same dynamic check as setupAlarmSoundPicker, bound through applyPremiumLockIcon
		 * with the extra key "power_nap_playlist_l".
		 */
		private void setupPlaylistPicker(AlarmConfig sound, WakeupAlarm alarm, Preference prefPlaylist) {
			boolean dynamicSound = SettingsHelper.isDynamicFeatureRequired(context, sound) || SettingsHelper.isDynamicAlarm(context, alarm);
			SettingsHelper.applyPremiumLockIcon(prefPlaylist, dynamicSound, context, activity, settingsState, 901, "power_nap_playlist_l", null, preference -> onPlaylistPicked(sound, alarm, preference));
		}

		/**
		 * The descriptor is built from the playlist id and the title the preference holds after
		 * setPlaylistTitle returns, so setPlaylistTitle must run first.
		 */
		private void applyNaturalSoundsPlaylist(AlarmConfig sound, WakeupAlarm alarm) {
			final String id = "playlist7";
			final Preference prefPlaylist = setPlaylistTitle("power_nap_playlist_natural_sounds", id);
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, id, prefPlaylist.getTitle().toString(), "soundPlaylist");

			setupPlaylistPicker(sound, alarm, prefPlaylist);
		}

		private void applyDeepNaturePlaylist(AlarmConfig sound, WakeupAlarm alarm) {
			final String id = "playlist4";
			final Preference prefPlaylist = setPlaylistTitle("power_nap_playlist_deep_sounds_nature", id);
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, id, prefPlaylist.getTitle().toString(), "soundPlaylist");

			setupPlaylistPicker(sound, alarm, prefPlaylist);
		}

		/**
		 * Unlike the other fixed playlists, this one also goes into the alarm's first sound slot,
		 * so the wake-up plays the same playlist.
		 */
		private void applyInstrumentalPlaylist(AlarmConfig sound, WakeupAlarm alarm) {
			final String id = "playlist3";
			final Preference prefPlaylist = setPlaylistTitle("power_nap_playlist_instrumental_sounds", id);
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, id, prefPlaylist.getTitle().toString(), "soundPlaylist");
			alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, id, prefPlaylist.getTitle().toString(), "soundPlaylist");

			setupPlaylistPicker(sound, alarm, prefPlaylist);
		}

		private void applyHomeJourneyPlaylist(AlarmConfig sound, WakeupAlarm alarm) {
			final String id = "playlist9";
			final Preference prefPlaylist = setPlaylistTitle("power_nap_playlist_home_journey_sounds", id);
			sound.sound = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, id, prefPlaylist.getTitle().toString(), "soundPlaylist");

			setupPlaylistPicker(sound, alarm, prefPlaylist);
		}

		/**
		 * sound.sound is not replaced here and stays the default waves descriptor until the editor
		 * completes. The dynamic flag is passed as a plain false instead of being computed.
		 */
		private void applyCustomSoundsPlaylist(AlarmConfig sound, WakeupAlarm alarm) {
			final String id = "playlist11";
			final Preference prefPlaylist = setPlaylistTitle("power_nap_playlist_custom_sounds", id);

			SettingsHelper.applyPremiumLockIcon(prefPlaylist, false, context, activity, settingsState, 901, "power_nap_playlist_l", null,
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Sound s = new Playlist(id, preference.getTitle().toString(), context);
						s.launchEditor(activity, context, activity, ()-> applyPlaylistSound(sound, s, alarm));
						// Returns false because the selection happens later, in the editor's
						// completion callback.
						return false;
					}

					private void applyPlaylistSound(AlarmConfig sound, Sound s, WakeupAlarm alarm) {
						// setFromSound overwrites the captured default descriptor in place, and
						// the category is set to match the fixed playlist presets. If selectSound
						// shows the download dialog, nothing is stored.
						sound.sound.setFromSound(s);
						sound.sound.category = "soundPlaylist";
						selectSound("power_nap_playlist", sound, alarm);
					}
				}
			);
		}

		@Override
		public void refreshState() {

		}
	}
}
