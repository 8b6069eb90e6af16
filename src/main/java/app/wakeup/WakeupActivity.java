/*
 * Drives a full-screen bedside clock that wakes the user gently, ramping picture, screen
 * brightness, flashlight, sound and vibration over minutes, and also runs a sleep timer, a power
 * nap, a night clock, a soft light and a flashlight. A single-thread scheduler runs
 * alarmServiceRunnable, which reads the static mode, steps each animated value toward its target
 * and reschedules itself. Buttons, receivers and lifecycle callbacks enter through pauseScheduler,
 * which holds the same one-permit semaphore as each pass, so an action and a pass never
 * interleave. Start methods tear the previous mode down through resetActiveMode, and view changes
 * are posted to the UI thread by updateFromSettings and updateClockViews.
 */
package app.wakeup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gallatra.gentlewakeup.QuickSleepSetup;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.ClockDisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeSettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.fragment.ForecastSettings;
import app.light.FlashLight;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.prefs.ThemeSettings;
import app.settings.AdManager;
import app.settings.BaseThemedActivity;
import app.settings.BooleanCallback;
import app.settings.PhaseSetting;
import app.settings.SettingsHelper;
import app.system.BrightnessController;
import app.system.SoundManager;
import app.system.VibratorCompat;
import app.util.Action;
import app.util.LaunchOptions;

