/*
 * Checks that ClockDisplaySettings keeps its flags across two round trips: written to
 * SharedPreferences under a key suffix and loaded back, and turned into a key set and rebuilt from
 * it. Both tests compare toString() of the original and the copy, so they check every flag that
 * toString() prints.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockDisplaySettingsTest {

    @Test
    public void savedFlagsLoadBackUnderTheirSuffixOnly() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        ClockDisplaySettings night = new ClockDisplaySettings();
        night.showSeconds = true;
        night.showDate = false;
        SharedPreferences.Editor editor = prefs.edit();
        // The same suffix goes to save and load. The second half of the test shows that keys
        // written under one suffix are not seen under another.
        night.save(editor, "_nightMode");
        editor.apply();

        ClockDisplaySettings loaded = new ClockDisplaySettings();
        loaded.load(prefs, "_nightMode");
        assertEquals(night.toString(), loaded.toString());

        // Nothing was stored under "_alarm". The asserts show showDate comes back true and
        // showSeconds false, the opposite of the values saved under "_nightMode".
        ClockDisplaySettings other = new ClockDisplaySettings();
        other.load(prefs, "_alarm");
        assertTrue(other.showDate);
        assertFalse(other.showSeconds);
    }

    @Test
    public void keySetRoundTripsAndAnEmptySetHidesEverything() {
        ClockDisplaySettings settings = new ClockDisplaySettings();
        settings.showSeconds = true;
        settings.showTimeLeft = false;
        ClockDisplaySettings copy = new ClockDisplaySettings();
        copy.fromKeySet(settings.toKeySet());
        assertEquals(settings.toString(), copy.toString());

        // An empty key set leaves showTime and showDayOfWeek false, so a flag that is missing from
        // the set reads as off.
        copy.fromKeySet(Collections.<String>emptySet());
        assertFalse(copy.showTime);
        assertFalse(copy.showDayOfWeek);
    }
}
