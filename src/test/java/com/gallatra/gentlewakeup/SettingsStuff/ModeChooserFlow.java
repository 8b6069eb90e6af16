/*
 * Test helper whose calls must run in order: construct, tapAndOpen, pick, returnToMain. Each step
 * records what the next one needs. tapAndOpen keeps the chooser's intent and request code, pick
 * keeps the chooser's result intent, and returnToMain delivers that result to the main screen
 * against the recorded intent.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.TestDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.wakeup.WakeupActivity;

/**
 * Test helper: the main screen on a charging phone, a tap on one of its mode buttons, the chooser
 * it opens, a tap on a preset there, and the chooser's result handed back to the main screen.
 */
final class ModeChooserFlow {
    /**
     * The main screen, built once per flow and kept, so that the result can be delivered to this
     * same instance.
     */
    final WakeupActivity main;
    /**
     * Set by tapAndOpen and used by returnToMain, so that Robolectric can match the result to the
     * started request.
     */
    Intent chooserIntent;
    Activity chooser;
    /**
     * Null until pick has run; returnToMain passes it on as it stands.
     */
    Intent result;
    int requestCode;

    ModeChooserFlow() {
        // The mode is a static field and would carry over from an earlier test, so it is reset
        // before the main screen is built.
        WakeupActivity.mode = WakeupActivity.Mode.IDLE;
        TestDevice.battery(true);
        main = Robolectric.buildActivity(WakeupActivity.class).setup().get();
        // Runs the work the main screen posted during setup before any button is tapped.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the main screen's button and opens the chooser it starts. */
    <T extends Activity> T tapAndOpen(int buttonId, Class<T> chooserClass) {
        main.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the next activity the main screen started for a result. It fails if the click
        // started nothing.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the button opens no screen", started);
        chooserIntent = started.intent;
        requestCode = started.requestCode;
        assertEquals(chooserClass.getName(), chooserIntent.getComponent().getClassName());
        // The chooser is built from the exact intent the main screen sent, so it sees the same
        // extras.
        T screen = Robolectric.buildActivity(chooserClass, chooserIntent).setup().get();
        ShadowLooper.idleMainLooper();
        chooser = screen;
        return screen;
    }

    /** Taps a preset of the open chooser; the chooser finishes with its result. */
    void pick(String key) {
        PreferenceFragment fragment = (PreferenceFragment) chooser.getFragmentManager()
                .findFragmentById(android.R.id.content);
        Preference preset = fragment.findPreference(key);
        assertNotNull("no preset " + key, preset);
        preset.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = Shadows.shadowOf(chooser);
        // A preset that finished without RESULT_OK fails here, before result is read.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        result = shadow.getResultIntent();
    }

    /** Hands the chooser's result back to the main screen. */
    void returnToMain() {
        // Always reports RESULT_OK, since pick has already asserted it.
        Shadows.shadowOf(main).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }
}
