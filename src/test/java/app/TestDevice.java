package app;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the sticky battery broadcast that the system always holds and that the main screen
 * reads; Robolectric starts without one. On the charger the main screen's buttons act at once
 * (on battery they first pass the ad wrapper).
 */
public final class TestDevice {

    public static void battery(boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        if (charging) {
            battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }
}
