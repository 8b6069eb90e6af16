/*
 * Wraps the activity and its preferences in an Action, so the check can be handed on and run later
 * by whoever holds the Action. run only delegates to SettingsHelper.clearProVersionFirstCheck.
 */
package app.wakeup;

import android.app.Activity;
import android.content.SharedPreferences;

import app.settings.SettingsHelper;
import app.util.Action;

/**
 * Runs the settings check that the main screen makes once its settings are loaded: the one-time
 * check after the Pro version went free.
 */
public class SettingsRunnable implements Action {
    private final Activity activity;
    private final SharedPreferences prefs;

    public SettingsRunnable(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        SettingsHelper.clearProVersionFirstCheck(activity, prefs);
    }
}
