/*
 * Pager adapter that requests a forecast, keeps the latest usable result and turns it into a fixed
 * list of page fragments. requestForecast starts a fetch on a new pending snapshot, and the fetch
 * reports back through onForecastLoaded. That method decides whether pending replaces current,
 * shows errors, counts pages, builds every page at once and then adjusts clothing icon flags
 * across them. getCount and getItem only serve the pages built by the last load, and createPage,
 * computePageCount and formatTime all require current to be set; onInit starts the first request.
 */
package talvobex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.weatherproof.R;

import app.fragment.ForecastSettings;
import logging.AppLog;
import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.show.BaseForecastAdapter;
import app.show.ShowListener;
import app.theme.ThemeSettings;
import app.weather2.ForecastListener;
import app.weather2.ForecastRequest;
import app.weather2.ForecastSnapshot;
import app.weather2.WeatherAlert;
import app.weather2.WeatherForecast;

import java.util.ArrayList;
import java.util.Locale;

// pager adapter that builds one forecast page per entry
public class WeatherPagerAdapter extends BaseForecastAdapter implements ForecastListener
{
    /**
     * Passed with the preferences to WeatherFetcher.signingKey on each request; because it is
     * static, every instance shares it.
     */
    private static String signingKeyBase64 = "YOUR_SIGNING_KEY_BASE64";

    /**
     * current is the snapshot that pages are built from; pending is the one created by the latest
     * requestForecast, and onForecastLoaded reads whichever snapshot pending holds when it runs.
     */
    ForecastSnapshot current;
    ForecastSnapshot pending;
    View mainFrame;
    /**
     * Null until the first onForecastLoaded, and rebuilt whole on each later one.
     */
    ArrayList<Fragment> pages;
    int pageCount;

    FilePicker cache = new FilePicker();
    boolean compactMode;

    public WeatherPagerAdapter(FragmentManager fm, boolean compact)
    {
        super(fm);
        compactMode = compact;
    }

