/*
 * Tests the daily workout reminder. The workout settings screen is opened with the extras
 * AlarmFlow builds for it, and clicking its remindTraining preference schedules or cancels a
 * repeating AlarmManager alarm. That alarm is then fired through Robolectric's shadow to check
 * notification 4. reminderAlarm() picks the reminder out of all scheduled alarms by its
 * PendingIntent's target component, so other alarms do not interfere. The weekday test unticks
 * today in the multi-select dialog before firing.
 */
package com.gallatra.gentlewakeup.Workout;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.MultiSelectListPreference;
import android.app.AlertDialog;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowDialog;
import java.util.Calendar;

import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.gentlewakeup.alarm.AlarmFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import app.wakeup.WakeupActivity;

@RunWith(RobolectricTestRunner.class)
public class WorkoutReminderTest {

    /** The workout settings screen, opened with the settings the hub hands on. */
    static PreferenceFragment openWorkoutSettings() {
        // The screen receives the same extras as the settings Intent that AlarmFlow builds from
        // the main screen.
        Intent settings = AlarmFlow.settingsFromMainScreen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutsSettingsActivity.class).putExtras(settings);
        WorkoutsSettingsActivity screen = Robolectric.buildActivity(WorkoutsSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen.settingsFragment;
    }

    static void tapReminderSwitch(PreferenceFragment f) {
        // Each click toggles the switch: the first test shows one click setting the alarm and a
        // second one cancelling it.
        f.findPreference("remindTraining").performClick(f.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    static ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        // Returns the first scheduled alarm whose saved Intent targets WorkoutReminder, or null
        // when there is none.
        for (ShadowAlarmManager.ScheduledAlarm a : AlarmFlow.alarms().getScheduledAlarms()) {
            if (WorkoutReminder.class.getName().equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void job5_reminderSwitchSetsAndCancelsTheDailyAlarm() {
        PreferenceFragment f = openWorkoutSettings();
        assertNull(reminderAlarm());

        tapReminderSwitch(f);
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertNotNull("switching the reminder on set no alarm", alarm);
        // The reminder wakes the device, repeats every 86400000 ms, and first triggers after now
        // but no more than one day ahead.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(24 * 3600_000L, alarm.interval);
        long now = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600_000L);

        tapReminderSwitch(f);
        assertNull("switching the reminder off left its alarm", reminderAlarm());
    }

    @Test
    public void job5_reminderOnADayWithoutWorkoutPostsNotification4() {
        tapReminderSwitch(openWorkoutSettings());
        // Fires the reminder through the shadow and drains the looper so the receiver's work is
        // done before the notification is checked.
        AlarmFlow.alarms().fireAlarm(reminderAlarm());
        ShadowLooper.idleMainLooper();

        ShadowNotificationManager nm = Shadows.shadowOf(
                (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        Notification reminder = nm.getNotification(4);
        assertNotNull("no workout reminder", reminder);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.gallatra.weatherproof.R.string.remind_training),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification text is the remind_training string, and tapping it opens the main
        // screen.
        assertEquals(WakeupActivity.class.getName(),
                Shadows.shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noReminderOnADayTheUserUnticked() {
        PreferenceFragment f = openWorkoutSettings();
        tapReminderSwitch(f);
        // untick today in the reminder days
        MultiSelectListPreference days = (MultiSelectListPreference) f.findPreference("workoutRemindWeekdays");
        days.performClick(f.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] keys = {"repeatSundays", "repeatMondays", "repeatTuesdays", "repeatWednesdays", "repeatThursdays",
                "repeatFridays", "repeatSaturdays"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes keys; for
        // example, Wednesday's 4 gives repeatWednesdays.
        String today = keys[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        int position = days.findIndexOfValue(today);
        // Clicking today's position in the dialog's list toggles it off, and the positive button
        // commits the change to the preference.
        dialog.getListView().performItemClick(null, position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(days.getValues().contains(today));

        AlarmFlow.alarms().fireAlarm(reminderAlarm());
        ShadowLooper.idleMainLooper();
        ShadowNotificationManager nm = Shadows.shadowOf(
                (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Fired on an unticked day, the reminder posts no notification 4.
        assertNull(nm.getNotification(4));
    }
}
