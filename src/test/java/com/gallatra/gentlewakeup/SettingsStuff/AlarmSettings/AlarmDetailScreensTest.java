/*
 * Each test opens a screen for alarm index 0 through AlarmScreens and changes its preferences as a
 * tap or an entry would. It then walks back: the child screen's result is fed to its opener with
 * receiveResult, and going back from the opener returns its holder. Each change is checked at
 * three points: the holder from the child screen, the holder from the overview, and the alarm list
 * that AlarmScreens.stored() reads back. MediaPlayer is given a one-minute length for any source
 * so previews can play, and the default time zone and test purchases are restored after every
 * test.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.gallatra.gentlewakeup.Tools.SliderPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.TimeZone;

import app.prefs.SettingsState;
import app.settings.ButtonPreference;
import app.system.SoundManager;
import base.AlarmSettingsHolder;

/**
 * The alarm's detail screens as a user reaches them: the easy screen's remove button and sound
 * preview, and the rows of AlarmSettingsActivity that open sound, vibration, snooze, display,
 * morning show and time shift.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailScreensTest {

    /**
     * The default time zone saved before each test, because the time shift test replaces it.
     */
    private TimeZone zone;

    @Before
    public void hostPlaysSounds() {
        // the host plays any sound file: one minute long
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // (Robolectric closes a raw sound's file descriptor by reflection: the test JVM needs
        // --add-opens java.base/java.io=ALL-UNNAMED, robolectric issue 7456)
        zone = TimeZone.getDefault();
    }

    @After
    public void reset() {
        // Clears the purchases made with buyAtHub, so a bought feature does not carry over into
        // later tests.
        BillingClient.clearTestPurchases();
        TimeZone.setDefault(zone);
    }

    /** Taps the row key of from and opens the screen it starts for a result. */
    private static <T extends Activity> T openRow(Activity from, String key, Class<T> cls, Intent[] started) {
        AlarmScreens.click(from, key);
        ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("row " + key + " opened nothing", next);
        started[0] = next.intent;
        return AlarmScreens.open(next.intent, cls);
    }

    /** Goes back from screen and hands its result to opener, as the system does. */
    private static AlarmSettingsHolder backTo(Activity screen, Activity opener, Intent started) {
        AlarmSettingsHolder holder = AlarmScreens.back(screen);
        Shadows.shadowOf(opener).receiveResult(started, Activity.RESULT_OK, Shadows.shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        return holder;
    }

    private static AlarmSettingsActivity alarmSettings() {
        return AlarmScreens.open(AlarmScreens.editorIntent(AlarmSettingsActivity.class, 0), AlarmSettingsActivity.class);
    }

    /**
     * Assumes the latest dialog's view has the EditText as its first child; any other view there
     * makes the cast fail.
     */
    private static void typeAndConfirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) Shadows.shadowOf(dialog).getView()).getChildAt(0);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void removeOnTheEasyScreenDeletesTheAlarmAndLeaves() {
        AlarmEasyActivity easy = AlarmScreens.open(AlarmScreens.editorIntent(AlarmEasyActivity.class, 0), AlarmEasyActivity.class);
        // The list size and the second alarm, if there is one, are noted so the test can check
        // that the list shrinks by one and the second alarm moves up to index 0.
        int before = easy.easyFragment.prefs.alarmManagement.alarmSettings.size();
        WakeupAlarm second = before > 1 ? easy.easyFragment.prefs.alarmManagement.alarmSettings.get(1) : null;

        PreferenceScreen screen = AlarmScreens.fragment(easy).getPreferenceScreen();
        ButtonPreference remove = null;
        // The loop keeps the last ButtonPreference it meets, which is taken as the remove button.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (screen.getPreference(i) instanceof ButtonPreference) remove = (ButtonPreference) screen.getPreference(i);
        assertNotNull("no remove button", remove);
        // getView with no view to reuse builds the row, and its first child carries the click.
        LinearLayout row = (LinearLayout) remove.getView(null, new ListView(easy));
        row.getChildAt(0).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity shadow = Shadows.shadowOf(easy);
        assertTrue(easy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        AlarmSettingsHolder back = new AlarmSettingsHolder();
        back.loadFromIntent(shadow.getResultIntent());
        // After a removal, the result holds no alarm, while its SettingsState part still carries
        // the shortened list.
        assertNull(back.alarm);
        // the hub reloads its state from the result: the alarm list without the removed one
        SettingsState hub = new SettingsState();
        hub.loadFromIntent(shadow.getResultIntent(), easy);
        assertEquals(before - 1, hub.alarmManagement.alarmSettings.size());
        assertEquals(before - 1, AlarmScreens.stored().alarmSettings.size());
        if (second != null)
            assertEquals(second.toString(), AlarmScreens.stored().alarmSettings.get(0).toString());
    }

    @Test
    public void soundAlarmPickedOnTheEasyScreenIsPreviewedUntilTheUserLeaves() {
        AlarmEasyActivity easy = AlarmScreens.open(AlarmScreens.editorIntent(AlarmEasyActivity.class, 0), AlarmEasyActivity.class);
        AlarmScreens.click(easy, "change");
        ShadowActivity.IntentForResult toChooser = Shadows.shadowOf(easy).getNextStartedActivityForResult();
        AlarmChooseActivity choose = AlarmScreens.open(toChooser.intent, AlarmChooseActivity.class);
        AlarmScreens.click(choose, "wakeup_sound_only");
        Shadows.shadowOf(easy).receiveResult(toChooser.intent, Activity.RESULT_OK, Shadows.shadowOf(choose).getResultIntent());
        ShadowLooper.idleMainLooper();

        SoundManager ringer = easy.easyFragment.ringer;
        // Receiving the sound-only preset starts a preview at once, on both the fragment's
        // SoundManager and the static shared player.
        assertTrue("the picked alarm's sound is previewed", ringer.playing);
        assertNotNull(SoundManager.sharedPlayer);
        assertTrue(SoundManager.sharedPlayer.isPlaying());

        AlarmSettingsHolder back = AlarmScreens.back(easy);
        assertFalse("leaving stops the preview", ringer.playing);
        // Leaving stops the preview and also sets the static sharedPlayer back to null.
        assertNull(SoundManager.sharedPlayer);
        assertEquals("wakeup_sound_only", back.alarm.iconFile);
        assertTrue(back.alarm.soundActive);
        assertFalse(back.alarm.lightActive);
        assertEquals("wakeup_sound_only", AlarmScreens.stored().alarmSettings.get(0).iconFile);
    }

    @Test
    public void volumeSliderPreviewsTheSoundAndStoresTheNewVolume() {
        Intent[] started = new Intent[1];
        AlarmSettingsActivity settings = alarmSettings();
        SoundSettingsActivity sound = openRow(settings, "soundSettings", SoundSettingsActivity.class, started);

        // Tapping the volume opens its slider and plays the alarm sound at the stored volume.
        AlarmScreens.click(sound, "soundFinalVolume");
        assertTrue(sound.fragment.wakeController.playing);
        SliderPreference volume = (SliderPreference) AlarmScreens.fragment(sound).findPreference("soundFinalVolume");
        SeekBar bar = volume.dialogView.findViewById(com.gallatra.weatherproof.R.id.slider_preference_seekbar);
        // Progress 4000, reported as from the user, appears as "40 %" and is stored as 0.4. These
        // are the numbers the three checks below rely on.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        ((AlertDialog) volume.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog stops the preview that was started by opening the slider.
        assertFalse("OK ends the preview", sound.fragment.wakeController.playing);
        assertEquals("40 %", volume.getSummary().toString());

        AlarmSettingsHolder fromSound = backTo(sound, settings, started[0]);
        assertEquals(0.4f, fromSound.alarm.soundFinalVolume, 0.001f);
        assertEquals(0.4f, AlarmScreens.back(settings).alarm.soundFinalVolume, 0.001f);
        assertEquals(0.4f, AlarmScreens.stored().alarmSettings.get(0).soundFinalVolume, 0.001f);
    }

    @Test
    public void vibrationLengthPickedIsFeltAndStored() {
        Intent[] started = new Intent[1];
        AlarmSettingsActivity settings = alarmSettings();
        VibrationSettingsActivity vibration = openRow(settings, "vibrationSettings", VibrationSettingsActivity.class, started);

        // The new length is set as the list value "1000". The shadow vibrator then reports a
        // single vibration of that many milliseconds.
        AlarmScreens.change(AlarmScreens.fragment(vibration).findPreference("vibrationStartLengthMilliseconds"), "1000");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("the new length is felt once", 1000, Shadows.shadowOf(vibrator).getMilliseconds());

        AlarmSettingsHolder fromVibration = backTo(vibration, settings, started[0]);
        assertEquals(1000, fromVibration.alarm.vibrationStartLengthMilliseconds);
        assertEquals(1000, AlarmScreens.back(settings).alarm.vibrationStartLengthMilliseconds);
        assertEquals(1000, AlarmScreens.stored().alarmSettings.get(0).vibrationStartLengthMilliseconds);
    }

    @Test
    public void withoutAVibratorTheOverviewOffersNoVibrationRow() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator has to report none before the overview is built, because the row is left
        // out when the screen is created.
        Shadows.shadowOf(vibrator).setHasVibrator(false);
        AlarmSettingsActivity settings = alarmSettings();
        assertNull(AlarmScreens.fragment(settings).findPreference("vibrationSettings"));
        // the other rows still open their screens
        AlarmScreens.click(settings, "snoozeSettings");
        assertEquals(SnoozeSettingsActivity.class.getName(),
                Shadows.shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNotNull(AlarmScreens.back(settings).alarm);
    }

    @Test
    public void snoozeWindowAndTextSetInSnoozeSettingsShowInTheAlarmOverview() {
        Intent[] started = new Intent[1];
        AlarmSettingsActivity settings = alarmSettings();
        SnoozeSettingsActivity snooze = openRow(settings, "snoozeSettings", SnoozeSettingsActivity.class, started);

        // A click toggles the switch, so it is clicked only when it is off.
        if (!((android.preference.SwitchPreference) AlarmScreens.fragment(snooze).findPreference("snoozePossible")).isChecked())
            AlarmScreens.click(snooze, "snoozePossible");
        AlarmScreens.change(AlarmScreens.fragment(snooze).findPreference("snoozePossibleMinutes"), "45");
        AlarmScreens.change(AlarmScreens.fragment(snooze).findPreference("snoozeText"), "Five more minutes");

        AlarmSettingsHolder fromSnooze = backTo(snooze, settings, started[0]);
        assertTrue(fromSnooze.alarm.snoozePossible);
        assertEquals(45, fromSnooze.alarm.snoozePossibleMinutes);
        assertEquals("Five more minutes", fromSnooze.alarm.snoozeText);
        // The overview's summary is refreshed from the snooze screen's result, so the new
        // 45-minute window shows there.
        String row = AlarmScreens.fragment(settings).findPreference("snoozeSettings").getSummary().toString();
        assertTrue(row, row.contains("45"));

        AlarmSettingsHolder fromSettings = AlarmScreens.back(settings);
        assertEquals(45, fromSettings.alarm.snoozePossibleMinutes);
        WakeupAlarm stored = AlarmScreens.stored().alarmSettings.get(0);
        assertEquals(45, stored.snoozePossibleMinutes);
        assertEquals("Five more minutes", stored.snoozeText);
    }

    @Test
    public void alarmTextAndInfoSwitchSetInDisplaySettingsAreStored() {
        Intent[] started = new Intent[1];
        AlarmSettingsActivity settings = alarmSettings();
        AlarmDisplaySettingsActivity display = openRow(settings, "displaySettings", AlarmDisplaySettingsActivity.class, started);
        // The current state is read first because the click toggles it; the expected result is its
        // opposite.
        boolean showInfo = ((android.preference.SwitchPreference) AlarmScreens.fragment(display).findPreference("showInfo")).isChecked();

        AlarmScreens.click(display, "showInfo");
        AlarmScreens.change(AlarmScreens.fragment(display).findPreference("alarmText"), "Rise and shine");
        assertEquals("Rise and shine", AlarmScreens.fragment(display).findPreference("alarmText").getSummary().toString());

        AlarmSettingsHolder fromDisplay = backTo(display, settings, started[0]);
        assertEquals(!showInfo, fromDisplay.alarm.showInfo);
        assertEquals("Rise and shine", fromDisplay.alarm.alarmText);
        assertEquals("Rise and shine", AlarmScreens.back(settings).alarm.alarmText);
        WakeupAlarm stored = AlarmScreens.stored().alarmSettings.get(0);
        assertEquals("Rise and shine", stored.alarmText);
        assertEquals(!showInfo, stored.showInfo);
    }

    @Test
    public void morningShowPagesChosenForTheAlarmAreListedInItsOverview() {
        Intent[] started = new Intent[1];
        AlarmSettingsActivity settings = alarmSettings();
        AlarmWakeupShowSettingsActivity show = openRow(settings, "wakeupShowSettings", AlarmWakeupShowSettingsActivity.class, started);

        // only the workout page follows this alarm
        for (String page : Arrays.asList("showGoodMorning", "weatherAnimation", "showCountdowns", "showWorkout")) {
            boolean on = ((android.preference.SwitchPreference) AlarmScreens.fragment(show).findPreference(page)).isChecked();
            if (on != page.equals("showWorkout")) AlarmScreens.click(show, page);
        }
        // Each page's duration row is enabled only while that page's switch is on.
        assertTrue(AlarmScreens.fragment(show).findPreference("workoutPresentDuration").isEnabled());
        assertFalse(AlarmScreens.fragment(show).findPreference("weatherPresentDuration").isEnabled());

        AlarmSettingsHolder fromShow = backTo(show, settings, started[0]);
        assertTrue(fromShow.alarm.showWorkout);
        assertFalse(fromShow.alarm.showGoodMorning);
        assertFalse(fromShow.alarm.weatherAnimation);
        assertFalse(fromShow.alarm.showCountdowns);
        assertEquals(settings.getString(com.gallatra.weatherproof.R.string.workout),
                AlarmScreens.fragment(settings).findPreference("wakeupShowSettings").getSummary().toString());

        AlarmScreens.back(settings);
        WakeupAlarm stored = AlarmScreens.stored().alarmSettings.get(0);
        assertTrue(stored.showWorkout);
        assertFalse(stored.showGoodMorning);
        assertFalse(stored.weatherAnimation);
    }

    @Test
    public void gentleShiftToTokyoOverFourDaysIsStoredWithItsStep() {
        // A fixed zone gives a known offset difference. Berlin to Tokyo is 480 minutes in winter
        // (UTC+1 to +9) and 420 in summer (UTC+2).
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The gentle time shift is a premium switch: the alarm feature is bought first.
        AlarmScreens.buyAtHub("gentlewakeup.alarm");
        Intent[] started = new Intent[1];
        AlarmSettingsActivity settings = alarmSettings();
        TimeShiftSettingsActivity shift = openRow(settings, "timeShiftSettings", TimeShiftSettingsActivity.class, started);

        // The target zone is picked through two list dialogs, region and then city. Then the
        // gentle shift is switched on and the number of days is typed as 4.
        AlarmScreens.click(shift, "targetTimeZone");
        pickItem("Asia");
        pickItem("Tokyo");
        AlarmScreens.click(shift, "gentleTimeShift");
        AlarmScreens.click(shift, "timeShiftDays");
        typeAndConfirm("4");

        long now = System.currentTimeMillis();
        // Both offsets are read at the same moment, and the step is rounded up. For example, 480
        // minutes over 4 days gives 120, 420 gives 105, and 450 would give 113.
        long diffMinutes = Math.abs(TimeZone.getTimeZone("Asia/Tokyo").getOffset(now) - TimeZone.getDefault().getOffset(now)) / 60000;
        int step = (int) Math.ceil(diffMinutes / 4.0);

        AlarmSettingsHolder fromShift = backTo(shift, settings, started[0]);
        assertEquals(WakeupAlarm.WakeupAdjustMode.TIME_SHIFT, fromShift.alarm.adjustWakeupTime);
        assertEquals("Asia/Tokyo", fromShift.alarm.targetTimeZoneShift);
        assertEquals(step, fromShift.alarm.timeShiftMinutes);

        AlarmScreens.back(settings);
        WakeupAlarm stored = AlarmScreens.stored().alarmSettings.get(0);
        assertEquals(WakeupAlarm.WakeupAdjustMode.TIME_SHIFT, stored.adjustWakeupTime);
        assertEquals("Asia/Tokyo", stored.targetTimeZoneShift);
        assertEquals(step, stored.timeShiftMinutes);
    }

    /** Taps the first item of the open list dialog whose text contains label. */
    private static void pickItem(String label) {
        // Matches by substring, so the first item whose text contains label is taken. The test
        // fails with the full item list when nothing matches.
        ShadowAlertDialog list = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = list.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().contains(label)) {
                list.clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + Arrays.toString(items));
    }
}
