/*
 * Hosts the alarm overview settings screen: the activity attaches one AlarmOverviewFragment and
 * hands it a VibratorCompat. The fragment's onCreate inflates pref_alarm, removes entries that do
 * not apply (vibration on a device without a vibrator, expert entries while settings.expertHidden
 * is set), and wires each remaining entry either to a sub-screen launch or to a change handler.
 * Change handlers write into settings.alarm and then call applyChanges. refreshState recomputes
 * the summaries from settings.alarm; it runs at the end of onCreate and again whenever a launched
 * screen returns a result.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import app.system.VibratorCompat;

import app.util.Action;
import logging.AppLog;

import base.BaseSettingsActivity;

public class AlarmSettingsActivity extends BaseSettingsActivity {
    /**
     * Overview of the alarm's settings. refreshState rebuilds every summary from
     * settings.alarm, so the screen matches edits made here and in the screens it opens.
     */
    public static class AlarmOverviewFragment extends AlarmSettingsFragment {

        /**
         * Source of hasVibrator(), which decides both whether the vibration entry exists and
         * whether its summary is refreshed. The activity assigns it after attaching the fragment,
         * and onCreate creates one itself if it is still null, because onCreate reads it before
         * anything else.
         */
        public VibratorCompat deviceFeatures;

        Preference lightPreference;
        Preference soundPreference;
        Preference vibrationPreference;
        Preference snoozePreference;
        Preference wakeupShowPreference;
        ListPreference maxWakeUpPreference;
        SwitchPreference startAppEnabledSwitch;
        Preference startAppPreference;
        Preference sundialPreference;
        Preference timeShiftPreference;
        Preference timeChangePreference;

        /**
         * Builds the snooze summary as space-joined parts: the snooze length and snooze window,
         * then the limit on snooze count, then the auto-snooze time only when auto snooze is on.
         * When snoozing is off, the whole summary is the "no" string.
         */
        void updateSnoozeSummary() {
            String snoozeSummary;
            if (!settings.alarm.snoozePossible) {
                snoozeSummary = context.getString(R.string.no);
            } else {
                // Arguments fill the silentMinutes format in this order: length first, then the
                // window in which snoozing is possible.
                snoozeSummary = String.format(context.getString(R.string.silentMinutes), settings.alarm.snoozeLengthMinutes, settings.alarm.snoozePossibleMinutes);
                snoozeSummary += " " + String.format(context.getString(R.string.limit_to_snoozes), settings.alarm.snoozePossibleTimes);
                if (settings.alarm.snoozeAutoEnabled)
                    snoozeSummary += " " + String.format(context.getString(R.string.snooze_auto_summary), settings.alarm.snoozeAutoTime);
            }
            snoozePreference.setSummary(snoozeSummary);
        }

        @Override
        public void refreshState() {
            setIncrementSummary(lightPreference, settings.alarm.lightActive, settings.alarm.lightStartMinutes);

            setIncrementSummary(soundPreference, settings.alarm.soundActive, settings.alarm.soundStartMinutes);

            sundialPreference.setSummary(SettingsHelper.getNextAlarmText(context, settings.alarm));

            timeShiftPreference.setSummary(SettingsHelper.getTimeShiftSummary(context, settingsState.appSettings, settings.alarm));

            timeChangePreference.setSummary(SettingsHelper.getAlarmSummary(context, settingsState.appSettings, settings.alarm));

            // Only refreshed when a vibrator exists, because onCreate removes the vibration entry
            // from the screen otherwise.
            if (deviceFeatures.hasVibrator())
                setIncrementSummary(vibrationPreference, settings.alarm.vibrationActive, settings.alarm.vibrationStartMinutes);
            updateSnoozeSummary();
            // The name entry is removed from the expert category in onCreate when expertHidden is
            // set, so it is only looked up when it is still on the screen.
            if (!settings.expertHidden)
                findPreference("alarmName").setSummary(settings.alarm.name);
            // Shows the list entry label that matches the stored minute value, not the raw number,
            // inside the maxWakeUpExplain text.
            maxWakeUpPreference.setSummary(String.format(context.getString(R.string.maxWakeUpExplain), SettingsHelper.getEntryLabelForInt(settings.alarm.maxWakeUpMinutes, maxWakeUpPreference)));

            // Collects the enabled wake-up show parts as a comma-separated list. For example, with
            // only the weather forecast and countdowns on, the list holds those two labels joined
            // by a comma; with none on, the summary falls back to "no".
            String startApp = "";
            if (settings.alarm.showGoodMorning) startApp = SettingsHelper.appendWithComma(startApp, context.getString(R.string.good_morning_screen));
            if (settings.alarm.weatherAnimation) startApp = SettingsHelper.appendWithComma(startApp, context.getString(R.string.weather_forecast));
            if (settings.alarm.showWorkout) startApp = SettingsHelper.appendWithComma(startApp, context.getString(R.string.workout));
            if (settings.alarm.showCountdowns) startApp = SettingsHelper.appendWithComma(startApp, context.getString(R.string.countdowns));
            if (startApp.isEmpty()) startApp = context.getString(R.string.no);
            wakeupShowPreference.setSummary(startApp);
            // The app entry is greyed out while the launch-app switch is off, but its summary is
            // still resolved below.
            startAppPreference.setEnabled(settings.alarm.startAppEnabled);
            // Resolves the stored package name to the app's display label through PackageManager.
            // With no package stored, the summary is left as it was. A lookup failure, such as a
            // package that is no longer installed, is logged and shows the error string instead.
            if (settings.alarm.startApp != null && !settings.alarm.startApp.isEmpty()) try {
                PackageManager pm = context.getPackageManager();
                final PackageItemInfo appInfo = pm.getApplicationInfo(settings.alarm.startApp, 0);
                startAppPreference.setSummary(appInfo.loadLabel(pm).toString());
            } catch (Exception ex) {
                AppLog.Logger.logException(ex);
                startAppPreference.setSummary(R.string.error);
            }

        }

        /**
         * Sub-screens may have changed settings.alarm, so every summary is rebuilt when one
         * returns.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            refreshState();
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Fallback for when the activity has not yet set deviceFeatures; the vibrator check a
            // few lines below needs it.
            if (deviceFeatures == null) deviceFeatures = VibratorCompat.fromContext(getActivity());
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm);

            lightPreference = findPreference("lightSettings");
            SettingsHelper.setClickListener(context, lightPreference, p -> openLightSettings(p));

            soundPreference = findPreference("soundSettings");
            SettingsHelper.setClickListener(context, soundPreference, p -> openSoundSettings(p));

            vibrationPreference = findPreference("vibrationSettings");
            // Without a vibrator, the vibration entry is taken out of the wake-up methods category
            // and gets no click handler.
            if (!deviceFeatures.hasVibrator()) {
                PreferenceCategory methods = (PreferenceCategory)findPreference("wakeUpMethods");
                methods.removePreference(vibrationPreference);
            } else SettingsHelper.setClickListener(context, vibrationPreference, p -> openVibrationSettings(p));

            snoozePreference = findPreference("snoozeSettings");
            SettingsHelper.setClickListener(context, snoozePreference, p -> openSnoozeSettings(p));

            SettingsHelper.setClickListener(context, findPreference("displaySettings"), p -> openDisplaySettings(p));

            wakeupShowPreference = findPreference("wakeupShowSettings");
            SettingsHelper.setClickListener(context, wakeupShowPreference, p -> openWakeupShowSettings(p));

            EditTextPreference alarmNamePreference = (EditTextPreference) findPreference("alarmName");
            // In simple mode, the alarm name entry is removed. Otherwise it is seeded with the
            // current name, and edits go through onAlarmNameChanged.
            if (settings.expertHidden) {
                PreferenceCategory expertCategory = (PreferenceCategory)findPreference("expertSettingsCategory");
                expertCategory.removePreference(alarmNamePreference);
            } else {
                alarmNamePreference.setText(settings.alarm.name);
                SettingsHelper.setChangeListener(context, alarmNamePreference, (p, v) -> onAlarmNameChanged(p, v));
            }

            maxWakeUpPreference = (ListPreference)findPreference("maxWakeUpMinutes");
            // ListPreference values are strings, so the stored minutes are converted here and
            // parsed back in onMaxWakeUpChanged.
            maxWakeUpPreference.setValue(String.valueOf(settings.alarm.maxWakeUpMinutes));
            SettingsHelper.setChangeListener(context, maxWakeUpPreference, (p, v) -> onMaxWakeUpChanged(p, v));

            startAppEnabledSwitch = (SwitchPreference) findPreference("startAppEnabled");
            startAppEnabledSwitch.setChecked(settings.alarm.startAppEnabled);
            // The change handler stores the switch state and applies it; no click handler is
            // passed.
            SettingsHelper.bindPreference(startAppEnabledSwitch, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.startAppEnabled = (boolean)newValue;
                    applyChanges();
                    return true;
                }
            }, null);

            startAppPreference = findPreference("startApp");
            SettingsHelper.setClickListener(context, startAppPreference, p -> onStartAppClick(p));

            sundialPreference = findPreference("sundialSettings");
            if (settings.expertHidden) SettingsHelper.removePreference(this, sundialPreference);
            else SettingsHelper.setClickListener(context, sundialPreference, p -> openSundialSettings(p));

            timeShiftPreference = findPreference("timeShiftSettings");
            if (settings.expertHidden) SettingsHelper.removePreference(this, timeShiftPreference);
            else SettingsHelper.setClickListener(context, timeShiftPreference, p -> openTimeShiftOff(p));

            timeChangePreference = findPreference("timeChangeSettings");
            // && binds tighter than ||, so the entry is removed when expertHidden is set, or when
            // there is no upcoming DST transition (0) and the adjust mode is not TIME_CHANGE. For
            // example, with expertHidden false, no transition, and mode TIME_CHANGE, the entry
            // stays and opens the time-shift screen with timeChangeMode on.
            if (settings.expertHidden || SettingsHelper.nextDstTransitionMillis(settings.alarm) == 0 && settings.alarm.adjustWakeupTime != WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) SettingsHelper.removePreference(this, timeChangePreference);
            else SettingsHelper.setClickListener(context, timeChangePreference, p -> openTimeShiftOn(p));


            // Runs once all preference fields are assigned, because refreshState dereferences each
            // of them.
            refreshState();
        }

        /**
         * Shared summary for light, sound and vibration. Inactive gives "no", active with a start
         * offset of 0 gives "yes", and any other offset is formatted into the
         * increment_gently_time text.
         */
        public void setIncrementSummary(Preference preference, boolean active, int startMinutes) {

            String summary;

            if (!active) {
                summary = context.getString(R.string.no);
            } else if (startMinutes == 0) {
                summary = context.getString(R.string.yes);
            } else {
                String incrementGentlyTime = String.format(context.getString(R.string.increment_gently_time), SettingsHelper.formatWakeupOffset(context, startMinutes));
                summary = incrementGentlyTime;
            }
            preference.setSummary(summary);
        }

        private boolean openLightSettings(Preference preference) {
            launchActivity(LightSettingsActivity.class);
            return true;
        }

        private boolean openSoundSettings(Preference preference) {
            launchActivity(SoundSettingsActivity.class);
            return true;
        }

        private boolean openVibrationSettings(Preference preference) {
            launchActivity(VibrationSettingsActivity.class);
            return true;
        }

        private boolean openSnoozeSettings(Preference preference) {
            launchActivity(SnoozeSettingsActivity.class);
            return true;
        }

        private boolean openDisplaySettings(Preference preference) {
            launchActivity(AlarmDisplaySettingsActivity.class);
            return true;
        }

        private boolean openWakeupShowSettings(Preference preference) {
            launchActivity(AlarmWakeupShowSettingsActivity.class);
            return true;
        }

        /**
         * Stores the edited text as the alarm name and returns true, so the EditTextPreference
         * keeps the new text.
         */
        private boolean onAlarmNameChanged(Preference preference, Object value) {
            settings.alarm.name = (String)value;
            applyChanges();
            return true;
        }

        /**
         * Parses the chosen list value and saves it. If it is below the alarm's minimum minutes
         * and the warning preference is still on, saving is deferred to a dialog. For example,
         * with a minimum of 30 and a choice of 20, the dialog appears and settings.alarm is
         * unchanged until the user confirms.
         */
        private boolean onMaxWakeUpChanged(Preference preference, Object value) {
            int newWakeupMinutes = Integer.valueOf((String)value);
            boolean setNewValue = true;
            if (newWakeupMinutes < settings.alarm.getMinMinutes()) {
                SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
                if (prefs.getBoolean("WarnMaxWakeUpMinutes", true)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.alarm_off_before_max);
                    // Blocks the immediate save at the bottom, so only the dialog's positive
                    // button stores the value.
                    setNewValue = false;
                    builder.setCancelable(false);

                    // Confirming also turns the warning off for good, so later too-short choices
                    // are saved without asking.
                    builder.setPositiveButton(R.string.disable_warning, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            android.content.SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean("WarnMaxWakeUpMinutes", false);
                            e.apply();
                            settings.alarm.maxWakeUpMinutes = newWakeupMinutes;
                            applyChanges();
                        }
                    });
                    // The method has already returned true, so the list shows the rejected value;
                    // cancelling writes the stored value back into the widget.
                    builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            maxWakeUpPreference.setValue(String.valueOf(settings.alarm.maxWakeUpMinutes));
                            // User cancelled the dialog
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            if (setNewValue) {
                settings.alarm.maxWakeUpMinutes = newWakeupMinutes;
                applyChanges();
            }
            // Always accepts the change into the widget, even when a dialog is pending.
            return true;
        }

        /**
         * The picker writes the chosen app into settings.alarm itself; the callback only applies
         * the change.
         */
        private boolean onStartAppClick(Preference preference) {
            SettingsHelper.showAppPicker(context, settings.alarm, new Action() {
                @Override
                public void run() {
                    applyChanges();
                }
            });
            return true;
        }

        private boolean openSundialSettings(Preference preference) {
            launchActivity(SundialSettingsActivity.class);
            return true;
        }

        /**
         * Both entries open the same screen and differ only in settings.timeChangeMode, so the flag
         * is set before the launch.
         */
        private boolean openTimeShiftOff(Preference preference) {
            settings.timeChangeMode = false;
            launchActivity(TimeShiftSettingsActivity.class);
            return true;
        }

        /**
         * Sets the flag so the shared time-shift screen opens in time-change mode.
         */
        private boolean openTimeShiftOn(Preference preference) {
            settings.timeChangeMode = true;
            launchActivity(TimeShiftSettingsActivity.class);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        AlarmOverviewFragment alarmSettings = new AlarmOverviewFragment();
        attachFragment(alarmSettings, savedInstanceState);
        // Assigned after attachFragment, so the fragment's own null check in onCreate covers the
        // case where it is created first.
        alarmSettings.deviceFeatures = VibratorCompat.fromContext(this);
    }
}
