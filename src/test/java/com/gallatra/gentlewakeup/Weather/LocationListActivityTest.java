/*
 * Walks the weather location flow through real activities under Robolectric. It goes from the main
 * screen into the weather settings, then into the saved-locations list, a city search dialog and
 * its match list, and finally taps the new row. Robolectric only records started activities and
 * results, so each next screen is built by hand from the recorded Intent. The list's result is
 * passed back to the settings screen explicitly. The test ends by checking both the preference
 * summary and an AppSettings reloaded from stored preferences.
 */
package com.gallatra.gentlewakeup.Weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.gentlewakeup.SettingsStuff.WeatherEasyActivity;
import com.gallatra.weatherproof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.wakeup.WakeupActivity;
import talvobex.WeatherShowSupport;

@RunWith(RobolectricTestRunner.class)
public class LocationListActivityTest {
    final WeatherShowSupport s = new WeatherShowSupport();

    /**
     * Depth-first search of a view tree. It returns the first EditText in child order, or null
     * when the tree has none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Measures and lays out the decor view at a fixed 1080×1920, so the RecyclerView has bound its
     * rows before getChildAt(0) is used on it.
     */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void searchedCityIsSavedAndBecomesTheCurrentLocation() {
        WakeupActivity main = s.startMainScreen();
        main.openSettings(0, WeatherEasyActivity.class, null);
        WeatherShowSupport.idle();
        Intent easyIntent = shadowOf(main).getNextStartedActivity();
        WeatherEasyActivity easy = Robolectric.buildActivity(WeatherEasyActivity.class, easyIntent).setup().get();
        WeatherShowSupport.idle();

        // "Location" opens the saved locations (request 9)
        PreferenceFragment f = (PreferenceFragment) easy.getFragmentManager().getFragments().get(0);
        f.findPreference("weatherLocation").performClick(f.getPreferenceScreen());
        WeatherShowSupport.idle();
        Intent listIntent = shadowOf(easy).getNextStartedActivity();
        // The click must start LocationListActivity, and that Intent is then used to build it.
        assertEquals(LocationListActivity.class.getName(), listIntent.getComponent().getClassName());
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, listIntent).setup().get();
        WeatherShowSupport.idle();

        // add: type "san" in the city dialog, pick the second match
        list.findViewById(R.id.addListButton).performClick();
        WeatherShowSupport.idle();
        AlertDialog cityDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the query into the first EditText of the dialog's view tree and confirms. The
        // matches then appear as a new AlertDialog.
        findEdit(cityDialog.getWindow().getDecorView()).setText("san");
        cityDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WeatherShowSupport.idle();
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = matches.getListView();
        // Match order is fixed: items 0, 3 and 4 are checked by text, and item 1 is the one
        // picked. The final assertions expect it to be San Diego.
        assertEquals("San Francisco, US", items.getAdapter().getItem(0).toString());
        assertEquals("Sandy, US", items.getAdapter().getItem(3).toString());
        assertEquals("Lausanne, CH", items.getAdapter().getItem(4).toString());
        shadowOf(matches).clickOnItem(1);
        WeatherShowSupport.idle();

        // tap the new row: it becomes the current place and the list closes
        layout(list);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Exactly one saved location, the one just added.
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        WeatherShowSupport.idle();
        assertEquals(true, list.isFinishing());
        // Robolectric does not deliver results between activities, so the list's result code and
        // Intent are handed to the settings screen as the answer to listIntent.
        shadowOf(easy).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        WeatherShowSupport.idle();

        assertEquals("San Diego", f.findPreference("weatherLocation").getSummary());
        AppSettings stored = new AppSettings(s.app);
        stored.load(SettingsHelper.getAppPreferences(s.app));
        assertEquals("San Diego", stored.feedbackSettings.getCurrentLocation().name);
        // Compared with a 1e-9 tolerance because the latitude is a double.
        assertEquals(32.72, stored.feedbackSettings.getCurrentLocation().latitude, 1e-9);
    }
}
