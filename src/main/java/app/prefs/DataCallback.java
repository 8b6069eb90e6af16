/*
 * Callback that delivers a WeatherSettings object through its single method onData.
 */
package app.prefs;

import app.weather.WeatherSettings;

public interface DataCallback {
    void onData(WeatherSettings weatherSettings);
}
