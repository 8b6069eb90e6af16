/*
 * Shows the settings for the thresholds that decide when weather symbols appear. These are the
 * feels-like difference, two windy thresholds each made of a speed and a gust, and two variants
 * each of the humidity orientation temperature, start temperature and minimum relative humidity.
 * Every preference gets a click listener that opens a number-input dialog prefilled with the
 * current value; its FloatCallback stores the entered number in
 * settingsState.appSettings.regionSettings and calls reloadSettings. The two windy preferences
 * chain a second dialog for the gust after the speed. refreshState formats each summary from the
 * current values and the labels of the chosen units.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.FloatCallback;
import app.settings.SettingsHelper;
import app.weather.WeatherSettings;

public class WeatherSymbolsSettingsActivity extends SettingsHostActivity {

	WeatherSymbolsSettingsFragment fragment;

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);
		fragment = new WeatherSymbolsSettingsFragment ();
		attachFragment (fragment, savedInstanceState);
		fragment.preferences = SettingsHelper.getAppPreferences (this);
	}

	public static class WeatherSymbolsSettingsFragment extends SettingsFragment {

		/**
		 * Set by the activity right after attachFragment rather than passed in.
		 */
		public SharedPreferences preferences;
		Preference feelsLikeMinDiffPref;
		Preference windySymbolMinSpeedPref;
		Preference windySymbolMinSpeed2Pref;
		Preference humiditySymbolTempOrientationPref;
		Preference humiditySymbolTempOrientation2Pref;
		Preference humiditySymbolTempStartPref;
		Preference humiditySymbol2TempStartPref;
		Preference humiditySymbolMinRHPref;
		Preference humiditySymbolMinRH2Pref;

		@Override
		public void onCreate (Bundle savedInstanceState) {
			super.onCreate (savedInstanceState);

			// Loads the preferences that the findPreference calls below look up by key.
			addPreferencesFromResource(R.xml.pref_weather_symbols);

			feelsLikeMinDiffPref = findPreference ("feelsLikeMinDiff");
			// Each bind call passes request code 901, no change listener and a click listener,
			// because the value is edited through a dialog rather than through the preference
			// itself.
			SettingsHelper.bindPreference (feelsLikeMinDiffPref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							// The dialog is asynchronous: onPreferenceClick returns at once, and
							// the setting changes only when the FloatCallback fires with the
							// entered number.
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.feelsLikeMinDiff),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.feelsLikeMinDiff = temp;
									reloadSettings ();
								}
							});
							// Returning false reports the click as not handled.
							return false;
						}
					});

			// Same dialog pattern as above, writing humiditySymbolTempOrientation; the temperature
			// preferences that follow repeat it for their own fields.
			humiditySymbolTempOrientationPref = findPreference ("humiditySymbolTempOrientation");
			SettingsHelper.bindPreference (humiditySymbolTempOrientationPref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.humiditySymbolTempOrientation),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.humiditySymbolTempOrientation = temp;
									reloadSettings ();
								}
							});
							return false;
						}
					});

			humiditySymbolTempOrientation2Pref = findPreference ("humiditySymbolTempOrientation2");
			SettingsHelper.bindPreference (humiditySymbolTempOrientation2Pref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.humiditySymbolTempOrientation2),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.humiditySymbolTempOrientation2 = temp;
									reloadSettings ();
								}
							});
							return false;
						}
					});

			humiditySymbolTempStartPref = findPreference ("humiditySymbolTempStart");
			SettingsHelper.bindPreference (humiditySymbolTempStartPref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.humiditySymbolTempStart),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.humiditySymbolTempStart = temp;
									reloadSettings ();
								}
							});
							return false;
						}
					});

			humiditySymbol2TempStartPref = findPreference ("humiditySymbol2TempStart");
			SettingsHelper.bindPreference (humiditySymbol2TempStartPref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.humiditySymbol2TempStart),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.humiditySymbol2TempStart = temp;
									reloadSettings ();
								}
							});
							return false;
						}
					});

			humiditySymbolMinRHPref = findPreference ("humiditySymbolMinRH");
			SettingsHelper.bindPreference (humiditySymbolMinRHPref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							// Unlike the temperature dialogs, the fourth argument is false here
							// and in the second relative-humidity dialog.
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.humiditySymbolMinRH),
									false, false, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									// Math.round on a float yields an int, so an entry of 64.5 is
									// stored as 65 and 64.4 as 64.
									settingsState.appSettings.regionSettings.humiditySymbolMinRH = Math.round (temp);
									reloadSettings ();
								}
							});
							return false;
						}
					});

			// Same as above for the second relative-humidity threshold, also rounded to a whole
			// number.
			humiditySymbolMinRH2Pref = findPreference ("humiditySymbolMinRH2");
			SettingsHelper.bindPreference (humiditySymbolMinRH2Pref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_number),
									String.valueOf (settingsState.appSettings.regionSettings.humiditySymbolMinRH2),
									false, false, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.humiditySymbolMinRH2 = Math.round (temp);
									reloadSettings ();
								}
							});
							return false;
						}
					});

			windySymbolMinSpeedPref = findPreference ("windySymbolMinSpeed");
			SettingsHelper.bindPreference (windySymbolMinSpeedPref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							// The prompt asks for a wind speed; the gust follows in a second
							// dialog.
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_wind_speed),
									String.valueOf (settingsState.appSettings.regionSettings.windySymbolMinSpeed),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									// The speed is stored and reloaded before the gust dialog
									// opens, so it is kept whatever happens to that second dialog.
									settingsState.appSettings.regionSettings.windySymbolMinSpeed = temp;
									reloadSettings ();
									// then ask for the gust threshold
									SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_wind_gust),
											String.valueOf (settingsState.appSettings.regionSettings.windySymbolMinGust),
											false, true, new FloatCallback () {
										@Override
										public void onValue (float temp) {
											// The gust dialog is prefilled with windySymbolMinGust
											// and writes back to it, completing the first windy
											// threshold pair.
											settingsState.appSettings.regionSettings.windySymbolMinGust = temp;
											reloadSettings ();
										}
									});
								}
							});
							return false;
						}
					});

			// Same two-step speed-then-gust flow as the first windy preference, but on the fields
			// ending in 2.
			windySymbolMinSpeed2Pref = findPreference ("windySymbolMinSpeed2");
			SettingsHelper.bindPreference (windySymbolMinSpeed2Pref, context, activity, settingsState, 901, null,
					new Preference.OnPreferenceClickListener () {
						@Override
						public boolean onPreferenceClick (Preference pref) {
							SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_wind_speed),
									String.valueOf (settingsState.appSettings.regionSettings.windySymbolMinSpeed2),
									false, true, new FloatCallback () {
								@Override
								public void onValue (float temp) {
									settingsState.appSettings.regionSettings.windySymbolMinSpeed2 = temp;
									reloadSettings ();
									// then ask for the gust threshold
									SettingsHelper.showNumberInputDialog (context, context.getString (R.string.enter_wind_gust),
											String.valueOf (settingsState.appSettings.regionSettings.windySymbolMinGust2),
											false, true, new FloatCallback () {
										@Override
										public void onValue (float temp) {
											settingsState.appSettings.regionSettings.windySymbolMinGust2 = temp;
											reloadSettings ();
										}
									});
								}
							});
							return false;
						}
					});

			// Fills every summary once the preferences above are bound.
			refreshState ();
		}

		@Override
		public void refreshState () {
			// Unit labels are looked up from the current unit settings, so the summaries follow a
			// unit change.
			String temperatureUnit = WeatherSettings.temperatureUnitSymbol (settingsState.appSettings.regionSettings.temperatureUnit);
			String windUnit = WeatherSettings.windUnitLabel (settingsState.appSettings.regionSettings.windSpeedUnit);
			String rainUnit = WeatherSettings.rainUnitLabel (settingsState.appSettings.regionSettings.rainVolumeUnit);

			// The show_feels_like format receives the value followed by the temperature unit
			// label, in that order.
			feelsLikeMinDiffPref.setSummary (String.format (context.getString (R.string.show_feels_like),
					settingsState.appSettings.regionSettings.feelsLikeMinDiff, temperatureUnit));

			// show_windy takes four arguments (speed, wind unit, gust, wind unit); both windy
			// summaries use this format with their own pair of fields.
			windySymbolMinSpeedPref.setSummary (String.format (context.getString (R.string.show_windy),
					settingsState.appSettings.regionSettings.windySymbolMinSpeed, windUnit, settingsState.appSettings.regionSettings.windySymbolMinGust, windUnit));
			windySymbolMinSpeed2Pref.setSummary (String.format (context.getString (R.string.show_windy),
					settingsState.appSettings.regionSettings.windySymbolMinSpeed2, windUnit, settingsState.appSettings.regionSettings.windySymbolMinGust2, windUnit));

			// Both orientation summaries share show_humid_temp, each with a value and the
			// temperature unit.
			humiditySymbolTempOrientationPref.setSummary (String.format (context.getString (R.string.show_humid_temp),
					settingsState.appSettings.regionSettings.humiditySymbolTempOrientation, temperatureUnit));
			humiditySymbolTempOrientation2Pref.setSummary (String.format (context.getString (R.string.show_humid_temp),
					settingsState.appSettings.regionSettings.humiditySymbolTempOrientation2, temperatureUnit));

			// Both start-temperature summaries share humid_start_temp in the same way.
			humiditySymbolTempStartPref.setSummary (String.format (context.getString (R.string.humid_start_temp),
					settingsState.appSettings.regionSettings.humiditySymbolTempStart, temperatureUnit));
			humiditySymbol2TempStartPref.setSummary (String.format (context.getString (R.string.humid_start_temp),
					settingsState.appSettings.regionSettings.humiditySymbol2TempStart, temperatureUnit));

			// Relative-humidity summaries pass only the value, with no unit label.
			humiditySymbolMinRHPref.setSummary (String.format (context.getString (R.string.show_humid_rh),
					settingsState.appSettings.regionSettings.humiditySymbolMinRH));
			humiditySymbolMinRH2Pref.setSummary (String.format (context.getString (R.string.show_humid_rh),
					settingsState.appSettings.regionSettings.humiditySymbolMinRH2));
		}
	}
}
