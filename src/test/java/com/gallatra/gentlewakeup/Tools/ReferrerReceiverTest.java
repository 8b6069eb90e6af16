/*
 * Tests the install-referrer broadcast. The referrer's utm_source, utm_medium and utm_campaign
 * values are stored in the app preferences and logged as a "my_utm" analytics event, and the store
 * link of the settings hub's "get the full app" row carries them. A second test sends the
 * broadcast with no extras and checks the referrer query built afterwards.
 */
package com.gallatra.gentlewakeup.Tools;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.alarm.AlarmFlow;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.settings.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void job6_installReferrerIsStoredLoggedAndAddedToStoreLinks() {
        // The settings intent is taken from the main screen first. The hub is built from it after
        // the broadcast, so the hub sees the stored referrer.
        Intent settings = AlarmFlow.settingsFromMainScreen();
        // Clearing the logged analytics events leaves only those this broadcast causes.
        FirebaseAnalytics.clearLoggedEvents();

        // The referrer holds three utm pairs and an unrelated "other" pair.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring&other=x"));
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = SettingsHelper.getAppPreferences(RuntimeEnvironment.getApplication());
        // Each utm value is stored under its own key.
        assertEquals("google", prefs.getString("utm_source", null));
        assertEquals("cpc", prefs.getString("utm_medium", null));
        assertEquals("spring", prefs.getString("utm_campaign", null));
        // utm_term was not in the referrer, so no key is written for it.
        assertFalse(prefs.contains("utm_term"));
        FirebaseAnalytics.LoggedEvent logged = null;
        // The loop keeps the last "my_utm" event, if there is more than one.
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) {
            if (e.name.equals("my_utm")) logged = e;
        }
        assertNotNull("no my_utm event", logged);
        assertEquals("spring", logged.params.getString("utm_campaign"));

        // the settings hub's "get the full app" row opens the store page with the referrer
        AppSettingsActivity hub = Robolectric.buildActivity(AppSettingsActivity.class, settings).setup().get();
        // The hub is idled before the tap so its rows are in place.
        ShadowLooper.idleMainLooper();
        // This test reads settingsFragment, while SettingsHubTest reads settingsFragment2.
        PreferenceFragment f = hub.settingsFragment;
        f.findPreference("getGentleWakeup").performClick(f.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        Intent view = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The referrer is URL-encoded and ordered campaign, source, medium. "_weat" is appended to
        // the source, and the "other" pair is left out.
        assertEquals("market://details?id=com.example.gentlewakeup"
                + "&referrer=utm_campaign%3Dspring%26utm_source%3Dgoogle_weat%26utm_medium%3Dcpc", view.getDataString());
    }

    @Test
    public void referrerBroadcastWithoutExtrasChangesNothing() {
        // The broadcast carries no "referrer" extra, so nothing should be stored.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        ShadowLooper.idleMainLooper();
        // With no stored source, the query carries only utm_source, made of the "_weat" suffix
        // alone.
        assertEquals("&referrer=utm_source%3D_weat", ReferrerReceiver.buildReferrerQuery(RuntimeEnvironment.getApplication()));
    }
}
