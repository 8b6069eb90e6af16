package app.wakeup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeSettings;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.settings.BaseThemedActivity;
import app.settings.BooleanCallback;
import app.settings.PhaseSetting;
import app.settings.SettingsHelper;
import app.system.BrightnessController;
import app.system.SoundManager;
import app.util.Action;
import app.util.AppLog;
import app.util.LaunchOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity {

    public static boolean bigClockEnabled;
    /**
     * Static, so the mode outlives any single activity instance.
     */
    public static Mode mode = Mode.IDLE;
    /**
     * Static flag. It is set by enableAlarmMode and cleared by cancelAlarmMode and
     * resetActiveMode.
     */
    public static boolean alarmModeActive = false;
    boolean moveViewEnabled;
    boolean pendingStart;
    boolean awaitingResult;
    int brightnessLevel;
    boolean reloadAlarmsPending;
    private SeekBar brightnessSeekBar;
    boolean autoStart;
    View contentView;
    Action pendingAction;
    long breathPhaseStart;
    long nightClockStart;
    Action nextAction;
    boolean breatheIn;
    long lightBulbTime;
    boolean alarmDisplayed;
    boolean sleepTimerActive;
    ScheduledFuture scheduledFuture;
    int extraSnoozeMinutes;
    int fadeStep;
    Context appContext;
    int dimLevel;
    private TextView timeText;
    String defaultMessage;
    private TextView messageText;
    String defaultTitle;
    String defaultSubtitle;
    boolean dimmedByTimer;
    ImageViewWithDrawEvent circleView;
    boolean dimmed;
    View decorView;
    int brightnessSetting;
    View frameView;
    float alpha;
    float overlayAlpha;
    float fadeTarget;
    View controlView;
    View overlayView;
    View centerView;
    long elapsedMillis;
    int snoozeCount;
    long lastTapMillis;
    long lastAlarmMillis;
    private ImageView iconView;
    PowerManager powerManager;
    private ImageView moonView;
    float infoAlpha;
    BrightnessController brightnessController;
    SoundManager soundManager;
    boolean schedulerPaused;
    boolean alarmWasLate;
    boolean screenWakeSuppressed;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManager;
    long lastUpdateMillis;
    AppSettings appSettings;
    float brightness;
    boolean wakeupScheduled;
    private final Handler uiHandler = new Handler();
    private final Handler hideHandler = new Handler();
    private final Runnable clearIconRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // The flag may change off the UI thread; the views are updated only on the UI thread.
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotifyFrames();
                }
            });
        }
    };
    private final Runnable hideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            if (snoozeActive)
                setQuickLight(false, false, false);
        }
    };
    boolean soundStarted = false;
    float brightnessStart = 0f;
    boolean soundStopped = false;
    AlarmState alarmState = new AlarmState();
    final int maxBrightness;
    final int clockSize;
    int quickSleepState;
    private final View.OnTouchListener touchListener;
    private final SensorEventListener sensorListener;
    boolean alarmAvailable;
    boolean sliderMoved;
    long lastChangeMillis;
    int[] ambientSamples;
    boolean[] dayEnabled;
    long startTimeForCycles;
    int debugSemaphoreCount;
    boolean snoozedBefore;
    int soundIndex;
    DateFormat timeFormat;
    String label;
    String alarmLabel;
    Runnable alarmServiceRunnable;
    Semaphore updateLock;
    int breathCounter;
    final int colorDawn;
    int brightnessSet;
    final int alarmRequestCode;
    final int colorSunrise;
    final int colorMoon;
    final int colorStar;
    final int colorCloud;
    final int LEVEL_LOW;
    boolean iconFrameVisible;
    boolean draggedSound;
    String lastEventTag;
    boolean brightnessControlled;
    long lastSeekUpdate;
    float fadeAlpha;
    boolean notifyTextActive;
    int brightnessAnimFinishedCounter;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver powerReceiver;
    BroadcastReceiver updateReceiver;
    final int LEVEL_HIGH;
    boolean changeTextFrame;
    boolean lowPowerMode;
    boolean alarmModeShown;
    int currentStage;

    public enum Mode {
        SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP
    }

    public void startWakeup() {
        logDebug("wakeTag", "startWakeup ");

        long now = System.currentTimeMillis();
        long diff = alarmState.startMillis;
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(now - diff);
        // Wakeup analytics are sent once per alarm, and only within two minutes of startMillis.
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
            logDebug("wakeTag", "alarm was late! wakeUpStartTime:" + alarmState.startMillis + " diffMinutes:"+ diffMinutes +" min");
        refreshIfDue(now, true);
        wakeupScheduled = false;
        resetActiveMode(alarmState.wasSnoozed);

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
        // Only shift-type adjust modes can restart. A restart needs both the shift window and a
        // shift step. It reloads settings and restarts the wake instead of entering WAKEUP.
        if ((adjustMode == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) || (adjustMode == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE)) {
            ArrayList<Long> shiftTimes = alarmState.alarm.getShiftTimes();
            needsRestart = alarmState.alarm.isInShiftWindow(alarmState.windowStart, shiftTimes);
            needsRestart = needsRestart && alarmState.alarm.isShiftStep(alarmState.windowStart, shiftTimes);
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
            // Brightness is driven only when both lightUseBrightness and wakeScreen are set. The
            // screen is woken only if wakeScreen is set and not suppressed.
            showAlarmMode(alarm.alarmText, appSettings.lightUseBrightness && alarm.wakeScreen, alarm.wakeScreen && !screenWakeSuppressed);
        }
    }

    public void stopPowerNap(boolean dragged) {
        logDebug("", "stopPowerNap ");
        // The playlist advances only for a sound that played outside quick sleep.
        if (soundStarted && quickSleepState == 0) {
            Sound sound = getSleepOrNapSettings().sound.createSound(appContext);
            SharedPreferences preferences = SettingsHelper.getAppPreferences(appContext);
            SettingsHelper.advancePlaylist(sound, preferences, false, appSettings.isAvailable(appSettings.powerNapFeature.featureId, SettingsHelper.getAppPreferences(appContext)));
        }
        // Removing the pending hide task keeps a delayed quick-light change from firing after the
        // nap has ended.
        hideHandler.removeCallbacks(hideRunnable);
        quickSleepState = 0;
        appSettings.alarmSettings.enabled = false;
        if (!dragged) {
            resetToIdle();
            updateFromSettings(true, false, false);
        }
        undisplayAlarmMode(false, false);
    }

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
     * Undoing a negative shift restores the unshifted alarm time. Example: startMillis 07:00 with
     * shiftMinutes -10 gives alarmTime 07:10. Other alarms' windows are measured from this time.
     */
    public boolean stopWakeup(boolean dragged, boolean checkOthers) {
        logDebug("stopWakeup", "stopWakeup: snoozedBefore " + snoozedBefore);
        long alarmTime = alarmState.startMillis;
        if (appSettings.shiftMinutes < 0)
            alarmTime = alarmTime - TimeUnit.MINUTES.toMillis(appSettings.shiftMinutes);

        snoozedBefore = false;
        // wakeLogged stays false when startWakeup never logged an on-time start, so this wakeup is
        // recorded as late.
        if (!alarmState.wakeLogged)
            alarmWasLate = true;
        resetActiveMode(false);
        // A snoozed stop keeps the shift. Otherwise a repeating alarm that was shifted earlier
        // records a skip timestamp, and then the shift is cleared.
        if (!alarmState.wasSnoozed) {
            SharedPreferences.Editor preferences = SettingsHelper.getAppPreferences(appContext).edit();

            if (!alarmState.alarm.isRepeatNone() && appSettings.shiftMinutes < 0) {
                appSettings.skipTimeStamp = getFadeStartTime();
                appSettings.saveSkipTimeStamp(preferences);
            }
            appSettings.resetShiftMinutes(preferences);
            preferences.apply();
        }

        // A negative alarmIndex means the alarm has no stored slot, so it is changed in memory
        // only.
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
        // Only the first active alarm whose window holds now, and whose start is still ahead, is
        // taken over. It becomes the current alarmState and is written under the "_0" suffix, and
        // the loop stops there.
        if (checkOthers) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < alarmManager.alarmSettings.size(); i++) {
                WakeupAlarm alarm = alarmManager.alarmSettings.get(i);
                if (alarm.alarmActive) {
                    long stopTime = alarm.getSnoozedMillis(alarmTime, 0);
                    long startTime = stopTime - TimeUnit.MINUTES.toMillis(alarm.getMaxMinutes());
                    if (isInAlarmWindow(now, startTime, stopTime, alarm)) {
                        if (now < startTime) {
                            overlapping = true;
                            undisplayAlarmMode(false, dragged);
                            SharedPreferences.Editor preferences = SettingsHelper.getAppPreferences(appContext).edit();

                            alarmState.alarmIndex = i;
                            alarmState.alarm = alarm;
                            alarm.saveToPreferences(preferences, "_0");
                            alarmState.startMillis = stopTime;
                            alarmState.windowStart = startTime;
                            alarmState.wasSnoozed = false;
                            SettingsHelper.storeAlarmState(alarmState, preferences);
                            preferences.apply();

                            appSettings.resetShiftMinutes(preferences);
                            logDebug("stopWakeup", "overlapping Alarm set");
                            break;
                        }
                    }
                }
            }
        }
        // After a takeover, setState is false and the sound is not kept, so the newly loaded alarm
        // state stays in place.
        undisplayAlarmMode(!overlapping, dragged && !overlapping);
        // True means another alarm has replaced the one just stopped.
        return overlapping;
    }

    public void startNightClockSound() {
        NightModeSettings extraSettings = appSettings.extraSettings;
        if (!extraSettings.nightModeSoundActive) {
            return;
        }
        soundStopped = false;
        // fadeTarget tracks the night mode volume the sound was started with.
        fadeTarget = extraSettings.nightModeSoundVolume;
        soundManager.startSound(appContext, fadeTarget, true, appSettings.nightModeSoundUseSystemVolume, false, extraSettings.soundSettings.createSound(appContext), AudioManager.STREAM_MUSIC, false);
        soundStarted = true;
    }

    public void openSettings(int requestCode, Class<?> activityClass, LaunchOptions inAppInfo) {
        if (isActiveMode()) {
            return;
        }

        if (mode == Mode.NIGHT_CLOCK) {
            // The night clock sound stops without advancing the playlist, since the session is
            // interrupted and not finished.
            stopNightClockSound(false);
        }

        runIfSettingsReady(new Action() {
            @Override
            public void execute() {
                analytics.logEvent("my_settings", null);
                logDebug("", "onSettings");
                // These flags make restoreAlarmState reapply the text scale and reload alarms when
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

    public void setBrightnessSetting(int setting) {
        // The current brightness is stored before control starts, so it can be restored later.
        if (appSettings.lightUseBrightness) {
            brightnessController.storeAndControlBrightness();
            brightnessSetting = setting;
            requestDrawOverlay();
        }
    }

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything. Missing extras read as -1. A scale of 0 is excluded before dividing. Example:
     * level 45, scale 200 gives 22%. Charging or full never counts as low.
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

    public void addSnoozeMinutes(int minutes) {
        // Shifting is refused while a mode is active.
        if (isActiveMode()) {
            return;
        }
        pauseScheduler(new Action() {
            @Override
            public void execute() {
                System.currentTimeMillis();

                if (alarmState.alarm != null) {
                    SharedPreferences.Editor preferences = SettingsHelper.getAppPreferences(appContext).edit();
                    // Minutes add to the existing shift. Example: -5 plus 10 gives 5. Nothing is
                    // stored when no alarm is loaded.
                    appSettings.shiftMinutes = appSettings.shiftMinutes + minutes;
                    appSettings.saveShiftMinutes(preferences);
                    preferences.apply();
                    updateFromSettings(true, false, false);
                }
                postDelayedRefresh();
            }
        });
    }

    public void cancelAlarmMode() {
        alarmModeActive = false;
        // The wake lock is kept while another mode is still running.
        if (!isRunning()) {
            releaseWakeAndScreen(false);
        }
        setFlashLight(appContext, appSettings.flashLightCameraId, false);
        updateFromSettings(false, false, false);
    }

    /**
     * If the scheduler is already paused, this is a nested call. The callback then runs directly
     * instead of entering the exclusive section a second time.
     */
    void pauseScheduler(Action updateCallback) {
        logDebug("scheduler", "entered pauseScheduler alreadyPaused: " + schedulerPaused + " debugSemaphore:" + debugSemaphoreCount + " isDestroyed: " + isDestroyed() + " isFinishing: " + isFinishing());

        if (schedulerPaused) {
            updateCallback.execute();
            return;
        }
        schedulerPaused = true;
        runExclusive(() -> finishEvent(updateCallback));
        schedulerPaused = false;

        // a pending future handles the new time, else run the scheduler now
        if ((scheduledFuture == null) || scheduledFuture.isDone()) {
            // This runs the scheduler at once so the changed time is picked up without waiting.
            alarmServiceRunnable.run();
        } else {
            if ((scheduledFuture != null) && isDestroyed()) {
                logDebug("scheduler", "debug2: activity destroyed but old scheduledfuture exists");
            } else if ((scheduledFuture != null) && isFinishing()) {
                logDebug("scheduler", "debug2: activity isFinishing but old scheduledfuture exists");
            }
        }
    }

    public void enableAlarmMode() {
        alarmModeActive = true;
        wakeupDeviceAndScreen(false, true);
        setFlashLight(appContext, appSettings.flashLightCameraId, true);
        updateFromSettings(false, false, false);
    }

    public void updateBrightness() {

        float baseAlpha = appSettings.tutorialSettings.baseAlpha;

        // Reduced info alpha applies only to the night clock while the icon frame is hidden.
        if (mode == Mode.NIGHT_CLOCK && !iconFrameVisible) {
            infoAlpha = appSettings.extraSettings.infoAlphaNightMode;
        } else {
            infoAlpha = baseAlpha;
        }
    }

    void transitFromSnoozeToWakeup() {
        logDebug("snooze", "transitFromSnoozeToWakeup");
        // Marks this wakeup as following a snooze; stopWakeup clears it.
        snoozedBefore = true;
        clearPendingFlags();
        mode = Mode.WAKEUP;
        wakeupDeviceAndScreen(true, alarmState.alarm.wakeScreen);
    }

    public void updateViewPosition(boolean updateX, boolean updateY) {
        if (updateX) {
            centerView.setX(getHorizontalOffset());
        }
        if (updateY) {
            centerView.setY(getVerticalOffset());
        }
    }

    String soundName(SoundDescriptor soundDescriptor) {
        // External sounds are reported as "extern" instead of their own name.
        if (soundDescriptor.providerType == SoundDescriptor.ProviderType.EXTERN)
            return "extern";
        else
            return soundDescriptor.soundName;
    }

    /**
     * Each running mode is ended before resetToIdle. Callers set the new mode only after this
     * returns.
     */
    void resetActiveMode(boolean wasSnoozed) {
        if (mode == Mode.NIGHT_CLOCK) {
            endNightClock();
        }

        if (mode == Mode.POWER_NAP) {
            // Power nap analytics are sent only when the nap was snoozed and the last tap was more
            // than five minutes ago.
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
            // when the nap was snoozed.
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

    void transitToSnooze(boolean dragged) {
        logDebug("Lifecycle", "transitToSnooze: " + dragged);
        draggedSound = dragged;
        resetActiveMode(false);

        mode = Mode.SNOOZE;

        snoozeCount++;
        logDebug("snooze", "snoozeCount: " + snoozeCount);
        // The cast binds to the millisecond difference before the divisions, so the result holds
        // only while the window start is less than about 24.8 days back. Example: a window start
        // 20 minutes ago gives 1,200,000 ms, then 20.
        int minutes = (int)(System.currentTimeMillis() - alarmState.windowStart) / 1000 / 60;

        setQuickLight(draggedSound, true, false);

        extraSnoozeMinutes = minutes;
        logDebug("snooze", "setting snoozeStartedMinutes to "+ extraSnoozeMinutes);

        // Snooze sound keeps playing only when the user dragged and the snooze volume is above
        // zero.
        if (alarmState.alarm.soundSnoozeVolume == 0f || !draggedSound)
            soundStopped = true;
        fadeTarget = alarmState.alarm.soundSnoozeVolume;
        if (alarmState.alarm.lightUseFlashlight) {
            setFlashLight(appContext, alarmState.alarm.flashLightCameraId, false);
        }
        // Only a tap releases the wake lock and screen; a drag keeps them.
        if (!dragged) {
            releaseWakeAndScreen(false);
        }
        scheduleSnooze();
    }

    public void runAndClearCallback() {
        if (pendingAction != null) {
            pendingAction.execute();
        }
        // The action is cleared after running, so it runs at most once per assignment.
        pendingAction = null;
    }

    void endSoftLight() {
        long now = System.currentTimeMillis();
        long diff = now - lightBulbTime;
        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        // Soft light sessions of 15 seconds or less are not reported.
        if (diffSeconds > 15) {
            Bundle info = createInfoBundle();
            analytics.logEvent("my_soft_light_over", info);
        }
        lightBulbTime = 0;
        bigClockEnabled = false;

        resetToIdle();
        stopPlayback();
        // The wake lock is kept while another mode is still running.
        if (!isRunning()) {
            releaseWakeAndScreen(false);
        }

        updateFromSettings(false, false, false);
    }

    void restoreAlarmState() {
        if (awaitingResult) {
            applyTextScale();
        }
        if (reloadAlarmsPending) {
            reloadAlarmManagement();
        }
    }

    void requestAlarmAccess(BooleanCallback callback) {
        // Callers get false without any dialog while waking or snoozing, or when no schedule
        // exists.
        if (isWakingOrSnoozing() || !SettingsHelper.hasSchedule(alarmState)) {
            callback.onValue(false);
        } else {
            SettingsHelper.showOverlayPermissionDialog(this, alarmManager, appSettings, callback);
        }
    }

    Bundle putQuickSleepInfo(Bundle info) {
        // quickSleepState 1 means quick sleep is on. The same bundle is returned for chaining.
        info.putString("quickSleepOn", String.valueOf(quickSleepState == 1));
        if (quickSleepState == 1) {
            info.putInt("quickStartBreathsPerMinute", getSleepOrNapSettings().startBreathsPerMinute);
            info.putInt("quickEndBreathsPerMinute", getSleepOrNapSettings().endBreathsPerMinute);
            info.putString("quickPlaySound", String.valueOf(getSleepOrNapSettings().playSound));
            info.putString("quickAutostart", String.valueOf(getSleepOrNapSettings().autoStart));
            info.putString("quickSetup", String.valueOf(getSleepOrNapSettings().setup));
            analytics.logEvent("my_quicksleep_on", null);
        }
        return info;
    }

    public void endNightClock() {
        long now = System.currentTimeMillis();
        long diff = now - nightClockStart;
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
        // toHours truncates, so 4 h 59 min gives 4 and is not logged. Only sessions of five hours
        // or more are reported.
        if (diffHours > 4) {
            Bundle info = new Bundle();
            info.putString("soundActive", String.valueOf(appSettings.extraSettings.nightModeSoundActive));
            // Alpha and volume are sent as percentages. Example: 0.35 becomes 35.
            info.putInt("infoAlpha", Math.round(appSettings.extraSettings.infoAlphaNightMode * 100));
            info.putInt("infoAlphaMoon", Math.round(appSettings.extraSettings.infoAlphaNightModeMoon * 100));
            if (appSettings.extraSettings.nightModeSoundActive) {
                info.putString("soundName", soundName(appSettings.extraSettings.soundSettings));
                info.putInt("soundVolume", Math.round(appSettings.extraSettings.nightModeSoundVolume * 100));
            }
            analytics.logEvent("my_night_clock_over", info);
        }

        resetToIdle();
        // The playlist advances only if a sound actually started this session.
        stopNightClockSound(soundStarted);

        if (!isRunning()) {
            releaseWakeAndScreen(true);
        }
        updateFromSettings(false, false, false);
    }

    void handleSettingChange(String key) {
        // A key can be in both sets, and then both actions run.
        if (appSettings.alarmOffBy.contains(key)) {
            deactivateAlarmFromSlider();
        }
        if (appSettings.snoozeBy.contains(key)) {
            refreshAlarmState();
        }
    }

    void reloadAlarmManagement() {
        // A fresh instance gets defaults first. Keys missing from preferences keep their default
        // values.
        alarmManager = new AlarmManagement();
        alarmManager.resetToDefault(appContext);
        alarmManager.load(SettingsHelper.getAppPreferences(appContext), appContext);
        // The next alarm is not reloaded while waking or snoozing, so the alarm in progress is not
        // replaced.
        if (!isWakingOrSnoozing()) {
            SettingsHelper.loadNextAlarmSettings(appContext, alarmManager, alarmState, appSettings);
        }
    }

    public void startNightClock() {
        analytics.logEvent("my_night_clock", null);
        mode = Mode.NIGHT_CLOCK;
        nightClockStart = System.currentTimeMillis();
        wakeupDeviceAndScreen(true, appSettings.extraSettings.nightModeLightActive);
        soundStarted = false;
        boolean showMoonViews = iconFrameVisible;
        // The two checks net out to this: moon views show only when sundialAdjust is on and the
        // phase is not Night.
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
        // Soft light and alarm mode end only after the night clock mode is set.
        if (bigClockEnabled) {
            endSoftLight();
        }
        if (alarmModeActive) {
            cancelAlarmMode();
        }

        startNightClockSound();

        // Only indices 0 and 1 are reset, so both arrays must hold at least two entries.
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
        // Installs whose initial version is 459 or lower count as already confirmed.
        confirmed = confirmed || (SettingsHelper.isPreferenceSet(appPreferences) && (SettingsHelper.getInitialVersion(appPreferences) <= 459));
        if (confirmed) {
            update.execute();
        } else {
            awaitingResult = true;
            reloadAlarmsPending = true;
            // On this path the update action is not run. Settings open instead, and the flags make
            // restoreAlarmState reload on return.
            openSettings(resultCode, activityClass, inAppInfo);
        }
    }

    public void startQuickSleep() {
        SettingsHelper.getAppPreferences(appContext);
        String action = getSleepOrNapAction().action;
        quickSleepState = 1;
        breathPhaseStart = 0;
        breatheIn = false;
        soundStopped = true;
        Bundle info = new Bundle();
        putQuickSleepInfo(info);
        analytics.logEvent("my_quicksleep", info);
        updateFromSettings(false, false, false);
        if (SettingsHelper.debugMode) {
            // Wraps from 99 back to 0.
            breathCounter = (breathCounter + 1) % 100;
        }
    }

    public void undisplayAlarmMode(boolean setState, boolean keepSound) {
        AppLog.logger.log("", "undisplayAlarmMode");
        soundStopped = true;
        stopPlayback();

        // The icon frame is shown again before settings reload and the views refresh.
        iconFrameVisible = true;
        updateFromSettings(setState, keepSound, false);

        releaseWakeAndScreen(true);

        // View changes run on the UI thread, since callers may be on other threads.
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
}
