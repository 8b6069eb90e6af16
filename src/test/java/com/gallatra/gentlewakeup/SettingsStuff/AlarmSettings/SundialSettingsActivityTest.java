/*
 * Sets up a sunrise alarm for a typed city through the preset chooser, then moves its time on the
 * sundial screen, checking that mode, city and offset come back to the easy screen and into the
 * preferences. The paid alarm feature is bought first, and each inner screen is opened for a
 * result whose Intent is handed back to the easy screen by hand.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import base.AlarmSettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class SundialSettingsActivityTest {

    @After
    public void forgetPurchases() {
        // Clears the recorded test purchases after each test, so a later test starts without the
        // alarm feature.
        BillingClient.clearTestPurchases();
    }

    @Test
    public void sunriseAlarmForATypedCityTakesTheOffsetSetOnTheSundialScreen() {
        // Sun alarms are a premium preset: the alarm feature is bought first.
        AlarmScreens.buyAtHub("gentlewakeup.alarm");
        AlarmEasyActivity easy = AlarmScreens.open(AlarmScreens.editorIntent(AlarmEasyActivity.class, 0), AlarmEasyActivity.class);
        AlarmScreens.click(easy, "change");
        ShadowActivity.IntentForResult toChooser = Shadows.shadowOf(easy).getNextStartedActivityForResult();
        // The chooser is built from the Intent the easy screen actually started, so it sees the
        // same extras.
        AlarmChooseActivity choose = AlarmScreens.open(toChooser.intent, AlarmChooseActivity.class);

        // The sunrise preset asks for a city: the user types one and confirms.
        AlarmScreens.click(choose, "sunrise_time");
        AlertDialog cityDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(cityDialog).getView()).setText("Berlin");
        cityDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Without this hand-over the easy screen never sees the chosen sunrise preset.
        Shadows.shadowOf(easy).receiveResult(toChooser.intent, Activity.RESULT_OK, Shadows.shadowOf(choose).getResultIntent());
        ShadowLooper.idleMainLooper();

        // A sun alarm's time row opens the sundial screen instead of the time picker.
        AlarmScreens.click(easy, "wakeupTime");
        ShadowActivity.IntentForResult toSundial = Shadows.shadowOf(easy).getNextStartedActivityForResult();
        SundialSettingsActivity sundial = AlarmScreens.open(toSundial.intent, SundialSettingsActivity.class);
        // "-15" is given as text and must come back as the integer -15.
        AlarmScreens.change(AlarmScreens.fragment(sundial).findPreference("sundialDisplaceMinutes"), "-15");
        // The holder from Back is not used; only the sundial's result Intent is forwarded.
        AlarmScreens.back(sundial);
        Shadows.shadowOf(easy).receiveResult(toSundial.intent, Activity.RESULT_OK, Shadows.shadowOf(sundial).getResultIntent());
        ShadowLooper.idleMainLooper();

        AlarmSettingsHolder back = AlarmScreens.back(easy);
        assertEquals(WakeupAlarm.WakeupAdjustMode.SUNRISE, back.alarm.adjustWakeupTime);
        assertEquals("Berlin", back.alarm.sunLocation.name);
        assertEquals(-15, back.alarm.sundialDisplaceMinutes);
        WakeupAlarm stored = AlarmScreens.stored().alarmSettings.get(0);
        assertEquals(WakeupAlarm.WakeupAdjustMode.SUNRISE, stored.adjustWakeupTime);
        assertEquals(-15, stored.sundialDisplaceMinutes);
    }
}
