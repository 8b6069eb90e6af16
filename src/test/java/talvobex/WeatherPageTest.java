/*
 * Checks the weather page of WakeupShow against a forecast from the local weather server, plus two
 * pure computations of WeatherForecast and WeatherIconResolver. The page tests start the server,
 * place the device and open the show from the main screen's weather button. Expected texts are
 * built from the forecast JSON the app stored in prefs under WeatherForecast, so they hold
 * whatever the server returned. The page is polled for, because it appears only after the fetch
 * finishes in the background, and the server is stopped after every test.
 */
package talvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.weatherproof.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.wakeup.WakeupActivity;
import app.weather.WeatherSettings;
import app.weather2.ForecastPoint;
import app.weather2.WeatherForecast;
import app.weather2.WeatherIconResolver;

@RunWith(RobolectricTestRunner.class)
public class WeatherPageTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own helper holding the app,
     * its prefs and the server.
     */
    final WeatherShowSupport s = new WeatherShowSupport();

    @After
    public void tearDown() {
        s.stopServer();
    }

    /** The main screen's weather button opens the show (the chooser was confirmed before). */
    WakeupShow openWeatherFromMainScreen() throws Exception {
        // commit stores these before the main screen starts and reads them.
        s.prefs.edit().putBoolean("weatherLocationLiveUpdate", true).putBoolean("chooseWeather", true).commit();
        WakeupActivity main = s.startMainScreen();
        main.findViewById(R.id.weather).performClick();
        WeatherShowSupport.idle();
        final WakeupShow show = s.openStarted(main, WakeupShow.class).get();
        // Returns once a page is up, or after waitFor gives up; in the second case currentPage
        // stays null for the callers.
        WeatherShowSupport.waitFor(() -> currentPage(show) != null);
        return show;
    }

    /** The view of the page on screen. */
    static View currentPage(WakeupShow show) {
        // Only a resumed fragment with a view counts, so a page being replaced is skipped and null
        // means none is on screen yet.
        for (Fragment f : show.getSupportFragmentManager().getFragments())
            if (f instanceof TalvoBexFragment && f.isResumed() && f.getView() != null)
                return f.getView();
        return null;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherPageShowsTheForecastFetchedFromTheServer() throws Exception {
        s.startServer();
        s.placeDeviceAt(52.52, 13.40);
        // wind and humidity symbols from 0 on, so both show whatever the weather
        s.prefs.edit().putFloat("windySymbolMinSpeed", 0f).putFloat("humiditySymbolTempStart", -100f)
                .putInt("humiditySymbolMinRH", 0).commit();
        WakeupShow show = openWeatherFromMainScreen();
        // Exactly one request must have reached the server while the show opened.
        assertEquals(1, s.server.served);

        // what the server answered for this place, as the app stored it
        JSONObject answer = new JSONObject(s.prefs.getString("WeatherForecast", ""));
        JSONObject now = answer.getJSONObject("currentWeather");
        View page = currentPage(show);
        assertEquals(show.getString(R.string.your_location), text(page, R.id.titleText));
        // With no unit set, the test expects Fahrenheit, formatted by the same helper from the
        // stored temperature.
        assertEquals(WeatherSettings.formatTemperatureWithUnit(now.getDouble("temperature"), "fahrenheit", true), text(page, R.id.maxTempText));
        assertTrue(text(page, R.id.feelsLikeText).endsWith("°F"));
        assertEquals(show.getString(R.string.walking), text(page, R.id.weatherActivity));

        page.findViewById(R.id.windy).performClick();
        // The toast must read the speed followed by the gust in parentheses, both in mph and each
        // formatted by formatWind.
        assertEquals(String.format("%s (%s)", WeatherSettings.formatWind(now.getDouble("windSpeed"), "mph"),
                WeatherSettings.formatWind(now.getDouble("windGust"), "mph")), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.humid).performClick();
        // Humidity is stored as a fraction: 0.5 gives (int) 50.0, and the toast reads "50 %".
        assertEquals((int) (now.getDouble("humidity") * 100) + " %", ShadowToast.getTextOfLatestToast());

        // the alert: its title on the page, its text in a dialog
        String alert = answer.getJSONObject("weatherAlerts").getJSONArray("alerts").getJSONObject(0).getString("description");
        // The warning row shows the first alert's description between a fixed leading character
        // and a trailing space.
        assertEquals("\u261b " + alert + " ", text(page, R.id.warning));
        page.findViewById(R.id.warning).performClick();
        WeatherShowSupport.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // another activity: the clothing advice follows
        show.findViewById(R.id.activityImage).performClick();
        WeatherShowSupport.idle();
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(7); // activityOrder[7] = jogging
        // Picking an activity rebuilds the page, so the test polls until the page on screen shows
        // jogging.
        WeatherShowSupport.waitFor(() -> currentPage(show) != null
                && show.getString(R.string.jogging).equals(text(currentPage(show), R.id.weatherActivity)));
        assertEquals(show.getString(R.string.jogging), text(currentPage(show), R.id.weatherActivity));
    }

    @Test
    public void failedFetchShowsTheErrorAndTheCachedForecast() throws Exception {
        s.startServer();
        s.placeDeviceAt(52.52, 13.40);
        openWeatherFromMainScreen();
        String cached = s.prefs.getString("WeatherForecast", "");
        double temperature = new JSONObject(cached).getJSONObject("currentWeather").getDouble("temperature");

        // an hour later the server can't be reached
        s.stopServer();
        // Nulling the field makes tearDown's stopServer skip the instance already stopped.
        s.server = null;
        // Backdating the stored fetch time by an hour is what makes the show try the unreachable
        // server again; the failure must then show the error and keep the cached temperature.
        s.prefs.edit().putLong("WeatherForecastTime", System.currentTimeMillis() - 3600_000L).commit();
        WakeupShow show = openWeatherFromMainScreen();
        View page = currentPage(show);
        String error = show.getString(R.string.could_not_retrieve_forecast);
        assertEquals(error, ((TextView) show.findViewById(R.id.errorText)).getText().toString());
        assertEquals(View.VISIBLE, show.findViewById(R.id.errorText).getVisibility());
        // The title starts with the error text, while the temperature still comes from the
        // forecast cached on the first open.
        assertTrue(text(page, R.id.titleText).startsWith(error));
        assertEquals(WeatherSettings.formatTemperatureWithUnit(temperature, "fahrenheit", true), text(page, R.id.maxTempText));
    }

    @Test
    public void combinedPeriodKeepsTheHighestGustOfItsHours() {
        WeatherForecast forecast = new WeatherForecast();
        // 25 hourly points, one hour apart, each with speed 20 and gust 25, except hour 2, which
        // has gust 49.
        forecast.hourly = new ForecastPoint[25];
        for (int i = 0; i < forecast.hourly.length; i++) {
            forecast.hourly[i] = new ForecastPoint();
            forecast.hourly[i].time = 1_700_000_000_000L + i * 3600_000L;
            forecast.hourly[i].windSpeed = 20;
            forecast.hourly[i].windGust = i == 2 ? 49 : 25;
        }
        forecast.buildThreeHourly(s.app, 0);
        // Period 0 must take the highest gust of its hours (49, from hour 2), while period 1 keeps
        // 25.
        assertEquals(49, forecast.threeHourly[0].windGust, 0.001);
        assertEquals(25, forecast.threeHourly[1].windGust, 0.001);
        WeatherSettings settings = new WeatherSettings(s.app, "DE"); // km/h; windy from a 30 km/h gust
        settings.windySymbolMinGust = 30;
        // A gust of 49 is above the 30 threshold, so period 0 counts as windy even though its
        // speed is only 20.
        assertTrue(new WeatherIconResolver().isWindy(forecast.threeHourly[0], settings));
    }

    @Test
    public void unitChangeConvertsTheRainAndWindLimitsOfEveryActivity() {
        ForecastPoint rain = new ForecastPoint();
        rain.condition = "Rain";
        rain.precipIntensity = 2.4; // mm/h
        rain.apparentMin = rain.apparentMax = 10;
        // a US device switches to inch and mph at the start; walking and walking & freezing quickly share their rain rules
        WeatherSettings us = new WeatherSettings(s.app, "US");
        WeatherIconResolver resolver = new WeatherIconResolver();
        // visible holds one flag per clothing item, indexed by constants such as UMBRELLA and
        // RAINCOAT.
        boolean[] walking = resolver.computeClothing(rain, us, WeatherSettings.walkingIndex, s.app).visible;
        boolean[] freezing = resolver.computeClothing(rain, us, WeatherSettings.walkingFreezingQuicklyIndex, s.app).visible;
        assertTrue(walking[WeatherIconResolver.UMBRELLA]);
        // For the same rain, the two activities must agree on umbrella and raincoat after the unit
        // switch.
        assertEquals(walking[WeatherIconResolver.UMBRELLA], freezing[WeatherIconResolver.UMBRELLA]);
        assertEquals(walking[WeatherIconResolver.RAINCOAT], freezing[WeatherIconResolver.RAINCOAT]);
        // a wind unit change later: a 20 km/h wind (under the raincoat's 7 m/s) keeps the umbrella in both
        us.setWindUnit("knot");
        // 20 km/h is about 5.6 m/s (20 / 3.6), which is under 7.
        rain.windSpeed = rain.windGust = 20;
        assertTrue(resolver.computeClothing(rain, us, WeatherSettings.walkingIndex, s.app).visible[WeatherIconResolver.UMBRELLA]);
        assertTrue(resolver.computeClothing(rain, us, WeatherSettings.walkingFreezingQuicklyIndex, s.app).visible[WeatherIconResolver.UMBRELLA]);
    }
}
