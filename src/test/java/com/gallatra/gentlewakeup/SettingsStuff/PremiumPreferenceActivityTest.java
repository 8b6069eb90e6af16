/*
 * Tests the premium screen, reached the same way the main screen reaches it for a locked power
 * nap. It covers listing and restoring purchases, the one-time three-day trial, and an unlock code
 * that is refused. The SettingsHubFlow statics drive each step: open builds a screen, tap clicks a
 * preference row, and latestDialog and press answer the dialog the tap raised. Each step idles the
 * main looper so that dialogs and preference writes are done before the test asserts on them.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.latestDialog;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.open;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.pref;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.press;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.started;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.wakeup.WakeupActivity;

@RunWith(RobolectricTestRunner.class)
public class PremiumPreferenceActivityTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600000L;

    /** The main screen opens premium for a locked feature, as it does for the power nap. */
    private static Intent openFor(SettingsHubFlow flow, AppSettings settings) {
        // requirePremium must report the feature as locked and start PremiumPreferenceActivity;
        // started then takes that pending start from the main screen and checks which class it
        // targets.
        assertTrue(flow.main.requirePremium(WakeupActivity.mode, settings.powerNapFeature));
        return started(flow.main, PremiumPreferenceActivity.class).intent;
    }

    /**
     * Reads the message text back through Robolectric's shadow of the dialog.
     */
    private static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Job 4: locked shows locked; restore through the stand-in stays unpaid; the trial runs 3 days, once. */
    @Test
    public void lockedFeatureTrialUnlocksOnce() {
        // The SharedPreferences and AppSettings are shared with the screens under test, so
        // isAvailable and getTestEndDate show what those screens wrote.
        SettingsHubFlow flow = new SettingsHubFlow();
        SharedPreferences prefs = SettingsHelper.getAppPreferences(flow.main);
        AppSettings settings = new AppSettings(flow.main);
        String nap = settings.powerNapFeature.featureId;
        Intent toPremium = openFor(flow, settings);
        PremiumPreferenceActivity premium = open(PremiumPreferenceActivity.class, toPremium);

        // Nothing is owned at the start, so listing purchases reports that no features are
        // unlocked.
        tap(premium, "listPurchases");
        assertEquals("No features are unlocked.", message(latestDialog()));

        // A restore that finds no purchase must leave the nap locked.
        tap(premium, "restorePurchases");
        assertEquals("No new purchases found.", message(latestDialog()));
        assertFalse(settings.isAvailable(nap, prefs));

        // The time is read before the tap so that the stored trial end can be checked against a
        // window rather than an exact value.
        long before = System.currentTimeMillis();
        tap(premium, "unlockForThreeDays");
        // The trial asks for confirmation, and the positive button starts it.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Only the first line of the message is compared, because the dialog can add more lines
        // below it.
        assertEquals("Unlocked for 3 days.", message(latestDialog()).split("\n")[0]);
        assertTrue(settings.isAvailable(nap, prefs));
        long end = settings.getTestEndDate(nap, prefs);
        // The end must lie between before + 3 days and now + 3 days. For example, with before = 0
        // and the check made 5 ms later, any end from 259,200,000 to 259,200,005 passes.
        assertTrue(end >= before + 3 * DAY && end <= System.currentTimeMillis() + 3 * DAY);
        // Once the trial is running, the main screen no longer asks for premium.
        assertFalse(flow.main.requirePremium(WakeupActivity.mode, settings.powerNapFeature));

        // three days later the feature is locked again, and the trial is not offered a second time
        prefs.edit().putLong("testEndDate_" + nap, System.currentTimeMillis() - 1).commit();
        // Setting the stored end 1 ms in the past expires the trial without waiting three days.
        assertFalse(settings.isAvailable(nap, prefs));
        PremiumPreferenceActivity again = open(PremiumPreferenceActivity.class, openFor(flow, settings));
        // A second visit hides both the trial row and its category, so the trial can be taken only
        // once.
        assertNull(pref(again, "unlockForThreeDays"));
        assertNull(pref(again, "testThreeDaysCategory"));
    }

    /** Job 4: a wrong code typed into the unlock dialog unlocks nothing. */
    @Test
    public void wrongUnlockCodeIsRefused() {
        // This test uses a fresh flow and fresh settings, so nothing is unlocked before the code
        // is typed.
        SettingsHubFlow flow = new SettingsHubFlow();
        SharedPreferences prefs = SettingsHelper.getAppPreferences(flow.main);
        AppSettings settings = new AppSettings(flow.main);
        PremiumPreferenceActivity premium = open(PremiumPreferenceActivity.class, openFor(flow, settings));

        tap(premium, "unlock");
        AlertDialog dialog = latestDialog();
        // The unlock dialog's input field is found by searching the dialog window's views for the
        // first EditText.
        findEditText(dialog.getWindow().getDecorView()).setText("wakeup1234");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // None of the unlock state may change: neither feature becomes available, the "unlocked"
        // flag stays false, and no trial end date is stored.
        assertFalse(settings.isAvailable(settings.powerNapFeature.featureId, prefs));
        assertFalse(settings.isAvailable(settings.noAdsFeature.featureId, prefs));
        assertFalse(prefs.getBoolean("unlocked", false));
        assertEquals(0, settings.getTestEndDate(settings.powerNapFeature.featureId, prefs));
    }

    /**
     * Searches depth-first in child order and returns the first EditText it finds, or null if the
     * tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
