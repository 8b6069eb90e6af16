/*
 * Main editing screen for one alarm. The fragment shows the alarm's wake-up time, repeat schedule,
 * alarm type and extra settings, and keeps a sound player for previewing the alarm. Every edit is
 * written into holder.alarm before applyChanges is called. The repeat category is rebuilt from
 * scratch whenever the repeat mode or frequency changes, because which sub-preferences exist
 * depends on those two values; refreshState then fills in summaries for whichever ones were built.
 * Time and start-date dialogs report back through onTimeSet and onDateSet, and choosing another
 * alarm type returns through onActivityResult. In read-only mode the time and repeat sections are
 * removed and no delete button is added.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallatra.weatherproof.R;

import app.settings.ButtonPreference;
import app.settings.FloatCallback;
import app.settings.SettingsHelper;

import java.util.Calendar;
import java.util.HashSet;

import logging.AppLog;

import app.system.SoundManager;

import base.AlarmSettingsHolder;
import base.BaseSettingsActivity;

public class AlarmEasyActivity extends BaseSettingsActivity {

    /**
     * Kept so onBackPressed can reach the fragment's player.
     */
    EasyFragment easyFragment;

    @Override
    public void onBackPressed() {
        // Stops any preview sound before leaving. onDeleteConfirmed also exits through this
        // method, so deletion stops playback too.
        AppLog.logger.log("", "AlarmEasyActivity onBackPressed");
        easyFragment.ringer.stopPlayback();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        easyFragment = new EasyFragment();
        attachFragment(easyFragment, savedInstanceState);
        // The player is handed to the fragment here; updateRinger and onBackPressed both use this
        // field.
        easyFragment.ringer = new SoundManager(this);
    }

    public static class EasyFragment extends BasePreferenceFragment implements
        TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener
    {

        ListPreference repeatPreference;

        ListPreference frequencyPreference;

        Preference intervalPreference;

        MultiSelectListPreference weekdaysPreference;

        MultiSelectListPreference monthDaysPreference;

        Preference startDatePreference;

        Preference changePreference;

        Preference wakeupTimePreference;
  
        PreferenceGroup repeatCategory;

        public SoundManager ringer;

        /**
         * Previews the alarm's first sound setting when sound is enabled and otherwise stops
         * playback. After a call, the player matches holder.alarm.soundActive.
         */
        private void updateRinger() {
            if (holder.alarm.soundActive) {
                ringer.startSound(context, 0.5F, false, false, false, holder.alarm.soundSettings[0].createSound(context), 3, true);
            }
            else {
                ringer.stopPlayback();
            }
        }

        /**
         * The mode is applied and the category rebuilt before applyChanges, since the set of
         * visible sub-preferences depends on the new repeat profile.
         */
        private boolean onRepeatChanged(Preference preference, Object o) {
            String sv = (String)o;
            SettingsHelper.applyRepeatMode(sv, holder.alarm);
            rebuildRepeatPreferences();
            applyChanges();
            return true;
        }

        /**
         * Under a custom repeat, frequency decides whether the weekday or month-day picker exists,
         * so the category is rebuilt here as well.
         */
        private boolean onFrequencyChanged(Preference preference, Object o) {
            String sv = (String)o;
            holder.alarm.repeatFrequency = sv;
            rebuildRepeatPreferences();
            applyChanges();
            return true;
        }

        /**
         * Replaces the weekday set rather than merging: the bits are zeroed, then each checked
         * entry value adds its day. For example, {"repeatMondays", "repeatFridays"} leaves only
         * Monday and Friday set, and an empty selection leaves no weekday bits.
         */
        private boolean onRepeatDaysChanged(Preference preference, Object o) {
            HashSet<String> days = (HashSet<String>)o;

            holder.alarm.repeatWeekdaysBits = 0;
            if (days.contains("repeatMondays"))
                holder.alarm.addWeekday(Calendar.MONDAY);
            if (days.contains("repeatTuesdays"))
                holder.alarm.addWeekday(Calendar.TUESDAY);
            if (days.contains("repeatWednesdays"))
                holder.alarm.addWeekday(Calendar.WEDNESDAY);
            if (days.contains("repeatThursdays"))
                holder.alarm.addWeekday(Calendar.THURSDAY);
            if (days.contains("repeatFridays"))
                holder.alarm.addWeekday(Calendar.FRIDAY);
            if (days.contains("repeatSaturdays"))
                holder.alarm.addWeekday(Calendar.SATURDAY);
            if (days.contains("repeatSundays"))
                holder.alarm.addWeekday(Calendar.SUNDAY);

            applyChanges();
            return true;
        }

        private boolean onMonthDaysChanged(Preference preference, Object o) {
            HashSet<String> days = (HashSet<String>)o;

            // Clearing first drops days the user unchecked. Only the strings "1" to "31" are
            // recognised, so {"1", "15"} sets exactly days 1 and 15.
            holder.alarm.repeatMonthDaysBits = 0;

            for (int i = 1; i <= 31; i++)
                if (days.contains(String.valueOf(i)))
                    holder.alarm.addMonthDay(i);

            applyChanges();
            return true;
        }

        /**
         * The picker opens on the stored start date and cannot be dismissed by pressing back or
         * tapping outside. A chosen date reaches onDateSet on the given listener.
         */
        private boolean onStartDateClicked(DatePickerDialog.OnDateSetListener listener, Preference preference) {
            Dialog dialog = new DatePickerDialog(context, listener, holder.alarm.repeatStartDateYear, holder.alarm.repeatStartDateMonth, holder.alarm.repeatStartDateDay);
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        private boolean onIntervalClicked(Preference preference) {
            SettingsHelper.showNumberInputDialog(context,
                 context.getString(R.string.enter_number),
                 String.valueOf(holder.alarm.repeatInterval), false, false,
                 new FloatCallback() {
                    @Override
                    public void onValue(float f) {
                        // Values below 1 are raised to 1 before rounding, so 0.3 becomes 1 and 2.6
                        // becomes 3; the stored interval is never below 1.
                        holder.alarm.repeatInterval = Math.round(Math.max(f, 1.0f));
                        applyChanges();
                    }
                 }
             );
            return false;
        }

        /**
         * Clears the repeat category and recreates its preferences from holder.alarm. The repeat
         * list is always added. Frequency and interval appear only for customRepeat. Weekdays
         * appear for a weekly custom repeat or the two individual-weekday profiles. Month days
         * appear for a monthly custom repeat or individualDaysOfMonth. The start date appears for
         * customRepeat, individualDaysEverySecondWeek and everySecondDay. For example,
         * individualDaysEverySecondWeek yields the repeat list, weekdays and start date.
         */
        void rebuildRepeatPreferences() {
            repeatCategory.removeAll();

            repeatPreference = new ListPreference(context);
            repeatPreference.setTitle(R.string.repeat);
            repeatPreference.setEntries(R.array.repeatProfileEntries);
            repeatPreference.setEntryValues(R.array.repeatProfileValues);
            repeatPreference.setValue(holder.alarm.repeatProfile);
            SettingsHelper.setChangeListener(context, repeatPreference, (preference, o) -> onRepeatChanged(preference, o));
            repeatCategory.addPreference(repeatPreference);

            if (holder.alarm.repeatProfile.equals("customRepeat")) {
                frequencyPreference = new ListPreference(context);
                frequencyPreference.setTitle(R.string.frequency);
                frequencyPreference.setEntries(R.array.repeatFrequencyEntries);
                frequencyPreference.setEntryValues(R.array.repeatFrequencyValues);
                frequencyPreference.setValue(holder.alarm.repeatFrequency);
                SettingsHelper.setChangeListener(context, frequencyPreference, (preference, o) -> onFrequencyChanged(preference, o));
                repeatCategory.addPreference(frequencyPreference);
            }

            if (holder.alarm.repeatProfile.equals("customRepeat")) {
                intervalPreference = new Preference(context);
                intervalPreference.setTitle(R.string.interval);
                SettingsHelper.setClickListener(context, intervalPreference, (preference) -> { return onIntervalClicked(preference); });
                repeatCategory.addPreference(intervalPreference);
            }

            if ((holder.alarm.repeatFrequency.equals("weekly") &&
                 holder.alarm.repeatProfile.equals("customRepeat")) ||
                 holder.alarm.repeatProfile.equals("individualWeekdays") ||
                 holder.alarm.repeatProfile.equals("individualDaysEverySecondWeek")
               ) {
                weekdaysPreference = new MultiSelectListPreference(context);
                weekdaysPreference.setTitle(R.string.days_of_week);
                weekdaysPreference.setEntries(R.array.repeatWeekdaysEntries);
                weekdaysPreference.setEntryValues(R.array.repeatWeekdaysValues);
                HashSet<String> days = new HashSet<>();
                // An every-day alarm is shown with nothing checked rather than all seven days.
                if (!holder.alarm.isEveryDay()) {
                    if (holder.alarm.hasWeekday(Calendar.MONDAY))
                        days.add("repeatMondays");
                    if (holder.alarm.hasWeekday(Calendar.TUESDAY))
                        days.add("repeatTuesdays");
                    if (holder.alarm.hasWeekday(Calendar.WEDNESDAY))
                        days.add("repeatWednesdays");
                    if (holder.alarm.hasWeekday(Calendar.THURSDAY))
                        days.add("repeatThursdays");
                    if (holder.alarm.hasWeekday(Calendar.FRIDAY))
                        days.add("repeatFridays");
                    if (holder.alarm.hasWeekday(Calendar.SATURDAY))
                        days.add("repeatSaturdays");
                    if (holder.alarm.hasWeekday(Calendar.SUNDAY))
                        days.add("repeatSundays");
                }
                weekdaysPreference.setValues(days);
                SettingsHelper.setChangeListener(context, weekdaysPreference, (preference, o) -> { return onRepeatDaysChanged(preference, o); });
                repeatCategory.addPreference(weekdaysPreference);
            }

            if ((holder.alarm.repeatFrequency.equals("monthly") &&
                 holder.alarm.repeatProfile.equals("customRepeat")) ||
                 holder.alarm.repeatProfile.equals("individualDaysOfMonth")
               ) {
                monthDaysPreference = new MultiSelectListPreference(context);
                monthDaysPreference.setTitle(R.string.days_of_month);
                monthDaysPreference.setEntries(R.array.repeatMonthDayEntries);
                monthDaysPreference.setEntryValues(R.array.repeatMonthDayValues);
                HashSet<String> days = new HashSet<>();
                // Likewise, an every-month-day alarm starts with an empty selection.
                if (!holder.alarm.isEveryMonthDay()) {
                    for (int i = 1; i <= 31; i++)
                        if (holder.alarm.hasMonthDay(i))
                            days.add(String.valueOf(i));
                }
                monthDaysPreference.setValues(days);
                SettingsHelper.setChangeListener(context, monthDaysPreference, (preference, o) -> { return onMonthDaysChanged(preference, o); });
                repeatCategory.addPreference(monthDaysPreference);
            }

            if (holder.alarm.repeatProfile.equals("customRepeat") ||
                holder.alarm.repeatProfile.equals("individualDaysEverySecondWeek") ||
                holder.alarm.repeatProfile.equals("everySecondDay")
               ) {
                startDatePreference = new Preference(context);
                startDatePreference.setTitle(R.string.start_date);
                // Passing this fragment makes its onDateSet receive the chosen date.
                SettingsHelper.setClickListener(context, startDatePreference, (preference) -> { return onStartDateClicked(this, preference); });
                repeatCategory.addPreference(startDatePreference);
            }
        }

        /**
         * Checks run in order. A sun-based alarm opens the sundial screen, then a pending shift,
         * then a pending time change are handled; only a plain alarm gets the time picker. Both
         * shift cases open the same screen and differ only in holder.timeChangeMode, which is set
         * before launching.
         */
        private boolean onWakeupTimeClicked(TimePickerDialog.OnTimeSetListener listener, Preference preference) {
            if (holder.alarm.isSunBased())
                launchActivity(SundialSettingsActivity.class);
            else if (holder.alarm.isShiftPending()) {
                holder.timeChangeMode = false;
                launchActivity(TimeShiftSettingsActivity.class);
            }
            else if (holder.alarm.isTimeChangePending()) {
                holder.timeChangeMode = true;
                launchActivity(TimeShiftSettingsActivity.class);
            }
            else {
                // Starts on the stored hour and minute and follows the app's 24-hour setting.
                TimePickerDialog dialog = new TimePickerDialog(context, listener, holder.alarm.wakeUpHour, holder.alarm.wakeUpMinute, prefs.appSettings.use24HourFormat);
                dialog.setCancelable(false);
                dialog.show();
            }
            return true;
        }

        /**
         * Clearing holder.alarm before updateAlarmSettings marks the alarm as removed. The
         * fragment's context must be an AlarmEasyActivity, whose onBackPressed then stops the
         * preview and closes the screen.
         */
        private void onDeleteConfirmed(DialogInterface dialog, int id) {
            dialog.cancel();
            holder.alarm = null;
            SettingsHelper.updateAlarmSettings(context, prefs, holder);
            ((AlarmEasyActivity)context).onBackPressed();
        }

        private void onDeleteClicked(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.sureDelete);
            builder.setCancelable(true);
            // Yes deletes the alarm; No only closes the dialog.
            builder.setPositiveButton(R.string.yes, (dialog,  id) -> onDeleteConfirmed(dialog, id));
            builder.setNegativeButton(R.string.no, (dialog,  id) -> { EasyFragment.onDialogCancel(dialog, id); });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void refreshState() {
            // In read-only mode the time category is removed and repeatPreference was never built,
            // so their summaries are skipped.
            if (!holder.readOnly) {
                String message = SettingsHelper.formatCurrentTime(holder.alarm, prefs.appSettings);
                message = SettingsHelper.buildAlarmSummary(context, prefs.appSettings, holder.alarm, message);
                wakeupTimePreference.setSummary(message);
                repeatPreference.setSummary(SettingsHelper.getEntryLabel(holder.alarm.repeatProfile, repeatPreference));
            }
            // The other repeat preferences are null unless rebuildRepeatPreferences created them.
            if (frequencyPreference != null) {
                frequencyPreference.setSummary(SettingsHelper.getEntryLabel(holder.alarm.repeatFrequency, frequencyPreference));
            }
            if (intervalPreference != null) {
                String s = "";
                // An interval of 1 uses a plain label such as every_week. Larger intervals format
                // the count into a pattern: 3 with daily fills every_x_days with 3. An
                // unrecognised frequency leaves the summary empty.
                if (holder.alarm.repeatInterval == 1) {
                    if (holder.alarm.repeatFrequency.equals("daily"))
                        s = context.getString(R.string.every_day);
                    else if (holder.alarm.repeatFrequency.equals("monthly"))
                        s = context.getString(R.string.every_month);
                    else if (holder.alarm.repeatFrequency.equals("weekly"))
                        s = context.getString(R.string.every_week);
                    intervalPreference.setSummary(s);
                }
                else {
                    if (holder.alarm.repeatFrequency.equals("daily"))
                        s = context.getString(R.string.every_x_days);
                    else if (holder.alarm.repeatFrequency.equals("monthly"))
                        s = context.getString(R.string.every_x_months);
                    else if (holder.alarm.repeatFrequency.equals("weekly"))
                        s = context.getString(R.string.every_x_weeks);
                    intervalPreference.setSummary(String.format(s, holder.alarm.repeatInterval));
                }
            }
            if (weekdaysPreference != null) {
                weekdaysPreference.setSummary(SettingsHelper.getRepeatDaysLabel(context, holder.alarm));
            }
            if (monthDaysPreference != null) {
                monthDaysPreference.setSummary(SettingsHelper.describeDays(context, holder.alarm));
            }
            if (startDatePreference != null) {
                startDatePreference.setSummary(DateUtils.formatDateTime(context, holder.alarm.getRepeatStartMillis(), 0));
            }
            // The icon follows the alarm's iconFile, so it changes after onActivityResult swaps
            // the alarm.
            changePreference.setIcon(SettingsHelper.getResourceId(context, holder.alarm.iconFile));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_easy);

            // Plays only on a fresh open when ringOnOpen asks for it; a fragment recreated with
            // saved state stays silent.
            if (savedInstanceState == null && holder.ringOnOpen) {
                updateRinger();
            }

            wakeupTimePreference = (Preference)findPreference("wakeupTime");
            // Read-only alarms lose the whole time section rather than just the click handler.
            if (holder.readOnly)
                getPreferenceScreen().removePreference(findPreference("timeCategory"));
            else
                SettingsHelper.setClickListener(context, wakeupTimePreference, (preference) -> { return onWakeupTimeClicked(this, preference); });

            repeatCategory = (PreferenceGroup)findPreference("repeatCategory");
            if (holder.readOnly)
                getPreferenceScreen().removePreference(repeatCategory);
            else
                rebuildRepeatPreferences();

            // No delete button is added for read-only alarms or in the alternate store build.
            if (!holder.readOnly && !SettingsHelper.isAlternateStore()) {
                Preference removePreference = new ButtonPreference(context, context.getString(R.string.remove), false, view -> onDeleteClicked(view));
                // The high order value places the button after preferences with lower order.
                removePreference.setOrder(99);
                getPreferenceScreen().addPreference(removePreference);
            }
 
            Preference articlePreference = (Preference)findPreference("article");
            SettingsHelper.setClickListener(context, articlePreference, (preference) -> { return onArticleClicked(preference); });

            changePreference = (Preference)findPreference("change");
            SettingsHelper.setClickListener(context, changePreference, (preference) -> { return onChangeClicked(preference); });

            Preference settingsPreference = (Preference)findPreference("settings");
            SettingsHelper.setClickListener(context, settingsPreference, (preference) -> { return onSettingsClicked(preference); });

            if (SettingsHelper.isGooglePlayBuild())
                SettingsHelper.removePreference(this, (Preference)findPreference("moreSettings"));

            // Runs after all lookups because refreshState touches changePreference and the built
            // repeat preferences.
            refreshState();
        }

        private boolean onArticleClicked(Preference preference) {
            SettingsHelper.logArticleView(context, "wakeup");
            SettingsHelper.openWebsite(context, "http://vendor.example/articles/waking-up-more-refreshed/");
            return true;
        }

        /**
         * Static because it needs no fragment state; it only dismisses the dialog.
         */
        private static void onDialogCancel(DialogInterface dialog, int id) {
            dialog.cancel();
        }

        private boolean onChangeClicked(Preference preference) {
            // Request code 4 is the one onActivityResult checks for.
            launchForResult(activity, prefs, holder, 4, AlarmChooseActivity.class);
            return true;
        }

        private boolean onSettingsClicked(Preference preference) {
            launchActivity(AlarmSettingsActivity.class);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // The chosen alarm arrives in the intent. The old alarm's repeat settings are copied
            // onto it so changing the type keeps the schedule, and the preview switches to the new
            // alarm's sound. refreshState runs for every result, handled or not.
            if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
                WakeupAlarm oldAlarm = holder.alarm;
                AlarmSettingsHolder extendedSettings = new AlarmSettingsHolder();
                extendedSettings.loadFromIntent(intent);
                holder.alarm = extendedSettings.alarm;
                oldAlarm.copyRepeatTo(holder.alarm);
                updateRinger();
                applyChanges();
            }
            else
                super.onActivityResult(requestCode, resultCode, intent);
            refreshState();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Calendar months are zero-based like the picker's, so they pass straight through; the
            // start is set to midnight local time on the picked day.
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            holder.alarm.setStartDate(c.getTimeInMillis());
            applyChanges();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // The picker reports hours 0 to 23 whatever the display format.
            holder.alarm.wakeUpHour = hour;
            holder.alarm.wakeUpMinute = minute;
            applyChanges();
        }

    }

}
