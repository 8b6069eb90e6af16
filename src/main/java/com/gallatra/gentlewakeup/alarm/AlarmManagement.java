/*
 * Keeps the list of wake-up alarms and stores it in SharedPreferences under index-suffixed keys.
 * findNextAlarm picks the earliest active alarm, and scheduleNext or setAlarm register it with
 * AlarmManager as a broadcast aimed back at this class. When that broadcast arrives, onReceive
 * hands off to startAppWithWakeLock. The main alarm always uses request code 0, which is what
 * cancelMainAlarm removes.
 */
package com.gallatra.gentlewakeup.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import logging.AppLog;

public class AlarmManagement extends BroadcastReceiver implements Serializable {
    public ArrayList<WakeupAlarm> alarmSettings = new ArrayList<>();

    /**
     * Compares the snooze-adjusted next times of two alarms. With the forgotten-alarm check, each
     * alarm's reference time is moved back by its own maxWakeUpMinutes × 60000 ms; 30 minutes
     * moves it back by 1,800,000 ms.
     */
    public boolean isEarlier(long now, WakeupAlarm alarm1, int offsetMinutes1, WakeupAlarm earliest, int offsetMinutes2, boolean ischeckWithForgottenAlarm) {
        if (ischeckWithForgottenAlarm) {
            return alarm1.getSnoozedMillis(now - alarm1.maxWakeUpMinutes * 60000L, offsetMinutes1) < earliest.getSnoozedMillis(now - earliest.maxWakeUpMinutes * 60000L, offsetMinutes2);
        } else {
            return alarm1.getSnoozedMillis(now, offsetMinutes1) < earliest.getSnoozedMillis(now, offsetMinutes2);
        }
    }

    /**
     * Scans alarms in list order and keeps the earliest active one; the strict comparison keeps
     * the lower index on ties. The selected offset applies only to the alarm at
     * selectedAlarmIndex, both as candidate and as current earliest. Returns -1 when the list is
     * empty or no alarm is active.
     */
    public int findNextAlarm(long now, boolean ischeckWithForgottenAlarm, int selectedAlarmIndex, int selectedOffsetMinutes) {
        int nextAlarmIndex = -1;
        WakeupAlarm earliest = null;

        int index = 0;
        for (WakeupAlarm alarm: alarmSettings) {
            int offset1 = (index == selectedAlarmIndex) ? selectedOffsetMinutes : 0;

            int offset2 = (nextAlarmIndex == selectedAlarmIndex) ? selectedOffsetMinutes : 0;

            if (alarm.alarmActive && ((earliest == null) || isEarlier(now, alarm, offset1, earliest, offset2, ischeckWithForgottenAlarm))) {
                earliest = alarm;
                nextAlarmIndex = index;
            }
            index++;
        }
        return nextAlarmIndex;
    }

    public void load(SharedPreferences pref, Context c) {
        // The list is cleared only when a count was saved. Otherwise the existing entries, such as
        // the default from resetToDefault, are kept.
        if (pref.contains("numAlarmSettings")) {
            alarmSettings.clear();
        }
        int numAlarmSettings = pref.getInt("numAlarmSettings", 0);
        for (int i = 0; i < numAlarmSettings; i++) {
            WakeupAlarm settings = new WakeupAlarm();
            // Defaults are applied first so keys missing from preferences fall back to them. Keys
            // use suffixes "_0", "_1" and so on, matching save.
            settings.setDefaultsFromContext(c);
            settings.loadFromPreferences(pref, "_" + String.valueOf(i));
            alarmSettings.add(settings);
        }
    }

    /**
     * Returns a sorted copy, leaving alarmSettings in its order. The alarm objects themselves are
     * shared with the list.
     */
    public ArrayList<WakeupAlarm> getSortedAlarms() {
        ArrayList<WakeupAlarm> sorted = new ArrayList<>();
        for (WakeupAlarm a: alarmSettings) {
            sorted.add(a);
        }
        Collections.sort(sorted, new Comparator<WakeupAlarm>() {
            @Override
            public int compare(WakeupAlarm a1, WakeupAlarm a2) {
                // Sorts by hour × 100 + minute, so 6:30 becomes 630 and sorts before 7:05, which
                // becomes 705.
                return  (a1.wakeUpHour * 100 + a1.wakeUpMinute) - (a2.wakeUpHour * 100 + a2.wakeUpMinute);
            }
        });
        return sorted;
    }

