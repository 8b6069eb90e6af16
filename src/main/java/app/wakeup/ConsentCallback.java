/*
 * Acts as the BooleanCallback of the late-alarm notice. onValue either shows the battery
 * optimisation dialog through SettingsHelper, or goes straight to activity.runAndClearCallback. On
 * both paths the pending action runs exactly once, after whatever dialog is shown.
 */
package app.wakeup;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.BooleanCallback;
import app.settings.SettingsHelper;

/**
 * Continues checkPermissionThen once the late-alarm notice is closed. After the notice the user
 * is offered the battery optimisation exemption, the usual cause of late alarms, unless that
 * offer was ignored before. The activity's pending action runs when that dialog is closed, or at
 * once when no dialog is needed.
 */
public class ConsentCallback implements BooleanCallback {
    private final WakeupActivity activity;
    private final Context context;
    private final SharedPreferences prefs;

    public ConsentCallback(WakeupActivity activity, Context context, SharedPreferences prefs) {
        this.activity = activity;
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void onValue(boolean noticeShown) {
        // Both conditions are needed. If the notice was not shown, or batteryOptMenuIgnored is set
        // (it counts as false when absent), the action runs at once.
        if (noticeShown && !prefs.getBoolean("batteryOptMenuIgnored", false)) {
            SettingsHelper.showBatteryOptimizationDialog(context, new BooleanCallback() {
                @Override
                public void onValue(boolean dialogShown) {
                    // The pending action runs whatever dialogShown says, so it never waits forever
                    // after the dialog.
                    activity.runAndClearCallback();
                }
            });
        } else {
            activity.runAndClearCallback();
        }
    }
}
