/*
 * Follows a settings change from the weather page and back onto it. The test opens the page for
 * Oslo, walks from the page's settings icon through AppSettingsActivity and WeatherEasyActivity to
 * WeatherSettingsActivity, and switches to Celsius and km/h. It then lowers the humidity-symbol
 * thresholds in WeatherSymbolsSettingsActivity. Robolectric builds each screen from the Intent the
 * previous one recorded, so the settings Intent is carried along unchanged. Handing a result back
 * to the show must make it rebuild the page in the new units without a second fetch.
 */
package talvobex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatra.gentlewakeup.SettingsStuff.WeatherEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSymbolsSettingsActivity;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.weatherproof.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.wakeup.WakeupActivity;
import app.weather.WeatherSettings;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsFollowTest {
    final WeatherShowSupport s = new WeatherShowSupport();

    @After
    public void tearDown() {
        s.stopServer();
        // The purchase was added through a static call, so it is cleared here to keep it out of
        // the next test.
        com.android.billingclient.api.BillingClient.clearTestPurchases();
    }

    View openWeatherPage(WakeupActivity main) throws Exception {
        main.findViewById(R.id.weather).performClick();
        WeatherShowSupport.idle();
        final WakeupShow show = s.openStarted(main, WakeupShow.class).get();
        WeatherShowSupport.waitFor(() -> page(show) != null);
        return page(show);
    }

    /**
     * Only a resumed fragment with a view counts; null means no page is on screen yet.
     */
    static View page(WakeupShow show) {
        for (Fragment f : show.getSupportFragmentManager().getFragments())
            if (f instanceof TalvoBexFragment && f.isResumed() && f.getView() != null)
                return f.getView();
        return null;
    }

    static PreferenceFragment prefs(android.app.Activity a) {
        // Takes the activity's first fragment as its PreferenceFragment; the cast throws if it is
        // something else.
        return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
    }

    /** Picks an entry of a list setting the way its dialog does. */
    static void choose(ListPreference p, String value) {
        // The change listener decides whether the choice is kept, and only on true is the value
        // stored, so a rejected choice leaves the setting unchanged; a preference without a
        // listener throws here.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
            p.setValue(value);
    }

    /** Taps a threshold and types a number into its dialog. */
    static void enterNumber(PreferenceFragment f, String key, String number) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        WeatherShowSupport.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the number field by searching the dialog's whole view tree for its first EditText.
        EditText input = LocationFinder.edit(d.getWindow().getDecorView());
        input.setText(number);
        // The positive button stores the typed text; idling lets the dialog close and the
        // preference update.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WeatherShowSupport.idle();
    }

    @Test
    public void unitsAndThresholdsChangedInTheSettingsShowOnThePage() throws Exception {
        s.startServer();
        s.placeDeviceAt(59.91, 10.75); // Oslo: too cold for the humidity symbol by default
        s.prefs.edit().putBoolean("weatherLocationLiveUpdate", true).putBoolean("chooseWeather", true).commit();
        WakeupActivity main = s.startMainScreen();
        View before = openWeatherPage(main);
        JSONObject now = new JSONObject(s.prefs.getString("WeatherForecast", "")).getJSONObject("currentWeather");
        double t = now.getDouble("temperature");
        assertEquals(WeatherSettings.formatTemperatureWithUnit(t, "fahrenheit", true), ((TextView) before.findViewById(R.id.maxTempText)).getText().toString());
        // The humidity symbol must be hidden before the change, so its visibility afterwards shows
        // the new thresholds took effect.
        assertEquals(false, before.findViewById(R.id.humid).getVisibility() == View.VISIBLE);

        // the thresholds are part of the bought weather feature (the hub checks purchases when it opens)
        com.android.billingclient.api.BillingClient.addTestPurchase("inapp", "gentlewakeup.weather");
        // the page's settings icon: the settings hub for the weather, its "Weather" row, then "settings"
        WakeupShow show = (WakeupShow) before.getContext();
        show.findViewById(R.id.settingsImage).performClick();
        WeatherShowSupport.idle();
        // The hub Intent is kept, because it is passed back to the show below as both the request
        // and the result data.
        Intent hubIntent = shadowOf(show).getNextStartedActivity();
        android.app.Activity hub = Robolectric.buildActivity(com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity.class, hubIntent).setup().get();
        WeatherShowSupport.idle();
        prefs(hub).findPreference("weatherSettings").performClick(prefs(hub).getPreferenceScreen());
        WeatherShowSupport.idle();
        WeatherEasyActivity easy = Robolectric.buildActivity(WeatherEasyActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        WeatherShowSupport.idle();
        prefs(easy).findPreference("settings").performClick(prefs(easy).getPreferenceScreen());
        WeatherShowSupport.idle();
        Intent unitsIntent = shadowOf(easy).getNextStartedActivity();
        WeatherSettingsActivity units = Robolectric.buildActivity(WeatherSettingsActivity.class, unitsIntent).setup().get();
        WeatherShowSupport.idle();
        choose((ListPreference) prefs(units).findPreference("temperatureUnit"), "celsius");
        choose((ListPreference) prefs(units).findPreference("windSpeedUnit"), "kmh");
        // The summary follows the chosen entry, so "km/h" shows at once on the units screen.
        assertEquals("km/h", prefs(units).findPreference("windSpeedUnit").getSummary().toString());

        // the symbol thresholds (the screen nothing in the app opens yet; same settings Intent)
        Intent symbolsIntent = new Intent(unitsIntent).setClass(s.app, WeatherSymbolsSettingsActivity.class);
        WeatherSymbolsSettingsActivity symbols = Robolectric.buildActivity(WeatherSymbolsSettingsActivity.class, symbolsIntent).setup().get();
        WeatherShowSupport.idle();
        // A start of -60 and a minimum of 0 let Oslo's cold reading pass both limits.
        enterNumber(prefs(symbols), "humiditySymbolTempStart", "-60");
        enterNumber(prefs(symbols), "humiditySymbolMinRH", "0");

        // back in the show (request 0): it reloads the settings and the page follows: °C, wind in km/h, the humidity symbol
        shadowOf(show).receiveResult(hubIntent, android.app.Activity.RESULT_OK, hubIntent);
        // Waits for a page that is a different view from before, because the show rebuilds its
        // page after reloading the settings.
        WeatherShowSupport.waitFor(() -> page(show) != null && page(show) != before);
        View after = page(show);
        // Still one request: the new units and thresholds are applied to the forecast already
        // fetched.
        assertEquals(1, s.server.served);
        assertEquals(WeatherSettings.formatTemperatureWithUnit(t, "celsius", true), ((TextView) after.findViewById(R.id.maxTempText)).getText().toString());
        assertEquals(View.VISIBLE, after.findViewById(R.id.humid).getVisibility());
        after.findViewById(R.id.windy).performClick();
        assertEquals(String.format("%s (%s)", WeatherSettings.formatWind(now.getDouble("windSpeed"), "kmh"),
                WeatherSettings.formatWind(now.getDouble("windGust"), "kmh")), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The same first-match depth-first search as AlarmFlow.findButton, looking for an EditText
     * instead.
     */
    static class LocationFinder {
        static EditText edit(View v) {
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    EditText e = edit(((android.view.ViewGroup) v).getChildAt(i));
                    if (e != null) return e;
                }
            return null;
        }
    }
}
