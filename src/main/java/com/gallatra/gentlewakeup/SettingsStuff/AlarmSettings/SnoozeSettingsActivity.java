/*
 * Lets the user edit an alarm's snooze settings: the snoozePossible master switch, the length,
 * shorten, possible-minutes and ramp-after-snooze lists, automatic snooze with its time, the
 * possible-times count, the snooze text and the modes. onCreate fills each preference from
 * settings.alarm and binds a handler that writes the parsed value back and calls applyChanges;
 * refreshState then derives every summary and enabled flag from the same fields. The master switch
 * gates every other control, and the automatic time also needs its own switch on. The two plain
 * numeric entries have no list; they are edited through a number dialog whose callback does the
 * write.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.weatherproof.R;

import app.settings.FloatCallback;
import app.settings.SettingsHelper;

import base.BaseSettingsActivity;

/**
 * Only hosts SnoozeSettingsFragment and keeps no state of its own.
 */
@SuppressWarnings("deprecation")
public class SnoozeSettingsActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new SnoozeSettingsFragment(),
                savedInstanceState);
    }

    public static class SnoozeSettingsFragment extends BasePreferenceFragment {
        SwitchPreference snoozeEnabledSwitch;
        ListPreference lengthPref, shortenPref, possibleMinutesPref;
        Preference possibleTimesPref;
        SwitchPreference autoEnabledSwitch;
        Preference autoTimePref;
        EditTextPreference textPref;
        ListPreference rampAfterSnoozePref;
        ListPreference modesPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_snooze);

            snoozeEnabledSwitch = (SwitchPreference) findPreference("snoozePossible");
            // Each control is first filled from settings.alarm, then given a handler that writes
            // back the same field.
            snoozeEnabledSwitch.setChecked(settings.alarm.snoozePossible);
            // The lambdas reach the private handlers through this final reference.
            final SnoozeSettingsFragment fragment = this;
            SettingsHelper.setChangeListener(context, snoozeEnabledSwitch,
                    (preference, newValue) -> fragment.onSnoozeEnabledChanged(preference, newValue));

            autoEnabledSwitch = (SwitchPreference) findPreference("snoozeAutoEnabled");
            autoEnabledSwitch.setChecked(settings.alarm.snoozeAutoEnabled);
            // This call fills the change-handler slot and leaves the click slot null; the
            // auto-time and possible-times entries below do the reverse.
            SettingsHelper.bindPreference(autoEnabledSwitch, context, activity, prefs, 901,
                    (preference, newValue) -> fragment.onAutoEnabledChanged(preference, newValue), null);

            // Holds no value of its own; its summary is built from snoozeAutoTime in refreshState.
            autoTimePref = findPreference("snoozeAutoTime");
            SettingsHelper.bindPreference(autoTimePref, context, activity, prefs, 901, null,
                    (preference) -> fragment.onAutoTimeClicked(preference));

            lengthPref = (ListPreference) findPreference("snoozeLengthMinutes");
            // List values are strings, so the int is written as text here and parsed back with
            // Integer.valueOf in its handler.
            lengthPref.setValue("" + settings.alarm.snoozeLengthMinutes);
            SettingsHelper.bindPreference(lengthPref, context, activity, prefs, 901,
                    (preference, newValue) -> fragment.onLengthChanged(preference, newValue), null);

            possibleTimesPref = findPreference("snoozePossibleTimes");
            SettingsHelper.bindPreference(possibleTimesPref, context, activity, prefs, 901, null,
                    (preference) -> fragment.onPossibleTimesClicked(preference));

            shortenPref = (ListPreference) findPreference("snoozeShortenMinutes");
            shortenPref.setValue("" + settings.alarm.snoozeShortenMinutes);
            SettingsHelper.bindPreference(shortenPref, context, activity, prefs, 901,
                    (preference, newValue) -> fragment.onShortenChanged(preference, newValue), null);

            possibleMinutesPref = (ListPreference)findPreference("snoozePossibleMinutes");
            possibleMinutesPref.setValue("" + settings.alarm.snoozePossibleMinutes);
            SettingsHelper.setChangeListener(context, possibleMinutesPref,
                    (preference, newValue) -> fragment.onPossibleMinutesChanged(preference, newValue));

            rampAfterSnoozePref = (ListPreference)findPreference("rampDurationMinutesAfterSnooze");
            rampAfterSnoozePref.setValue("" + settings.alarm.rampDurationMinutesAfterSnooze);
            SettingsHelper.bindPreference(rampAfterSnoozePref, context, activity, prefs, 901,
                    (preference, newValue) -> fragment.onRampChanged(preference, newValue), null);

            textPref = (EditTextPreference) findPreference("snoozeText");
            textPref.setText(settings.alarm.snoozeText);
            SettingsHelper.setChangeListener(context, textPref,
                    (preference, newValue) -> fragment.onTextChanged(preference, newValue));

            modesPref = (ListPreference) findPreference("snoozeModes");
            // The modes value is stored as a string and needs no conversion.
            modesPref.setValue(settings.alarm.snoozeModes);
            SettingsHelper.setChangeListener(context, modesPref,
                    (preference, newValue) -> fragment.onModesChanged(preference, newValue));

            refreshState();
        }

        @Override
        public void refreshState() {
            // Every control is enabled only while snoozePossible is set.
            lengthPref.setEnabled(settings.alarm.snoozePossible);
            lengthPref.setSummary(SettingsHelper.getEntryLabelForInt(settings.alarm.snoozeLengthMinutes, lengthPref));

            possibleMinutesPref.setEnabled(settings.alarm.snoozePossible);
            possibleMinutesPref.setSummary(SettingsHelper.getEntryLabelForInt(settings.alarm.snoozePossibleMinutes, possibleMinutesPref));

            possibleTimesPref.setEnabled(settings.alarm.snoozePossible);
            // Inserts the stored count into the limit_to_snoozes string.
            possibleTimesPref.setSummary(
                    String.format(context.getString(R.string.limit_to_snoozes), settings.alarm.snoozePossibleTimes));

            shortenPref.setEnabled(settings.alarm.snoozePossible);
            // The entry label for the stored minutes is nested into the snooze_shorten_summary
            // string.
            shortenPref.setSummary(
                    String.format(activity.getString(R.string.snooze_shorten_summary),
                    SettingsHelper.getEntryLabelForInt(settings.alarm.snoozeShortenMinutes, shortenPref)));

            modesPref.setEnabled(settings.alarm.snoozePossible);
            modesPref.setSummary(SettingsHelper.getEntryLabel(settings.alarm.snoozeModes, modesPref));

            rampAfterSnoozePref.setEnabled(settings.alarm.snoozePossible);
            // The start offset is passed as 0, so the summary describes the ramp length alone.
            rampAfterSnoozePref.setSummary(
                    SettingsHelper.describeIncrement(
                            context,
                            0,
                            settings.alarm.rampDurationMinutesAfterSnooze));

            autoEnabledSwitch.setEnabled(settings.alarm.snoozePossible);
            autoTimePref.setSummary(String.format(context.getString(R.string.snooze_auto_summary), settings.alarm.snoozeAutoTime));
            // The time entry needs both the master switch and the auto switch to be on.
            autoTimePref.setEnabled(settings.alarm.snoozePossible && settings.alarm.snoozeAutoEnabled);

            textPref.setEnabled(settings.alarm.snoozePossible);
            // Shows the raw text as its own summary.
            textPref.setSummary(settings.alarm.snoozeText);
        }

        private boolean onSnoozeEnabledChanged(Preference preference, Object newValue) {
            settings.alarm.snoozePossible = (boolean)newValue;
            applyChanges();
            return true;
        }

        private boolean onAutoEnabledChanged(Preference preference, Object newValue) {
            settings.alarm.snoozeAutoEnabled = (boolean)newValue;
            applyChanges();
            return true;
        }

        private boolean onLengthChanged(Preference preference, Object newValue) {
            // The value arrives as the selected entry's string; an entry value that is not numeric
            // would throw NumberFormatException here.
            settings.alarm.snoozeLengthMinutes = Integer.valueOf((String)newValue);
            applyChanges();
            return true;
        }

        private boolean onShortenChanged(Preference preference, Object newValue) {
            settings.alarm.snoozeShortenMinutes = Integer.valueOf((String)newValue);
            applyChanges();
            return true;
        }

        private boolean onPossibleMinutesChanged(Preference preference, Object newValue) {
            settings.alarm.snoozePossibleMinutes = Integer.valueOf((String)newValue);
            applyChanges();
            return true;
        }

        private boolean onRampChanged(Preference preference, Object newValue) {
            settings.alarm.rampDurationMinutesAfterSnooze = Integer.valueOf((String)newValue);
            applyChanges();
            return true;
        }

        /**
         * Opens a number dialog prefilled with the current value and returns false at once; the
         * field is written later, in the dialog callback, and not by this method.
         */
        private boolean onAutoTimeClicked(Preference preference) {
            SettingsHelper.showNumberInputDialog(context,
                    context.getString(R.string.enter_number),
                    String.valueOf(settings.alarm.snoozeAutoTime),
                    false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            // Rounds the float to the nearest int: 4.6 stores 5 and 4.4 stores 4.
                            settings.alarm.snoozeAutoTime = Math.round(value);
                            applyChanges();
                        }
                    });
            return false;
        }

        /**
         * Works like onAutoTimeClicked, but for snoozePossibleTimes.
         */
        private boolean onPossibleTimesClicked(Preference preference) {
            SettingsHelper.showNumberInputDialog(context,
                    context.getString(R.string.enter_number),
                    String.valueOf(settings.alarm.snoozePossibleTimes),
                    false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.alarm.snoozePossibleTimes = Math.round(value);
                            applyChanges();
                        }
                    });
            return false;
        }

        private boolean onTextChanged(Preference preference, Object newValue) {
            // Stores the text exactly as entered; refreshState shows it as the summary.
            settings.alarm.snoozeText = (String)newValue;
            applyChanges();
            return true;
        }

        private boolean onModesChanged(Preference preference, Object newValue) {
            settings.alarm.snoozeModes = (String)newValue;
            applyChanges();
            return true;
        }
    }
}
