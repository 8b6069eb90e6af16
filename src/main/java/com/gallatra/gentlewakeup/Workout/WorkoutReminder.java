/*
 * Schedules and delivers a daily training reminder. updateSchedule sets a repeating wake-up alarm
 * that broadcasts to this receiver, or cancels it when reminders are off. onReceive reloads the
 * settings and posts a notification on the chosen weekdays unless a workout was already logged
 * today. cancelNotification removes that notification; the alarm's request code 1 and the
 * notification id 4 tie these methods together.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import logging.AppLog;

import app.wakeup.WakeupActivity;

import app.prefs.AppSettings;

public class WorkoutReminder extends BroadcastReceiver implements Serializable {
    /**
     * A BroadcastReceiver needs a public no-argument constructor so the system can create it when
     * the alarm fires.
     */
    public WorkoutReminder() {
    }

    public static void updateSchedule(AppSettings settings, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (settings.workoutSettings.remindTraining) {
            PendingIntent alarmIntent;
            Intent intent = new Intent(context, WorkoutReminder.class);
            // Request code 1 with the same intent always yields the same PendingIntent, and
            // FLAG_UPDATE_CURRENT updates it, so calling this again replaces the existing alarm
            // instead of adding a second one.
            alarmIntent = PendingIntent.getBroadcast(context, 1, intent, SettingsHelper.addNoLimitsFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            long time = settings.workoutSettings.getRemindTimeMillis();
            // reminder time already passed today: start tomorrow
            if (System.currentTimeMillis() > time) {
                // For example, with a 07:00 reminder and the clock at 09:30, the first trigger
                // moves to 07:00 tomorrow.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                cal.add(Calendar.DATE, 1);
                time = cal.getTimeInMillis();
            }
            // Repeats every 24 hours from the first trigger; RTC_WAKEUP wakes the device for it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, TimeUnit.DAYS.toMillis(1), alarmIntent);
            AppLog.instance.log("workout", "addRepeating");
        } else {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
            // cancelled if no reminder was ever scheduled.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, WorkoutReminder.class),
                    SettingsHelper.addNoLimitsFlag(PendingIntent.FLAG_NO_CREATE));
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                AppLog.instance.log("workout", "cancelRepeating");
            }
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        AppLog.instance.log("notify", "osNotifyCancelTraining");
        // Id 4 is the same id showNotification posts under.
        mNotificationManager.cancel(4);
    }

    public static void showNotification(Context context) {
        // Builds the notification and issues it.
        NotificationManager notifyManager =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = SettingsHelper.buildNotification(context,
                context.getString(R.string.remind_training),
                2, notifyManager,
                WakeupActivity.class);
        AppLog.instance.log("notify", "osNotifyTraining");
        // Auto cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.workout_smallicon);

        if (notifyManager != null) notifyManager.notify(4, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Workout", "onReceive started");
        // The receiver runs with no screen open, so it builds its own AppSettings from the stored
        // preferences and loads the workout store, which hasWorkedOutToday needs.
        SharedPreferences preferences = SettingsHelper.getAppPreferences(context);
        AppSettings settings = new AppSettings(context);
        settings.load(preferences);
        settings.workoutSettings.loadStore(context);
        Calendar cal = Calendar.getInstance();
        // The alarm fires every day. The weekday filter is applied here, and remindTraining is
        // rechecked in case the setting changed after scheduling.
        if (settings.workoutSettings.remindTraining && settings.workoutSettings.isRepeatDay(cal.get(Calendar.DAY_OF_WEEK))) {
            // No reminder is shown once a workout is already recorded for today.
            if (!settings.workoutSettings.hasWorkedOutToday()) {
                showNotification(context);
            }
        }
        Log.d("Workout", "onReceive: end of onReceive");
    }
}
