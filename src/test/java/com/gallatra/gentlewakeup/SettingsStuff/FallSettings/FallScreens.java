/*
 * Builds the chain of screens the fall-settings tests walk through. The constructor builds the
 * main screen in IDLE mode on a charging phone, opens settings with request code 0, and builds the
 * hub from the intent that was started. Every start is checked for request code 0, and its intent
 * is kept so that back() can return the child's result to the right parent. pick() and
 * enterNumber() answer dialogs. stored() reads the saved settings afresh from SettingsHelper's
 * preferences.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import app.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.latestDialog;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.pref;
import static com.gallatra.gentlewakeup.SettingsStuff.SettingsHubFlow.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.util.LaunchOptions;
import app.wakeup.WakeupActivity;

/**
 * Test helper: the main screen on a charging phone, the settings hub it opens, a mode's easy
 * screen (as the hub's row, hidden in the Play build, opens it) and the screens below it; taps,
 * dialog answers, and Back with the results handed up to the main screen.
 */
final class FallScreens {
    final WakeupActivity main;
    final Intent hubIntent;
    final AppSettingsActivity hub;

    FallScreens() {
        // mode is static, so it is reset before the main screen is built.
        WakeupActivity.mode = WakeupActivity.Mode.IDLE;
        TestDevice.battery(true);
        main = Robolectric.buildActivity(WakeupActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.openSettings(0, AppSettingsActivity.class, null);
        ShadowLooper.idleMainLooper();
        hubIntent = started(main, AppSettingsActivity.class);
        hub = open(AppSettingsActivity.class, hubIntent);
    }

    /** The hub's openPowerNap/openSleepTimer: the feature as in-app info, request code 0. */
    Intent openFromHub(Class<?> easyClass, LaunchOptions feature) {
        SettingsFragment hubFragment = hub.settingsFragment;
        // The hub's inAppInfo is replaced by the feature only around startActivityOfClass and then
        // restored, so later starts from the hub use its own info again.
        LaunchOptions before = hubFragment.settingsState.inAppInfo;
        hubFragment.settingsState.inAppInfo = feature;
        hubFragment.startActivityOfClass(0, easyClass);
        hubFragment.settingsState.inAppInfo = before;
        return started(hub, easyClass);
    }

    AppSettings hubSettings() {
        return hub.settingsFragment.settingsState.appSettings;
    }

    /**
     * Loads a new AppSettings from the preferences, so it shows only what was saved and not edits
     * held by screens that are still open.
     */
    static AppSettings stored() {
        AppSettings stored = new AppSettings(RuntimeEnvironment.getApplication());
        stored.load(SettingsHelper.getAppPreferences(RuntimeEnvironment.getApplication()));
        return stored;
    }

    static Intent started(Activity from, Class<?> cls) {
        // Consumes the next start recorded for a result, so each start is checked once. The
        // request code must be 0.
        ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", next);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(0, next.requestCode);
        return next.intent;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps a list row and picks the entry with this value in its dialog. */
    static void pick(Activity screen, String key, String value) {
        ListPreference list = (ListPreference) pref(screen, key);
        tap(screen, key);
        // The item is clicked at the index of the value in the list's values, so callers name a
        // stored value rather than a position.
        Shadows.shadowOf(latestDialog()).clickOnItem(list.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row that asks for a number, types it and presses OK. */
    static void enterNumber(Activity screen, String key, String number) {
        tap(screen, key);
        AlertDialog dialog = latestDialog();
        // The number field is found by searching the dialog's view tree.
        findEditText(dialog.getWindow().getDecorView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText in child order, or null when the tree
        // has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Back on the child; its result reaches the parent that started it. */
    static void back(Activity parent, Intent started, Activity child) {
        // The child sets its result while handling Back. That result code and intent are then
        // delivered to the parent, matched by the intent the parent started.
        child.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = Shadows.shadowOf(child);
        Shadows.shadowOf(parent).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
