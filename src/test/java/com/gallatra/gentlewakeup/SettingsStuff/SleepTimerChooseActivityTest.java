/*
 * Checks the sleep timer chooser reached from the main screen through ModeChooserFlow. The test
 * opens it from the R.id.sleepTimer view, picks the ocean-only preset, checks the sound and light
 * it sets in the returned AppSettings, and after returnToMain checks that the main screen has
 * switched into sleep timer mode.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallatra.weatherproof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppSettings;
import app.wakeup.WakeupActivity;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerChooseActivityTest {

    @Test
    public void oceanPresetStartsTheTimerWithWavesAndNoLight() {
        ModeChooserFlow flow = new ModeChooserFlow();
        flow.tapAndOpen(R.id.sleepTimer, SleepTimerChooseActivity.class);
        // The sleep timer chooser answers with request code 5, which sets it apart from the power
        // nap chooser's 6.
        assertEquals(5, flow.requestCode);
        flow.pick("sleep_timer_ocean_only");

        AppSettings chosen = (AppSettings) flow.result.getSerializableExtra("appSettings");
        assertEquals("sleep_timer_ocean_only", chosen.sleepTimerSound.choiceKey);
        // The ocean-only preset plays the "waves" sound with the light turned off.
        assertEquals("waves", chosen.sleepTimerSound.sound.soundName);
        assertFalse(chosen.sleepTimerSound.lightEnabled);

        // The mode only changes once the main screen has handled the chooser's result.
        flow.returnToMain();
        assertEquals(WakeupActivity.Mode.SLEEP_TIMER, WakeupActivity.mode);
    }
}
