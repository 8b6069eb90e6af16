/*
 * Restores alarm state when the app receives a system broadcast. It runs migrations, loads
 * settings and the alarm list, and works out the next alarm, refreshing the workout reminder
 * schedule on non-Play builds. After a boot or package update it reschedules the pending alarm,
 * starts the wake-up at once, or recomputes the schedule. After a timezone change it only
 * recomputes the schedule.
 */
package com.gallatra.gentlewakeup.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.gallatra.gentlewakeup.Workout.WorkoutReminder;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.wakeup.AlarmState;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AutoStart", "intentAction " + intent.getAction());
        String bootCompleteAction;
        // With direct boot enabled on Android N or later, the locked-boot broadcast is the
        // expected boot action; the plain boot action is still accepted below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && SettingsHelper.isDirectBootEnabled(SettingsHelper.getAppPreferences(context))) {
            bootCompleteAction = Intent.ACTION_LOCKED_BOOT_COMPLETED;
        } else {
            bootCompleteAction = Intent.ACTION_BOOT_COMPLETED;
        }
        SettingsHelper.runMigrations(context);

        SharedPreferences settings = SettingsHelper.getAppPreferences(context);
        AppSettings appSettings = new AppSettings(context);
        appSettings.load(settings);

        AlarmState schedule = new AlarmState();
        AlarmManagement alarmManagement = new AlarmManagement();

        // Resetting before loading keeps a single 06:30 alarm when no count was ever saved.
        alarmManagement.resetToDefault(context);
        alarmManagement.load(settings, context);
        SettingsHelper.loadNextAlarmSettings(context, alarmManagement, schedule, appSettings);

        if (!SettingsHelper.isGooglePlayBuild()) {
            WorkoutReminder.updateSchedule(appSettings, context);
        }

        Log.d("AutoStart", "bootCompleteAction " + bootCompleteAction);
        boolean isPackageReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
        if (bootCompleteAction.equals(intent.getAction()) ||
                Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                isPackageReplaced) {

            if (SettingsHelper.hasSchedule(schedule)) {
                long now = System.currentTimeMillis();
                // A schedule that has not expired is simply re-registered. An expired one starts
                // the wake-up now if hasElapsedSince is false, and otherwise the schedule is
                // recomputed.
                if (!SettingsHelper.isExpired(now, schedule)) {
                    alarmManagement.scheduleNext(context, now, schedule.alarm, appSettings.osNotification, appSettings, schedule);
                    SettingsHelper.notifyWidgets(context);
                } else {
                    if (SettingsHelper.isExpired(now, schedule) && !SettingsHelper.hasElapsedSince(now, schedule)) {
                        SettingsHelper.startAppWithWakeLock(context, this);
                    } else {
                        SettingsHelper.updateAlarmSchedule(context, true, true, alarmManagement, appSettings, schedule, false, false);
                    }
                }
                SettingsHelper.notifyOverlayPermission(context);
            }
            if (isPackageReplaced) {
                // Only after a package update are dynamic features migrated.
                SettingsHelper.migrateDynamicFeatures(context, alarmManagement, schedule, appSettings, false, true);
            }
        } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.d("AutoStart", "ACTION_TIMEZONE_CHANGED");
            // A timezone change recomputes the alarm schedule without the boot-time checks.
            SettingsHelper.updateAlarmSchedule(context, true, false, alarmManagement, appSettings, schedule, true, false);
        }
    }
}
