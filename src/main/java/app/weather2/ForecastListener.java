/*
 * ForecastSnapshot implements this: it receives the fetcher's result and also passes it on to its
 * own listener.
 */
package app.weather2;

/**
 * Receives the result of a forecast load. forecast is null when none could be had; failed is set
 * when the server could not be reached, even if a cached forecast is handed over.
 */
public interface ForecastListener {
    void onForecastLoaded(WeatherForecast forecast, boolean failed);
}
