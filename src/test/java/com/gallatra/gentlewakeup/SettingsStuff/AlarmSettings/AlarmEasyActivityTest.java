/*
 * Drives the easy alarm screen as a user would: the wake-up time row opens a time picker that is
 * set and confirmed, and the repeat and weekday rows are changed through their listeners. Leaving
 * with Back must then return the edited alarm and also have written it to the app's preferences.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Arrays;

import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import app.settings.SettingsHelper;
import base.AlarmSettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class AlarmEasyActivityTest {

    @Test
    public void timeAndWeekdaysSetOnTheEasyScreenReachTheStoredAlarm() {
        AlarmEasyActivity easy = AlarmScreens.open(AlarmScreens.editorIntent(AlarmEasyActivity.class, 0), AlarmEasyActivity.class);

        AlarmScreens.click(easy, "wakeupTime");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; the new time reaches the alarm through the positive
        // button's handling, and idling the looper lets that finish.
        picker.updateTime(5, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AlarmEasyActivity.EasyFragment fragment = easy.easyFragment;
        // The repeat mode is switched to individual weekdays first; the weekday set is then given
        // as the string keys a multi-select row hands its listener.
        AlarmScreens.change(fragment.repeatPreference, "individualWeekdays");
        AlarmScreens.change(fragment.weekdaysPreference, new HashSet<>(Arrays.asList("repeatMondays", "repeatFridays")));
        ShadowLooper.idleMainLooper();

        AlarmSettingsHolder back = AlarmScreens.back(easy);
        assertEquals(5, back.alarm.wakeUpHour);
        assertEquals(45, back.alarm.wakeUpMinute);
        assertTrue(back.alarm.hasWeekday(Calendar.MONDAY));
        assertTrue(back.alarm.hasWeekday(Calendar.FRIDAY));
        // Sunday was not chosen, so this checks that only the picked days are set.
        assertFalse(back.alarm.hasWeekday(Calendar.SUNDAY));

        // A fresh read of the preferences shows that the Back step itself stored the alarm at
        // index 0.
        AlarmManagement stored = AlarmScreens.stored();
        assertEquals(5, stored.alarmSettings.get(0).wakeUpHour);
        assertTrue(stored.alarmSettings.get(0).hasWeekday(Calendar.FRIDAY));
    }
}
