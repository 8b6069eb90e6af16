/*
 * Holds one named place with its coordinates, time and provider. It can copy itself, convert to an
 * android Location, and store itself in SharedPreferences under five keys that share a suffix, so
 * several places can coexist under different suffixes.
 */
package location;

import android.content.SharedPreferences;
import android.location.Location;

import java.io.Serializable;

/**
 * A place picked by the user or detected by GPS: a name with its coordinates, when it was found
 * and by which provider. It is stored in the preferences under keys that end with the given key,
 * e.g. "locationLatitude" + key.
 */
public class ErrorInfo implements Serializable {
    public String name;
    public double latitude;
    public double longitude;
    /**
     * When the place was found, in epoch milliseconds; 0 when unknown.
     */
    public long time;
    /**
     * Where the place came from: a location provider such as "gps" or "network", or "city" for
     * one picked from the city list.
     */
    public String provider = "";

    public ErrorInfo(String name) {
        this.name = name;
    }

    /**
     * The stored place, or null when nothing was stored under this key.
     */
    public static ErrorInfo load(SharedPreferences prefs, String key) {
        // Only the display name key decides whether a place exists; if a coordinate key is then
        // missing, it reads as 0.0.
        if (!prefs.contains("locationDisplayName" + key)) {
            return null;
        }
        ErrorInfo info = new ErrorInfo(prefs.getString("locationDisplayName" + key, ""));
        // SharedPreferences has no double type, so each coordinate is kept as its raw 64-bit
        // pattern and round-trips exactly.
        info.latitude = Double.longBitsToDouble(prefs.getLong("locationLatitude" + key, 0));
        info.longitude = Double.longBitsToDouble(prefs.getLong("locationLongitude" + key, 0));
        info.time = prefs.getLong("locationTime" + key, 0);
        info.provider = prefs.getString("locationProvider" + key, "");
        return info;
    }

    /**
     * Writes only to the editor; the caller commits or applies it.
     */
    public void save(SharedPreferences.Editor editor, String key) {
        editor.putString("locationDisplayName" + key, name);
        // Must stay the inverse of the longBitsToDouble calls in load.
        editor.putLong("locationLatitude" + key, Double.doubleToRawLongBits(latitude));
        editor.putLong("locationLongitude" + key, Double.doubleToRawLongBits(longitude));
        editor.putLong("locationTime" + key, time);
        editor.putString("locationProvider" + key, provider);
    }

    public ErrorInfo copy() {
        // Field-by-field copy; the strings are immutable, so the copy can be changed without
        // touching this place.
        ErrorInfo result = new ErrorInfo(name);
        result.latitude = latitude;
        result.longitude = longitude;
        result.time = time;
        result.provider = provider;
        return result;
    }

    public Location toLocation() {
        // An empty or null provider is reported as "city", and a time of 0 stays 0.
        Location location = new Location(provider == null || provider.isEmpty() ? "city" : provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }
}
