/*
 * Robolectric tests that drive WakeupActivity through what a user does with it: the idle clock, a
 * ringing alarm, snooze, the stop slider, the night clock, sleep timer and power nap choosers, the
 * lamp and flashlight, skipping and shifting the next alarm, and the buttons that open other
 * screens. Helpers write alarms and app settings into the stored preferences the way the editor
 * screens do. The activity is then started either from a launcher intent or from the PendingIntent
 * that the shadow AlarmManager holds. Timing tests place alarms on whole minutes read from
 * System.currentTimeMillis, so they sleep in real time and then idle the main looper.
 * WakeupActivity's static mode and switch flags are reset before each test, and every controller
 * that is built is recorded in started so the After method can tear it down and stop its
 * scheduler.
 */
package app.wakeup;

import app.TestDevice;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.settings.SettingsHelper;
import base.AlarmSettingsHolder;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import java.util.Calendar;
import android.os.Looper;
import android.widget.TextView;

import com.gallatra.weatherproof.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WakeupActivityTest {

    /**
     * These are static fields on WakeupActivity rather than per-instance state, so they are set
     * back to their idle values here instead of relying on a fresh activity to clear them.
     */
    @Before
    public void battery() {
        // the host plays any sound file: one minute long
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0));
        WakeupActivity.mode = WakeupActivity.Mode.IDLE;
        WakeupActivity.bigClockEnabled = false;
        WakeupActivity.alarmModeActive = false;
        TestDevice.battery(false);
    }

    /**
     * Every controller built by launch or ringAt, kept so closeScreens can destroy it and stop its
     * scheduler; the list is emptied after each test.
     */
    static final java.util.List<ActivityController<WakeupActivity>> started = new java.util.ArrayList<>();

    /**
     * Returns c unchanged so the call can be chained straight into setup().
     */
    static ActivityController<WakeupActivity> track(ActivityController<WakeupActivity> c) {
        started.add(c);
        return c;
    }

    /** The screen's update pass runs on its own thread: end it with the activity. */
    @org.junit.After
    public void closeScreens() throws InterruptedException {
        // The lifecycle is driven to destroy first. Only then is the scheduler interrupted with
        // shutdownNow, and the test waits up to two seconds for its thread to end.
        for (ActivityController<WakeupActivity> c : started) {
            c.pause().stop().destroy();
            c.get().scheduler.shutdownNow();
            c.get().scheduler.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
        }
        started.clear();
        Thread.sleep(200);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs the work the activity posted, so views are filled in before the assertions
     * read them.
     */
    static WakeupActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WakeupActivity.class);
        WakeupActivity a = track(Robolectric.buildActivity(WakeupActivity.class, launcher)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Stores an active alarm the way the alarm editor does (SettingsHelper.updateAlarmSettings). */
    static WakeupAlarm storeAlarm(long when) {
        return storeAlarm(when, a -> { });
    }

    /**
     * Builds a fresh SettingsState from the stored app preferences, resets alarm management to its
     * defaults and writes into the first alarm (index 0). The edit callback runs after alarmActive
     * is set, so it can override any field, that flag included. It returns the same object that
     * updateAlarmSettings stored.
     */
    static WakeupAlarm storeAlarm(long when, java.util.function.Consumer<WakeupAlarm> edit) {
        Context c = RuntimeEnvironment.getApplication();
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(c);
        state.appSettings.load(SettingsHelper.getAppPreferences(c));
        state.fullscreenSettings = new AlarmState();
        state.alarmManagement = new AlarmManagement();
        state.alarmManagement.resetToDefault(c);
        AlarmSettingsHolder holder = new AlarmSettingsHolder();
        holder.alarm = state.alarmManagement.alarmSettings.get(0);
        holder.index = 0;
        // Only the hour and minute are taken, in the default time zone, so the seconds of when are
        // dropped; for example, 07:30:45 local gives wakeUpHour 7 and wakeUpMinute 30.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(when);
        holder.alarm.wakeUpHour = cal.get(Calendar.HOUR_OF_DAY);
        holder.alarm.wakeUpMinute = cal.get(Calendar.MINUTE);
        holder.alarm.alarmActive = true;
        edit.accept(holder.alarm);
        SettingsHelper.updateAlarmSettings(c, state, holder);
        return holder.alarm;
    }

    /** The next whole minute, at least two seconds ahead. */
    static long nextMinute() {
        // Adds two seconds, floors to the minute, then adds a minute, so the result is between 2
        // and 62 seconds ahead. For example, 12:00:58.500 becomes 12:01:00.500, is floored to
        // 12:01:00 and gives 12:02:00.
        return (System.currentTimeMillis() + 2000) / 60_000L * 60_000L + 60_000L;
    }

    /** Stores a one-minute alarm at the given time: light from a minute before, sound and vibration from the time. */
    static void storeShortAlarm(long at, java.util.function.Consumer<WakeupAlarm> edit) {
        // The light ramps over the minute before the alarm, and sound and vibration ramp over the
        // minute after it. maxWakeUpMinutes 1 ends the wake-up one minute after the alarm. edit
        // runs last, so a test can move any of these values.
        storeAlarm(at, a -> {
            a.lightStartMinutes = -1;
            a.lightRampDurationMinutes = 1;
            a.soundStartMinutes = 0;
            a.soundRampDurationMinutes = 1;
            a.vibrationActive = true;
            a.vibrationStartMinutes = 0;
            a.vibrationRampDurationMinutes = 1;
            a.maxWakeUpMinutes = 1;
            edit.accept(a);
        });
    }

    /**
     * Sleeps in real time until at, or not at all if at has passed. It then runs everything queued
     * on the main looper, so work posted by the activity's own thread in the meantime is carried
     * out.
     */
    static void idleUntil(long at) throws InterruptedException {
        Thread.sleep(Math.max(0, at - System.currentTimeMillis()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the alarm time, lets AlarmManager fire the scheduled alarm and starts the screen it opens. */
    static WakeupActivity ringAt(long at) throws InterruptedException {
        // The extra 200 ms lets the clock pass the trigger time. The next scheduled alarm must be
        // exactly at. Sending its PendingIntent and idling lets the receiver run, and the started
        // intent must name WakeupActivity. The activity is built from that very intent, so its
        // extras reach the screen.
        Thread.sleep(Math.max(0, at - System.currentTimeMillis()) + 200);
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowAlarmManager alarms = Shadows.shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(at, next.triggerAtTime);
        try {
            next.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means the alarm could not be delivered, so the test fails
            // rather than going on.
            throw new AssertionError(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WakeupActivity.class.getName(), started.getComponent().getClassName());
        WakeupActivity a = track(Robolectric.buildActivity(WakeupActivity.class, started)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Lets the screen's fades finish (a snooze is taken once the light and sound have settled). */
    static void settle(WakeupActivity a) throws InterruptedException {
        // Polls in steps of about 100 ms while alarmRinging is still true, for at most ten
        // seconds, and does not fail when the limit is reached. It then allows a further 300 ms.
        long until = System.currentTimeMillis() + 10_000;
        do {
            idleUntil(System.currentTimeMillis() + 100);
        } while (a.alarmRinging && System.currentTimeMillis() < until);
        idleUntil(System.currentTimeMillis() + 300);
    }

    private static String text(WakeupActivity a, int id) {
        // Throws ClassCastException if id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void job1_idleClockShowsTimeDateNextAlarmAndTimeLeft() {
        // Puts the alarm on a whole minute between 2 h 59 min and 3 h ahead. For example, at
        // 10:17:30 the alarm is 13:17:00.
        long alarmAt = (System.currentTimeMillis() + 3 * 3600_000L) / 60_000L * 60_000L;
        storeAlarm(alarmAt);
        WakeupActivity a = launch();
        // Accepts a 24-hour time such as 7:05 or 17:05, or a 12-hour time such as 7:05 PM.
        assertTrue(text(a, R.id.time), text(a, R.id.time).matches("\\d{1,2}:\\d\\d( [AP]M)?"));
        assertFalse(text(a, R.id.date).isEmpty());
        // the wake-up starts with the light, 20 minutes before the alarm
        String start = new java.text.SimpleDateFormat("h:mm").format(alarmAt - 20 * 60_000L);
        assertTrue(text(a, R.id.nextAlarmText), text(a, R.id.nextAlarmText).contains(start));
        assertTrue(text(a, R.id.timeLeftNextAlarm), text(a, R.id.timeLeftNextAlarm).matches("2h \\d+m"));
        assertEquals("-20 min", text(a, R.id.startMinutes));
    }

    @Test
    public void job1_tapOnTheScreenShowsTheHiddenClockAgain() {
        WakeupActivity a = launch();
        // Advances the main looper's clock six seconds with no touch, after which the info frame
        // must be hidden. The tap then has to bring back both it and the clock frame.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.infoFrame).getVisibility());
        TestDevice.tap(a, a.findViewById(R.id.time));
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.infoFrame).getVisibility());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.clockInfoFrame).getVisibility());
    }

    @Test
    public void job2_dueAlarmStartsLightSoundAndVibrationAndStopsAtItsMaximumMinutes() throws Exception {
        // Adding a minute to nextMinute keeps the light start, one minute before at, at least two
        // seconds in the future, so ringAt can still wait for it.
        long at = nextMinute() + 60_000L;
        storeShortAlarm(at, a -> { });
        // With lightStartMinutes -1, the scheduled trigger is the light start, so ringAt expects
        // at minus one minute as the trigger time.
        WakeupActivity a = ringAt(at - 60_000L);   // the light starts a minute early
        assertEquals(WakeupActivity.Mode.WAKEUP, WakeupActivity.mode);
        // One second into the light ramp, the frame has begun to fade in, but the sound does not
        // start until at.
        idleUntil(System.currentTimeMillis() + 1000);
        assertTrue(a.findViewById(R.id.mainFrame).getAlpha() > 0f);
        assertFalse(a.soundManager.playing);
        // At 1.5 s past the alarm time, sound must be playing, and a non-zero vibration time shows
        // a vibration was requested.
        idleUntil(at + 1500);
        android.os.Vibrator vibrator = (android.os.Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(a.soundManager.playing);
        assertTrue(Shadows.shadowOf(vibrator).getMilliseconds() > 0);
        // maxWakeUpMinutes 1 ends the wake-up at at plus one minute; the five seconds leave time
        // for it to return to IDLE and stop the sound.
        idleUntil(at + 60_000L + 5000);
        assertEquals(WakeupActivity.Mode.IDLE, WakeupActivity.mode);
        assertFalse(a.soundManager.playing);
    }

    @Test
    public void job3_touchSnoozesTheAlarmUntilTheSnoozeEndsAndTheVolumeKeySnoozesAgain() throws Exception {
        long at = nextMinute();
        // Moving the light to 0 makes the alarm fire at at itself. maxWakeUpMinutes 10 keeps it
        // from ending on its own during the test. The snooze lasts one minute.
        storeShortAlarm(at, a -> { a.lightStartMinutes = 0; a.maxWakeUpMinutes = 10; a.snoozeLengthMinutes = 1; });
        WakeupActivity a = ringAt(at);
        settle(a);
        // The info frame is hidden while the alarm rings, so the following tap is taken as a
        // snooze.
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.infoFrame).getVisibility());
        TestDevice.tap(a, a.findViewById(R.id.time));
        assertEquals(WakeupActivity.Mode.SNOOZE, WakeupActivity.mode);
        android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        boolean snoozeAlarm = false;
        // The tap comes seconds after at, yet the expected trigger is exactly at plus the
        // one-minute snooze.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm s : Shadows.shadowOf(am).getScheduledAlarms())
            snoozeAlarm |= s.triggerAtTime == at + 60_000L;
        assertTrue("snooze alarm one minute after the alarm", snoozeAlarm);
        // This is two seconds past the snooze end. Without the test sending the snooze alarm, the
        // open screen must go back to WAKEUP by itself.
        idleUntil(at + 62_000L);
        assertEquals(WakeupActivity.Mode.WAKEUP, WakeupActivity.mode);
        settle(a);
        // Calls onKeyDown directly with a volume-down press instead of dispatching the event
        // through the window.
        a.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WakeupActivity.Mode.SNOOZE, WakeupActivity.mode);
    }

    @Test
    public void job4_slidingTheSliderStopsTheAlarm() throws Exception {
        long at = nextMinute();
        // A light start of 0 puts the trigger at at; maxWakeUpMinutes 10 keeps the alarm ringing
        // until the slider stops it.
        storeShortAlarm(at, a -> { a.lightStartMinutes = 0; a.maxWakeUpMinutes = 10; });
        WakeupActivity a = ringAt(at);
        idleUntil(System.currentTimeMillis() + 2000);
        slideToStop(a);
        // Five seconds lets the screen finish going back to idle before mode and sound are
        // checked.
        idleUntil(System.currentTimeMillis() + 5000);
        assertEquals(WakeupActivity.Mode.IDLE, WakeupActivity.mode);
        assertFalse(a.soundManager.playing);
        // a one-time alarm is switched off, so no next alarm shows
        assertEquals("", text(a, R.id.nextAlarmText));
    }

    /** The finger slides the visible stop slider across. */
    private static void slideToStop(WakeupActivity a) {
        // Replays a drag on the slider, which must be visible: start tracking, move to 40 and then
        // 95, and release.
        android.widget.SeekBar slider = a.findViewById(R.id.unlockSeekBar);
        assertEquals(android.view.View.VISIBLE, slider.getVisibility());
        android.widget.SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(slider).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(slider);
        slider.setProgress(40);
        slider.setProgress(95);
        l.onStopTrackingTouch(slider);
    }

    private static Intent nextForResult(WakeupActivity a, int requestCode) {
        // Takes the next activity started for a result off the shadow's queue, so a later call
        // sees the one after it. It fails if none was started or if the request code differs.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing started for result " + requestCode, r);
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    private static void click(WakeupActivity a, int id) {
        // performClick returns true only when a click listener is attached, so a view with no
        // handler fails here. The idle then runs whatever the click posted.
        assertEquals("visible", android.view.View.VISIBLE, a.findViewById(id).getVisibility());
        assertTrue(a.findViewById(id).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Changes the stored app settings as a settings screen does. */
    static void storeSettings(java.util.function.Consumer<AppSettings> edit) {
        // Loads, edits and saves the whole AppSettings. commit writes synchronously, so an
        // activity launched next reads the change.
        Context c = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(c);
        settings.load(SettingsHelper.getAppPreferences(c));
        edit.accept(settings);
        android.content.SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(c).edit();
        settings.save(editor);
        editor.commit();
    }

    @Test
    public void job5_nightClockAndSleepTimerFromTheirChoosersWithQuickSleep() {
        storeSettings(s -> s.sleepTimerSound.quickAutostart = true);
        WakeupActivity a = launch();
        click(a, R.id.nightClock);
        // The night clock chooser uses request code 7. An empty OK result picks its defaults.
        Intent chooser = nextForResult(a, 7);
        assertEquals(com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity.class.getName(), chooser.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WakeupActivity.Mode.NIGHT_CLOCK, WakeupActivity.mode);
        // A second tap on the night clock button leaves the night clock and goes back to IDLE.
        click(a, R.id.nightClock);
        assertEquals(WakeupActivity.Mode.IDLE, WakeupActivity.mode);

        click(a, R.id.sleepTimer);
        // The sleep timer chooser uses request code 5.
        chooser = nextForResult(a, 5);
        assertEquals(com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity.class.getName(), chooser.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WakeupActivity.Mode.SLEEP_TIMER, WakeupActivity.mode);
        assertFalse(text(a, R.id.fallRemainingTime).isEmpty());
        // quick sleep starts with the timer: its set-up screen first
        Intent setup = nextForResult(a, 3);
        assertEquals(com.gallatra.gentlewakeup.QuickSleepSetup.class.getName(), setup.getComponent().getClassName());
        // The appSettings extra from the set-up intent is sent back unchanged, as if the set-up
        // screen were confirmed without edits.
        Shadows.shadowOf(a).receiveResult(setup, android.app.Activity.RESULT_OK,
                new Intent().putExtra("appSettings", setup.getSerializableExtra("appSettings")));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.quick_sleep_circle).getVisibility());
    }

    @Test
    public void job5_powerNapFromItsChooserWithMeditationSoundsAndPlusFiveMinutesThatRingsAtItsEnd() throws Exception {
        // With meditationAutostart set, the nap should start the meditation sounds, which is read
        // back as quickSleepState 2.
        storeSettings(s -> s.powerNapSound.meditationAutostart = true);
        // A regular alarm about three hours ahead, used at the end to check that it becomes the
        // next alarm again once the nap is over.
        WakeupAlarm regular = storeAlarm((System.currentTimeMillis() + 3 * 3600_000L) / 60_000L * 60_000L);
        WakeupActivity a = launch();
        click(a, R.id.mask);
        Intent chooser = nextForResult(a, 6);
        assertEquals(com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity.class.getName(), chooser.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WakeupActivity.Mode.POWER_NAP, WakeupActivity.mode);
        assertEquals(2, a.quickSleepState);   // the meditation sounds
        // Saved so the test can show that the refused +5 min leaves the nap's end time unchanged.
        long end = a.alarmState.wakeUpTime;
        // "+5 min" is a premium feature: unpaid, the premium screen opens instead. (The Play build,
        // isGooglePlayBuild(), hides this button; its handler is the one the layout names.)
        assertTrue(a.findViewById(R.id.plusFiveMinutes).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity.class.getName(),
                nextForResult(a, 901).getComponent().getClassName());
        assertEquals(end, a.alarmState.wakeUpTime);
        // During the nap, the alarm in use is the app settings' own alarmSettings object, not an
        // entry from the alarm list.
        assertSame(a.appSettings.alarmSettings, a.alarmState.alarm);

        // the nap runs out (its times moved to now): the nap's own alarm rings, the meditation sounds stop
        long shift = System.currentTimeMillis() + 1000 - a.alarmState.wakeUpStartTime;
        a.alarmState.wakeUpTime += shift;
        a.alarmState.wakeUpStartTime += shift;
        idleUntil(System.currentTimeMillis() + 3000);
        assertEquals(WakeupActivity.Mode.WAKEUP, WakeupActivity.mode);
        assertSame(a.appSettings.alarmSettings, a.alarmState.alarm);
        // quickSleepState 0 shows the meditation sounds have stopped.
        assertEquals(0, a.quickSleepState);
        // stopping it returns to idle with the regular alarm next
        slideToStop(a);
        idleUntil(System.currentTimeMillis() + 3000);
        assertEquals(WakeupActivity.Mode.IDLE, WakeupActivity.mode);
        // After the stop, the alarm in use is index 0 of the stored list, whose hour matches the
        // regular alarm.
        assertEquals(regular.wakeUpHour, a.alarmState.alarm.wakeUpHour);
        assertEquals(0, a.alarmState.alarmIndex);
    }

    @Test
    public void job6_lampAndFlashlightSwitchOnAndOff() {
        // A camera "0" with a flash unit is registered before launch, because the flashlight
        // button must be visible and its torch switched by camera id.
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        android.hardware.camera2.CameraCharacteristics cc = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(cc).set(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Shadows.shadowOf(cm).addCamera("0", cc);
        WakeupActivity a = launch();
        // The light bulb button toggles bigClockEnabled: on with the first tap, off with the
        // second.
        click(a, R.id.lightBulb);
        assertTrue(WakeupActivity.bigClockEnabled);
        click(a, R.id.lightBulb);
        assertFalse(WakeupActivity.bigClockEnabled);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.flashLight).getVisibility());
        // The flashlight button toggles alarmModeActive and the torch of camera "0" together.
        click(a, R.id.flashLight);
        assertTrue(WakeupActivity.alarmModeActive);
        assertTrue(Shadows.shadowOf(cm).getTorchMode("0"));
        click(a, R.id.flashLight);
        assertFalse(WakeupActivity.alarmModeActive);
        assertFalse(Shadows.shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void job7_skipTheNextAlarmAndShiftItEarlier() {
        long alarmAt = (System.currentTimeMillis() + 3 * 3600_000L) / 60_000L * 60_000L;
        storeAlarm(alarmAt);
        WakeupActivity a = launch();
        String next = text(a, R.id.nextAlarmText);
        // The backward button moves the wake-up start five minutes earlier. The start, 20 minutes
        // before the alarm by default, becomes 25 minutes before, and a skipped time is then
        // shown.
        click(a, R.id.backward);
        String shifted = new java.text.SimpleDateFormat("h:mm").format(alarmAt - 25 * 60_000L);
        assertTrue(text(a, R.id.nextAlarmText), text(a, R.id.nextAlarmText).contains(shifted));
        assertFalse(text(a, R.id.skippedTime).isEmpty());
        click(a, R.id.skip);
        // the next alarm is tomorrow's
        assertTrue(a.alarmState.wakeUpStartTime > alarmAt + 20 * 3600_000L);
        // Tomorrow's start lies between about 20 and 48 hours ahead, so the time left reads either
        // as days or as 20 to 29 hours.
        assertTrue(text(a, R.id.timeLeftNextAlarm), text(a, R.id.timeLeftNextAlarm).startsWith("1d") || text(a, R.id.timeLeftNextAlarm).matches("2\\dh.*"));
    }

    @Test
    public void job8_buttonsOpenWeatherWorkoutAndCountdowns() {
        WakeupActivity a = launch();
        click(a, R.id.weather);
        // The weather chooser uses request code 8. Its OK result then opens WakeupShow with
        // request code 4.
        Intent chooser = nextForResult(a, 8);
        assertEquals(com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity.class.getName(), chooser.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.gallatra.gentlewakeup.WakeupShow.WakeupShow.class.getName(), nextForResult(a, 4).getComponent().getClassName());
        click(a, R.id.workout);
        assertEquals(com.gallatra.gentlewakeup.WakeupShow.WakeupShow.class.getName(), nextForResult(a, 4).getComponent().getClassName());
        click(a, R.id.countdowns);
        // getLatestAlertDialog may return null or an older dialog. The tip is confirmed only if
        // one is showing, and either way countdowns must end in WakeupShow.
        android.app.AlertDialog tip = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (tip != null && tip.isShowing()) {
            tip.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(com.gallatra.gentlewakeup.WakeupShow.WakeupShow.class.getName(), nextForResult(a, 4).getComponent().getClassName());
        click(a, R.id.settings);
        // The settings button opens AppSettingsActivity with request code 0.
        assertEquals(com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity.class.getName(), nextForResult(a, 0).getComponent().getClassName());
    }
}
