package app.wakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;

import app.alarms.AlarmList;
import app.settings.BaseThemedActivity;
import app.settings.PhaseSetting;
import app.settings.SettingsHelper;
import app.prefs.AppSettings;
import app.system.BrightnessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity {
    public enum Mode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP,

    }
    /**
     * mode and the flags below are static, so every instance of this activity shares them.
     */
    public static Mode mode = Mode.IDLE;
    public static boolean alarmModeActive = false;
    public static boolean bigClockEnabled;

    private final Handler uiHandler = new Handler();
    private final Handler delayHandler = new Handler();
    boolean isLightSensorEnabled;
    private final Runnable clearIconRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Clears the flag on the handler's thread; the view update itself is posted to the UI
            // thread.
            iconFrameVisible = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotifyFrames();
                }
            });


        }
    };

    float mainFrameAlpha, brightness2, brightnessLevel2;
    float brightnessVelocity;
    float alphaStep;
    float dragScale;
    float savedMainFrameAlpha;
    float sunAlpha = 1.0F;
    int quickSleepState;
    long elapsedMillis, lastSaveMillis, lastFrameTime, elapsedMinutes;
    long lastAlarmMillis;
    long lastTapMillis;
    AppSettings appSettings;
    private ImageView lockImage, brightnessImage, auxIcon, iconView, snoozeButton, birdImage,
            blinkIcon, moonImage, moonView, dayImage, cloudTopImage, leafTopImage, sunImage, alarmIconImage;
    private Button actionButton;
    private BreathCircle breathCircle;
    private View bottomBar, dateLayout, alarmRow, scrollView, contentView3;
    private TextView timeText, dateText, messageText, alarmText, nextAlarmText, durationText, countdownText, clockLabel;
    ImageViewWithDrawEvent circleView;
    View decorView;
    View controlView;
    View backgroundFrame;
    View centerView;
    Bitmap backgroundBitmap;
    int brightnessSet;

    boolean alarmDisplayed;
    boolean alarmRinging;
    boolean breatheIn;
    boolean controlCharging;
    boolean alarmTriggered;
    boolean batteryLow;
    boolean lowBatteryWarning;
    boolean snoozeActive = false;
    boolean fadeOutActive = false;
    boolean alarmFired = false;
    boolean pendingSnooze = false;
    int tapCount = 0;
    int snoozeCount;
    int breathCounter;
    int displayRotation;
    private final SensorEventListener sensorListener;
    boolean dismissed;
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
    boolean iconFrameVisible;
    boolean iconsShown;
    final int audioRequestCode;
    final int locationRequestCode;
    boolean resumed;
    int resumeCount;

    protected void updateFromSettings(boolean nextAlarmEvenIfNotMissed, boolean missedAlarm, boolean skipToast) {
        logDebug("", "updateFromSettings nextAlarmEvenIfNotMissed: " + nextAlarmEvenIfNotMissed + " missedAlarm: " + missedAlarm + describeScheduler());
        // Reschedules alarms before the UI is rebuilt, so the UI reads alarmState after the
        // update.
        SettingsHelper.updateAlarmSchedule(appContext, nextAlarmEvenIfNotMissed, missedAlarm, alarmManager, appSettings, alarmState, skipToast, false);
        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(appContext).edit();
        // Persists iconFrameVisible so it is available on the next launch.
        editor.putBoolean("iconFrameVisible", iconFrameVisible);
        editor.apply();
        // Builds the clock pattern. In 24-hour format with seconds this gives "HH:mm:ss"; in
        // 12-hour format without seconds, "h:mm a".
        String dateFormat = appSettings.use24HourFormat ? "HH" : "h";
        dateFormat += ":mm";
        if (getCurrentSettings().showSeconds) {
            dateFormat += ":ss";
        }
        if (!appSettings.use24HourFormat) {
            dateFormat += " a";
        }
        timeFormat3 = new SimpleDateFormat(dateFormat);
        // Date flags always abbreviate and omit the year. The weekday and date settings each OR an
        // extra bit onto this base.
        fadeStep = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR;
        if (getCurrentSettings().showDayOfWeek) {
            fadeStep |= 2;
        }
        if (getCurrentSettings().showDate) {
            fadeStep |= 16;
        }
        updateBrightness();
        controlActivated = true;
        // View changes are posted to the UI thread, so this method may be called from another
        // thread. updateClockViews posts its own runnable after this one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float[] colors = new float[]{0.0F, 0.0F, 0.0F};
                boolean isNightClock=mode==Mode.NIGHT_CLOCK;
                if(isNightClock){
                    colors[2] = 1.0F;
                }

                SettingsHelper.setVisible(contentView3,isNightClock&&appSettings.extraSettings.showInNightClock);
                boolean noAnimation=shouldUseSensor();
                if(bigClockEnabled) {
                    SettingsHelper.setImageForSound(appContext, sunImage, "lightoff",noAnimation);
                }else {
                    SettingsHelper.setImageForSound(appContext, sunImage, "lighton",noAnimation);
                }

                String alarmIcon;
                if (SettingsHelper.isGooglePlayBuild()) {
                    alarmIcon="download";
                }else {
                    if (alarmModeActive) alarmIcon="flashoff";
                    else alarmIcon = "flashon";
                }
                SettingsHelper.setImageForSound(appContext, alarmIconImage, alarmIcon,noAnimation);

                if(isNightClock){
                    SettingsHelper.setImageForSound(appContext, moonView, "moonoff",noAnimation);
                }else{
                    SettingsHelper.setImageForSound(appContext, moonView, "moonon",noAnimation);
                }
                long timeStamp=System.currentTimeMillis();
                updateNavigationButtons(timeStamp);
                SettingsHelper.setImageForSound(appContext, birdImage, "countdowns",noAnimation);
                SettingsHelper.setImageForSound(appContext, leafTopImage, "timer",noAnimation);
                SettingsHelper.setImageForSound(appContext, dayImage, "mask",noAnimation);

                SettingsHelper.setImageForSound(appContext, snoozeButton, "workout",noAnimation);

                String moonIcon="alarm_clock";
                if(SettingsHelper.isGooglePlayBuild()&&(!SettingsHelper.isAlternateStore())) {
                    moonIcon = "settings";
                }
                SettingsHelper.setImageForSound(appContext, moonImage, moonIcon,noAnimation);


                SettingsHelper.setImageForSound(appContext, cloudTopImage, "cloud",noAnimation);


                SettingsHelper.setTintedImage(appContext, iconView, R.drawable.alarm, appSettings.tutorialSettings.textColor);

                // The alarm icon's visibility is set from the build type only when no flash camera
                // id is configured; otherwise it is left as it is.
                if (appSettings.flashCameraId.isEmpty()) {
                    SettingsHelper.setVisible(alarmIconImage, SettingsHelper.isGooglePlayBuild());
                }
                SettingsHelper.setVisibleOrGone(alarmRow, isAlarmActive());
                SettingsHelper.setVisibleOrGone(bottomBar, isNightClockDue(timeStamp) || isRepeatAlarmDue());
                SettingsHelper.setVisibleOrGone(dateLayout, !shouldKeepScreenOn() || hasPendingAlarm());
                SettingsHelper.setVisibleOrGone(scrollView, isAlarmInterruptible());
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
                if(shouldKeepScreenOn()) {
                    SettingsHelper.setVisible(blinkIcon,false);
                }
                SettingsHelper.setVisible(actionButton,isPowerNapActive()&&(!SettingsHelper.isGooglePlayBuild()));
                SettingsHelper.setVisible(lockImage,false);

                // quickSleepState 1 shows the breathing circle and the "off" icon. State 2 hides
                // the aux icon and uses the meditation_n lock image.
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

                controlView.setAlpha(appSettings.tutorialSettings.controlsAlpha);
                backgroundFrame.setAlpha(appSettings.tutorialSettings.controlsAlpha);

            }
        });
        updateClockViews();

    }

    public void refreshIfDue(long currentTime, boolean force) {
        long delta = currentTime - lastCheckTime;
        // Battery state is re-read at most every 4 minutes unless forced. toMinutes truncates, so
        // a delta of 3 min 59 s gives 3 and is skipped. lastCheckTime starts at 0, so the first
        // call with a wall-clock time always refreshes.
        if (TimeUnit.MILLISECONDS.toMinutes(delta) >= 4 || force) {
            batteryLow=isBatteryLow();
            lastCheckTime = currentTime;
        }
    }

    public void clearPendingFlags() {
        fadeOutActive = false;
        pendingSnooze = false;
        snoozeActive = false;
        alarmFired = false;
    }

    protected void stopScheduler() {
        // cancel(false) lets a run already in progress finish. The future is not cleared, so
        // describeScheduler still reports it as present, with isDone true.
        if (scheduledFuture != null && (!scheduledFuture.isDone())) {
            scheduledFuture.cancel(false);
        }
        logDebug("scheduler", "scheduler stop requested");
    }

    DisplayState clockState;
    long nightClockStart;
    public void releaseWakeAndScreen(boolean restoreUiVisibility) {
        logDebug("wakeTag", "clearWakeupDeviceAndScreen: wakeIsHeld:" +wakeLock.isHeld());
        // release() on a wake lock that isn't held throws, so it is only released while held.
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
                // From API 27 the Activity setters are used; older versions use the equivalent
                // window flags. Show-when-locked stays set in active modes and in night clock, so
                // the screen keeps showing over the keyguard.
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

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    AlarmManagement alarmManager;
    PhaseSetting dataStore;
    AlarmList flashLight;
    BrightnessController brightnessController;

    void stopPlayback() {
        // Brightness control is released only if this controller currently holds it.
        if(brightnessController.isControlled()) {
            brightnessController.uncontrolBrightness();
        }
    }

    /**
     * A negative savedMainFrameAlpha means nothing is saved. A restore consumes the saved value by
     * setting it back to -1, so a second call restores nothing.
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

    Context appContext;

    ScheduledExecutorService scheduler;

    ScheduledFuture scheduledFuture;
    long lastCheckTime;

    PhaseSetting currentLight;

    public void resizeMainFrame(float factor) {
        // Width and height both come from the same factor. Repositioning follows because the
        // frame's size changed.
        ViewGroup.LayoutParams params = centerView.getLayoutParams();
        params.width = computeDragWidth(factor);
        params.height = computeDragHeight(factor);
        centerView.setLayoutParams(params);
        updateViewPosition(true,true);
    }

    public void postDelayedRefresh() {
        // Any pending hide is cancelled first. Icons are then hidden 5 s later only outside active
        // mode, while the icon frame is visible and autoHideButtons is on.
        cancelHide();
        if (!isActiveMode()) {
            if (iconFrameVisible) {
                if (appSettings.autoHideButtons) {
                    uiHandler.postDelayed(clearIconRunnable, 5000L);
                }

            }
        }
    }
    public void applyIconAndColor() {

        circleView.setImageBitmap(backgroundBitmap);
        messageText.setTextColor(brightnessSet);
        clockLabel.setTextColor(brightnessSet);
    }
   void scheduleSnooze() {

        System.currentTimeMillis();
        long target=computeSnoozeEnd();
        // The snooze alarm uses request code 32002. The same code is stored under "snoozeAlarm" so
        // it can be found from preferences later.
        alarmManager.setAlarm(appContext, 32002, target);
       String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(target);

       logDebug("snooze","schedule: " + target + " " + sdf);

        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(appContext).edit();
        editor.putInt("snoozeAlarm", 32002);
        editor.apply();

    }


    boolean[] dayEnabled;
    int[] ambientSamples;
    /**
     * Every label string is reset to "" first, so a section whose condition is false shows empty
     * text. The strings are built here, and the views are only touched inside the UI-thread
     * runnable.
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
            long nextAlarmTime=alarmState.alarmTime;
            // Once the snooze has expired, the next-alarm label shows the snooze end instead of
            // alarmTime. The alarm info text is blanked.
            if (isSnoozeExpired(timeStamp)) {
                nextAlarmTime=computeSnoozeEnd();
            }
            nextAlarmLabelText += SettingsHelper.formatDateTime(appContext, nextAlarmTime, appSettings);
        }


        if(isAlarmInterruptible()) {
            alarmInfoText = SettingsHelper.describeTimestamp(appContext,alarmState.wakeupAlarm);
            if (isSnoozeExpired(timeStamp)) {
                alarmInfoText = "";
            }
        }
        if (isNightClockDue(timeStamp)) {
            long skipTime=appSettings.skipTimeStamp;
            // A skip time that is not in the future falls back to the fade start time.
            if(skipTime<=timeStamp){
                skipTime=getFadeStartTime();
            }
            skipUntilText = SettingsHelper.formatDateTime(appContext, skipTime, appSettings);
        }
        if (isRepeatAlarmDue()) {
            long timeUntil= alarmState.alarmTime- timeStamp;
            countdownString =formatRemainingTime(timeUntil);
        }

        if (isPowerNapReady()) {
            long nextTargetTime = alarmState.napEndTime - timeStamp;
            // A negative remaining nap time leaves the label empty rather than formatting a
            // negative duration.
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
                    setOverlayAlpha(brightness2);
                    autoStart=false;
                }
                if(dimmed) {
                    circleView.setAlpha(brightnessVelocity);
                    dimmed=false;
                }
                if(canDimScreen()) {


                    Configuration configuration = getResources().getConfiguration();
                    // Resize only when the size computed from clockScale differs from the laid-out
                    // size. The shift offsets are reset to 0 so the resized frame starts from the
                    // base position.
                    if(computeDragWidth(appSettings.extraSettings.clockScale)!=centerView.getWidth()||computeDragHeight(appSettings.extraSettings.clockScale)!=centerView.getHeight()) {
                        if(appSettings.extraSettings.twoLines){
                            setTextMaxLines(2);
                        }else{
                            setTextMaxLines(1);
                        }
                        resizeMainFrame(appSettings.extraSettings.clockScale);
                        ambientSamples[0]=0;
                        ambientSamples[1]=0;
                    }
                    if (appSettings.extraSettings.shiftPosition) {
                        // The clock is shifted at most once per second. In landscape the
                        // horizontal axis is stepped first, otherwise the vertical one. The other
                        // axis is stepped only when that axis's dayEnabled flag changed during the
                        // first step.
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
                    if (appSettings.extraSettings.blinkSeparator&&(!controlCharging)) {
                        // Toggles the separator about once per second. The 990 ms threshold lets a
                        // tick that arrives up to 10 ms early still toggle.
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

                if (mode == Mode.SNOOZE) {
                    String snoozeMessage;

                    // A null or empty snoozeText is shown as "". With no alarm state, this is
                    // logged, and the error dialog appears only when canWriteSystemSettings is
                    // true.
                    if (alarmState!=null&&null!=alarmState.wakeupAlarm) {
                        String snoozeText =alarmState.wakeupAlarm.snoozeText;
                        if(snoozeText==null||snoozeText.isEmpty()){
                            snoozeText="";
                        }else{
                            snoozeText=alarmState.wakeupAlarm.snoozeText;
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
                    if (alarmState!=null&&null!=alarmState.wakeupAlarm) {
                        // The low-battery notice takes precedence over any alarm text.
                        if(lowBatteryWarning) {
                            SettingsHelper.setTextIfChanged( messageText,getString(R.string.battery_to_low_notify));
                        }else{
                            String overTimeMessage;
                            // After alarmTime has passed, a non-empty overTimeText replaces the
                            // normal alarm text. A null alarmText is shown as "".
                            if (timeStamp> alarmState.alarmTime && (overTimeMessage = alarmState.wakeupAlarm.overTimeText) != null && !overTimeMessage.isEmpty()) {
                                SettingsHelper.setTextIfChanged( messageText, alarmState.wakeupAlarm.overTimeText);
                            } else {
                                String wakeupText = alarmState.wakeupAlarm.alarmText;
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
                }else if(mode==Mode.POWER_NAP&& appSettings.powerNapSound.showTitle&& TimeUnit.MILLISECONDS.toSeconds(timeStamp- lastTapMillis)<20) {
                    SettingsHelper.setTextIfChanged( messageText, "\n"+getString(R.string.power_nap));
                }
                else if(mode==Mode.SLEEP_TIMER&& appSettings.sleepTimerSound.showTitle&& TimeUnit.MILLISECONDS.toSeconds(timeStamp- lastTapMillis)<20) {
                    SettingsHelper.setTextIfChanged( messageText, "\n"+getString(R.string.sleep_timer));
                }
                else {
                    SettingsHelper.setTextIfChanged( messageText, "");
                }
                // elapsedMinutes holds the timestamp of the previous update, so navigation buttons
                // refresh once, on the first update after skipTimeStamp is crossed. For example,
                // with a skip at 10:00:00.000, a previous update at 09:59:59.500 and this one at
                // 10:00:00.500, it refreshes; the next update does not.
                if(timeStamp>appSettings.skipTimeStamp&&elapsedMinutes<=appSettings.skipTimeStamp) {
                    updateNavigationButtons(timeStamp);
                }
                elapsedMinutes =timeStamp;
            }
        });
    }

    boolean autoStart;
    boolean dimmed;
    boolean dimChanging;
    boolean controlActivated;
    int fadeStep;

    String timeLabelText;
    String dateLabelText;
    String nextAlarmLabelText;
    String alarmInfoText;
    String skipUntilText;
    String countdownString;
    String powerNapLabelText;
    AlarmState alarmState = new AlarmState();

    SimpleDateFormat timeFormat3;

    String describeScheduler() {
        // Example output: " scheduledFuture: true scheduledFuture.isDone false".
        String scheduleInfo=" scheduledFuture: "+String.valueOf(scheduledFuture!=null);
        if(scheduledFuture!=null){
            scheduleInfo+=" scheduledFuture.isDone "+scheduledFuture.isDone();
        }
        return scheduleInfo;
    }

}
