/*
 * Top weather screen that shows the chosen location and weather icon and routes to sub-screens.
 * The location and change entries start other activities with request codes 9 and 8 through
 * startActivityWithSettings. onActivityResult reloads settingsState from the returned Intent for
 * those codes and then refreshes the summaries. A location delivered through CitySelectionCallback
 * passes through onDataLoaded into applyLocation, which may swap in the stored location and switch
 * off live location updates before saving it.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.Weather.LocationListActivity;
import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import location.ErrorInfo;
import location.CitySelectionCallback;
import app.theme.ThemeSettings;

public class WeatherEasyActivity extends SettingsHostActivity {

    public static class WeatherEasyFragment extends SettingsFragment implements CitySelectionCallback {

        public SharedPreferences preferences;
        public ThemeSettings owner;

        Preference weatherLocationPref,changePref;

        @Override
        public void onLocationSelected(ErrorInfo location, boolean blocking, boolean dontUseWeblocation) {
            // applyLocation is a separate method because it reassigns location, which a lambda
            // cannot do to a captured local.
            onDataLoaded(context, location, () -> applyLocation(blocking, location, dontUseWeblocation));
        }

        private void applyLocation(boolean blocking, ErrorInfo location, boolean dontUseWeblocation) {
            if (blocking) {
                // In the blocking case, a location saved under the "Location" key replaces the one
                // passed in; if none is stored, the passed one is kept.
                ErrorInfo stored = ErrorInfo.load(preferences, "Location"); if (stored != null) location = stored;
            }
            if (dontUseWeblocation) {
                // Live updates are only ever switched off here; a false dontUseWeblocation leaves
                // the existing flag as it was.
                settingsState.appSettings.regionSettings.locationLiveUpdate = false;
            }
            settingsState.appSettings.feedbackSettings.setCurrentLocation(location);
            reloadSettings();
        }

        @Override
        public void onCreate(Bundle args) {
            super.onCreate(args);
            addPreferencesFromResource(R.xml.pref_weather_easy);
            weatherLocationPref = findPreference("weatherLocation");
            SettingsHelper.setClickListener(context,weatherLocationPref, (pref) -> openLocationList(pref));
            changePref = findPreference("change");
            SettingsHelper.setClickListener(context,changePref, (pref) -> openWeatherChooser(pref));
            Preference settingsPref = findPreference("settings");
            SettingsHelper.setClickListener(context,settingsPref, (pref) -> openSettings(pref));
            Preference articlePref = findPreference("article");
            SettingsHelper.setClickListener(context,articlePref, (pref) -> openArticle(pref));
            refreshState();
        }

        private boolean openLocationList(Preference preference) {
            SettingsFragment.startActivityWithSettings(activity,settingsState,9, LocationListActivity.class);
            return true;
        }

        private boolean openWeatherChooser(Preference preference) {
            SettingsFragment.startActivityWithSettings(activity,settingsState,8,WeatherChooseActivity.class);
            return true;
        }

        private boolean openSettings(Preference preference) {
            // Request code 0 is not one that onActivityResult handles, so its result falls through
            // to the superclass.
            startActivityOfClass(0, WeatherSettingsActivity.class);
            return true;
        }
        private boolean openArticle(Preference preference) {
            SettingsHelper.logArticleView(context,"weather");
            SettingsHelper.openWebsite(context,"http://alarm-app.example/articles/get-clothing-recommendations-in-the-morning-for-todays-weather/");
            return true;
        }

        @Override
        public void refreshState() {
            String locationName = "";
            // With no current location, the summary becomes empty rather than keeping a stale
            // name.
            if (settingsState.appSettings.feedbackSettings.getCurrentLocation() != null) {
                locationName = settingsState.appSettings.feedbackSettings.getCurrentLocation().name;
            }
            weatherLocationPref.setSummary(locationName);
            changePref.setIcon(SettingsHelper.getResourceId(context,settingsState.appSettings.regionSettings.weatherIconFile));
        }
    }

    final int fixedValue = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherEasyFragment fragment = new WeatherEasyFragment();
        attachFragment(fragment, savedInstanceState);
        fragment.owner = this;
        fragment.preferences = SettingsHelper.getAppPreferences(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8: weather chooser, 9: location list
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            settingsFragment.settingsState.loadFromIntent(data, this);
            settingsFragment.reloadSettings();
        }
        else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            settingsFragment.settingsState.loadFromIntent(data, this);
            settingsFragment.reloadSettings();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result, including cancelled ones and codes passed to the superclass.
        settingsFragment.refreshState();
    }
}
