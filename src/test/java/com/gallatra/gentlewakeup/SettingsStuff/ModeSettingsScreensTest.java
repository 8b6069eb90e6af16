/*
 * Tests the night clock, power nap and sleep timer settings under Robolectric. openEasy builds a
 * SettingsHubFlow, opens the hub and starts the mode's easy screen from the hub's fragment,
 * keeping the flow, hub and started intent in fields. Each test then goes from easy to settings,
 * changes values through tap, pickFromList and typeText, closes the screens innermost first, and
 * calls backToMain. backToMain uses those fields and must therefore follow openEasy. It reloads
 * AppSettings from the app's preferences to check what was persisted.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.SwitchPreference;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import app.util.LaunchOptions;
import app.prefs.AppSettings;
import app.settings.SettingsHelper;

/**
 * Jobs 1-3 of the night clock, power nap and sleep timer: the "easy" screen the hub opens, its
 * "settings" row, a change there, and the settings the hub stores and the main screen reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeSettingsScreensTest {

    /**
     * Clears the test purchases so that each test's bought mode stays local to it.
     */
    @After
    public void clearPurchases() {
        BillingClient.clearTestPurchases();
    }

    /**
     * These three fields are set by openEasy and read by backToMain, so they only hold meaningful
     * values between those two calls within one test.
     */
    private SettingsHubFlow flow;
    private AppSettingsActivity hub;
    private ShadowActivity.IntentForResult toEasy;

    /** The hub's row for the mode (hidden in the Play build) opens its easy screen like this. */
    private <T extends Activity> T openEasy(Class<T> easyClass, String feature) {
        flow = new SettingsHubFlow();
        hub = flow.openHub();
        AppSettingsActivity.SettingsFragment hubFragment = hub.settingsFragment2;
        AppSettings appSettings = hubFragment.settingsState.appSettings;
        // Any feature string other than "nightmode" or "powernap" selects the sleep timer options.
        LaunchOptions option = feature.equals("nightmode") ? appSettings.nightModeFeature
                : feature.equals("powernap") ? appSettings.powerNapFeature : appSettings.sleepTimerFeature;
        // Starts the easy screen from inside runWithPendingAction with the mode's launch options,
        // the same path the hub row takes.
        hubFragment.runWithPendingAction(option, () -> hubFragment.startActivityOfClass(0, easyClass));
        toEasy = started(hub, easyClass);
        return open(easyClass, toEasy.intent);
    }

    /** Back from the easy screen to the hub, and from the hub to the main screen. */
    private AppSettings backToMain(Activity easy) {
        // Closes the easy screen into the hub first, then the hub into main, so the hub holds the
        // easy screen's result before it reports to main.
        back(hub, toEasy.intent, easy);
        back(flow.main, flow.hubIntent, hub);
        // Built fresh and loaded from the app's preferences, so the checks read what was written
        // to storage, not any object held by an open screen.
        AppSettings stored = new AppSettings(RuntimeEnvironment.getApplication());
        stored.load(SettingsHelper.getAppPreferences(RuntimeEnvironment.getApplication()));
        return stored;
    }

    private static void pickFromList(Activity screen, String key, String value) {
        ListPreference list = (ListPreference) pref(screen, key);
        tap(screen, key);
        // Clicks the dialog row at the index of value among the list's entry values, so callers
        // pass the stored value (such as "30"), not the shown label.
        Shadows.shadowOf(latestDialog()).clickOnItem(list.findIndexOfValue(value));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static void typeText(Activity screen, String key, String text) {
        EditTextPreference edit = (EditTextPreference) pref(screen, key);
        tap(screen, key);
        AlertDialog dialog = latestDialog();
        // The text is placed in the preference's EditText while its dialog is open. Pressing the
        // positive button then commits it.
        edit.getEditText().setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Job 1: night clock display (wrap text), sound off, and the sun window (a bought feature). */
    @Test
    public void nightClockDisplaySoundAndSunWindow() {
        BillingClient.addTestPurchase("inapp", "gentlewakeup.nightmode");
        NightModeEasyActivity easy = openEasy(NightModeEasyActivity.class, "nightmode");
        tap(easy, "settings");
        ShadowActivity.IntentForResult toSettings = started(easy, NightModeSettingsActivity.class);
        NightModeSettingsActivity settings = open(NightModeSettingsActivity.class, toSettings.intent);

        SwitchPreference wrap = (SwitchPreference) pref(settings, "nightModeWrapText");
        // The default is not fixed here, so the test records it and later expects the stored value
        // to be its opposite.
        boolean wrapBefore = wrap.isChecked();
        tap(settings, "nightModeWrapText");
        SwitchPreference sound = (SwitchPreference) pref(settings, "nightModeSoundActive");
        // Sound is expected to start on, so the tap below turns it off, and the volume row then
        // becomes disabled.
        assertTrue(sound.isChecked());
        tap(settings, "nightModeSoundActive");
        assertFalse(pref(settings, "nightModeSoundVolume").isEnabled());
        SwitchPreference sunWindow = (SwitchPreference) pref(settings, "exterior_window");
        assertFalse(sunWindow.isChecked());
        tap(settings, "exterior_window");            // no place yet: the city dialog asks for one
        AlertDialog city = latestDialog();
        ((android.widget.EditText) Shadows.shadowOf(city).getView()).setText("Berlin");
        press(city, DialogInterface.BUTTON_POSITIVE);
        // The switch turns on only after the city has been confirmed.
        assertTrue(sunWindow.isChecked());
        assertEquals("Berlin", pref(settings, "targetLocation").getSummary().toString());

        // The settings screen is closed into the easy screen before backToMain closes easy and the
        // hub.
        back(easy, toSettings.intent, settings);
        AppSettings stored = backToMain(easy);
        assertEquals(!wrapBefore, stored.extraSettings.nightModeWrapText);
        assertFalse(stored.extraSettings.nightModeSoundActive);
        assertTrue(stored.extraSettings.sundialAdjust);
        // The typed city is checked through the latitude stored in the night-mode schedule, with a
        // tolerance of 0.01.
        assertEquals(52.52, stored.extraSettings.nightModeSchedule.latitude, 0.01);
    }

    /** Job 2: nap length and its text; the wake-up alarm row (hidden in the Play build). */
    @Test
    public void powerNapDurationAndText() {
        BillingClient.addTestPurchase("inapp", "gentlewakeup.powernap");
        PowerNapEasyActivity easy = openEasy(PowerNapEasyActivity.class, "powernap");
        tap(easy, "settings");
        ShadowActivity.IntentForResult toSettings = started(easy, PowerNapSettingsActivity.class);
        PowerNapSettingsActivity settings = open(PowerNapSettingsActivity.class, toSettings.intent);

        // The wake-up alarm row is absent from this settings screen.
        assertNull(pref(settings, "powerNapWakeupSettings"));
        // Picks by entry value, so "30" must be one of the duration list's values; the same number
        // appears as the stored duration.
        pickFromList(settings, "powerNapDuration", "30");
        typeText(settings, "fallText", "Rest a while");
        assertEquals("Rest a while", pref(settings, "fallText").getSummary().toString());

        back(easy, toSettings.intent, settings);
        AppSettings stored = backToMain(easy);
        // The stored duration equals the list value picked, 30.
        assertEquals(30, stored.powerNapSound.duration);
        assertEquals("Rest a while", stored.powerNapSound.fallText);
    }

    /** Job 3: timer length and text; the end action list is left out of the Play build. */
    @Test
    public void sleepTimerDurationAndText() {
        BillingClient.addTestPurchase("inapp", "gentlewakeup.sleeptimer");
        SleepTimerEasyActivity easy = openEasy(SleepTimerEasyActivity.class, "sleeptimer");
        tap(easy, "settings");
        ShadowActivity.IntentForResult toSettings = started(easy, SleepTimerSettingsActivity.class);
        SleepTimerSettingsActivity settings = open(SleepTimerSettingsActivity.class, toSettings.intent);

        // The end-action row is absent from this settings screen.
        assertNull(pref(settings, "sleepTimerWhenFinished"));
        // "45" must be one of the list's entry values; it comes back unchanged as the stored
        // duration.
        pickFromList(settings, "sleepTimerDuration", "45");
        typeText(settings, "fallText", "Good night");

        back(easy, toSettings.intent, settings);
        AppSettings stored = backToMain(easy);
        assertEquals(45, stored.sleepTimerSound.duration);
        assertEquals("Good night", stored.sleepTimerSound.fallText);
    }
}
