/*
 * Builds the screen that chooses what the alarm's wake-up show presents: a good-morning text, a
 * weather forecast with clothing hints, countdowns and a workout, each with a display duration,
 * plus the alpha of the info overlay. The activity only attaches a WakeupShowSettingsFragment. The
 * fragment's onCreate inflates pref_alarm_wakeup_show_settings, seeds each widget from
 * settings.alarm, and registers one handler per entry that writes the new value back and calls
 * applyChanges. Duration entries hold no value of their own; clicking one opens a number dialog.
 * refreshState rewrites the summaries and enables each dependent entry only while its feature is
 * on.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.weatherproof.R;

import app.settings.FloatCallback;
import app.settings.SettingsHelper;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

import base.BaseSettingsActivity;

public class AlarmWakeupShowSettingsActivity extends BaseSettingsActivity {

    /**
     * Creates a new fragment on every onCreate and passes savedInstanceState to attachFragment,
     * which decides how to attach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WakeupShowSettingsFragment fragment = new WakeupShowSettingsFragment();
        attachFragment(fragment, savedInstanceState);
    }


    /**
     * Each switch is seeded from settings.alarm and writes back through a handler that calls
     * applyChanges. refreshState then enables or disables the dependent entries.
     */
    public static class WakeupShowSettingsFragment extends AlarmSettingsFragment {

        /**
         * Slider for the overlay alpha. Its dialogView is faded live while the slider moves, and
         * previewInfoAlpha also fades it.
         */
        SliderPreference infoAlphaPreference;
        SwitchPreference autoSlideSwitch;
        SwitchPreference weatherCompactSwitch;
        SwitchPreference countdownCompactSwitch;

        EditTextPreference goodMorningTextPreference;
        SwitchPreference showGoodMorningSwitch;
        /**
         * Plain preference rather than an input widget: clicking it opens a number dialog, and the
         * value lives only in settings.alarm.
         */
        Preference goodMorningDurationPreference;

        SwitchPreference weatherAnimationSwitch;
        SwitchPreference showClothesSymbolsSwitch;
        ListPreference clothesProfilePreference;
        ListPreference weatherStartPreference;
        Preference weatherDurationPreference;

        SwitchPreference showCountdownsSwitch;
        Preference countdownsDurationPreference;

        SwitchPreference showWorkoutSwitch;
        Preference workoutDurationPreference;
        SwitchPreference autoStartWorkoutSwitch;

        @Override
        public void refreshState()
        {
            // Fills the clothing profile list from the app settings before its summary is read, so
            // the entries reflect the current profiles.
            SettingsHelper.setSoundEntries(clothesProfilePreference, settingsState.appSettings);

            // The duration and text entries depend on showGoodMorning, so both grey out when it is
            // off.
            goodMorningDurationPreference.setEnabled(settings.alarm.showGoodMorning);
            goodMorningDurationPreference.setSummary(String.format(context.getString(R.string.x_seconds), SettingsHelper.roundFloat(settings.alarm.goodMorningPresentDuration)));

            goodMorningTextPreference.setEnabled(settings.alarm.showGoodMorning);
            goodMorningTextPreference.setSummary(settings.alarm.goodMorningText);

            clothesProfilePreference.setEnabled(settings.alarm.weatherAnimation);
            // The summary reads the activity name of the clothing profile at
            // settings.alarm.clothIndex in regionSettings.clothSettings.
            clothesProfilePreference.setSummary(context.getString(R.string.recommendations_activity)+" "+settingsState.appSettings.regionSettings.clothSettings[settings.alarm.clothIndex].activityName);

            showClothesSymbolsSwitch.setEnabled(settings.alarm.weatherAnimation);

            // Alpha is stored as a fraction and shown as a whole percentage. For example, 0.35
            // times 100 gives 35, formatted as "35 %".
            infoAlphaPreference.setSummary(String.format("%.0f %%", settings.alarm.infoAlphaWakeupShow*100f));

            weatherDurationPreference.setSummary(String.format(context.getString(R.string.x_seconds), SettingsHelper.roundFloat(settings.alarm.weatherPresentDuration)));

            weatherCompactSwitch.setEnabled(settings.alarm.weatherAnimation);
            weatherDurationPreference.setEnabled(settings.alarm.weatherAnimation);

            countdownCompactSwitch.setEnabled(settings.alarm.showCountdowns);
            countdownsDurationPreference.setEnabled(settings.alarm.showCountdowns);

            countdownsDurationPreference.setSummary(String.format(context.getString(R.string.x_seconds), SettingsHelper.roundFloat(settings.alarm.countdownsPresentDuration)));

            // Maps the stored resolution to its list value string, then to the matching entry
            // label for display.
            weatherStartPreference.setSummary(SettingsHelper.findEntryForValue(currentWeatherPeriod(), getResources().getStringArray(R.array.weatherTimePeriodEntries), getResources().getStringArray(R.array.weatherTimePeriodValues)));

            workoutDurationPreference.setEnabled(settings.alarm.showWorkout);
            workoutDurationPreference.setSummary(String.format(context.getString(R.string.x_seconds), SettingsHelper.roundFloat(settings.alarm.workoutPresentDuration)));

            autoStartWorkoutSwitch.setEnabled(settings.alarm.showWorkout);
        }

        private boolean onWeatherAnimationChanged(Preference preference, Object value)
        {
            settings.alarm.weatherAnimation = (boolean)value;
            applyChanges();
            return true;
        }

        private boolean onClothesSymbolsChanged(Preference preference, Object value)
        {
            settings.alarm.showClothesSymbols = (boolean)value;
            applyChanges();
            return true;
        }

        /**
         * Writes the same field as onGoodMorningToggled; both are registered on the
         * showGoodMorning switch in onCreate.
         */
        private boolean onGoodMorningVisibilityChanged(Preference preference, Object value)
        {
            settings.alarm.showGoodMorning = (boolean)value;
            applyChanges();
            return true;
        }

        /**
         * Converts the stored forecastResolution code to the weatherStartPeriod list value. 0 maps
         * to "day", 1 to "week", 2 to "3h" and 3 to "1h"; any other code gives an empty string.
         */
        private String currentWeatherPeriod()
        {
            int p = settings.alarm.forecastResolution;
            if (p==0) return "day";
            if (p==1) return "week";
            if (p==3) return "1h";
            if (p==2) return "3h";
            return "";
        }

        /**
         * Inverse of currentWeatherPeriod, so "3h" gives 2 and "1h" gives 3. An unrecognised
         * string falls back to 0, the "day" code.
         */
        private int parseWeatherPeriod(String period)
        {
            if (period.equals("day")) return 0;
            if (period.equals("week")) return 1;
            if (period.equals("1h")) return 3;
            if (period.equals("3h")) return 2;
            return 0;
        }

        /**
         * The slider reports a float fraction, which is stored directly as the overlay alpha.
         */
        private boolean onInfoAlphaChanged(Preference preference, Object value)
        {
            settings.alarm.infoAlphaWakeupShow = (float)value;
            applyChanges();
            return true;
        }

        /**
         * Applies the stored alpha to the slider's dialog view when the entry is clicked, so the
         * preview starts from the saved value.
         */
        private boolean previewInfoAlpha(Preference preference)
        {
            infoAlphaPreference.dialogView.setAlpha(settings.alarm.infoAlphaWakeupShow);
            return true;
        }

        private boolean onShowCountdownsChanged(Preference preference, Object value)
        {
            settings.alarm.showCountdowns = (boolean)value;
            applyChanges();
            return true;
        }

        /**
         * List values are strings; the chosen one is parsed to the index of a clothing profile.
         */
        private boolean onClothesProfileChanged(Preference preference, Object value)
        {
            settings.alarm.clothIndex = Integer.valueOf((String)value);
            applyChanges();
            return true;
        }

        private boolean onShowWorkoutChanged(Preference preference, Object value)
        {
            settings.alarm.showWorkout = (boolean)value;
            applyChanges();
            return true;
        }

        private boolean onGoodMorningToggled(Preference preference, Object value)
        {
            settings.alarm.showGoodMorning = (boolean)value;
            applyChanges();
            return true;
        }

        private boolean onAutoSlideChanged(Preference preference, Object value)
        {
            settings.alarm.autoSlide = (boolean)value;
            applyChanges();
            return true;
        }

        private boolean onWeatherCompactChanged(Preference preference, Object value)
        {
            settings.alarm.weatherCompactView = (boolean)value;
            applyChanges();
            return true;
        }

        private boolean onCountdownCompactChanged(Preference preference, Object value)
        {
            settings.alarm.countdownCompactView = (boolean)value;
            applyChanges();
            return true;
        }

        private boolean onGoodMorningTextChanged(Preference preference, Object value)
        {
            settings.alarm.goodMorningText = (String)value;
            applyChanges();
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The base class runs first, so settings, context and settingsState are available for
            // seeding.
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_wakeup_show_settings);

            infoAlphaPreference = (SliderPreference) findPreference("infoAlphaWakeupShow");
            // The slider's lower bound is 0.1, so the overlay cannot be set fully transparent.
            infoAlphaPreference.setMinValue(0.1f);
            infoAlphaPreference.setValue(settings.alarm.infoAlphaWakeupShow);
            // live preview of the alpha while the slider moves
            infoAlphaPreference.listener = new SliderChangeListener() {
                @Override
                public void onCancel() {}
                @Override
                public void onValueChanged(SeekBar seekBar, float progress, boolean fromUser, View view)
                {
                    infoAlphaPreference.dialogView.setAlpha(progress);
                }
            };
            // A committed slider value is stored through onInfoAlphaChanged. The listener above
            // only previews the value and does not save it.
            infoAlphaPreference.setOnPreferenceChangeListener((p, v) -> onInfoAlphaChanged(p, v));

            SettingsHelper.setClickListener(context, infoAlphaPreference, p -> previewInfoAlpha(p));

            weatherDurationPreference = findPreference("weatherPresentDuration");
            // No change handler is passed; only the click handler, which opens a number dialog.
            SettingsHelper.bindPreference(weatherDurationPreference, context, activity, settingsState, 901,null,
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference pref) {
                            // The dialog is prefilled with the current duration. The callback
                            // rounds the entered value to whole seconds, so 7.6 becomes 8.
                            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.weatherPresentDuration), false, false, new FloatCallback() {
                                @Override
                                public void onValue(float value)
                                {
                                    settings.alarm.weatherPresentDuration = Math.round(value);
                                    applyChanges();
                                }
                            });
                            // Returns false from the click handler once the dialog is shown; the
                            // value is saved later, from the dialog callback.
                            return false;
                        }
                    });
            countdownsDurationPreference = findPreference("countdownsPresentDuration");
            SettingsHelper.bindPreference(countdownsDurationPreference, context, activity, settingsState, 901,null,
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference pref) {
                            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.countdownsPresentDuration), false, false, new FloatCallback() {
                                @Override
                                public void onValue(float value)
                                {
                                    settings.alarm.countdownsPresentDuration = Math.round(value);
                                    applyChanges();
                                }
                            });
                            return false;
                        }
                    });

            // Seeded from the stored flag; changes go through onGoodMorningToggled.
            showGoodMorningSwitch = (SwitchPreference) findPreference("showGoodMorning");
            showGoodMorningSwitch.setChecked(settings.alarm.showGoodMorning);
            SettingsHelper.setChangeListener(context, showGoodMorningSwitch, (p, v) -> onGoodMorningToggled(p, v));

            autoSlideSwitch = (SwitchPreference) findPreference("autoSlide");
            autoSlideSwitch.setChecked(settings.alarm.autoSlide);
            SettingsHelper.setChangeListener(context, autoSlideSwitch, (p, v) -> onAutoSlideChanged(p, v));

            weatherCompactSwitch = (SwitchPreference) findPreference("weatherCompactView");
            weatherCompactSwitch.setChecked(settings.alarm.weatherCompactView);
            SettingsHelper.setChangeListener(context, weatherCompactSwitch, (p, v) -> onWeatherCompactChanged(p, v));

            countdownCompactSwitch = (SwitchPreference) findPreference("countdownCompactView");
            countdownCompactSwitch.setChecked(settings.alarm.countdownCompactView);
            SettingsHelper.setChangeListener(context, countdownCompactSwitch, (p, v) -> onCountdownCompactChanged(p, v));

            goodMorningTextPreference = (EditTextPreference) findPreference("goodMorningText");
            goodMorningTextPreference.setText(settings.alarm.goodMorningText);
            SettingsHelper.setChangeListener(context, goodMorningTextPreference, (p, v) -> onGoodMorningTextChanged(p, v));

            goodMorningDurationPreference = findPreference("goodMorningPresentDuration");
            SettingsHelper.bindPreference(goodMorningDurationPreference, context, activity, settingsState, 901,null,
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference pref) {
                            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.goodMorningPresentDuration), false, false, new FloatCallback() {
                                @Override
                                public void onValue(float value)
                                {
                                    settings.alarm.goodMorningPresentDuration = Math.round(value);
                                    applyChanges();
                                }
                            });
                            return false;
                        }
                    });

            //Clothes

            weatherAnimationSwitch = (SwitchPreference) findPreference("weatherAnimation");
            weatherAnimationSwitch.setChecked(settings.alarm.weatherAnimation);
            SettingsHelper.setChangeListener(context, weatherAnimationSwitch, (p, v) -> onWeatherAnimationChanged(p, v));

            showClothesSymbolsSwitch = (SwitchPreference) findPreference("showClothesSymbols");
            showClothesSymbolsSwitch.setChecked(settings.alarm.showClothesSymbols);
            SettingsHelper.setChangeListener(context, showClothesSymbolsSwitch, (p, v) -> onClothesSymbolsChanged(p, v));

            // The same key is looked up and seeded again, this time with
            // onGoodMorningVisibilityChanged. That handler writes the same showGoodMorning field.
            showGoodMorningSwitch = (SwitchPreference) findPreference("showGoodMorning");
            showGoodMorningSwitch.setChecked(settings.alarm.showGoodMorning);
            SettingsHelper.setChangeListener(context, showGoodMorningSwitch, (p, v) -> onGoodMorningVisibilityChanged(p, v));

            showCountdownsSwitch = (SwitchPreference)findPreference("showCountdowns");
            showCountdownsSwitch.setChecked(settings.alarm.showCountdowns);
            SettingsHelper.setChangeListener(context, showCountdownsSwitch, (p, v) -> onShowCountdownsChanged(p, v));

            clothesProfilePreference = (ListPreference)findPreference("clothesProfile");
            // The stored index is turned into its string list value so the matching profile shows
            // as selected.
            clothesProfilePreference.setValue(String.valueOf(settings.alarm.clothIndex));
            SettingsHelper.setChangeListener(context, clothesProfilePreference, (p, v) -> onClothesProfileChanged(p, v));

            weatherStartPreference = (ListPreference)findPreference("weatherStartPeriod");
            // The list is seeded with the string form of forecastResolution. Its change handler
            // parses the choice back through parseWeatherPeriod before applying it.
            weatherStartPreference.setValue(currentWeatherPeriod());
            SettingsHelper.bindPreference(weatherStartPreference, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.forecastResolution = parseWeatherPeriod((String)newValue);
                    applyChanges();
                    return true;
                }
            }, null);

            showWorkoutSwitch = (SwitchPreference)findPreference("showWorkout");
            showWorkoutSwitch.setChecked(settings.alarm.showWorkout);
            SettingsHelper.setChangeListener(context, showWorkoutSwitch, (p, v) -> onShowWorkoutChanged(p, v));

            workoutDurationPreference = findPreference("workoutPresentDuration");
            SettingsHelper.bindPreference(workoutDurationPreference, context, activity, settingsState, 901,null,
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference pref) {
                            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.workoutPresentDuration), false, false, new FloatCallback() {
                                @Override
                                public void onValue(float value)
                                {
                                    settings.alarm.workoutPresentDuration = Math.round(value);
                                    applyChanges();
                                }
                            });
                            return false;
                        }
                    });
            // The auto-start switch is seeded and bound like the others. refreshState greys it out
            // while showWorkout is off.
            autoStartWorkoutSwitch = (SwitchPreference)findPreference("autoStartWorkout");
            autoStartWorkoutSwitch.setChecked(settings.alarm.autoStartWorkout);
            SettingsHelper.bindPreference(autoStartWorkoutSwitch, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.autoStartWorkout = (boolean)newValue;
                    applyChanges();
                    return true;
                }
            }, null);

            // Runs once every field is assigned, because refreshState dereferences each
            // preference, including the clothing list it fills.
            refreshState();
        }
    }

}