    @Override
    public void onForecastLoaded(WeatherForecast weatherForecastNew, boolean failed)
    {
        // A failed reload keeps the previous snapshot and its forecast on screen, copying over
        // only forecastFailed. The very first result is taken even if it failed, so current is set
        // from here on.
        if( current != null )
        {
            if( pending.locationFailed || pending.forecastFailed )
            {
                // keep the old forecast, only take over the failure flag
                current.forecastFailed = pending.forecastFailed;
            }
            else
            {
                current = pending;
            }
        }
        else
        {
            current = pending;
        }

        // Location failure takes precedence over forecast failure for the error text, and the
        // status text set in requestForecast is cleared either way.
        if( pending.locationFailed )
        {
            showListener.setErrorText(context.getString(R.string.could_not_detect));
        }
        else if( pending.forecastFailed )
        {
            showListener.setErrorText(context.getString(R.string.could_not_retrieve_forecast));
        }

        showListener.setStatusText(null);

        // This tests current, which may still be the older snapshot after a failed reload; apply
        // writes the preference asynchronously.
        if( current.error != null && "Hawaii (Demo)".equalsIgnoreCase(current.error.name) )
        {
            // demo location was shown - turn the demo off and save the setting
            appSettings.regionSettings.demoEnabled = false;
            SharedPreferences.Editor prefs = SettingsHelper.getAppPreferences(context).edit();
            appSettings.regionSettings.save(prefs);
            prefs.apply();
        }

        // Needs current.error to be non-null. The branch renames the location by locale and sets
        // units for US and DE locales only. It turns off live location, so isLocationEnabled
        // returns false and no location page is added, and then edits the new forecast for one of
        // four cases.
        if( weatherForecastNew != null && SettingsHelper.debugMode )
        {
            // insert demo data
            current.error.name = context.getString(R.string.capital_city_of_language_country);
            if( Locale.getDefault().getLanguage().equalsIgnoreCase("en") && !Locale.getDefault().getCountry().equalsIgnoreCase("us") )
                current.error.name = "Rome";
            if( Locale.getDefault().getCountry().equalsIgnoreCase("us"))
            {
                appSettings.regionSettings.setTemperatureUnit("fahrenheit");
                appSettings.regionSettings.setWindUnit("mph");
                appSettings.regionSettings.setRainUnit("inch");
            }
            else if( Locale.getDefault().getCountry().compareToIgnoreCase("DE") == 0 )
            {
                appSettings.regionSettings.setTemperatureUnit("celsius");
                appSettings.regionSettings.setWindUnit("kmh");
            }
            appSettings.regionSettings.locationLiveUpdate = false;

            forecastSettings.rowHeight = 100000;

            // rotate 4 cases: afternoon rain, morning snow, evening with hurricane warning, hot day
            if( sequenceIndex == 0 )
            {
                weatherForecastNew.timeOfDay = WeatherForecast.DayPeriod.AfterNoon;
                weatherForecastNew.periods[0].tempMax = 30;
                weatherForecastNew.periods[0].tempMin = 28;
                weatherForecastNew.periods[0].condition = "rain";
                weatherForecastNew.periods[0].precipIntensity = 3;
                weatherForecastNew.periods[0].apparentMax = 27;
                weatherForecastNew.periods[0].apparentMin = 24;
                weatherForecastNew.periods[0].humidity = 0;
                weatherForecastNew.periods[0].uvIndexMax = 0;
                weatherForecastNew.periods[0].windSpeed = 0;
                weatherForecastNew.periods[0].windGust = 0;
            }
            else if( sequenceIndex == 1 )
            {
                // Only this case switches to the daily view, so it edits daily[0] instead of
                // periods[0].
                forecastSettings.viewType = 1;
                weatherForecastNew.timeOfDay = WeatherForecast.DayPeriod.Morning;
                weatherForecastNew.daily[0].tempMax = -1;
                weatherForecastNew.daily[0].tempMin = -5;
                weatherForecastNew.daily[0].condition = "snow";
                weatherForecastNew.daily[0].precipIntensity = 8;
                weatherForecastNew.daily[0].apparentMax = -4;
                weatherForecastNew.daily[0].apparentMin = -9;
                weatherForecastNew.daily[0].humidity = 0;
                weatherForecastNew.daily[0].windSpeed = 0;
                weatherForecastNew.daily[0].windGust = 0;
                weatherForecastNew.daily[0].uvIndexMax = 0;
            }
            else if( sequenceIndex == 2 )
            {
                weatherForecastNew.timeOfDay = WeatherForecast.DayPeriod.Evening;
                weatherForecastNew.alerts = new WeatherAlert[1];
                weatherForecastNew.alerts[0] = new WeatherAlert();
                weatherForecastNew.alerts[0].title = context.getString(R.string.hurricane_warning);
                weatherForecastNew.periods[0].tempMax = 14;
                weatherForecastNew.periods[0].tempMin = 8;
                weatherForecastNew.periods[0].condition = "cloudy";
                weatherForecastNew.periods[0].precipIntensity = 8;
                weatherForecastNew.periods[0].apparentMax = 10;
                weatherForecastNew.periods[0].apparentMin = 4;
                weatherForecastNew.periods[0].humidity = 0;
                weatherForecastNew.periods[0].windSpeed = 20;
                weatherForecastNew.periods[0].windGust = 20;
                weatherForecastNew.periods[0].uvIndexMax = 0;

            }
            else if( sequenceIndex == 3 )
            {
                // Unlike the other cases, this one leaves timeOfDay as delivered.
                weatherForecastNew.periods[0].tempMax = 28;
                weatherForecastNew.periods[0].tempMin = 23;
                weatherForecastNew.periods[0].condition = "partly-cloudy-day";
                weatherForecastNew.periods[0].apparentMax = 35;
                weatherForecastNew.periods[0].apparentMin = 26;
                weatherForecastNew.periods[0].humidity = 0;
                weatherForecastNew.periods[0].uvIndexMax = 6;
                weatherForecastNew.periods[0].windSpeed = 0;
                weatherForecastNew.periods[0].windGust = 0;
            }
            // sequenceIndex is static, so the rotation 0, 1, 2, 3, 0 carries on across adapter
            // instances, one step per debug load.
            sequenceIndex = (sequenceIndex + 1) % 4;

            // Hides the status and navigation bars; the sticky immersive flag lets them reappear
            // briefly on a swipe.
            activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }

        // update page count
        pageCount = computePageCount();

        // All fragments are created here, before the pager asks for any, because the clothing pass
        // below needs every page's flags.
        pages = new ArrayList<>();
        // hasRain is set if any page shows icons 9 and 15 together; hasAllDryIcons is set only if
        // page 0 shows neither.
        boolean hasRain = false, hasAllDryIcons = false;

        for( int i = 0; i < pageCount; i++ )
        {
            TalvoBexFragment fragment = (TalvoBexFragment)createPage(i);
            pages.add(fragment);
            // flags refers to the fragment's own array, so the swaps below change what that page
            // shows.
            boolean[] flags = fragment.iconSet.visible;
            if( flags[9] && flags[15] )
                hasRain = true;
            if( i == 0 && !flags[9] && !flags[15] )
                hasAllDryIcons = true;
        }
        // clothSettings is indexed by forecastSettings.activityIndex, so that index must be in range.
        if( appSettings.regionSettings.clothSettings[forecastSettings.activityIndex].optimizeShortLong )
        {
            // noRain equals !hasRain || hasAllDryIcons. With rain on page 2 and page 0 showing
            // icon 9 it is false, but if page 0 shows neither 9 nor 15 it is true despite the
            // rain.
            boolean noRain = !(hasRain && !hasAllDryIcons);
            for( int i = 0; i < pageCount; i++ )
            {
                boolean[] flags = ((TalvoBexFragment)pages.get(i)).iconSet.visible;
                // The two swaps test opposite values of noRain, so each page changes at most once:
                // 8 and 15 become 9 and 14 when dry, and 9 and 14 become 8 and 15 otherwise.
                if( flags[15] && flags[8] && noRain )
                {
                    flags[8] = false;
                    flags[15] = false;
                    flags[9] = true;
                    flags[14] = true;
                }
                if( flags[14] && flags[9] && !noRain )
                {
                    flags[9] = false;
                    flags[14] = false;
                    flags[8] = true;
                    flags[15] = true;
                }
            }
        }
    }

