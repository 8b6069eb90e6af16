/*
 * Turns the text of the city dialog into a location. onClick trims the input, and findCities reads
 * the bundled list through CityJsonLoader.parseCities. The number of matches picks the path: none
 * shows a message, one goes straight to select, and several open a picker whose choice goes to
 * select. select builds an ErrorInfo from the city and passes it to the callback.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.gallatra.weatherproof.R;

import java.io.IOException;
import java.io.InputStream;

import app.prefs.SettingsFragment;
import location.CitySelectionCallback;
import location.ErrorInfo;
import logging.AppLog;
import talvobex.City;
import talvobex.CityJsonLoader;

/**
 * OK button of the city dialog: looks the typed name up in the bundled city list (raw resource
 * "cities"). One match is taken directly; several are offered in a list. The chosen city goes to
 * the callback as a place from the city list.
 */
public class CitySearchClickListener implements DialogInterface.OnClickListener {
    /**
     * Matches offered at most.
     */
    static final int MAX_RESULTS = 20;

    final Context context;
    final EditText input;
    final SettingsFragment fragment;
    final CitySelectionCallback callback;

    public CitySearchClickListener(Context context, EditText input, SettingsFragment fragment, CitySelectionCallback callback) {
        this.context = context;
        this.input = input;
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String search = input.getText().toString().trim();
        // Blank input closes the dialog without a message or a search.
        if (search.isEmpty()) {
            return;
        }
        final City[] cities = findCities(search);
        if (cities.length == 0) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.could_not_detect)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else if (cities.length == 1) {
            // A single match is taken without asking.
            select(cities[0]);
        } else {
            CharSequence[] labels = new CharSequence[cities.length];
            for (int i = 0; i < cities.length; i++) {
                // Labels are built in the same order as cities, so the picked index maps back to
                // the same entry.
                labels[i] = cities[i].name + ", " + cities[i].country;
            }
            new AlertDialog.Builder(context)
                    .setTitle(R.string.make_selection)
                    .setItems(labels, (listDialog, index) -> select(cities[index]))
                    .show();
        }
    }

    City[] findCities(String search) {
        // The list is looked up by name at run time; getIdentifier returns 0 when no raw resource
        // "cities" exists.
        int resourceId = context.getResources().getIdentifier("cities", "raw", context.getPackageName());
        if (resourceId == 0) {
            AppLog.logger.log("location", "no city list");
            return new City[0];
        }
        // try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream stream = context.getResources().openRawResource(resourceId)) {
            return CityJsonLoader.parseCities(search, stream, MAX_RESULTS);
        } catch (IOException e) {
            AppLog.logger.logException(e);
            return new City[0];
        }
    }

    void select(City city) {
        // The dialog can answer after its screen was closed; then nothing is reported.
        if (fragment != null && !fragment.isAdded()) {
            return;
        }
        ErrorInfo location = new ErrorInfo(city.name);
        location.latitude = city.latitude;
        location.longitude = city.longitude;
        location.time = System.currentTimeMillis();
        location.provider = "city";
        callback.onLocationSelected(location, true, true);
    }
}
