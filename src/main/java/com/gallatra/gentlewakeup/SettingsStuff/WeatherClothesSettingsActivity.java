/*
 * Lets the user edit the clothing thresholds of one activity profile inside the current region's
 * weather settings, and shows each threshold as a preference summary. The host activity attaches a
 * WeatherClothesFragment and hands it the app's SharedPreferences. The fragment's onCreate
 * inflates the preference XML and picks the profile at clothIndex from clothSettings. It then
 * wires each preference either to a change listener or to a click handler that opens one or more
 * chained number dialogs. Each accepted value is written straight into that profile object and
 * followed by reloadSettings. refreshState turns the profile's numbers plus the region's
 * temperature, wind and rain unit labels into summary text, so it depends on every preference
 * field having been looked up first.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.FloatCallback;
import app.settings.SettingsHelper;
import app.weather.ActivitySettings;
import app.weather.WeatherSettings;

/**
 * Host screen that only creates the clothing fragment and gives it the app preferences; all
 * editing happens in the nested fragment.
 */
public class WeatherClothesSettingsActivity extends SettingsHostActivity {

    WeatherClothesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new WeatherClothesFragment();
        attachFragment(fragment, savedInstanceState);
        fragment.preferences = SettingsHelper.getAppPreferences(this);
    }

    /**
     * Each key looked up in onCreate must exist in the pref_weather_clothes resource, because the
     * handlers and refreshState call methods on the results without null checks.
     */
    public static class WeatherClothesFragment extends SettingsFragment {

        /**
         * Holds the element of the region's clothSettings array itself, so every assignment in the
         * handlers below changes the object that settingsState holds.
         */
        ActivitySettings settings;

        EditTextPreference weatherPref;
        SwitchPreference optimizeShortLongPref;
        Preference umbrellaPref, raincoatPref;

        /**
         * Temperature thresholds for outerwear, legwear, headwear and gloves; each opens a single
         * dialog prefilled with its current value.
         */
        Preference winterJacketMaxTempPref,jacketMaxTempPref,thinJacketMaxTempPref,sweaterMaxTempPref;
        Preference winterPantsMaxTempPref,pantsMaxTempPref, scarfMaxTempPref;
        Preference wintercapMaxTempPref,capMaxTempPref;
        Preference winterglovesMaxTempPref,glovesMaxTempPref,glovesThinMaxTempPref;

        /**
         * Footwear entries; rubberbootsPref edits two values in a row, the others one each.
         */
        Preference rubberbootsPref, snowbootsSnowMinIntensityPref, bootsMaxTempPref, shoesMaxTempPref,thinShoesMaxTempPref;
        /**
         * UV index thresholds, stored as rounded whole numbers.
         */
        Preference sunCreamLowPref, sunCreamMediumPref,sunCreamHighPref, sunglassesPref;

        public SharedPreferences preferences;

        @Override
        public void onCreate(Bundle args) {
            super.onCreate(args);
            addPreferencesFromResource(R.xml.pref_weather_clothes);

            WeatherSettings weatherSettings = settingsState.appSettings.regionSettings;
            // The profile is chosen once here: if clothIndex changes later while this fragment
            // lives, settings still points at the earlier element, and an index outside the array
            // throws ArrayIndexOutOfBoundsException.
            settings = weatherSettings.clothSettings[weatherSettings.clothIndex];

            weatherPref = (EditTextPreference) findPreference("weatherActivity");
            // Seeds the text field with the stored activity name so the edit dialog starts from
            // it.
            weatherPref.setText(settings.activityName);
            SettingsHelper.setChangeListener(context,weatherPref,(pref, newValue) -> onWeatherActivityChanged(pref,newValue));

            optimizeShortLongPref = (SwitchPreference) findPreference("optimizeShortLong");
            optimizeShortLongPref.setChecked(settings.optimizeShortLong);
            SettingsHelper.setChangeListener(context,optimizeShortLongPref,(pref, newValue) -> onOptimizeShortLongChanged(pref,newValue));

            umbrellaPref = findPreference("umbrella");
            // The umbrella entry edits three values in sequence: rain intensity, then the wind
            // speed and gust limits that share its summary line.
            SettingsHelper.bindPreference(umbrellaPref, context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each dialog is prefilled with the current value as text, e.g. 2.5f becomes
                    // "2.5". The next dialog is opened only from inside the previous onValue, so
                    // the chain advances only after a value is accepted.
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.umbrellaRainMinIntensity), false, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.umbrellaRainMinIntensity = value;
                            // Storing and reloading before opening the next dialog keeps an
                            // accepted value in the profile even if the chain stops at a later
                            // dialog.
                            reloadSettings();
                            SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_wind_speed), String.valueOf(settings.raincoatWindMinSpeed), false, true, new FloatCallback() {
                                @Override
                                public void onValue(float value) {
                                    settings.raincoatWindMinSpeed = value;
                                    reloadSettings();
                                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_wind_gust), String.valueOf(settings.raincoatWindMinGust), false, true, new FloatCallback() {
                                        @Override
                                        public void onValue(float value) {
                                            settings.raincoatWindMinGust = value;
                                            reloadSettings();
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // Under Android's OnPreferenceClickListener contract, false reports the click
                    // as not consumed; the dialog has already been requested by this point.
                    return false;
                }
            });

            raincoatPref = findPreference("raincoat");
            // Only the rain-intensity limit is edited here; the raincoat wind speed and gust
            // values are edited and displayed through the umbrella entry above.
            SettingsHelper.bindPreference(raincoatPref, context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Rain-intensity dialogs pass false as the first flag while temperature
                    // dialogs pass true; a new threshold of the same kind should use the same
                    // pair.
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.raincoatRainMinIntensity), false, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.raincoatRainMinIntensity = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            winterJacketMaxTempPref = findPreference("winterJacketMaxTemp");
            // Temperature entries share one pattern: look up the key, bind it, open a single
            // dialog with flags true, true, store the float and reload. Adding one also needs a
            // matching summary line in refreshState.
            SettingsHelper.bindPreference(winterJacketMaxTempPref, context, activity, settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.winterJacketMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.winterJacketMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            jacketMaxTempPref = findPreference("jacketMaxTemp");
            SettingsHelper.bindPreference(jacketMaxTempPref, context, activity, settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.jacketMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.jacketMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            thinJacketMaxTempPref = findPreference("thinJacketMaxTemp");
            SettingsHelper.bindPreference(thinJacketMaxTempPref, context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.thinJacketMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.thinJacketMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            sweaterMaxTempPref = findPreference("sweaterMaxTemp");
            SettingsHelper.bindPreference(sweaterMaxTempPref, context, activity, settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.sweaterMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.sweaterMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            winterPantsMaxTempPref = findPreference("winterPantsMaxTemp");
            SettingsHelper.bindPreference(winterPantsMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.winterPantsMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.winterPantsMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            pantsMaxTempPref = findPreference("pantsMaxTemp");
            SettingsHelper.bindPreference(pantsMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.pantsMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.pantsMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            rubberbootsPref = findPreference("rubberboots");
            SettingsHelper.bindPreference(rubberbootsPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The first dialog takes the warmth figure and the second the maximum
                    // temperature; refreshState shows the first with the rain length unit and the
                    // second with the temperature unit.
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.rubberBootsWarmth), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.rubberBootsWarmth = value;
                            reloadSettings();
                            // Opened only after the warmth value is accepted; both boot dialogs
                            // use the temperature flag pair.
                            SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.rubberBootsMaxTemp), true, true, new FloatCallback() {
                                @Override
                                public void onValue(float value) {
                                    settings.rubberBootsMaxTemp = value;
                                    reloadSettings();
                                }
                            });
                        }
                    });
                    return false;
                }
            });

            snowbootsSnowMinIntensityPref = findPreference("snowbootsSnowMinIntensity");
            SettingsHelper.bindPreference(snowbootsSnowMinIntensityPref, context, activity, settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Although this is a snow intensity, the dialog uses the temperature flag pair
                    // (true, true), not the false-first pair of the rain dialogs.
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.snowbootsSnowMinIntensity), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.snowbootsSnowMinIntensity = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            bootsMaxTempPref = findPreference("bootsMaxTemp");
            SettingsHelper.bindPreference(bootsMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.bootsMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.bootsMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            shoesMaxTempPref = findPreference("shoesMaxTemp");
            SettingsHelper.bindPreference(shoesMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.shoesMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.shoesMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            thinShoesMaxTempPref = findPreference("thinShoesMaxTemp");
            SettingsHelper.bindPreference(thinShoesMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.thinShoesMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.thinShoesMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            wintercapMaxTempPref = findPreference("wintercapMaxTemp");
            SettingsHelper.bindPreference(wintercapMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.wintercapMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.wintercapMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            capMaxTempPref = findPreference("capMaxTemp");
            SettingsHelper.bindPreference(capMaxTempPref, context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.capMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.capMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            sunCreamLowPref = findPreference("sunCreamLowMinUVIndex");
            SettingsHelper.bindPreference(sunCreamLowPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // UV dialogs pass false for both flags.
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.sunCreamLowMinUVIndex), false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            // Math.round(float) yields an int, rounding halves up: 5.5 gives 6,
                            // 5.49 gives 5, -2.5 gives -2.
                            settings.sunCreamLowMinUVIndex = Math.round(value);
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            sunCreamMediumPref = findPreference("sunCreamMediumMinUVIndex");
            SettingsHelper.bindPreference(sunCreamMediumPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.sunCreamMediumMinUVIndex), false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.sunCreamMediumMinUVIndex = Math.round(value);
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            sunCreamHighPref = findPreference("sunCreamHighMinUVIndex");
            SettingsHelper.bindPreference(sunCreamHighPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.sunCreamHighMinUVIndex), false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.sunCreamHighMinUVIndex = Math.round(value);
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            sunglassesPref = findPreference("sunglassesMinUVIndex");
            SettingsHelper.bindPreference(sunglassesPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.sunglassesMinUVIndex), false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.sunglassesMinUVIndex = Math.round(value);
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            // The order of these lookups only affects setup; the order on screen comes from the
            // XML resource.
            scarfMaxTempPref = findPreference("scarfMaxTemp");
            SettingsHelper.bindPreference(scarfMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.scarfMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.scarfMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            winterglovesMaxTempPref = findPreference("winterglovesMaxTemp");
            SettingsHelper.bindPreference(winterglovesMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.winterglovesMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.winterglovesMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            glovesMaxTempPref = findPreference("glovesMaxTemp");
            SettingsHelper.bindPreference(glovesMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.glovesMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.glovesMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });

            // The key is spelled glovesthinMaxTemp, with a lowercase t unlike the field;
            // findPreference matches keys exactly, so it must stay in step with the XML.
            glovesThinMaxTempPref = findPreference("glovesthinMaxTemp");
            SettingsHelper.bindPreference(glovesThinMaxTempPref,context,activity,settingsState,901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsHelper.showNumberInputDialog(context,context.getString(R.string.enter_number), String.valueOf(settings.glovesThinMaxTemp), true, true, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.glovesThinMaxTemp = value;
                            reloadSettings();
                        }
                    });
                    return false;
                }
            });


            // Runs last because refreshState dereferences every preference field, which would
            // still be null if it ran before the lookups above.
            refreshState();
        }

        /**
         * The true result, under Android's change-listener contract, lets the EditTextPreference
         * keep the new text; the cast holds because EditTextPreference reports its value as a
         * String.
         */
        private boolean onWeatherActivityChanged(Preference pref, Object newValue) {
            settings.activityName = (String)newValue;
            reloadSettings();
            return true;
        }
        private boolean onOptimizeShortLongChanged(Preference pref, Object newValue) {
            // SwitchPreference reports its new state as a Boolean, which this cast unboxes.
            settings.optimizeShortLong = (boolean)newValue;
            reloadSettings();
            return true;
        }

        @Override
        public void refreshState() {
            // Units are read from the region settings on each refresh, so a unit change made
            // elsewhere shows up the next time this runs.
            WeatherSettings weatherSettings = settingsState.appSettings.regionSettings;
            // temperatureUnitSymbol, windUnitLabel and rainUnitLabel turn the stored unit settings
            // into the text placed after each number.
            String temperatureUnit = WeatherSettings.temperatureUnitSymbol(weatherSettings.temperatureUnit);
            String speedUnit = WeatherSettings.windUnitLabel(weatherSettings.windSpeedUnit);
            String lengthUnit = WeatherSettings.rainUnitLabel(weatherSettings.rainVolumeUnit);

            weatherPref.setSummary(settings.activityName);

            // One format string serves every temperature entry; it takes the float threshold, then
            // the unit symbol, e.g. (5.0f, temperatureUnit) for a winter jacket limit of 5.
            String tempSummary = context.getString(R.string.until_felt_temp_of);
            // Six arguments in this order: rain intensity, rain unit, wind speed, wind unit, gust,
            // wind unit; the resource must not need more placeholders than these, or String.format
            // throws.
            umbrellaPref.setSummary(String.format(context.getString(R.string.use_umbrella_condition), settings.umbrellaRainMinIntensity, lengthUnit,settings.raincoatWindMinSpeed, speedUnit,settings.raincoatWindMinGust,speedUnit));
            raincoatPref.setSummary(String.format(context.getString(R.string.use_raincoat_condition),settings.raincoatRainMinIntensity, lengthUnit));
            winterJacketMaxTempPref.setSummary(String.format(tempSummary,settings.winterJacketMaxTemp, temperatureUnit));
            jacketMaxTempPref.setSummary(String.format(tempSummary,settings.jacketMaxTemp, temperatureUnit));
            thinJacketMaxTempPref.setSummary(String.format(tempSummary,settings.thinJacketMaxTemp, temperatureUnit));
            sweaterMaxTempPref.setSummary(String.format(tempSummary,settings.sweaterMaxTemp, temperatureUnit));
            winterPantsMaxTempPref.setSummary(String.format(tempSummary,settings.winterPantsMaxTemp, temperatureUnit));
            pantsMaxTempPref.setSummary(String.format(tempSummary,settings.pantsMaxTemp, temperatureUnit));

            // Pairs warmth with the rain length unit and the maximum with the temperature unit,
            // matching the two dialogs in the rubber boots handler.
            rubberbootsPref.setSummary(String.format(context.getString(R.string.rubberboots_condition),settings.rubberBootsWarmth, lengthUnit,settings.rubberBootsMaxTemp,temperatureUnit));

            snowbootsSnowMinIntensityPref.setSummary(String.format(context.getString(R.string.show_symbol_above_intensity),settings.snowbootsSnowMinIntensity, lengthUnit));
            bootsMaxTempPref.setSummary(String.format(tempSummary,settings.bootsMaxTemp, temperatureUnit));
            shoesMaxTempPref.setSummary(String.format(tempSummary,settings.shoesMaxTemp, temperatureUnit));
            thinShoesMaxTempPref.setSummary(String.format(tempSummary,settings.thinShoesMaxTemp, temperatureUnit));
            wintercapMaxTempPref.setSummary(String.format(tempSummary,settings.wintercapMaxTemp, temperatureUnit));
            capMaxTempPref.setSummary(String.format(tempSummary,settings.capMaxTemp, temperatureUnit));

            // UV summaries pass only the whole-number index, with no unit.
            sunCreamLowPref.setSummary(String.format(context.getString(R.string.sun_cream_low_condition),settings.sunCreamLowMinUVIndex));
            sunCreamMediumPref.setSummary(String.format(context.getString(R.string.sun_cream_medium_condition),settings.sunCreamMediumMinUVIndex));
            sunCreamHighPref.setSummary(String.format(context.getString(R.string.sund_cream_high_condition),settings.sunCreamHighMinUVIndex));
            sunglassesPref.setSummary(String.format(context.getString(R.string.sunglasses_condition),settings.sunglassesMinUVIndex));

            // Scarf and glove summaries reuse the shared temperature text.
            scarfMaxTempPref.setSummary(String.format(tempSummary,settings.scarfMaxTemp, temperatureUnit));
            winterglovesMaxTempPref.setSummary(String.format(tempSummary,settings.winterglovesMaxTemp, temperatureUnit));
            glovesMaxTempPref.setSummary(String.format(tempSummary,settings.glovesMaxTemp, temperatureUnit));
            glovesThinMaxTempPref.setSummary(String.format(tempSummary,settings.glovesThinMaxTemp, temperatureUnit));
        }
    }
}
