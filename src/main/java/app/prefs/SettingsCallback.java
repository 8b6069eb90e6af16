/*
 * Callback that delivers a NightModeSettings value through its single method onSettings.
 */
package app.prefs;

import com.gallatra.gentlewakeup.SettingsStuff.NightModeSettings;

public interface SettingsCallback {
    void onSettings(NightModeSettings setting);
}
