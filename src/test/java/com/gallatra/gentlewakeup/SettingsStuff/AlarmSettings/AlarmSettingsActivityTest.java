/*
 * Walks chains of alarm screens, each opened for a result by a row of the one before, and checks
 * that edits made on the inner screen survive every Back step and reach the stored alarm. Because
 * results are not passed between screens automatically, each inner screen's result Intent is
 * handed to its opener together with the Intent that started it.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import base.AlarmSettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {

    /** Opens the screen cls from the row key of from, and returns it. */
    private static <T extends Activity> T openFrom(Activity from, String key, Class<T> cls, ShadowActivity.IntentForResult[] started) {
        // started is a one-slot array used as an out-parameter, because the caller needs the
        // started Intent later to deliver the result.
        AlarmScreens.click(from, key);
        // Takes the record of the screen the click started for a result; open then checks that it
        // is cls.
        started[0] = Shadows.shadowOf(from).getNextStartedActivityForResult();
        return AlarmScreens.open(started[0].intent, cls);
    }

    /** Goes back from screen and hands its result to the screen that opened it. */
    private static AlarmSettingsHolder backTo(Activity screen, Activity opener, Intent started) {
        AlarmSettingsHolder holder = AlarmScreens.back(screen);
        // receiveResult runs the opener's result handling with the original Intent and RESULT_OK,
        // as when the inner screen finishes on a phone.
        Shadows.shadowOf(opener).receiveResult(started, Activity.RESULT_OK, Shadows.shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        return holder;
    }

    @Test
    public void nameAndMaximumMinutesSetInAlarmSettingsReachTheStoredAlarm() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AlarmEasyActivity easy = AlarmScreens.open(AlarmScreens.editorIntent(AlarmEasyActivity.class, 0), AlarmEasyActivity.class);
        AlarmSettingsActivity settings = openFrom(easy, "settings", AlarmSettingsActivity.class, started);
        Intent toSettings = started[0].intent;

        // Values are given as strings, as text and list rows hand them; "90" must come back as the
        // integer 90.
        AlarmScreens.change(AlarmScreens.fragment(settings).findPreference("alarmName"), "Work");
        AlarmScreens.change(AlarmScreens.fragment(settings).findPreference("maxWakeUpMinutes"), "90");

        AlarmSettingsHolder fromSettings = backTo(settings, easy, toSettings);
        assertEquals("Work", fromSettings.alarm.name);
        assertEquals(90, fromSettings.alarm.maxWakeUpMinutes);

        // Back from the easy screen must carry the name it received from the settings screen, and
        // the stored alarm must hold both values.
        AlarmSettingsHolder fromEasy = AlarmScreens.back(easy);
        assertEquals("Work", fromEasy.alarm.name);
        assertEquals("Work", AlarmScreens.stored().alarmSettings.get(0).name);
        assertEquals(90, AlarmScreens.stored().alarmSettings.get(0).maxWakeUpMinutes);
    }

    @Test
    public void lightSwitchedOffInLightSettingsComesBackThroughAlarmSettings() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AlarmSettingsActivity settings = AlarmScreens.open(AlarmScreens.editorIntent(AlarmSettingsActivity.class, 0), AlarmSettingsActivity.class);
        LightSettingsActivity light = openFrom(settings, "lightSettings", LightSettingsActivity.class, started);

        // The ramp start read before the tap, or 0 when the light screen's fragment is not an
        // AlarmSettingsFragment, is what the final check compares against.
        int startMinutes = light.settingsFragment instanceof AlarmSettingsFragment
                ? ((AlarmSettingsFragment) light.settingsFragment).settings.alarm.lightStartMinutes : 0;
        // The ramp start is a premium row: unpaid, a tap offers the full app and changes nothing.
        AlarmScreens.click(light, "lightStartMinutes");
        assertNotNull(ShadowDialog.getLatestDialog());
        // Switching the light off passes a boolean to the switch row's listener; the change must
        // travel back through both screens into the stored alarm.
        AlarmScreens.change(AlarmScreens.fragment(light).findPreference("lightActive"), false);

        AlarmSettingsHolder fromLight = backTo(light, settings, started[0].intent);
        assertFalse(fromLight.alarm.lightActive);
        AlarmSettingsHolder fromSettings = AlarmScreens.back(settings);
        assertFalse(fromSettings.alarm.lightActive);
        assertEquals(startMinutes, fromSettings.alarm.lightStartMinutes);
        assertFalse(AlarmScreens.stored().alarmSettings.get(0).lightActive);
    }
}
