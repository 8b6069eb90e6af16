/*
 * Tests SettingsHelper's sun formula and what rests on it. The pure calls are checked in decimal
 * UTC hours against known times for Berlin and against polar day and night at Tromsø; the alarm
 * tests run AlarmManagement.scheduleNext for a sunrise alarm and read the time it registered from
 * the shadow AlarmManager. The two summary tests parse a "Sunrise / Sunset" text, from the
 * night-mode settings screen opened through the main activity or straight from buildSunTimesText,
 * and check that its midpoint is the local solar noon. The default zone is set per test and
 * restored after.
 */
package app.settings;

import app.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.Intent;
import android.preference.Preference;

import com.gallatra.gentlewakeup.SettingsStuff.NightModeSettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.TimeZone;

import app.prefs.AppSettings;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;
import location.ErrorInfo;

/**
 * Sun rise and set times: the formula in SettingsHelper and the sunrise alarm that rests on it.
 */
@RunWith(RobolectricTestRunner.class)
public class SunTimeTest {
    /**
     * Put back after each test so the Berlin, Oslo or Kolkata default set here does not reach
     * other tests.
     */
    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Uses Berlin wall-clock fields whatever the default zone is; clear() zeroes milliseconds so
     * results can be compared exactly.
     */
    private static long berlin(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /** Berlin, 21 June (day 173): sunrise 02:43 UTC, sunset 19:33 UTC (published tables). */
    @Test
    public void berlinMidsummerSunriseAndSunsetInUtcHours() {
        // Arguments are day of year, latitude, longitude, rising or setting and the horizon angle;
        // the result is decimal UTC hours, e.g. 02:43 is 2 + 43/60 ≈ 2.717, with five minutes
        // tolerance.
        double rise = SettingsHelper.calculateSunTime(173, 52.52, 13.40, true, SettingsHelper.sunriseAngle);
        double set = SettingsHelper.calculateSunTime(173, 52.52, 13.40, false, SettingsHelper.sunriseAngle);
        assertEquals(2.0 + 43 / 60.0, rise, 5 / 60.0);
        assertEquals(19.0 + 33 / 60.0, set, 5 / 60.0);
        // 21 December (day 355): sunrise 07:16 UTC, sunset 14:54 UTC
        assertEquals(7.0 + 16 / 60.0, SettingsHelper.calculateSunTime(355, 52.52, 13.40, true, SettingsHelper.sunriseAngle), 5 / 60.0);
        assertEquals(14.0 + 54 / 60.0, SettingsHelper.calculateSunTime(355, 52.52, 13.40, false, SettingsHelper.sunriseAngle), 5 / 60.0);
    }

    /** Tromsø (69.65 N): midnight sun in June and polar night in December have no sun time. */
    @Test
    public void polarDayAndNightHaveNoSunTime() {
        // At both solstices the angle there gives an offset isValidOffset rejects, and
        // calculateSunTime then returns 0.0 instead of a time.
        assertFalse(SettingsHelper.isValidOffset(SettingsHelper.calculateSunAngle(173, 69.65, SettingsHelper.sunriseAngle)));
        assertFalse(SettingsHelper.isValidOffset(SettingsHelper.calculateSunAngle(355, 69.65, SettingsHelper.sunriseAngle)));
        assertEquals(0.0, SettingsHelper.calculateSunTime(173, 69.65, 18.96, true, SettingsHelper.sunriseAngle), 0.0);
        assertEquals(0.0, SettingsHelper.calculateSunTime(355, 69.65, 18.96, false, SettingsHelper.sunriseAngle), 0.0);
        // at the March equinox the sun rises there too
        assertTrue(SettingsHelper.isValidOffset(SettingsHelper.calculateSunAngle(80, 69.65, SettingsHelper.sunriseAngle)));
    }

    /** A sunrise alarm is scheduled at the local sunrise, its light starting 20 minutes before. */
    @Test
    public void sunriseAlarmIsScheduledAtLocalSunriseLessTheLightLead() {
        // The first default alarm is made active and set to follow the sunrise at Berlin's
        // coordinates.
        Context context = RuntimeEnvironment.getApplication();
        AlarmManagement management = new AlarmManagement();
        management.resetToDefault(context);
        WakeupAlarm alarm = management.alarmSettings.get(0);
        alarm.alarmActive = true;
        alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNRISE;
        alarm.sunLocation = new ErrorInfo("Berlin");
        alarm.sunLocation.latitude = 52.52;
        alarm.sunLocation.longitude = 13.40;

        // At noon on 20 June that day's sunrise has passed, so the next is 21 June: 02:43 UTC is
        // 04:43 CEST, less the 20-minute light lead is 04:23, within five minutes.
        long now = berlin(2024, Calendar.JUNE, 20, 12, 0);
        management.scheduleNext(context, now, alarm, false, new AppSettings(context), new AlarmState());

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = Shadows.shadowOf(manager).getNextScheduledAlarm().triggerAtTime;
        // sunrise on 21 June is 04:43 CEST; the light starts 20 minutes earlier
        long expected = berlin(2024, Calendar.JUNE, 21, 4, 23);
        assertEquals(expected, when, 5 * 60000L);
    }

    /** In the polar night there is no sunrise: the alarm keeps its own wake-up time. */
    @Test
    public void sunriseAlarmInPolarNightKeepsItsSetTime() {
        // Oslo and Berlin are both UTC+1 in December, so berlin() instants are also local clock
        // time at Tromsø here.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        Context context = RuntimeEnvironment.getApplication();
        AlarmManagement management = new AlarmManagement();
        management.resetToDefault(context);
        WakeupAlarm alarm = management.alarmSettings.get(0);
        alarm.alarmActive = true;
        alarm.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNRISE;
        alarm.sunLocation = new ErrorInfo("Tromsø");
        alarm.sunLocation.latitude = 69.65;
        alarm.sunLocation.longitude = 18.96;

        // No sunrise on 21 December at Tromsø, so the alarm falls back to its set time and the
        // assertion is exact.
        long now = berlin(2024, Calendar.DECEMBER, 20, 12, 0);
        management.scheduleNext(context, now, alarm, false, new AppSettings(context), new AlarmState());

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // the default alarm wakes at 06:30; its light starts at 06:10
        assertEquals(berlin(2024, Calendar.DECEMBER, 21, 6, 10),
                Shadows.shadowOf(manager).getNextScheduledAlarm().triggerAtTime);
    }

    /** The night clock settings show today's sunrise and sunset for the chosen place. */
    @Test
    public void nightClockSettingsShowTodaysSunTimesForTheChosenPlace() {
        Context context = RuntimeEnvironment.getApplication();
        // Saved to the app preferences so both the main activity and the settings screen read this
        // place.
        AppSettings stored = nightClockAt(context, "Berlin", 52.52, 13.40);
        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(context).edit();
        stored.save(editor);
        editor.commit();
        // On the charger the main screen acts at once rather than through the ad wrapper, so
        // openSettings starts the settings activity directly.
        TestDevice.battery(true);

        WakeupActivity main = Robolectric.buildActivity(WakeupActivity.class).setup().get();
        // Idling after each step runs the work it posted before the next step reads the result.
        ShadowLooper.idleMainLooper();
        main.openSettings(0, NightModeSettingsActivity.class, stored.nightModeFeature);
        ShadowLooper.idleMainLooper();
        // Building the settings activity from the intent openSettings started gives it the same
        // extras the app would pass.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        NightModeSettingsActivity screen = Robolectric.buildActivity(NightModeSettingsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // The "exterior_window" preference in the fragment at android.R.id.content shows the sun
        // times as its summary.
        Preference window = ((android.preference.PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("exterior_window");
        assertSolarNoonBetweenSunTimes(String.valueOf(window.getSummary()), 13.40);
    }

    /** India's clocks are 5:30 ahead of UTC: Delhi's sun times keep the half hour. */
    @Test
    public void sunTimesInAHalfHourZoneKeepTheHalfHour() {
        // Kolkata is UTC+5:30: solar noon at 77.21 E is 12 − 77.21/15 + 5.5 ≈ 12.35, about 12:21;
        // an offset cut to whole hours would shift the midpoint by 30 minutes, past the 20-minute
        // tolerance.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = nightClockAt(context, "Delhi", 28.61, 77.21);
        assertSolarNoonBetweenSunTimes(SettingsHelper.buildSunTimesText(context, settings), 77.21);
    }

    /** 24-hour clock settings whose night clock follows the sun at the given place. */
    private static AppSettings nightClockAt(Context context, String name, double latitude, double longitude) {
        // 24-hour format, because the summary pattern below expects two-digit 24-hour times.
        AppSettings settings = new AppSettings(context);
        settings.use24HourFormat = true;
        settings.extraSettings.nightModeSchedule = new ErrorInfo(name);
        settings.extraSettings.nightModeSchedule.latitude = latitude;
        settings.extraSettings.nightModeSchedule.longitude = longitude;
        return settings;
    }

    private static void assertSolarNoonBetweenSunTimes(String summary, double longitude) {
        // A 12-hour text with AM/PM does not match, and the summary is put in the failure message.
        Matcher m = Pattern.compile("Sunrise: (\\d\\d):(\\d\\d)\\nSunset: (\\d\\d):(\\d\\d)").matcher(summary);
        assertTrue(summary, m.find());
        double rise = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) / 60.0;
        double set = Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(4)) / 60.0;
        // whatever today is: a day lasts 7 h 40 (Berlin's shortest) to 16 h 50 (its longest), and
        // its midpoint is the local solar noon, 12:00 UTC less longitude / 15 hours, give or take
        // 17 minutes
        assertTrue(summary, set - rise > 7.6 && set - rise < 16.9);
        // Offset at this moment in hours, daylight saving included, e.g. 2.0 in Berlin summer,
        // where noon is 12 − 13.40/15 + 2 ≈ 13.11, about 13:06.
        double zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        assertEquals(summary, 12.0 - longitude / 15.0 + zone, (rise + set) / 2, 20 / 60.0);
    }
}
