/*
 * Callback that delivers an AlarmConfig through its single method onInAppInfo.
 */
package app.prefs;

import alarm.AlarmConfig;

public interface InAppInfoCallback {
    void onInAppInfo(AlarmConfig alarmConfig);
}
