/*
 * Checks, under Robolectric, that the night-clock button on the main screen opens
 * NightModeChooseActivity with request code 7. Picking the ocean-only preset returns night-mode
 * settings with light off and the "waves" sound, and handing that result back puts the main screen
 * into NIGHT_CLOCK mode.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallatra.weatherproof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppSettings;
import app.wakeup.WakeupActivity;

@RunWith(RobolectricTestRunner.class)
public class NightModeChooseActivityTest {

    @Test
    public void oceanOnlyPresetStartsTheNightClockWithoutLight() {
        ModeChooserFlow flow = new ModeChooserFlow();
        flow.tapAndOpen(R.id.nightClock, NightModeChooseActivity.class);
        // The main screen opens this chooser with request code 7, and the flow later delivers the
        // result against the intent recorded here.
        assertEquals(7, flow.requestCode);
        flow.pick("night_clock_ocean_only");

        // The chooser returns the whole AppSettings as a serializable extra under "appSettings".
        // The preset's values are in its extraSettings.
        NightModeSettings chosen = ((AppSettings) flow.result.getSerializableExtra("appSettings")).extraSettings;
        assertEquals("night_clock_ocean_only", chosen.nightModeIconFile);
        assertFalse(chosen.nightModeLightActive);
        assertEquals("waves", chosen.soundSettings.soundName);

        flow.returnToMain();
        // The mode is the static field reset by ModeChooserFlow, so a value of NIGHT_CLOCK can
        // only come from handling this result.
        assertEquals(WakeupActivity.Mode.NIGHT_CLOCK, WakeupActivity.mode);
    }
}
