/*
 * Shows the weather settings for unit choices and display switches. The activity attaches a
 * WeatherSettingsFragment, which inflates pref_weather and seeds each preference from
 * settingsState.appSettings.regionSettings. It registers listeners that write each new value back
 * into regionSettings and call reloadSettings. Some preferences defined in the XML are removed
 * from the screen at creation. refreshState sets the summaries of the three unit lists to the
 * label matching the stored value; it runs at creation and after each activity result.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.weather.WeatherSettings;

public class WeatherSettingsActivity extends SettingsHostActivity {

	WeatherSettingsFragment fragment;

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);
		// A new fragment is built on every creation, including recreation; attachFragment then
		// restores its settingsState from the bundle.
		fragment = new WeatherSettingsFragment ();
		attachFragment (fragment, savedInstanceState);
	}

	public static class WeatherSettingsFragment extends SettingsFragment {

		ListPreference temperatureUnitPref;
		ListPreference windSpeedUnitPref;
		ListPreference rainVolumeUnitPref;
		Preference weatherSymbolsPref;
		Preference clothesSymbolsPref;
		SwitchPreference showClothesSymbolsPref;
		SwitchPreference showCurrentPref;
		SwitchPreference nextDayOnEveningPref;
		SwitchPreference locationLiveUpdatePref;

		@Override
		public void onCreate (Bundle savedInstanceState) {
			super.onCreate (savedInstanceState);
			final WeatherSettingsFragment fragment = this;

			// Must come before the findPreference calls, which look up keys defined in this XML; a
			// key missing from it yields null, and the next call on that preference throws.
			addPreferencesFromResource(R.xml.pref_weather);

			temperatureUnitPref = (ListPreference) findPreference ("temperatureUnit");
			// ListPreference values are strings, so the stored unit is turned into its string form
			// to select the matching entry.
			temperatureUnitPref.setValue (String.valueOf (settingsState.appSettings.regionSettings.temperatureUnit));
			SettingsHelper.setChangeListener (context, temperatureUnitPref, (pref, newValue) -> fragment.onTemperatureUnitChanged (pref, newValue));

			windSpeedUnitPref = (ListPreference) findPreference ("windSpeedUnit");
			windSpeedUnitPref.setValue (String.valueOf (settingsState.appSettings.regionSettings.windSpeedUnit));
			SettingsHelper.setChangeListener (context, windSpeedUnitPref, (pref, newValue) -> fragment.onWindSpeedUnitChanged (pref, newValue));

			rainVolumeUnitPref = (ListPreference) findPreference ("rainVolumeUnit");
			rainVolumeUnitPref.setValue (String.valueOf (settingsState.appSettings.regionSettings.rainVolumeUnit));
			SettingsHelper.setChangeListener (context, rainVolumeUnitPref, (pref, newValue) -> fragment.onRainVolumeUnitChanged (pref, newValue));

			// These preferences are looked up only to take them off the screen.
			weatherSymbolsPref = findPreference ("weatherSymbols");
			SettingsHelper.removePreference (this, weatherSymbolsPref);
			clothesSymbolsPref = findPreference ("clothesSymbols");
			SettingsHelper.removePreference (this, clothesSymbolsPref);

			showClothesSymbolsPref = (SwitchPreference) findPreference ("showClothesSymbols");
			showClothesSymbolsPref.setChecked (settingsState.appSettings.regionSettings.showClothesSymbols);
			SettingsHelper.removePreference (this, showClothesSymbolsPref);

			Preference p = findPreference ("clothesCategory");
			SettingsHelper.removePreference (this, p);

			showCurrentPref = (SwitchPreference) findPreference ("weatherShowCurrent");
			showCurrentPref.setChecked (settingsState.appSettings.regionSettings.weatherShowCurrent);
			SettingsHelper.setChangeListener (context, showCurrentPref, (pref, newValue) -> fragment.onShowCurrentChanged (pref, newValue));

			nextDayOnEveningPref = (SwitchPreference) findPreference ("weatherNextDayOnEvening");
			nextDayOnEveningPref.setChecked (settingsState.appSettings.regionSettings.weatherNextDayOnEvening);
			SettingsHelper.setChangeListener (context, nextDayOnEveningPref, (pref, newValue) -> fragment.onNextDayOnEveningChanged (pref, newValue));

			locationLiveUpdatePref = (SwitchPreference) findPreference ("weatherLocationLiveUpdate");
			locationLiveUpdatePref.setChecked (settingsState.appSettings.regionSettings.locationLiveUpdate);
			// Uses the shared bindPreference helper with request code 901 and no click listener,
			// instead of setChangeListener as the other switches do.
			SettingsHelper.bindPreference (locationLiveUpdatePref, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange (Preference preference, Object newValue) {
					settingsState.appSettings.regionSettings.locationLiveUpdate = (Boolean) newValue;
					reloadSettings ();
					// Returning true accepts the change, so the switch shows the new state.
					return true;
				}
			}, null);

			refreshState ();
		}

		/**
		 * The raw entry value string goes to the setter; returning true lets the list adopt the
		 * chosen entry.
		 */
		private boolean onTemperatureUnitChanged (Preference pref, Object newValue) {
			settingsState.appSettings.regionSettings.setTemperatureUnit ((String) newValue);
			reloadSettings ();
			return true;
		}

		private boolean onWindSpeedUnitChanged (Preference pref, Object newValue) {
			settingsState.appSettings.regionSettings.setWindUnit ((String) newValue);
			reloadSettings ();
			return true;
		}

		private boolean onRainVolumeUnitChanged (Preference pref, Object newValue) {
			settingsState.appSettings.regionSettings.setRainUnit ((String) newValue);
			reloadSettings ();
			return true;
		}
		/**
		 * SwitchPreference reports its new state as a Boolean, hence the cast.
		 */
		private boolean onShowCurrentChanged (Preference pref, Object newValue) {
			settingsState.appSettings.regionSettings.weatherShowCurrent = (Boolean) newValue;
			reloadSettings ();
			return true;
		}
		private boolean onNextDayOnEveningChanged (Preference pref, Object newValue) {
			settingsState.appSettings.regionSettings.weatherNextDayOnEvening = (Boolean) newValue;
			reloadSettings ();
			return true;
		}

		@Override
		public void refreshState () {
			String temperatureUnit = WeatherSettings.temperatureUnitSymbol (settingsState.appSettings.regionSettings.temperatureUnit);
			String windUnit = WeatherSettings.windUnitLabel (settingsState.appSettings.regionSettings.windSpeedUnit);
			temperatureUnitPref.setSummary (SettingsHelper.findEntryForValue (settingsState.appSettings.regionSettings.temperatureUnit, temperatureUnitPref.getEntries (), temperatureUnitPref.getEntryValues ()));
			windSpeedUnitPref.setSummary (SettingsHelper.findEntryForValue (settingsState.appSettings.regionSettings.windSpeedUnit, windSpeedUnitPref.getEntries (), windSpeedUnitPref.getEntryValues ()));
			rainVolumeUnitPref.setSummary (SettingsHelper.findEntryForValue (settingsState.appSettings.regionSettings.rainVolumeUnit, rainVolumeUnitPref.getEntries (), rainVolumeUnitPref.getEntryValues ()));
		}

		@Override
		public void onActivityResult (int requestCode, int resultCode, Intent data) {
			super.onActivityResult (requestCode, resultCode, data);
			// Another activity may have changed the settings, so the summaries are recomputed on
			// return.
			refreshState (); // refresh summary
		}
	}
}
