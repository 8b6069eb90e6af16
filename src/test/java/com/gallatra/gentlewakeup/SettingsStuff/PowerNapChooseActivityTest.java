/*
 * Checks the power nap chooser reached from the main screen through ModeChooserFlow. The test
 * opens the chooser from the R.id.mask view, picks the sun-only preset, reads the AppSettings in
 * the result, and then hands that result back to the main screen. The steps must run in order,
 * because the result only exists after pick and the mode only changes after returnToMain.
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
public class PowerNapChooseActivityTest {

    @Test
    public void sunOnlyPresetStartsAQuietNap() {
        ModeChooserFlow flow = new ModeChooserFlow();
        flow.tapAndOpen(R.id.mask, PowerNapChooseActivity.class);
        // The main screen starts this chooser with request code 6, while the sleep timer chooser
        // uses 5, so the code identifies which chooser answered.
        assertEquals(6, flow.requestCode);
        flow.pick("power_nap_sun_only");

        // The chooser returns its whole AppSettings object, serialized under the "appSettings"
        // extra.
        AppSettings chosen = (AppSettings) flow.result.getSerializableExtra("appSettings");
        assertEquals("power_nap_sun_only", chosen.powerNapSound.choiceKey);
        // The sun-only preset turns off both the nap sound and the alarm sound, so the nap is
        // silent.
        assertFalse(chosen.powerNapSound.soundEnabled);
        assertFalse(chosen.alarmSettings.soundActive);

        // WakeupActivity.mode is static, so the main screen's handling of the result can be read
        // directly after it runs.
        flow.returnToMain();
        assertEquals(WakeupActivity.Mode.POWER_NAP, WakeupActivity.mode);
    }
}
