/*
 * Drives the hub, a mode's easy screen, its settings screen and the falling-asleep screens under
 * Robolectric, and changes values on the falling-asleep screens. Each screen is opened from the
 * intent its parent started, using the FallScreens and SettingsHubFlow helpers. The screens are
 * then closed innermost first, so each parent receives its child's result before it is closed
 * itself. FallScreens.stored() is read only after the hub has returned to the main screen, and it
 * checks that the values reached the stored app settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import static com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallScreens.back;
import static com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallScreens.enterNumber;
import static com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallScreens.open;
import static com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallScreens.pick;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.pref;
import static com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallScreens.started;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.SwitchPreference;

import com.android.billingclient.api.BillingClient;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

/**
 * Job 4: the falling-asleep screens opened from the sleep timer and power nap settings; what the
 * user sets comes back into the mode's settings and is stored for the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FallSettingsScreensTest {

    /**
     * Runs after every test, so that a purchase added in one test cannot unlock a mode in the
     * next.
     */
    @After
    public void clearPurchases() {
        BillingClient.clearTestPurchases();
    }

    /** Sleep timer settings → light fade (on, from minute 5) and sound fade (off). */
    @Test
    public void sleepTimerLightAndSoundFade() {
        // Registered before any screen is built, so every screen the flow opens already sees the
        // product as bought.
        BillingClient.addTestPurchase("inapp", "gentlewakeup.sleeptimer");
        FallScreens flow = new FallScreens();
        Intent toEasy = flow.openFromHub(SleepTimerEasyActivity.class, flow.hubSettings().sleepTimerFeature);
        SleepTimerEasyActivity easy = open(SleepTimerEasyActivity.class, toEasy);
        tap(easy, "settings");
        Intent toSettings = started(easy, SleepTimerSettingsActivity.class);
        SleepTimerSettingsActivity settings = open(SleepTimerSettingsActivity.class, toSettings);

        tap(settings, "sleepTimerLightSettings");
        Intent toLight = started(settings, FallSettingsLightActivity.class);
        FallSettingsLightActivity light = open(FallSettingsLightActivity.class, toLight);
        SwitchPreference lightOn = (SwitchPreference) pref(light, "fallLightActive");
        // A tap toggles the switch, so it is tapped only when it is off. Tapping a switch that is
        // already on would turn the light fade off, so after this line it is on whatever the
        // default was.
        if (!lightOn.isChecked()) tap(light, "fallLightActive");
        pick(light, "fallLightStartMinutes", "5");
        // Closes the light screen and hands its result to the settings screen, which must hold it
        // before the sound row is tapped.
        back(settings, toLight, light);

        tap(settings, "sleepTimerSoundSettings");
        Intent toSound = started(settings, FallSettingsSoundActivity.class);
        FallSettingsSoundActivity sound = open(FallSettingsSoundActivity.class, toSound);
        // A single tap is expected to turn sound fade off, and the end of the test asserts
        // soundEnabled is false. Once it is off, the start volume row is disabled.
        tap(sound, "fallSoundActive");
        assertFalse(pref(sound, "fallSoundStartVolume").isEnabled());
        back(settings, toSound, sound);

        // Unwinds the chain from the inside out: settings to easy, easy to hub, hub to main.
        // Skipping a step would leave a parent without its child's changes.
        back(easy, toSettings, settings);
        back(flow.hub, toEasy, easy);
        back(flow.main, flow.hubIntent, flow.hub);
        AppSettings stored = FallScreens.stored();
        assertEquals(true, stored.sleepTimerSound.lightEnabled);
        assertEquals(5, stored.sleepTimerSound.lightStartMinutes);
        assertFalse(stored.sleepTimerSound.soundEnabled);
    }

    /**
     * Power nap settings → breathing pace and meditation. Both rows are left out of the Play
     * build; they open their screens through SettingsHelper.openFallSettingsFragment as below.
     */
    @Test
    public void powerNapBreathingPaceAndMeditation() {
        BillingClient.addTestPurchase("inapp", "gentlewakeup.powernap");
        FallScreens flow = new FallScreens();
        Intent toEasy = flow.openFromHub(PowerNapEasyActivity.class, flow.hubSettings().powerNapFeature);
        PowerNapEasyActivity easy = open(PowerNapEasyActivity.class, toEasy);
        tap(easy, "settings");
        Intent toSettings = started(easy, PowerNapSettingsActivity.class);
        PowerNapSettingsActivity settings = open(PowerNapSettingsActivity.class, toSettings);
        // This settings screen has no quick-settings row, so the falling-asleep screens are opened
        // below by calling openFallSettingsFragment directly with the fragment, its state and the
        // power nap sound settings.
        assertNull(pref(settings, "powerNapQuickSettings"));
        SettingsFragment nap = settings.settingsFragment;

        SettingsHelper.openFallSettingsFragment(nap, nap.settingsState, nap.settingsState.appSettings.powerNapSound, 0, FallSettingsQuickActivity.class);
        Intent toQuick = started(settings, FallSettingsQuickActivity.class);
        FallSettingsQuickActivity quick = open(FallSettingsQuickActivity.class, toQuick);
        enterNumber(quick, "fallQuickStartBreathsPerMinute", "7");
        enterNumber(quick, "fallQuickEndBreathsPerMinute", "0");   // raised to the least pace, 1
        // The summary is the entered number, a space, and the breaths-per-minute string resource,
        // for example "7 " followed by that text.
        assertEquals("7 " + quick.getString(com.gallatra.weatherproof.R.string.breaths_per_minute),
                pref(quick, "fallQuickStartBreathsPerMinute").getSummary().toString());
        // Both falling-asleep screens report back to the same settings screen, so each one is
        // closed before the next is opened.
        back(settings, toQuick, quick);

        SettingsHelper.openFallSettingsFragment(nap, nap.settingsState, nap.settingsState.appSettings.powerNapSound, 0, FallSettingsMeditationActivity.class);
        Intent toMeditation = started(settings, FallSettingsMeditationActivity.class);
        FallSettingsMeditationActivity meditation = open(FallSettingsMeditationActivity.class, toMeditation);
        pick(meditation, "fallMeditationStartMinutes", "2");
        back(settings, toMeditation, meditation);

        back(easy, toSettings, settings);
        back(flow.hub, toEasy, easy);
        back(flow.main, flow.hubIntent, flow.hub);
        AppSettings stored = FallScreens.stored();
        assertEquals(7, stored.powerNapSound.quickStartBreaths);
        // Stored as 1, not the 0 typed above, because the entry was raised to the least pace.
        assertEquals(1, stored.powerNapSound.quickEndBreaths);
        assertEquals(2, stored.powerNapSound.meditationStartMinutes);
    }
}
