/*
 * Tests the settings hub opened from the main screen. It covers a general setting that reaches the
 * main screen, the colour theme and lamp choosers, the share, rate and store links, the rows that
 * are locked or hidden in the Play build, and the unlock code. SettingsHubFlow opens the screens
 * and moves results back up the chain. Settings are read from the app's SharedPreferences to show
 * what was stored. Test purchases are cleared after each test because BillingClient keeps them
 * between tests.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.back;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.latestDialog;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.open;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.pref;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.press;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.started;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.gallatra.weatherproof.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    @After
    public void clearPurchases() {
        // setLampBrightness adds an owned purchase. Clearing it keeps later tests from starting
        // with that feature unlocked.
        BillingClient.clearTestPurchases();
    }

    /**
     * This is the same app preferences instance the screens write to, read through the application
     * context.
     */
    private static SharedPreferences prefs() {
        return SettingsHelper.getAppPreferences(RuntimeEnvironment.getApplication());
    }

    /** Job 2: General → "hide the buttons automatically" off; back on the main screen they stay. */
    @Test
    public void generalSettingReachesTheMainScreen() {
        // The flow runs Main → hub → General. Each screen is built from the intent its parent
        // started.
        SettingsHubFlow flow = new SettingsHubFlow();
        AppSettingsActivity hub = flow.openHub();
        tap(hub, "generalSettings");
        ShadowActivity.IntentForResult toGeneral = started(hub, GeneralSettingsActivity.class);
        GeneralSettingsActivity general = open(GeneralSettingsActivity.class, toGeneral.intent);

        // The switch starts checked, so a single tap turns it off.
        SwitchPreference autoHide = (SwitchPreference) pref(general, "autoHideButtons");
        assertTrue(autoHide.isChecked());
        tap(general, "autoHideButtons");
        assertFalse(autoHide.isChecked());

        // Results go up one level at a time: General to the hub, then the hub to the main screen.
        // The main screen must receive the result before its buttons change behaviour.
        back(hub, toGeneral.intent, general);
        back(flow.main, flow.hubIntent, hub);
        assertFalse(prefs().getBoolean("autoHideButtons", true));

        // the user taps the clock twice (hide, show); the buttons no longer hide after 5 s
        View info = flow.main.findViewById(R.id.infoFrame);
        // The first tap on the clock hides the buttons and the second shows them again.
        app.TestDevice.tap(flow.main, flow.main.findViewById(R.id.time));
        app.TestDevice.tap(flow.main, flow.main.findViewById(R.id.time));
        // Six seconds passes the 5-second auto-hide delay, so the info frame would be hidden if
        // the switch still applied.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    /** Job 3a: pick the blue colour theme; it is stored when the hub takes the result. */
    @Test
    public void pickColourTheme() {
        SettingsHubFlow flow = new SettingsHubFlow();
        AppSettingsActivity hub = flow.openHub();
        // the hub's "background" row (hidden in the Play build) opens the chooser like this
        AppSettingsActivity.SettingsFragment hubFragment = hub.settingsFragment2;
        // The chooser is started for the feature set in inAppInfo, so it is set to the themes
        // feature first, just as the row would do.
        hubFragment.settingsState.inAppInfo = hubFragment.settingsState.appSettings.themesFeature;
        // Request code 0. The hub only stores the theme when the result comes back.
        hubFragment.startActivityOfClass(0, BackgroundChooseActivity.class);
        ShadowActivity.IntentForResult toThemes = started(hub, BackgroundChooseActivity.class);
        BackgroundChooseActivity themes = open(BackgroundChooseActivity.class, toThemes.intent);

        // Choosing a theme asks for confirmation, and the positive button accepts it and finishes
        // the chooser.
        tap(themes, "theme_blue");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(themes.isFinishing());
        ShadowActivity result = org.robolectric.Shadows.shadowOf(themes);
        // Delivers the chooser's result to the hub by hand. Only after this is themeBackground
        // written.
        org.robolectric.Shadows.shadowOf(hub).receiveResult(toThemes.intent, result.getResultCode(), result.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("theme_blue", prefs().getString("themeBackground", ""));
    }

    /** Job 3b: an owned soft-light purchase (billing check at hub start), then the lamp slider. */
    @Test
    public void setLampBrightness() {
        // The purchase must be added before the flow is built, because the hub checks billing when
        // it starts.
        BillingClient.addTestPurchase("inapp", "gentlewakeup.softlight");
        SettingsHubFlow flow = new SettingsHubFlow();
        AppSettingsActivity hub = flow.openHub();
        AppSettings appSettings = hub.settingsFragment2.settingsState.appSettings;
        // The owned soft-light purchase makes the feature available without a trial or a code.
        assertTrue(appSettings.isAvailable(appSettings.softLightFeature.featureId, prefs()));

        AppSettingsActivity.SettingsFragment hubFragment = hub.settingsFragment2;
        hubFragment.settingsState.inAppInfo = appSettings.softLightFeature;
        hubFragment.startActivityOfClass(0, LampSettingsActivity.class);
        ShadowActivity.IntentForResult toLamp = started(hub, LampSettingsActivity.class);
        LampSettingsActivity lamp = open(LampSettingsActivity.class, toLamp.intent);

        tap(lamp, "lightAlpha");
        AlertDialog dialog = latestDialog();
        SeekBar bar = dialog.findViewById(R.id.slider_preference_seekbar);
        // Each DPAD_LEFT key press moves the seekbar one step, which is 5 % per the loop's
        // comment, ten times in all.
        for (int i = 0; i < 10; i++) {  // ten steps of 5 % to the left
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // After the positive button, the summary shows the new value as a percentage.
        assertEquals("55 %", pref(lamp, "lightAlpha").getSummary().toString());

        back(hub, toLamp.intent, lamp);
        // The lamp screen's result reaches the hub through back, and the alpha 0.55 is stored.
        assertEquals(0.55f, prefs().getFloat("lightAlpha", 1f), 0.001f);
        // The expected 140 matches 0.55 × 255 = 140.25 with the fraction dropped.
        assertEquals(140, prefs().getInt("lightBrightness", 255));
    }

    /** Job 5: share and rate start the Intents the rows build (feedback is not offered in the Play build). */
    @Test
    public void shareAndRateStartTheirIntents() {
        AppSettingsActivity hub = new SettingsHubFlow().openHub();
        // The feedback row does not exist in this build, so pref returns null.
        assertNull(pref(hub, "feedback"));

        tap(hub, "share");
        // Share wraps an ACTION_SEND intent in a chooser. The inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text must contain the app's store page address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));

        tap(hub, "fiveStarRating");
        Intent rate = org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the store with the market scheme, not a web page.
        assertEquals("market", rate.getData().getScheme());
    }

    /** The Play build's hub: no alarm list and no full-app rows, but the "get the full app" row. */
    @Test
    public void playBuildHubLeavesOutTheFullAppRows() {
        AppSettingsActivity hub = new SettingsHubFlow().openHub();
        // assertNull is given the key as its message so that a failure names the row that
        // appeared.
        for (String key : new String[] {"alarms", "backgroundSettings", "lampSettings", "powerNapSettings",
                "sleepTimerSettings", "nightModeSettings", "buyPremium", "weatherSettings"}) {
            assertNull(key, pref(hub, key));
        }
        // The one full-app row that remains opens the store page through an ACTION_VIEW intent.
        tap(hub, "getGentleWakeup");
        Intent store = org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains("details?id="));
    }

    /**
     * In the Play build the 24-hour switch and the brightness switch (whose screen sets a change
     * listener after the lock) are locked: a tap offers the full app and changes nothing. The hub's
     * About row shows the version.
     */
    @Test
    public void lockedGeneralSettingOffersTheFullApp() {
        AppSettingsActivity hub = new SettingsHubFlow().openHub();
        // The About title ends with " v" followed by the version name. The null check catches a
        // version that could not be read.
        assertTrue(pref(hub, "about").getTitle().toString().endsWith(" v" + SettingsHelper.getVersionName(hub)));
        assertFalse(pref(hub, "about").getTitle().toString().contains("null"));
        tap(hub, "generalSettings");
        GeneralSettingsActivity general = open(GeneralSettingsActivity.class, started(hub, GeneralSettingsActivity.class).intent);
        SwitchPreference clock24 = (SwitchPreference) pref(general, "show24hours");
        boolean before = clock24.isChecked();
        // The 24-hour switch is tapped through the preference, while the brightness switch below
        // is touched through the list row.
        tap(general, "show24hours");
        assertEquals(before, clock24.isChecked());
        assertEquals("Get the full app", org.robolectric.Shadows.shadowOf(latestDialog()).getTitle().toString());
        SwitchPreference brightness = (SwitchPreference) pref(general, "lightUseBrightness");
        boolean brightnessBefore = brightness.isChecked();
        // touch sends the click through the row's view, so it reaches the change listener the
        // brightness screen sets after the lock.
        SettingsHubFlow.touch(general, "lightUseBrightness");
        assertEquals(brightnessBefore, brightness.isChecked());
        assertEquals("Get the full app", org.robolectric.Shadows.shadowOf(latestDialog()).getTitle().toString());
        general.onBackPressed();
        // The result of back carries the whole AppSettings. Neither locked switch may have changed
        // in it.
        AppSettings result = (AppSettings) org.robolectric.Shadows.shadowOf(general).getResultIntent().getSerializableExtra("appSettings");
        assertEquals(before, result.use24HourFormat);
        assertFalse(result.lightUseBrightness);
    }

    /** Play build: the code typed into the hub's unlock row removes the ads, and the row goes away. */
    @Test
    public void unlockCodeOnPlayBuildRemovesAdsAndTheRow() {
        SettingsHubFlow flow = new SettingsHubFlow();
        AppSettingsActivity hub = flow.openHub();
        // The unlock row is on the hub itself, not on the premium screen.
        tap(hub, "unlock");
        AlertDialog dialog = latestDialog();
        android.widget.EditText code = firstEditText(dialog.getWindow().getDecorView());
        // This is the code the test expects the unlock row to accept.
        code.setText("wakeup2604");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        AppSettings appSettings = hub.settingsFragment2.settingsState.appSettings;
        // The code removes the ads only; the power nap stays locked.
        assertTrue(appSettings.isAvailable(appSettings.noAdsFeature.featureId, prefs()));
        assertFalse(appSettings.isAvailable(appSettings.powerNapFeature.featureId, prefs()));
        // openHub again starts a new hub from the main screen, which shows the rows for the
        // unlocked state.
        AppSettingsActivity again = flow.openHub();
        // Once the code is accepted, the unlock row is hidden.
        assertNull(pref(again, "unlock"));
        tap(again, "generalSettings");
        GeneralSettingsActivity general = open(GeneralSettingsActivity.class, started(again, GeneralSettingsActivity.class).intent);
        // With the ads removed, General no longer shows its ad category.
        assertNull(pref(general, "adCategory"));
    }

    /**
     * Searches the view tree depth-first in child order and returns the first EditText, or null if
     * there is none.
     */
    private static android.widget.EditText firstEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = firstEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
