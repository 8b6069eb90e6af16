/*
 * Edits how an alarm shows itself. The activity attaches one preference fragment, which inflates
 * its screen from XML, seeds each switch and text field from holder.alarm, and registers a change
 * handler for each. Every handler casts the new value, stores it in the matching holder.alarm
 * field, calls applyChanges and returns true, so holder.alarm is the state they all share.
 * refreshState copies the two text fields into their summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import base.BaseSettingsActivity;

public class AlarmDisplaySettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        attachFragment(new DisplayFragment(), savedInstanceState);
    }

    public static class DisplayFragment extends BasePreferenceFragment {

        EditTextPreference overTimePreference;

        EditTextPreference alarmTextPreference;

        /**
         * Shows the current texts under their titles. Both preference fields must already be
         * assigned, so this can only run after onCreate has looked them up.
         */
        @Override
        public void refreshState() {
            alarmTextPreference.setSummary(holder.alarm.alarmText);
            overTimePreference.setSummary(holder.alarm.overTimeText);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_display);

            final SwitchPreference showInfoPreference = (SwitchPreference)findPreference("showInfo");
            showInfoPreference.setChecked(holder.alarm.showInfo);
            // Switch values arrive as Boolean and text values as String, which the casts in the
            // handlers below rely on.
            SettingsHelper.setChangeListener(context, showInfoPreference, (preference, o) -> onShowInfoChanged(preference, o));

            alarmTextPreference = (EditTextPreference)findPreference("alarmText");
            alarmTextPreference.setText(holder.alarm.alarmText);
            SettingsHelper.setChangeListener(context, alarmTextPreference, (preference, o) -> onAlarmTextChanged(preference, o));

            overTimePreference = (EditTextPreference)findPreference("overTimeText");
            overTimePreference.setText(holder.alarm.overTimeText);
            SettingsHelper.setChangeListener(context, overTimePreference, (preference, o) -> onOverTimeChanged(preference, o));

            final SwitchPreference lightOnAfterWakeupPreference = (SwitchPreference)findPreference("lightOnAfterWakeup");
            lightOnAfterWakeupPreference.setChecked(holder.alarm.lightOnAfterWakeup);
            // Unlike its neighbours, this switch is bound through bindPreference with request code
            // 901 and an inline listener. The listener still follows the same store-then-apply
            // pattern.
            SettingsHelper.bindPreference(lightOnAfterWakeupPreference, context, activity, prefs, 901,
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        holder.alarm.lightOnAfterWakeup = (Boolean)o;
                        applyChanges();
                        // Returning true tells the framework to accept the toggled value.
                        return true;
                    }
                },
                null
            );

            final SwitchPreference keyboardLightPreference = (SwitchPreference)findPreference("keyboardLight");
            keyboardLightPreference.setChecked(holder.alarm.keyboardLight);
            SettingsHelper.setChangeListener(context, keyboardLightPreference, (preference, o) -> onKeyboardLightChanged(preference, o));

            // Runs last so both text summaries show holder.alarm as soon as the screen opens.
            refreshState();
        }

        private boolean onShowInfoChanged(Preference preference, Object o) {
            holder.alarm.showInfo = (Boolean)o;
            applyChanges();
            return true;
        }

        private boolean onAlarmTextChanged(Preference preference, Object o) {
            // Any string the dialog returns is stored as is, including an empty one.
            holder.alarm.alarmText = (String)o;
            applyChanges();
            return true;
        }

        private boolean onOverTimeChanged(Preference preference, Object o) {
            holder.alarm.overTimeText = (String)o;
            applyChanges();
            return true;
        }

        private boolean onKeyboardLightChanged(Preference preference, Object o) {
            holder.alarm.keyboardLight = (Boolean)o;
            applyChanges();
            return true;
        }

    }

}
