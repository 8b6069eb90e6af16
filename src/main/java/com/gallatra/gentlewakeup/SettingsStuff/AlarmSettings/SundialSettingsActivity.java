/*
 * Builds the sundial alarm settings screen, where the alarm time can follow sunrise or sunset at a
 * stored location. The fragment fills in a missing sun location from the app's current location.
 * It binds each preference to a handler that edits settings.alarm and then calls refreshAlarm or
 * applyChanges. refreshState renders summaries from settings.alarm, including the sunrise and
 * sunset times computed on a copy of the alarm. Switching either mode on without a location opens
 * a city dialog. The fragment is the callback for that dialog and stores the chosen city through
 * onLocationSelected and applyLocation.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.settings.SettingsHelper;

import location.ErrorInfo;
import location.CitySelectionCallback;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm.WakeupAdjustMode;
import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;
import com.gallatra.weatherproof.R;

import java.text.SimpleDateFormat;

import talvobex.FilePicker;

import base.BaseSettingsActivity;

public class SundialSettingsActivity extends BaseSettingsActivity {
	SundialSettingsFragment fragment;

	public static class SundialSettingsFragment extends AlarmSettingsFragment implements CitySelectionCallback {
		Preference locationPref;
		/**
		 * Handed to every city input dialog this fragment opens.
		 */
		public FilePicker sunTimes = new FilePicker();

		Preference timeZonePref;
		SwitchPreference timeZoneDefaultSwitch;

		ListPreferenceCustomInt displaceMinutesPref;
		SwitchPreference sunriseSwitch;
		SwitchPreference sunsetSwitch;

		public SharedPreferences prefs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_alarm_sundial);

			// Seeds the location only when the alarm has none and the app has one, so a location
			// the user chose is never replaced.
			if(settings.alarm.sunLocation == null && settingsState.appSettings.feedbackSettings.getCurrentLocation() != null) {
				settings.alarm.sunLocation = settingsState.appSettings.feedbackSettings.getCurrentLocation();
			}

            sunriseSwitch = (SwitchPreference) findPreference("sundialSunrise");
            SettingsHelper.bindPreference(sunriseSwitch, context, activity, settingsState,
                    901,
                    (preference, newValue) -> onSunriseToggled(preference, newValue), null);

            sunsetSwitch = (SwitchPreference) findPreference("sundialSunset");
            SettingsHelper.bindPreference(sunsetSwitch, context, activity, settingsState,
                    901,
                    (preference, newValue) -> onSunsetToggled(preference, newValue), null);

            displaceMinutesPref = (ListPreferenceCustomInt) findPreference("sundialDisplaceMinutes");
            displaceMinutesPref.setValue(String.valueOf(settings.alarm.sundialDisplaceMinutes));
            displaceMinutesPref.signed = true;
            SettingsHelper.setChangeListener(context, displaceMinutesPref,
                    (preference, newValue) -> onDisplaceChanged(preference, newValue));

			timeZonePref = findPreference("targetTimeZone");
			SettingsHelper.setClickListener(context, timeZonePref, (preference) -> openTimeZonePicker(preference));

			timeZoneDefaultSwitch = (SwitchPreference) findPreference("targetTimeZoneDefault");
			timeZoneDefaultSwitch.setChecked(settings.alarm.targetTimeZoneSundialDefault);
			SettingsHelper.setChangeListener(context, timeZoneDefaultSwitch,
					(preference, newValue) -> onTimeZoneDefaultChanged(preference, newValue));

            locationPref = findPreference("targetLocation");
            SettingsHelper.setClickListener(context, locationPref, (Preference preference) ->
                    openLocationPicker(preference));

			refreshState();
		}

		@Override
		public void refreshState() {
			int minutes = settings.alarm.sundialDisplaceMinutes;
			// Zero shows the "no" string; any other value shows the list entry whose value
			// matches, e.g. -15 shows the entry stored as "-15".
			if(minutes != 0) {
				displaceMinutesPref.setSummary(SettingsHelper.findEntryForValue(String.valueOf(minutes),
						displaceMinutesPref.getEntries(),
						displaceMinutesPref.getEntryValues()));
			} else {
				displaceMinutesPref.setSummary(context.getString(R.string.no));
			}

			// The picker is disabled while the default time zone switch is on.
			timeZonePref.setEnabled(!settings.alarm.targetTimeZoneSundialDefault);
			String id = settings.alarm.getTimeZone().getID();
			timeZonePref.setSummary(SettingsHelper.formatGmtOffset(id, id, System.currentTimeMillis()));

			// Both summaries are computed whichever mode is active, so each switch shows the time
			// it would give.
			sunriseSwitch.setSummary(formatSunTime(WakeupAdjustMode.SUNRISE));
			sunsetSwitch.setSummary(formatSunTime(WakeupAdjustMode.SUNSET));

            // Both switches come from the single adjustWakeupTime field, so at most one is shown
            // checked.
            sunsetSwitch.setChecked(settings.alarm.adjustWakeupTime == WakeupAdjustMode.SUNSET);
            sunriseSwitch.setChecked(settings.alarm.adjustWakeupTime == WakeupAdjustMode.SUNRISE);

            String description = settings.alarm.sunLocation != null ?
					settings.alarm.sunLocation.name : "";
            locationPref.setSummary(description);
		}

		/**
		 * With no location the mode is left unchanged and the city dialog opens instead. Turning
		 * the switch off sets the mode to NO. In every case it returns true and refreshes the
		 * alarm.
		 */
		private boolean onSunriseToggled(Preference preference, Object newValue) {
			Boolean isChecked = (Boolean)newValue;
			if(isChecked) {
				if(settings.alarm.sunLocation == null) {
					SettingsHelper.showCityInputDialog(context, activity, this, activity, sunTimes,
							settings.alarm.sunLocation, this);
				} else {
					settings.alarm.adjustWakeupTime = WakeupAdjustMode.SUNRISE;
				}
			} else {
				settings.alarm.adjustWakeupTime = WakeupAdjustMode.NO;
			}

			refreshAlarm();
			return true;
		}

		/**
		 * Same as onSunriseToggled, but for SUNSET.
		 */
		private boolean onSunsetToggled(Preference preference, Object newValue) {
			Boolean isChecked = (Boolean)newValue;
			if(isChecked) {
				if(settings.alarm.sunLocation == null) {
					SettingsHelper.showCityInputDialog(context, activity, this, activity, sunTimes,
							settings.alarm.sunLocation, this);
				} else {
					settings.alarm.adjustWakeupTime = WakeupAdjustMode.SUNSET;
				}
			} else {
				settings.alarm.adjustWakeupTime = WakeupAdjustMode.NO;
			}

			refreshAlarm();
			return true;
		}

		private boolean onDisplaceChanged(Preference preference, Object newValue) {
			// Parses the list's string value; a non-numeric value would make Integer.valueOf
			// throw.
			settings.alarm.sundialDisplaceMinutes = Integer.valueOf((String)newValue);
			refreshAlarm();
			return true;
		}

		private boolean onTimeZoneDefaultChanged(Preference preference, Object newValue) {
			// Only applies changes; unlike the other handlers it does not go through refreshAlarm.
			settings.alarm.targetTimeZoneSundialDefault = (boolean)newValue;
			applyChanges();
			return true;
		}

		private boolean openTimeZonePicker(Preference preference) {
			SettingsHelper.showTimeZonePicker(context, context.getString(R.string.select_main_region),
					(tz) -> onTimeZoneSelected(tz));
			return true;
		}

		private boolean openLocationPicker(Preference preference) {
			SettingsHelper.showCityInputDialog(context, activity, this, activity, sunTimes,
					settings.alarm.sunLocation, this);
			return true;
		}

		@Override
		public void onLocationSelected(ErrorInfo selectedLocation, boolean mandatory, boolean isSponsor) {
			// applyLocation is passed to onDataLoaded as a callback instead of being called
			// directly.
			onDataLoaded(context, selectedLocation, () -> applyLocation(mandatory, selectedLocation));

		}

		private void applyLocation(boolean mandatory, ErrorInfo newLocation) {
			// Only a mandatory selection replaces the stored location; otherwise the alarm is just
			// refreshed.
			if(mandatory) {
				settings.alarm.sunLocation = newLocation;
			}
			refreshAlarm();
		}


		private void refreshAlarm() {
			// Tells applySettings whether the alarm is currently sun-based.
			applySettings(settings.alarm.isSunBased());
		}

		public String formatSunTime(WakeupAdjustMode mode) {
			// Works on a copy so that trying each mode never changes the real alarm. The result is
			// the formatted time, a newline, then the next-alarm text.
			WakeupAlarm testAlarm = settings.alarm.copy();
			testAlarm.adjustWakeupTime = mode;

			return new SimpleDateFormat(settingsState.appSettings.getTimeFormat()).format(Long.valueOf(
					testAlarm.computeWakeupTime(
							testAlarm.getPreAlarmMillis(System.currentTimeMillis())))) + "\n" +
					SettingsHelper.getNextAlarmText(context, testAlarm);
		}

		private void onTimeZoneSelected(String tz) {
			// Stores the picked id as given.
			settings.alarm.targetTimeZoneSundial = tz;
			refreshAlarm();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new SundialSettingsFragment();
		attachFragment(fragment, savedInstanceState);
		// The fragment's prefs are set after the fragment is attached.
		fragment.prefs = SettingsHelper.getAppPreferences(this);
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
	}
}
