/*
 * The object is both the location callback and the fetcher's listener, so the steps chain through
 * it. fetch stores the collaborators, then either waits for the detected place in
 * onLocationSelected or calls load directly. load records the place and starts the fetcher, which
 * answers in onForecastLoaded. That method stores the result, forwards it to the listener and
 * finally marks the sub-show ready through the adapter.
 */
package app.weather2;

import android.content.Context;

import app.prefs.AppSettings;
import app.show.BaseForecastAdapter;
import app.weather.WeatherSettings;

import location.CitySelectionCallback;
import location.ErrorInfo;
import talvobex.FilePicker;

/**
 * One load of the forecast for the weather pages: the place it is for (error), the forecast and
 * what failed. fetch finds the place, loads the forecast through the fetcher, hands the result to
 * the listener and then tells the sub-show it is ready.
 */
public class ForecastSnapshot implements ForecastListener, CitySelectionCallback {
    public static final String DEMO_LOCATION = "Hawaii (Demo)";

    public boolean locationFailed;
    public boolean forecastFailed;
    /**
     * The place the forecast is for.
     */
    public ErrorInfo error;
    public WeatherFetcher fetcher;
    public WeatherForecast forecast;

    ForecastListener listener;
    BaseForecastAdapter adapter;
    Context context;
    boolean forceNetwork;

    /**
     * The place is the device's location when location is on and permitted, otherwise the selected
     * saved place; with none saved, the demo place while the demo is on, else the location fails.
     */
    public void fetch(AppSettings appSettings, ForecastListener listener, FilePicker picker, WeatherFetcher fetcher,
                      BaseForecastAdapter adapter, Context context, boolean forceNetwork) {
        // These are stored before any lookup because onLocationSelected and onForecastLoaded use
        // them, and they may be called from within this method.
        this.listener = listener;
        this.fetcher = fetcher;
        this.adapter = adapter;
        this.context = context;
        this.forceNetwork = forceNetwork;

        WeatherSettings region = appSettings.regionSettings;
        // The result arrives later in onLocationSelected; returning here means nothing loads until
        // then.
        if (region.locationLiveUpdate && FilePicker.hasPermission(context)) {
            picker.detect(this, adapter.activity, context, adapter.theme, new ErrorInfo(""), false, true);
            return;
        }
        ErrorInfo place = appSettings.feedbackSettings.getCurrentLocation();
        if (place == null) {
            if (!region.demoEnabled) {
                // No saved place and the demo was already shown: nothing to load.
                onLocationSelected(null, false, false);
                return;
            }
            // The demo place is built fresh with fixed coordinates and DEMO_LOCATION as its name.
            place = demoLocation();
        }
        load(place);
    }

    static ErrorInfo demoLocation() {
        ErrorInfo demo = new ErrorInfo(DEMO_LOCATION);
        demo.latitude = 21.3;
        demo.longitude = -157.86;
        return demo;
    }

    void load(ErrorInfo place) {
        // error is set before the fetcher starts, so it names the place while loading and also
        // when the fetcher answers at once.
        error = place;
        fetcher.load(place, this, context, forceNetwork);
    }

    /**
     * The detected place; null when it could not be detected.
     */
    @Override
    public void onLocationSelected(ErrorInfo location, boolean found, boolean fromCityList) {
        // A null place marks locationFailed and still reports an empty result, so the listener and
        // adapter are always called.
        if (location == null) {
            locationFailed = true;
            onForecastLoaded(null, false);
        } else {
            load(location);
        }
    }

    @Override
    public void onForecastLoaded(WeatherForecast forecast, boolean failed) {
        this.forecast = forecast;
        // Examples: if locationFailed is set, forecastFailed stays false. A found place with
        // failed true and a cached forecast gives true. failed false with a null forecast also
        // gives true.
        forecastFailed = !locationFailed && (failed || forecast == null);
        if (listener != null) {
            listener.onForecastLoaded(forecast, failed);
        }
        // The adapter is told last, so the sub-show counts as ready only after the listener has
        // the forecast.
        if (adapter != null) {
            adapter.notifyInitFinished();
        }
    }
}