    @Override
    public int getCount()
    {
        // singlePage caps the pager at one page when at least one page exists.
        if( forecastSettings.singlePage && pageCount > 0 )
            return 1;
        // pageCount is 0 before the first load, so the pager shows nothing until then.
        return pageCount;
    }

    @Override
    public void onInit(SharedPreferences preferences, Activity activity, Context context, ThemeSettings theme, AppSettings appSettings, ShowListener showListener, ForecastSettings forecastSettings)
    {
        super.onInit(preferences, activity, context, theme, appSettings, showListener, forecastSettings);

        AppLog.logger.debug("ShowWeather", "init begins");

        // The frame's width is only logged, and before layout has run it can still be 0.
        mainFrame = activity.findViewById(R.id.mainFrame);
        AppLog.logger.debug("ShowWeather", "init getLocation " + mainFrame.getWidth());

        // Any build that is not the Google Play build forces a network fetch.
        final boolean forceNetwork = !SettingsHelper.isGooglePlayBuild();
        requestForecast(forceNetwork);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible)
    {
        // Does nothing until a completed applyForecast has set current.
        if( isVisible && showListener != null && current != null && !current.locationFailed )
        {
            // Jumps back to the first page when there is no fetcher or forecast yet, or when the
            // fetcher reports the forecast stale. The null checks come first, so isStale is only
            // called when both are present.
            if( current.fetcher == null || current.forecast == null || current.fetcher.isStale(current.forecast, current.error ) )
            {
                showListener.showPage(0); // force first page
            }
        }
    }

    @Override
    public void requestForecast(boolean forceNetwork)
    {
        // Each call makes a new pending snapshot and a new CityJsonLoader built from the
        // preferences and key, and shows the retrieving status that onForecastLoaded clears.
        byte[] signingKey = app.weather2.WeatherFetcher.signingKey(preferences, signingKeyBase64);
        pending = new ForecastSnapshot();
        showListener.setErrorText(null);
        showListener.setStatusText(context.getString(R.string.retrieving_weather_forecast));
        pending.fetch(appSettings, this, cache, new CityJsonLoader(preferences, signingKey), this, context, forceNetwork);
    }

    public Fragment createPage(int position)
    {
        TalvoBexFragment fragment = new TalvoBexFragment();
        // Because && binds tighter than ||, this reads locationFailed || (forecastFailed &&
        // forecast == null), the same test computePageCount uses to count one error page. That
        // page gets no data point and an empty time label.
        if( current.locationFailed || current.forecastFailed && current.forecast == null )
        {
            fragment.applyWeatherState(preferences, activity, context, appSettings, showListener, forecastSettings, null, "", false,
                                       null, current.forecastFailed, current.locationFailed, current.error, metrics, position, this, compactMode );
        }
        else
        {
            ForecastRequest request = createRequest(position);
            // Only the current-location page, position 0 with location enabled, passes false for
            // the boolean after the time label; every other data page passes true.
            if( !isLocationEnabled() || position != 0 )
            {
                fragment.applyWeatherState(preferences, activity, context, appSettings, showListener, forecastSettings,
                                           current.forecast.pointFor(request), formatTime(position, request ), true,
                                           current.forecast.alerts, current.forecastFailed, current.locationFailed, current.error,
                                           metrics, position, this, compactMode );
            }
            else // isLocationEnabled && position == 0
            {
                fragment.applyWeatherState(preferences, activity, context, appSettings, showListener, forecastSettings,
                                           current.forecast.pointFor(request), formatTime(position, request ), false,
                                           current.forecast.alerts, current.forecastFailed, current.locationFailed, current.error,
                                           metrics, position, this, compactMode );
            }
        }

        return fragment;
    }

