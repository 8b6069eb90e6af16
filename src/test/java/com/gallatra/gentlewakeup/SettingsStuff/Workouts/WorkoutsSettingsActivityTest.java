/*
 * Tests the workout reminder settings reached through the workout page, the settings hub and then
 * the workout settings screen. It turns the reminder switch on and off, sets the reminder time and
 * chooses weekdays, and after each change checks the alarm scheduled for WorkoutReminder and what
 * is stored in AppSettings. The helpers call the preference change listeners directly and idle
 * through WorkoutJobsTest, so scheduling is finished before each assertion.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Arrays;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.Workout.WorkoutJobsTest;
import com.gallatra.gentlewakeup.Workout.WorkoutReminder;
import com.gallatra.weatherproof.R;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsSettingsActivityTest {

    @Before
    public void phone() {
        // Each test starts on the charging phone that WorkoutJobsTest sets up.
        new WorkoutJobsTest().chargingPhone();
    }

    /**
     * Rows are found in the PreferenceFragment that fills android.R.id.content. A missing key
     * gives null.
     */
    static Preference pref(Activity screen, String key) {
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    static void tap(Activity screen, String key) {
        // The click goes through the fragment's PreferenceScreen, just as a tap on the row would.
        pref(screen, key).performClick(((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen());
        WorkoutJobsTest.idle();
    }

    static void change(Preference p, Object value) {
        // change calls the row's change listener with the new value, so any scheduling the
        // listener does runs as it would after a user edit.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        WorkoutJobsTest.idle();
    }

    /**
     * Returns the first alarm whose PendingIntent targets WorkoutReminder, or null when no
     * reminder is scheduled.
     */
    static ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Alarms for other receivers are skipped by comparing the class name of the saved intent's
        // component.
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms())
            if (WorkoutReminder.class.getName().equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    @Test
    public void reminderSwitchTimeAndWeekdaysRescheduleTheReminder() {
        // The route is workout page → settings icon → hub → workoutSettings row. Each screen is
        // built from the intent the previous one started with request code 0.
        WakeupShow page = WorkoutJobsTest.openWorkoutPage();
        page.findViewById(R.id.settingsImage).performClick();
        WorkoutJobsTest.idle();
        Intent hubIntent = WorkoutJobsTest.started(page, AppSettingsActivity.class, 0).intent;
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class, hubIntent).setup().get();
        WorkoutJobsTest.idle();
        tap(hub, "workoutSettings");
        Intent intent = WorkoutJobsTest.started(hub, WorkoutsSettingsActivity.class, 0).intent;
        WorkoutsSettingsActivity screen = Robolectric.buildActivity(WorkoutsSettingsActivity.class, intent).setup().get();
        WorkoutJobsTest.idle();

        // With the reminder off there is no alarm, and the time row is disabled.
        assertNull(reminderAlarm());
        assertFalse(pref(screen, "workoutRemindTime").isEnabled());
        // Turning the switch on schedules an alarm that repeats every day and enables the time
        // row.
        change(pref(screen, "remindTraining"), true);
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(pref(screen, "workoutRemindTime").isEnabled());

        // Tapping the time row opens a TimePickerDialog. 6:45 is set on it and confirmed.
        tap(screen, "workoutRemindTime");
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        WorkoutJobsTest.idle();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminderAlarm().triggerAtTime);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The trigger must be at 6:45 and in the future, so a time already past today falls on a
        // later day.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // The weekday row takes a set of keys, here Monday and Friday.
        change(pref(screen, "workoutRemindWeekdays"), new HashSet<>(Arrays.asList("repeatMondays", "repeatFridays")));
        // A fresh AppSettings loaded from preferences shows that the switch, the hour and the days
        // were all stored, not only held on the screen.
        AppSettings stored = new AppSettings(screen);
        stored.load(SettingsHelper.getAppPreferences(screen));
        assertTrue(stored.workoutSettings.remindTraining);
        assertEquals(6, stored.workoutSettings.remindHour);
        assertTrue(stored.workoutSettings.isRepeatDay(Calendar.MONDAY));
        // Tuesday was not in the chosen set, so it is not a repeat day.
        assertFalse(stored.workoutSettings.isRepeatDay(Calendar.TUESDAY));

        // Turning the switch off cancels the alarm.
        change(pref(screen, "remindTraining"), false);
        assertNull(reminderAlarm());
    }
}
