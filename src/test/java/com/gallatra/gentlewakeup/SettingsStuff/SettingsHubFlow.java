/*
 * Drives the settings screens from a test the way a user reaches them from the main screen. The
 * constructor builds WakeupActivity on a charging device. openHub asks the main screen to open the
 * settings hub, then takes the intent the main screen started and builds the hub from it. The
 * static helpers find preference rows in the PreferenceFragment that fills android.R.id.content,
 * click them, answer dialogs, and hand a child screen's result back to its parent. Each step idles
 * the main looper so that posted work is finished before the caller asserts.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.wakeup.WakeupActivity;

/**
 * Test helper: the main screen on a charging phone, the settings hub its settings handler opens,
 * taps on preference rows, the screens they start and the results handed back.
 */
public final class SettingsHubFlow {
    /**
     * The main screen, built once per flow; every hub this flow opens is started from it.
     */
    final WakeupActivity main;
    /**
     * The intent the main screen used to start the current hub. back() needs it to deliver the
     * hub's result to the main screen.
     */
    Intent hubIntent;
    /**
     * The most recent hub from openHub, or null until openHub is called.
     */
    AppSettingsActivity hub;

    SettingsHubFlow() {
        // WakeupActivity.mode is static and outlives a single test, so each flow resets it to IDLE
        // before building the main screen.
        WakeupActivity.mode = WakeupActivity.Mode.IDLE;
        TestDevice.battery(true);
        // setup() takes the activity through create, start and resume, so its views and handlers
        // are ready to use.
        main = Robolectric.buildActivity(WakeupActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** The main screen's settings handler opens the hub (request code 0). */
    AppSettingsActivity openHub() {
        // Request code 0 is the settings request. The hub is not built by this call: started then
        // takes the pending intent and open builds the activity from it.
        main.openSettings(0, AppSettingsActivity.class, null);
        ShadowLooper.idleMainLooper();
        hubIntent = started(main, AppSettingsActivity.class).intent;
        hub = open(AppSettingsActivity.class, hubIntent);
        return hub;
    }

    /**
     * Builds and resumes an activity from the given intent, then runs any work it posted before
     * returning it.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Takes the next activity the screen started for a result and fails unless one exists and it
     * targets cls. Each call uses up that start, so a second call looks at the next one.
     */
    static ShadowActivity.IntentForResult started(Activity from, Class<?> cls) {
        ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", next);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /**
     * The settings screens hold their rows in a PreferenceFragment placed in android.R.id.content.
     * Any other screen would fail the cast.
     */
    public static PreferenceFragment fragment(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Returns null when the screen has no row with that key; the tests use this to check that a
     * row is hidden.
     */
    public static Preference pref(Activity screen, String key) {
        return fragment(screen).findPreference(key);
    }

    /** Taps a row as a user does. */
    public static void tap(Activity screen, String key) {
        Preference row = pref(screen, key);
        assertNotNull("no row " + key, row);
        // performClick with the fragment's PreferenceScreen goes through the same click handling
        // as a tap on the list row.
        row.performClick(fragment(screen).getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row with a finger: the touch goes to the screen's window, at the row's place in the list. */
    public static void touch(Activity screen, String key) {
        // touch uses the real ListView so that the click arrives through the row's view rather
        // than through Preference.performClick.
        android.widget.ListView list = fragment(screen).getView().findViewById(android.R.id.list);
        Preference row = pref(screen, key);
        // Scrolls the list to the row's adapter position so that it gets a view.
        for (int p = 0; p < list.getCount(); p++)
            if (list.getItemAtPosition(p) == row)
                list.setSelection(p);  // scrolled to
        // The 100 ms idle gives the list time to lay out the rows it scrolled to.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Child i of the list shows adapter position firstVisible + i. For example, with
        // firstVisible = 3, child 2 is position 5.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == row) {
                TestDevice.tap(screen, list.getChildAt(i));
                return;
            }
        // The row has no view even after scrolling, so it cannot be touched.
        throw new AssertionError("row " + key + " is not on the screen");
    }

    public static AlertDialog latestDialog() {
        // Robolectric records the most recently shown AlertDialog. Tests read it right after the
        // tap that opens it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static void press(AlertDialog dialog, int which) {
        // getButton returns the dialog's button for the given constant; clicking it runs the
        // dialog's listener.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The child screen goes back; its result reaches the parent that started it. */
    static void back(Activity parent, Intent started, Activity child) {
        // Back lets the child set its result and finish.
        child.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = Shadows.shadowOf(child);
        // Robolectric does not pass results from child to parent by itself, so the child's result
        // code and intent are handed to the parent, keyed by the intent that started the child.
        Shadows.shadowOf(parent).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
