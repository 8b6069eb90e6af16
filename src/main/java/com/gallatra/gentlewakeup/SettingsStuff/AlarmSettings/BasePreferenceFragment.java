/*
 * Gives alarm settings fragments short aliases for their alarm holder and settings state, and a
 * helper that opens another screen with both written into its intent and routes the answer back
 * into onActivityResult.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Intent;

import app.launch.ActivityLauncher;
import app.prefs.SettingsState;

import base.AlarmSettingsHolder;

/**
 * Base of the alarm fragments that call the edited alarm holder and the settings state prefs.
 * Both name the same objects as settings and settingsState, so the host loads them as for any
 * AlarmSettingsFragment.
 */
public abstract class BasePreferenceFragment extends AlarmSettingsFragment {

    /**
     * The alarm being edited: the same holder as settings.
     */
    public final AlarmSettingsHolder holder = settings;

    /**
     * The same state as settingsState.
     */
    public final SettingsState prefs = settingsState;

    /**
     * Opens cls with the state and the alarm holder in its intent. The launcher brings the result
     * back, and it is handed to onActivityResult under requestCode.
     */
    public void launchForResult(ActivityLauncher launcher, SettingsState state, AlarmSettingsHolder alarmHolder, int requestCode, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // Both objects are written into the intent before launching, so the opened screen can read
        // them from its launching intent.
        state.saveToIntent(intent);
        alarmHolder.saveToIntent(intent);
        // The lambda keeps requestCode, so onActivityResult can tell the results of different
        // launches apart.
        launcher.launchForResult(intent, (resultCode, data) -> onActivityResult(requestCode, resultCode, data));
    }
}
