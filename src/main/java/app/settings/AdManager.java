/*
 * Stands in for ads with calls that do nothing, so screens can make the same ad calls whether or
 * not ads exist. Callers learn from preInitialize that ads are unavailable. Any action they route
 * through showInterstitial still runs, so flows that wait for an ad go on.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import app.util.Action;

/**
 * The app's ad wrapper. No ad SDK is part of this build, so it shows no ad: it never reports
 * itself ready for ads and runs any action it is handed at once.
 */
public class AdManager {
    /**
     * Set once preInitialize has run, so callers do not prepare ads again.
     */
    public boolean ready;
    /**
     * True only when an ad SDK has been initialised, which never happens here.
     */
    public boolean initialized;

    /**
     * Returns whether ads can be shown; always false, so callers add no banner and do not
     * resume ads.
     */
    public boolean preInitialize(Activity activity, SharedPreferences prefs, boolean paused) {
        ready = true;
        return false;
    }

    /**
     * An empty view that takes no space, for a container that asks for a banner anyway.
     */
    public View createBanner(Context context, WindowManager windowManager) {
        View banner = new View(context);
        banner.setVisibility(View.GONE);
        return banner;
    }

    /**
     * The lifecycle and banner hooks below are empty, so they may be called in any order and any
     * number of times.
     */
    public void onResume() {
    }

    public void reloadInterstitial(boolean adsAllowed) {
    }

    /**
     * There is no interstitial to show, so the action runs at once.
     */
    public void showInterstitial(boolean adsAllowed, Action action) {
        // The action runs synchronously on the caller's thread before this returns; a null action
        // is skipped.
        if (action != null)
            action.run();
    }

    public void enableAds() {
    }

    public void disableAds() {
    }

    public void pauseBanner() {
    }

    public void resumeBanner() {
    }

    public void destroyBanner() {
    }

    /**
     * No ad SDK collects consent, so nothing is stored that could be revoked.
     */
    public static void revokeConsent(Activity activity) {
    }
}
