package app.wakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.ClockDisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightClockSettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.light.FlashLight;
import app.settings.SettingsHelper;
import app.settings.BaseThemedActivity;
import app.settings.AdManager;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.prefs.ThemeSettings;
import app.system.BrightnessController;
import app.system.SoundManager;
import app.timer.AlarmConfig;
import app.util.Action;
import app.util.AppLog;
import app.util.LaunchOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity {
    public static boolean lightOn;
    /**
     * Static fields are shared by all instances and outlive activity recreation within the
     * process.
     */
    public static Mode mode = Mode.IDLE;
    public static boolean flashLightOn = false;
    boolean settingsOpen;
    boolean awaitingResult;
    int displayStep;
    boolean pendingRecreate;
    private SeekBar brightnessSeekBar;
    Action permissionAction;
    long lastChangeMillis;
    Action pendingAction;
    boolean nightClockArmed;
    boolean dimmed;
    long lightBulbTime;
    boolean adPending;
    long flashLightStartTime;
    ScheduledFuture scheduledFuture;
    int fadeStep;
    Context appContext;
    private TextView timeText;
    int brightnessLevel;
    private TextView alarmText;
    private TextView dateText;
    private TextView messageText;
    private TextView nextAlarmText;
    private TextView durationText;
    private TextView countdownText;
    String label;
    String defaultMessage;
    String labelText;
    private ImageView moonImage;
    ImageViewWithDrawEvent circleView;
    boolean brightnessControlled;
    View decorView;
    View contentView;
    float brightness;
    float fadeAlpha;
    View infoFrame;
    float alpha;
    View centerView;
    SimpleDateFormat dateFormat;
    View dateLayout;
    private ImageView iconImage;
    FlashLight flashLight;
    View notifyFrame2;
    View overlayView;
    int currentStage;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private View controlView;
    BrightnessController brightnessController;
    SoundManager soundManager;
    com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm alarmSettings;
    float breathPhase;
    boolean alarmFired;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManagement;
    int breathPercent;
    AppSettings appSettings;
    float maxBrightness;
    boolean isBlocked;
    /**
     * A Handler made without a looper binds to the thread that builds the activity, which is the
     * main thread.
     */
    private final Handler handler = new Handler();
    private final Handler timerHandler = new Handler();
    AdManager adManager = new AdManager();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            decorView.setSystemUiVisibility(4867);
        }
    };
    private final Runnable quickLightOffRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            if (quickLightOn) {
                setQuickLight(false, false, false);
            }
        }
    };
    boolean quickLightOn = false;
    boolean breathingActive = false;
    int maxSeconds = 30;
    float brightnessScale = 1.0F;
    boolean quickSleepShown = false;
    AlarmState alarmState = new AlarmState();
    final int lowLevel;
    final int highLevel;
    int meditationMode;
    private final View.OnTouchListener touchListener;
    final String logTag;
    private final SensorEventListener lightSensorListener;
    boolean layoutReady;
    long lastTouchMillis;
    int[] ambientSamples;
    boolean infoFrameShown;
    int debugSemaphoreCount;
    boolean layoutPending;
    DateFormat timeFormat;
    int snoozeCount;
    String alarmTitle;
    String alarmSubtitle;
    Semaphore updateLock;
    int alarmMinute;
    final int fadeSteps;
    int breathStep;
    final int colorMoon;
    final int colorStar;
    final int colorCloud;
    final int colorSky;
    final int colorText;
    Timer clockTimer;
    boolean infoFrameVisible;
    ClockState clockState;
    final int clockInterval;
    boolean fullscreenActive;
    boolean isLightSensorEnabled;
    long lastSensorMillis;
    float lightLevel;
    boolean charging;
    int sensorCount;
    BroadcastReceiver powerReceiver;
    BroadcastReceiver screenReceiver;
    final int nightClockDelay;
    boolean isLaunching;
    boolean firstMeditation;

    enum ClockState {
        OFF,
        PREPARING_BIG_NIGHT_CLOCK,
        BIG_NIGHT_CLOCK,
        MOON
    }

    public enum Mode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }

    public void refreshAlarmState() {
        // In wakeup, a snooze passes true unless the alarm type is "fullOnly". In snooze, any type
        // except "softOnly" toggles the quick light.
        if (mode == Mode.WAKEUP && canSnooze()) {
            transitToSnooze(!alarmState.alarm.alarmType.equals("fullOnly"));
        } else if (mode == Mode.SNOOZE && !alarmState.alarm.alarmType.equals("softOnly")) {
            // hideOnUi is false here, so no 20-second auto-off is scheduled for this toggle.
            setQuickLight(!quickLightOn, true, false);
            // Read after the toggle: quickSleepShown is set only when the light was just turned
            // off while sound is still active.
            if (alarmState.alarm.quickLightOnSnooze && !quickLightOn && soundManager.isActive()) {
                quickSleepShown = true;
            }
        }
    }

    public void showAlarmMode(String text, boolean checkBrightnessSettings, boolean turnScreenOn) {
        AppLog.logger.debug("", "displayAlarmMode");

        clearPendingFlags();

        if (checkBrightnessSettings) {
            brightnessController.storeAndControlBrightness();
        }

        infoFrameVisible = false;

        // The snooze count restarts each time an alarm is displayed.
        snoozeCount = 0;

        wakeupDeviceAndScreen(true, turnScreenOn);
        updateFromSettings(false, false, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // text must not be null. An empty string clears the message.
                if (!text.isEmpty()) {
                    SettingsHelper.setTextIfChanged(messageText, text);
                } else {
                    SettingsHelper.setTextIfChanged(messageText, "");
                }

                setSliderVisible(true);

                // The slider is shown when "slider_on_screen" is configured either to turn the
                // alarm off or to snooze it.
                SettingsHelper.setVisible(brightnessSeekBar, appSettings.alarmOffBy.contains("slider_on_screen") || appSettings.snoozeBy.contains("slider_on_screen"));
                updateNotifyFrames();

                AppLog.logger.debug("", "setting seekBar and notifyFrame2 to visible nf2:" +
                        "" + (notifyFrame2.getVisibility() == View.VISIBLE) + " sb:" + (brightnessSeekBar.getVisibility() == View.VISIBLE) + " if:" + (infoFrame.getVisibility() == View.VISIBLE) + " adManager initialized: " + adManager.initialized);

                if (adManager.initialized) {
                    adManager.reloadInterstitial(!appSettings.isAvailable(appSettings.noAdsFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
                }
            }
        });
    }

    /**
     * Release is in finally, so a throwing callback cannot keep the semaphore held. Acquiring
     * ignores thread interrupts. debugSemaphoreCount only tracks how many callers are inside.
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

    public void deactivateAlarmFromSlider() {
        logDebug("", "alarm deactivation using slider");
        logDebug("", "calling pauseThread");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                logDebug("", "scheduler should be paused now");

                if (isWakingOrSnoozing()) {
                    // The running alarm is copied before stopWakeup, so lightOnAfterWakeup below
                    // is read from that copy.
                    alarmSettings = alarmState.alarm;

                    logDebug("", "calling stopwakeup from onStopTrackingTouch");
                    boolean overlappingAlarmSet = stopWakeup(false, true);
                    logDebug("", "return from stopwakeup, overlappingAlarmSet:" + overlappingAlarmSet + " fullscreenSettings mAlarmSettings: " + (alarmState.alarm != null) + " mAlarmSettingsIndex:" + alarmState.index + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " mode:" + mode);

                    // When stopWakeup reports an overlapping alarm, the light and the after-wakeup
                    // steps are skipped.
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

        // Stored before branching so that showInterstitial can hand the same action to the ad
        // manager later.
        pendingAction = call;

        SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
        if (!appSettings.isAvailable(appSettings.noAdsFeature.featureId, preferences)) {

            if (charging) {
                showInterstitial();
            } else {
                // When not charging, only the flag is set, and the action waits until
                // showInterstitial runs.
                adPending = true;
            }
        } else {
            // call may be null, so it is only run when present.
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    }

    public void applyClockMode() {

        // In night clock mode, a visible info frame gives the moon state, which stops the
        // scheduler and resets the ambient samples. Otherwise the big clock is prepared with scale
        // 0 and brightness 1. Every path ends in updateBrightness.
        if (mode == Mode.NIGHT_CLOCK) {
            if (infoFrameVisible) {
                clockState = ClockState.MOON;
                stopScheduler();
                // ambientSamples must have at least two elements.
                ambientSamples[1] = 0;
                ambientSamples[0] = 0;
                brightnessScale = 1.0F;

                if (!lightOn) {
                    brightness = appSettings.nightClockSettings.brightness;
                } else {
                    brightness = appSettings.lightBrightness;
                }

            } else {

                clockState = ClockState.PREPARING_BIG_NIGHT_CLOCK;
                brightnessScale = 0.0F;
                brightness = 1.0F;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restoreSystemUi();
                    }
                });
            }
        } else {
            clockState = ClockState.OFF;
            stopScheduler();
            ambientSamples[1] = 0;
            ambientSamples[0] = 0;
            brightnessScale = 1.0F;

            if (lightOn) {
                brightness = appSettings.lightBrightness;
            } else {
                brightness = appSettings.themeSettings.brightness;
            }
        }

        updateBrightness();
    }

    public void wakeupDeviceAndScreen(boolean fullscreen, boolean turnScreenOn) {
        logDebug("wakeTag", "wakeupDeviceAndScreen: wakeIsHeld:" + wakeLock.isHeld());

        // The old lock is released before a new one with possibly different flags is made, so this
        // field never holds two locks. A RuntimeException from release is logged and the new lock
        // is still acquired.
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
        // Inside wakeup or snooze, dimScreen picks FULL_WAKE_LOCK and otherwise
        // SCREEN_BRIGHT_WAKE_LOCK. Outside an alarm the screen is only held dim.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
        if (turnScreenOn) {
            if (isWakingOrSnoozing()) {
                if (alarmState.alarm.dimScreen) {
                    flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK;
                } else {
                    flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
                }
            } else {
                flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK;
            }
        }

        wakeLock = powerManager.newWakeLock(flags, "com.example.weatherproof:my_wakelock_tag");
        logDebug("wakeTag", "wake.acquire");
        // Acquired without a timeout, so the lock stays held until it is released.
        wakeLock.acquire();
        // Window and lock-screen changes must run on the UI thread, and this method is also
        // reached from scheduler callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From API 27 the activity methods replace the window flags FLAG_SHOW_WHEN_LOCKED
                // and FLAG_TURN_SCREEN_ON, which are deprecated there.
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

    public void checkPermissionThen(Action next) {

        // Stored before the dialog so that the consent path can run it later. next may be null, as
        // request code 0 passes.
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

    public boolean requirePremium(Mode targetMode, LaunchOptions inAppInfo) {
        // Only blocks when the current mode is the one being checked and its feature is not
        // available. The premium screen uses request code 901, which onActivityResult answers by
        // refreshing alarms and clearing awaitingResult. A true return tells the caller to stop.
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
        SettingsHelper.setVisible(infoFrame, infoFrameVisible);
        SettingsHelper.setVisible(centerView, infoFrameVisible);
    }

    void resetToIdle() {
        currentStage = 0;
        // mode is set before applyClockMode so that it takes the OFF branch and picks the theme or
        // light brightness.
        mode = Mode.IDLE;
        applyClockMode();
    }

    public int computeDragHeight(float ratioAlpha) {
        // Interpolates from 70% of the preview size at ratio 0 to the full content height at ratio
        // 1. For example, preview 200 and content 1000 give 140 at 0 and 140 + 860 * 0.5 = 570 at
        // 0.5.
        int smallHeight = getPreviewSize() * 7 / 10;
        return Math.round(smallHeight + (contentView.getHeight() - smallHeight) * ratioAlpha);
    }

    public int computeDragWidth(float ratioAlpha) {

        int smallWidth = getPreviewSize();

        // Same interpolation as the height, but starting from the full preview size rather than
        // 70% of it.
        return Math.round(smallWidth + (contentView.getWidth() - smallWidth) * ratioAlpha);
    }

    void setQuickLight(boolean toggle, boolean checkBrightness, boolean hideOnUi) {
        logDebug("", "setQuickLight " + toggle);
        quickLightOn = toggle;

        // Only with checkBrightness does the toggle also take the screen wake lock or let it go.
        if (checkBrightness) {
            if (toggle) {
                wakeupDeviceAndScreen(true, true);
            } else {
                releaseWakeAndScreen(false);
            }
        }

        // The quick light switches itself off again after 20 seconds.
        if (quickLightOn && hideOnUi) {
            handler.postDelayed(quickLightOffRunnable, 20000L);
        }
    }

    public ClockDisplaySettings getCurrentSettings() {
        // The night clock has its own display settings; every other mode uses the general clock
        // settings.
        if (isNightClockActive()) {
            return appSettings.nightClockSettings.displaySettings;
        }
        return appSettings.clockSettings;
    }

    public AlarmConfig getSleepOrNapSettings() {
        // Returns null in every other mode, so callers must check it.
        return (mode == Mode.SLEEP_TIMER ? appSettings.sleepTimerSettings : mode == Mode.POWER_NAP ? appSettings.powerNapSettings : null);
    }

    public LaunchOptions getSleepOrNapAction() {
        return (mode == Mode.SLEEP_TIMER ? appSettings.sleepTimerFeature : mode == Mode.POWER_NAP ? appSettings.powerNapFeature : null);
    }

    public void showInterstitial() {
        SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
        // The flag is cleared first so a deferred ad request is used only once.
        adPending = false;
        adManager.showInterstitial(!appSettings.isAvailable(appSettings.noAdsFeature.featureId, preferences), pendingAction);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2 and 4 are ignored while an alarm runs or is due. Code 3 returns from settings.
        // Codes 0 and 5 to 8 return from choosers. Code 1 returns from the brightness permission.
        pauseScheduler(new Action() {
            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                if (requestCode == 1) {
                    BrightnessController.handlePermissionResult(WakeupActivity.this);
                } else if (requestCode == 2 && !isWakingOrSnoozing() && !isAlarmDue(currentTimeMillis) && resultCode == RESULT_OK) {
                    refreshAlarms();
                    awaitingResult = false;
                    onAlarmChosen();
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
                    if (resultCode == RESULT_OK && isReady() && meditationMode != 1) {
                        // data is only read on RESULT_OK and must then carry an "appSettings"
                        // extra.
                        appSettings = (AppSettings) data.getSerializableExtra("appSettings");
                        applySettings();
                    } else if (resultCode != RESULT_OK) {
                        isReady();
                    }
                    settingsOpen = false;
                } else if (requestCode == 0 || requestCode == 5 || requestCode == 6 || requestCode == 7 || requestCode == 8) {
                    refreshAlarms();
                    reloadSettings();
                    awaitingResult = false;
                    pendingRecreate = false;
                    updateFromSettings(false, false, false);
                    if (mode == Mode.NIGHT_CLOCK && !isWakingOrSnoozing()) {
                        resumeNightClock();
                    }
                    // Chooser follow-ups start only when no alarm is due and nothing is busy. Code
                    // 0 runs the permission check whatever the result code.
                    if (!isAlarmDue(currentTimeMillis) && !isBusy()) {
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
                // Runs for every request code, including ones not matched above.
                loadPreferences(SettingsHelper.getAppPreferences(WakeupActivity.this));
                refreshUi();
            }
        });
    }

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
        long currentTimeMillis = System.currentTimeMillis();
        // Shifts by the whole minutes left until the wake start plus one, capped at five. For
        // example, 3.5 minutes ahead gives 3 + 1 = 4, so a shift of -4; 10 minutes ahead gives
        // min(5, 11), so -5.
        shiftAlarm((int) -Math.min(5L, TimeUnit.MILLISECONDS.toMinutes(alarmState.wakeUpStartTime - currentTimeMillis) + 1L));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateLayout();
        updateOrientation();
    }

    public void onCountdowns(View view) {
        if (isBusy()) {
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
                        showCountdowns(false, SettingsHelper.getCountdowns(appSettings));
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Creation and destruction both go through the scheduler lock, so neither overlaps a
        // running update. Destruction finishes before super.onDestroy.
        pauseScheduler(() -> createActivity(bundle));
    }

    @Override
    protected void onDestroy() {
        logDebug("Lifecycle", "OnDestroy");
        runExclusive(() -> destroyActivity());
        super.onDestroy();
    }

    public void onFlashLight(View view) {
        // In the download version the button only opens the download page and returns before the
        // busy check.
        if (SettingsHelper.isDownloadVersion()) {
            logDebug("", "onDownload");
            Context context = appContext;
            SettingsHelper.openUrl(context, SettingsHelper.getDownloadUrl(context));
            return;
        }
        if (isBusy()) {
            return;
        }
        logDebug("", "onLightBulb");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (flashLightOn) {
                    // A start time of 0 means no start was recorded. The over-15-seconds event is
                    // logged only for a recorded start, and the time is reset on every switch-off.
                    if (flashLightStartTime > 0L
                            && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - flashLightStartTime) > 15L) {
                        analytics.logEvent("my_flashlight_over", null);
                    }
                    flashLightStartTime = 0L;
                    turnFlashLightOff();
                } else {
                    flashLightStartTime = System.currentTimeMillis();
                    analytics.logEvent("my_flash_light", null);
                    turnFlashLightOn();
                }
            }
        });
    }

    public void onInfoFrame(View view) {
        // Debug builds change the live settings object in place: full brightness and text alpha,
        // and night clock auto-dim off.
        if (SettingsHelper.isDebug) {
            AppSettings settings = this.appSettings;
            NightClockSettings nightClockSettings = settings.nightClockSettings;
            nightClockSettings.textAlpha = 1.0F;
            nightClockSettings.brightness = 1.0F;
            nightClockSettings.autoDim = false;
            ThemeSettings themeSettings = settings.themeSettings;
            themeSettings.brightness = 1.0F;
            themeSettings.textAlpha = 1.0F;
        }
        logDebug("InfoFrame", "onInfoFrame mode: " + mode);
        pauseScheduler(new Action() {
            @Override
            public void run() {
                toggleInfoFrame();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key still goes to super, so the volume also changes while it stops or snoozes the
        // alarm.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handleAlarmOffBy("volume_button");
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onLightBulb(View view) {
        if (isBusy()) {
            return;
        }
        logDebug("", "onLightBulb");
        // Exceptions thrown while handing the toggle to the scheduler are reported instead of
        // propagating to the click handler.
        try {
            pauseScheduler(new Action() {
                @Override
                public void run() {
                    if (lightOn) {
                        turnLightOff();
                    } else {
                        lightBulbTime = System.currentTimeMillis();
                        turnLightOn();
                    }
                }
            });
        } catch (Exception e) {
            SettingsHelper.reportException(appContext, e, "onLightBulb", "", alarmManagement, appSettings, false);
        }
    }

    public void onMeditation(View view) {
        if (!isReady()) {
            return;
        }
        pauseScheduler(new Action() {
            @Override
            public void run() {
                // The meditation event is logged only the first time while firstMeditation is set.
                if (firstMeditation) {
                    firstMeditation = false;
                    analytics.logEvent("my_meditation", null);
                }
                int state = meditationMode;
                // meditationMode toggles between 0 and 2; any other value is left unchanged.
                if (state == 0) {
                    meditationMode = 2;
                    breathStep = 0;
                    new Bundle();
                } else if (state == 2) {
                    meditationMode = 0;
                    quickSleepShown = true;
                    breathingActive = false;
                }
                updateFromSettings(false, false, false);
            }
        });
    }

    public void onNightClock(View view) {
        if (isBusy()) {
            return;
        }
        logDebug("", "onNightClock");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (mode != Mode.NIGHT_CLOCK) {
                    ensureReady(new Action() {
                        @Override
                        public void run() {
                            // Request code 7 is the one onActivityResult maps to
                            // "chooseNightMode".
                            openChooser(appContext, "chooseNightMode", NightModeChooseActivity.class, 7, appSettings.nightModeFeature, new Action() {
                                @Override
                                public void run() {
                                    startNightClock();
                                }
                            });
                        }
                    });
                } else {
                    stopNightClock();
                }
            }
        });
    }
}
