/*
 * Edits the alarm's vibration ramp: when it starts relative to wake-up, how long it ramps, and the
 * pulse interval and pulse length at the start and at the end. The activity attaches the fragment
 * and gives it a VibratorCompat for previews. onCreate seeds each preference from settings.alarm
 * and binds a handler to it. Each handler parses the list's string value, stores it, and calls
 * applyChanges; interval and length changes also play a sample vibration. refreshState enables the
 * detail preferences only while vibration is active and writes their summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;
import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import app.system.VibratorCompat;

import base.BaseSettingsActivity;

public class VibrationSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VibrationSettingsFragment s = new VibrationSettingsFragment();
        attachFragment(s, savedInstanceState);
        // The interval and length handlers play their previews through this vibrator.
        s.vibrator = VibratorCompat.fromContext(this);
    }







    public static class VibrationSettingsFragment extends AlarmSettingsFragment {

        SwitchPreference useVibrationActivePref;
        ListPreferenceCustomInt startMinutesPref;
        ListPreference rampDurationPref;
        ListPreferenceCustomInt startIntervalPref;
        ListPreferenceCustomInt finalIntervalPref;
        ListPreferenceCustomInt startLengthPref;
        ListPreferenceCustomInt finalLengthPref;

        public VibratorCompat vibrator;



        @Override
        public void refreshState()
        {
            // Every detail preference is enabled only while vibration is on, but its summary is
            // updated in both cases.
            startMinutesPref.setEnabled(settings.alarm.vibrationActive);
            startMinutesPref.setSummary(String.format(context.getString(R.string.increment_gently_time), SettingsHelper.formatWakeupOffset(context, settings.alarm.vibrationStartMinutes)));
            rampDurationPref.setEnabled(settings.alarm.vibrationActive);
            // The ramp summary is built from both the start offset and the ramp duration.
            rampDurationPref.setSummary(SettingsHelper.describeIncrement(context, settings.alarm.vibrationStartMinutes, settings.alarm.vibrationRampDurationMinutes));
            startIntervalPref.setEnabled(settings.alarm.vibrationActive);
            // Interval and length summaries show the list's entry label for the stored number.
            startIntervalPref.setSummary(SettingsHelper.getEntryLabelForInt(settings.alarm.vibrationStartIntervalSeconds, startIntervalPref));
            finalIntervalPref.setEnabled(settings.alarm.vibrationActive);
            finalIntervalPref.setSummary(SettingsHelper.getEntryLabelForInt(settings.alarm.vibrationFinalIntervalSeconds, finalIntervalPref));
            startLengthPref.setEnabled(settings.alarm.vibrationActive);
            startLengthPref.setSummary(SettingsHelper.getEntryLabelForInt(settings.alarm.vibrationStartLengthMilliseconds, startLengthPref));
            finalLengthPref.setEnabled(settings.alarm.vibrationActive);
            finalLengthPref.setSummary(SettingsHelper.getEntryLabelForInt(settings.alarm.vibrationFinalLengthMilliseconds, finalLengthPref));
        }



        private boolean onVibrationActiveChanged(Preference p, Object v)
        {
            // applyChanges leads to refreshState through applySettings, which enables or disables
            // the detail preferences to match.
            settings.alarm.vibrationActive = (boolean) v;
            applyChanges();
            return true;
        }


        private boolean onStartMinutesChanged(Preference p, Object v)
        {
            // List values arrive as strings and are parsed here; a non-numeric value would make
            // Integer.valueOf throw NumberFormatException.
            settings.alarm.vibrationStartMinutes = Integer.valueOf((String) v);
            applyChanges();
            return true;
        }


        private boolean onRampDurationChanged(Preference p, Object v)
        {
            settings.alarm.vibrationRampDurationMinutes = Integer.valueOf((String) v);
            applyChanges();
            return true;
        }


        private boolean onStartIntervalChanged(Preference p, Object v)
        {
            settings.alarm.vibrationStartIntervalSeconds = Integer.valueOf((String) v);
            applyChanges();
            // A preview plays only for gaps of 5 seconds or less. The pattern is no delay, a
            // pulse, the gap in milliseconds, then a second pulse, with -1 as the repeat argument.
            // Example: an interval of 3 with a 400 ms length vibrates 400 ms, pauses 3000 ms, then
            // vibrates 400 ms.
            if (settings.alarm.vibrationStartIntervalSeconds <= 5) {
                vibrator.vibratePattern(new long[] {0, settings.alarm.vibrationStartLengthMilliseconds, settings.alarm.vibrationStartIntervalSeconds * 1000, settings.alarm.vibrationStartLengthMilliseconds}, -1);
            }
            return true;
        }


        private boolean onFinalIntervalChanged(Preference p, Object v)
        {
            settings.alarm.vibrationFinalIntervalSeconds = Integer.valueOf((String) v);
            applyChanges();
            // This is the same preview as for the start values, built from the final interval and
            // final length.
            if (settings.alarm.vibrationFinalIntervalSeconds <= 5) {
                vibrator.vibratePattern(new long[] {0, settings.alarm.vibrationFinalLengthMilliseconds, settings.alarm.vibrationFinalIntervalSeconds * 1000, settings.alarm.vibrationFinalLengthMilliseconds}, -1);
            }
            return true;
        }


        private boolean onStartLengthChanged(Preference p, Object v)
        {
            settings.alarm.vibrationStartLengthMilliseconds = Integer.valueOf((String) v);
            applyChanges();
            // A single pulse of the new length lets the user feel it right away.
            vibrator.vibrate(settings.alarm.vibrationStartLengthMilliseconds);
            return true;
        }


        private boolean onFinalLengthChanged(Preference p, Object v)
        {
            settings.alarm.vibrationFinalLengthMilliseconds = Integer.valueOf((String) v);
            applyChanges();
            vibrator.vibrate(settings.alarm.vibrationFinalLengthMilliseconds);
            return true;
        }




        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_vibration);

            useVibrationActivePref = (SwitchPreference) findPreference("vibrationActive");
            // Each preference is given its stored value before its listener is attached.
            useVibrationActivePref.setChecked(settings.alarm.vibrationActive);
            SettingsHelper.setChangeListener(context, useVibrationActivePref, (p, v)-> onVibrationActiveChanged(p, v));

            startMinutesPref = (ListPreferenceCustomInt) findPreference("vibrationStartMinutes");
            startMinutesPref.setValue(String.valueOf(settings.alarm.vibrationStartMinutes));
            startMinutesPref.signed = true;
            // Unlike the others, this list is bound through bindPreference with request code 901
            // rather than through setChangeListener.
            SettingsHelper.bindPreference(startMinutesPref, context, activity, settingsState, 901, (p, v)-> onStartMinutesChanged(p, v),null);

            rampDurationPref = (ListPreference) findPreference("vibrationRampDurationMinutes");
            rampDurationPref.setValue(String.valueOf(settings.alarm.vibrationRampDurationMinutes));
            SettingsHelper.setChangeListener(context, rampDurationPref, (p, v)-> onRampDurationChanged(p, v));

            startIntervalPref = (ListPreferenceCustomInt) findPreference("vibrationStartIntervalSeconds");
            startIntervalPref.setValue(String.valueOf(settings.alarm.vibrationStartIntervalSeconds));
            // Interval lists are labelled in seconds and length lists in milliseconds, matching
            // the units the handlers store.
            startIntervalPref.setUnit(context.getString(R.string.seconds));
            SettingsHelper.setChangeListener(context, startIntervalPref, (p, v)-> onStartIntervalChanged(p, v));

            finalIntervalPref = (ListPreferenceCustomInt) findPreference("vibrationFinalIntervalSeconds");
            finalIntervalPref.setValue(String.valueOf(settings.alarm.vibrationFinalIntervalSeconds));
            finalIntervalPref.setUnit(context.getString(R.string.seconds));
            SettingsHelper.setChangeListener(context, finalIntervalPref, (p, v)-> onFinalIntervalChanged(p, v));

            startLengthPref = (ListPreferenceCustomInt) findPreference("vibrationStartLengthMilliseconds");
            startLengthPref.setValue(String.valueOf(settings.alarm.vibrationStartLengthMilliseconds));
            startLengthPref.setUnit(context.getString(R.string.ms));
            SettingsHelper.setChangeListener(context, startLengthPref, (p, v)-> onStartLengthChanged(p, v));

            finalLengthPref = (ListPreferenceCustomInt) findPreference("vibrationFinalLengthMilliseconds");
            finalLengthPref.setValue(String.valueOf(settings.alarm.vibrationFinalLengthMilliseconds));
            finalLengthPref.setUnit(context.getString(R.string.ms));
            SettingsHelper.setChangeListener(context, finalLengthPref, (p, v)-> onFinalLengthChanged(p, v));

            // Runs after all preferences are found, because refreshState uses each of them.
            refreshState();
        }

    }

}
