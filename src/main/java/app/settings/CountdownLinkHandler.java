/*
 * Handles the dynamic link that started the app. onSuccess ignores anything whose path lacks
 * "shared-countdown" and lets SettingsHelper.parseCountdownLink fill a new Countdown from the
 * link. On success it inserts the countdown at index 0, saves all settings and only then runs the
 * callback.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.countdown.Countdown;
import app.prefs.AppSettings;
import app.util.Action;
import logging.AppLog;

/**
 * Opens a shared countdown link the app was started with: a valid link adds the countdown in
 * front of the list, saves the settings and then runs the callback. Other links, an invalid
 * countdown link or no link at all leave the settings unchanged.
 */
public class CountdownLinkHandler implements OnSuccessListener<PendingDynamicLinkData> {
    final Context context;
    final AppSettings appSettings;
    final Action callback;
    final Activity host;

    public CountdownLinkHandler(Context context, AppSettings appSettings, Action callback, Activity host) {
        this.context = context;
        this.appSettings = appSettings;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public void onSuccess(PendingDynamicLinkData data) {
        // A missing link data object is treated like a link without a path.
        Uri link = data != null ? data.getLink() : null;
        if (link == null || link.getPath() == null || !link.getPath().contains("shared-countdown")) {
            return;
        }
        AppLog.instance.log("", "getDynamicLink: " + link);
        // An empty countdown for parseCountdownLink to fill; it is dropped unless parsing returns
        // true.
        Countdown countdown = new Countdown("");
        // The host shows the dialogs parseCountdownLink may open for a rejected link.
        if (SettingsHelper.parseCountdownLink(host, 0, countdown, link, false)) {
            appSettings.proSettings.countdowns.add(0, countdown);
            // Saved before the callback runs, so the callback finds the new countdown already
            // stored.
            SettingsHelper.saveSettings(context, appSettings);
            if (callback != null) {
                callback.run();
            }
        }
    }
}
