/*
 * Checks that picking the sun-only preset in the alarm chooser, reached through the easy editor's
 * change row, replaces the preset fields while keeping the repeat days already set. The chooser's
 * result intent is decoded with AlarmSettingsHolder and handed back to the easy screen as the
 * system would. Going back from the easy screen then yields both the returned alarm and the stored
 * one.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import base.AlarmSettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class AlarmChooseActivityTest {

    @Test
    public void sunOnlyPresetPickedFromTheEasyScreenKeepsTheRepeatDays() {
        AlarmEasyActivity easy = AlarmScreens.open(AlarmScreens.editorIntent(AlarmEasyActivity.class, 0), AlarmEasyActivity.class);
        // Repeating on Tuesday only is set before the chooser opens, so the test can see whether
        // the preset keeps it.
        AlarmScreens.change(easy.easyFragment.repeatPreference, "individualWeekdays");
        AlarmScreens.change(easy.easyFragment.weekdaysPreference, new java.util.HashSet<>(java.util.Collections.singleton("repeatTuesdays")));

        AlarmScreens.click(easy, "change");
        ShadowActivity.IntentForResult started = Shadows.shadowOf(easy).getNextStartedActivityForResult();
        AlarmChooseActivity choose = AlarmScreens.open(started.intent, AlarmChooseActivity.class);
        AlarmScreens.click(choose, "wakeup_sun_only");

        ShadowActivity chooser = Shadows.shadowOf(choose);
        // A tap on a preset finishes the chooser with RESULT_OK. Its result alone carries the
        // preset's icon, with the sound switched off.
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, chooser.getResultCode());
        AlarmSettingsHolder picked = new AlarmSettingsHolder();
        picked.loadFromIntent(chooser.getResultIntent());
        assertEquals("wakeup_sun_only", picked.alarm.iconFile);
        assertFalse(picked.alarm.soundActive);

        // The started intent is passed as the request being answered. Idling runs the easy
        // screen's handling of the result before going back.
        Shadows.shadowOf(easy).receiveResult(started.intent, Activity.RESULT_OK, chooser.getResultIntent());
        ShadowLooper.idleMainLooper();
        AlarmSettingsHolder back = AlarmScreens.back(easy);
        assertEquals("wakeup_sun_only", back.alarm.iconFile);
        assertFalse(back.alarm.soundActive);
        assertTrue(back.alarm.hasWeekday(Calendar.TUESDAY));
        assertEquals("wakeup_sun_only", AlarmScreens.stored().alarmSettings.get(0).iconFile);
    }
}