    int computePageCount()
    {
        // A failure with nothing to show yields one error page, and no forecast without a failure
        // yields 0 pages; otherwise the view type decides.
        if( current.forecastFailed && current.forecast == null || current.locationFailed )
            return 1;

        if( current.forecast == null )
            return 0;

        return computeDisplayCount();
    }


    public int computeDisplayCount()
    {
        int viewCount = 0;
        // Each list view caps its page count at 10 daily, 24 hourly or 8 three-hourly pages, and a
        // missing list returns 0 at once, skipping the location page below.
        if( forecastSettings.viewType == 1 ) // daily
        {
            if( current.forecast.daily == null )
                return 0;

            viewCount = Math.min( 10, current.forecast.daily.length );
        }
        else if( forecastSettings.viewType == 3 ) // hourly
        {
            if( current.forecast.hourly == null )
                return 0;

            viewCount = Math.min( 24, current.forecast.hourly.length );
        }
        else if( forecastSettings.viewType == 2 ) // three-hourly
        {
            if( current.forecast.threeHourly == null )
                return 0;

            viewCount = Math.min( 8, current.forecast.threeHourly.length );
        }
        else if( forecastSettings.viewType == 0 ) // today
        {
            // number of periods depends on time of day
            if( current.forecast.timeOfDay == WeatherForecast.DayPeriod.Morning )
                viewCount = appSettings.regionSettings.weatherNextDayOnEvening ? 3: 4;
            else if( current.forecast.timeOfDay == WeatherForecast.DayPeriod.Night )
                viewCount = appSettings.regionSettings.weatherNextDayOnEvening ? 3: 5;
            else if( current.forecast.timeOfDay == WeatherForecast.DayPeriod.Evening )
                viewCount = appSettings.regionSettings.weatherNextDayOnEvening ? 4: 6;
            else
                viewCount = appSettings.regionSettings.weatherNextDayOnEvening ? 5: 7;
        }
        // In the today view, an evening forecast without weatherNextDayOnEvening gives 6 pages, or
        // 7 with location enabled; an unknown viewType gives 0 or 1.
        if( isLocationEnabled() )
            viewCount++; // extra 0'th view for current location

        return viewCount;
    }

    ForecastRequest createRequest(int position)
    {
        // Uses the same isLocationEnabled result that added the extra page in computeDisplayCount.
        boolean useCurrentLocation = isLocationEnabled();
        return new ForecastRequest(position, forecastSettings.viewType, useCurrentLocation, appSettings.regionSettings.weatherNextDayOnEvening);
    }

    static int sequenceIndex = 0; // rotates through the four demo cases

    String formatTime(int position, ForecastRequest request)
    {
        // Builds "HH:mm" for 24-hour display and "h:mm a" otherwise, so 14:05 shows as "14:05" or,
        // in an English locale, "2:05 PM".
        String timeFormat = "";
        if( appSettings.use24HourFormat )
            timeFormat += "HH";
        else
            timeFormat += "h";
        timeFormat += ":mm";
        if( !appSettings.use24HourFormat )
            timeFormat += " a";
        return current.forecast.timeLabel(context, request, timeFormat );
    }

    @Override
    public Fragment getItem(int position)
    {
        // Returns the prebuilt fragment, so position must be below the size of pages; each load
        // replaces every fragment.
        return pages.get(position);
    }

    /**
     * Ready only when the snapshot is usable and its fetcher's needsRefresh, called with true,
     * returns true for the current forecast and error.
     */
    @Override
    public boolean isReady()
    {
        // Dereferences current.fetcher whenever a snapshot with a fetcher exists.
        return current != null && !current.locationFailed && current.fetcher != null && current.fetcher.needsRefresh(current.forecast, true, current.error);
    }

    boolean isLocationEnabled()
    {
     // Needs both the live-update setting and location permission; when true, it adds the extra
     // first page and selects the current-location form of page 0.
     return appSettings.regionSettings.locationLiveUpdate && showListener.hasLocationPermission();
    }


}
