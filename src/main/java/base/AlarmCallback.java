/*
 * Lets the caller adjust each newly built WakeupAlarm before it is used.
 */
package base;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;

/**
 * Receives a freshly built alarm to customise, one per preset.
 */
public interface AlarmCallback {
    void accept(WakeupAlarm alarm);
}
