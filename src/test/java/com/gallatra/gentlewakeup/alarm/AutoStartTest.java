/*
 * Checks that the app restores or reports alarms after the system has forgotten them.
 * saveAlarmAndReboot saves 07:15 through the editor, notes the trigger time, cancels every
 * scheduled entry and clears recorded starts. Each test then sends a system broadcast and reads
 * what it left behind: the shadow AlarmManager, recorded activity starts, notifications and app
 * prefs. Tests that rewrite wakeUpTime and wakeUpStartTime in prefs decide whether the broadcast
 * finds an alarm that is due now or one whose window already ended.
 */
package com.gallatra.gentlewakeup.alarm;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import app.settings.SettingsHelper;
import app.wakeup.WakeupActivity;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    /** Saves an alarm at 07:15 through the editor, then forgets all alarms as a reboot does. */
    static long saveAlarmAndReboot() {
        AlarmFlow.setTime(AlarmFlow.openAlarm(AlarmFlow.settingsFromMainScreen(), 0), 7, 15);
        // The trigger is read before cancelling, so a restored alarm can be compared with the
        // original.
        long trigger = AlarmFlow.alarms().peekNextScheduledAlarm().triggerAtTime;
        android.app.AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        // Cancels through the real AlarmManager so the shadow drops each entry, leaving nothing
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm a : AlarmFlow.alarms().getScheduledAlarms()) {
            manager.cancel(a.operation);
        }
        // Without this, starts recorded during setup would be taken for ones caused by the
        // broadcast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return trigger;
    }

    static void broadcast(String action) {
        // Idling delivers the broadcast to registered receivers and runs their work before the
        // caller checks results.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void job3_bootRestoresTheSavedAlarm() {
        long trigger = saveAlarmAndReboot();
        assertEquals(0, AlarmFlow.alarms().getScheduledAlarms().size());

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        ShadowAlarmManager.ScheduledAlarm alarm = AlarmFlow.alarms().peekNextScheduledAlarm();
        assertNotNull("boot did not reschedule the alarm", alarm);
        // The restored entry must land on the very same instant as the saved one.
        assertEquals(trigger, alarm.triggerAtTime);
        assertEquals(AlarmManagement.class.getName(), Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // job 4: the overlay-permission notice is for builds outside Google Play only; this build is a Play build
        assertTrue(SettingsHelper.isGooglePlayBuild());
        assertNull(notifications().getNotification(3));
    }

    @Test
    public void job3_lockedBootPackageReplacedAndTimeZoneChangeAlsoReschedule() {
        // Each round calls saveAlarmAndReboot again, so every action starts from an empty
        // schedule; the action name is the assertion message, which shows which broadcast failed.
        for (String action : new String[] {Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            long trigger = saveAlarmAndReboot();
            broadcast(action);
            ShadowAlarmManager.ScheduledAlarm alarm = AlarmFlow.alarms().peekNextScheduledAlarm();
            assertNotNull(action + " did not reschedule", alarm);
            assertEquals(action, trigger, alarm.triggerAtTime);
        }
    }

    @Test
    public void job3_alarmDueAtBootLaunchesTheMainScreen() {
        saveAlarmAndReboot();
        // the phone was off when the wake-up window began: it started a minute ago
        long now = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the boot broadcast reads these values.
        SettingsHelper.getAppPreferences(app).edit().putLong("wakeUpTime", now - 60_000).putLong("wakeUpStartTime", now).commit();

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("a due alarm did not start the main screen", started);
        assertEquals(WakeupActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("AlarmManStart", false));
    }

    @Test
    public void job4_oneTimeAlarmMissedWhileOffIsReportedAndSwitchedOff() {
        saveAlarmAndReboot();
        // the whole wake-up window passed while the phone was off
        long dayAgo = System.currentTimeMillis() - 24 * 3600_000L;
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SettingsHelper.getAppPreferences(app);
        // With now at T, the start is T−24 h and wakeUpTime is T−24 h−20 min, both in the past.
        prefs.edit().putLong("wakeUpTime", dayAgo - 20 * 60_000).putLong("wakeUpStartTime", dayAgo).commit();

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // A missed alarm must start no screen; instead it is reported in notification id 2, which
        // opens the main screen.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        Notification missed = notifications().getNotification(2);
        assertNotNull("no missed-alarm notification", missed);
        assertEquals(app.getString(com.gallatra.weatherproof.R.string.missed_alarm),
                missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(WakeupActivity.class.getName(),
                Shadows.shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
        // a one-time alarm that has passed is switched off, so nothing is scheduled any more
        assertNull(AlarmFlow.alarms().peekNextScheduledAlarm());
        assertFalse(prefs.getBoolean("alarmActive_0", true));
    }
}
