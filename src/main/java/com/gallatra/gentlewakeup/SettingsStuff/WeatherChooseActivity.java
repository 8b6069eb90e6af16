/*
 * Presents weather display presets and stores the tapped one as the app's region weather settings.
 * For each preset, addOption creates a fresh WeatherSettings for the default locale's country, and
 * a bind method adjusts that copy and attaches a listener that captures it. A tap goes to
 * applyWeatherChoice, which records the key, stores the object in
 * settingsState.appSettings.regionSettings and finishes with the key as the result. Unlike the
 * sleep timer chooser, no download check runs before storing.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.prefs.DataCallback;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.weather.WeatherSettings;

import java.util.Locale;

public class WeatherChooseActivity extends SettingsHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new WeatherChooseFragment(), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.closeActivity();
    }

    public static class WeatherChooseFragment extends SettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_weather);

            addOption(this::bindWeatherAndClothes);

            Preference weatherOnly = findPreference("weather_only");
            // When isGooglePlayBuild() is true, the weather-only preset is removed and gets no
            // settings object or listener.
            if (SettingsHelper.isGooglePlayBuild()) SettingsHelper.removePreference(this, weatherOnly); else addOption(weather -> bindWeatherOnly(weatherOnly, weather));

            addOption(this::bindLiveUpdate);
            addOption(this::bindDailyViews);
            addOption(this::bind3hViews);
            addOption(this::bind1hViews);

            SettingsHelper.updatePremiumTitle(this, context, settingsState);
            refreshState();
        }
        @Override
        public void refreshState() {

        }

        public boolean applyWeatherChoice(String tappedPrefKey, WeatherSettings weather) {
            // The tapped preference key goes into weatherIconFile, for example "views_3h" for the
            // three-hour preset.
            weather.weatherIconFile = tappedPrefKey;
            settingsState.appSettings.regionSettings = weather;
            logEvent("chooseWeather");
            // The key is also passed to finishWithResult, and that call's value is returned to the
            // click listener.
            return finishWithResult(tappedPrefKey);
        }

        // Creates fresh weather settings for the current country and hands them to the callback
        void addOption(DataCallback callback) {
            Locale current = Locale.getDefault();
            // A new object is built on each call, so presets never share settings; the country
            // comes from the default locale at the moment of the call.
            WeatherSettings weather = new WeatherSettings(context, current.getCountry());
            // A null callback simply discards the new settings.
            if (callback != null) callback.onData(weather);
        }

        private void bindWeatherAndClothes(WeatherSettings weatherPreference) {
            Preference weatherAndClothes = findPreference("weather_and_clothes");
            SettingsHelper.setClickListener(context, weatherAndClothes, preference -> onWeatherClothesSelected(weatherPreference, preference));
        }

        private boolean onWeatherClothesSelected(WeatherSettings weatherPreference, Preference preference) {
            return applyWeatherChoice(preference.getKey(), weatherPreference);
        }

        private void bindWeatherOnly(Preference weatherOnly, WeatherSettings weatherPreference) {
            // Only the clothes symbols are switched off; everything else keeps the constructor's
            // values.
            weatherPreference.showClothesSymbols = false;
            SettingsHelper.setClickListener(context, weatherOnly, preference -> onWeatherOnlySelected(weatherPreference, preference));
        }

        private boolean onWeatherOnlySelected(WeatherSettings weatherPreference, Preference preference) {
            return applyWeatherChoice(preference.getKey(), weatherPreference);
        }

        private void bindLiveUpdate(WeatherSettings weatherPreference) {
            // Turns on locationLiveUpdate and leaves forecastResolution at the constructor's
            // value.
            weatherPreference.locationLiveUpdate = true;
            Preference timedPreference = findPreference("live_update");
            bindTimedWeather(weatherPreference, timedPreference);
        }

        void bindTimedWeather(WeatherSettings weatherPreference, Preference timedPreference) {
            // The lock flag is fixed to false and 901 is passed, as in the sleep timer chooser.
            // Every timed preset, not only live update, uses onLiveUpdateSelected, which just
            // applies the choice under the tapped key.
            SettingsHelper.bindPreferenceWithSuffix(timedPreference,  false, context, activity, settingsState, 901, null, preference -> onLiveUpdateSelected(weatherPreference, preference));
        }

        private boolean onLiveUpdateSelected(WeatherSettings weatherPreference, Preference preference) {
            return applyWeatherChoice(preference.getKey(), weatherPreference);
        }

        private void bindDailyViews(WeatherSettings weatherPreference) {
            // The daily, 3-hour and 1-hour presets set forecastResolution to 1, 2 and 3
            // respectively, and change nothing else on their copy.
            weatherPreference.forecastResolution = 1;
            Preference timedPreference = findPreference("daily_views");
            bindTimedWeather(weatherPreference, timedPreference);
        }

        private void bind3hViews(WeatherSettings weatherPreference) {
            weatherPreference.forecastResolution = 2;
            Preference timedPreference = findPreference("views_3h");
            bindTimedWeather(weatherPreference, timedPreference);
        }

        private void bind1hViews(WeatherSettings weatherPreference) {
            weatherPreference.forecastResolution = 3;
            Preference timedPreference = findPreference("views_1h");
            bindTimedWeather(weatherPreference, timedPreference);
        }

    }
}
