/*
 * Helpers that let the tests walk the alarm screens: one builds the launch Intent from the stored
 * preferences, one records a purchase and runs the settings hub, and the rest open a screen, tap
 * or change a row, and leave with Back. Every step idles the main looper afterwards, so dialogs,
 * started screens and results posted by the screens exist before the test looks for them. Screens
 * do not pass results to each other on their own; callers forward them.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.BillingClient;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.settings.SettingsHelper;
import app.wakeup.AlarmState;
import base.AlarmSettingsHolder;

/**
 * Test helper: opens the alarm screens with an alarm as the app does, taps their rows and reads
 * the alarm they hand back.
 */
final class AlarmScreens {

    /**
     * The Intent the hub's openAlarmEditor builds for the stored alarm at index (through
     * AlarmSettingsFragment.startSettingsActivity, with the alarm feature as in-app info): the
     * settings state (with the main screen's
     * alarm state, as WakeupActivity.openSettings passes it) and the alarm holder. The hub shows
     * its alarm rows only outside Google Play builds, so the Intent is built here.
     */
    static Intent editorIntent(Class<? extends Activity> cls, int index) {
        Application app = RuntimeEnvironment.getApplication();
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(app);
        // App settings come from the same preferences the screens write, so edits from earlier
        // steps of a test carry into the next Intent.
        state.appSettings.load(SettingsHelper.getAppPreferences(app));
        state.inAppInfo = state.appSettings.alarmFeature;
        state.fullscreenSettings = new AlarmState();
        state.alarmManagement = new AlarmManagement();
        // The list is reset to defaults and then loaded; index must lie within the resulting list,
        // or get throws IndexOutOfBoundsException.
        state.alarmManagement.resetToDefault(app);
        state.alarmManagement.load(SettingsHelper.getAppPreferences(app), app);
        AlarmSettingsHolder holder = new AlarmSettingsHolder();
        holder.alarm = state.alarmManagement.alarmSettings.get(index);
        holder.index = index;
        Intent intent = new Intent(app, cls);
        state.saveToIntent(intent);
        holder.saveToIntent(intent);
        return intent;
    }

    /**
     * Buys productId (the billing stand-in's test purchase) and opens the settings hub, whose
     * billing check at start unlocks what was bought, as on a phone.
     */
    static void buyAtHub(String productId) {
        // The purchase must exist before setup() runs the hub's start, or its check there finds
        // nothing to unlock.
        BillingClient.addTestPurchase("inapp", productId);
        Application app = RuntimeEnvironment.getApplication();
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(app);
        state.appSettings.load(SettingsHelper.getAppPreferences(app));
        Intent intent = new Intent(app, AppSettingsActivity.class);
        state.saveToIntent(intent);
        // setup() takes the hub through create, start and resume; idling the looper lets work it
        // posted at start finish.
        Robolectric.buildActivity(AppSettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
    }

    /** The alarms as stored in the app's preferences. */
    static AlarmManagement stored() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManagement stored = new AlarmManagement();
        // A new AlarmManagement reads the preferences directly, so it shows what the screens
        // committed, not any copy they hold in memory.
        stored.load(SettingsHelper.getAppPreferences(app), app);
        return stored;
    }

    static SettingsFragment fragment(Activity screen) {
        // The cast fails with ClassCastException if the content area holds another fragment type,
        // and the result is null if it holds none.
        return (SettingsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static <T extends Activity> T open(Intent intent, Class<T> cls) {
        // The null check comes first because the next line dereferences intent; the class check
        // fails the test when a row started a different screen.
        assertNotNull("no screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Clicks the preference with this key, as a user taps its row. */
    static void click(Activity screen, String key) {
        PreferenceFragment fragment = fragment(screen);
        Preference pref = fragment.findPreference(key);
        assertNotNull("no preference " + key, pref);
        // The row is clicked through the fragment's preference screen; idling afterwards lets any
        // dialog or started screen appear.
        pref.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Picks a value in the preference's dialog: its change listener decides, as on a phone. */
    static boolean change(Preference pref, Object value) {
        // The listener is called directly, so the value is kept only if the listener itself stores
        // it; a row with no listener throws NullPointerException here.
        boolean accepted = pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
        ShadowLooper.idleMainLooper();
        return accepted;
    }

    /** Leaves with Back and returns the alarm holder the screen hands back. */
    static AlarmSettingsHolder back(Activity screen) {
        // Back makes the screen set its result; anything other than RESULT_OK fails the test
        // before the holder is decoded from the result Intent.
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        AlarmSettingsHolder holder = new AlarmSettingsHolder();
        holder.loadFromIntent(shadow.getResultIntent());
        return holder;
    }
}
