/*
 * Pins the JVM's default zone to Berlin, sets the default alarm to 07:00 repeating from a Monday,
 * and for each repeat rule asks AlarmManagement to schedule after a chosen moment, reading the
 * trigger time back from Robolectric's AlarmManager. Expected times are built in the same zone by
 * the calendar helpers, so days count as local calendar days rather than fixed 24-hour steps. The
 * last test writes the alarm list to the preferences and reads it into a fresh AlarmManagement.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.TimeZone;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.wakeup.AlarmState;
import location.ErrorInfo;

/**
 * The next time of a repeating alarm as AlarmManagement hands it to the AlarmManager, and the
 * alarm list kept in the preferences. The default alarm's light starts 20 minutes before its
 * wake-up time, so a 07:00 alarm is scheduled at 06:40.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeupAlarmTest {
    private TimeZone savedZone;
    private Context context;
    private AlarmManagement management;
    private WakeupAlarm alarm;
    private AppSettings settings;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // The default zone is global to the JVM, so it is saved here and restored after each test;
        // without the fixed zone both the helpers and the scheduler would follow the host machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        context = RuntimeEnvironment.getApplication();
        management = new AlarmManagement();
        management.resetToDefault(context);
        alarm = management.alarmSettings.get(0);
        alarm.alarmActive = true;
        alarm.wakeUpHour = 7;
        alarm.wakeUpMinute = 0;
        // repeat from Monday 17 June 2024
        alarm.setStartDate(at(17, 12, 0));
        settings = new AppSettings(context);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** June 2024 in Berlin; the 17th is a Monday. */
    private static long at(int day, int hour, int minute) {
        // clear() drops the current time, then days are added to the 1st, so at(30 + 1, 6, 40)
        // rolls over to the 1st of July at 06:40.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JUNE, 1, hour, minute, 0);
        c.add(Calendar.DAY_OF_MONTH, day - 1);
        return c.getTimeInMillis();
    }

    private long scheduledAfter(long now) {
        // scheduleNext registers the alarm with the system AlarmManager, and the trigger time is
        // read from its Robolectric shadow.
        management.scheduleNext(context, now, alarm, false, settings, new AlarmState());
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return Shadows.shadowOf(manager).getNextScheduledAlarm().triggerAtTime;
    }

    /**
     * Adds the days to whatever weekdays the alarm already holds; it does not clear them first.
     */
    private void weekly(int interval, int... days) {
        alarm.repeatFrequency = "weekly";
        alarm.repeatInterval = interval;
        for (int day : days) {
            alarm.addWeekday(day);
        }
    }

    /** Berlin (UTC+2) to Tokyo (UTC+9), one hour a day, until the given day of June. */
    private void shiftToTokyoBy(int day) {
        alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_SHIFT;
        alarm.targetTimeZoneShift = "Asia/Tokyo";
        alarm.timeShiftMinutes = 60;
        alarm.useSleepHours = false;
        alarm.targetDateShiftYear = 2024;
        alarm.targetDateShiftMonth = Calendar.JUNE;
        alarm.targetDateShiftDay = day;
    }

    @Test
    public void weeklyAlarmGoesToTheNextChosenDaySkippedAndShifted() {
        weekly(1, Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY);
        // Wednesday 08:00: today's alarm is over, Friday's is next
        assertEquals(at(21, 6, 40), scheduledAfter(at(19, 8, 0)));
        // Wednesday 06:00: today's is still ahead
        assertEquals(at(19, 6, 40), scheduledAfter(at(19, 6, 0)));
        // Friday's alarm skipped: Monday's is next, across the week end
        settings.skipTimeStamp = at(21, 7, 30);
        // The skip stamp lies on Friday the 21st, so the next chosen day, Monday the 24th, is
        // scheduled; shiftMinutes then moves that same trigger from 06:40 to 06:50.
        assertEquals(at(24, 6, 40), scheduledAfter(at(19, 8, 0)));
        // and shifted 10 minutes later
        settings.shiftMinutes = 10;
        assertEquals(at(24, 6, 50), scheduledAfter(at(19, 8, 0)));
    }

    @Test
    public void everySecondWeekLeavesTheOtherWeekOut() {
        weekly(2, Calendar.MONDAY, Calendar.FRIDAY);
        // Counting weeks from the 17th, the weeks of the 17th and of the 1st of July ring; from
        // Wednesday the 19th, Friday the 21st is next.
        assertEquals(at(21, 6, 40), scheduledAfter(at(19, 8, 0)));
        // after Friday the week of 24 June is left out
        assertEquals(at(30 + 1, 6, 40), scheduledAfter(at(22, 8, 0)));
        assertEquals(at(30 + 1, 6, 40), scheduledAfter(at(26, 8, 0)));
    }

    @Test
    public void everyThirdDayCountsFromTheStartDate() {
        alarm.repeatFrequency = "daily";
        alarm.repeatInterval = 3;
        // 17, 20, 23 June ...
        assertEquals(at(20, 6, 40), scheduledAfter(at(19, 8, 0)));
        // From the start day itself at 08:00 its own 06:40 ring has passed, so the 20th is next.
        assertEquals(at(20, 6, 40), scheduledAfter(at(17, 8, 0)));
        assertEquals(at(23, 6, 40), scheduledAfter(at(20, 8, 0)));
        // before the start date the start day's alarm is next
        assertEquals(at(17, 6, 40), scheduledAfter(at(10, 8, 0)));
    }

    /** Summer time begins on 31 March 2024; that day has 23 hours. */
    private static long march(int day, int hour, int minute) {
        // Adding calendar days keeps the wall-clock time across the short day, so march(31 + 2, 6,
        // 40) is the 2nd of April at 06:40.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 1, hour, minute, 0);
        c.add(Calendar.DAY_OF_MONTH, day - 1);
        return c.getTimeInMillis();
    }

    @Test
    public void repeatCyclesKeepTheirDaysAcrossTheChangeToSummerTime() {
        alarm.setStartDate(march(18, 12, 0));
        alarm.repeatFrequency = "daily";
        alarm.repeatInterval = 3;
        // 18, 21, 24, 27, 30 March, 2, 5 April
        assertEquals(march(31 + 2, 6, 40), scheduledAfter(march(31 + 1, 8, 0)));
        assertEquals(march(31 + 5, 6, 40), scheduledAfter(march(31 + 2, 8, 0)));

        // every second week on Mondays and Fridays: 18/22 March, 1/5 April
        weekly(2, Calendar.MONDAY, Calendar.FRIDAY);
        // weekly() replaces frequency and interval but keeps the start date; from the 2nd of
        // April, Friday the 5th of that same week is next.
        assertEquals(march(31 + 5, 6, 40), scheduledAfter(march(31 + 2, 8, 0)));
    }

    @Test
    public void monthlyOn31stRingsOnTheLastDayOfAShortMonth() {
        alarm.repeatFrequency = "monthly";
        alarm.repeatInterval = 1;
        // Bit n-1 selects month day n, as 1 << 4 selects the 5th below; 1 << 30 is the 31st, which
        // June lacks, so its last day, the 30th, rings.
        alarm.repeatMonthDaysBits = 1 << 30;
        assertEquals(at(30, 6, 40), scheduledAfter(at(19, 8, 0)));
        // then 31 July
        assertEquals(at(30 + 31, 6, 40), scheduledAfter(at(30, 8, 0)));
    }

    /** A time-shift alarm repeating on the 5th: once the shift is over it rings on the 5th. */
    @Test
    public void monthlyTimeShiftAlarmMovesBackToItsEarlierMonthDay() {
        alarm.repeatFrequency = "monthly";
        alarm.repeatInterval = 1;
        alarm.repeatMonthDaysBits = 1 << 4;
        // shiftToTokyoBy(1) puts the target day before the test moment on the 19th, so no shifted
        // time applies.
        shiftToTokyoBy(1);
        assertEquals(at(30 + 5, 6, 40), scheduledAfter(at(19, 6, 0)));
    }

    /** Alarms at 07:00 and 09:00, at 07:30: a search for a forgotten alarm, one that rang up to
     * an hour ago, still finds the first. */
    @Test
    public void forgottenAlarmSearchFindsAnAlarmStillInItsWindow() {
        alarm.repeatFrequency = "daily";
        alarm.maxWakeUpMinutes = 60;
        // copy() gives the second alarm the same daily repeat and 60-minute window; only its hour
        // changes, to 9.
        WakeupAlarm later = alarm.copy();
        later.alarmActive = true;
        later.wakeUpHour = 9;
        management.alarmSettings.add(later);
        // At 07:30 the 07:00 alarm is 30 minutes into its 60-minute window, so with the flag true
        // index 0 is returned; with false the next alarm ahead, index 1, is returned.
        assertEquals(0, management.findNextAlarm(at(19, 7, 30), true, -1, 0));
        assertEquals(1, management.findNextAlarm(at(19, 7, 30), false, -1, 0));
    }

    /** Berlin (UTC+2) to Tokyo (UTC+9) by 28 June, one hour a day: 07:00, 06:00, ... 00:00. */
    @Test
    public void timeZoneShiftWakesAnHourEarlierEachDayUntilTheTarget() {
        alarm.repeatFrequency = "daily";
        shiftToTokyoBy(28);
        // Tokyo is 7 hours ahead of Berlin, and at 60 minutes a day that takes 7 steps.
        assertEquals(7, alarm.getShiftCount());
        // Counting back one hour a day from 00:00 on the 28th gives a 05:00 wake-up on the 23rd,
        // so the light starts at 04:40.
        assertEquals(at(23, 4, 40), scheduledAfter(at(22, 8, 0)));
        // The target day's 00:00 wake-up puts its light start at 23:40 the evening before.
        assertEquals(at(27, 23, 40), scheduledAfter(at(27, 8, 0)));
        // with sleep hours the bedtime 8 hours before the next wake-up comes first
        alarm.useSleepHours = true;
        // Bedtime 8 hours before 05:00 on the 23rd is 21:00 on the 22nd, and its trigger comes 20
        // minutes earlier, at 20:40.
        assertEquals(at(22, 20, 40), scheduledAfter(at(22, 8, 0)));
    }

    @Test
    public void alarmListSurvivesSaveAndLoad() {
        weekly(1, Calendar.TUESDAY, Calendar.SATURDAY);
        alarm.name = "Work";
        alarm.snoozeLengthMinutes = 9;
        alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNRISE;
        alarm.sunLocation = new ErrorInfo("Berlin");
        alarm.sunLocation.latitude = 52.52;
        alarm.sunLocation.longitude = 13.40;
        WakeupAlarm second = new WakeupAlarm();
        second.setDefaultsFromContext(context);
        second.wakeUpHour = 22;
        second.repeatFrequency = "daily";
        second.repeatInterval = 2;
        management.alarmSettings.add(second);

        SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The editor is committed synchronously, so the load below reads the saved list.
        management.save(editor);
        editor.commit();

        AlarmManagement loaded = new AlarmManagement();
        loaded.resetToDefault(context);
        loaded.load(prefs, context);
        assertEquals(2, loaded.alarmSettings.size());
        // toString serves as a whole-alarm comparison; coordinates are asserted separately with
        // delta 0, so they must survive the round trip unchanged.
        assertEquals(alarm.toString(), loaded.alarmSettings.get(0).toString());
        assertEquals(second.toString(), loaded.alarmSettings.get(1).toString());
        assertEquals(52.52, loaded.alarmSettings.get(0).sunLocation.latitude, 0.0);
        assertEquals(13.40, loaded.alarmSettings.get(0).sunLocation.longitude, 0.0);
    }
}
