/*
 * Carries the settings screens' shared state across activities as Serializable intent extras and
 * across recreation through a Bundle. Intents carry appSettings, fullscreenSettings and inAppInfo;
 * alarmManagement is saved only in bundles and is otherwise rebuilt from stored preferences.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import app.settings.SettingsHelper;
import app.wakeup.AlarmState;

import app.util.LaunchOptions;

public class SettingsState {
    public AppSettings appSettings;
    public AlarmState fullscreenSettings;
    public LaunchOptions inAppInfo;
    public AlarmManagement alarmManagement;

    public void loadFromIntent(Intent data, Context context) {
        // A missing extra leaves the matching field null.
        appSettings = (AppSettings) data.getSerializableExtra("appSettings");
        fullscreenSettings = (AlarmState) data.getSerializableExtra("fullscreenSettings");
        // Intents do not carry alarmManagement, so it is reset to defaults and then overlaid with
        // the values stored in preferences.
        alarmManagement = new AlarmManagement();
        alarmManagement.resetToDefault(context);
        alarmManagement.load(SettingsHelper.getAppPreferences(context), context);
        inAppInfo = (LaunchOptions) data.getSerializableExtra("inAppInfo");
    }

    public void restoreFromBundle(Bundle state) {
        appSettings = (AppSettings) state.getSerializable("appSettings");
        // The bundle key is "mAlarmManagement", not the field name, and it must match
        // saveToBundle.
        alarmManagement = (AlarmManagement) state.getSerializable("mAlarmManagement");
        fullscreenSettings = (AlarmState) state.getSerializable("fullscreenSettings");
        inAppInfo = (LaunchOptions) state.getSerializable("inAppInfo");
    }

    public void saveToIntent(Intent intent){
        intent.putExtra("appSettings", appSettings);
        intent.putExtra("fullscreenSettings", fullscreenSettings);
        intent.putExtra("inAppInfo", inAppInfo);
    }

    public void saveToBundle(Bundle outState){
        outState.putSerializable("appSettings", appSettings);
        outState.putSerializable("mAlarmManagement", alarmManagement);
        outState.putSerializable("fullscreenSettings", fullscreenSettings);
        outState.putSerializable("inAppInfo", inAppInfo);
    }
}
