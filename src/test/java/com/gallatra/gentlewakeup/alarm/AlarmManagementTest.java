/*
 * Checks alarm scheduling end to end through the real screens. Saving a time in the editor must
 * leave exactly one AlarmManager entry aimed at AlarmManagement, with WakeupActivity as the alarm
 * clock's show intent, matching prefs and a next-alarm notification; removing the alarm must undo
 * all of it. The second test fires the scheduled entry and checks that the main screen is started
 * for the wake-up and consumes the start flag. Both tests build their state through AlarmFlow and
 * rely on Robolectric giving each test a fresh application.
 */
package com.gallatra.gentlewakeup.alarm;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

import app.settings.SettingsHelper;
import app.wakeup.WakeupActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagementTest {

    static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /**
     * Returns the class name of the component a PendingIntent was built for, read from the
     * shadow's saved Intent.
     */
    static String target(android.app.PendingIntent p) {
        return Shadows.shadowOf(p).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void job1_savingAnAlarmSchedulesItAndRemovingTheLastCancelsIt() {
        AlarmEasyActivity editor = AlarmFlow.openAlarm(AlarmFlow.settingsFromMainScreen(), 0);
        AlarmFlow.setTime(editor, 7, 15);

        ShadowAlarmManager am = AlarmFlow.alarms();
        assertEquals(1, am.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(AlarmManagement.class.getName(), target(alarm.operation));
        assertEquals(WakeupActivity.class.getName(), target(alarm.showIntent));
        // The entry was set as an alarm clock, so its AlarmClockInfo must carry the same trigger
        // time.
        assertEquals(alarm.triggerAtTime, alarm.getAlarmClockInfo().getTriggerTime());
        long now = System.currentTimeMillis();
        // The next 07:15 always lies within a day, whatever the clock reads: at 08:00, for
        // example, it is 23 h 15 min ahead, under the 24 h bound.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600_000L);
        SharedPreferences prefs = SettingsHelper.getAppPreferences(RuntimeEnvironment.getApplication());
        assertEquals(alarm.triggerAtTime, prefs.getLong("wakeUpStartTime", 0));
        assertTrue(prefs.getBoolean("alarmActive_0", false));
        assertEquals(7, prefs.getInt("wakeUpHour_0", -1));
        // job 4: the next-alarm notification, which opens the main screen
        Notification next = notifications().getNotification(1);
        assertNotNull(next);
        assertEquals(WakeupActivity.class.getName(), target(next.contentIntent));

        AlarmFlow.remove(editor);
        assertEquals(0, am.getScheduledAlarms().size());
        assertNull(notifications().getNotification(1));
        // After the only alarm is removed, the stored index must be -1; the default 0 passed here
        // makes the check fail if the key was never written.
        assertEquals(-1, prefs.getInt("mAlarmSettingsIndex", 0));
    }

    @Test
    public void job2_firedAlarmLaunchesTheMainScreenForTheWakeup() {
        AlarmFlow.setTime(AlarmFlow.openAlarm(AlarmFlow.settingsFromMainScreen(), 0), 7, 15);
        Application app = RuntimeEnvironment.getApplication();
        // Drops the starts recorded during setup, so the next recorded start can only come from
        // the alarm firing.
        Shadows.shadowOf(app).clearNextStartedActivities();

        ShadowAlarmManager am = AlarmFlow.alarms();
        // Sends the entry's PendingIntent, the same one test 1 found aimed at AlarmManagement;
        // idling runs the work that delivery posts.
        am.fireAlarm(am.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("the alarm started no screen", started);
        assertEquals(WakeupActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("AlarmManStart", false));
        // NEW_TASK is needed because the start does not come from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // Builds the main screen from the very Intent the alarm started, with the extra true; the
        // default of true in the check below fails unless the screen set the extra to false or
        // removed it.
        WakeupActivity main = org.robolectric.Robolectric.buildActivity(WakeupActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // the main screen took the alarm start (and clears the flag so a later start does not repeat it)
        assertFalse(main.getIntent().getBooleanExtra("AlarmManStart", true));
    }
}
