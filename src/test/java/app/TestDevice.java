/*
 * Sets up device state for Robolectric tests: battery sends the sticky battery broadcast in the
 * charging or on-battery form, and tap delivers a down and up touch at a view's centre through the
 * activity. tap then advances the main looper so the click that follows the pressed state runs
 * before the caller checks results.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Test helper: the sticky battery broadcast that the system always holds and that the main screen
 * reads; Robolectric starts without one. On the charger the main screen's buttons act at once
 * (on battery they first pass the ad wrapper). And a finger's tap on the screen.
 */
public final class TestDevice {

    /**
     * Level 80 of scale 100 is 80 %; charging adds the charging status and AC plug, otherwise
     * neither extra is present. A sticky broadcast is returned to later receivers of this action,
     * so it must be sent before the screen reads it.
     */
    public static void battery(boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        if (charging) {
            battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** A finger taps the screen where view lies (hidden or not): down and up go to the activity's window. */
    public static void tap(Activity activity, View view) {
        // Window coordinates, the same frame the activity's touch dispatch uses; a 100 × 40 view
        // at (20, 300) is tapped at (70, 320).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share down time t; the up carries an event time 50 ms later.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a list row's click follows its pressed state
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
