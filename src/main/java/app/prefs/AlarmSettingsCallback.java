/*
 * Callback that hands over an AlarmConfig together with a WakeupAlarm.
 */
package app.prefs;

import alarm.AlarmConfig;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;

public interface AlarmSettingsCallback {
    void onAlarmSettings(AlarmConfig alarmConfig, WakeupAlarm alarm);
}
