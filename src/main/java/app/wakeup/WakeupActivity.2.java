package app.wakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.settings.BaseThemedActivity;
import app.settings.PhaseSetting;
import app.settings.SettingsHelper;

import app.audio.Sound;
import app.prefs.AppSettings;
import app.system.BrightnessController;
import app.system.SoundManager;
import app.system.VibratorCompat;

import alarms.AlarmList;

import util.ActionV;
import util.AppLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity{
    /**
     * Static fields are shared by every instance of this activity.
     */
    public static boolean bigNightClockActive;
    public static Mode mode = Mode.IDLE;
    private float sensorMaxAccel;
    private float currentAcceleration;
    private float currentLevel;
    boolean alarmRinging;
    boolean keepScheduling;
    int layoutState;
    boolean alarmDisplayed;
    boolean charging;
    ScheduledFuture scheduledFuture;
    int brightnessLevel;
    Context appContext;
    private TextView alarmText;
    private TextView nextAlarmText;
    int lightStartStep;
    private TextView countdownText;
    private TextView durationText;
    private TextView clockLabel;
    private TextView dateText;
    String countdownString;
    private TextView timeText;
    int lastSoundStep;
    private TextView messageText;
    private ImageView cloudTopImage;
    private ImageView leafTopImage;
    boolean autoStart;
    ImageViewWithDrawEvent circleView;
    private ImageView auxIcon;
    int curveDepth;
    boolean dimmed;
    View decorView;
    private ImageView blinkIcon;
    int brightnessSetting;
    boolean dimChanging;
    View bottomBar;
    private ImageView birdImage;
    float brightnessAnimStep;
    float brightness;
    View contentView;
    private ImageView leafImage;
    float fadeTarget;
    float brightness2;
    private ImageView lockImage;
    AlarmList alarmList;
    View backgroundFrame;
    private ImageView alarmIconImage;
    private ImageView alarmBellIcon;
    private ImageView moonImage;
    private ImageView sunImage;
    int brightnessSet;
    private ImageView iconView;
    int alarmMinute;
    long lastTapMillis;
    int snoozeCount;
    private ImageView brightnessImage;
    long lastChangeMillis;
    long lastAlarmMillis;
    private ImageView dayImage;
    float brightnessLevel2;
    private View notifyFrame2;
    float alphaStep;
    PhaseSetting currentLight;
    BrightnessController brightnessController;
    PhaseSetting dataStore;
    SoundManager soundManager;
    VibratorCompat alarmHelper;
    float breathPhase;
    boolean alarmRinging3;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManager;
    int loopCount;
    private SensorManager sensorManager;
    AppSettings appSettings;
    float alpha;
    boolean alarmRinging4;
    private final Handler uiHandler = new Handler();
    private final Handler timerHandler = new Handler();
    private final Runnable clearIconRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            WakeupActivity.this.iconFrameVisible = false;
            // The frame update is posted to the UI thread because views may only be changed there.
            WakeupActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WakeupActivity.this.updateNotifyFrames();
                }
            });
        }
    };
    boolean snoozeActive = false;
    boolean pendingSnooze = false;
    boolean alarmFired = false;
    boolean dragging = false;
    boolean vibrationStarted = false;
    float brightnessScale = 1.0F;
    long lastVibrationStart = 0L;
    long pausedAtMillis = 0L;
    int tickCount = 0;
    float brightnessStart = 0.0F;
    boolean quickSleepShown = false;
    AlarmState alarmState = new AlarmState();
    final int LEVEL_NONE = 0;
    final int LEVEL_LOW = 1;
    final int LEVEL_HIGH = 2;
    int quickSleepState = 0;
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch delays the action by 3000 ms. Returning false leaves the event
            // unconsumed, so views still receive it.
            WakeupActivity.this.scheduleDelayedAction(3000);
            return false;
        }
    };
    final String lastAction = "com.example.weatherproof:my_wakelock_tag";
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Fetching x, y, z values
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // currentLevel keeps the previous magnitude. On the first event it is 0, so the whole
            // vector length counts as the change.
            currentLevel = currentAcceleration;

            // Calculating current acceleration (using vector length)
            currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);

            // Calculating change in acceleration
            float delta = currentAcceleration - currentLevel;

            // Decaying average to smooth out spikes
            sensorMaxAccel = sensorMaxAccel * 0.9f + delta;

            if (sensorMaxAccel > 12) {
                // The handler fires on every event while the sum stays above 12, and each call
                // goes through pauseScheduler.
                pauseScheduler(new ActionV() {
                    @Override
                    public void executeVoid() {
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
     * A single-thread executor, so scheduled passes never run at the same time as each other on
     * it.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    boolean pendingRotation = false;
    boolean alarmScheduled = false;
    long lastNightClockMillis = 0L;
    boolean nightClockChanging = false;
    int[] ambientSamples = new int[2];
    boolean[] dayEnabled = new boolean[2];
    long nightClockMillis = 0L;
    boolean isOverlayShown = false;
    boolean isBlocked = false;
    int debugSemaphoreCount = 0;
    int startMinute = 0;
    boolean finished = false;
    boolean dismissed = true;
    DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    int currentSoundIndex = 0;
    DateFormat timeFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String defaultTitle = "";
    String defaultSubtitle = "";
    // Periodic update of light, sound and vibration; reschedules itself while anything is still changing
    Runnable alarmServiceRunnable = new Runnable() {
        private void scheduleAlarmCheck() {
            // Returning here schedules no further pass, so the self-rescheduling chain stops after
            // the activity is destroyed.
            if (isDestroyed()) {
                logDebug("", "Thread called but activity is already destroyed");
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
                return;
            }
            defaultTitle = timeFormat2.format(System.currentTimeMillis());
            // brightnessLevel is used as the delay in milliseconds before the next pass. Any step
            // below that is still animating lowers it to 100, so active fades run about ten times
            // a second and idle passes run once a second.
            brightnessLevel = 1000;
            // alarmRinging is cleared at the start of each pass and set again by any step that
            // changed something. Together with isActiveMode and keepScheduling, it decides at the
            // end of the pass whether another pass is scheduled.
            alarmRinging = false;
            long zeitJetzt = System.currentTimeMillis();
            // Elapsed whole seconds since alarmState.startMillis. Every later step count comes
            // from this value, so a start time in the future gives negative steps.
            int duration = (int) (zeitJetzt - alarmState.startMillis) / 1000;
            // tenths of a minute since the start
            int minutes10 = duration / 6;
            if (duration < 0) {
                minutes10--;
            }
            // The same adjustment applies to whole minutes, so -30 s counts as minute -1 rather
            // than 0.
            int minutes = duration / 60;
            if (duration < 0) {
                minutes--;
            }
            if (isAlarmDue(zeitJetzt)) {
                logDebug("", "Thread fullscreenSettings"
                        + " mAlarmSettings: " + (alarmState.alarmSettings != null) + " mAlarmSettingsIndex:" + alarmState.settingsIndex
                        + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " runStart: " + defaultTitle
                        + " time when scheduled: " + defaultSubtitle
                        + " debugSemaphore: " + debugSemaphoreCount + " isDestroyed: " + isDestroyed()
                        + " isFinishing: " + isFinishing());
                startWakeup();
            }
            switch (mode) {
                case WAKEUP:
                    refreshIfDue(zeitJetzt, false);
                    if (alarmState == null || alarmState.alarmSettings == null) {
                        logDebug("", "Null in Wakeup fullScreenSettings==0: " + alarmState);
                        if (SettingsHelper.canWriteSystemSettings())
                            SettingsHelper.showErrorDialog(appContext, new Exception(""), "Null in Wakeup", true);
                        // An alarm is set one minute ahead so a later run can try again.
                        alarmManager.setAlarm(appContext, 32003, zeitJetzt + 60000L);
                    }
                    if (minutes >= alarmState.alarmSettings.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from wakeup maxWakeUpMinutes");
                        stopWakeup(true, true);
                        break;
                    }

                    // Wir sind in einem der Zustände, in dem die Töne abgespielt werden
                    // ...aber die Batterie ist leer
                    if (alarmRinging4) {
                        // The ramp spans 10 tenth-minute steps, so the volume reaches maxVolume
                        // one minute after lastSoundStep.
                        fadeTarget = SettingsHelper.lerpOverTime(minutes10, lastSoundStep, 10, 0.0F, alarmState.alarmSettings.maxVolume);
                    }

                    // ...und die Batterie ist gerade leer geworden
                    else if (alarmRinging3) {
                        // Sound starts at volume 0 and alarmRinging4 is set, so later passes take
                        // the ramp branch above instead of starting sound again.
                        soundManager.startSound(appContext, 0.0F, true, appSettings.useAlarmVolume, appSettings.useAlarmVolume, alarmState.alarmSettings.sounds[currentSoundIndex].createSound(appContext), alarmState.alarmSettings.getAudioStream(), false);
                        lastSoundStep = minutes10;
                        alarmRinging4 = true;
                        analytics.logEvent("my_low_bat", null);
                        AppLog.Logger.log("", getString(com.gallatra.weatherproof.R.string.battery_to_low_notify));
                    } else {
                        // Auto snooze applies only when the settings allow it and canSnooze()
                        // agrees. The break skips light, sound and vibration for this pass.
                        if (alarmState.alarmSettings.autoSnooze && canSnooze()) {
                            // Auto snooze if not finished
                            if (!finished && minutes >= alarmState.alarmSettings.autoSnoozeMinutes) {
                                logDebug("", "auto snooze");
                                WakeupActivity.this.transitToSnooze(!(alarmState.alarmSettings.snoozeMode.equals("fullOnly")));
                                break;
                            }
                            // Auto snooze if finished
                            if (alarmState.alarmSettings.autoSnooze && finished && minutes >= startMinute + alarmState.alarmSettings.getRampDurationMinutes(snoozeCount) + alarmState.alarmSettings.autoSnoozeMinutes) {
                                logDebug("", "auto snooze");
                                WakeupActivity.this.transitToSnooze(!(alarmState.alarmSettings.snoozeMode.equals("fullOnly")));
                                break;
                            }
                        }
                        // Light
                        if (alarmState.alarmSettings.lightEnabled) {
                            int rampStart;
                            int rampDuration;
                            float startLevel;
                            int startScreenBrightness;
                            // After a snooze, the ramp restarts at startMinute from the levels
                            // saved when the snooze ended. This happens only when that is later
                            // than the configured start; otherwise the configured ramp is used.
                            if (finished && startMinute > alarmState.alarmSettings.lightStartMinutes) {
                                rampStart = startMinute;
                                rampDuration = alarmState.alarmSettings.getRampDurationMinutes(snoozeCount);
                                startLevel = breathPhase;
                                startScreenBrightness = loopCount;
                            } else {
                                rampStart = alarmState.alarmSettings.lightStartMinutes;
                                rampDuration = alarmState.alarmSettings.lightDurationMinutes;
                                startLevel = alarmState.alarmSettings.lightStartLevel;
                                startScreenBrightness = alarmState.alarmSettings.lightStartScreenBrightness;
                            }
                            // pendingSnooze records the light ramp start only once. lightStartStep
                            // is the tenth-minute step at that moment.
                            if (minutes >= rampStart && !pendingSnooze) {
                                pendingSnooze = true;
                                lightStartStep = minutes10;
                                pendingRotation = false;
                            }
                            updateBrightness(minutes10, minutes, lightStartStep, rampStart, rampDuration, startLevel, startScreenBrightness, alarmState.alarmSettings.lightEndLevel, alarmState.alarmSettings.lightEndScreenBrightness, alarmState.alarmSettings.lightRampShape, alarmState.alarmSettings.screenRampShape, appSettings.controlScreenBrightness, alarmState.alarmSettings.colorStart, alarmState.alarmSettings.colorEnd, alarmState.alarmSettings.colorRampShape);

                        }
                        // Sound
                        if (alarmState.alarmSettings.soundEnabled) {
                            int rampStart;
                            int rampDuration;
                            float startVolume;
                            if (finished && startMinute > alarmState.alarmSettings.soundStartMinutes) {
                                rampStart = startMinute;
                                rampDuration = alarmState.alarmSettings.getRampDurationMinutes(snoozeCount);
                                startVolume = alpha;
                            } else {
                                rampStart = alarmState.alarmSettings.soundStartMinutes;
                                rampDuration = alarmState.alarmSettings.soundDurationMinutes;
                                startVolume = 0.0F;
                            }
                            if (minutes >= rampStart) {
                                // alarmFired makes the sound start only once per ramp.
                                // lastSoundStep marks the step where the volume ramp begins.
                                if (!alarmFired && !quickSleepShown) {
                                    alarmFired = true;
                                    dragging = true;
                                    if (!soundManager.isPlaying()) {
                                        currentSoundIndex = WakeupActivity.this.nightClockMode(minutes);
                                        soundManager.startSound(appContext, 0.0F, true, appSettings.useAlarmVolume, appSettings.useAlarmVolume, alarmState.alarmSettings.sounds[currentSoundIndex].createSound(appContext), alarmState.alarmSettings.getAudioStream(), false);
                                        logDebug("soundManager", "startSound: ");
                                    }
                                    lastSoundStep = minutes10;
                                }
                                // The ramp covers rampDuration·10 tenth-minute steps. For example,
                                // 5 minutes gives 50 steps from startVolume to maxVolume.
                                fadeTarget = SettingsHelper.lerpOverTime(minutes10, lastSoundStep, rampDuration * 10, startVolume, alarmState.alarmSettings.maxVolume);
                            }
                        }
                        // Vibration
                        if (alarmState.alarmSettings.vibrationEnabled) {
                            int rampStart;
                            int rampDuration;
                            if (finished && startMinute > alarmState.alarmSettings.vibrationStartMinutes) {
                                rampStart = startMinute;
                                rampDuration = alarmState.alarmSettings.getRampDurationMinutes(snoozeCount);
                            } else {
                                rampStart = alarmState.alarmSettings.vibrationStartMinutes;
                                rampDuration = alarmState.alarmSettings.vibrationDurationMinutes;
                            }
                            if (minutes >= rampStart) {
                                if (!vibrationStarted) {
                                    vibrationStarted = true;
                                    // curveDepth fixes the start step of the vibration curves.
                                    // Resetting lastVibrationStart to 0 makes the first vibration
                                    // fire at once.
                                    curveDepth = minutes10;
                                    lastVibrationStart = 0;
                                }
                                int rampSteps = rampDuration * 10;
                                // Intervall
                                pausedAtMillis = SettingsHelper.lerpInt(minutes10, curveDepth, rampSteps, alarmState.alarmSettings.vibrationIntervalStart, alarmState.alarmSettings.vibrationIntervalEnd);
                                Log.d("VibrationInterval", String.format("%d", pausedAtMillis));
                                // Länge
                                tickCount = SettingsHelper.lerpInt(minutes10, curveDepth, rampSteps, alarmState.alarmSettings.vibrationLengthStart, alarmState.alarmSettings.vibrationLengthEnd);
                                Log.d("VibrationLength", String.format("%d", tickCount));
                                // pausedAtMillis holds seconds here, hence the ·1000. With an
                                // interval of 30, a new vibration starts once more than 30000 ms
                                // have passed since the last one.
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
                    if (minutes >= alarmState.alarmSettings.maxWakeUpMinutes) {
                        logDebug("", "calling stopwakeup from snooze maxWakeUpMinutes");
                        stopWakeup(true, true);
                        break;
                    }

                    // Light
                    if (alarmState.alarmSettings.lightEnabled) {
                        brightnessAnimStep = snoozeActive ? alarmState.alarmSettings.snoozeLightLevel : 0.0F;
                        if (appSettings.controlScreenBrightness)
                            brightnessSetting = snoozeActive ? alarmState.alarmSettings.snoozeScreenBrightness : 0;
                    }

                    // The snooze ends at the computed end time or when alarmRinging3 is set. The
                    // current light, screen and volume levels are then saved as start points for
                    // the resumed ramp.
                    if (zeitJetzt > computeSnoozeEnd() || alarmRinging3) {
                        transitFromSnoozeToWakeup();
                        // Setting a new soft wakeup time
                        startMinute = minutes;
                        breathPhase = brightnessAnimStep;
                        loopCount = brightnessSetting;
                        alpha = fadeTarget;
                    }

                    break;

                case POWER_NAP:
                    updateSleepProgress();
                    break;
                case SLEEP_TIMER:
                    checkSleepTimerState();
                    break;
                default:
                    break;
            }
            if (isActiveMode()) {
                if (isWakingOrSnoozing() && alarmState.alarmSettings.lightEnabled) {
                    // The light ramp maps onto 39 down to 0 across the configured duration.
                    alarmMinute = SettingsHelper.lerpInt(minutes10,
                            alarmState.alarmSettings.lightStartMinutes * 10,
                            alarmState.alarmSettings.lightDurationMinutes * 10,
                            39,
                            0);
                    // In SUNSET mode the value runs the other way, over half the range. At the
                    // ramp start (39) it gives 39 − 19 = 20, and at the end (0) it gives 39.
                    if (alarmState.alarmSettings.adjustMode == WakeupAlarm.WakeupAdjustMode.SUNSET)
                        alarmMinute = 39 - alarmMinute / 2;
                } else if (isSleepOrNapActive() && getSleepOrNapSettings().active) {
                    alarmMinute = WakeupActivity.this.computeSliderPosition(
                            getSleepOrNapSettings());
                }
            } else if (mode == Mode.NIGHT_CLOCK) {
                currentLight = computeLightState();
                alarmMinute = currentLight.level;
            }

            alarmScheduled = false;
            if (brightnessSet != alarmMinute) {
                brightnessLevel = Math.min(brightnessLevel, 100);
                if (!nightClockChanging || zeitJetzt + 1000 > lastNightClockMillis) {
                    // brightnessSet moves one unit per pass toward alarmMinute, so a full 0-to-39
                    // change takes 39 passes.
                    brightnessSet = SettingsHelper.stepTowards(brightnessSet, alarmMinute, 1);
                    // Der Bildausschnitt wird aber nur gezeigt, wenn nicht geweckt wird
                    if (!isActiveMode()) {
                        if (mode != Mode.NIGHT_CLOCK || !bigNightClockActive && !iconFrameVisible) {
                            float max = 39f;
                            // This maps 0..39 onto a scale of 1..0. For example, brightnessSet 13
                            // gives (39 − 13) / 39 ≈ 0.67.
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
            boolean brightnessAnimation = Math.abs(brightness - brightnessAnimStep) > 0.01;
            boolean dimmingAnimation = Math.abs(brightness2 - brightnessScale) > 0.01;
            boolean screenDark = Math.abs(brightness2) < 0.01;
            boolean nightClockAnimation = Math.abs(brightnessLevel2 - alphaStep) > 0.01;
            boolean darkAnimation = !screenDark && brightnessScale == 0f;
            boolean dimming = Math.abs(brightness) < 0.01 && brightnessAnimStep > 0.01;

            if (nightClockAnimation && !darkAnimation) {
                dimChanging = true;
                // Each pass moves the alpha by fadeSpeed/255. With fadeSpeed 8 that is about
                // 0.031, so a full fade takes 32 passes, about 3.2 s at 100 ms per pass. On a dark
                // screen the huge step makes the change instant.
                float stepContent = appSettings.fadeSpeed / 255f;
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
                float stepActivity = appSettings.fadeSpeed / 255f;
                if (screenDark) {
                    stepActivity = 99999f;
                }
                brightness = SettingsHelper.moveTowards(brightness, brightnessAnimStep, stepActivity);
                brightnessLevel = Math.min(brightnessLevel, 100);
                alarmRinging = true;
            }

            if (dimmingAnimation && !dimming) {
                dimmed = true;
                brightness2 = SettingsHelper.moveTowards(brightness2, brightnessScale,
                        appSettings.fadeSpeed / 255f);
                brightnessLevel = Math.min(brightnessLevel, 100);
                alarmRinging = true;
            }

            // Switch to the big night clock once the screen may be dimmed
            if (canDimScreen() && !isOverlayShown) {
                clockState = ClockState.BIG_NIGHT_CLOCK;
                updateFromSettings(false, false, false);
            }
            else {
                updateClockViews();
            }

            // Wenn sich sensor geändert hat, dann Bild aktualisieren
            boolean useSensor = shouldUseSensor();
            // isBlocked holds the previous pass's shouldUseSensor(), so the views refresh only
            // when that result changes.
            if (useSensor != isBlocked) {
                updateFromSettings(false, false, false);
            }

            // Wenn die Uhrzeit geändert hat und ein anderer Dämmerungsstatus vorliegt, soll ein neues
            // Nachtlicht angezeigt werden

            if (mode == Mode.NIGHT_CLOCK && isActiveMode() == false && appSettings.nightClockSettings.followSundial && dataStore != null) {
                // dataStore holds the previous pass's light state, so only a change into or out of
                // the Night phase triggers this. On the first pass dataStore is null and the check
                // is skipped.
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
            if (appSettings.controlScreenBrightness && brightnessController.isAvailable()) {
                // Screen brightness moves toward brightnessSetting by brightnessStep per pass
                // rather than jumping.
                int old = brightnessController.getBrightness();
                if (old != brightnessSetting) {
                    old = SettingsHelper.stepTowards(old, brightnessSetting, appSettings.brightnessStep);
                    brightnessController.setBrightness(old);
                    alarmRinging = true;
                    brightnessLevel = Math.min(brightnessLevel, 100);
                }
            }
            if (soundManager.isPlaying()) {
                // quickSleepShown works as a pending stop. The volume fades to 0 and playback
                // stops once the target is reached.
                if (quickSleepShown) {
                    fadeTarget = 0;
                }
                if (Math.abs(brightnessStart - fadeTarget) > 0.01) {
                    Log.d("Volume", String.format("%f", fadeTarget));
                    // The volume moves at most 8/255 per pass, so going from 0 to 1 takes 32
                    // passes.
                    brightnessStart = SettingsHelper.moveTowards(brightnessStart, fadeTarget, 8.0f/255f);
                    soundManager.setVolume(brightnessStart);
                    brightnessLevel = Math.min(brightnessLevel, 100);
                    alarmRinging = true;
                } else if (quickSleepShown) {
                    logDebug("soundManager", "stop");
                    int position = soundManager.stopPlayback();
                    // A position of -1 from stopPlayback is reported on the UI thread, and only
                    // when system settings can be written.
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

            if (isWakingOrSnoozing()) {
                int nextSoundIndex = WakeupActivity.this.nightClockMode(minutes);
                if (currentSoundIndex != nextSoundIndex && alarmState.alarmSettings.playlistEnabled) {
                    // look for next audio
                    Sound sound = alarmState.alarmSettings.sounds[currentSoundIndex].createSound(appContext);
                    SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
                    SettingsHelper.advancePlaylist(sound, preferences, false, appSettings.resolveValue(appSettings.sleepSoundFeature.value, SettingsHelper.getAppPreferences(appContext)));
                    // While a sound is still playing, the switch to the next playlist entry waits:
                    // a fade-out is requested and the next sound starts on a later pass, once
                    // playback has stopped.
                    if (soundManager.isPlaying()) {
                        if (!quickSleepShown)
                            quickSleepShown = true;
                    } else {
                        currentSoundIndex = nextSoundIndex;
                        soundManager.startSound(
                            appContext,
                            fadeTarget,
                            true,
                            appSettings.useAlarmVolume,
                            appSettings.useAlarmVolume,
                            alarmState.alarmSettings.sounds[nextSoundIndex].createSound(appContext),
                            alarmState.alarmSettings.getAudioStream(),
                            false);
                    }
                }
            }

            // The chain ends only when the mode is not active, nothing changed this pass and
            // keepScheduling is false. Once scheduledFuture is null, some other code must schedule
            // alarmServiceRunnable again to restart the updates.
            if (!isActiveMode() && !alarmRinging && !keepScheduling) {
                scheduledFuture = null;
                logDebug("scheduler", "Not scheduling new alarmServiceRunnable");
            } else {
                scheduledFuture = scheduler.schedule(alarmServiceRunnable, brightnessLevel, TimeUnit.MILLISECONDS);
                defaultSubtitle = timeFormat2.format(System.currentTimeMillis());
            }
        }

        private void runUiAction() {
            handleScreenTouch();
        }

        @Override
        public void run() {
            // The whole pass runs through runExclusive.
            runExclusive(() -> scheduleAlarmCheck());
        }
    };
    /**
     * One permit, so at most one holder at a time.
     */
    Semaphore updateLock = new Semaphore(1);
    int breathPercent = 60;
    int breathCounter = -1;
    final int maxBrightness = 100;
    int currentStage = 0;
    long lastSaveMillis = 0L;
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
    boolean iconFrameVisible = true;
    boolean alarmRinging2 = false;
    ClockState clockState = ClockState.OFF;
    // window flags: allow lock while screen on, keep screen on, dismiss keyguard, turn screen on
    final int levelA = 1;
    final int levelB = 128;
    /**
     * levelA2 is levelA plus 4194304, and levelB2 is levelB plus 2097152.
     */
    final int levelA2 = 4194305;
    final int levelB2 = 2097280;
    boolean sleepTimerRunning = false;
    boolean brightnessControlled = false;
    boolean dimmedByTimer = false;
    String lastEventTag = "";
    boolean sunsetEnabled = false;
    long sleepTimerStartMillis = 0L;
    float fadeAlpha = -1.0F;
    boolean isOverlayShown2 = false;
    int uiVisibilityFlags = 4870;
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
    BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeupActivity.this.logDebug("Lifecycle", "powerConnection isDestroyed: " + WakeupActivity.this.isDestroyed());
            String action = intent.getAction();
            // Any change in charging state refreshes the views.
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                WakeupActivity.this.charging = true;
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                WakeupActivity.this.charging = false;
            }
            WakeupActivity.this.updateFromSettings(false, false, false);
        }
    };
    BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeupActivity.this.logDebug("Lifecycle", "timeZoneChange");
            // The refresh after a time zone change goes through pauseScheduler and happens only
            // outside the active modes.
            WakeupActivity.this.pauseScheduler(new ActionV() {
                @Override
                public void executeVoid() {
                    if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") && !WakeupActivity.this.isActiveMode()) {
                        WakeupActivity.this.updateFromSettings(true, false, true);
                    }
                }
            });
        }
    };
    final int maxSnoozes = 5;
    boolean fadeOutActive = false;
    boolean restoreBrightness = false;
    boolean meditationActive = false;
    int lastPlayedIndex = -1;

    enum ClockState {
        OFF, PREPARING_BIG_NIGHT_CLOCK, BIG_NIGHT_CLOCK, MOON
    }

    public enum Mode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }
}
