package app.prefs;

import app.alarm.AlarmConfig;

/**
 * Receives an AlarmConfig carrying the in-app information.
 */
public interface InAppInfoCallback {
    void onInAppInfo(AlarmConfig alarmConfig);
}
