package app.wakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import alarm.AlarmConfig;
import app.prefs.AppSettings;
import app.settings.AdManager;
import app.settings.BaseThemedActivity;
import app.settings.PhaseSetting;
import app.settings.SettingsHelper;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity {

    private final SensorEventListener sensorListener;
    DisplayState clockState;
    int quickSleepState;
    boolean quickSleepShown = false;
    int brightnessAnimStep;
    long lastSaveMillis;
    /**
     * Static, so the mode is shared by every instance and persists across activity recreation
     * within the process.
     */
    public static Mode mode = Mode.IDLE;

    AdManager adManager = new AdManager();
    public FirebaseAnalytics analytics;
    Bitmap backgroundBitmap;
    final int LEVEL_HIGH;
    String countdownString;
    boolean snoozeActive = false;
    AlarmManagement alarmManager;
    final int lightNumber;
    private final Handler uiHandler = new Handler();
    private final Handler hideHandler = new Handler();
    boolean breatheIn;
    int fadeStep;
    /**
     * Immersive sticky keeps the navigation bar hidden, and a swipe only reveals it for a moment.
     */
    private final Runnable hideUiRunnable = () -> this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    public static boolean bigClockEnabled;
    boolean sleepTimerActive;

    private final Runnable hideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            if (snoozeActive)
                setQuickLight(false,false,false);
        }
    };
    private boolean contentReady;

    boolean isOverlayShown;


    private final Runnable actionBarHideRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();
        }
    };
    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            stopScheduler();
        }
    };
    private TextView durationText;

    long lastFrameTime;

    float brightnessStart = 0, brightnessLevel2;
    AlarmState alarmState = new AlarmState();
    float alpha;
    View contentView2;
    public static boolean alarmModeActive = false;

    long lastTapMillis;

    boolean iconFrameVisible;
    View backgroundFrame, mainFrameSeekBar, centerView, notifyFrame, notifyFrame2, frameView, contentView, decorView;

    int snoozeCount;
    private ImageView leafImage, forwardButton, auxIcon;
    private TextView timeText;
    AppSettings appSettings;
    boolean dimmed;
    int alarmHour, alarmMinute;
    private SeekBar brightnessSeekBar;
    Context appContext;

    String labelText;
    String alarmName;
    boolean nightClockArmed;
    long elapsedMinutes;
    boolean alarmRinging;

    boolean finishedFlag;
    PhaseSetting sunPhase, nextSunPhase;
    private ImageView moonImage;
    int alarmRequestCode;
    Runnable alarmServiceRunnable;
    long lastChangeMillis;

    int[] ambientSamples;
    boolean[] dayEnabled;
    boolean isLightSensorEnabled;

    final int colorStar;
    final int colorCloud;
    final int bitmaskHigh;
    boolean isBlocked;
    PowerManager powerManager;
    Semaphore updateLock;
    BroadcastReceiver receiver;
    boolean autoStart;

    private boolean isNightClockActive() {
        int offset = computeLightState().offset;
        // True only in night clock mode when both alarmHour and alarmMinute equal the current
        // light offset.
        return mode == Mode.NIGHT_CLOCK && alarmMinute == offset && alarmHour == offset;
    }

    // moves the sample back and forth between -lvl and lvl, reversing direction at each bound
    private void adjustStep(int lvl, int inc, int i) {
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

    private void updateSleepProgress() {
        long timeNow = System.currentTimeMillis();
        // The cast applies to the millisecond difference before the division by 1000. For 125 s
        // since the last tap, the step is 125, the six-second count is 20 and minutes is 2.
        int currentStep = (int) (timeNow - lastTapMillis) / 1000;
        int currentSixSeconds = currentStep / 6;
        int minutes = currentStep / 60;
        applyScheduleStep(appSettings.powerNapSound, currentSixSeconds, minutes, timeNow);
    }

    private void applyPreferences(SharedPreferences sharedPreferences) {
        // Ads are prepared only when the no-ads feature is unavailable and the ad manager is not
        // ready. They start paused unless an alarm is waking or snoozing.
        if (!appSettings.isAvailable(appSettings.noAdsFeature.id, sharedPreferences) && !adManager.ready) {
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

    private void markPreferenceTrue(String key) {
        SharedPreferences.Editor writer = SettingsHelper.getAppPreferences(appContext).edit();
        writer.putBoolean(key, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        writer.apply();
    }

    /**
     * Adding a minute before truncating makes any remainder count as a whole minute. 90 min
     * becomes 5,460,000 ms and reads "1h 31m", and 0 ms reads "1m". Once days is above zero,
     * minutes are left out, so 1 day 2 h 30 min reads "1d 2h".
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
        // Outside the active modes the alarm is always treated as valid.
        if (isActiveMode())
            return ((isWakingOrSnoozing() && alarmState.alarm != null && alarmState.alarm.showInfo)
                    || isPowerNapActive())
            ;
        else
            return true;
    }

    private void updateNavigationButtons(long timeNow) {
        boolean monochrome1 = shouldUseSensor();
        boolean nextAlarmPending = isNextAlarmPending(timeNow);
        if (nextAlarmPending) {
            // A skip timestamp still in the future means the alarm is skipped, so the icon offers
            // to undo it.
            if (appSettings.skipTimeStamp > timeNow)
                SettingsHelper.setAlarmImage(this.appContext, leafImage, "unskip", monochrome1, appSettings);
            else
                SettingsHelper.setAlarmImage(this.appContext, leafImage, "skip", monochrome1, appSettings);
        }
        SettingsHelper.setAlarmImage(appContext, forwardButton, "forward", monochrome1, appSettings);
        SettingsHelper.setAlarmImage(appContext, auxIcon, "backward", monochrome1, appSettings);

        boolean showNavigationIcon = (alarmState.alarm != null && alarmState.alarmIndex >= 0 && !SettingsHelper.isAlternateStore());
        // The forward and back icons appear only if shifting by plus or minus 5 minutes still
        // yields this same alarm as the next one. The search starts from the later of now and the
        // skip timestamp, so a skipped span is ignored.
        SettingsHelper.setVisible(forwardButton, showNavigationIcon && (alarmManager.findNextAlarm( Math.max(timeNow, appSettings.skipTimeStamp ), false, alarmState.alarmIndex, appSettings.shiftMinutes + 5) == alarmState.alarmIndex));

        SettingsHelper.setVisible(auxIcon, showNavigationIcon && (alarmManager.findNextAlarm( Math.max( timeNow,appSettings.skipTimeStamp ), false, alarmState.alarmIndex, appSettings.shiftMinutes - 5) == alarmState.alarmIndex));

        SettingsHelper.setVisibleOrGone(durationText, isNightClockDue(timeNow));
        SettingsHelper.setVisible(leafImage, nextAlarmPending);
    }

    private void scheduleDelayedAction(int delay){
        // Removing the pending runnable first keeps only one queued, so each call pushes the
        // action further out.
        uiHandler.removeCallbacks(showUiRunnable);
        uiHandler.postDelayed(showUiRunnable, delay);
    }

    private Bundle buildTimerBundle(AlarmConfig alarmConfig) {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", alarmConfig.duration);
        //add light curve
        bundle.putString("lightActive", String.valueOf(alarmConfig.lightActive));
        if (alarmConfig.lightActive) {
            bundle.putInt("lightStartMinutes", alarmConfig.lightStartMinutes);
            bundle.putInt("lightEndMinutes", alarmConfig.lightEndMinutes);
            // Fractions are sent as whole percentages, so 0.35 becomes 35. The active flags are
            // sent as the strings "true" or "false", and the curve keys are present only when that
            // curve is active.
            bundle.putInt("lightStartAlpha", Math.round(alarmConfig.lightStartAlpha * 100));
            bundle.putInt("lightFinalAlpha", Math.round(alarmConfig.lightFinalAlpha * 100));
        }
        //add sound curve
        bundle.putString("soundActive", String.valueOf(alarmConfig.soundActive));
        if (alarmConfig.soundActive) {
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

    private void setOverlayAlpha(float v) {
        decorView.setAlpha( v);
        // The slider frame never fades below sliderMinAlpha, even when the overlay is fully
        // transparent.
        mainFrameSeekBar.setAlpha( Math.max( v, appSettings.sliderMinAlpha));
    }

    private int computeSliderPosition(AlarmConfig alarmConfig) {
        // Whole seconds divided by 6 give tenths of a minute, which is why the start and end
        // minutes below are multiplied by 10 to share that unit. The result comes from lerpInt
        // over the 14 to 39 range.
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

    private PhaseSetting computeLightState () {
        PhaseSetting currentPhase = new PhaseSetting();
        // 39 marks full night. It holds whenever sun phases are off, the day does not apply, or
        // the time is outside the twilight windows below.
        currentPhase.offset = 39;
        currentPhase.phase = PhaseSetting.Phase.Night;
        if (appSettings.extraSettings.sunPhaseEnabled) {
            //calculate if actual time is within the actual sun phase
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            if (appSettings.extraSettings.appliesToDay(day)) {
                double timeZoneOffset = (double) TimeUnit.MILLISECONDS.toHours(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                double sunriseTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.location.latitude, appSettings.extraSettings.location.longitude, true, SettingsHelper.zeroAngleRad) + timeZoneOffset;
                double goldenHourStartTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.location.latitude, appSettings.extraSettings.location.longitude, true, SettingsHelper.civilTwilightRad) + timeZoneOffset;
                double sunsetTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.location.latitude, appSettings.extraSettings.location.longitude, false, SettingsHelper.zeroAngleRad) + timeZoneOffset;
                double goldenHourEndTime = SettingsHelper.calculateSunTime(day, appSettings.extraSettings.location.latitude, appSettings.extraSettings.location.longitude, false, SettingsHelper.civilTwilightRad) + timeZoneOffset;
                double currentTime = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0;
                // Between civil twilight and sunrise the offset moves from 39 toward 0. After
                // sunset it moves from 0 back toward 39, and it is exactly 0 through daylight.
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


    private void handleScreenTouch() {
        // Outside active modes a touch toggles the icon frame. Hiding it in night clock mode also
        // ends the soft light or alarm mode if those are on.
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

        // A pending auto-hide is cancelled so it cannot undo the light change this touch makes.
        hideHandler.removeCallbacks(hideRunnable);

        switch (mode) {
            case WAKEUP:
                // The light is toggled only when snoozing is impossible or touch is not a snooze
                // trigger, so one touch does not both snooze and toggle.
                if (!canSnooze() || !appSettings.snoozeBy.contains("screen_touch"))
                    setQuickLight(!snoozeActive, false, true);
                handleSettingChange("screen_touch");
                break;
            case SNOOZE:
                handleSettingChange("screen_touch");
                break;
            case POWER_NAP:
            case SLEEP_TIMER:
                if (snoozeActive || needsBrightnessUpdate())
                    setQuickLight(!snoozeActive, false, true);
                handleSettingChange("screen_touch");
                break;
        }
        updateFromSettings(false, false, false);
    }

    private void stopScheduler() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        contentReady = false;
        // Cancels the pending runnable that shows the action bar. The system UI is hidden 300 ms
        // later.
        uiHandler.removeCallbacks(actionBarHideRunnable);
        uiHandler.postDelayed(hideUiRunnable, 300);
    }

    private void logSleepTimerOver(){
        long elapsedDuration = System.currentTimeMillis() - lastTapMillis;
        long elapsedDurationMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedDuration);
        // Whole minutes are truncated, so 5 min 59 s counts as 5 and is not logged.
        if (elapsedDurationMinutes > 5) {
            analytics.logEvent("my_sleep_timer_over2", buildTimerBundle(appSettings.sleepTimerSound));
        }
    }

    private void checkSleepTimerState() {
        long currentTime = System.currentTimeMillis();
        int currentStep = (int) (currentTime - lastTapMillis) / 1000;
        boolean callStopFall = false;
        int currentSixSeconds = currentStep / 6;
        int minutes = currentStep / 60;
        // For an end action other than the three handled, nothing runs after the end time, not
        // even a schedule step.
        if (currentTime >= alarmState.wakeUpTime) {
            if (appSettings.sleepTimerEndAction.equals("displayOff")) {
                // sleepTimerActive guards the one-time end handling, so logging and stopping
                // happen once. Schedule steps keep being applied on later calls.
                if (!sleepTimerActive) {
                        logSleepTimerOver();
                        // With the light curve active and the screen on, the timer is not stopped
                        // yet. It waits for the display to go off.
                        if (appSettings.sleepTimerSound.lightActive && SettingsHelper.isScreenInteractive(powerManager)) {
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
            } else if (appSettings.sleepTimerEndAction.equals("nightMode")) {
                logSleepTimerOver();
                logDebug( "", "switching to night mode");
                // The sleep timer is stopped before the night clock starts.
                stopSleepTimer();
                startNightClock();
                callStopFall = true;
            } else if (appSettings.sleepTimerEndAction.equals("returnMain")) {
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

    public enum Mode
    {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }

    final String lastAction;
}
