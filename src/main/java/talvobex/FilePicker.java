/*
 * Turns a location request into a single callback. detect checks or asks for the location
 * permission; locate chooses between a recent last known fix and a fresh single update raced
 * against a timeout; report copies the caller's place with the found coordinates. Every path ends
 * in report, which answers once with a place or null unless the activity is finishing. The
 * listener and the timeout share a one-element flag on the main thread, so whichever runs first
 * wins.
 */
package talvobex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.theme.ThemeSettings;

import com.gallatra.weatherproof.R;

import location.CitySelectionCallback;
import location.ErrorInfo;
import logging.AppLog;
import permissions.PermissionCallback;

/**
 * Finds where the device is, from the network or GPS location provider, and reports it as a place
 * to a CitySelectionCallback: found with its coordinates, or null when it cannot be detected.
 */
public class FilePicker {
    /**
     * Request code sent with the permission request; the inline callback that handles the answer
     * does not check it.
     */
    static final int PERMISSION_REQUEST_CODE = 77;
    /**
     * A last known location younger than this is used without waiting for a new fix.
     */
    static final long MAX_AGE_MILLIS = 30 * 60 * 1000;
    /**
     * A fresh fix is awaited for at most 30 * 1000 = 30,000 ms; MAX_AGE_MILLIS is 30 * 60 * 1000 =
     * 1,800,000 ms, or 30 minutes.
     */
    static final long TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Both permissions are requested, and hasPermission accepts either, so a coarse-only grant
     * still allows detection.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports a copy of place (its name kept, or "your location" when empty) with the detected
     * coordinates. Without the location permission it is asked for through permissionHost when
     * askPermission is set. In the background only a last known location is used; otherwise a new
     * fix is awaited for up to 30 seconds when the last one is old or missing.
     */
    public void detect(final CitySelectionCallback callback, final Activity activity, final Context context,
                       ThemeSettings permissionHost, final ErrorInfo place, boolean askPermission, final boolean background) {
        if (hasPermission(context)) {
            locate(callback, activity, context, place, background);
        } else if (askPermission && permissionHost != null) {
            permissionHost.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE, new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Re-checks the permission instead of reading grantResults, so a grant of
                    // either permission counts.
                    if (hasPermission(context)) {
                        locate(callback, activity, context, place, background);
                    } else {
                        report(callback, activity, context, place, null);
                    }
                }
            });
        } else {
            // Without permission and without asking for it, the callback hears of failure at once.
            report(callback, activity, context, place, null);
        }
    }

    void locate(final CitySelectionCallback callback, final Activity activity, final Context context,
                final ErrorInfo place, boolean background) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            report(callback, activity, context, place, null);
            return;
        }
        final Location last = lastKnownLocation(manager);
        // Example: a fix 10 minutes old (600,000 ms) is under the limit and is used at once, while
        // one 45 minutes old triggers a new request. In the background even a null last fix is
        // reported, which means failure.
        if (background || (last != null && System.currentTimeMillis() - last.getTime() < MAX_AGE_MILLIS)) {
            report(callback, activity, context, place, last);
            return;
        }
        String provider = null;
        // The network provider is preferred over GPS when both are enabled.
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            // With neither provider enabled, the last fix, old or null, is the answer.
            report(callback, activity, context, place, last);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the listener and the timeout, both on the main looper, share
        // and flip the same flag; the first to run reports and the other returns.
        final boolean[] done = new boolean[1];
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                // Stops further updates before reporting.
                manager.removeUpdates(this);
                report(callback, activity, context, place, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A refused or unknown provider falls back to the last fix, and no timeout is posted.
            AppLog.logger.log("location", "requestSingleUpdate failed: " + e.getMessage());
            report(callback, activity, context, place, last);
            return;
        }
        // Without a new fix in time the last known location, even an old one, is used.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                // Cancels the pending request so the provider stops working on a fix that will no
                // longer be used.
                manager.removeUpdates(listener);
                report(callback, activity, context, place, last);
            }
        }, TIMEOUT_MILLIS);
    }

    static Location lastKnownLocation(LocationManager manager) {
        Location best = null;
        // Only enabled providers are asked; the newest fix by time wins, and null means none of
        // them had one.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // A provider that denies access is logged and skipped, without ending the search.
                AppLog.logger.log("location", "getLastKnownLocation denied for " + provider);
            }
        }
        return best;
    }

    /**
     * Nothing is reported to an activity that is closing.
     */
    static void report(CitySelectionCallback callback, Activity activity, Context context, ErrorInfo place, Location location) {
        // A null callback or a finishing activity gets nothing; a null activity is not checked.
        if (callback == null || (activity != null && activity.isFinishing())) {
            return;
        }
        if (location == null) {
            callback.onLocationSelected(null, false, false);
            return;
        }
        // The caller's place is copied, never changed; without a place the name starts empty and
        // becomes the your_location string.
        ErrorInfo result = place != null ? place.copy() : new ErrorInfo("");
        if (result.name == null || result.name.isEmpty()) {
            result.name = context.getString(R.string.your_location);
        }
        result.latitude = location.getLatitude();
        result.longitude = location.getLongitude();
        result.time = location.getTime();
        // A null provider is stored as empty, which toLocation later turns into "city".
        result.provider = location.getProvider() == null ? "" : location.getProvider();
        // fromCityList is always false here, since the place was detected.
        callback.onLocationSelected(result, true, false);
    }
}
