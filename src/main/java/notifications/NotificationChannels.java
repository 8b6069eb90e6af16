/*
 * Registers the notification channels for ids 2, 3 and 5 at once, each named
 * "com.example.weatherproof" followed by the number, for example "com.example.weatherproof3".
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Creates the app's notification channels up front. They match the channels that
 * SettingsHelper.buildNotification creates on first use: one per notification id,
 * "com.example.weatherproof" + id, with the id as importance.
 */
public final class NotificationChannels {
    /**
     * 2: next alarm and workout reminder, 3: missed alarm, 5: overlay permission.
     */
    static final int[] NOTIFICATION_IDS = {2, 3, 5};

    private NotificationChannels() {
    }

    public static void create(Context context) {
        // Channels exist only from Build.VERSION_CODES.O (API 26); on older versions there is
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (int id : NOTIFICATION_IDS) {
            // Because the importance is the id, 2 gives IMPORTANCE_LOW and 3 gives
            // IMPORTANCE_DEFAULT; a later call with the same channel id does not create a second
            // channel.
            manager.createNotificationChannel(
                    new NotificationChannel("com.example.weatherproof" + id, "com.example.weatherproof", id));
        }
    }
}
