package app.wakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alarms.AlarmList;
import app.config.AlarmConfig;
import app.core.Action;
import app.core.AppLog;
import app.prefs.AppSettings;
import app.settings.BaseThemedActivity;
import app.settings.SettingsHelper;
import app.system.BrightnessController;
import app.system.SoundManager;
import app.system.VibratorCompat;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Locale;

public class WakeupActivity extends BaseThemedActivity

{

    public enum Mode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP}

    /**
     * Static, so the mode is shared by all instances and survives recreation of the activity
     * within the process.
     */
    public static Mode mode = Mode.IDLE;

    boolean dismissed;
    boolean alarmRinging;
    boolean pendingStart;
    boolean sleepTimerRunning;
    boolean alarmDisplayed;
    int quickSleepState;
    long lastSaveMillis;
    int currentSoundIndex;
    private boolean contentReady;


    //alarms
    AlarmState alarmState = new AlarmState();
    WakeupAlarm alarmSettings;
    Context appContext;
    private float sensorMaxAccel;
    private float currentAcceleration;
    private float currentLevel;
    AppSettings appSettings;


    /**
     * Created during construction, so these handlers post to the main thread's looper.
     */
    private final Handler uiHandler = new Handler();
    private final Handler delayHandler = new Handler();
    AlarmManagement alarmManager;
    private SensorManager sensorManager;
    AlarmList flashLight;
    private final SensorEventListener sensorListener;

    boolean quickSleepShown = false;

    VibratorCompat alarmHelper;
    Bitmap backgroundBitmap;
    int sunColor;

    //utilities
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    SoundManager soundManager;
    BrightnessController brightnessController;
    public FirebaseAnalytics analytics;
    final int levelLow;
    final int stepInterval;
    final int stepCount;
    final int alarmRequestCode;
    long breathPhaseStart;
    boolean dragging = false;
    float breathPhase;
    int breathPercentBase;
    float breathPerSecond;
    boolean breatheIn;
    int breathCounter;
    int currentStage;
    int brightnessLevel;
    boolean charging;

    float alphaStep;
    float brightnessLevel2;
    float fadeTarget;
    float fadeStep;

    // Schedule representation
    int selectedDay = 0;

    //animation
    boolean nightClockChanging;

    //night clock
    int alarmHour;
    boolean nightClockArmed = false;

    boolean pendingSnooze = false;

    //night:
    int brightnessSetting;

    boolean meditationActive = false;
    boolean sleepTimerActive = false;
    boolean quickSleepPending;
    boolean meditationPending;
    boolean screenOff;

    DateFormat timeFormat;
    String notifyMessage;
    String nextAlarmLabel;
    String remainingLabel;

    //attributes from layout
    private TextView timeText;
    private TextView nextAlarmText;
    private TextView startMinutes;
    private TextView timeLeftNextAlarm;
    private TextView fallRemainingTime;
    private TextView dateText;

    private ImageView alarm;
    private ImageView weather;
    private ImageView lightBulb;
    private ImageView flashLight2;
    private ImageView sleepTimer;
    private ImageView nightClock;
    private ImageView workOut;
    private Button snoozeButton;
    private ImageView meditation;
    private ImageView quickSleep;
    private ImageView settingsButton;
    private ImageView plug;

    private View countDownTimerFrame;
    private View nextAlarmFrame;

    private View startMinutesFrame;

    private View dateFrame;
    private ImageView backWard;
    private ImageView forward;
    private ImageView skip;
    private ImageView countDowns;

    private ImageView mask;
    ImageViewWithDrawEvent circleView;
    private TextView messageText;
    private TextView durationText;
    private BreathCircle breathCircle;
    View controlView;

    private SeekBar unlockSeekBar;
    View frameView;
    boolean moveViewEnabled;
    View contentView2;
    View notifyFrame2;

    private View exteriorWindow;

    //layout related
    View backgroundFrame;
    View decorView;
    View centerView;
    View contentView;
    View mainFrameSeekBar;
    DisplayMetrics displayMetrics;
    float textScale;
    boolean iconFrameVisible;

    BroadcastReceiver screenReceiver;
    BroadcastReceiver powerReceiver;
    BroadcastReceiver screenReceiver2;

    public boolean alarmFired = false;

    boolean nightClockChanged;
    boolean restoreBrightness;
    int[] ambientSamples;

    public void startPowerNap() {
        logDebug("", "startPowerNap ");
        analytics.logEvent("my_power_nap", null);
        resetActiveMode(false);
        mode = Mode.POWER_NAP;
        dragging = false;
        lastTapMillis = System.currentTimeMillis();
        alarmState.endTime = roundUpToMinute(lastTapMillis, appSettings.powerNap.minutes);
        // The max keeps the alarm no earlier than the value computed for zero minutes, even if
        // getExtraMinutes makes the sum negative.
        alarmState.alarmTime = Math.max(roundUpToMinute(lastTapMillis, 0), roundUpToMinute(lastTapMillis, appSettings.powerNap.minutes + appSettings.powerNapRing.getExtraMinutes()));

        appSettings.powerNapRing.active = true;
        nightClockArmed = true;
        meditationActive = true;
        alarmDisplayed = true;
        // A locked feature shows a lock icon on the snooze button. An unlocked one shows the
        // button without icons.
        if (appSettings.isUnlocked(appSettings.powerNapUnlock.featureKey, SettingsHelper.getAppPreferences(appContext))) {
            SettingsHelper.clearButtonIcons(snoozeButton);
        } else
            SettingsHelper.setButtonIcon(appContext, snoozeButton, R.drawable.lock, 126, 75, displayMetrics);
        startSavedMode();
        updateFromSettings(true, false, false);


        showAlarmMode(appSettings.powerNap.title, false, appSettings.powerNap.lightEnabled);
    }

    long lastTapMillis;

    public void startSleepTimer() {
        logDebug("", "startSleepTimer ");
        analytics.logEvent("my_sleep_timer", null);
        resetActiveMode(false);
        mode = Mode.SLEEP_TIMER;
        dragging = false;
        lastTapMillis = System.currentTimeMillis();
        alarmState.endTime = roundUpToMinute(lastTapMillis, appSettings.sleepTimer.minutes);

        sleepTimerActive = false;
        nightClockArmed = true;
        meditationActive = true;
        alarmDisplayed = true;
        startSavedMode();
        if (appSettings.isUnlocked(appSettings.sleepTimerUnlock.featureKey, SettingsHelper.getAppPreferences(appContext)))
            SettingsHelper.clearButtonIcons(snoozeButton);
        else
            SettingsHelper.setButtonIcon(appContext, snoozeButton, R.drawable.lock, 126, 75, displayMetrics);

        showAlarmMode(appSettings.sleepTimer.title, false, appSettings.sleepTimer.lightEnabled);
        SettingsHelper.notifyWidgets(appContext);
    }

    private void cleanUp() {
        soundManager.pausePlayback();

        // Releasing a wake lock that is not held throws, so release is guarded.
        if (wakeLock.isHeld()) {
            Log.d("wakeTag", "wake.release");
            wakeLock.release();
        }


        stopScheduler();

        // unregisterReceiver throws for a receiver that was never registered. This must stay
        // paired with the three registrations in setupScreen.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(screenReceiver2);
    }

    private void setupScreen(Bundle savedState) {

        if (savedState != null) {

            alarmSettings = (WakeupAlarm) savedState.getSerializable("wakeupShowAlarmSettings");
            // Restored before settings are loaded, so later setup sees the saved alarm and layout
            // flags.
            alarmState.startedOnTime = savedState.getBoolean("startedOnTime", false);
            iconFrameVisible = savedState.getBoolean("iconFrameVisible", iconFrameVisible);
        }

        appContext = this;

        logDebug("Lifecycle", "onCreate: savedInstanceState:" + (savedState != null));
        setContentView(R.layout.activity_fullscreen);
        SettingsHelper.runMigrations(appContext);
        SettingsHelper.recordVersionInfo(appContext, SettingsHelper.getAppPreferences(appContext));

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

        registerReceiver(screenReceiver2, screenStateFilter2);

        appSettings = new AppSettings(this);
        // The sound name array needs at least two entries: index 1 is the default for wake-up and
        // power nap, and index 0 for the sleep timer.
        appSettings.wakeupAlarm.natureSound.defaultTitle = getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];
        appSettings.sleepTimer.sound.defaultTitle = getResources().getStringArray(R.array.soundNaturalSleepEntries)[0];
        appSettings.powerNap.sound.defaultTitle = getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];

        contentReady = true;


        timeText = (TextView) findViewById(R.id.time);
        dateText = (TextView) findViewById(R.id.date);
        nextAlarmText = (TextView) findViewById(R.id.nextAlarmText);
        startMinutes = (TextView) findViewById(R.id.startMinutes);
        lightBulb = (ImageView) findViewById(R.id.lightBulb);

        workOut = (ImageView) findViewById(R.id.workout);

        settingsButton = (ImageView) findViewById(R.id.settings);
        flashLight2 = (ImageView) findViewById(R.id.flashLight);
        weather = (ImageView) findViewById(R.id.weather);
        alarm = (ImageView) findViewById(R.id.alarm);
        messageText = (TextView) findViewById(R.id.notifyText);
        circleView = (ImageViewWithDrawEvent) findViewById(R.id.sun);
        decorView = findViewById(R.id.mainFrame);
        contentView = findViewById(R.id.infoFrame);
        centerView = findViewById(R.id.clockInfoFrame);
        backgroundFrame = findViewById(R.id.iconBottomFrame);
        controlView = findViewById(R.id.iconTopFrame);
        contentView2 = findViewById(R.id.notifyFrame);
        notifyFrame2 = findViewById(R.id.notifyFrame2);
        skip = (ImageView) findViewById(R.id.skip);
        forward = (ImageView) findViewById(R.id.forward);
        backWard = (ImageView) findViewById(R.id.backward);
        countDowns = (ImageView) findViewById(R.id.countdowns);
        nightClock = (ImageView) findViewById(R.id.nightClock);
        sleepTimer = (ImageView) findViewById(R.id.sleepTimer);
        mask = (ImageView) findViewById(R.id.mask);
        plug = (ImageView) findViewById(R.id.plug);
        timeLeftNextAlarm = (TextView) findViewById(R.id.timeLeftNextAlarm);
        fallRemainingTime = (TextView) findViewById(R.id.fallRemainingTime);
        snoozeButton = (Button) findViewById(R.id.plusFiveMinutes);
        meditation = (ImageView) findViewById(R.id.meditation);
        quickSleep = (ImageView) findViewById(R.id.quicksleep);
        nextAlarmFrame = findViewById(R.id.nextLayout);
        countDownTimerFrame = findViewById(R.id.remainingAndSkippedLayout);
        dateFrame = findViewById(R.id.dateLayout);
        startMinutesFrame = findViewById(R.id.startMinutesLayout);
        unlockSeekBar = (SeekBar) findViewById(R.id.unlockSeekBar);
        frameView = findViewById(R.id.infoFrameSeekBar);
        mainFrameSeekBar = findViewById(R.id.mainFrameSeekBar);
        durationText = (TextView) findViewById(R.id.skippedTime);
        durationText.setPaintFlags(durationText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        breathCircle = (BreathCircle) findViewById(R.id.quick_sleep_circle);
        exteriorWindow = findViewById(R.id.exteriorWindow);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        SettingsHelper.scaleViewLayout(decorView, SettingsHelper.getScaleFactor(displayMetrics));
        SettingsHelper.scaleViewLayout(mainFrameSeekBar, SettingsHelper.getScaleFactor(displayMetrics));

        circleView.drawListener = new Action() {
            @Override
            public void run() {
                // nightClockChanging stays set until the sun view has actually redrawn.
                nightClockChanging = false;
            }
        };

        setSliderVisible(false);

        unlockSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // only accept a full slide that passed through the middle of the bar
                if (progress > 1 && progress < 70)
                    moveViewEnabled = true;
                // A jump to 70 or beyond without first passing through 2..69 snaps the bar back. A
                // tap near the far end therefore cannot unlock.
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
                // Only a release at 90 or more after a proper slide triggers the change. The flag
                // is left set on success because onStartTrackingTouch clears it before the next
                // slide.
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
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, instead of only
        // keeping it on.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.gallatra.weatherproof:my_wakelock_tag");

        alarmHelper = VibratorCompat.fromContext(appContext);
        SharedPreferences sharedPref = SettingsHelper.getAppPreferences(appContext);

        resetToIdle();
        applyTextScale();
        reloadAlarmManagement();

        AppLog.shared.log("", "oncreate fullscreenSettings mAlarmSettings:" +
                (alarmState.alarmSettings != null) + " mAlarmSettingsIndex: " +
                alarmState.alarmSettingsIndex + " powerNapAlarm:" + alarmState.powerNapAlarm);


        SettingsHelper.getOrInitTimestamp(sharedPref, "firstStart");
        SettingsHelper.getOrInitTimestamp(sharedPref, "OfirstStart");

        soundManager = new SoundManager(this);
        updateNotifyFrames();
        postDelayedRefresh();


        SettingsHelper.setVisible(breathCircle, false);
        flashLight = AlarmList.load(appContext);
        // The first stored alarm becomes the default. With none stored, the flashlight icon
        // appears only in the restricted edition.
        if (flashLight.entries.size() > 0)
            appSettings.defaultAlarm = flashLight.entries.get(0).id;
        else
            SettingsHelper.setVisible(flashLight2, SettingsHelper.isRestrictedEdition());
        // Brightness is read only when the app controls it. Otherwise brightnessSetting keeps its
        // default of 0.
        if (appSettings.controlBrightness)
            brightnessSetting = brightnessController.readBrightness();
        setOverlayAlpha(appSettings.background.overlayAlpha);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        analytics = mFirebaseAnalytics;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Both values start at standard gravity, the magnitude a device at rest reports.
        sensorMaxAccel = 10.0f;
        currentLevel = currentAcceleration = SensorManager.GRAVITY_EARTH;
        setControlsAlpha(brightnessLevel2 = (alphaStep));


        long now = System.currentTimeMillis();

        // Are we charging / charged?
        Intent batteryStatus = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing status reads as -1 and counts as not charging. A full battery still counts,
        // since the device is on power.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        updateFromSettings(false, SettingsHelper.hasElapsedSince(now, alarmState), false);

        if (getIntent().getBooleanExtra("AlarmManStart", false)) {
            logDebug("Lifecycle", "onCreate: AlarmManStart");
            // Clears the flag on this intent so later reads in this instance no longer see an
            // alarm start.
            getIntent().putExtra("AlarmManStart", false);
        }

        // Reset before loadSunImage, which builds the hourly image name and the sun color from it.
        alarmHour = 0;
        loadSunImage();
        applyIconAndColor();
        SettingsHelper.runCallback(this, this, sharedPref, appSettings, new SettingsRunnable(this, sharedPref));

        SettingsHelper.setVisible(sleepTimer, !SettingsHelper.isRestrictedEdition());
        SettingsHelper.setVisible(nightClock, !SettingsHelper.isRestrictedEdition());
        SettingsHelper.setVisible(mask, !SettingsHelper.isRestrictedEdition());
        SettingsHelper.setVisible(weather, !SettingsHelper.isRestrictedEdition());
        SettingsHelper.setVisible(lightBulb, !SettingsHelper.isRestrictedEdition());
        SettingsHelper.setVisible(countDowns, !SettingsHelper.isRestrictedEdition());
        SettingsHelper.setVisible(workOut, !SettingsHelper.isRestrictedEdition());

        resizeMainFrame(0);

        SettingsHelper.migrateDynamicFeatures(appContext, alarmManager, alarmState, appSettings, false, false);

    }

    private void applyScheduleStep(AlarmConfig config, int rawChange, int second, long millis) {

        if (config.lightEnabled) {
            updateBrightness(rawChange, second, config.lightStart * 10, config.lightStart,
                    remainingMinutes(config.lightStart, config.lightDuration)
                    , config.lightFrom,
                    0,
                    config.lightTo, 0, false, "",
                    false, false, 0, 0);
        }

        // The alarm sound starts at most once per run. alarmFired stays set until the quick sleep
        // stage logic clears it.
        if (config.soundEnabled && quickSleepState == 0 && !pendingStart) {
            if (!alarmFired && !quickSleepShown) {
                alarmFired = true;
                dragging = true;
                if (!soundManager.isActive()) {
                    soundManager.startSound(appContext, config.volumeFrom, true, appSettings.fadeSound, false, config.sound.resolve(appContext), 3, false);
                    logDebug("soundManager", "startSound: ");
                }
            }

            // Start and duration are scaled by 10 to match the unit of rawChange. A soundStart of
            // 5 compares against 50.
            fadeTarget = SettingsHelper.lerpOverTime(rawChange, config.soundStart * 10,
                    remainingMinutes(config.soundStart, config.soundDuration) * 10,
                    config.volumeFrom,
                    config.volumeTo);
        }
        if (quickSleepState == 1) {
            // length of one breath in ms and its volume, both interpolated over the breathing phase
            long actualTime = Math.round(SettingsHelper.lerpOverTime(rawChange, config.breathStart * 10, remainingMinutes(config.breathStart, config.breathDuration) * 10, (float) 60 / config.breathRateFrom, (float) 60 / config.breathRateTo) * 1000);
            float f1 = SettingsHelper.lerpOverTime(rawChange, config.breathStart * 10, remainingMinutes(config.breathStart, config.breathDuration) * 10, config.breathVolumeFrom, config.breathVolumeTo);
            long actualTimer;
            long percentage;
            if (breatheIn) {
                // The inhale takes (100 - breathPercentBase) percent of the breath and the exhale
                // takes the rest. With base 60 and 10000 ms, that is 4000 ms in and 6000 ms out.
                // The floor of 1 ms keeps the division on the next line from dividing by zero.
                actualTimer = Math.max(1, (100 - breathPercentBase) * actualTime / 100);
                percentage = Math.min((millis - breathPhaseStart) * 100 / actualTimer, 100);
            } else {
                actualTimer = Math.max(1, breathPercentBase * actualTime / 100);
                // On the exhale, the percentage runs backwards from 100 to 0, so the circle
                // shrinks as it grew.
                percentage = 100 - Math.min((millis - breathPhaseStart) * 100 / actualTimer, 100);
            }
            if (SettingsHelper.debugMode) {
                if (breathCounter < 50) {
                    // In debug mode breathCounter draws a triangle wave: counter 25 gives 50
                    // percent, 50 gives 100, and 75 gives 50 again.
                    percentage = (breathCounter * 100 * 2) / 100;
                    breatheIn = true;
                } else {
                    percentage = ((100 - breathCounter) * 100 * 2) / 100;
                    breatheIn = false;
                }
            }
            breathCircle.setPercentage((int) percentage);
            // Keeps brightnessLevel at 100 or below while breathing.
            brightnessLevel = Math.min(brightnessLevel, 100);
            // Both branches test the same thing: the current half-breath has outlasted its length.
            // The phase then flips and restarts at millis. In debug mode the flip never happens,
            // because breathCounter drives the circle instead.
            if ((breatheIn && millis - breathPhaseStart > actualTimer
                    || !breatheIn && millis - breathPhaseStart > actualTimer)
                    && !SettingsHelper.debugMode) {
                breatheIn = !breatheIn;
                breathPhaseStart = millis;
                int soundMode = (breatheIn ? SettingsHelper.getRawResourceId(appContext, "breathin") :

                        SettingsHelper.getRawResourceId(appContext, "breathout"));

                if (!quickSleepShown) {
                    soundManager.start(f1,
                            false, appSettings.fadeSound && alarmDisplayed,
                            false, soundMode, null,
                            SettingsHelper.getRawResourceId(appContext, "breathin"), 3, false);
                    // Cleared after the first breath sound, so only that first sound fades in.
                    alarmDisplayed = false;
                }
            }

        }
        if (quickSleepState == 2) {
            int newStage = SettingsHelper.getRawResourceId(appContext, "relax");
            // The stage moves from relax to sleep only once a sound has been started and the
            // shared player has stopped. Once in the sleep stage it stays there.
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
            // The relax volume is interpolated the same way as the alarm sound volume and also
            // becomes the fade target.
            float f1 = fadeTarget = SettingsHelper.lerpOverTime(rawChange, config.relaxStart * 10, remainingMinutes(config.relaxStart, config.relaxDuration) * 10, config.volumeFrom, config.volumeTo);

            if (!alarmFired && !quickSleepShown) {
                alarmFired = true;
                lastSaveMillis = millis;
                soundManager.start(f1,
                        currentStage == SettingsHelper.getRawResourceId(appContext, "sleep"),
                        appSettings.fadeSound && currentStage == SettingsHelper.getRawResourceId(appContext, "relax"), false,
                        newStage,
                        null, newStage, 3, false);
            }
        }

    }

    private void finishEvent(Action event) {
        event.run();
        logDebug("scheduler", "event finished " + describeScheduler());
    }

    public void onMorningShowFinished() {

        logDebug("", "afterMorningShowFinished: ");
        checkPermissionThen(new Action() {
            @Override
            public void run() {
                if (alarmSettings.startAppEnabled) {

                    final String p = alarmSettings.startApp;
                    if (p != null && !p.isEmpty()) {
                        // Any failure while resolving or starting the app shows a dialog and is
                        // logged instead of ending the activity.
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
                // Cleared whether or not the start app launched or failed.
                alarmSettings = null;
            }
        });


    }

    public void loadSunImage() {
        Configuration config = getResources().getConfiguration();


        String name = appSettings.background.imageName;

        String photoIndex;

        // The resource name is the image name plus "l" or "p" for orientation, then a two-digit
        // hour when hourly. Hour 7 in landscape gives name + "l07".
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            photoIndex = name + "l";
        } else {
            photoIndex = name + "p";
        }

        if (appSettings.background.isHourly()) {
            photoIndex = photoIndex + String.format(Locale.US, "%02d", alarmHour);
        }
        // The alternate store always uses the fixed background, whatever the image or hour.
        if (SettingsHelper.isAlternateStore()) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                photoIndex = "backgroundl";
            } else {
                photoIndex = "backgroundp";
            }

        }
        int resourceId = SettingsHelper.getResourceId(appContext, photoIndex);


        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Reusing the previous bitmap needs a mutable target of compatible size. Otherwise the
        // decode fails instead of falling back.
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

        // Hours 9 to 23 get half brightness. Hue is 0 below 24 and 60 from 24 up. Hour 12 gives
        // hue 0 at value 0.5.
        float brightness = (alarmHour >= 9 && alarmHour < 24) ? 0.5f : 1;
        int col = alarmHour < 9 ? 0 : (alarmHour >= 24 ? 60 : 0);
        sunColor = Color.HSVToColor(
                new float[]{col, 0.68f, brightness});
        // The computed hue applies only to hourly backgrounds. Otherwise the configured color
        // wins, and the alternate store forces red.
        if (SettingsHelper.isAlternateStore())
            sunColor = Color.RED;
        else if (!appSettings.background.isHourly()) {
            sunColor = appSettings.background.color;
        }


    }

    boolean isInAlarmWindow(long now, long mTimeSelectionDate, long alarmStart, WakeupAlarm mAlarmSettings) {
        // Minutes are counted from mTimeSelectionDate, not from alarmStart, and truncated. 90000
        // ms counts as 1 minute.
        final int min = (int) (now - mTimeSelectionDate) / 1000 / 60;
        // A zero alarmStart means no alarm and always yields false.
        return alarmStart != 0 && now >= alarmStart &&
                mAlarmSettings != null && min < mAlarmSettings.alarmWindowMinutes;
    }

}