    /**
     * Leaves exactly one alarm at 06:30 with context defaults.
     */
    public void resetToDefault(Context c) {
        alarmSettings.clear();
        WakeupAlarm def = new WakeupAlarm();
        def.setDefaultsFromContext(c);
        def.wakeUpHour = 6;
        def.wakeUpMinute = 30;
        alarmSettings.add(def);
    }

    /**
     * Writes the count and then each alarm under its index suffix. Keys for indexes at or above
     * the count are not removed, but load ignores them. The caller must apply or commit the
     * editor.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putInt("numAlarmSettings", alarmSettings.size());
        int index = 0;
        for (WakeupAlarm s: alarmSettings) {
            s.saveToPreferences(editor, "_" + String.valueOf(index));
            index++;
        }
    }

    public void scheduleNext(Context context, long now, WakeupAlarm alarm, boolean ischeckOffset, AppSettings settings, AlarmState state) {
        if (alarm.alarmActive) {
            // The reference time is the later of now and skipTimeStamp, with the global shift
            // minutes as snooze offset.
            long when = alarm.getSnoozedMillis(Math.max(now, settings.skipTimeStamp), settings.shiftMinutes);

            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(when);
            alarmTime.get(Calendar.DAY_OF_WEEK);
            // Always uses request code 0, so a new schedule replaces the main alarm that
            // cancelMainAlarm cancels.
            setAlarm(context, 0, when);

            if (ischeckOffset) {
                SettingsHelper.notifyNextAlarm(context, settings, state);
            }
        }
    }

    /**
     * Registers the alarm through setAlarmClock on Lollipop and later, with WakeupActivity as the
     * tap target, and through an exact RTC_WAKEUP alarm before that. It then logs the scheduled
     * day and time.
     */
    public void setAlarm(Context context, int index, long when) {
        Intent intent = new Intent(context, AlarmManagement.class);

        PendingIntent pending = PendingIntent.getBroadcast(context, index, intent, SettingsHelper.addNoLimitsFlag(0));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setAlarmClock(context, when, pending);
        } else {
            setExactAlarm(context, when, pending);
        }
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(when);
        int dayOfWeek = alarmTime.get(Calendar.DAY_OF_WEEK);

        AppLog.logger.log("alarm", "addAlarm: Alarm id " + index + " scheduled for android dayOfWeek: " + dayOfWeek + " "
                + alarmTime.get(Calendar.HOUR_OF_DAY) +":"+
                alarmTime.get(Calendar.MINUTE) +":"+
                alarmTime.get(Calendar.SECOND) +"."+
                alarmTime.get(Calendar.MILLISECOND));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setExactAlarm(Context context, long when, PendingIntent pending) {
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE))
                .setExact(AlarmManager.RTC_WAKEUP, when, pending);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAlarmClock(Context context, long when, PendingIntent pending) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, WakeupActivity.class), SettingsHelper.addNoLimitsFlag(0));
        AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(when, showIntent);
        manager.setAlarmClock(alarmInfo, pending);
    }

    /**
     * Rebuilds the same intent and request code to find the pending alarm. FLAG_NO_CREATE yields
     * null when none exists, and then nothing is cancelled.
     */
    public void cancelAlarm(Context context, int index) {
        Intent intent = new Intent(context, AlarmManagement.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, index, intent, SettingsHelper.addNoLimitsFlag(PendingIntent.FLAG_NO_CREATE));

        if (pending != null) {
            Calendar.getInstance();
            manager.cancel(pending);
            AppLog.logger.log("alarm", "cancelAlarm: Alarm id " + index + " removed for android");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){
        Log.d("AlarmManagement", "onReceive started");
        // All wake-up work is handed to startAppWithWakeLock with this instance.
        SettingsHelper.startAppWithWakeLock(context, this);
        Log.d("AlarmManagement", "onReceive: end of onReceive");
    }

    public void cancelMainAlarm(Context c) {
        cancelAlarm(c, 0);
    }

}