import alarm.AlarmConfig;
import camera.AlarmList;
import logging.AppLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity {

    /**
     * Night clock display states, set by applyClockMode and the update pass: OFF outside the night
     * clock, MOON while the icon frame shows, PREPARING_BIG_NIGHT_CLOCK once the icons are hidden
     * and the picture is fading out, and BIG_NIGHT_CLOCK when the pass finds canDimScreen true for
     * the first time.
     */
    enum ClockState {
        OFF, PREPARING_BIG_NIGHT_CLOCK, BIG_NIGHT_CLOCK, MOON;
    }

    /**
     * What the screen is doing; the update pass switches on it. WAKEUP and SNOOZE are the alarm
     * (isWakingOrSnoozing), SLEEP_TIMER and POWER_NAP are the sleep modes (isSleepMode),
     * NIGHT_CLOCK is the dimmed clock, and IDLE is the plain clock that resetToIdle returns to.
     */
    public enum Mode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }

    public static boolean breathingEnabled;
    /**
     * Static, so it is shared by every instance of the activity in the process and is read by the
     * scheduler thread and the UI thread alike. It is assigned by resetToIdle and by the start and
     * transit methods.
     */
    public static Mode mode = Mode.IDLE;
    /**
     * Static flag. It is set by turnFlashLightOn and cleared by cancelAlarmMode and
     * resetActiveMode.
     */
    public static boolean alarmModeActive = false;
    private float acceleration;
    /**
     * Length of the last accelerometer vector. createActivity starts it, and currentLevel, at
     * SensorManager.GRAVITY_EARTH, so a phone lying still gives a change near zero on the first
     * sample.
     */
    private float currentAcceleration;
    private float lastAcceleration;
    /**
     * Set when the night clock starts. endNightClock sends its analytics only after more than four
     * hours, and updateClockViews shows the night clock label during the first seven seconds.
     */
    long nightClockStart;
    boolean fullyAwake;
    boolean charging;
    /**
     * Cleared at the start of each pass and set by every step that still changed something
     * (picture step, alphas, system brightness, volume). While it is true the pass keeps
     * rescheduling itself, and canSnooze refuses a snooze.
     */
    boolean alarmRinging;
    private boolean contentReady;
    Bitmap backgroundBitmap;
    /**
     * Set when the overlay permission dialog opened the system screen; when the window gets focus
     * back, applySettingsCheck checks whether the permission is now granted.
     */
    boolean alarmAccessPending;
    /**
     * Delay in milliseconds before the next update pass. Each pass resets it to 1000, and any step
     * that is still animating lowers it to 100, so fades advance ten times as often as the clock
     * tick.
     */
    int brightnessLevel;
    boolean meditationActive;
    private SeekBar brightnessSeekBar;
    /**
     * True while the full-screen system UI flags are applied by restoreSystemUi.
     * onWindowFocusChanged reapplies them when focus returns, and releaseWakeAndScreen clears the
     * flag.
     */
    boolean isLightSensorEnabled;
    View frameView;
    View seekBarFrame;
    /**
     * Action held back by runIfSettingsReady, for instance while an interstitial is shown.
     * runAndClearCallback runs it at most once and then drops it.
     */
    Action pendingAction;
    long flashLightStartTime;
    long lastCheckTime;
    Action alarmSound;
    boolean sleepTimerRunning;
    long lastAlarmMillis;
    /**
     * Marks that a settings or result screen was opened. restoreAlarmState reloads the settings
     * while it is set, and onActivityResult clears it.
     */
    boolean awaitingResult;
    long lastSaveMillis;
    /**
     * True while the quick sleep setup screen is open; applyScheduleStep then does not start the
     * sleep sound. isReady and startSavedMode clear it.
     */
    boolean pendingStart;
    /**
     * Future of the next queued pass, or null when the chain of passes has stopped. pauseScheduler
     * runs a pass itself only when this is null or done, so a queued pass is not doubled.
     */
    ScheduledFuture scheduledFuture;
    /**
     * Raw resource id of the meditation sound stage now playing (relax or sleep), or 0 after
     * resetToIdle.
     */
    int currentStage;
    /**
     * Snoozes taken in this alarm. transitToSnooze increments it, and startWakeup and
     * showAlarmMode reset it. canSnooze, computeSnoozeEnd and the ramp lengths after a snooze all
     * depend on it.
     */
    int snoozeCount;
    Context appContext;
    private TextView countdownText;
    private TextView dateText;
    private TextView nextAlarmText;
    private TextView alarmText;
    private TextView messageText;
    private TextView durationText;
    int dimLevel;
    String alarmLabel;
    private TextView clockLabel;
    String timeString;
    private ImageView alarmBellIcon;
    String dateString;
    private ImageView lockImage;
    boolean dimmed;
    ImageViewWithDrawEvent circleView;
    boolean finished;
    View decorView;
    /**
     * Target picture step for this pass, from 0 to 39. brightnessSet walks toward it one step per
     * pass, and brightnessScale becomes (39 - brightnessSet) / 39, so 39 fades the picture out and
     * 0 shows it fully.
     */
    int alarmMinute;
    boolean isBlocked;
    View dimView;
    /**
     * Working copy of decorView's alpha during a pass. It moves toward brightnessAnimStep, and
     * updateClockViews writes it back on the UI thread when autoStart is set.
     */
    float brightness;
    View overlayView;
    float targetBrightness;
    float alpha;
    View centerView;
    SimpleDateFormat timeFormatter;
    View notifyFrame;
    AlarmList alarmList;
    View notifyFrame2;
    private ImageView leafImage;
    private ImageView auxIcon;
    private ImageView forwardButton;
    /**
     * DateUtils flags for the date line, built in updateFromSettings from the display settings.
     */
    int fadeStep;
    // The clock's blinking separator. activity_fullscreen has no view for it, so it stays null and
    // the code that blinks it is skipped.
    private ImageView blinkIcon;
    /**
     * Pass step (tenths of a minute) at which the vibration ramp started; the interval and the
     * length are interpolated from it.
     */
    int curveDepth;
    long lastRefreshTime;
    private ImageView blinkOverlay;
    long lastFrameTime;
    long lastChangeMillis;
    PowerManager.WakeLock wakeLock;
    float brightnessVelocity;
    /**
     * Night clock light state computed in this pass. dataStore keeps the previous pass's value, so
     * a change of sun phase can be noticed.
     */
    PhaseSetting currentLight;
    SoundManager soundManager;
    PhaseSetting nextLight;
    BrightnessController brightnessController;
    VibratorCompat alarmHelper;
    boolean pendingRotation;
    private Button snoozeButton;
    DisplayMetrics displayMetrics;
    /**
     * Set by stopWakeup when the wake-up analytics were never sent for this alarm; startWakeup
     * sends them only within two minutes of wakeUpStartTime. showLateAlarmDialog reports it once
     * and clears it.
     */
    boolean alarmWasLate;
    private BreathCircle breathCircle;
    /**
     * Light level snapshot taken when a snooze ends; with finished set, the next light ramp starts
     * from it instead of lightStartAlpha. loopCount plays the same part for the screen brightness,
     * and alpha does for the volume.
     */
    float breathPhase;
    boolean alarmDisplayed;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManager;
    long lastTriggerMinute;
    private SensorManager sensorManager;
    AppSettings appSettings;
    /**
     * Volume the player is faded toward. The pass moves brightnessStart toward it by 8/255 per
     * pass and hands that value to the player.
     */
    float fadeTarget;
    /**
     * Marks that the displayOff end of the sleep timer was already handled, so the logging and the
     * release happen once.
     */
    boolean sleepTimerActive;
    /**
     * Handlers created without a Looper bind to the thread that constructs the activity, which is
     * the main thread, so their runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private final Handler delayHandler = new Handler();
    private final Handler timerHandler = new Handler();
    AdManager adManager = new AdManager();

    // Immersive mode: hide the navigation bar and keep the layout stable
    private final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Hides the icon frame after the auto-hide delay. postDelayedRefresh posts it on timerHandler
     * after five seconds, cancelHide and onStop remove it, and the view change is posted to the UI
     * thread.
     */
    private final Runnable clearIconRunnable = new Runnable() {

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotifyFrames();
                }
            });
        }
    };
    /**
     * Quick light state: true while the light is on after a touch or during a snooze.
     * setQuickLight sets it, clearPendingFlags clears it, and hideRunnable turns it off 20 seconds
     * after a touch.
     */
    boolean snoozeActive = false;
    boolean fadeOutActive = false;
    float dimAmount = 0.0F;
    int elapsedSeconds = 0;
    /**
     * Set once the sound of the current curve has been started, so later passes only adjust its
     * volume. clearPendingFlags and the quick sleep and meditation switches clear it, so that a
     * sound can start again.
     */
    boolean alarmFired = false;
    boolean dragging = false;
    /**
     * Set on the first pass at or after the light ramp start, when lightStartStep is recorded.
     * clearPendingFlags clears it, so the next wake-up records a new start.
     */
    boolean pendingSnooze = false;
    int maxSeconds = 30;
    float brightnessFactor = 1.0F;
    /**
     * Time of the last vibration; 0 makes the next check fire at once.
     */
    long lastVibrationStart = 0L;
    /**
     * Pending request to stop the sound. While it is set, the pass fades the volume to 0 and then
     * stops playback, and the curves do not start a new sound. The soundStopped flag is turned
     * into this at the sound step of each pass.
     */
    boolean quickSleepShown = false;
    /**
     * Which alarm is scheduled or ringing: the alarm settings, its index, wakeUpTime,
     * wakeUpStartTime and the snooze and logging flags. SettingsHelper.updateAlarmSchedule and
     * loadNextAlarmSettings receive it.
     */
    AlarmState alarmState = new AlarmState();
    final int bitmaskLow;
    final int bitmaskHigh;
    /**
     * Whole minutes from alarmState.wakeUpTime at which the current snooze began; computeSnoozeEnd
     * adds the snooze delay to it.
     */
    int extraSnoozeMinutes;
    final String logTag;
    boolean autoStart;
    boolean alarmTriggered;
    long lastNightClockMillis;
    boolean alarmScheduled;
    boolean[] selectedDays;
    /**
     * Current vibration interval in seconds, interpolated on each pass. A vibration fires when
     * more than this many seconds have passed since the last one.
     */
    long pausedAtMillis;
    boolean isAlarmActive;
    /**
     * True from the start of a sleep timer or power nap until the first plus-five tap, which is
     * then logged once.
     */
    boolean nightClockArmed;
    int switchCountdown;
    /**
     * Set when the slider passed through the middle band during this drag; only then does a
     * release near the end count.
     */
    boolean moveViewEnabled;
    /**
     * canDimScreen as it was at the end of the previous pass, so the switch to the big night clock
     * happens once, on the pass where it turns true.
     */
    boolean isOverlayShown;
    int dimStep;
    DateFormat dateFormat;
    String nextAlarmString;
    String messageString;
    /**
     * Number of holders inside runExclusive, for the debug logs.
     */
    int debugSemaphoreCount;
    int targetLevel;
    final int colorSwitchThreshold;
    /**
     * Screen brightness snapshot from the end of a snooze; it is the start level of the next
     * brightness ramp when finished is set.
     */
    int loopCount;
    long lastAlarmCheckTime;
    final int colorEvening;
    /**
     * UI handshake flags. After changing a value, the pass sets dimChanging (controls alpha),
     * autoStart (overlay alpha) or dimmed (picture alpha), and updateClockViews applies the value
     * on the UI thread and clears the flag.
     */
    boolean dimChanging;
    final int lowLevel;
    final int midLevel;
    final int highLevel;
    /**
     * Holds whether the window has focus, as onWindowFocusChanged last reported.
     */
    boolean dimmedByTimer;
    boolean pendingAlarmStart;
    boolean nightMode;
    String currentSound;
    /**
     * Quick sleep breathing phase: breatheIn tells whether the circle is growing, and
     * breathPhaseStart when the phase began. applyScheduleStep flips both when a phase has lasted
     * its share of the breath.
     */
    boolean breatheIn;
    long breathPhaseStart;
    float breathScale;
    boolean nightClockActive;
    /**
     * 0 for the plain sleep sound, 1 for quick sleep breathing, 2 for meditation. It chooses which
     * branch of applyScheduleStep runs and which icons show.
     */
    int quickSleepState;
    BroadcastReceiver timeReceiver;
    boolean sensorRegistered;
    boolean lightSensorActive;
    boolean fadeInDone;
    /**
     * Index into the alarm's soundSettings of the sound playing now; nightClockMode picks 0 or 1
     * by minute.
     */
    int currentSoundIndex;
    /**
     * Smoothed measure of acceleration change, used for shake detection. It starts at 10, and each
     * sample multiplies it by 0.9 and adds the change.
     */
    private float sensorMaxAccel;
    private float currentLevel;
    /**
     * Keeps the pass chain alive outside the active modes; onStart sets it and onStop clears it.
     */
    boolean keepScheduling;
    int layoutState;
    /**
     * Pass step at which the current light ramp began; updateBrightness measures the ramp from it.
     */
    int lightStartStep;
    String countdownString;
    /**
     * Pass step at which the current sound curve began; the volume ramp is measured from it.
     */
    int lastSoundStep;
    /**
     * Target alpha for decorView, the main frame overlay. The ramps, the snooze and applyClockMode
     * set it, and the pass moves brightness toward it.
     */
    float brightnessAnimStep;
    View contentView;
    /**
     * Working copy of circleView's alpha, moving toward brightnessScale.
     */
    float brightness2;
    /**
     * Current picture step, from 0 to 39, moving one step per pass toward alarmMinute.
     */
    int brightnessSet;
    /**
     * Start of the running sleep timer or power nap; their curves count tenths of a minute and
     * whole minutes from it.
     */
    long lastTapMillis;
    private ImageView brightnessImage;
    /**
     * Working alpha of the info and seek bar frames. It moves toward alphaStep, which
     * updateBrightness() sets.
     */
    float brightnessLevel2;
    float alphaStep;
    PhaseSetting dataStore;
    /**
     * Low-battery sound states read by the wake-up step. With alarmRinging3 set, the sound
     * restarts silently and alarmRinging4 is set; after that the volume rises to soundFinalVolume
     * within one minute and the regular ramps are skipped. alarmRinging3 also ends a snooze at
     * once.
     */
    boolean alarmRinging3;
    boolean alarmRinging4;
    /**
     * Set when the vibration ramp starts; from then on curveDepth holds the start step.
     */
    boolean vibrationStarted = false;
    /**
     * Target alpha of circleView (the picture), from 0 for dark to 1 for fully shown.
     */
    float brightnessScale = 1.0F;
    /**
     * Current vibration length in milliseconds.
     */
    int tickCount = 0;
    /**
     * Volume last handed to the player; it steps toward fadeTarget.
     */
    float brightnessStart = 0.0F;
    final int LEVEL_NONE = 0;
    final int LEVEL_LOW = 1;
    final int LEVEL_HIGH = 2;
    /**
     * Each touch on the main frame restarts a three-second timer that hides the system UI again.
     * Returning false leaves the touch unconsumed, so other listeners still receive it.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            WakeupActivity.this.scheduleDelayedAction(3000);
            return false;
        }
    };
    final String lastAction = "com.example.weatherproof:my_wakelock_tag";
    /**
     * Shake detection: a shake counts as the trigger shake_device, which snoozes or stops an alarm
     * when the settings list it.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Fetching x, y, z values
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // The previous magnitude is kept before it is overwritten, so the change between two
            // samples can be taken.
            currentLevel = currentAcceleration;

            // Calculating current acceleration (using vector length)
            currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);

            // Calculating change in acceleration
            float delta = currentAcceleration - currentLevel;

            // Decaying average to smooth out spikes
            sensorMaxAccel = sensorMaxAccel * 0.9f + delta;

            // Example: at rest the change is about 0, so the measure decays from 10 toward 0; a
            // jump in magnitude from 9.8 to 25 adds 15.2 and passes 12. Every sample above 12 goes
            // through pauseScheduler, so a long shake can call handleSettingChange more than once.
            if (sensorMaxAccel > 12) {
                pauseScheduler(new Action() {
                    @Override
                    public void run() {
                        onShakeDetected();
                    }
                });
            }
        }

        // Method to handle shake detection
        private void onShakeDetected() {
            handleSettingChange("shake_device");
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * One thread, so queued passes run one after another. A pass that pauseScheduler runs directly
     * on another thread is kept apart from them by updateLock.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Screen-saver shift of the big night clock in pixels, x at index 0 and y at index 1.
     * dayEnabled holds the direction of each (true moves toward positive offsets), and adjustStep
     * moves them.
     */
    int[] ambientSamples = new int[2];
    boolean[] dayEnabled = new boolean[2];
    long nightClockMillis = 0L;
    int startMinute = 0;
    boolean dismissed = true;
    /**
     * Formatters used only for log timestamps. defaultTitle holds the start of the last pass, and
     * defaultSubtitle holds the time the next pass was scheduled.
     */
    DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    DateFormat timeFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String defaultTitle = "";
    String defaultSubtitle = "";
    // Periodic update of light, sound and vibration; reschedules itself while anything is still changing
    Runnable alarmServiceRunnable = new Runnable() {
        // One update pass; it always runs under updateLock (see run). It derives the elapsed time,
        // starts a due wake-up, runs the step of the current mode, moves every animated value one
        // step toward its target, updates the views, and finally reschedules itself or lets the
        // chain stop.
        private void scheduleAlarmCheck() {
            // After onDestroy the pass returns without rescheduling, which ends the chain.
            if (isDestroyed()) {
                logDebug("", "Thread called but activity is already destroyed");
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
                return;
            }
            defaultTitle = timeFormat2.format(System.currentTimeMillis());
            // Default delay of one second before the next pass; the animation steps below lower
            // it.
            brightnessLevel = 1000;
            alarmRinging = false;
            long zeitJetzt = System.currentTimeMillis();
            // Elapsed whole seconds since alarmState.wakeUpStartTime. Every later step count comes
            // from this value, so a start time in the future gives negative steps.
            int duration = (int) (zeitJetzt - alarmState.wakeUpTime) / 1000;
            // (counted from the alarm time wakeUpTime, as the channels' start minutes are, e.g. light at -20)
            // tenths of a minute since the start
            int minutes10 = duration / 6;
            // Integer division truncates toward zero, so negative times are lowered by one: -5 s
            // gives 0 and then -1, and -6 s gives -1 and then -2. A time before the alarm thus
            // never maps to step 0.
            if (duration < 0) {
                minutes10--;
            }
            // The same holds for whole minutes: -30 s gives 0 and then -1, so the minute before
            // wakeUpTime is -1.
            int minutes = duration / 60;
            if (duration < 0) {
                minutes--;
            }
            // isAlarmDue is false while waking or snoozing, so a running wake-up is not restarted.
            if (isAlarmDue(zeitJetzt)) {
                logDebug("", "Thread fullscreenSettings"
                        + " mAlarmSettings: " + (alarmState.alarm != null) + " mAlarmSettingsIndex:" + alarmState.alarmIndex
                        + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " runStart: " + defaultTitle
                        + " time when scheduled: " + defaultSubtitle
                        + " debugSemaphore: " + debugSemaphoreCount + " isDestroyed: " + isDestroyed()
                        + " isFinishing: " + isFinishing());
                startWakeup();
            }
            switch (mode) {
                case WAKEUP:
                    // The battery level is read again at most every four minutes.
                    refreshIfDue(zeitJetzt, false);
                    // A missing alarm is logged and reported when allowed, and a system alarm with
                    // request code 32003 is set one minute ahead.
                    if (alarmState == null || alarmState.alarm == null) {
                        logDebug("", "Null in Wakeup fullScreenSettings==0: " + alarmState);
                        if (SettingsHelper.canWriteSystemSettings())
                            SettingsHelper.showErrorDialog(appContext, new Exception(""), "Null in Wakeup", true);
                        alarmManager.setAlarm(appContext, 32003, zeitJetzt + 60000L);
                    }
                    // After maxWakeUpMinutes the wake-up ends as dragged, with the
                    // overlapping-alarm check, and this pass skips the ramps.
                    if (minutes >= alarmState.alarm.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from wakeup maxWakeUpMinutes");
                        stopWakeup(true, true);
                        break;
                    }

                    // Wir sind in einem der Zustände, in dem die Töne abgespielt werden
                    // ...aber die Batterie ist leer
                    if (alarmRinging4) {
                        // The volume is measured from lastSoundStep over 10 steps, which is one
                        // minute, from 0 up to soundFinalVolume.
                        fadeTarget = SettingsHelper.lerpOverTime(minutes10, lastSoundStep, 10, 0.0F, alarmState.alarm.soundFinalVolume);
                    }

                    // ...und die Batterie ist gerade leer geworden
                    else if (alarmRinging3) {
                        // The sound restarts at volume 0 so the branch above can raise it. The
                        // start step is recorded and the state moves on to alarmRinging4.
                        soundManager.startSound(appContext, 0.0F, true, appSettings.soundUseSystemVolume, appSettings.soundUseSystemVolume, alarmState.alarm.soundSettings[currentSoundIndex].createSound(appContext), alarmState.alarm.getAudioStream(), false);
                        lastSoundStep = minutes10;
                        alarmRinging4 = true;
                        analytics.logEvent("my_low_bat", null);
                        AppLog.Logger.log("", getString(com.gallatra.weatherproof.R.string.battery_to_low_notify));
                    } else {
                        // Auto snooze runs only when it is configured and canSnooze allows it.
                        // With snoozeModes fullOnly the snooze is not dragged, so transitToSnooze
                        // turns the quick light off, stops the sound and releases the wake lock.
                        // Otherwise the light stays on and the sound goes on at the snooze volume,
                        // unless that volume is 0.
                        if (alarmState.alarm.snoozeAutoEnabled && canSnooze()) {
                            // Auto snooze if not finished
                            if (!finished && minutes >= alarmState.alarm.snoozeAutoTime) {
                                logDebug("", "auto snooze");
                                WakeupActivity.this.transitToSnooze(!(alarmState.alarm.snoozeModes.equals("fullOnly")));
                                break;
                            }
                            // Auto snooze if finished
                            if (alarmState.alarm.snoozeAutoEnabled && finished && minutes >= startMinute + alarmState.alarm.getRampDurationMinutes(snoozeCount) + alarmState.alarm.snoozeAutoTime) {
                                // With finished set, the auto snooze waits snoozeAutoTime minutes
                                // after the shorter ramp that began at startMinute. Example:
                                // startMinute 12, a ramp of 3 and snoozeAutoTime 5 give minute 20.
                                logDebug("", "auto snooze");
                                WakeupActivity.this.transitToSnooze(!(alarmState.alarm.snoozeModes.equals("fullOnly")));
                                break;
                            }
                        }
                        // Light
                        if (alarmState.alarm.lightActive) {
                            // With finished set and a restart after the configured start, the
                            // light ramp starts again at startMinute, over the post-snooze ramp
                            // length and from the levels snapshotted when the snooze ended.
                            // Otherwise it uses the alarm's configured start, length and levels.
                            int rampStart;
                            int rampDuration;
                            float startLevel;
                            int startScreenBrightness;
                            if (finished && startMinute > alarmState.alarm.lightStartMinutes) {
                                rampStart = startMinute;
                                rampDuration = alarmState.alarm.getRampDurationMinutes(snoozeCount);
                                startLevel = breathPhase;
                                startScreenBrightness = loopCount;
                            } else {
                                rampStart = alarmState.alarm.lightStartMinutes;
                                rampDuration = alarmState.alarm.lightRampDurationMinutes;
                                startLevel = alarmState.alarm.lightStartAlpha;
                                startScreenBrightness = alarmState.alarm.lightStartBrightness;
                            }
                            // The first pass at or after the ramp start records its step. Example:
                            // with a ramp start of -20, at 19 min 59 s before wakeUpTime the
                            // duration is -1199 s, so minutes is -20 and minutes10 is -200, which
                            // becomes lightStartStep.
                            if (minutes >= rampStart && !pendingSnooze) {
                                pendingSnooze = true;
                                lightStartStep = minutes10;
                                pendingRotation = false;
                            }
                            updateBrightness(minutes10, minutes, lightStartStep, rampStart, rampDuration, startLevel, startScreenBrightness, alarmState.alarm.lightFinalAlpha, alarmState.alarm.lightFinalBrightness, alarmState.alarm.lightUseFlashlight, alarmState.alarm.flashLightCameraId, appSettings.lightUseBrightness, alarmState.alarm.lightFinalPulse, alarmState.alarm.lightFinalPulseInterval, alarmState.alarm.lightFinalPulseAlpha);

                        }
                        // Sound
                        if (alarmState.alarm.soundActive) {
                            int rampStart;
                            int rampDuration;
                            float startVolume;
                            // The same choice is made for the sound. After a restart the volume
                            // starts from the snapshot in alpha, otherwise from 0.
                            if (finished && startMinute > alarmState.alarm.soundStartMinutes) {
                                rampStart = startMinute;
                                rampDuration = alarmState.alarm.getRampDurationMinutes(snoozeCount);
                                startVolume = alpha;
                            } else {
                                rampStart = alarmState.alarm.soundStartMinutes;
                                rampDuration = alarmState.alarm.soundRampDurationMinutes;
                                startVolume = 0.0F;
                            }
                            if (minutes >= rampStart) {
                                // The sound starts once per curve, and not while a stop is
                                // pending. It starts at volume 0, and the fade step of the pass
                                // then brings it up.
                                if (!alarmFired && !quickSleepShown) {
                                    alarmFired = true;
                                    dragging = true;
                                    if (!soundManager.playing) {
                                        // nightClockMode picks the final sound once the configured
                                        // sound ramp is over.
                                        currentSoundIndex = WakeupActivity.this.nightClockMode(minutes);
                                        soundManager.startSound(appContext, 0.0F, true, appSettings.soundUseSystemVolume, appSettings.soundUseSystemVolume, alarmState.alarm.soundSettings[currentSoundIndex].createSound(appContext), alarmState.alarm.getAudioStream(), false);
                                        logDebug("soundManager", "startSound: ");
                                    }
                                    lastSoundStep = minutes10;
                                }
                                // The ramp is handed over in steps: a 10-minute ramp is 100 steps,
                                // counted from lastSoundStep.
                                fadeTarget = SettingsHelper.lerpOverTime(minutes10, lastSoundStep, rampDuration * 10, startVolume, alarmState.alarm.soundFinalVolume);
                            }
                        }
                        // Vibration
                        if (alarmState.alarm.vibrationActive) {
                            // The same choice of start and length is made for the vibration ramp.
                            int rampStart;
                            int rampDuration;
                            if (finished && startMinute > alarmState.alarm.vibrationStartMinutes) {
                                rampStart = startMinute;
                                rampDuration = alarmState.alarm.getRampDurationMinutes(snoozeCount);
                            } else {
                                rampStart = alarmState.alarm.vibrationStartMinutes;
                                rampDuration = alarmState.alarm.vibrationRampDurationMinutes;
                            }
                            if (minutes >= rampStart) {
                                if (!vibrationStarted) {
                                    vibrationStarted = true;
                                    curveDepth = minutes10;
                                    // Resetting the last vibration time makes the first vibration
                                    // of the ramp fire on this pass.
                                    lastVibrationStart = 0;
                                }
                                // Ramp length in pass steps: a 5-minute ramp is 50 tenths of a
                                // minute.
                                int rampSteps = rampDuration * 10;
                                // Intervall
                                pausedAtMillis = SettingsHelper.lerpInt(minutes10, curveDepth, rampSteps, alarmState.alarm.vibrationStartIntervalSeconds, alarmState.alarm.vibrationFinalIntervalSeconds);
                                Log.d("VibrationInterval", String.format("%d", pausedAtMillis));
                                // Länge
                                tickCount = SettingsHelper.lerpInt(minutes10, curveDepth, rampSteps, alarmState.alarm.vibrationStartLengthMilliseconds, alarmState.alarm.vibrationFinalLengthMilliseconds);
                                Log.d("VibrationLength", String.format("%d", tickCount));
                                // Example: with an interval of 30 s, a vibration fires once more
                                // than 30000 ms have passed since the last one. Since passes run
                                // every 100 or 1000 ms, the actual gap can be up to about a second
                                // longer.
                                if (zeitJetzt - lastVibrationStart > pausedAtMillis * 1000L) {
                                    logDebug("vibrate", "vibrate " + tickCount);
                                    alarmHelper.vibrate(tickCount);
                                    lastVibrationStart = zeitJetzt;
                                }
                            }
                        }
                    }
                    break;
                case SNOOZE:
                    // A snooze also ends the wake-up once maxWakeUpMinutes have passed since
                    // wakeUpTime.
                    if (minutes >= alarmState.alarm.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from snooze maxWakeUpMinutes");
                        stopWakeup(true, true);
                        break;
                    }

                    // Light
                    if (alarmState.alarm.lightActive) {
                        // During a snooze the overlay shows snoozeAlpha while the quick light is
                        // on and fades to 0 while it is off; with lightUseBrightness, the screen
                        // brightness follows in the same way.
                        brightnessAnimStep = snoozeActive ? alarmState.alarm.snoozeAlpha : 0.0F;
                        if (appSettings.lightUseBrightness)
                            brightnessSetting = snoozeActive ? alarmState.alarm.snoozeBrightness : 0;
                    }

                    // The snooze ends when its end time has passed or the low-battery state has
                    // started. The light, brightness and volume reached so far are snapshotted as
                    // the start values of the next ramp.
                    if (zeitJetzt > computeSnoozeEnd() || alarmRinging3) {
                        transitFromSnoozeToWakeup();
                        // Setting a new soft wakeup time
                        startMinute = minutes;
                        breathPhase = brightnessAnimStep;
                        loopCount = brightnessSetting;
                        alpha = fadeTarget;
                    }

                    break;

                // The sleep modes run their own curves, counted from lastTapMillis.
                case POWER_NAP:
                    updateSleepProgress();
                    break;
                case SLEEP_TIMER:
                    checkSleepTimerState();
                    break;
                default:
                    break;
            }
            // Chooses the target picture step: the wake-up light ramp, a sleep mode's light curve,
            // or the night clock's sun phase. In IDLE it keeps its last value.
            if (isActiveMode()) {
                if (isWakingOrSnoozing() && alarmState.alarm.lightActive) {
                    // The picture step goes from 39 (faded) to 0 (shown) over the configured light
                    // ramp, measured from lightStartMinutes rather than from lightStartStep.
                    alarmMinute = SettingsHelper.lerpInt(minutes10,
                            alarmState.alarm.lightStartMinutes * 10,
                            alarmState.alarm.lightRampDurationMinutes * 10,
                            39,
                            0);
                    // In SUNSET mode the step runs the other way over half the range: 39 gives 39
                    // - 19 = 20, and 0 gives 39.
                    if (alarmState.alarm.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.SUNSET)
                        alarmMinute = 39 - alarmMinute / 2;
                } else if (isSleepMode() && getSleepOrNapSettings().lightEnabled) {
                    alarmMinute = WakeupActivity.this.computeSliderPosition(
                            getSleepOrNapSettings());
                }
            } else if (mode == Mode.NIGHT_CLOCK) {
                // The night clock picture follows the sun: offset 39 at night, 0 by day, and
                // values in between during twilight.
                currentLight = computeLightState();
                alarmMinute = currentLight.offset;
            }

            alarmScheduled = false;
            // brightnessSet moves one step per pass toward the target. nightClockChanging is set
            // after each step and cleared by circleView's draw listener, and the step waits for it
            // unless the time test allows the step.
            if (brightnessSet != alarmMinute) {
                brightnessLevel = Math.min(brightnessLevel, 100);
                if (!nightClockChanging || zeitJetzt + 1000 > lastNightClockMillis) {
                    brightnessSet = SettingsHelper.stepTowards(brightnessSet, alarmMinute, 1);
                    // Der Bildausschnitt wird aber nur gezeigt, wenn nicht geweckt wird
                    if (!isActiveMode()) {
                        if (mode != Mode.NIGHT_CLOCK || !bigClockEnabled && !iconFrameVisible) {
                            float max = 39f;
                            // Example: brightnessSet 13 gives (39 - 13) / 39, about 0.67. During
                            // an alarm or a sleep mode the picture scale is left alone.
                            brightnessScale = (max - brightnessSet) / max;
                        }
                        applyScreenBrightness();
                    }
                    alarmScheduled = true;
                    lastNightClockMillis = zeitJetzt;
                    nightClockChanging = true;
                    alarmRinging = true;
                }
            }
            // this only animates the transition between screenOn and AlarmOn
            // full screen off is set instantly
            brightness = decorView.getAlpha();
            brightness2 = circleView.getAlpha();
            // These four comparisons decide which values still need a step; a difference of 0.01
            // or less counts as reached.
            boolean brightnessAnimation = Math.abs(brightness - brightnessAnimStep) > 0.01;
            boolean dimmingAnimation = Math.abs(brightness2 - brightnessScale) > 0.01;
            boolean screenDark = Math.abs(brightness2) < 0.01;
            boolean nightClockAnimation = Math.abs(brightnessLevel2 - alphaStep) > 0.01;
            // darkAnimation: the picture is still visible but should vanish. The overlay and
            // control alphas wait until it is gone.
            boolean darkAnimation = !screenDark && brightnessScale == 0f;
            // dimming: the overlay is dark but should show, so the picture waits for it. When
            // fading in the overlay goes first, and when fading out the picture goes first.
            boolean dimming = Math.abs(brightness) < 0.01 && brightnessAnimStep > 0.01;

            // Example: lightMaxChangeSpeed 8 gives a step of about 0.031, so a fade from 0 to 1
            // takes about 32 passes, roughly 3.2 s at 100 ms each. Over a dark picture the value
            // jumps at once.
            if (nightClockAnimation && !darkAnimation) {
                dimChanging = true;
                float stepContent = appSettings.lightMaxChangeSpeed / 255f;
                if (screenDark) {
                    stepContent = 99999f;
                }
                brightnessLevel2 = SettingsHelper.moveTowards(brightnessLevel2,
                        alphaStep, stepContent);
                brightnessLevel = Math.min(brightnessLevel, 100);
                alarmRinging = true;
            }
            if (brightnessAnimation && !darkAnimation) {
                autoStart = true;
                float stepActivity = appSettings.lightMaxChangeSpeed / 255f;
                if (screenDark) {
                    stepActivity = 99999f;
                }
                brightness = SettingsHelper.moveTowards(brightness, brightnessAnimStep, stepActivity);
                brightnessLevel = Math.min(brightnessLevel, 100);
                alarmRinging = true;
            }

            // The picture alpha moves at the same speed, without the jump.
            if (dimmingAnimation && !dimming) {
                dimmed = true;
                brightness2 = SettingsHelper.moveTowards(brightness2, brightnessScale,
                        appSettings.lightMaxChangeSpeed / 255f);
                brightnessLevel = Math.min(brightnessLevel, 100);
                alarmRinging = true;
            }

            // Switch to the big night clock once the screen may be dimmed
            if (canDimScreen() && !isOverlayShown) {
                // The big clock is entered on the first pass where dimming is allowed, and the
                // full view refresh redraws the icons and the clock for it.
                clockState = ClockState.BIG_NIGHT_CLOCK;
                updateFromSettings(false, false, false);
            }
            else {
                updateClockViews();
            }

            // Wenn sich sensor geändert hat, dann Bild aktualisieren
            boolean useSensor = shouldUseSensor();
            // isBlocked holds whether the previous pass used the night clock icon set; a change
            // re-renders the icons.
            if (useSensor != isBlocked) {
                updateFromSettings(false, false, false);
            }

            // Wenn die Uhrzeit geändert hat und ein anderer Dämmerungsstatus vorliegt, soll ein neues
            // Nachtlicht angezeigt werden

            if (mode == Mode.NIGHT_CLOCK && isActiveMode() == false && appSettings.extraSettings.sundialAdjust && dataStore != null) {
                // A sun phase crossing into or out of Night, while the clock state no longer fits,
                // acts like a screen touch and toggles the icon frame on the UI thread.
                if ((dataStore.phase == PhaseSetting.Phase.Night && currentLight.phase != PhaseSetting.Phase.Night && clockState == ClockState.BIG_NIGHT_CLOCK) ||
                        (dataStore.phase != PhaseSetting.Phase.Night && currentLight.phase == PhaseSetting.Phase.Night && clockState == ClockState.MOON)) {
                    runOnUiThread(() -> runUiAction());
                    AppLog.Logger.log("", "night clock sundialPhase change requires night clock change");
                }
            }
            // Um den Nachtmodus in der nächsten Runde anzupassen
            isOverlayShown = canDimScreen();

            dataStore = currentLight;

            isBlocked = shouldUseSensor();

            // Screen brightness
            if (appSettings.lightUseBrightness && BrightnessController.checkWriteSettings(appContext)) {
                // The system brightness steps toward brightnessSetting by rampLampSpeed per pass,
                // provided the app may write the settings.
                int old = brightnessController.readSystemBrightness();
                if (old != brightnessSetting) {
                    old = SettingsHelper.stepTowards(old, brightnessSetting, appSettings.rampLampSpeed);
                    brightnessController.setSystemBrightness(old);
                    alarmRinging = true;
                    brightnessLevel = Math.min(brightnessLevel, 100);
                }
            }
            // The stop paths (alarm stopped, snooze, night clock sound off) ask for this pending stop as soundStopped.
            if (soundStopped) { soundStopped = false; quickSleepShown = true; }
            // Volume fade: the player volume moves 8/255 per pass toward fadeTarget, which is 0
            // when a stop is pending. Example: going from 1.0 to 0 takes 32 passes, about 3.2 s at
            // 100 ms each. Once the volume reaches 0 with a stop pending, playback stops.
            if (soundManager.playing) {
                if (quickSleepShown) {
                    fadeTarget = 0;
                }
                if (Math.abs(brightnessStart - fadeTarget) > 0.01) {
                    Log.d("Volume", String.format("%f", fadeTarget));
                    brightnessStart = SettingsHelper.moveTowards(brightnessStart, fadeTarget, 8.0f/255f);
                    soundManager.setPlayerVolume(brightnessStart);
                    brightnessLevel = Math.min(brightnessLevel, 100);
                    alarmRinging = true;
                } else if (quickSleepShown) {
                    logDebug("soundManager", "stop");
                    // -1 means the manager had no player although playing was set; this is
                    // reported on the UI thread when allowed.
                    int position = soundManager.stopPlayback();
                    if (position == -1) {
                        if (SettingsHelper.canWriteSystemSettings())
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SettingsHelper.reportPermissionError(appContext, new Exception(), "Sound playing but mediaPlayer is null", "", alarmManager, appSettings, isActiveMode());
                                }
                            });
                    }
                    quickSleepShown = false;
                }
            } else if (quickSleepShown) {
                quickSleepShown = false;
                logDebug("soundManager", "deactivated was not active");
            }

            // When the alarm changes its sound at the end of the ramp, the current sound's
            // playlist advances and the sound is faded out. Once it has stopped, a later pass
            // starts the final sound at the current target volume.
            if (isWakingOrSnoozing()) {
                int nextSoundIndex = WakeupActivity.this.nightClockMode(minutes);
                if (currentSoundIndex != nextSoundIndex && alarmState.alarm.soundChangeFinal) {
                    // look for next audio
                    Sound sound = alarmState.alarm.soundSettings[currentSoundIndex].createSound(appContext);
                    SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
                    SettingsHelper.advancePlaylist(sound, preferences, false, appSettings.isAvailable(appSettings.alarmFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
                    if (soundManager.playing) {
                        if (!quickSleepShown)
                            quickSleepShown = true;
                    } else {
                        currentSoundIndex = nextSoundIndex;
                        soundManager.startSound(
                            appContext,
                            fadeTarget,
                            true,
                            appSettings.soundUseSystemVolume,
                            appSettings.soundUseSystemVolume,
                            alarmState.alarm.soundSettings[nextSoundIndex].createSound(appContext),
                            alarmState.alarm.getAudioStream(),
                            false);
                    }
                }
            }

            // The chain stops only outside the active modes, with nothing animating, and outside
            // the span from onStart to onStop. Otherwise the next pass is queued after
            // brightnessLevel milliseconds.
            if (!isActiveMode() && !alarmRinging && !keepScheduling) {
                scheduledFuture = null;
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
            } else {
                scheduledFuture = scheduler.schedule(alarmServiceRunnable, brightnessLevel, TimeUnit.MILLISECONDS);
                defaultSubtitle = timeFormat2.format(System.currentTimeMillis());
            }
        }

        // Runs on the UI thread when the sun phase changes and does the same as a tap on the
        // screen.
        private void runUiAction() {
            handleScreenTouch();
        }

        // Each pass holds updateLock, so it never overlaps an action run through pauseScheduler,
        // through runExclusive or from onDestroy.
        @Override
        public void run() {
            runExclusive(() -> scheduleAlarmCheck());
        }
    };
    /**
     * One permit, and not reentrant: a holder that tried to acquire it again would wait forever.
     * This is why pauseScheduler runs nested actions directly.
     */
    Semaphore updateLock = new Semaphore(1);
    int breathPercent = 60;
    /**
     * Breathing progress used instead of time when SettingsHelper.debugMode is on; startQuickSleep
     * advances it modulo 100.
     */
    int breathCounter = -1;
    final int maxBrightness = 100;
    final int colorNight = 0;
    final int colorDawn = 1;
    final int colorDay = 2;
    final int alarmRequestCode = 3;
    final int colorSunrise = 4;
    final int colorSunset = 5;
    final int colorMoon = 6;
    final int colorStar = 7;
    final int colorCloud = 8;
    Timer clockTimer = new Timer();
    /**
     * Whether the icon and info frame shows. updateFromSettings stores it in the preferences, and
     * onSaveInstanceState stores it in the bundle.
     */
    boolean iconFrameVisible = true;
    boolean alarmRinging2 = false;
    ClockState clockState = ClockState.OFF;
    // window flags: allow lock while screen on, keep screen on, dismiss keyguard, turn screen on
    final int levelA = 1;
    final int levelB = 128;
    final int levelA2 = 4194305;
    final int levelB2 = 2097280;
    String lastEventTag = "";
    boolean sunsetEnabled = false;
    long sleepTimerStartMillis = 0L;
    float fadeAlpha = -1.0F;
    boolean isOverlayShown2 = false;
    int uiVisibilityFlags = 4870;
    /**
     * Screen off during a wake-up or snooze counts as the screen_off_button trigger; screen on is
     * only logged.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeupActivity.this.logDebug("Lifecycle", "screen isDestroyed: " + WakeupActivity.this.isDestroyed());
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_OFF")) {
                WakeupActivity.this.logDebug("Lifecycle", "screen off");
                WakeupActivity.this.onScreenOff(true);
            } else if (action.equals("android.intent.action.SCREEN_ON")) {
                WakeupActivity.this.logDebug("Lifecycle", "screen on");
            }
        }
    };
    /**
     * Keeps charging current for the ad decision in runIfSettingsReady and refreshes the views,
     * such as the charging hint.
     */
    BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeupActivity.this.logDebug("Lifecycle", "powerConnection isDestroyed: " + WakeupActivity.this.isDestroyed());
            String action = intent.getAction();
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                WakeupActivity.this.charging = true;
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                WakeupActivity.this.charging = false;
            }
            WakeupActivity.this.updateFromSettings(false, false, false);
        }
    };
    /**
     * A time zone change reschedules the next alarm without a toast, but not while a mode is
     * active.
     */
    BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeupActivity.this.logDebug("Lifecycle", "timeZoneChange");
            WakeupActivity.this.pauseScheduler(new Action() {
                @Override
                public void run() {
                    if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") && !WakeupActivity.this.isActiveMode()) {
                        WakeupActivity.this.updateFromSettings(true, false, true);
                    }
                }
            });
        }
    };
    final int maxSnoozes = 5;
    int lastPlayedIndex = -1;
    final int lightNumber;
    private final Handler hideHandler = new Handler();

    /**
     * Static flag for the soft light: turnLightOn sets it and endSoftLight clears it. It also
     * picks the light bulb icon and the overlay alpha in applyClockMode.
     */
    public static boolean bigClockEnabled;


    /**
     * Shows the action bar; hideSystemUi removes it from uiHandler before hiding the bar.
     */
    private final Runnable actionBarHideRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();
        }
    };
    /**
     * Hides the action bar at once and the system bars 300 ms later. It is posted three seconds
     * after a touch and by applyClockMode.
     */
    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    String labelText;
    String alarmName;
    /**
     * Time of the previous UI refresh in milliseconds, so a refresh can notice that skipTimeStamp
     * has just passed.
     */
    long elapsedMinutes;

    boolean finishedFlag;
    PhaseSetting sunPhase, nextSunPhase;
    BroadcastReceiver receiver;

    /**
     * True in the night clock once both alarmMinute and alarmHour equal the current light offset.
     * getCurrentSettings then switches to the night clock's display settings, and the separator
     * may blink.
     */
    private boolean isNightClockActive() {
        int offset = computeLightState().offset;
        return mode == Mode.NIGHT_CLOCK && alarmMinute == offset && alarmHour == offset;
    }

    // moves the sample back and forth between -lvl and lvl, reversing direction at each bound
    private void adjustStep(int lvl, int inc, int i) {
        // Example with lvl 2 and inc 1, starting at 0 and moving up: 1, 2, 2 (the direction
        // flips), 1, 0, -1, -2, -2 (it flips again), -1. Each bound is held for one extra call.
        if (dayEnabled[i]) {
            if (ambientSamples[i] + inc <= lvl)
                ambientSamples[i] += inc;
            else {
                ambientSamples[i] = lvl;
                dayEnabled[i] = false;
            }
        } else {
            if (ambientSamples[i] - inc >= -lvl) {
                ambientSamples[i] -= inc;
            } else {
                ambientSamples[i] = -lvl;
                dayEnabled[i] = true;
            }
        }
    }

    /**
     * Power nap progress: seconds since lastTapMillis, turned into tenths of a minute (divided by
     * 6) and minutes (divided by 60), are handed to the nap's curve.
     */
    private void updateSleepProgress() {
        long timeNow = System.currentTimeMillis();
        int currentStep = (int) (timeNow - lastTapMillis) / 1000;
        int currentSixSeconds = currentStep / 6;
        int minutes = currentStep / 60;
        applyScheduleStep(appSettings.powerNapSound, currentSixSeconds, minutes, timeNow);
    }

    /**
     * Prepares ads when the no-ads feature is not available and the ad manager is not ready yet.
     * Outside a wake-up or snooze they are prepared paused, and a successful preparation resumes
     * the manager on the next message.
     */
    private void applyPreferences(SharedPreferences sharedPreferences) {
        if (!appSettings.isAvailable(appSettings.noAdsFeature.featureId, sharedPreferences) && !adManager.ready) {
            boolean paused = ! isWakingOrSnoozing();
            if (adManager.preInitialize(WakeupActivity.this,sharedPreferences, paused ) )
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adManager.onResume();
                    }
                });
        }
    }

    /**
     * Remembers that a chooser was confirmed, so startIfNotShown skips it next time.
     */
    private void trackChoice(String key) {
        SharedPreferences.Editor writer = SettingsHelper.getAppPreferences(appContext).edit();
        writer.putBoolean(key, true);
        writer.apply();
    }

    /**
     * Adding a minute rounds up to the next whole minute: 90 s becomes 2m, and both 59 s and 0 s
     * become 1m. Minutes are left out once days show: 25 h 30 min becomes 1d 1h.
     */
    private String formatRemainingTime(long ms) {
        ms = ms + 60 * 1000; //add 1 minute to get the rounding to 1 minute
        long days = TimeUnit.MILLISECONDS.toDays(ms);
        long hours  = TimeUnit.MILLISECONDS.toHours(ms - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));
        String v = "";
        if (days>0)
            v = v +  String.format("%dd", days);
        if (hours>0 || days>0) {
            if (!v.isEmpty())
                v = v + " ";
            v = v + String.format("%dh", hours);
        }
        if (days==0) {
            if (!v.isEmpty())
                v = v + " ";
            v = v + String.format("%dm", minutes);
        }
        return (v);
    }

    private boolean isAlarmStillValid() {
        if (isActiveMode())
            return ((isWakingOrSnoozing() && alarmState.alarm != null && alarmState.alarm.showInfo)
                    || isPowerNapActive())
            ;
        else
            return true;
    }

    /**
     * Refreshes the skip, forward and backward icons. The skip icon reads unskip while a skip lies
     * ahead. Forward and backward show only when findNextAlarm, asked with the shift changed by
     * five minutes, still gives this alarm's index.
     */
    private void updateNavigationButtons(long timeNow) {
        boolean monochrome1 = shouldUseSensor();
        boolean nextAlarmPending = isNextAlarmPending(timeNow);
        if (nextAlarmPending) {
            if (appSettings.skipTimeStamp > timeNow)
                SettingsHelper.setAlarmImage(this.appContext, leafImage, "unskip", monochrome1, appSettings);
            else
                SettingsHelper.setAlarmImage(this.appContext, leafImage, "skip", monochrome1, appSettings);
        }
        SettingsHelper.setAlarmImage(appContext, forwardButton, "forward", monochrome1, appSettings);
        SettingsHelper.setAlarmImage(appContext, backWard, "backward", monochrome1, appSettings);

        // Navigation needs a stored alarm (index 0 or more) and is not offered in the alternate
        // store build.
        boolean showNavigationIcon = (alarmState.alarm != null && alarmState.alarmIndex >= 0 && !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(forwardButton, showNavigationIcon && (alarmManager.findNextAlarm( Math.max(timeNow, appSettings.skipTimeStamp ), false, alarmState.alarmIndex, appSettings.shiftMinutes + 5) == alarmState.alarmIndex));

        SettingsHelper.setVisible(backWard, showNavigationIcon && (alarmManager.findNextAlarm( Math.max( timeNow,appSettings.skipTimeStamp ), false, alarmState.alarmIndex, appSettings.shiftMinutes - 5) == alarmState.alarmIndex));

        SettingsHelper.setVisibleOrGone(durationText, isNightClockDue(timeNow));
        SettingsHelper.setVisible(leafImage, nextAlarmPending);
    }

    /**
     * Repeated touches keep pushing the hide back, so the UI hides delay ms after the last touch.
     */
    private void scheduleDelayedAction(int delay){
        uiHandler.removeCallbacks(showUiRunnable);
        uiHandler.postDelayed(showUiRunnable, delay);
    }

    /**
     * Analytics for a sleep timer or power nap curve. Fractions are sent as rounded percentages;
     * an alpha of 0.8, for example, becomes 80.
     */
    private Bundle buildTimerBundle(AlarmConfig alarmConfig) {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", alarmConfig.duration);
        //add light curve
        bundle.putString("lightActive", String.valueOf(alarmConfig.lightEnabled));
        if (alarmConfig.lightEnabled) {
            bundle.putInt("lightStartMinutes", alarmConfig.lightStartMinutes);
            bundle.putInt("lightEndMinutes", alarmConfig.lightEndMinutes);
            bundle.putInt("lightStartAlpha", Math.round(alarmConfig.lightStartAlpha * 100));
            bundle.putInt("lightFinalAlpha", Math.round(alarmConfig.lightFinalAlpha * 100));
        }
        //add sound curve
        bundle.putString("soundActive", String.valueOf(alarmConfig.soundEnabled));
        if (alarmConfig.soundEnabled) {
            bundle.putInt("soundStartMinutes", alarmConfig.soundStartMinutes);
            bundle.putInt("soundEndMinutes", alarmConfig.soundEndMinutes);
            bundle.putInt("soundStartVolume", Math.round(alarmConfig.soundStartVolume * 100));
            bundle.putInt("soundFinalVolume", Math.round(alarmConfig.soundFinalVolume * 100));
            bundle.putString("soundName", soundName(alarmConfig.sound));
        }
        bundle.putInt("sleepMode", quickSleepState);
        bundle = putQuickSleepInfo(bundle);
        return bundle;
    }

    private void setControlsAlpha(float v) {
        contentView.setAlpha( v);
        frameView.setAlpha(v);
    }

    /**
     * The slider frame never drops below sliderMinAlpha: an overlay alpha of 0 with sliderMinAlpha
     * 0.3 still leaves the slider at 0.3.
     */
    private void setOverlayAlpha(float v) {
        decorView.setAlpha( v);
        mainFrameSeekBar.setAlpha( Math.max( v, appSettings.sliderMinAlpha));
    }

    /**
     * Picture step for a sleep mode's light curve, going from 14 to 39 over the tenths of a minute
     * since lastTapMillis. Example: a duration of 30, a light start of 5 and an end of 10 give 150
     * steps starting at step 50.
     */
    private int computeSliderPosition(AlarmConfig alarmConfig) {
        int currentStepPx10 = (int) (System.currentTimeMillis() - lastTapMillis) / 1000 / 6;
        int minStepPx10 = alarmConfig.lightStartMinutes * 10;
        int maxstep = this.remainingMinutes(alarmConfig.lightStartMinutes, alarmConfig.lightEndMinutes) * 10;
        int stepPx1 = SettingsHelper.lerpInt(currentStepPx10, minStepPx10, maxstep, 14, 39);
        return stepPx1;
    }

    private void setSliderVisible(boolean b) {
        SettingsHelper.setVisible( notifyFrame2, b);
        SettingsHelper.setVisible( brightnessSeekBar, b);
    }

    /**
     * Night clock light state from the sun. Outside sundial mode, or on days that isNightAt
     * rejects, it is always Night with offset 39. Otherwise the four sun times are turned into
     * local hours and compared with the current hour, for example 06:15 as 6.25.
     */
    private PhaseSetting computeLightState () {
        PhaseSetting currentPhase = new PhaseSetting();
        currentPhase.offset = 39;
        currentPhase.phase = PhaseSetting.Phase.Night;
        if (appSettings.extraSettings.sundialAdjust) {
            //calculate if actual time is within the actual sun phase
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            if (appSettings.extraSettings.isNightAt(day)) {
                double timeZoneOffset = (double) TimeUnit.MILLISECONDS.toHours(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                double sunriseTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.nightModeSchedule.latitude, appSettings.extraSettings.nightModeSchedule.longitude, true, SettingsHelper.zeroAngleRad) + timeZoneOffset;
                double goldenHourStartTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.nightModeSchedule.latitude, appSettings.extraSettings.nightModeSchedule.longitude, true, SettingsHelper.civilTwilightRad) + timeZoneOffset;
                double sunsetTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.nightModeSchedule.latitude, appSettings.extraSettings.nightModeSchedule.longitude, false, SettingsHelper.zeroAngleRad) + timeZoneOffset;
                double goldenHourEndTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.nightModeSchedule.latitude, appSettings.extraSettings.nightModeSchedule.longitude, false, SettingsHelper.civilTwilightRad) + timeZoneOffset;
                double currentTime = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0;
                // Between the civil twilight start and sunrise the offset falls from 39 to 0, and
                // between sunset and the twilight end it rises from 0 to 39. Times outside all
                // three ranges keep Night.
                if (currentTime > goldenHourStartTime && currentTime < sunriseTime) {
                    currentPhase.offset = SettingsHelper.roundToInt( SettingsHelper.mapRange(currentTime, goldenHourStartTime, sunriseTime, 39.0, 0.0));
                    currentPhase.phase = PhaseSetting.Phase.GoldenHourRise;
                } else if (currentTime >= sunriseTime && currentTime < sunsetTime) {
                    currentPhase.offset = 0;
                    currentPhase.phase = PhaseSetting.Phase.Day;
                } else if (currentTime >= sunsetTime && currentTime < goldenHourEndTime) {
                    currentPhase.offset = SettingsHelper.roundToInt( SettingsHelper.mapRange(currentTime, sunsetTime, goldenHourEndTime, 0.0, 39.0));
                    currentPhase.phase = PhaseSetting.Phase.GoldenHourSet;
                }
            }
        }
        return currentPhase;
    }


    /**
     * Handles a tap on the screen. Outside the active modes it toggles the icon frame; hiding the
     * frame in the night clock also ends the soft light and the flashlight. In every mode it
     * restarts the auto-hide, cancels the pending quick light switch-off, acts according to the
     * mode and then does a full refresh.
     */
    private void handleScreenTouch() {
        if (! isActiveMode() ) {
            iconFrameVisible = !iconFrameVisible;
            updateNotifyFrames();
            if ((mode == Mode.NIGHT_CLOCK) && (!iconFrameVisible) && bigClockEnabled)
                endSoftLight();

            if ((mode == Mode.NIGHT_CLOCK) && (!iconFrameVisible) && alarmModeActive)
                cancelAlarmMode();
            applyClockMode();
        }

        postDelayedRefresh();

        hideHandler.removeCallbacks(hideRunnable);

        switch (mode) {
            case WAKEUP:
                // If the touch will snooze, the snooze sets the light itself; otherwise the touch
                // toggles the quick light.
                if (!canSnooze() || !appSettings.snoozeBy.contains("screen_touch"))
                    setQuickLight(!snoozeActive, false, true);
                handleSettingChange("screen_touch");
                break;
            case SNOOZE:
                handleSettingChange("screen_touch");
                break;
            case POWER_NAP:
            case SLEEP_TIMER:
                // In a sleep mode the quick light toggles when it is on or when the screen has no
                // light of its own.
                if (snoozeActive || needsBrightnessUpdate())
                    setQuickLight(!snoozeActive, false, true);
                handleSettingChange("screen_touch");
                break;
        }
        updateFromSettings(false, false, false);
    }

    /**
     * Hides the action bar now and the system bars 300 ms later, and clears contentReady.
     */
    private void hideSystemUi() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        contentReady = false;
        uiHandler.removeCallbacks(actionBarHideRunnable);
        uiHandler.postDelayed(hideUiRunnable, 300);
    }

    /**
     * Analytics for a sleep timer that ran for more than five minutes.
     */
    private void logSleepTimerOver(){
        long elapsedDuration = System.currentTimeMillis() - lastTapMillis;
        long elapsedDurationMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedDuration);
        if (elapsedDurationMinutes > 5) {
            analytics.logEvent("my_sleep_timer_over2", buildTimerBundle(appSettings.sleepTimerSound));
        }
    }

    /**
     * Sleep timer step. Before wakeUpTime the curve runs. Afterwards sleepTimerWhenFinished
     * decides: displayOff keeps the mode and its curve but lets the display go off once, nightMode
     * switches to the night clock, and returnMain stops the timer. Any other value does nothing at
     * the end.
     */
    private void checkSleepTimerState() {
        long currentTime = System.currentTimeMillis();
        int currentStep = (int) (currentTime - lastTapMillis) / 1000;
        boolean callStopFall = false;
        int currentSixSeconds = currentStep / 6;
        int minutes = currentStep / 60;
        if (currentTime >= alarmState.wakeUpTime) {
            if (appSettings.sleepTimerWhenFinished.equals("displayOff")) {
                if (!sleepTimerActive) {
                        logSleepTimerOver();
                        // With a light curve and the screen on, the wake lock is released and the
                        // sound stop is requested while the mode stays; otherwise the timer stops
                        // at once.
                        if (appSettings.sleepTimerSound.lightEnabled && SettingsHelper.isScreenInteractive(powerManager)) {
                            logDebug( "", "waiting for display off");
                            releaseWakeAndScreen(false);
                            quickSleepShown = true;
                        } else {
                            logDebug("", "stopping sleep timer");
                            stopSleepTimer();
                        }
                        sleepTimerActive = true;
                        callStopFall = true;
                }
                applyScheduleStep(appSettings.sleepTimerSound, currentSixSeconds, minutes, currentTime);
            } else if (appSettings.sleepTimerWhenFinished.equals("nightMode")) {
                logSleepTimerOver();
                logDebug( "", "switching to night mode");
                stopSleepTimer();
                startNightClock();
                callStopFall = true;
            } else if (appSettings.sleepTimerWhenFinished.equals("returnMain")) {
                logSleepTimerOver();
                logDebug( "","stopping sleep timer");
                stopSleepTimer();
                callStopFall=true;
            }
            if (callStopFall)
                logDebug("", "calling stopFall from fall duration over. currentTime:" + currentTime + " wakeUpTime:" + alarmState.wakeUpTime+" remainingTime:"+labelText);
        } else
        {
            applyScheduleStep(appSettings.sleepTimerSound, currentSixSeconds, minutes, currentTime);
        }
    }
    WakeupAlarm alarmSettings;
    int sunColor;

    //utilities
    PowerManager powerManager;
    final int levelLow;
    final int stepInterval;
    final int stepCount;
    int breathPercentBase;
    float breathPerSecond;

    // Schedule representation
    int selectedDay = 0;

    //animation
    boolean nightClockChanging;

    //night clock
    int alarmHour;

    //night:
    int brightnessSetting;
    boolean quickSleepPending;
    boolean meditationPending;
    boolean screenOff;
    String notifyMessage;
    String nextAlarmLabel;
    String remainingLabel;

    //attributes from layout
    private TextView timeText;

    private ImageView alarm;
    private ImageView weather;
    private ImageView lightBulb;
    private ImageView flashLight2;
    private ImageView sleepTimer;
    private ImageView nightClock;
    private ImageView workOut;
    private ImageView settingsButton;
    private ImageView plug;

    private View countDownTimerFrame;
    private View nextAlarmFrame;

    private View startMinutesFrame;

    private View dateFrame;
    private ImageView backWard;
    private ImageView countDowns;

    private ImageView mask;
    View controlView;

    private View exteriorWindow;

    //layout related
    View backgroundFrame;
    View mainFrameSeekBar;
    float textScale;

    boolean nightClockChanged;
    boolean restoreBrightness;

    /**
     * Starts a power nap. Example: a tap at 22:00:20 with 20 minutes and an alarm window of 30
     * gives wakeUpTime 22:21:00 and wakeUpStartTime 22:51:00, both rounded up to a whole minute.
     */
    public void startPowerNap() {
        logDebug("", "startPowerNap ");
        analytics.logEvent("my_power_nap", null);
        resetActiveMode(false);
        mode = Mode.POWER_NAP;
        dragging = false;
        lastTapMillis = System.currentTimeMillis();
        alarmState.wakeUpTime = roundUpToMinute(lastTapMillis, appSettings.powerNapSound.duration);
        alarmState.wakeUpStartTime = Math.max(roundUpToMinute(lastTapMillis, 0), roundUpToMinute(lastTapMillis, appSettings.powerNapSound.duration + appSettings.alarmSettings.getMaxMinutes()));

        // The nap's wake-up uses appSettings.alarmSettings; it is switched on here and off in
        // stopPowerNap.
        appSettings.alarmSettings.alarmActive = true;
        nightClockArmed = true;
        meditationActive = true;
        alarmDisplayed = true;
        // A locked feature shows a lock icon on the plus-five button.
        if (appSettings.isUnlocked(appSettings.powerNapFeature.featureId, SettingsHelper.getAppPreferences(appContext))) {
            SettingsHelper.clearButtonIcons(snoozeButton);
        } else
            SettingsHelper.setButtonIcon(appContext, snoozeButton, R.drawable.lock, 126, 75, displayMetrics);
        // startSavedMode may start quick sleep or meditation right away; the reschedule that
        // follows includes the nap's alarm.
        startSavedMode();
        updateFromSettings(true, false, false);


        showAlarmMode(appSettings.powerNapSound.title, false, appSettings.powerNapSound.lightEnabled);
    }

    /**
     * Starts a sleep timer that ends at now plus its duration, rounded up to a whole minute.
     * Unlike the power nap it has no alarm window, and checkSleepTimerState handles its end.
     */
    public void startSleepTimer() {
        logDebug("", "startSleepTimer ");
        analytics.logEvent("my_sleep_timer", null);
        resetActiveMode(false);
        mode = Mode.SLEEP_TIMER;
        dragging = false;
        lastTapMillis = System.currentTimeMillis();
        alarmState.wakeUpTime = roundUpToMinute(lastTapMillis, appSettings.sleepTimerSound.duration);

        // Cleared so that the end of the timer is handled once more.
        sleepTimerActive = false;
        nightClockArmed = true;
        meditationActive = true;
        alarmDisplayed = true;
        startSavedMode();
        if (appSettings.isUnlocked(appSettings.sleepTimerFeature.featureId, SettingsHelper.getAppPreferences(appContext)))
            SettingsHelper.clearButtonIcons(snoozeButton);
        else
            SettingsHelper.setButtonIcon(appContext, snoozeButton, R.drawable.lock, 126, 75, displayMetrics);

        showAlarmMode(appSettings.sleepTimerSound.title, false, appSettings.sleepTimerSound.lightEnabled);
        SettingsHelper.notifyWidgets(appContext);
    }

    /**
     * Teardown under updateLock: pauses the sound, releases the wake lock, cancels the queued pass
     * and unregisters the receivers.
     */
    private void destroyActivity() {
        soundManager.pausePlayback();

        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");
            wakeLock.release();
        }


        stopScheduler();

        // unregisterReceiver throws for a receiver that was never registered. This must stay
        // paired with the three registrations in createActivity.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(timeZoneReceiver);
    }

    /**
     * Builds the screen inside pauseScheduler, so the first update pass starts right after it. The
     * order matters: appSettings must exist before resetToIdle and updateBrightness read it, the
     * views before updateNotifyFrames and setOverlayAlpha, and the wake lock before onResume logs
     * it.
     */
    private void createActivity(Bundle savedState) {

        // After a recreate, the alarm kept for the morning show, the on-time flag and the icon
        // visibility come back.
        if (savedState != null) {

            alarmSettings = (WakeupAlarm) savedState.getSerializable("wakeupShowAlarmSettings");
            alarmState.startedOnTime = savedState.getBoolean("startedOnTime", false);
            iconFrameVisible = savedState.getBoolean("iconFrameVisible", iconFrameVisible);
        }

        // The activity itself is the context used throughout.
        appContext = this;

        logDebug("Lifecycle", "onCreate: savedInstanceState:" + (savedState != null));
        setContentView(R.layout.activity_fullscreen);
        SettingsHelper.runMigrations(appContext);
        SettingsHelper.recordVersionInfo(appContext, SettingsHelper.getAppPreferences(appContext));

        // These three registrations must match the three unregisterReceiver calls in
        // destroyActivity.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(screenReceiver, screenStateFilter);

        IntentFilter powerStateFilter = new IntentFilter();
        powerStateFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(powerReceiver, powerStateFilter);

        IntentFilter screenStateFilter2 = new IntentFilter();
        screenStateFilter2.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        registerReceiver(timeZoneReceiver, screenStateFilter2);

        appSettings = new AppSettings(this);
        // The display names of the default sounds come from the string resources.
        appSettings.alarmSettings.soundSettings[0].displayName = getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];
        appSettings.sleepTimerSound.sound.displayName = getResources().getStringArray(R.array.soundNaturalSleepEntries)[0];
        appSettings.powerNapSound.sound.displayName = getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];

        contentReady = true;


        timeText = (TextView) findViewById(R.id.time);
        dateText = (TextView) findViewById(R.id.date);
        nextAlarmText = (TextView) findViewById(R.id.nextAlarmText);
        countdownText = (TextView) findViewById(R.id.startMinutes);
        lightBulb = (ImageView) findViewById(R.id.lightBulb);

        workOut = (ImageView) findViewById(R.id.workout);

        settingsButton = (ImageView) findViewById(R.id.settings);
        flashLight2 = (ImageView) findViewById(R.id.flashLight);
        weather = (ImageView) findViewById(R.id.weather);
        alarm = (ImageView) findViewById(R.id.alarm);
        messageText = (TextView) findViewById(R.id.notifyText);
        circleView = (ImageViewWithDrawEvent) findViewById(R.id.sun);
        decorView = findViewById(R.id.mainFrame);
        decorView.setOnTouchListener(touchListener);
        contentView = findViewById(R.id.infoFrame);
        centerView = findViewById(R.id.clockInfoFrame);
        backgroundFrame = findViewById(R.id.iconBottomFrame);
        controlView = findViewById(R.id.iconTopFrame);
        notifyFrame = findViewById(R.id.notifyFrame);
        notifyFrame2 = findViewById(R.id.notifyFrame2);
        leafImage = (ImageView) findViewById(R.id.skip);
        forwardButton = (ImageView) findViewById(R.id.forward);
        backWard = (ImageView) findViewById(R.id.backward);
        countDowns = (ImageView) findViewById(R.id.countdowns);
        nightClock = (ImageView) findViewById(R.id.nightClock);
        sleepTimer = (ImageView) findViewById(R.id.sleepTimer);
        mask = (ImageView) findViewById(R.id.mask);
        plug = (ImageView) findViewById(R.id.plug);
        alarmText = (TextView) findViewById(R.id.timeLeftNextAlarm);
        clockLabel = (TextView) findViewById(R.id.fallRemainingTime);
        snoozeButton = (Button) findViewById(R.id.plusFiveMinutes);
        lockImage = (ImageView) findViewById(R.id.meditation);
        auxIcon = (ImageView) findViewById(R.id.quicksleep);
        nextAlarmFrame = findViewById(R.id.nextLayout);
        countDownTimerFrame = findViewById(R.id.remainingAndSkippedLayout);
        dateFrame = findViewById(R.id.dateLayout);
        startMinutesFrame = findViewById(R.id.startMinutesLayout);
        brightnessSeekBar = (SeekBar) findViewById(R.id.unlockSeekBar);
        frameView = findViewById(R.id.infoFrameSeekBar);
        mainFrameSeekBar = findViewById(R.id.mainFrameSeekBar);
        durationText = (TextView) findViewById(R.id.skippedTime);
        // The skipped time is shown struck through.
        durationText.setPaintFlags(durationText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        breathCircle = (BreathCircle) findViewById(R.id.quick_sleep_circle);
        exteriorWindow = findViewById(R.id.exteriorWindow);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Both frames scale with the display; the factor comes from SettingsHelper.
        SettingsHelper.scaleViewLayout(decorView, SettingsHelper.getScaleFactor(displayMetrics));
        SettingsHelper.scaleViewLayout(mainFrameSeekBar, SettingsHelper.getScaleFactor(displayMetrics));

        // A finished draw of the picture view allows the next picture step (see the pass).
        circleView.drawListener = new Action() {
            @Override
            public void run() {
                nightClockChanging = false;
            }
        };

        setSliderVisible(false);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // only accept a full slide that passed through the middle of the bar
                if (progress > 1 && progress < 70)
                    moveViewEnabled = true;
                // A jump straight to 70 or more, such as a tap near the end at 95, is undone,
                // since the slide must pass through the middle.
                if (progress >= 70 && !
                        moveViewEnabled)
                    seekBar.setProgress(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                moveViewEnabled = false;
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release at 90 or more after passing the middle band triggers
                // slider_on_screen; every release puts the bar back to 0.
                if (seekBar.getProgress() >= 90 && moveViewEnabled) {
                    handleSettingChange("slider_on_screen");
                    seekBar.setProgress(0);
                    return;
                }
                seekBar.setProgress(0);
                moveViewEnabled = false;
            }

        });
        brightnessController = new BrightnessController(getContentResolver(), this, savedState);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A first wake lock, so onResume and releaseWakeAndScreen can query it;
        // wakeupDeviceAndScreen replaces it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.gallatra.weatherproof:my_wakelock_tag");

        alarmHelper = VibratorCompat.fromContext(appContext);
        SharedPreferences sharedPref = SettingsHelper.getAppPreferences(appContext);

        // resetToIdle runs applyClockMode, which needs appSettings; after that the settings and
        // the alarms are loaded from the preferences.
        resetToIdle();
        reloadSettings();
        refreshAlarms();

        AppLog.shared.log("", "oncreate fullscreenSettings mAlarmSettings:" +
                (alarmState.alarm != null) + " mAlarmSettingsIndex: " +
                alarmState.alarmIndex + " powerNapAlarm:" + alarmState.powerNapAlarm);


        SettingsHelper.getOrInitTimestamp(sharedPref, "firstStart");
        SettingsHelper.getOrInitTimestamp(sharedPref, "OfirstStart");

        soundManager = new SoundManager(this);
        updateNotifyFrames();
        postDelayedRefresh();


        SettingsHelper.setVisible(breathCircle, false);
        // The first camera found is used for the flashlight. With no camera, the flashlight button
        // shows only in the alternate store build.
        alarmList = AlarmList.load(appContext);
        if (alarmList.cameras.size() > 0)
            appSettings.flashLightCameraId = alarmList.cameras.get(0).id;
        else
            SettingsHelper.setVisible(flashLight2, SettingsHelper.isAlternateStore());
        // With brightness control on, the current system brightness is the starting point.
        if (appSettings.lightUseBrightness)
            brightnessSetting = brightnessController.readSystemBrightness();
        // The overlay starts at the idle alpha.
        setOverlayAlpha(appSettings.tutorialSettings.offAlpha);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        analytics = mFirebaseAnalytics;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        sensorMaxAccel = 10.0f;
        // Starting both magnitudes at gravity avoids a false shake on the first sample.
        currentLevel = currentAcceleration = SensorManager.GRAVITY_EARTH;
        // alphaStep was set by resetToIdle, so the controls start at their target alpha.
        setControlsAlpha(brightnessLevel2 = (alphaStep));


        long now = System.currentTimeMillis();

        // Are we charging / charged?
        Intent batteryStatus = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null receiver with the sticky battery intent just reads the current state; no intent
        // gives -1, which counts as not charging.
        int status = batteryStatus == null ? -1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // The second argument, from SettingsHelper.hasElapsedSince, is passed on as missedAlarm.
        updateFromSettings(false, SettingsHelper.hasElapsedSince(now, alarmState), false);

        if (getIntent().getBooleanExtra("AlarmManStart", false)) {
            logDebug("Lifecycle", "onCreate: AlarmManStart");
            getIntent().putExtra("AlarmManStart", false);
        }

        // alarmHour selects the hourly background picture and the sun colour in loadSunImage.
        alarmHour = 0;
        loadSunImage();
        applyIconAndColor();
        SettingsHelper.runCallback(this, this, sharedPref, appSettings, new SettingsRunnable(this, sharedPref));

        SettingsHelper.setVisible(sleepTimer, !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(nightClock, !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(mask, !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(weather, !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(lightBulb, !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(countDowns, !SettingsHelper.isAlternateStore());
        SettingsHelper.setVisible(workOut, !SettingsHelper.isAlternateStore());

        // A factor of 0 gives the normal clock frame size.
        resizeMainFrame(0);

        SettingsHelper.migrateDynamicFeatures(appContext, alarmManager, alarmState, appSettings, false, false);

    }

    /**
     * Applies a sleep timer's or power nap's curve at rawChange tenths of a minute and second
     * whole minutes from its start; millis is the current time. The light runs through
     * updateBrightness without screen brightness, flashlight or pulse. At most one of the plain
     * sound, quick sleep and meditation branches runs, chosen by quickSleepState.
     */
    private void applyScheduleStep(AlarmConfig config, int rawChange, int second, long millis) {

        if (config.lightEnabled) {
            updateBrightness(rawChange, second, config.lightStartMinutes * 10, config.lightStartMinutes,
                    remainingMinutes(config.lightStartMinutes, config.lightEndMinutes)
                    , config.lightStartAlpha,
                    0,
                    config.lightFinalAlpha, 0, false, "",
                    false, false, 0, 0);
        }

        // The plain sleep sound needs quickSleepState 0 and no setup screen open; it starts at
        // soundStartVolume.
        if (config.soundEnabled && quickSleepState == 0 && !pendingStart) {
            if (!alarmFired && !quickSleepShown) {
                alarmFired = true;
                dragging = true;
                if (!soundManager.isActive()) {
                    soundManager.startSound(appContext, config.soundStartVolume, true, appSettings.nightModeSoundUseSystemVolume, false, config.sound.createSound(appContext), 3, false);
                    logDebug("soundManager", "startSound: ");
                }
            }

            // The volume curve starts at soundStartMinutes and ends endMinutes before the duration
            // ends.
            fadeTarget = SettingsHelper.lerpOverTime(rawChange, config.soundStartMinutes * 10,
                    remainingMinutes(config.soundStartMinutes, config.soundEndMinutes) * 10,
                    config.soundStartVolume,
                    config.soundFinalVolume);
        }
        if (quickSleepState == 1) {
            // length of one breath in ms and its volume, both interpolated over the breathing phase
            long actualTime = Math.round(SettingsHelper.lerpOverTime(rawChange, config.quickStartMinutes * 10, remainingMinutes(config.quickStartMinutes, config.quickEndMinutes) * 10, (float) 60 / config.quickStartBreaths, (float) 60 / config.quickEndBreaths) * 1000);
            // Example: 6 breaths a minute give a 10 s breath, which is 10000 ms; with
            // breathPercentBase 40, breathing in takes 6000 ms and breathing out 4000 ms.
            float f1 = SettingsHelper.lerpOverTime(rawChange, config.quickStartMinutes * 10, remainingMinutes(config.quickStartMinutes, config.quickEndMinutes) * 10, config.quickStartVolume, config.quickFinalVolume);
            long actualTimer;
            long percentage;
            // The circle grows from 0 to 100 percent while breathing in and shrinks back while
            // breathing out; Math.max(1, ...) keeps the divisor above zero.
            if (breatheIn) {
                actualTimer = Math.max(1, (100 - breathPercentBase) * actualTime / 100);
                percentage = Math.min((millis - breathPhaseStart) * 100 / actualTimer, 100);
            } else {
                actualTimer = Math.max(1, breathPercentBase * actualTime / 100);
                percentage = 100 - Math.min((millis - breathPhaseStart) * 100 / actualTimer, 100);
            }
            if (SettingsHelper.debugMode) {
                if (breathCounter < 50) {
                    percentage = (breathCounter * 100 * 2) / 100;
                    breatheIn = true;
                } else {
                    percentage = ((100 - breathCounter) * 100 * 2) / 100;
                    breatheIn = false;
                }
            }
            breathCircle.setPercentage((int) percentage);
            brightnessLevel = Math.min(brightnessLevel, 100);
            // When a phase outlasts its share, the phase flips, its start moves to now, and the
            // matching breath sound plays unless a stop is pending. startQuickSleep sets
            // breathPhaseStart to 0, so the first call flips at once into breathing in.
            if ((breatheIn && millis - breathPhaseStart > actualTimer
                    || !breatheIn && millis - breathPhaseStart > actualTimer)
                    && !SettingsHelper.debugMode) {
                breatheIn = !breatheIn;
                breathPhaseStart = millis;
                int soundMode = (breatheIn ? SettingsHelper.getRawResourceId(appContext, "breathin") :

                        SettingsHelper.getRawResourceId(appContext, "breathout"));

                if (!quickSleepShown) {
                    soundManager.start(f1,
                            false, appSettings.nightModeSoundUseSystemVolume && alarmDisplayed,
                            false, soundMode, null,
                            SettingsHelper.getRawResourceId(appContext, "breathin"), 3, false);
                    // Only the first breath sound uses the system volume setting; later ones do
                    // not.
                    alarmDisplayed = false;
                }
            }

        }
        // Meditation plays relax, then sleep once relax has finished playing, and sleep then
        // stays. A stage change asks the current sound to stop and clears alarmFired, so the new
        // stage starts on a later pass once the stop is done.
        if (quickSleepState == 2) {
            int newStage = SettingsHelper.getRawResourceId(appContext, "relax");
            if (alarmFired && currentStage == SettingsHelper.getRawResourceId(appContext, "relax")
                    && (SoundManager.sharedPlayer == null || !SoundManager.sharedPlayer.isPlaying())) {
                newStage = SettingsHelper.getRawResourceId(appContext, "sleep");
            } else if (currentStage == SettingsHelper.getRawResourceId(appContext, "sleep"))
                newStage = SettingsHelper.getRawResourceId(appContext, "sleep");

            if (currentStage != newStage) {
                quickSleepShown = true;
                alarmFired = false;
                currentStage = newStage;
            }
            // The volume follows the meditation curve and also becomes the fade target.
            float f1 = fadeTarget = SettingsHelper.lerpOverTime(rawChange, config.meditationStartMinutes * 10, remainingMinutes(config.meditationStartMinutes, config.meditationEndMinutes) * 10, config.meditationStartVolume, config.meditationFinalVolume);

            if (!alarmFired && !quickSleepShown) {
                alarmFired = true;
                lastSaveMillis = millis;
                soundManager.start(f1,
                        currentStage == SettingsHelper.getRawResourceId(appContext, "sleep"),
                        appSettings.nightModeSoundUseSystemVolume && currentStage == SettingsHelper.getRawResourceId(appContext, "relax"), false,
                        newStage,
                        null, newStage, 3, false);
            }
        }

    }

    /**
     * Runs a scheduler action and logs the queue state afterwards.
     */
    private void finishEvent(Action event) {
        event.run();
        logDebug("scheduler", "event finished " + describeScheduler());
    }

    /**
     * After the morning show, hands over to checkPermissionThen an action that launches the start
     * app the alarm names and then forgets the alarm. alarmSettings must have been set by the stop
     * path first.
     */
    public void onMorningShowFinished() {

        logDebug("", "afterMorningShowFinished: ");
        checkPermissionThen(new Action() {
            @Override
            public void run() {
                if (alarmSettings.startAppEnabled) {

                    final String p = alarmSettings.startApp;
                    if (p != null && !p.isEmpty()) {
                        try {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(alarmSettings.startApp);
                            if (SettingsHelper.checkUnlockedOrWarn(appContext))
                                startActivity(intent);
                        } catch (Exception e) {
                            SettingsHelper.showMessageDialog("Sorry but I could not launch your start app. Please check alarm settings.", appContext);
                            AppLog.shared.log("", "Exception launching" + alarmSettings.startApp + e.getMessage());
                        }
                    }
                }
                alarmSettings = null;
            }
        });


    }

    /**
     * Loads the background picture. Its name is the theme key plus l or p for the orientation,
     * plus the two-digit alarmHour when tutorialSettings.hasImage() holds; portrait at hour 7, for
     * example, appends p07. The alternate store build uses fixed names.
     */
    public void loadSunImage() {
        Configuration config = getResources().getConfiguration();


        String name = appSettings.tutorialSettings.key;

        String photoIndex;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            photoIndex = name + "l";
        } else {
            photoIndex = name + "p";
        }

        if (appSettings.tutorialSettings.hasImage()) {
            photoIndex = photoIndex + String.format(Locale.US, "%02d", alarmHour);
        }
        if (SettingsHelper.isAlternateStore()) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                photoIndex = "backgroundl";
            } else {
                photoIndex = "backgroundp";
            }

        }
        int resourceId = SettingsHelper.getResourceId(appContext, photoIndex);


        // The previous bitmap's memory is reused for decoding, and that reuse requires a mutable
        // bitmap.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (backgroundBitmap != null)
            opt.inBitmap = backgroundBitmap;
        opt.inMutable = true;
        opt.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), resourceId, opt);

        logDebug("sunrise", "loadSunImage: " + photoIndex + " bitmap reused: "
                + bitmap.equals(backgroundBitmap)
                + " setBrightness: " + brightnessSetting
        );
        backgroundBitmap = bitmap;

        // Sun colour in HSV: before hour 9, hue 0 at full value; from 9 to 23, hue 0 at half
        // value; from 24 on, hue 60 at full value; all with saturation 0.68. A theme colour or red
        // replaces it.
        float brightness = (alarmHour >= 9 && alarmHour < 24) ? 0.5f : 1;
        int col = alarmHour < 9 ? 0 : (alarmHour >= 24 ? 60 : 0);
        sunColor = Color.HSVToColor(
                new float[]{col, 0.68f, brightness});
        if (SettingsHelper.isAlternateStore())
            sunColor = Color.RED;
        else if (!appSettings.tutorialSettings.hasImage()) {
            sunColor = appSettings.tutorialSettings.primaryColor;
        }


    }

    /**
     * The window is counted from mTimeSelectionDate. Example: a start at 07:00 with
     * maxWakeUpMinutes 30 is due from 07:00:00 to 07:29:59; at 07:30 the minute count of 30 is no
     * longer below 30.
     */
    boolean isInAlarmWindow(long now, long mTimeSelectionDate, long alarmStart, WakeupAlarm mAlarmSettings) {
        final int min = (int) (now - mTimeSelectionDate) / 1000 / 60;
        return alarmStart != 0 && now >= alarmStart &&
                mAlarmSettings != null && min < mAlarmSettings.maxWakeUpMinutes;
    }
    boolean reloadAlarmsPending;
    Action nextAction;
    long lightBulbTime;
    String defaultMessage;
    float overlayAlpha;
    long elapsedMillis;
    float infoAlpha;
    boolean schedulerPaused;
    boolean screenWakeSuppressed;
    long lastUpdateMillis;
    boolean wakeupScheduled;
    /**
     * Turns the quick light off 20 s after a touch switched it on (see setQuickLight).
     */
    private final Runnable hideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            if (snoozeActive)
                setQuickLight(false, false, false);
        }
    };
    boolean soundStarted = false;
    boolean soundStopped = false;
    final int clockSize;
    boolean alarmAvailable;
    boolean sliderMoved;
    long startTimeForCycles;
    boolean snoozedBefore;
    int soundIndex;
    String label;
    boolean draggedSound;
    boolean brightnessControlled;
    long lastSeekUpdate;
    boolean notifyTextActive;
    int brightnessAnimFinishedCounter;
    BroadcastReceiver updateReceiver;
    boolean changeTextFrame;
    boolean lowPowerMode;
    boolean alarmModeShown;

    /**
     * Begins the wake-up. It logs the analytics once, reads the battery and ends whatever mode
     * ran. It then either reschedules for a time-shift step or switches to WAKEUP and shows the
     * alarm.
     */
    public void startWakeup() {
        logDebug("wakeTag", "startWakeup ");

        long now = System.currentTimeMillis();
        long diff = alarmState.wakeUpStartTime;
        // Example: with wakeUpStartTime 07:00 and now 07:02:59 the difference is 2 minutes, which
        // still counts as on time.
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(now - diff);
        // Wakeup analytics are sent once per alarm, and only within two minutes of wakeUpStartTime.
        // toMinutes truncates, so 2 min 59 s still counts as on time. A start in the future gives
        // a negative difference, which also counts.
        if (diffMinutes <= 2 && !alarmState.wakeLogged) {
            alarmState.wakeLogged = true;
            Bundle info = new Bundle();
            saveAlarmState(info);
            analytics.logEvent("my_wakeup", info);
            Bundle info2 = new Bundle();
            saveDisplayState(info2);
            analytics.logEvent("my_wakeup2", info2);
        }
        if (!alarmState.wakeLogged)
            logDebug("wakeTag", "alarm was late! wakeUpStartTime:" + alarmState.wakeUpStartTime + " diffMinutes:"+ diffMinutes +" min");
        // The forced battery read makes the low-battery state current for the first pass.
        refreshIfDue(now, true);
        wakeupScheduled = false;
        // A power nap that runs out rings its own alarm: the nap stops as a dragged one does,
        // without the reload that would put the next regular alarm (or none) in its place.
        resetActiveMode(alarmState.wasSnoozed || mode == Mode.POWER_NAP);

        // With the display off, the overlay starts from alpha 0, so the light fades in from dark.
        if (!SettingsHelper.isScreenInteractive(powerManager)) {
            overlayAlpha = 0f;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setOverlayAlpha(overlayAlpha);
                }
            });
        }

        boolean needsRestart = false;
        WakeupAlarm.WakeupAdjustMode adjustMode = alarmState.alarm.adjustWakeupTime;
        // For time-shifted alarms, a wake-up time that is a shift step inside the window does not
        // ring: the schedule is rebuilt and the screen returns to the idle clock.
        if ((adjustMode == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) || (adjustMode == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE)) {
            ArrayList<Long> shiftTimes = alarmState.alarm.getShiftTimes();
            needsRestart = alarmState.alarm.isInShiftWindow(alarmState.wakeUpTime, shiftTimes);
            needsRestart = needsRestart && alarmState.alarm.isShiftStep(alarmState.wakeUpTime, shiftTimes);
        }

        if (needsRestart) {
            updateFromSettings(true, false, false);
            runOnUiThread(() -> restartWake());
        }
        else {
            mode = Mode.WAKEUP;
            snoozeCount = 0;
            soundStarted = false;
            WakeupAlarm alarm = alarmState.alarm;
            // Brightness is driven only when both lightUseBrightness and lightActive are set. The
            // screen is woken only if lightActive is set and not suppressed.
            showAlarmMode(alarm.alarmText, appSettings.lightUseBrightness && alarm.lightActive, alarm.lightActive && !screenWakeSuppressed);
        }
    }

    /**
     * Ends the power nap. With dragged false the screen goes idle and the schedule is rebuilt;
     * resetActiveMode passes true for a snoozed or finished nap and does those steps itself.
     */
    public void stopPowerNap(boolean dragged) {
        logDebug("", "stopPowerNap ");
        // The playlist advances only when a plain sleep sound actually played.
        if (soundStarted && quickSleepState == 0) {
            Sound sound = getSleepOrNapSettings().sound.createSound(appContext);
            SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
            SettingsHelper.advancePlaylist(sound, preferences, false, appSettings.isAvailable(appSettings.powerNapFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
        }
        hideHandler.removeCallbacks(hideRunnable);
        quickSleepState = 0;
        appSettings.alarmSettings.alarmActive = false;
        if (!dragged) {
            resetToIdle();
            updateFromSettings(true, false, false);
        }
        undisplayAlarmMode(false, false);
    }

    /**
     * Ends the sleep timer and returns to the idle clock; undisplayAlarmMode requests its sound
     * stop.
     */
    public void stopSleepTimer() {
        logDebug("", "stopSleepTimer ");
        if (soundStarted && quickSleepState == 0) {
            Sound sound = getSleepOrNapSettings().sound.createSound(appContext);
            SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
            SettingsHelper.advancePlaylist(sound, preferences, false, appSettings.isAvailable(appSettings.sleepTimerFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
        }
        sleepTimerActive = false;
        quickSleepState = 0;
        resetToIdle();
        undisplayAlarmMode(false, false);
    }

    /**
     * Only requests a stop; the next pass fades the sound out and stops it. With advancePlaylist
     * the night sound's playlist also advances.
     */
    public void stopNightClockSound(boolean advancePlaylist) {
        NightModeSettings extraSettings = appSettings.extraSettings;
        if (!extraSettings.nightModeSoundActive) {
            return;
        }

        soundStopped = true;
        if (advancePlaylist) {
            Sound sound = extraSettings.soundSettings.createSound(appContext);
            SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
            SettingsHelper.advancePlaylist(sound, preferences, true, appSettings.isAvailable(appSettings.nightModeFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
        }
    }

    /**
     * Undoing a negative shift restores the unshifted alarm time. Example: wakeUpStartTime 07:00 with
     * shiftMinutes -10 gives alarmTime 07:10. Other alarms' windows are measured from this time.
     */
    public boolean stopWakeup(boolean dragged, boolean checkOthers) {
        // Ends the wake-up. Without a snooze the shift is cleared, one-shot and expired alarms are
        // switched off, the flashlight goes off, and a played sound's playlist advances. With
        // checkOthers, another active alarm whose window is already running can take over; the
        // return value tells whether one did.
        logDebug("stopWakeup", "stopWakeup: snoozedBefore " + snoozedBefore);
        long alarmTime = alarmState.wakeUpStartTime;
        if (appSettings.shiftMinutes < 0)
            alarmTime = alarmTime - TimeUnit.MINUTES.toMillis(appSettings.shiftMinutes);

        snoozedBefore = false;
        if (!alarmState.wakeLogged)
            alarmWasLate = true;
        resetActiveMode(false);
        if (!alarmState.wasSnoozed) {
            SharedPreferences.Editor preferences = SettingsHelper.getAppPreferences(appContext).edit();

            // Only a repeating alarm moved earlier is recorded as skipped; the shift itself is
            // always reset here.
            if (!alarmState.alarm.isRepeatNone() && appSettings.shiftMinutes < 0) {
                appSettings.skipTimeStamp = getFadeStartTime();
                appSettings.saveSkipTimeStamp(preferences);
            }
            appSettings.resetShiftMinutes(preferences);
            preferences.apply();
        }

        if (alarmState.alarm.isRepeatNone() && alarmState.alarmIndex >= 0) {
            alarmState.alarm.alarmActive = false;
            SettingsHelper.saveAlarmSettings(appContext, alarmManager, alarmState.alarm, alarmState.alarmIndex);
        }

        if (alarmState.alarm.deactivateIfExpired() && alarmState.alarmIndex >= 0) {
            SettingsHelper.saveAlarmSettings(appContext, alarmManager, alarmState.alarm, alarmState.alarmIndex);
        }

        if (alarmState.alarm.lightUseFlashlight) {
            setFlashLight(appContext, alarmState.alarm.flashLightCameraId, false);
        }

        if (soundStarted) {
            SoundDescriptor descriptor = alarmState.alarm.soundSettings[soundIndex];
            Sound sound = descriptor.createSound(appContext);
            SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
            SettingsHelper.advancePlaylist(sound, preferences, false, appSettings.isAvailable(appSettings.alarmFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
        }

        boolean overlapping = false;
        // For each active alarm, its window starts at its time computed from alarmTime minus its
        // maxMinutes. Example: an alarm at 07:30 with 30 minutes has a window from 07:00; at
        // 07:10, with a maxWakeUpMinutes above 10, it overlaps and takes over. Its index,
        // settings, times and snooze flag are stored, and the loop stops at the first match.
        if (checkOthers) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < alarmManager.alarmSettings.size(); i++) {
                WakeupAlarm alarm = alarmManager.alarmSettings.get(i);
                if (alarm.alarmActive) {
                    long stopTime = alarm.getSnoozedMillis(alarmTime, 0);
                    long startTime = stopTime - TimeUnit.MINUTES.toMillis(alarm.getMaxMinutes());
                    if (isInAlarmWindow(now, startTime, startTime, alarm)) {
                        if (now < stopTime) {
                            overlapping = true;
                            undisplayAlarmMode(false, dragged);
                            SharedPreferences.Editor preferences = SettingsHelper.getAppPreferences(appContext).edit();

                            alarmState.alarmIndex = i;
                            alarmState.alarm = alarm;
                            alarm.saveToPreferences(preferences, "_0");
                            alarmState.wakeUpStartTime = stopTime;
                            alarmState.wakeUpTime = startTime;
                            alarmState.wasSnoozed = false;
                            SettingsHelper.saveAlarmSettings(alarmState, preferences);
                            preferences.apply();

                            appSettings.resetShiftMinutes(preferences);
                            logDebug("stopWakeup", "overlapping Alarm set");
                            break;
                        }
                    }
                }
            }
        }
        // Without an overlap the schedule is rebuilt (setState) and dragged is passed on; with
        // one, the new alarm's state has already been saved.
        undisplayAlarmMode(!overlapping, dragged && !overlapping);
        return overlapping;
    }

    /**
     * Starts the night sound at its configured volume on the music stream and clears any pending
     * stop; soundStarted lets endNightClock advance the playlist later.
     */
    public void startNightClockSound() {
        NightModeSettings extraSettings = appSettings.extraSettings;
        if (!extraSettings.nightModeSoundActive) {
            return;
        }
        soundStopped = false;
        fadeTarget = extraSettings.nightModeSoundVolume;
        soundManager.startSound(appContext, fadeTarget, true, appSettings.nightModeSoundUseSystemVolume, false, extraSettings.soundSettings.createSound(appContext), AudioManager.STREAM_MUSIC, false);
        soundStarted = true;
    }

    public void onSettings(View view) {
        openSettings(0, com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity.class, null);
    }

    /**
     * Opens a settings screen unless a mode is active. The night clock's sound is stopped first,
     * and resumeNightClock starts it again when the settings return. The state handed over refers
     * to this activity's alarm manager, settings and alarm state.
     */
    public void openSettings(int requestCode, Class<?> activityClass, LaunchOptions inAppInfo) {
        if (isActiveMode()) {
            return;
        }

        if (mode == Mode.NIGHT_CLOCK) {
            stopNightClockSound(false);
        }

        runIfSettingsReady(new Action() {
            @Override
            public void run() {
                analytics.logEvent("my_settings", null);
                logDebug("", "onSettings");
                // These flags make restoreAlarmState reload the settings and the alarms when
                // settings return.
                awaitingResult = true;
                reloadAlarmsPending = true;
                SettingsState settingsState = new SettingsState();
                settingsState.alarmManagement = alarmManager;
                settingsState.appSettings = appSettings;
                settingsState.fullscreenSettings = alarmState;
                settingsState.inAppInfo = inAppInfo;
                SettingsFragment.startActivityWithSettings((Activity) WakeupActivity.this, settingsState, requestCode, activityClass);
            }
        });
    }

    /**
     * Takes control of the screen brightness and sets its target, then asks for the overlay
     * permission.
     */
    public void setBrightnessSetting(int setting) {
        if (appSettings.lightUseBrightness) {
            brightnessController.storeAndControlBrightness();
            brightnessSetting = setting;
            requestDrawOverlay();
        }
    }

    /**
     * Example: level 15 of scale 100 gives 15 percent, which is low when not charging and the
     * threshold is 20. Missing values or a scale of 0 count as not low.
     */
    public boolean isBatteryLow() {
        boolean batteryLow = false;
        // Register receiver for ACTION_BATTERY_CHANGED
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryState = appContext.registerReceiver(null, batteryFilter);
        if (batteryState != null) {
            int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = batteryState.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            if (level != -1 && scale != -1 && scale != 0 && status != -1) {
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                int percent = (int) (level / (double) scale * 100.0);
                if (!charging && (percent < appSettings.batteryLowPercentage)) {
                    batteryLow = true;
                }
            }
        }
        return batteryLow;
    }

    /**
     * Shifts the next alarm by minutes, adding to the stored shift. It is ignored while a mode is
     * active.
     */
    public void shiftAlarm(int minutes) {
        if (isActiveMode()) {
            return;
        }
        pauseScheduler(new Action() {
            @Override
            public void run() {
                System.currentTimeMillis();

                if (alarmState.alarm != null) {
                    SharedPreferences.Editor preferences = SettingsHelper.getAppPreferences(appContext).edit();
                    appSettings.shiftMinutes = appSettings.shiftMinutes + minutes;
                    appSettings.saveShiftMinutes(preferences);
                    preferences.apply();
                    updateFromSettings(true, false, false);
                }
                postDelayedRefresh();
            }
        });
    }

    /**
     * Turns the flashlight off. The wake lock is released only if no mode, soft light or
     * flashlight still runs.
     */
    public void cancelAlarmMode() {
        alarmModeActive = false;
        if (!isRunning()) {
            releaseWakeAndScreen(false);
        }
        setFlashLight(appContext, appSettings.flashLightCameraId, false);
        updateFromSettings(false, false, false);
    }

    /**
     * Entry point for actions from the UI thread, receivers and lifecycle methods. The action runs
     * under updateLock, so no pass runs at the same time. Afterwards a pass runs at once on this
     * thread, unless one is already queued, which will then see the change.
     */
    void pauseScheduler(Action updateCallback) {
        logDebug("scheduler", "entered pauseScheduler alreadyPaused: " + schedulerPaused + " debugSemaphore:" + debugSemaphoreCount + " isDestroyed: " + isDestroyed() + " isFinishing: " + isFinishing());

        // A nested call from inside an action runs directly, because taking the non-reentrant
        // semaphore again would block forever.
        if (schedulerPaused) {
            updateCallback.run();
            return;
        }
        schedulerPaused = true;
        runExclusive(() -> finishEvent(updateCallback));
        schedulerPaused = false;

        // a pending future handles the new time, else run the scheduler now
        if ((scheduledFuture == null) || scheduledFuture.isDone()) {
            alarmServiceRunnable.run();
        } else {
            // A queued pass after destroy or finish is only logged.
            if ((scheduledFuture != null) && isDestroyed()) {
                logDebug("scheduler", "debug2: activity destroyed but old scheduledfuture exists");
            } else if ((scheduledFuture != null) && isFinishing()) {
                logDebug("scheduler", "debug2: activity isFinishing but old scheduledfuture exists");
            }
        }
    }

    /**
     * Switches the flashlight on and keeps the screen awake and on, without full-screen.
     */
    public void turnFlashLightOn() {
        alarmModeActive = true;
        wakeupDeviceAndScreen(false, true);
        setFlashLight(appContext, appSettings.flashLightCameraId, true);
        updateFromSettings(false, false, false);
    }

    /**
     * Sets the target alpha of the info controls: the night clock's own alpha while its icons are
     * hidden, otherwise the theme's alpha.
     */
    public void updateBrightness() {

        float baseAlpha = appSettings.tutorialSettings.infoAlpha;

        if (mode == Mode.NIGHT_CLOCK && !iconFrameVisible) {
            alphaStep = appSettings.extraSettings.infoAlphaNightMode;
        } else {
            alphaStep = baseAlpha;
        }
    }

    /**
     * Ends a snooze. Clearing the pending flags re-arms the light and sound starts, and the device
     * wakes full-screen, with the screen on if the alarm has light.
     */
    void transitFromSnoozeToWakeup() {
        logDebug("snooze", "transitFromSnoozeToWakeup");
        snoozedBefore = true;
        clearPendingFlags();
        mode = Mode.WAKEUP;
        wakeupDeviceAndScreen(true, alarmState.alarm.lightActive);
    }

    public void updateViewPosition(boolean updateX, boolean updateY) {
        if (updateX) {
            centerView.setX(getHorizontalOffset());
        }
        if (updateY) {
            centerView.setY(getVerticalOffset());
        }
    }

    /**
     * External sounds are reported only as extern.
     */
    String soundName(SoundDescriptor soundDescriptor) {
        if (soundDescriptor.providerType == SoundDescriptor.ProviderType.EXTERN)
            return "extern";
        else
            return soundDescriptor.soundName;
    }

    /**
     * Ends whatever runs before a new mode starts: the night clock, a power nap (with analytics),
     * a sleep timer, the soft light and the flashlight. It then returns to idle and rebuilds the
     * schedule.
     */
    void resetActiveMode(boolean wasSnoozed) {
        if (mode == Mode.NIGHT_CLOCK) {
            endNightClock();
        }

        if (mode == Mode.POWER_NAP) {
            // Power nap analytics are sent only when the nap was snoozed or ran out (startWakeup)
            // and the last tap was more than five minutes ago.
            if (wasSnoozed && TimeUnit.MILLISECONDS.toMinutes((System.currentTimeMillis() - lastTapMillis)) > 5) {
                Bundle info = buildTimerBundle(appSettings.powerNapSound);
                analytics.logEvent("my_power_nap_over1", info);
                info = new Bundle();
                saveAlarmState(info);
                analytics.logEvent("my_power_nap_over2", info);
                info = new Bundle();
                saveDisplayState(info);
                analytics.logEvent("my_power_nap_over3", info);
            }
            // wasSnoozed is passed as dragged. stopPowerNap then skips its own reset and reload
            // when the nap was snoozed or ran out.
            stopPowerNap(wasSnoozed);
        }

        if (mode == Mode.SLEEP_TIMER) {
            stopSleepTimer();
        }

        if (bigClockEnabled) {
            endSoftLight();
        }

        if (alarmModeActive) {
            cancelAlarmMode();
        }
        resetToIdle();
        updateFromSettings(false, false, false);
    }

    /**
     * Enters a snooze. A dragged snooze keeps the quick light on and the wake lock held, and lets
     * the sound go on at soundSnoozeVolume. Otherwise the light goes off, the sound stops and the
     * wake lock is released. A system alarm is set for the end of the snooze.
     */
    void transitToSnooze(boolean dragged) {
        logDebug("Lifecycle", "transitToSnooze: " + dragged);
        draggedSound = dragged;
        resetActiveMode(false);

        mode = Mode.SNOOZE;

        snoozeCount++;
        logDebug("snooze", "snoozeCount: " + snoozeCount);
        // Example: with wakeUpTime 06:30 and now 06:42:30 this gives 12, which is stored as
        // extraSnoozeMinutes.
        int minutes = (int)(System.currentTimeMillis() - alarmState.wakeUpTime) / 1000 / 60;

        setQuickLight(draggedSound, true, false);

        extraSnoozeMinutes = minutes;
        logDebug("snooze", "setting snoozeStartedMinutes to "+ extraSnoozeMinutes);

        // The sound stops when the snooze volume is 0 or the snooze is not dragged; fadeTarget is
        // set either way.
        if (alarmState.alarm.soundSnoozeVolume == 0f || !draggedSound)
            soundStopped = true;
        fadeTarget = alarmState.alarm.soundSnoozeVolume;
        if (alarmState.alarm.lightUseFlashlight) {
            setFlashLight(appContext, alarmState.alarm.flashLightCameraId, false);
        }
        if (!dragged) {
            releaseWakeAndScreen(false);
        }
        scheduleSnooze();
    }

    public void runAndClearCallback() {
        if (pendingAction != null) {
            pendingAction.run();
        }
        pendingAction = null;
    }

    /**
     * Ends the soft light, with analytics if it lasted more than 15 s. The wake lock is released
     * only if nothing else still runs.
     */
    void endSoftLight() {
        long now = System.currentTimeMillis();
        long diff = now - lightBulbTime;
        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        if (diffSeconds > 15) {
            Bundle info = createInfoBundle();
            analytics.logEvent("my_soft_light_over", info);
        }
        lightBulbTime = 0;
        bigClockEnabled = false;

        resetToIdle();
        stopPlayback();
        if (!isRunning()) {
            releaseWakeAndScreen(false);
        }

        updateFromSettings(false, false, false);
    }

    /**
     * After returning from settings, reloads the settings and the alarms as the flags ask.
     */
    void restoreAlarmState() {
        if (awaitingResult) {
            reloadSettings();
        }
        if (reloadAlarmsPending) {
            refreshAlarms();
        }
    }

    /**
     * Tells the callback false during an alarm or when no alarm is scheduled. Otherwise the
     * overlay permission dialog reports whether it opened the system screen.
     */
    void requestAlarmAccess(BooleanCallback callback) {
        if (isWakingOrSnoozing() || !SettingsHelper.hasSchedule(alarmState)) {
            callback.onValue(false);
        } else {
            SettingsHelper.showOverlayPermissionDialog(this, alarmManager, appSettings, callback);
        }
    }

    /**
     * Adds the quick sleep analytics fields; with quick sleep on it also logs its own event.
     */
    Bundle putQuickSleepInfo(Bundle info) {
        info.putString("quickSleepOn", String.valueOf(quickSleepState == 1));
        if (quickSleepState == 1) {
            info.putInt("quickStartBreathsPerMinute", getSleepOrNapSettings().quickStartBreaths);
            info.putInt("quickEndBreathsPerMinute", getSleepOrNapSettings().quickEndBreaths);
            info.putString("quickPlaySound", String.valueOf(getSleepOrNapSettings().quickPlaySound));
            info.putString("quickAutostart", String.valueOf(getSleepOrNapSettings().quickAutostart));
            info.putString("quickSetup", String.valueOf(getSleepOrNapSettings().quickSetup));
            analytics.logEvent("my_quicksleep_on", null);
        }
        return info;
    }

    /**
     * Ends the night clock, with analytics after more than four hours, and stops its sound,
     * advancing the playlist if it played. If nothing else runs, it releases the wake lock and
     * restores the system UI.
     */
    public void endNightClock() {
        long now = System.currentTimeMillis();
        long diff = now - nightClockStart;
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
        if (diffHours > 4) {
            Bundle info = new Bundle();
            info.putString("soundActive", String.valueOf(appSettings.extraSettings.nightModeSoundActive));
            info.putInt("infoAlpha", Math.round(appSettings.extraSettings.infoAlphaNightMode * 100));
            info.putInt("infoAlphaMoon", Math.round(appSettings.extraSettings.infoAlphaNightModeMoon * 100));
            if (appSettings.extraSettings.nightModeSoundActive) {
                info.putString("soundName", soundName(appSettings.extraSettings.soundSettings));
                info.putInt("soundVolume", Math.round(appSettings.extraSettings.nightModeSoundVolume * 100));
            }
            analytics.logEvent("my_night_clock_over", info);
        }

        resetToIdle();
        stopNightClockSound(soundStarted);

        if (!isRunning()) {
            releaseWakeAndScreen(true);
        }
        updateFromSettings(false, false, false);
    }

    /**
     * A user trigger such as screen_touch or volume_button. If alarmOffBy lists it, the alarm or
     * sleep mode stops; if snoozeBy lists it, the alarm snoozes. Both lists are checked.
     */
    void handleSettingChange(String key) {
        if (appSettings.alarmOffBy.contains(key)) {
            deactivateAlarmFromSlider();
        }
        if (appSettings.snoozeBy.contains(key)) {
            refreshAlarmState();
        }
    }

    /**
     * A fresh alarm manager is loaded from the preferences. The next alarm is picked only outside
     * a wake-up or snooze, so a ringing alarm keeps its state.
     */
    void refreshAlarms() {
        alarmManager = new AlarmManagement();
        alarmManager.resetToDefault(appContext);
        alarmManager.load(SettingsHelper.getAppPreferences(appContext), appContext);
        if (!isWakingOrSnoozing()) {
            SettingsHelper.loadNextAlarmSettings(appContext, alarmManager, alarmState, appSettings);
        }
    }

    /**
     * Starts the night clock. The icon frame shows exactly when sundialAdjust is on and the sun
     * phase is not Night. The burn-in shift starts from the centre, moving toward positive
     * offsets, and the night sound starts.
     */
    public void startNightClock() {
        analytics.logEvent("my_night_clock", null);
        mode = Mode.NIGHT_CLOCK;
        nightClockStart = System.currentTimeMillis();
        wakeupDeviceAndScreen(true, appSettings.extraSettings.nightModeLightActive);
        soundStarted = false;
        boolean showMoonViews = iconFrameVisible;
        if (!appSettings.extraSettings.sundialAdjust || (computeLightState().phase == PhaseSetting.Phase.Night))
            showMoonViews = false;
        if (appSettings.extraSettings.sundialAdjust && (computeLightState().phase != PhaseSetting.Phase.Night))
            showMoonViews = true;
        if (iconFrameVisible != showMoonViews) {
            iconFrameVisible = showMoonViews;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotifyFrames();
                }
            });
        }
        postDelayedRefresh();
        if (bigClockEnabled) {
            endSoftLight();
        }
        if (alarmModeActive) {
            cancelAlarmMode();
        }

        startNightClockSound();

        dayEnabled[0] = true;
        dayEnabled[1] = true;
        ambientSamples[0] = 0;
        ambientSamples[1] = 0;

        elapsedMillis = System.currentTimeMillis();
        lastAlarmMillis = System.currentTimeMillis();
        applyClockMode();
        updateFromSettings(false, false, false);
    }

    public void startIfNotShown(Context context, String messageKey, final Class<?> activityClass, final int resultCode, final LaunchOptions inAppInfo, Action update) {
        SharedPreferences appPreferences = SettingsHelper.getAppPreferences(context);
        boolean confirmed = appPreferences.getBoolean(messageKey, false);
        // Chooser screens are skipped once confirmed, and also when SettingsHelper.isPreferenceSet
        // holds and the stored initial version is 459 or lower.
        confirmed = confirmed || (SettingsHelper.isPreferenceSet(appPreferences) && (SettingsHelper.getInitialVersion(appPreferences) <= 459));
        if (confirmed) {
            update.run();
        } else {
            // Otherwise the chooser opens, and onActivityResult starts the feature when it returns
            // with RESULT_OK.
            awaitingResult = true;
            reloadAlarmsPending = true;
            openSettings(resultCode, activityClass, inAppInfo);
        }
    }

    /**
     * Starts quick sleep breathing. The breath phase starts at time 0, so the first step flips
     * into breathing in, and the plain sleep sound is asked to stop.
     */
    public void startQuickSleep() {
        SettingsHelper.getAppPreferences(appContext);
        String action = getSleepOrNapAction().featureId;
        quickSleepState = 1;
        breathPhaseStart = 0;
        breatheIn = false;
        soundStopped = true;
        Bundle info = new Bundle();
        putQuickSleepInfo(info);
        analytics.logEvent("my_quicksleep", info);
        updateFromSettings(false, false, false);
        if (SettingsHelper.debugMode) {
            breathCounter = (breathCounter + 1) % 100;
        }
    }

    /**
     * Leaves the alarm or sleep screen: stops playback, hands back the brightness, shows the
     * icons, rebuilds the schedule, releases the wake lock, and hides the slider and the message.
     */
    public void undisplayAlarmMode(boolean setState, boolean keepSound) {
        AppLog.logger.log("", "undisplayAlarmMode");
        soundStopped = true;
        stopPlayback();

        iconFrameVisible = true;
        updateFromSettings(setState, keepSound, false);

        releaseWakeAndScreen(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AppLog.logger.log("", "setting seekBar and notifyFrame2 to invisible and progress 0");
                setSliderVisible(false);
                SettingsHelper.setTextIfChanged(messageText, "");
                SettingsHelper.setVisible(brightnessSeekBar, false);
                brightnessSeekBar.setProgress(0);
                updateNotifyFrames();
            }
        });
    }
    float mainFrameAlpha;
    float dragScale;
    float savedMainFrameAlpha;
    float sunAlpha = 1.0F;
    boolean controlCharging;
    boolean batteryLow;
    boolean lowBatteryWarning;
    int tapCount = 0;
    int displayRotation;
    boolean paused;
    boolean restarting;
    int lastOrientation;
    int retryCount;
    final int settingsRequestCode;
    final int permissionRequestCode;
    final int overlayRequestCode;
    final int batteryRequestCode;
    final int notificationRequestCode;
    final int exactAlarmRequestCode;
    final int storageRequestCode;
    boolean iconsShown;
    final int audioRequestCode;
    final int locationRequestCode;
    boolean resumed;
    int resumeCount;

    /**
     * Rebuilds the schedule and the clock formats, then refreshes the icons, frames and colours on
     * the UI thread, and the clock texts. Example: 24-hour without seconds gives HH:mm, and
     * 12-hour with seconds gives h:mm:ss a.
     */
    protected void updateFromSettings(boolean nextAlarmEvenIfNotMissed, boolean missedAlarm, boolean skipToast) {
        logDebug("", "updateFromSettings nextAlarmEvenIfNotMissed: " + nextAlarmEvenIfNotMissed + " missedAlarm: " + missedAlarm + describeScheduler());
        SettingsHelper.updateAlarmSchedule(appContext, nextAlarmEvenIfNotMissed, missedAlarm, alarmManager, appSettings, alarmState, skipToast, false);
        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(appContext).edit();
        editor.putBoolean("iconFrameVisible", iconFrameVisible);
        editor.apply();
        String dateFormat = appSettings.use24HourFormat ? "HH" : "h";
        dateFormat += ":mm";
        if (getCurrentSettings().showSeconds) {
            dateFormat += ":ss";
        }
        if (!appSettings.use24HourFormat) {
            dateFormat += " a";
        }
        timeFormat3 = new SimpleDateFormat(dateFormat);
        // Date flags: abbreviated and without the year, plus 2 with showDayOfWeek and 16 with
        // showDate.
        fadeStep = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR;
        if (getCurrentSettings().showDayOfWeek) {
            fadeStep |= 2;
        }
        if (getCurrentSettings().showDate) {
            fadeStep |= 16;
        }
        updateBrightness();
        controlActivated = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float[] colors = new float[]{0.0F, 0.0F, 0.0F};
                boolean isNightClock=mode==Mode.NIGHT_CLOCK;
                if(isNightClock){
                    colors[2] = 1.0F;
                }

                SettingsHelper.setVisible(plug,isNightClock&&appSettings.extraSettings.chargingAdvices);
                // The night clock uses the plain icon variants.
                boolean noAnimation=shouldUseSensor();
                if(bigClockEnabled) {
                    SettingsHelper.setImageForSound(appContext, lightBulb, "lightoff",noAnimation);
                }else {
                    SettingsHelper.setImageForSound(appContext, lightBulb, "lighton",noAnimation);
                }

                String alarmIcon;
                // The Play build shows a download icon on the flashlight button.
                if (SettingsHelper.isGooglePlayBuild()) {
                    alarmIcon="download";
                }else {
                    if (alarmModeActive) alarmIcon="flashoff";
                    else alarmIcon = "flashon";
                }
                SettingsHelper.setImageForSound(appContext, flashLight2, alarmIcon,noAnimation);

                if(isNightClock){
                    SettingsHelper.setImageForSound(appContext, nightClock, "moonoff",noAnimation);
                }else{
                    SettingsHelper.setImageForSound(appContext, nightClock, "moonon",noAnimation);
                }
                long timeStamp=System.currentTimeMillis();
                updateNavigationButtons(timeStamp);
                SettingsHelper.setImageForSound(appContext, countDowns, "countdowns",noAnimation);
                SettingsHelper.setImageForSound(appContext, sleepTimer, "timer",noAnimation);
                SettingsHelper.setImageForSound(appContext, mask, "mask",noAnimation);

                SettingsHelper.setImageForSound(appContext, workOut, "workout",noAnimation);

                String moonIcon="alarm_clock";
                if(SettingsHelper.isGooglePlayBuild()&&(!SettingsHelper.isAlternateStore())) {
                    moonIcon = "settings";
                }
                SettingsHelper.setImageForSound(appContext, settingsButton, moonIcon,noAnimation);


                SettingsHelper.setImageForSound(appContext, weather, "cloud",noAnimation);


                SettingsHelper.setTintedImage(appContext, alarm, R.drawable.alarm, appSettings.tutorialSettings.textColor);

                // Without a camera, the flashlight button shows only in the Play build.
                if (appSettings.flashLightCameraId.isEmpty()) {
                    SettingsHelper.setVisible(flashLight2, SettingsHelper.isGooglePlayBuild());
                }
                // Each info row shows only when its setting and its data allow it; see the is...
                // helpers at the end of the class.
                SettingsHelper.setVisibleOrGone(nextAlarmFrame, isAlarmActive());
                SettingsHelper.setVisibleOrGone(countDownTimerFrame, isNightClockDue(timeStamp) || isRepeatAlarmDue());
                SettingsHelper.setVisibleOrGone(dateFrame, !shouldKeepScreenOn() || hasPendingAlarm());
                SettingsHelper.setVisibleOrGone(startMinutesFrame, isAlarmInterruptible());
                SettingsHelper.setVisibleOrGone( alarmText, isRepeatAlarmDue());
                if(appSettings.tutorialSettings.roundedBackground){
                    centerView.setBackgroundResource(R.drawable.rounded_white);
                }else{
                    centerView.setBackgroundResource(0);
                }
                timeText.setTextColor(appSettings.tutorialSettings.textColor);
                dateText.setTextColor(appSettings.tutorialSettings.textColor);
                nextAlarmText.setTextColor(appSettings.tutorialSettings.textColor);
                messageText.setTextColor(appSettings.tutorialSettings.textColor);
                countdownText.setTextColor(appSettings.tutorialSettings.textColor);

                durationText.setTextColor(appSettings.tutorialSettings.secondaryTextColor);
                alarmText.setTextColor(appSettings.tutorialSettings.secondaryTextColor);
                clockLabel.setTextColor(appSettings.tutorialSettings.secondaryTextColor);
                if(shouldKeepScreenOn() && blinkIcon != null) {
                    SettingsHelper.setVisible(blinkIcon,false);
                }
                // The plus-five button shows during a power nap, outside the Play build.
                SettingsHelper.setVisible(snoozeButton,isPowerNapActive()&&(!SettingsHelper.isGooglePlayBuild()));
                SettingsHelper.setVisible(lockImage,false);

                if(quickSleepState==1) {
                    SettingsHelper.setImageIfChanged( auxIcon, R.drawable.quicksleepoff);
                }else{
                    SettingsHelper.setImageIfChanged( auxIcon, R.drawable.quicksleepon);
                }

                SettingsHelper.setVisible(auxIcon,isSleepMode()&&(!SettingsHelper.isGooglePlayBuild())&&(quickSleepState!=2));
                SettingsHelper.setVisible(breathCircle,isSleepMode()&&(quickSleepState==1));

                if(quickSleepState==2) {
                    SettingsHelper.setImageIfChanged(lockImage, R.drawable.meditation_n);
                }else{
                    SettingsHelper.setImageIfChanged( lockImage, R.drawable.meditation);
                }

                // The icon rows use the theme's controls alpha.
                controlView.setAlpha(appSettings.tutorialSettings.controlsAlpha);
                backgroundFrame.setAlpha(appSettings.tutorialSettings.controlsAlpha);

            }
        });
        updateClockViews();

    }

    /**
     * Example: with the last check at 07:00, now 07:03:59 gives 3 minutes and no read, while 07:04
     * reads the battery. force reads at once.
     */
    public void refreshIfDue(long currentTime, boolean force) {
        long delta = currentTime - lastCheckTime;
        if (TimeUnit.MILLISECONDS.toMinutes(delta) >= 4 || force) {
            batteryLow=isBatteryLow();
            lastCheckTime = currentTime;
        }
    }

    /**
     * Re-arms the ramps by clearing the light start, quick light, sound start and fade-out flags.
     */
    public void clearPendingFlags() {
        fadeOutActive = false;
        pendingSnooze = false;
        snoozeActive = false;
        alarmFired = false;
    }

    /**
     * cancel(false) does not interrupt a pass that is already running.
     */
    protected void stopScheduler() {
        if (scheduledFuture != null && (!scheduledFuture.isDone())) {
            scheduledFuture.cancel(false);
        }
        logDebug("scheduler", "scheduler stop requested");
    }
    /**
     * Releases the wake lock and clears the keep-on and turn-on window flags. Show-when-locked
     * stays while an active mode or the night clock runs, and restoreUiVisibility also resets the
     * system UI flags.
     */
    public void releaseWakeAndScreen(boolean restoreUiVisibility) {
        logDebug("wakeTag", "clearWakeupDeviceAndScreen: wakeIsHeld:" +wakeLock.isHeld());
        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");
            wakeLock.release();
        }

        isLightSensorEnabled= false;
        // Schedule the UI cleanup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (restoreUiVisibility) {
                    decorView.setSystemUiVisibility(0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    if (!isActiveMode()&&(mode!=Mode.NIGHT_CLOCK)) {
                        setShowWhenLocked(false);
                    }
                    setTurnScreenOn(false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    if (!isActiveMode()&&(mode!=Mode.NIGHT_CLOCK)) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

    }

    /**
     * Hands the screen brightness back if the app controls it.
     */
    void stopPlayback() {
        if(brightnessController.isControlled()) {
            brightnessController.uncontrolBrightness();
        }
    }

    /**
     * Restores the saved main frame alpha once; -1 means nothing is saved.
     */
    void restoreMainFrameAlpha() {
        float savedAlpha = savedMainFrameAlpha;
        if (savedAlpha >= 0.0F) {
            mainFrameAlpha = savedAlpha;
            logDebug("setMainFrameAlpha", "restoreSetAlpha: setMainFrameAlpha restoring " + savedMainFrameAlpha);
            savedMainFrameAlpha = -1.0F;
        } else {
            logDebug("setMainFrameAlpha", "restoreSetAlpha: no value to restore");
        }
        logDebug("", "current setSunAlpha " + sunAlpha);
    }

    /**
     * A factor of 0 gives the normal frame and 1 the full info frame; the frame is then centred.
     */
    public void resizeMainFrame(float factor) {
        ViewGroup.LayoutParams params = centerView.getLayoutParams();
        params.width = computeDragWidth(factor);
        params.height = computeDragHeight(factor);
        centerView.setLayoutParams(params);
        updateViewPosition(true,true);
    }

    /**
     * Cancels a pending auto-hide. With the icons shown outside the active modes and
     * autoHideButtons on, it hides them again after five seconds.
     */
    public void postDelayedRefresh() {
        cancelHide();
        if (!isActiveMode()) {
            if (iconFrameVisible) {
                if (appSettings.autoHideButtons) {
                    timerHandler.postDelayed(clearIconRunnable, 5000L);
                }

            }
        }
    }
    public void applyIconAndColor() {

        circleView.setImageBitmap(backgroundBitmap);
        messageText.setTextColor(sunColor);
        clockLabel.setTextColor(sunColor);
    }
   /**
    * Sets a system alarm with request code 32002 at the snooze end and stores that code under
    * snoozeAlarm.
    */
   void scheduleSnooze() {

        System.currentTimeMillis();
        long target=computeSnoozeEnd();
        alarmManager.setAlarm(appContext, 32002, target);
       String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(target);

       logDebug("snooze","schedule: " + target + " " + sdf);

        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(appContext).edit();
        editor.putInt("snoozeAlarm", 32002);
        editor.apply();

    }
    /**
     * Builds the clock texts from the current time on the calling thread. On the UI thread it then
     * applies them, the pending alphas, the big clock layout, the blinking and the message.
     */
    void updateClockViews() {
        long timeStamp = System.currentTimeMillis();
        timeLabelText = "";
        dateLabelText = "";
        nextAlarmLabelText = "";
        alarmInfoText = "";
        skipUntilText = "";
        countdownString = "";
        powerNapLabelText = "";

        if(isPreAlarmActive()){
           timeLabelText=timeFormat3.format(timeStamp);
        }
        new Date(timeStamp);
        if (hasPendingAlarm()) {
            dateLabelText = DateUtils.formatDateTime(appContext, timeStamp,fadeStep);
        }
        if(isAlarmActive()) {
            long nextAlarmTime=alarmState.wakeUpStartTime;
            // While snoozing, the next alarm line shows the end of the snooze.
            if (isSnoozeExpired(timeStamp)) {
                nextAlarmTime=computeSnoozeEnd();
            }
            nextAlarmLabelText += SettingsHelper.formatDateTime(appContext, nextAlarmTime, appSettings);
        }


        if(isAlarmInterruptible()) {
            alarmInfoText = SettingsHelper.describeTimestamp(appContext,alarmState.alarm);
            if (isSnoozeExpired(timeStamp)) {
                alarmInfoText = "";
            }
        }
        // The struck-through time is the skip time while it lies ahead, otherwise the unshifted
        // start.
        if (isNightClockDue(timeStamp)) {
            long skipTime=appSettings.skipTimeStamp;
            if(skipTime<=timeStamp){
                skipTime=getFadeStartTime();
            }
            skipUntilText = SettingsHelper.formatDateTime(appContext, skipTime, appSettings);
        }
        if (isRepeatAlarmDue()) {
            long timeUntil= alarmState.wakeUpStartTime- timeStamp;
            countdownString =formatRemainingTime(timeUntil);
        }

        if (isPowerNapReady()) {
            long nextTargetTime = alarmState.wakeUpTime - timeStamp;
            // A finished countdown leaves the label empty.
            if (nextTargetTime >= 0) {
                powerNapLabelText = formatRemainingTime(nextTargetTime);
            }
        }
        if(controlActivated) {
            loadSunImage();

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SettingsHelper.setTextIfChanged( timeText, timeLabelText);
                SettingsHelper.setTextIfChanged( dateText, dateLabelText);
                SettingsHelper.setTextIfChanged( nextAlarmText, nextAlarmLabelText);
                SettingsHelper.setTextIfChanged( countdownText, alarmInfoText);
                SettingsHelper.setTextIfChanged( alarmText, countdownString);
                SettingsHelper.setTextIfChanged( clockLabel, powerNapLabelText);


                // Update overlay alpha once
                if(autoStart) {
                    setOverlayAlpha(brightness);
                    autoStart=false;
                }
                if(dimmed) {
                    circleView.setAlpha(brightness2);
                    dimmed=false;
                }
                if(canDimScreen()) {


                    Configuration configuration = getResources().getConfiguration();
                    // Resize only when the size computed from nightModeZoom differs from the laid-out
                    // size. The shift offsets are reset to 0 so the resized frame starts from the
                    // base position.
                    if(computeDragWidth(appSettings.extraSettings.nightModeZoom)!=centerView.getWidth()||computeDragHeight(appSettings.extraSettings.nightModeZoom)!=centerView.getHeight()) {
                        if(appSettings.extraSettings.nightModeWrapText){
                            setTextMaxLines(2);
                        }else{
                            setTextMaxLines(1);
                        }
                        resizeMainFrame(appSettings.extraSettings.nightModeZoom);
                        ambientSamples[0]=0;
                        ambientSamples[1]=0;
                    }
                    if (appSettings.extraSettings.nightModeScreenSaver) {
                        // Once a second the clock moves one pixel. In landscape, x moves and y
                        // takes a step each time x turns around; in portrait it is the other way
                        // round.
                        if(timeStamp-elapsedMillis>1000) {
                            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                boolean oldDayEnabled = dayEnabled[0];
                                adjustStep(getHorizontalOffset(), 1, 0);
                                if (dayEnabled[0] != oldDayEnabled) {
                                    adjustStep(getVerticalOffset(), 1, 1);
                                }
                            } else {
                                boolean oldDayEnabled = dayEnabled[1];
                                adjustStep(getVerticalOffset(), 1, 1);
                                if (dayEnabled[1]!=oldDayEnabled) {
                                    adjustStep(getHorizontalOffset(), 1, 0);
                                }
                            }
                            centerView.setX(getHorizontalOffset() + ambientSamples[0]);
                            centerView.setY(getVerticalOffset() + ambientSamples[1]);
                            elapsedMillis=timeStamp;
                        }
                    }
                }
                if(isNightClockActive()) {
                    if (appSettings.extraSettings.blinkSeparator&&(!controlCharging)&&blinkIcon != null) {
                        // The separator toggles about once a second.
                        if((timeStamp-lastAlarmMillis)>990) {
                            if (blinkIcon.getVisibility() == View.VISIBLE) {
                                SettingsHelper.setVisible(blinkIcon, false);
                            } else {
                                SettingsHelper.setVisible(blinkIcon, true);
                            }
                            lastAlarmMillis=timeStamp;
                        }
                    }

                }
                if(dimChanging) {
                    setControlsAlpha(brightnessLevel2);
                    dimChanging=false;
                }
                if(controlActivated) {
                    applyIconAndColor();
                }

                SettingsHelper.setTextIfChanged(durationText, skipUntilText);

                // The message line shows, in this order: the snooze text; the low-battery warning;
                // the overtime text after wakeUpStartTime, or else the alarm text; the breathing
                // cue; the app name in the Play build; and the mode name for the first seconds of
                // the night clock (7) or of a power nap or sleep timer with showInfo (20).
                // Otherwise it is blank.
                if (mode == Mode.SNOOZE) {
                    String snoozeMessage;

                    if (alarmState!=null&&null!=alarmState.alarm) {
                        String snoozeText =alarmState.alarm.snoozeText;
                        if(snoozeText==null||snoozeText.isEmpty()){
                            snoozeText="";
                        }else{
                            snoozeText=alarmState.alarm.snoozeText;
                        }
                        snoozeMessage =snoozeText;

                        SettingsHelper.setTextIfChanged( messageText, snoozeMessage);
                    } else {
                        logDebug("", "fullScreenSettings==0: " + alarmState);
                        if(SettingsHelper.canWriteSystemSettings()) {
                            SettingsHelper.showErrorDialog(appContext, new Exception(""), "Null in update ui (snooze)", true);
                        }
                    }
                } else if (mode == Mode.WAKEUP) {
                    if (alarmState!=null&&null!=alarmState.alarm) {
                        if(lowBatteryWarning) {
                            SettingsHelper.setTextIfChanged( messageText,getString(R.string.battery_to_low_notify));
                        }else{
                            String overTimeMessage;
                            if (timeStamp> alarmState.wakeUpStartTime && (overTimeMessage = alarmState.alarm.overTimeText) != null && !overTimeMessage.isEmpty()) {
                                SettingsHelper.setTextIfChanged( messageText, alarmState.alarm.overTimeText);
                            } else {
                                String wakeupText = alarmState.alarm.alarmText;
                                if (wakeupText == null) {
                                    wakeupText = "";
                                }
                                SettingsHelper.setTextIfChanged( messageText, wakeupText);
                            }
                        }
                    } else {
                        logDebug("", "fullScreenSettings==0: " + alarmState);
                        if(SettingsHelper.canWriteSystemSettings()) {
                            SettingsHelper.showErrorDialog(appContext, new Exception(""), "Null in update ui (wakeup)", true);
                        }
                    }
                } else if(isSleepMode()&&quickSleepState==1 ) {
                    if(breatheIn) {
                        SettingsHelper.setTextIfChanged( messageText, getString(R.string.breathe_in));
                    }else{
                        SettingsHelper.setTextIfChanged( messageText, getString(R.string.breathe_out));
                    }
                }
                else if(SettingsHelper.isGooglePlayBuild()&&(!isActiveMode())&&mode!=Mode.NIGHT_CLOCK) {
                    SettingsHelper.setTextIfChanged( messageText, "\n"+getString(R.string.app_name));

                }else if(mode==Mode.NIGHT_CLOCK&& TimeUnit.MILLISECONDS.toSeconds(timeStamp-nightClockStart)<7) {
                    SettingsHelper.setTextIfChanged( messageText, "\n"+getString(R.string.night_clock));
                }else if(mode==Mode.POWER_NAP&& appSettings.powerNapSound.showInfo&& TimeUnit.MILLISECONDS.toSeconds(timeStamp- lastTapMillis)<20) {
                    SettingsHelper.setTextIfChanged( messageText, "\n"+getString(R.string.power_nap));
                }
                else if(mode==Mode.SLEEP_TIMER&& appSettings.sleepTimerSound.showInfo&& TimeUnit.MILLISECONDS.toSeconds(timeStamp- lastTapMillis)<20) {
                    SettingsHelper.setTextIfChanged( messageText, "\n"+getString(R.string.sleep_timer));
                }
                else {
                    SettingsHelper.setTextIfChanged( messageText, "");
                }
                // Refreshes the navigation icons once, on the first refresh after skipTimeStamp
                // has passed.
                if(timeStamp>appSettings.skipTimeStamp&&elapsedMinutes<=appSettings.skipTimeStamp) {
                    updateNavigationButtons(timeStamp);
                }
                elapsedMinutes =timeStamp;
            }
        });
    }
    boolean controlActivated;

    String timeLabelText;
    String dateLabelText;
    String nextAlarmLabelText;
    String alarmInfoText;
    String skipUntilText;
    String powerNapLabelText;

    SimpleDateFormat timeFormat3;

    /**
     * Queue state for the logs.
     */
    String describeScheduler() {
        String scheduleInfo=" scheduledFuture: "+String.valueOf(scheduledFuture!=null);
        if(scheduledFuture!=null){
            scheduleInfo+=" scheduledFuture.isDone "+scheduledFuture.isDone();
        }
        return scheduleInfo;
    }
    boolean settingsOpen;
    int displayStep;
    boolean pendingRecreate;
    Action permissionAction;
    boolean adPending;
    private ImageView iconImage;
    FlashLight flashLight = new FlashLight();
    boolean breathingActive = false;
    private final SensorEventListener lightSensorListener;
    boolean layoutReady;
    long lastTouchMillis;
    boolean infoFrameShown;
    boolean layoutPending;
    String alarmTitle;
    String alarmSubtitle;
    final int fadeSteps;
    int breathStep;
    final int colorSky;
    final int colorText;
    final int clockInterval;
    boolean fullscreenActive;
    long lastSensorMillis;
    float lightLevel;
    int sensorCount;
    final int nightClockDelay;
    boolean isLaunching;
    boolean firstMeditation;

    /**
     * A snooze trigger. During a wake-up it snoozes if allowed. During a snooze, unless softOnly
     * is set, it toggles the quick light, and switching the light off with quickLightOnSnooze also
     * stops the sound.
     */
    public void refreshAlarmState() {
        if (mode == Mode.WAKEUP && canSnooze()) {
            transitToSnooze(!alarmState.alarm.snoozeModes.equals("fullOnly"));
        } else if (mode == Mode.SNOOZE && !alarmState.alarm.snoozeModes.equals("softOnly")) {
            setQuickLight(!snoozeActive, true, false);
            if (alarmState.alarm.quickLightOnSnooze && !snoozeActive && soundManager.isActive()) {
                quickSleepShown = true;
            }
        }
    }

    /**
     * Shows the alarm or sleep screen: clears the ramp flags, optionally takes over the screen
     * brightness, hides the icons, wakes the device full-screen, and shows the message and the
     * slider frame; the slider bar itself shows only when a slider trigger is configured.
     */
    public void showAlarmMode(String text, boolean checkBrightnessSettings, boolean turnScreenOn) {
        AppLog.logger.debug("", "displayAlarmMode");

        clearPendingFlags();

        if (checkBrightnessSettings) {
            brightnessController.storeAndControlBrightness();
        }

        iconFrameVisible = false;

        snoozeCount = 0;

        wakeupDeviceAndScreen(true, turnScreenOn);
        updateFromSettings(false, false, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!text.isEmpty()) {
                    SettingsHelper.setTextIfChanged(messageText, text);
                } else {
                    SettingsHelper.setTextIfChanged(messageText, "");
                }

                setSliderVisible(true);

                SettingsHelper.setVisible(brightnessSeekBar, appSettings.alarmOffBy.contains("slider_on_screen") || appSettings.snoozeBy.contains("slider_on_screen"));
                updateNotifyFrames();

                AppLog.logger.debug("", "setting seekBar and notifyFrame2 to visible nf2:" +
                        "" + (notifyFrame2.getVisibility() == View.VISIBLE) + " sb:" + (brightnessSeekBar.getVisibility() == View.VISIBLE) + " if:" + (contentView.getVisibility() == View.VISIBLE) + " adManager initialized: " + adManager.initialized);

                if (adManager.initialized) {
                    adManager.reloadInterstitial(!appSettings.isAvailable(appSettings.noAdsFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
                }
            }
        });
    }

    /**
     * Runs callback while holding updateLock; the finally block releases the lock even if the
     * callback throws.
     */
    void runExclusive(Action callback) {
        try {
            updateLock.acquireUninterruptibly();
            debugSemaphoreCount++;
            callback.run();
        } finally {
            updateLock.release();
            debugSemaphoreCount--;
        }
    }

    /**
     * Slider stop. During an alarm it keeps the alarm for the morning show and stops the wake-up;
     * when no other alarm took over, the light may come on and the morning show follows. In a
     * sleep mode it stops that mode.
     */
    public void deactivateAlarmFromSlider() {
        logDebug("", "alarm deactivation using slider");
        logDebug("", "calling pauseThread");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                logDebug("", "scheduler should be paused now");

                if (isWakingOrSnoozing()) {
                    alarmSettings = alarmState.alarm;

                    logDebug("", "calling stopwakeup from onStopTrackingTouch");
                    boolean overlappingAlarmSet = stopWakeup(false, true);
                    logDebug("", "return from stopwakeup, overlappingAlarmSet:" + overlappingAlarmSet + " fullscreenSettings mAlarmSettings: " + (alarmState.alarm != null) + " mAlarmSettingsIndex:" + alarmState.alarmIndex + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " mode:" + mode);

                    if (!overlappingAlarmSet) {
                        if (alarmSettings.lightOnAfterWakeup) {
                            turnLightOn();
                        }

                        logDebug("", "calling afterWakeupStoppedManually");
                        afterWakeupStoppedManually();
                    }
                } else {
                    if (mode == Mode.POWER_NAP) {
                        stopPowerNap(false);
                    } else if (mode == Mode.SLEEP_TIMER) {
                        stopSleepTimer();
                    }
                }
            }
        });
    }

    // Runs the action at once when ads are switched off, otherwise after the interstitial.
    public void runIfSettingsReady(Action call) {

        pendingAction = call;

        SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
        if (!appSettings.isAvailable(appSettings.noAdsFeature.featureId, preferences)) {

            // The interstitial is shown only while charging, together with the held action.
            if (charging) {
                showInterstitial();
            } else {
                adPending = true;
                // No ad SDK can show the interstitial later, so the action is not held back.
                runAndClearCallback();
            }
        } else {
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    }

    public void applyClockMode() {

        // In night clock mode, a visible info frame gives the moon state, which hides the system
        // UI (on the UI thread, as callers may run on the scheduler) and resets the ambient samples. Otherwise the big clock is prepared with scale
        // 0 and brightness 1. Every path ends in updateBrightness.
        if (mode == Mode.NIGHT_CLOCK) {
            if (iconFrameVisible) {
                clockState = ClockState.MOON;
                runOnUiThread(showUiRunnable);
                ambientSamples[1] = 0;
                ambientSamples[0] = 0;
                brightnessScale = 1.0F;

                if (!bigClockEnabled) {
                    brightnessAnimStep = appSettings.extraSettings.infoAlphaNightModeMoon;
                } else {
                    brightnessAnimStep = appSettings.lightAlpha;
                }

            } else {

                clockState = ClockState.PREPARING_BIG_NIGHT_CLOCK;
                brightnessScale = 0.0F;
                brightnessAnimStep = 1.0F;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restoreSystemUi();
                    }
                });
            }
        } else {
            // Outside the night clock, the overlay target is the soft light alpha or the idle
            // alpha.
            clockState = ClockState.OFF;
            runOnUiThread(showUiRunnable);
            ambientSamples[1] = 0;
            ambientSamples[0] = 0;
            brightnessScale = 1.0F;

            if (bigClockEnabled) {
                brightnessAnimStep = appSettings.lightAlpha;
            } else {
                brightnessAnimStep = appSettings.tutorialSettings.offAlpha;
            }
        }

        updateBrightness();
    }

    /**
     * Replaces the wake lock: the old one is released (errors are logged) and a new one with the
     * right level is acquired without a timeout. On the UI thread the window may then show over
     * the lock screen, turn the screen on and go full-screen.
     */
    public void wakeupDeviceAndScreen(boolean fullscreen, boolean turnScreenOn) {
        logDebug("wakeTag", "wakeupDeviceAndScreen: wakeIsHeld:" + wakeLock.isHeld());

        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");

            try {
                wakeLock.release();
            } catch (RuntimeException e) {
                AppLog.logger.exception(e);
            }
        }

        // Without turning the screen on only the CPU is kept awake.
        int flags = PowerManager.PARTIAL_WAKE_LOCK;
        // Inside wakeup or snooze, keyboardLight picks FULL_WAKE_LOCK and otherwise
        // SCREEN_BRIGHT_WAKE_LOCK. Outside an alarm the screen is only held dim.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
        if (turnScreenOn) {
            if (isWakingOrSnoozing()) {
                if (alarmState.alarm.keyboardLight) {
                    flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK;
                } else {
                    flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
                }
            } else {
                flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK;
            }
        }

        // Acquired without a timeout, it is held until releaseWakeAndScreen, destroyActivity or
        // the next call releases it.
        wakeLock = powerManager.newWakeLock(flags, "com.example.weatherproof:my_wakelock_tag");
        logDebug("wakeTag", "wake.acquire");
        wakeLock.acquire();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From Android 8.1 on, the activity methods take the place of the lock-screen
                // window flags.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    if (turnScreenOn) {
                        setTurnScreenOn(true);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    if (turnScreenOn) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }

                if (fullscreen) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    restoreSystemUi();
                    fullscreenActive = true;
                }
            }
        });
    }

    /**
     * Stores next and, if a permission is missing, shows the late-alarm dialog with a consent
     * callback; otherwise runAndClearCallback runs.
     */
    public void checkPermissionThen(Action next) {

        this.permissionAction = next;

        SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);

        if (!SettingsHelper.hasPermission(this)) {
            showLateAlarmDialog(appContext, new ConsentCallback(this, this, preferences));
        } else {
            runAndClearCallback();
        }
    }

    public void setTextMaxLines(int lines) {
        durationText.setMaxLines(lines);
        countdownText.setMaxLines(lines);
        nextAlarmText.setMaxLines(lines);
        dateText.setMaxLines(lines);
        timeText.setMaxLines(lines);
        alarmText.setMaxLines(lines);
    }

    public void setFlashLight(Context context, String title, boolean enable) {
        logDebug("", "setFlashLight: " + (enable ? "on" : "off"));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flashLight.setLight(context, title, enable);
            }
        });
    }

    /**
     * Returns true after opening the premium screen (request code 901) when the current mode is
     * targetMode and its feature is not available.
     */
    public boolean requirePremium(Mode targetMode, LaunchOptions inAppInfo) {
        if (mode == targetMode && !appSettings.isAvailable(inAppInfo.featureId, SettingsHelper.getAppPreferences(appContext))) {
            awaitingResult = true;
            SettingsState settingsState = new SettingsState();
            settingsState.appSettings = appSettings;
            settingsState.inAppInfo = inAppInfo;
            SettingsFragment.startActivityWithSettings(this, settingsState, 901, PremiumPreferenceActivity.class);
            return true;
        }

        return false;
    }

    public void updateNotifyFrames() {
        SettingsHelper.setVisible(contentView, iconFrameVisible);
        SettingsHelper.setVisible(centerView, iconFrameVisible);
    }

    /**
     * Back to the idle clock: the meditation stage is cleared, the mode becomes IDLE, and the
     * clock state and alphas are recomputed.
     */
    void resetToIdle() {
        currentStage = 0;
        mode = Mode.IDLE;
        applyClockMode();
    }

    /**
     * Example: a preview size of 800 gives a small height of 560; with an info frame 1600 high and
     * a ratio of 0.5, the height is 560 + 520 = 1080.
     */
    public int computeDragHeight(float ratioAlpha) {
        int smallHeight = getPreviewSize() * 7 / 10;
        return Math.round(smallHeight + (contentView.getHeight() - smallHeight) * ratioAlpha);
    }

    /**
     * Example: a preview size of 800 and an info frame 1080 wide give 800 at ratio 0 and 1080 at
     * ratio 1.
     */
    public int computeDragWidth(float ratioAlpha) {

        int smallWidth = getPreviewSize();

        return Math.round(smallWidth + (contentView.getWidth() - smallWidth) * ratioAlpha);
    }

    /**
     * toggle is the new quick light state. checkBrightness also wakes or releases the device, and
     * hideOnUi schedules the automatic switch-off.
     */
    void setQuickLight(boolean toggle, boolean checkBrightness, boolean hideOnUi) {
        logDebug("", "setQuickLight " + toggle);
        snoozeActive = toggle;

        if (checkBrightness) {
            if (toggle) {
                wakeupDeviceAndScreen(true, true);
            } else {
                releaseWakeAndScreen(false);
            }
        }

        // The quick light switches itself off again after 20 seconds.
        if (snoozeActive && hideOnUi) {
            hideHandler.postDelayed(hideRunnable, 20000L);
        }
    }

    /**
     * The night clock has its own display settings, used while isNightClockActive holds.
     */
    public ClockDisplaySettings getCurrentSettings() {
        if (isNightClockActive()) {
            return appSettings.extraSettings.clockDisplay;
        }
        return appSettings.displaySettings;
    }

    /**
     * Null outside the sleep modes.
     */
    public AlarmConfig getSleepOrNapSettings() {
        return (mode == Mode.SLEEP_TIMER ? appSettings.sleepTimerSound : mode == Mode.POWER_NAP ? appSettings.powerNapSound : null);
    }

    public LaunchOptions getSleepOrNapAction() {
        return (mode == Mode.SLEEP_TIMER ? appSettings.sleepTimerFeature : mode == Mode.POWER_NAP ? appSettings.powerNapFeature : null);
    }

    /**
     * Shows the interstitial, handing the held action to the ad manager.
     */
    public void showInterstitial() {
        SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
        adPending = false;
        adManager.showInterstitial(!appSettings.isAvailable(appSettings.noAdsFeature.featureId, preferences), pendingAction);
    }

    /**
     * Dispatches results by request code: 1 for the brightness permission, 2 for the morning show,
     * 4 for weather or workout, 3 for the quick sleep setup, 0 and 5 to 8 for settings and
     * choosers, and 901 for premium. Every result runs under pauseScheduler and ends with the ad
     * set-up and a refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pauseScheduler(new Action() {
            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                if (requestCode == 1) {
                    BrightnessController.checkWriteSettings(WakeupActivity.this);
                } else if (requestCode == 2 && !isWakingOrSnoozing() && !isAlarmDue(currentTimeMillis) && resultCode == RESULT_OK) {
                    refreshAlarms();
                    awaitingResult = false;
                    onMorningShowFinished();
                } else if (requestCode == 4 && !isWakingOrSnoozing() && !isAlarmDue(currentTimeMillis) && resultCode == RESULT_OK) {
                    refreshAlarms();
                    awaitingResult = false;
                    checkPermissionThen(new Action() {
                        @Override
                        public void run() {
                        }
                    });
                } else if (requestCode == 3 && !isWakingOrSnoozing()) {
                    breathingActive = false;
                    if (resultCode == RESULT_OK && isReady() && quickSleepState != 1) {
                        // The setup screen returns a changed copy of the settings, which replaces
                        // the current one.
                        appSettings = (AppSettings) data.getSerializableExtra("appSettings");
                        startQuickSleep();
                    } else if (resultCode != RESULT_OK) {
                        isReady();
                    }
                    settingsOpen = false;
                } else if (requestCode == 0 || requestCode == 5 || requestCode == 6 || requestCode == 7 || requestCode == 8) {
                    // A chooser that returned OK starts its feature, unless an alarm is due or a
                    // mode runs.
                    refreshAlarms();
                    reloadSettings();
                    awaitingResult = false;
                    pendingRecreate = false;
                    updateFromSettings(false, false, false);
                    if (mode == Mode.NIGHT_CLOCK && !isWakingOrSnoozing()) {
                        resumeNightClock();
                    }
                    if (!isAlarmDue(currentTimeMillis) && !isActiveMode()) {
                        if (requestCode == 0) {
                            checkPermissionThen(null);
                        } else if (requestCode == 5 && resultCode == RESULT_OK) {
                            trackChoice("chooseSleepTimer");
                            onSleepTimer(null);
                        } else if (requestCode == 6 && resultCode == RESULT_OK) {
                            trackChoice("choosePowerNap");
                            onPowerNap(null);
                        } else if (requestCode == 7 && resultCode == RESULT_OK) {
                            trackChoice("chooseNightMode");
                            onNightClock(null);
                        } else if (requestCode == 8 && resultCode == RESULT_OK) {
                            trackChoice("chooseWeather");
                            onWeather(null);
                        }
                    }
                } else if (requestCode == 901) {
                    refreshAlarms();
                    awaitingResult = false;
                }
                applyPreferences(SettingsHelper.getAppPreferences(WakeupActivity.this));
                updateFromSettings(false, false, false);
            }
        });
    }

    /**
     * Stops a running wake-up without looking for overlapping alarms, then closes the screen as
     * usual.
     */
    @Override
    public void onBackPressed() {
        logDebug("Lifecycle", "onBackPressed: ");
        logDebug("", "calling pauseThread");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                logDebug("", "scheduler should be paused now");
                if (isWakingOrSnoozing()) {
                    alarmSettings = alarmState.alarm;
                    logDebug("", "calling stopwakeup from onBackPressed");
                    stopWakeup(false, false);
                    logDebug("", "return from stopwakeup");
                }
            }
        });
        super.onBackPressed();
    }

    // Moves the alarm back by at most five minutes.
    public void onBackward(View view) {
        // Example: 3 min 40 s to the alarm gives min(5, 3 + 1) = 4, a shift of -4; ten minutes
        // away gives -5.
        long currentTimeMillis = System.currentTimeMillis();
        shiftAlarm((int) -Math.min(5L, TimeUnit.MILLISECONDS.toMinutes(alarmState.wakeUpStartTime - currentTimeMillis) + 1L));
    }

    /**
     * The frame size and the clock texts follow the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateLayout();
        updateClockViews();
    }

    public void onCountdowns(View view) {
        if (isActiveMode()) {
            return;
        }
        runIfSettingsReady(new Action() {
            @Override
            public void run() {
                Context context = appContext;
                SettingsHelper.showTipDialog(context, "CountdownTip", context.getString(com.gallatra.weatherproof.R.string.countdowns),
                        appContext.getString(com.gallatra.weatherproof.R.string.countdown_tips) + "\n\n"
                        + appContext.getString(com.gallatra.weatherproof.R.string.configure_countdowns),
                        new Action() {
                    @Override
                    public void run() {
                        analytics.logEvent("my_countdowns", null);
                        logDebug("", "onCountdowns");
                        openWeather(false, SettingsHelper.getCountdowns(appSettings));
                    }
                });
            }
        });
    }

    /**
     * createActivity runs under pauseScheduler, so the first update pass follows right after it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        pauseScheduler(() -> createActivity(bundle));
    }

    /**
     * Teardown waits for any running pass.
     */
    @Override
    protected void onDestroy() {
        logDebug("Lifecycle", "OnDestroy");
        runExclusive(() -> destroyActivity());
        super.onDestroy();
    }

    /**
     * In the alternate store build the button opens the app page. Otherwise it toggles the
     * flashlight, and turning it off after more than 15 s is logged.
     */
    public void onFlashLight(View view) {
        if (SettingsHelper.isAlternateStore()) {
            logDebug("", "onDownload");
            Context context = appContext;
            SettingsHelper.openAppPage(context);
            return;
        }
        if (isActiveMode()) {
            return;
        }
        logDebug("", "onLightBulb");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (alarmModeActive) {
                    if (flashLightStartTime > 0L
                            && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - flashLightStartTime) > 15L) {
                        analytics.logEvent("my_flashlight_over", null);
                    }
                    flashLightStartTime = 0L;
                    cancelAlarmMode();
                } else {
                    flashLightStartTime = System.currentTimeMillis();
                    analytics.logEvent("my_flash_light", null);
                    turnFlashLightOn();
                }
            }
        });
    }

    /**
     * In debug mode all alphas are forced to 1 before the tap is handled.
     */
    public void onInfoFrame(View view) {
        if (SettingsHelper.debugMode) {
            AppSettings settings = this.appSettings;
            NightModeSettings nightClockSettings = settings.extraSettings;
            nightClockSettings.infoAlphaNightMode = 1.0F;
            nightClockSettings.infoAlphaNightModeMoon = 1.0F;
            ThemeSettings themeSettings = settings.tutorialSettings;
            themeSettings.offAlpha = 1.0F;
            themeSettings.infoAlpha = 1.0F;
        }
        logDebug("InfoFrame", "onInfoFrame mode: " + mode);
        pauseScheduler(new Action() {
            @Override
            public void run() {
                toggleInfoFrame();
            }
        });
    }

    /**
     * Volume keys are a user trigger; the event still goes on to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handleSettingChange("volume_button");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the soft light outside the active modes; errors are reported.
     */
    public void onLightBulb(View view) {
        if (isActiveMode()) {
            return;
        }
        logDebug("", "onLightBulb");
        try {
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    if (bigClockEnabled) {
                        endSoftLight();
                    } else {
                        lightBulbTime = System.currentTimeMillis();
                        turnLightOn();
                    }
                }
            });
        } catch (Exception e) {
            SettingsHelper.reportPermissionError(appContext, e, "onLightBulb", "", alarmManager, appSettings, false);
        }
    }

    /**
     * Toggles meditation in a sleep mode; the first use is logged.
     */
    public void onMeditation(View view) {
        if (!isReady()) {
            return;
        }
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (firstMeditation) {
                    firstMeditation = false;
                    analytics.logEvent("my_meditation", null);
                }
                int state = quickSleepState;
                // quickSleepState toggles between 0 and 2; any other value is left unchanged.
                if (state == 0) {
                    quickSleepState = 2;
                    breathStep = 0;
                    new Bundle();
                } else if (state == 2) {
                    quickSleepState = 0;
                    quickSleepShown = true;
                    breathingActive = false;
                }
                updateFromSettings(false, false, false);
            }
        });
    }

    /**
     * Toggles the night clock; starting it may first show an ad and the chooser.
     */
    public void onNightClock(View view) {
        if (isActiveMode()) {
            return;
        }
        logDebug("", "onNightClock");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (mode != Mode.NIGHT_CLOCK) {
                    runIfSettingsReady(new Action() {
                        @Override
                        public void run() {
                            startIfNotShown(appContext, "chooseNightMode", NightModeChooseActivity.class, 7, appSettings.nightModeFeature, new Action() {
                                @Override
                                public void run() {
                                    startNightClock();
                                }
                            });
                        }
                    });
                } else {
                    endNightClock();
                }
            }
        });
    }
    private boolean viewsInitialized;
    boolean settingsChanged;
    private final Handler refreshHandler = new Handler();
    final int wakeLockLevel;
    long lastSensorChange;

    /**
     * The shake listener is registered only while the activity is resumed.
     */
    @Override
    protected void onPause() {
        logDebug("Lifecycle", "onPause: hasWindowFocus " + hasWindowFocus());
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }

    /**
     * Adds five minutes to a sleep timer or power nap. A locked feature opens the premium screen
     * instead. For a nap the alarm window moves too and the schedule is rebuilt.
     */
    public void onPlusFiveMinutes(View view) {
        if (!isSleepMode())
            return;
        final Activity activity = this;
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (nightClockArmed) {
                    nightClockArmed = false;
                    analytics.logEvent("my_plus_five", null);
                }
                if (mode == Mode.POWER_NAP) {
                    if (!appSettings.isAvailable(appSettings.powerNapFeature.featureId, SettingsHelper.getAppPreferences(appContext))) {
                        awaitingResult = true;
                        SettingsState state = new SettingsState();
                        state.appSettings = appSettings;
                        state.inAppInfo = appSettings.powerNapFeature;
                        SettingsFragment.startActivityWithSettings(activity, state, 901, PremiumPreferenceActivity.class);
                        return;
                    }
                }
                if (requirePremium(Mode.SLEEP_TIMER, appSettings.sleepTimerFeature))
                    return;
                if (requirePremium(Mode.POWER_NAP, appSettings.powerNapFeature))
                    return;
                alarmState.wakeUpTime += 5 * 60 * 1000;
                if (mode == Mode.POWER_NAP) {
                    alarmState.wakeUpStartTime += 5 * 60 * 1000;
                    updateFromSettings(true, false, false);
                }
            }
        });
    }

    public void onPowerNap(View view) {
        if (isActiveMode())
            return;
        logDebug("", "onPowerNap");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (mode != Mode.POWER_NAP) {
                    runIfSettingsReady(new Action() {
                        @Override
                        public void run() {
                            startIfNotShown(appContext, "choosePowerNap", PowerNapChooseActivity.class, 6, appSettings.powerNapFeature, new Action() {
                                @Override
                                public void run() {
                                    startPowerNap();
                                }
                            });
                        }
                    });
                } else {
                    stopPowerNap(false);
                }
            }
        });
    }

    /**
     * Toggles quick sleep. Switching it off asks the breathing sound to stop and re-arms the plain
     * sleep sound. Switching it on opens the setup screen (request code 3) if configured, and
     * otherwise starts at once.
     */
    public void onQuickSleep(View view) {
        if (quickSleepState == 1) {
            quickSleepState = 0;
            quickSleepShown = true;
            alarmFired = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsHelper.setTextIfChanged(messageText, getSleepOrNapSettings().fallText);
                }
            });
            updateFromSettings(false, false, false);
        } else if (getSleepOrNapSettings().quickSetup) {
            Intent i = new Intent(this, QuickSleepSetup.class);
            i.putExtra("appSettings", appSettings);
            i.putExtra("isPowerNap", mode == Mode.POWER_NAP);
            i.putExtra("brightness", appSettings.tutorialSettings.offAlpha);
            pendingStart = true;
            quickSleepShown = true;
            startActivityForResult(i, 3);
        } else {
            startQuickSleep();
        }
    }

    /**
     * Listens to the accelerometer while the activity is resumed.
     */
    @Override
    protected void onResume() {
        logDebug("Lifecycle","onResume: wake.isHeld:" + wakeLock.isHeld());
        if (sensorManager != null){
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    /**
     * Saves the same keys that createActivity restores, plus the brightness controller state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logDebug("Lifecycle","onSaveInstanceState");
        outState.putSerializable("wakeupShowAlarmSettings", alarmSettings);
        outState.putBoolean("startedOnTime", alarmState.startedOnTime);
        outState.putBoolean("iconFrameVisible", iconFrameVisible);
        brightnessController.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Skips or unskips the next alarms. It finds the next alarm's window start and walks on to the
     * first window start on a later day, stopping if no alarm is found. It then looks from
     * skipTimeStamp for the next window. If the alarm after that falls on the day of the first
     * window or the later one, that window start becomes the skip time; otherwise the skip time is
     * cleared.
     */
    public void onSkip(View view) {
        if (isActiveMode())
            return;
        pauseScheduler(new Action() {
            @Override
            public void run() {
                // now removes the stored shift, so alarms are searched at their unshifted times.
                long now = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(appSettings.shiftMinutes);
                if (alarmState.alarm != null) {
                    int startIndex = alarmManager.findNextAlarm(now, false, -1, 0);
                    WakeupAlarm alarm = alarmManager.alarmSettings.get(startIndex);
                    long startTime = alarm.getSnoozedMillis(now, appSettings.shiftMinutes);
                    startTime -= alarm.getMaxMinutes() * 60 * 1000;
                    long next = startTime;
                    while (SettingsHelper.isSameDay(startTime, next)) {
                        int index = alarmManager.findNextAlarm(next, false, -1, 0);
                        if (index < 0)
                            break;
                        WakeupAlarm nextAlarm = alarmManager.alarmSettings.get(index);
                        next = nextAlarm.getSnoozedMillis(next, 0);
                        next -= alarmManager.alarmSettings.get(index).getMaxMinutes() * 60 * 1000;
                    }
                    if (appSettings.skipTimeStamp < now)
                        appSettings.skipTimeStamp = now;
                    int startFuture = alarmManager.findNextAlarm(appSettings.skipTimeStamp, false, -1, 0);
                    WakeupAlarm pairedAlarm = alarmManager.alarmSettings.get(startFuture);
                    long futureStart = pairedAlarm.getSnoozedMillis(appSettings.skipTimeStamp, appSettings.shiftMinutes);
                    futureStart -= pairedAlarm.getMaxMinutes() * 60 * 1000;

                    startFuture = alarmManager.findNextAlarm(futureStart, false, -1, 0);
                    if (startFuture >= 0) {
                        long futureNext = alarmManager.alarmSettings.get(startFuture).getSnoozedMillis(futureStart, 0);
                        futureNext -= alarmManager.alarmSettings.get(startFuture).getMaxMinutes() * 60 * 1000;
                        if (SettingsHelper.isSameDay(futureNext, startTime) || SettingsHelper.isSameDay(futureNext, next))
                            appSettings.skipTimeStamp = futureStart; // we found a pair
                        else
                            appSettings.skipTimeStamp = 0; // we have only one. Don't remember.
                    }

                    SharedPreferences prefs = SettingsHelper.getAppPreferences(appContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    appSettings.saveSkipTimeStamp(editor);
                    appSettings.resetShiftMinutes(editor);
                    editor.apply();
                    updateFromSettings(true, false, false);
                }
                postDelayedRefresh();
            }
        });
    }

    public void onSleepTimer(View view) {
        if (isActiveMode())
            return;
        logDebug("", "onSleepTimer");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (mode != Mode.SLEEP_TIMER) {
                    runIfSettingsReady(new Action() {
                        @Override
                        public void run() {
                            startIfNotShown(appContext, "chooseSleepTimer", SleepTimerChooseActivity.class, 5, appSettings.sleepTimerFeature,
                                    new Action() {
                                        @Override
                                        public void run() {
                                            startSleepTimer();
                                        }
                                    }
                            );
                        }
                    });
                } else {
                    stopSleepTimer();
                }
            }
        });
    }

    /**
     * Restores the state after returning, cancels the snooze system alarm, re-asserts the wake
     * lock the current mode needs, and keeps the pass chain alive until onStop.
     */
    @Override
    protected void onStart() {
        logDebug("Lifecycle", "onStart: ");
        super.onStart();
        SettingsHelper.handleDynamicLink(appContext, this, appSettings, null);

        pauseScheduler(new Action() {
            @Override
            public void run() {
                restoreAlarmState();
                if (getIntent().getBooleanExtra("AlarmManStart", false)) {
                    logDebug("Lifecycle", "onStart: AlarmManStart");
                    getIntent().putExtra("AlarmManStart", false);
                }

                SettingsHelper.unscheduleSnoozeAlarm(appContext, alarmManager);

                long timeMillis = System.currentTimeMillis();
                if (!SettingsHelper.isScreenInteractive(powerManager)) {
                    logDebug("onStart", "display is off, starting with zero alpha");
                    setOverlayAlpha(0f);
                }

                // break startCheck skips restoring the main frame alpha when an alarm is due and
                // uses light.
                startCheck:
                {
                    if (isWakingOrSnoozing()) {
                        if ((alarmState == null || alarmState.alarm == null) && SettingsHelper.canWriteSystemSettings()) {
                            SettingsHelper.showErrorDialog(appContext, new Exception(""), "Crash OnResume", true);
                            SettingsHelper.showMessageDialog("App is not working properly any more. Please swipe away and restart it.", appContext);
                            // This return ends the whole scheduler action, so keepScheduling stays
                            // false and brightness is not restored on this path.
                            return;
                        }
                        if (!alarmState.alarm.lightActive)
                            restoreMainFrameAlpha();
                        // Coming back to a snooze with the quick light off turns it on; otherwise
                        // the device is woken for the alarm.
                        if (mode == Mode.SNOOZE && !snoozeActive) {
                            setQuickLight(true, true, false);
                            logDebug("onStart", "from snooze, setting quicklight");
                        } else {
                            wakeupDeviceAndScreen(true, alarmState.alarm.lightActive);
                            logDebug("onStart", "waking up device and screen");
                        }
                    } else if (isSleepMode()) {
                        logDebug("onStart", " sleep is active");
                        if (getSleepOrNapSettings().lightEnabled)
                            wakeupDeviceAndScreen(true, getSleepOrNapSettings().lightEnabled);

                        // In a sleep mode without its own light, the quick light turns on.
                        if (!snoozeActive && needsBrightnessUpdate()) {
                            setQuickLight(true, false, true);
                        }
                    } else {
                        if (isAlarmDue(timeMillis)) {
                            WakeupAlarm alarm = alarmState.alarm;
                            if (alarm == null || alarm.lightActive)
                                break startCheck;
                        }
                        if (!isAlarmDue(timeMillis)) {
                            logDebug("onStart", " no need to start wakeup");
                        }
                        WakeupAlarm alarm = alarmState.alarm;
                        if (alarm != null && !alarm.lightActive) {
                            logDebug("onStart", "light active false");
                        }
                        restoreMainFrameAlpha();
                    }
                }

                if (mode == Mode.NIGHT_CLOCK) {
                    logDebug("onStart", " night mode is active");
                    wakeupDeviceAndScreen(true, appSettings.extraSettings.nightModeLightActive);
                }

                Log.d("Brightness", "brighnessWasControlled " + brightnessControlled + " restoreBrightness:" + restoreBrightness + " mode:" + mode);
                // Brightness control is resumed if it was active before.
                if (brightnessControlled) {
                    brightnessController.controlBrightness();
                    brightnessControlled = false;
                }

                // keepScheduling is true only between a finished onStart action and the next
                // onStop: the update pass then runs every second, so the clock ticks.
                keepScheduling = true;
            }
        });
        applyPreferences(SettingsHelper.getAppPreferences(appContext));
        adManager.enableAds();
    }

    /**
     * Stops the clock tick, so the chain can end once the screen is idle and still; also stops the
     * icon auto-hide and the ads.
     */
    @Override
    protected void onStop() {
        logDebug("Lifecycle", "onStop: wake.isHeld:" + wakeLock.isHeld());
        keepScheduling = false;
        timerHandler.removeCallbacks(clearIconRunnable);
        adManager.disableAds();
        super.onStop();
    }

    public void onWeather(View view) {
        logDebug("", "onWeather");
        if (isActiveMode())
            return;
        pauseScheduler(new Action() {
            @Override
            public void run() {
                runIfSettingsReady(new Action() {
                    @Override
                    public void run() {
                        startIfNotShown(appContext, "chooseWeather", WeatherChooseActivity.class, 8, appSettings.weatherFeature,
                                new Action() {
                                    @Override
                                    public void run() {
                                        ForecastSettings settings = SettingsHelper.buildWidgetModel(appSettings);
                                        openWeather(false, settings);
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * With focus back, the full-screen flags are reapplied and a pending overlay permission is
     * checked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logDebug("Lifecycle", "onWindowFocusChanged: " + hasFocus);

        this.dimmedByTimer = hasFocus;
        if (hasFocus) {
            // reapply the stored system UI visibility flags
            if (isLightSensorEnabled) {
                decorView.setSystemUiVisibility(uiVisibilityFlags);
            }

            if (alarmAccessPending) {
                applySettingsCheck();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Opens the workout show outside the active modes, after any ad.
     */
    public void onWorkout(View view) {
        if (isActiveMode())
            return;

        runIfSettingsReady(new Action() {
            @Override
            public void run() {
                analytics.logEvent("my_workout", null);
                logDebug("", "onWorkout");
                ForecastSettings settings = SettingsHelper.createPlan(appSettings);
                openWeather(false, settings);
            }
        });
    }

    /**
     * Shows the weather show, with request code 2 after an alarm (the morning show) and 4
     * otherwise. If it cannot start, the result is handled at once as OK with no data.
     */
    void openWeather(boolean isInit, ForecastSettings settings) {
        if (settings.showWeather) {
            Bundle params = new Bundle();
            params.putBoolean("showClothesSymbols", appSettings.regionSettings.showClothesSymbols);
            if (appSettings.regionSettings.showClothesSymbols)
                params.putInt("clothIndex", settings.activityIndex);
            analytics.logEvent("my_weather4", params);
        }
        int requestCode = (isInit == false) ? 4 :
                2;
        if (SettingsHelper.startWakeupShow(this, requestCode, appSettings, settings))
            awaitingResult = true;
        else
            onActivityResult(requestCode, RESULT_OK, null);
    }

    /**
     * After a late alarm it logs device details, shows a dialog once and clears the flag; both
     * buttons tell the callback true. Without a late alarm the callback gets false at once.
     */
    public void showLateAlarmDialog(final Context context, final BooleanCallback callback) {
        if (alarmWasLate) {
            SharedPreferences appPrefs = SettingsHelper.getAppPreferences(context);
            Bundle params = new Bundle();
            params.putString("alarmWasLate", String.valueOf(alarmWasLate));
            params.putString("AlarmSupressionFound", String.valueOf(SettingsHelper.isVendorDevice(context)));
            params.putString("checkedAlarmSupression", String.valueOf(appPrefs.getBoolean("checkedAlarmKiller", false)));
            params.putString("needsOverlayPermission", String.valueOf(SettingsHelper.needsOverlayPermission(context)));
            params.putString("OSVersion", String.valueOf(Build.VERSION.SDK_INT));
            params.putString("Brand", Build.BRAND);
            params.putString("MODEL", Build.MODEL);
            params.putString("DEVICE", Build.DEVICE);
            params.putString("MANUFACTURER", Build.MANUFACTURER);
            params.putString("Version", SettingsHelper.getVersionName(context) + " (" + SettingsHelper.getVersionCode(context) + ")");
            analytics.logEvent("my_late", params);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(R.string.alarm_late_text);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean dialogShown = true;
                    callback.onValue(dialogShown);
                }
            });
            final String kWebLink = "http://support.example/app-support/?Display_FAQ=395";
            alertDialogBuilder.setNeutralButton(R.string.website, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsHelper.openWebsite(context, kWebLink);
                    boolean dialogShown = true;
                    callback.onValue(dialogShown);
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            alarmWasLate = false;
        } else
            callback.onValue(false);
    }

    /**
     * Autostart of quick sleep wins over meditation autostart.
     */
    public void startSavedMode() {
        quickSleepState = 0;
        pendingStart = false;
        if (!getSleepOrNapSettings().quickAutostart) {
            if (getSleepOrNapSettings().meditationAutostart)
                onMeditation(null);
        } else {
            onQuickSleep(null);
        }
    }

    /**
     * Analytics fields for the alarm's schedule, snooze, light and sound settings; the optional
     * fields appear only when their feature is on.
     */
    public void saveAlarmState(Bundle params) {
        params.putString("repeatProfile", alarmState.alarm.repeatProfile);
        params.putInt("maxWakeUpMinutes", alarmState.alarm.maxWakeUpMinutes);
        params.putInt("wakeUpHour", alarmState.alarm.wakeUpHour);
        params.putInt("maxMinutes", alarmState.alarm.maxWakeUpMinutes);
        params.putString("snoozePossible", String.valueOf(alarmState.alarm.snoozePossible));
        if (alarmState.alarm.snoozePossible) {
            params.putInt("snoozeLength", alarmState.alarm.snoozeLengthMinutes);
            params.putInt("snoozePossibleMinutes", alarmState.alarm.snoozePossibleMinutes);
            params.putInt("snoozePossibleTimes", alarmState.alarm.snoozePossibleTimes);
            params.putInt("snoozeShortenMinutes", alarmState.alarm.snoozeShortenMinutes);
            params.putInt("snoozeBrightness", alarmState.alarm.snoozeBrightness);
            params.putInt("rampMinutesAfter", alarmState.alarm.rampDurationMinutesAfterSnooze);
        }
        params.putString("lightActive", String.valueOf(alarmState.alarm.lightActive));
        if (alarmState.alarm.lightActive) {
            params.putInt("lightStartMinutes", alarmState.alarm.lightStartMinutes);
            params.putInt("lightRampMinutes", alarmState.alarm.lightRampDurationMinutes);
            params.putInt("lightFinalBrightness", alarmState.alarm.lightFinalBrightness);
            params.putString("lightUseFlashlight", String.valueOf(alarmState.alarm.lightUseFlashlight));
        }

        params.putString("soundActive", String.valueOf(alarmState.alarm.soundActive));
        if (alarmState.alarm.soundActive) {
            params.putInt("soundStartMinutes", alarmState.alarm.soundStartMinutes);
            params.putInt("soundRampMinutes", alarmState.alarm.soundRampDurationMinutes);
            params.putInt("soundFinalVolume", Math.round(alarmState.alarm.soundFinalVolume * 100));
            params.putInt("soundSnoozeVolume", Math.round(alarmState.alarm.soundSnoozeVolume * 100));
            params.putString("soundChangeFinal", String.valueOf(alarmState.alarm.soundChangeFinal));
            params.putString("soundName", soundName(alarmState.alarm.soundSettings[0]));
            if (alarmState.alarm.soundChangeFinal)
                params.putString("soundName2", soundName(alarmState.alarm.soundSettings[1]));
        }
    }

    /**
     * Analytics fields for the vibration curve and the morning show options.
     */
    public void saveDisplayState(Bundle params) {
        params.putString("vibrationActive", String.valueOf(alarmState.alarm.vibrationActive));
        if (alarmState.alarm.vibrationActive) {
            params.putInt("vibStartMinutes", alarmState.alarm.vibrationStartMinutes);
            params.putInt("vibRampMinutes", alarmState.alarm.vibrationRampDurationMinutes);
            params.putInt("vibStartIntSeconds", alarmState.alarm.vibrationStartIntervalSeconds);
            params.putInt("vibFinalIntSeconds", alarmState.alarm.vibrationFinalIntervalSeconds);
            params.putInt("vibStartLength", alarmState.alarm.vibrationStartLengthMilliseconds);
            params.putInt("vibFinalLength", alarmState.alarm.vibrationFinalLengthMilliseconds);
        }

        params.putString("showInfo", String.valueOf(alarmState.alarm.showInfo));
        params.putString("lightOnAfter", String.valueOf(alarmState.alarm.lightOnAfterWakeup));
        params.putString("weatherAnimation", String.valueOf(alarmState.alarm.weatherAnimation));
        params.putString("showGoodMorning", String.valueOf(alarmState.alarm.showGoodMorning));
        params.putString("showCountdowns", String.valueOf(alarmState.alarm.showCountdowns));
        params.putString("showWorkout", String.valueOf(alarmState.alarm.showWorkout));
        params.putString("autoStartWorkout", String.valueOf(alarmState.alarm.autoStartWorkout));
    }

    /**
     * Snooze is allowed when all of these hold: within snoozePossibleMinutes of wakeUpStartTime,
     * below snoozePossibleTimes, the next snooze has a delay or a ramp, nothing is animating, the
     * alarm is not already snoozing, and more than 2 s have passed since lastCheckMillis. Example:
     * start 07:00, now 07:08, a limit of 10 minutes and 2 of 3 snoozes used: allowed.
     */
    boolean canSnooze() {
        long timeMillis = System.currentTimeMillis();
        int diffMinutes = (int) (timeMillis - alarmState.wakeUpStartTime) / 1000 / 60;
        int snoozeDelay = alarmState.alarm.getClampedSnoozeDelay(snoozeCount + 1);
        int rampMinutes = alarmState.alarm.getRampDurationMinutes(snoozeCount + 1);

        return (alarmState.alarm.snoozePossible &&
                (diffMinutes <= alarmState.alarm.snoozePossibleMinutes) &&
                (snoozeCount < alarmState.alarm.snoozePossibleTimes) &&
                (snoozeDelay + rampMinutes > 0) &&
                !alarmRinging && mode != Mode.SNOOZE &&
                (timeMillis - alarmState.lastCheckMillis > 2000L));
    }

    /**
     * The parts declare these fields final but give them no value, and nothing reads them, so
     * they get their value here.
     */
    public WakeupActivity() {
        bitmaskLow = 0;
        bitmaskHigh = 0;
        colorSwitchThreshold = 0;
        colorEvening = 0;
        lowLevel = 0;
        midLevel = 0;
        highLevel = 0;
        lightNumber = 0;
        levelLow = 0;
        stepInterval = 0;
        stepCount = 0;
        clockSize = 0;
        wakeLockLevel = 0;
        fadeSteps = 0;
        colorSky = 0;
        colorText = 0;
        clockInterval = 0;
        nightClockDelay = 0;
        settingsRequestCode = 0;
        permissionRequestCode = 0;
        overlayRequestCode = 0;
        batteryRequestCode = 0;
        notificationRequestCode = 0;
        exactAlarmRequestCode = 0;
        storageRequestCode = 0;
        audioRequestCode = 0;
        locationRequestCode = 0;
        logTag = "";
        lightSensorListener = null;
    }

    // Debug log of this screen, under the tag the caller gives.
    void logDebug(String tag, String message) {
        AppLog.logger.debug(tag, message);
    }

    boolean isWakingOrSnoozing() {
        return mode == Mode.WAKEUP || mode == Mode.SNOOZE;
    }

    // Sleep timer or power nap: the modes getSleepOrNapSettings answers for.
    boolean isSleepMode() {
        return mode == Mode.SLEEP_TIMER || mode == Mode.POWER_NAP;
    }

    boolean isPowerNapActive() {
        return mode == Mode.POWER_NAP;
    }

    // The active modes are an alarm (waking or snoozing) and the sleep modes; the night clock is
    // not one of them.
    boolean isActiveMode() {
        return isWakingOrSnoozing() || isSleepMode();
    }

    // True while any mode, the soft light or the flashlight still runs, so the wake lock is kept.
    boolean isRunning() {
        return mode != Mode.IDLE || bigClockEnabled || alarmModeActive;
    }

    // Cancels the pending auto-hide of the icons that postDelayedRefresh posts.
    void cancelHide() {
        timerHandler.removeCallbacks(clearIconRunnable);
    }

    // Applies the full-screen system UI flags; onWindowFocusChanged applies them again while
    // isLightSensorEnabled is set, and releaseWakeAndScreen clears both.
    void restoreSystemUi() {
        isLightSensorEnabled = true;
        decorView.setSystemUiVisibility(uiVisibilityFlags);
    }

    // Half the free width beside the clock frame: the centred position, and how far the burn-in
    // shift may move the frame either way.
    int getHorizontalOffset() {
        return (contentView.getWidth() - centerView.getLayoutParams().width) / 2;
    }

    int getVerticalOffset() {
        // Half the free height around the clock frame; the vertical counterpart of
        // getHorizontalOffset.
        return (contentView.getHeight() - centerView.getLayoutParams().height) / 2;
    }

    // The time the given minutes after millis, rounded up to a whole minute.
    long roundUpToMinute(long millis, int minutes) {
        long minute = TimeUnit.MINUTES.toMillis(1);
        long target = millis + TimeUnit.MINUTES.toMillis(minutes);
        // Example: 22:00:20 plus 20 minutes is 22:20:20, rounded up to 22:21:00; an exact minute
        // stays as it is.
        return (target + minute - 1) / minute * minute;
    }

    // Minutes from the start of a sleep timer's or power nap's curve to its end; the end is counted
    // back from the end of the duration (AlarmConfig), e.g. 30 min with start 5 and end 10 gives 15.
    int remainingMinutes(int startMinutes, int endMinutes) {
        return Math.max(getSleepOrNapSettings().duration - endMinutes - startMinutes, 0);
    }

    // The snooze began extraSnoozeMinutes after the window start (wakeUpTime) and lasts the snooze delay of
    // the current snooze count.
    long computeSnoozeEnd() {
        // Example: with wakeUpTime 06:30, a snooze begun at minute 12 with a 9-minute delay ends
        // at 06:51.
        return alarmState.wakeUpTime + TimeUnit.MINUTES.toMillis(extraSnoozeMinutes + alarmState.alarm.getClampedSnoozeDelay(snoozeCount));
    }

    // The screen-off button snoozes or stops an alarm that is waking or snoozing, as configured.
    void onScreenOff(boolean screenOff) {
        this.screenOff = screenOff;
        if (isWakingOrSnoozing()) {
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    handleSettingChange("screen_off_button");
                }
            });
        }
    }

    // Soft light on; endSoftLight turns it off again.
    void turnLightOn() {
        bigClockEnabled = true;
        wakeupDeviceAndScreen(false, true);
        applyClockMode();
        updateFromSettings(false, false, false);
    }

    // A tap on the screen: outside the active modes it shows or hides the icons, during an alarm
    // it snoozes (or toggles the quick light) as handleScreenTouch sets out.
    void toggleInfoFrame() {
        handleScreenTouch();
    }

    // openSettings stops the night clock sound; it starts again when the screen returns.
    void resumeNightClock() {
        startNightClockSound();
    }

    // The clock elements follow the display settings of the current mode (getCurrentSettings);
    // the alarm lines also need a next alarm.
    boolean isPreAlarmActive() {
        return getCurrentSettings().showTime;
    }

    boolean hasPendingAlarm() {
        return getCurrentSettings().showDate || getCurrentSettings().showDayOfWeek;
    }

    boolean isAlarmActive() {
        return getCurrentSettings().showNextAlarm && alarmState.alarm != null;
    }

    boolean isAlarmInterruptible() {
        return getCurrentSettings().showNextAlarmStartMinutes && alarmState.alarm != null;
    }

    boolean isRepeatAlarmDue() {
        return getCurrentSettings().showTimeLeft && alarmState.alarm != null;
    }

    // The remaining time of a sleep timer or power nap (the fallRemainingTime label).
    boolean isPowerNapReady() {
        return isSleepMode();
    }

    // The scheduled wake-up is due: its start is reached and still within the alarm's window
    // (isInAlarmWindow). A wake-up or snooze that already runs is not started again.
    boolean isAlarmDue(long now) {
        return !isWakingOrSnoozing() && isInAlarmWindow(now, alarmState.wakeUpStartTime, alarmState.wakeUpStartTime, alarmState.alarm);
    }

    // Index into the alarm's soundSettings for this minute of the wake-up: the final sound (1)
    // once the sound ramp is over and the alarm changes its sound at the end, else the first (0).
    int nightClockMode(int minutes) {
        WakeupAlarm alarm = alarmState.alarm;
        return alarm.soundChangeFinal && minutes >= alarm.soundStartMinutes + alarm.soundRampDurationMinutes ? 1 : 0;
    }

    // One step of a light ramp (the wake-up's or a sleep timer's), counted in tenths of a minute
    // from lightStartStep: the light level goes from startLevel to finalLevel, and with
    // useBrightness the screen brightness from startScreen to finalScreen. A flashlight alarm
    // switches the flashlight on as its ramp starts; with pulse, the light then alternates every
    // pulseSeconds between the final level and pulseLevel.
    void updateBrightness(int minutes10, int minutes, int lightStartStep, int rampStart, int rampMinutes,
                          float startLevel, int startScreen, float finalLevel, int finalScreen,
                          boolean useFlashlight, String cameraId, boolean useBrightness,
                          boolean pulse, int pulseSeconds, float pulseLevel) {
        if (minutes < rampStart)
            return;
        int rampSteps = rampMinutes * 10;
        brightnessAnimStep = SettingsHelper.lerpOverTime(minutes10, lightStartStep, rampSteps, startLevel, finalLevel);
        if (useBrightness)
            brightnessSetting = SettingsHelper.lerpInt(minutes10, lightStartStep, rampSteps, startScreen, finalScreen);
        if (useFlashlight && minutes10 == lightStartStep)
            setFlashLight(appContext, cameraId, true);
        // Example: pulseSeconds 2 gives the pulse level during odd two-second slots, that is
        // seconds 2 and 3 of every four.
        if (pulse && pulseSeconds > 0 && minutes10 >= lightStartStep + rampSteps
                && System.currentTimeMillis() / 1000 / pulseSeconds % 2 == 1)
            brightnessAnimStep = pulseLevel;
    }

    // Outside the alarm modes the screen brightness follows the picture's dimming
    // (brightnessScale, 1 bright to 0 dark) between offBrightness and lightBrightness, while the
    // app controls the brightness.
    void applyScreenBrightness() {
        // Example: offBrightness 10, lightBrightness 200 and a scale of 0.5 give 105.
        if (appSettings.lightUseBrightness && brightnessController.isControlled())
            brightnessSetting = Math.round(appSettings.offBrightness + (appSettings.lightBrightness - appSettings.offBrightness) * brightnessScale);
    }

    // The night clock may go over to its big clock: the icons are hidden (not the moon state) and
    // the picture has faded out.
    boolean canDimScreen() {
        return mode == Mode.NIGHT_CLOCK
                && (clockState == ClockState.PREPARING_BIG_NIGHT_CLOCK || clockState == ClockState.BIG_NIGHT_CLOCK)
                && brightness2 < 0.01f;
    }

    // The night clock shows the plain icon variants (name + "_n") instead of the coloured ones.
    boolean shouldUseSensor() {
        return mode == Mode.NIGHT_CLOCK;
    }

    // A regular alarm lies ahead and no mode runs, so it can be skipped (or the skip undone).
    boolean isNextAlarmPending(long now) {
        return !isActiveMode() && alarmState.alarm != null && alarmState.alarmIndex >= 0 && alarmState.wakeUpStartTime > now;
    }

    // The next alarm is skipped (skipTimeStamp ahead) or shifted: the time it would have had shows
    // struck through (skippedTime).
    boolean isNightClockDue(long now) {
        return alarmState.alarm != null && !isWakingOrSnoozing() && (appSettings.skipTimeStamp > now || appSettings.shiftMinutes != 0);
    }

    // In a sleep mode the screen has no light of its own (the light curve is off or has faded
    // out), so a touch gives the quick light.
    boolean needsBrightnessUpdate() {
        return isSleepMode() && (!getSleepOrNapSettings().lightEnabled || brightnessAnimStep < 0.01f);
    }

    // The settings screens and choosers store their changes in the preferences; read them again.
    void reloadSettings() {
        appSettings.load(SettingsHelper.getAppPreferences(appContext));
    }

    // A time-shift step moved the wake-up (startWakeup has scheduled the new time), so the screen
    // goes back to the idle clock with its icons.
    void restartWake() {
        iconFrameVisible = true;
        updateNotifyFrames();
        postDelayedRefresh();
    }

    // The start of the scheduled wake-up without the user's shift (shiftMinutes moves it).
    long getFadeStartTime() {
        return alarmState.wakeUpStartTime - TimeUnit.MINUTES.toMillis(appSettings.shiftMinutes);
    }

    // Asks for the overlay permission (the system screen opens after the dialog); focus coming
    // back then runs applySettingsCheck.
    void requestDrawOverlay() {
        requestAlarmAccess(new BooleanCallback() {
            @Override
            public void onValue(boolean opened) {
                alarmAccessPending = opened;
            }
        });
    }

    // Back from the overlay permission screen: once it is granted the wait ends and the alarms
    // are scheduled again.
    void applySettingsCheck() {
        if (!SettingsHelper.needsOverlayPermission(appContext)) {
            alarmAccessPending = false;
            updateFromSettings(false, false, false);
        }
    }

    // Analytics of a soft light session: its length and light settings.
    Bundle createInfoBundle() {
        Bundle info = new Bundle();
        info.putLong("seconds", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lightBulbTime));
        info.putInt("lightBrightness", appSettings.lightBrightness);
        info.putInt("lightAlpha", Math.round(appSettings.lightAlpha * 100));
        return info;
    }

    // The night clock keeps the screen on: the date row then shows only when it has content.
    boolean shouldKeepScreenOn() {
        return mode == Mode.NIGHT_CLOCK && appSettings.extraSettings.nightModeLightActive;
    }

    // While snoozing, the next-alarm label shows the end of the snooze.
    boolean isSnoozeExpired(long now) {
        return mode == Mode.SNOOZE && computeSnoozeEnd() > now;
    }

    // After the alarm is stopped with the slider, its morning show runs (good morning, weather,
    // countdowns, workout as the alarm chose, request code 2); onMorningShowFinished follows it,
    // or runs at once when the alarm shows none of them.
    void afterWakeupStoppedManually() {
        WakeupAlarm a = alarmSettings;
        ForecastSettings settings = SettingsHelper.buildAlarmSettings(a.showGoodMorning, a.weatherAnimation, 0,
                a.weatherCompactView, a.forecastResolution, a.countdownCompactView, a.showClothesSymbols, a.clothIndex,
                a.autoSlide, a.goodMorningText, a.weatherPresentDuration, a.showCountdowns, 0, a.infoAlphaWakeupShow,
                SettingsHelper.lastPageIndex, "", appSettings.proSettings, a.showWorkout, 0, a.autoStartWorkout);
        if (settings.showGoodMorning || settings.showWeather || settings.showCountdowns || settings.showExtra)
            openWeather(true, settings);
        else
            onMorningShowFinished();
    }

    // Width of the clock frame in the normal layout: four fifths of the display's shorter side.
    int getPreviewSize() {
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 4 / 5;
    }

    // Quick sleep and meditation belong to a running sleep timer or power nap. The quick sleep
    // set-up (request code 3) is over, so the fall-asleep sound may start again.
    boolean isReady() {
        pendingStart = false;
        return isSleepMode();
    }

    // The clock frame takes its size again for the new screen size: the big night clock's zoom or
    // the normal size.
    void updateLayout() {
        resizeMainFrame(canDimScreen() ? appSettings.extraSettings.nightModeZoom : 0);
    }
}
