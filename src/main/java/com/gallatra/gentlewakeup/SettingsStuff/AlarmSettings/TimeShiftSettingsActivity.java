/*
 * Edits an alarm's gradual wake-up adjustment in one of two modes chosen by
 * settings.timeChangeMode. One mode shifts the alarm toward a target time zone by a target date;
 * the other is a gentle change tied to a daylight-saving transition. The activity attaches the
 * fragment and gives it the app preferences. The fragment binds each preference, writes edits into
 * settings.alarm, and calls refreshShiftState, which applies the settings; refreshState then
 * redraws the summaries. getAlarmWithMode builds an adjusted copy, so summaries and step counts
 * reflect the mode this screen edits without changing the stored alarm.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.format.DateUtils;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import base.BaseSettingsActivity;

public class TimeShiftSettingsActivity extends BaseSettingsActivity {

    TimeShiftSettingsFragment s;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s = new TimeShiftSettingsFragment();
        attachFragment(s, savedInstanceState);
        s.sharedPreferences = SettingsHelper.getAppPreferences(this);

        // The title changes only in time-change mode; otherwise the activity keeps its default
        // title.
        if (s.settings.timeChangeMode)
        {
            setTitle(R.string.gentle_time_change);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }





    public static class TimeShiftSettingsFragment extends AlarmSettingsFragment {

        public SharedPreferences sharedPreferences;

        Preference wakeupTimePref;
        Preference wakeupTimesListPref;
        Preference targetTimeZonePref;
        SwitchPreference gentleTimeShiftPref;
        Preference timeShiftDaysPref;
        SwitchPreference useSleepHoursPref;
        Preference timeShiftSleepHoursPref;
        Preference timeShiftStepPref;
        Preference targetDatePref;



        private boolean onWakeupTimesClick(Preference preference)
        {
            // The dialog lists dates for the mode-adjusted copy, so it shows the pending mode
            // rather than the stored one.
            SettingsHelper.showMessageDialog(SettingsHelper.getAlarmDatesText(context, settingsState.appSettings, getAlarmWithMode()), context);
            return true;
        }



        WakeupAlarm getAlarmWithMode()
        {
            // Changes go to a copy, so the stored alarm keeps its own mode, repeat setting and
            // target date.
            WakeupAlarm a = settings.alarm.copy();
            if (settings.timeChangeMode)
            {
                a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_CHANGE;
                // A time change is one-off: repeat is set to "no", and the target date comes from
                // SettingsHelper.nextDstTransitionMillis for the stored alarm.
                SettingsHelper.applyRepeatMode("no", a);
                a.setTargetDate(SettingsHelper.nextDstTransitionMillis(settings.alarm));
            } else {
                a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_SHIFT;
            }
            return a;
        }


        public String summaryFor(WakeupAlarm alarm)
        {
            if (!settings.timeChangeMode)
            {
                return SettingsHelper.getTimeShiftSummary(context, settingsState.appSettings, alarm);
            } else {
                return SettingsHelper.getAlarmSummary(context, settingsState.appSettings, alarm);
            }
        }



        @Override
        public void refreshState() {

            WakeupAlarm a = getAlarmWithMode();
            long preAlarmTime = settings.alarm.getPreAlarmMillis(System.currentTimeMillis());
            // The summary shows the later of two moments: the adjusted target time, or the
            // pre-alarm moment computed from now. If the target time already falls before the
            // pre-alarm moment, the pre-alarm moment is shown.
            wakeupTimePref.setSummary(SettingsHelper.formatAlarmTime(context, settingsState.appSettings, a, Math.max(a.getTargetTime(), preAlarmTime), false));
            targetTimeZonePref.setSummary(SettingsHelper.formatGmtOffset(settings.alarm.targetTimeZoneShift, settings.alarm.targetTimeZoneShift, System.currentTimeMillis()));
            gentleTimeShiftPref.setSummary(summaryFor(a));
            timeShiftDaysPref.setSummary(String.format(context.getString(R.string.x_days), a.getShiftCount()));
            // The sleep-hours value can be edited only while the sleep-hours switch is on.
            timeShiftSleepHoursPref.setEnabled(settings.alarm.useSleepHours);
            timeShiftSleepHoursPref.setSummary(String.format(context.getString(R.string.x_hours), settings.alarm.timeShiftSleepHours));
            timeShiftStepPref.setSummary(String.format(context.getString(R.string.num_min), a.getAdjustMinutes()));
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, like the ones DatePicker delivers, so the stored
            // month is used unchanged. Hours, minutes, seconds and milliseconds are zeroed, so the
            // summary shows the start of the target day.
            cal.set(settings.alarm.targetDateShiftYear, settings.alarm.targetDateShiftMonth, settings.alarm.targetDateShiftDay, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            targetDatePref.setSummary(DateUtils.formatDateTime(context, cal.getTimeInMillis(), 0));
        }





        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_time_shift);


            wakeupTimePref = findPreference("wakeupTime");

            // In time-change mode the same preference is titled as the final wake-up time.
            if (settings.timeChangeMode)
            {
                wakeupTimePref.setTitle(R.string.final_wake_up_time);
            }

            SettingsHelper.setClickListener(context, wakeupTimePref, (preference)-> showWakeupTimePicker(preference));


            gentleTimeShiftPref = (SwitchPreference) findPreference("gentleTimeShift");

            if (settings.timeChangeMode)
            {
                gentleTimeShiftPref.setTitle(R.string.gentle_time_change);
                // The switch is on only when the stored mode matches this screen's mode. For
                // example, an alarm set to TIME_SHIFT shows the switch off when opened in
                // time-change mode.
                gentleTimeShiftPref.setChecked(settings.alarm.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE);
            } else {
                gentleTimeShiftPref.setChecked(settings.alarm.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT);
            }

            // Request code 901 is one of the two codes for which onActivityResult does not reload
            // the holder from the returned intent.
            SettingsHelper.bindPreference(gentleTimeShiftPref, context, activity, settingsState, 901, (v, k)-> onGentleTimeShiftToggled(v, k),null);

            targetTimeZonePref = findPreference("targetTimeZone");
            if (settings.timeChangeMode)
            {
                // Target zone and target date are removed in time-change mode, so only time-shift
                // mode shows them.
                SettingsHelper.removePreference(this, targetTimeZonePref);
            } else {
                SettingsHelper.setClickListener(context, targetTimeZonePref, (p)-> onTargetTimeZoneClick(p));
            }

            timeShiftDaysPref = findPreference("timeShiftDays");
            SettingsHelper.setClickListener(context, timeShiftDaysPref, (preference)-> onTimeShiftDaysClick(preference));

            useSleepHoursPref = (SwitchPreference) findPreference("useSleepHours");
            useSleepHoursPref.setChecked(settings.alarm.useSleepHours);
            SettingsHelper.setChangeListener(context, useSleepHoursPref, (p, v)-> onUseSleepHoursChanged(p, v));

            timeShiftSleepHoursPref = findPreference("timeShiftSleepHours");
            SettingsHelper.setClickListener(context, timeShiftSleepHoursPref, (preference)-> onSleepHoursClick(preference));


            timeShiftStepPref = findPreference("timeShiftStep");
            SettingsHelper.setClickListener(context, timeShiftStepPref, (preference)-> onShiftStepClick(preference));




            targetDatePref = findPreference("targetDate");
            if (settings.timeChangeMode)
            {
                SettingsHelper.removePreference(this, targetDatePref);
            } else {
                SettingsHelper.setClickListener(context, targetDatePref, (preference)-> showTargetDatePicker(preference));
            }

            wakeupTimesListPref = findPreference("wakeupTimesList");
            SettingsHelper.setClickListener(context, wakeupTimesListPref, (preference)-> onWakeupTimesClick(preference));
            // Runs only after every preference field is assigned, because refreshState reads all
            // of them.
            refreshState();
        }




        private void setShiftStep(float days)
        {
            // The entered value becomes the minutes per step, held at 1 or more and rounded: 0.3
            // gives 1 and 14.6 gives 15.
            setShiftAmount(Math.round(Math.max(days,1)));
            refreshShiftState();
        }


        private boolean onShiftStepClick(Preference preference)
        {
            // The dialog is prefilled with the current minutes per step for this mode.
            SettingsHelper.showNumberInputDialog(this.context, this.context.getString(R.string.enter_number), String.valueOf(getAlarmWithMode().getAdjustMinutes()), false, true, v-> setShiftStep(v));
            return true;
        }


        // minutes per step so that the zone difference is covered within the given days
        private void setTimeShiftDays(float days)
        {
            // Days are held at 1 or more and then rounded, so 0 becomes 1 and 2.4 becomes 2.
            days = Math.max(days, 1.0f);
            days = Math.round(days);
            // Only the size of the zone difference counts, not its direction.
            long miliDiff = Math.abs(getAlarmWithMode().getTargetZoneShift());
            long minuteDiff = TimeUnit.MILLISECONDS.toMinutes(miliDiff);
            // Example: a 3-hour difference is 180 minutes. Over 7 days that gives 25.7, rounded up
            // to 26 minutes per step; over 4 days it gives exactly 45.
            float minuteStep = minuteDiff / days;
            // With no zone difference the step would be 0, so it is held at 1 minute.
            minuteStep = Math.max(1, minuteStep);
            minuteStep = (float) Math.ceil(minuteStep);
            setShiftAmount((int) minuteStep);
            refreshShiftState();
        }


        private boolean onTimeShiftDaysClick(Preference preference)
        {
            // The dialog is prefilled with the current step count, not with minutes.
            SettingsHelper.showNumberInputDialog(this.context, this.context.getString(R.string.enter_number), String.valueOf(getAlarmWithMode().getShiftCount()), false, true, v-> setTimeShiftDays(v));
            return true;
        }


        private void setShiftAmount(int stepMins)
        {
            // Each mode keeps its own step size, so editing one mode leaves the other's value
            // unchanged.
            if (settings.timeChangeMode)
            {
                settings.alarm.timeChangeMinutes = stepMins;
            } else {
                settings.alarm.timeShiftMinutes = stepMins;
            }
        }


        private boolean onGentleTimeShiftToggled(Preference p, Object v)
        {
            // Turning the switch on selects the mode this screen edits; turning it off sets NO in
            // either mode.
            if (((boolean)v) )
            {
                if (settings.timeChangeMode )
                {
                    settings.alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_CHANGE;
                } else {
                    settings.alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_SHIFT;
                }
            } else {
                settings.alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.NO;
            }
            refreshShiftState();
            return true;
        }


        private boolean showWakeupTimePicker(Preference preference)
        {
            // The picker starts at the stored hour and minute and follows the app's 24-hour
            // setting. setCancelable(false) stops the back key or an outside tap from closing it.
            TimePickerDialog dlg = new TimePickerDialog(context, (view, hourOfDay, minute) -> onWakeupTimeSet(view, hourOfDay, minute), settings.alarm.wakeUpHour, settings.alarm.wakeUpMinute, settingsState.appSettings.use24HourFormat) ;
            dlg.setCancelable(false);
            dlg.show();
            return true;
        }


        private void onWakeupTimeSet(TimePicker timePicker, int hour, int minute)
        {
            settings.alarm.wakeUpHour = hour;
            settings.alarm.wakeUpMinute = minute;
            refreshShiftState();
        }


        private void refreshShiftState()
        {
            // alarmChanged is true only while the alarm uses this screen's adjust mode, so
            // saveSettings can switch the alarm on only when gentle adjustment is enabled here.
            if (settings.timeChangeMode)
            {
                applySettings(settings.alarm.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE);
            } else {
                applySettings(settings.alarm.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT);
            }
        }



        private boolean onUseSleepHoursChanged(Preference p, Object v)
        {
            settings.alarm.useSleepHours = (boolean) v;
            // Unlike the other setters, this goes through applyChanges, which always reports a
            // change whatever the adjust mode.
            applyChanges();
            return true;
        }



        private void setSleepHours(float hours)
        {
            // Hours are held at 1 or more and rounded: 0.5 gives 1 and 7.5 gives 8.
            settings.alarm.timeShiftSleepHours = Math.round(Math.max(hours, 1));
            refreshShiftState();
        }



        private boolean onSleepHoursClick(Preference preference)
        {
            SettingsHelper.showNumberInputDialog(this.context, this.context.getString(R.string.enter_number), String.valueOf(settings.alarm.timeShiftSleepHours), true, true, v-> setSleepHours(v));
            return true;
        }



        private void setTargetTimeZone(String tz)
        {
            // The picked zone string is stored as given, and refreshState shows its offset through
            // formatGmtOffset.
            settings.alarm.targetTimeZoneShift = tz;
            refreshShiftState();
        }



        private boolean onTargetTimeZoneClick(Preference preference)
        {
            SettingsHelper.showTimeZonePicker(context, context.getString(R.string.select_main_region), (tz)-> setTargetTimeZone(tz));
            return true;
        }




        private void onTargetDateSet(DatePicker view, int year, int month, int day)
        {
            // The month arrives zero-based from DatePicker and is stored that way, matching the
            // Calendar.set call in refreshState.
            settings.alarm.targetDateShiftDay = day;
            settings.alarm.targetDateShiftMonth = month;
            settings.alarm.targetDateShiftYear = year;
            refreshShiftState();
        }


        private boolean showTargetDatePicker(Preference preference)
        {
            // The picker opens on the stored target date.
            DatePickerDialog dlg = new DatePickerDialog(context, (view, year, month, day) -> onTargetDateSet(view, year, month, day), settings.alarm.targetDateShiftYear, settings.alarm.targetDateShiftMonth, settings.alarm.targetDateShiftDay) ;
            dlg.show();
            return true;
        }




    }


}
