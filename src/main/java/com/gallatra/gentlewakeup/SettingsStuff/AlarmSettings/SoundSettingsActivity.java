/*
 * Builds the alarm sound settings screen. The activity hosts a preference fragment that copies the
 * sound fields of settings.alarm into switches, lists and volume sliders. Each handler writes the
 * new value back and calls applyChanges. refreshState rebuilds summaries and enabled flags from
 * settings.alarm after every change. All controls except the two top switches are disabled while
 * sound is off, and slot 1 is also disabled unless a separate final sound is chosen. The activity
 * gives the fragment a SoundManager after attaching it; that manager plays previews, follows
 * slider drags and stops playback, including on back.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.Sound;
import app.audio.SoundCallback;
import app.settings.SettingsHelper;
import app.system.SoundManager;

import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;
import com.gallatra.weatherproof.R;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

import base.BaseSettingsActivity;

public class SoundSettingsActivity extends BaseSettingsActivity {
	/**
	 * Kept so onBackPressed can reach the fragment's SoundManager.
	 */
	SoundSettingsFragment fragment;

	public static class SoundSettingsFragment extends AlarmSettingsFragment implements SliderChangeListener {

		SwitchPreference activeSwitch;
		ListPreference rampDurationPref;
		ListPreferenceCustomInt startMinutesPref;
		/**
		 * Indexed by sound slot, in step with categoryPrefs and settings.alarm.soundSettings; on
		 * Google Play builds the entries are still filled in but removed from the screen.
		 */
		ListPreference[] providerPrefs;
		ListPreference[] categoryPrefs;
		SwitchPreference forceSpeakersPref;

		SliderPreference finalVolumePref;
		SliderPreference snoozeVolumePref;

		SwitchPreference changeFinalPref;

		/**
		 * Assigned by the hosting activity, not the fragment; every preview, live volume change
		 * and stop in this fragment goes through it.
		 */
		public SoundManager wakeController;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_sound);

			// Both arrays are sized to the number of sound slots, so index i means the same slot
			// in all three arrays.
			providerPrefs = new ListPreference[settings.alarm.soundSettings.length];
			categoryPrefs = new ListPreference[settings.alarm.soundSettings.length];

			activeSwitch = (SwitchPreference) findPreference("soundActive");
			activeSwitch.setChecked(settings.alarm.soundActive);
			SettingsHelper.setChangeListener(context, activeSwitch,
					(preference, newValue) -> onSoundActiveChanged(preference, newValue));

			startMinutesPref = (ListPreferenceCustomInt) findPreference("soundStartMinutes");
			startMinutesPref.setValue(String.valueOf(settings.alarm.soundStartMinutes));
			startMinutesPref.signed = true;
			SettingsHelper.bindPreference(startMinutesPref, context, activity, settingsState,
					901,
					(preference, newValue) -> onStartMinutesChanged(preference, newValue), null);

			rampDurationPref = (ListPreference) findPreference("soundRampDurationMinutes");
			rampDurationPref.setValue(String.valueOf(settings.alarm.soundRampDurationMinutes));
			SettingsHelper.setChangeListener(context, rampDurationPref,
					(preference, newValue) -> onRampDurationChanged(preference, newValue));

			// On Google Play builds both preferences of every slot are removed and get no
			// listeners. Otherwise the slot's category is restored and its provider list is set up
			// for that category before the provider listener is attached.
			for (int i = 0; i < settings.alarm.soundSettings.length; i++) {
				providerPrefs[i] = (ListPreference) findPreference("soundProvider" + String.valueOf(i));
				categoryPrefs[i] = (ListPreference) findPreference("soundCategory" + String.valueOf(i));

				if(SettingsHelper.isGooglePlayBuild()) {
					SettingsHelper.removePreference(this, providerPrefs[i]);
					SettingsHelper.removePreference(this, categoryPrefs[i]);
				} else {
					categoryPrefs[i].setValue(settings.alarm.soundSettings[i].category);
					SettingsHelper.setChangeListener(context, categoryPrefs[i],
							(preference, newValue) -> onProviderCategoryChanged(preference, newValue));

					setupNaturalSleep(i);
					bindProviderListener(i);
				}
			}

			finalVolumePref = (SliderPreference) findPreference("soundFinalVolume");
			finalVolumePref.setValue(settings.alarm.soundFinalVolume);
			// Makes slider drags and cancels call onValueChanged and onCancel, so the preview
			// volume follows the thumb before a value is committed.
			finalVolumePref.listener = this;
			finalVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.soundFinalVolume = (float)newValue;
					// A committed value ends any preview that was started by clicking the slider.
					wakeController.stopPlayback();
					applyChanges();
					return true;
				}
			});
			// Clicking plays slot 0's sound at the stored final volume as a preview.
			SettingsHelper.setClickListener(context, finalVolumePref,
					(preference) -> previewFinalVolume(preference));

			snoozeVolumePref = (SliderPreference) findPreference("soundSnoozeVolume");
			snoozeVolumePref.setValue(settings.alarm.soundSnoozeVolume);
			snoozeVolumePref.listener = this;
			snoozeVolumePref.setOnPreferenceChangeListener( (preference, newValue) ->
					onSnoozeVolumeChanged(preference, newValue)
			);
			SettingsHelper.setClickListener(context, snoozeVolumePref,
					(preference) -> previewSnoozeVolume(preference));

			forceSpeakersPref = (SwitchPreference) findPreference("soundForceSpeakers");
			forceSpeakersPref.setChecked(settings.alarm.soundForceSpeakers);
			SettingsHelper.setChangeListener(context, forceSpeakersPref,
					(preference, newValue) -> onForceSpeakersChanged(preference, newValue));

			changeFinalPref = (SwitchPreference) findPreference("soundChangeFinal");
			changeFinalPref.setChecked(settings.alarm.soundChangeFinal);
			SettingsHelper.bindPreference(changeFinalPref, context, activity, settingsState,
					901, new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Boolean changeFinal = (Boolean)newValue;

							// Needs at least two slots. Turning the switch on while isAnyEnabled
							// holds for slot 1 shows the download dialog and returns false, so
							// soundChangeFinal is not set.
							if(changeFinal &&
									SettingsHelper.isAnyEnabled(context, settings.alarm.soundSettings[1])) {
								SettingsHelper.showDownloadDialog(context);
								return false;
							}

							settings.alarm.soundChangeFinal = changeFinal;
							applyChanges();
							return true;
						}
					}, null);

			// Run last, after every field above is assigned, because refreshState reads all of
			// them.
			refreshState();
		}

		@Override
		public void refreshState() {
			startMinutesPref.setEnabled(settings.alarm.soundActive);
			startMinutesPref.setSummary(String.format(context.getString(R.string.increment_gently_time),
					SettingsHelper.formatWakeupOffset(context, settings.alarm.soundStartMinutes)));

			rampDurationPref.setEnabled(settings.alarm.soundActive);
			rampDurationPref.setSummary(SettingsHelper.describeIncrement(context,
					settings.alarm.soundStartMinutes, settings.alarm.soundRampDurationMinutes));

			// Slots 0 and 1 are updated explicitly, so this needs at least two sound slots.
			updateProviderState(0);
			updateProviderState(1);

			finalVolumePref.setEnabled(settings.alarm.soundActive);
			// Shows the 0–1 volume as a whole percentage, e.g. 0.75 becomes "75 %".
			finalVolumePref.setSummary(String.format("%.0f %%", (double) settings.alarm.soundFinalVolume * 100.0));

			snoozeVolumePref.setEnabled(settings.alarm.soundActive);
			snoozeVolumePref.setSummary(String.format("%.0f %%", (double) settings.alarm.soundSnoozeVolume * 100.0));

			forceSpeakersPref.setEnabled(settings.alarm.soundActive);
			forceSpeakersPref.setChecked(settings.alarm.soundForceSpeakers);
		}

		private boolean onSoundActiveChanged(Preference preference, Object newValue) {
			settings.alarm.soundActive = (boolean)newValue;
			applyChanges();
			return true;
		}

		private boolean onStartMinutesChanged(Preference preference, Object newValue) {
			// The list delivers its value as a string; a non-numeric value would make
			// Integer.valueOf throw NumberFormatException.
			settings.alarm.soundStartMinutes = Integer.valueOf((String) newValue);
			applyChanges();
			return true;
		}

		private boolean onRampDurationChanged(Preference preference, Object newValue) {
			settings.alarm.soundRampDurationMinutes = Integer.valueOf((String) newValue);
			applyChanges();
			return true;
		}

		private boolean onProviderCategoryChanged(Preference preference, Object newValue) {
			// This listener is attached only to categoryPrefs entries, so the scan finds the
			// matching slot.
			int idx = -1;
			for(int i = 0; i < settings.alarm.soundSettings.length; i++) {
				if(preference.equals(categoryPrefs[i])) {
					idx = i;
				}
			}

			settings.alarm.soundSettings[idx].category = (String)newValue;

			// The provider list is rebuilt because its choices depend on the new category.
			setupNaturalSleep(idx);
			applyChanges();

			return true;
		}

		private boolean onSnoozeVolumeChanged(Preference preference, Object newValue) {
			settings.alarm.soundSnoozeVolume = (float)newValue;
			wakeController.stopPlayback();
			applyChanges();
			return true;
		}

		private boolean onForceSpeakersChanged(Preference preference, Object newValue) {
			settings.alarm.soundForceSpeakers = (boolean)newValue;
			applyChanges();
			return true;
		}

		/**
		 * Finds the slot the same way as onProviderCategoryChanged. It then resolves the chosen
		 * item to a Sound and opens that sound's editor. Preview, purchase handling and
		 * applyChanges run only when the editor reports a change.
		 */
		private boolean onProviderChanged(Preference preference, Object newValue) {
			int idx = -1;
			for(int i = 0; i < settings.alarm.soundSettings.length; i++) {
				if(preference.equals(providerPrefs[i])) {
					idx = i;
				}
			}

			// Stops any running preview before the editor opens.
			wakeController.stopPlayback();

			final int index = idx;
			final Sound sound = SettingsHelper.resolveSelectedItem(context, settings.alarm.soundSettings[index],
					(String)(newValue), providerPrefs[index]);

			sound.launchEditor(activity, context, activity, new SoundCallback() {
				@Override
				public void onChanged() {
					// Without a separate final sound, the second slot previews the first sound
					if(!settings.alarm.soundChangeFinal && index == 1) {
						// Both branches preview at half volume, and only for a sound that
						// isDisplayable rejects.
						if (!SettingsHelper.isDisplayable(context, sound)) {
							wakeController.startSound(context, 0.5f, false, false, false,
									settings.alarm.soundSettings[0].createSound(context), 3, true);
						}
					} else {
						if (!SettingsHelper.isDisplayable(context, sound)) {
							wakeController.startSound(context, 0.5f, false, false, false,
									sound, 3, true);
						}
					}

					// Runs on every editor change, after any preview has started, and before
					// applyChanges.
					SettingsHelper.processPurchase(context,
							settings.alarm.soundSettings[index], sound, activity, providerPrefs[index],
							activity.settingsFragment, settingsState, false, "soundNaturalWakeup");

					applyChanges();
				}
			});

			// Unlike the other change handlers here, this one returns false; the work is done in
			// the editor callback.
			return false;
		}

		private boolean previewFinalVolume(Preference preference) {
			// Always previews slot 0's sound, even when a separate final sound is set.
			// soundUseSystemVolume is passed for two arguments.
			wakeController.startSound(context, settings.alarm.soundFinalVolume, true,
					settingsState.appSettings.soundUseSystemVolume, settingsState.appSettings.soundUseSystemVolume,
					settings.alarm.soundSettings[0].createSound(context), settings.alarm.getAudioStream(), true);

			return true;
		}

		private boolean previewSnoozeVolume(Preference preference) {
			wakeController.startSound(context, settings.alarm.soundSnoozeVolume, true,
					settingsState.appSettings.soundUseSystemVolume, settingsState.appSettings.soundUseSystemVolume,
					settings.alarm.soundSettings[0].createSound(context), settings.alarm.getAudioStream(), true);

			return true;
		}

		int rampIndex = 0;
		int snoozeIndex = 0;

		@Override
		public void onValueChanged(SeekBar slider, float progress, boolean fromUser, View view) {
			wakeController.setPlayerVolume(progress);
		}

		@Override
		public void onCancel() {
			wakeController.stopPlayback();
		}

		/**
		 * Example: index 1 with soundChangeFinal false stays disabled even when soundActive is
		 * true; index 0 follows soundActive alone.
		 */
		void updateProviderState(int index) {
			boolean enabled = true;
			if(index == 1 && !settings.alarm.soundChangeFinal) { enabled = false; }

			providerPrefs[index].setEnabled(settings.alarm.soundActive && enabled);
			providerPrefs[index].setSummary(SettingsHelper.describeWithError(
					context, settings.alarm.soundSettings[index].createSound(context)));

			categoryPrefs[index].setEnabled(settings.alarm.soundActive && enabled);
			categoryPrefs[index].setSummary(SettingsHelper.getEntryLabel(
					settings.alarm.soundSettings[index].category, categoryPrefs[index]));
		}

		void bindProviderListener(int index) {
			SettingsHelper.setChangeListener(context, providerPrefs[index],
					(preference, newValue) -> onProviderChanged(preference, newValue));
		}

        public void setupNaturalSleep(int index) {
			// Fills the slot's provider list from its current category; called on create and again
			// whenever that category changes.
			SettingsHelper.setupSoundPreference(context, settings.alarm.soundSettings[index],
					providerPrefs[index], activity, settingsState, true, "soundNaturalSleep");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new SoundSettingsFragment();
		attachFragment(fragment, savedInstanceState);
		// The SoundManager is created after attachFragment and handed straight to the fragment.
		fragment.wakeController = new SoundManager(this);
	}

	@Override
	public void onBackPressed() {
		// Stops any preview so it does not keep playing after the screen closes.
		fragment.wakeController.stopPlayback();
		super.onBackPressed();
	}
}
