package app.wakeup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.actions.Action;
import app.list.AlarmList;
import app.prefs.AppSettings;
import app.settings.AdManager;
import app.settings.BaseThemedActivity;
import app.settings.PhaseSetting;
import app.system.BrightnessController;
import app.system.SoundManager;
import app.system.VibratorCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;

public class WakeupActivity extends BaseThemedActivity {

    enum ClockState {
        OFF, PREPARING_BIG_NIGHT_CLOCK, BIG_NIGHT_CLOCK, MOON;
    }

    public enum Mode {
        SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP;
    }

    /**
     * These three are static, so they outlive any one activity instance and are shared by every
     * instance in the process.
     */
    public static boolean breathingEnabled;
    /**
     * Starts as IDLE until a mode is chosen, and is not reset when an instance is destroyed.
     */
    public static Mode mode = Mode.IDLE;
    public static boolean alarmModeActive = false;
    private float acceleration;
    private float currentAcceleration;
    private float lastAcceleration;
    long nightClockStart;
    boolean fullyAwake;
    boolean charging;
    boolean alarmRinging;
    private boolean contentReady;
    Bitmap backgroundBitmap;
    boolean alarmAccessPending;
    int brightnessLevel;
    boolean meditationActive;
    private SeekBar brightnessSeekBar;
    boolean isLightSensorEnabled;
    View frameView;
    View seekBarFrame;
    Action pendingAction;
    long flashLightStartTime;
    long lastCheckTime;
    Action alarmSound;
    boolean nightClockChanging;
    boolean sleepTimerRunning;
    long lastAlarmMillis;
    boolean awaitingResult;
    long lastSaveMillis;
    boolean pendingStart;
    ScheduledFuture scheduledFuture;
    int currentStage;
    int snoozeCount;
    Context appContext;
    private TextView countdownText;
    int elapsedMillis;
    private TextView timeText;
    int brightnessSetting;
    private TextView dateText;
    String defaultTitle;
    private TextView nextAlarmText;
    String defaultSubtitle;
    private TextView alarmText;
    String lastEventTag;
    private TextView messageText;
    String lastAction;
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
    private ImageView sunImage;
    int alarmHour;
    boolean finished;
    View decorView;
    private ImageView moonImage;
    int alarmMinute;
    boolean isBlocked;
    View dimView;
    private ImageView dayImage;
    float brightness;
    float fadeAlpha;
    View overlayView;
    private ImageView cloudTopImage;
    float targetBrightness;
    float alpha;
    View centerView;
    private ImageView leafTopImage;
    SimpleDateFormat timeFormatter;
    View notifyFrame;
    private ImageView birdImage;
    AlarmList alarmList;
    View notifyFrame2;
    private ImageView leafImage;
    View backgroundFrame;
    private ImageView auxIcon;
    private ImageView alarmIconImage;
    private ImageView forwardButton;
    int fadeStep;
    private ImageView blinkIcon;
    int curveDepth;
    long lastRefreshTime;
    int breathPercent;
    private ImageView blinkOverlay;
    long lastFrameTime;
    long lastChangeMillis;
    private ImageView iconView;
    PowerManager powerManager;
    private ImageView moonView;
    PowerManager.WakeLock wakeLock;
    private View contentView;
    float brightnessVelocity;
    private View controlView;
    float currentLevel;
    PhaseSetting currentLight;
    private View dateLayout;
    SoundManager soundManager;
    PhaseSetting nextLight;
    private View bottomBar;
    BrightnessController brightnessController;
    private View alarmRow;
    VibratorCompat alarmHelper;
    boolean pendingRotation;
    private Button snoozeButton;
    DisplayMetrics displayMetrics;
    boolean alarmWasLate;
    private BreathCircle breathCircle;
    AlarmSettings.WakeupAlarm alarmSettings;
    float breathPhase;
    boolean alarmDisplayed;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManager;
    int breathCounter;
    long lastTriggerMinute;
    private SensorManager sensorManager;
    AppSettings appSettings;
    float fadeTarget;
    boolean sleepTimerActive;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs it. Activity
     * fields are set up on the main thread, so everything posted to these three handlers runs
     * there and may touch views.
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
            // IMMERSIVE_STICKY lets a swipe from the edge show the bars for a moment; they then
            // hide again by themselves, so this runnable does not have to run again after each
            // swipe.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private final Runnable clearIconRunnable = new Runnable() {

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            iconFrameVisible = false;
            // The flag is cleared before the post so the refresh sees it as false. runOnUiThread
            // keeps the frame update on the UI thread whichever thread runs this runnable.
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
            // Does nothing unless snooze is active, so it can stay posted after snooze ends
            // without effect.
            if (snoozeActive) {
                updateFromSettings(false, false, false);
            }
        }
    };
    private final Runnable actionBarHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The action bar is null when the theme provides none, so the hide is skipped rather
            // than failing.
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.hide();
            }
        }
    };
    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Only stops the scheduler; no view or system UI flag is changed here.
            stopScheduler();
        }
    };
    boolean snoozeActive = false;
    boolean fadeOutActive = false;
    float dimAmount = 0.0F;
    int elapsedSeconds = 0;
    boolean alarmFired = false;
    boolean dragging = false;
    int brightnessStart = 0;
    boolean pendingSnooze = false;
    /**
     * Starts at 30; the field is not final, so it can change at run time.
     */
    int maxSeconds = 30;
    float brightnessFactor = 1.0F;
    long lastTapMillis = 0L;
    long lastVibrationStart = 0L;
    int selectedDay = 0;
    float alphaStep = 0.0F;
    boolean quickSleepShown = false;
    /**
     * Created with the activity, so alarmState is never null at first.
     */
    AlarmState alarmState = new AlarmState();
    /**
     * Final and not set here, so every constructor must assign it exactly once, or the class does
     * not compile.
     */
    final int maxSnoozes;
    final int bitmaskLow;
    final int bitmaskHigh;
    int extraSnoozeMinutes;
    private final View.OnTouchListener touchListener;
    final String logTag;
    private final SensorEventListener sensorListener;
    ScheduledExecutorService scheduler;
    boolean autoStart;
    boolean alarmTriggered;
    long lastNightClockMillis;
    boolean alarmScheduled;
    int[] ambientSamples;
    boolean[] selectedDays;
    long pausedAtMillis;
    boolean isAlarmActive;
    boolean nightClockArmed;
    int brightnessAnimStep;
    int switchCountdown;
    boolean moveViewEnabled;
    boolean isOverlayShown;
    DateFormat timeFormat;
    int dimStep;
    DateFormat dateFormat;
    String nextAlarmString;
    String messageString;
    Runnable alarmServiceRunnable;
    Semaphore updateLock;
    int debugSemaphoreCount;
    int targetLevel;
    /**
     * Final with no initializer, so, like the other final ints below, it gets its value in the
     * constructor.
     */
    final int colorSwitchThreshold;
    int loopCount;
    long lastAlarmCheckTime;
    final int colorNight;
    final int colorDawn;
    final int colorDay;
    final int colorSunset;
    final int colorMoon;
    final int colorStar;
    final int colorCloud;
    final int colorSunrise;
    final int colorEvening;
    Timer clockTimer;
    boolean iconFrameVisible;
    boolean dimChanging;
    ClockState clockState;
    final int lowLevel;
    final int midLevel;
    final int highLevel;
    final int maxBrightness;
    boolean dimmedByTimer;
    boolean pendingAlarmStart;
    boolean nightMode;
    String currentSound;
    boolean breatheIn;
    long breathPhaseStart;
    float breathScale;
    boolean nightClockActive;
    int quickSleepState;
    BroadcastReceiver powerReceiver;
    BroadcastReceiver screenReceiver;
    BroadcastReceiver timeReceiver;
    final int alarmRequestCode;
    boolean sensorRegistered;
    boolean lightSensorActive;
    boolean fadeInDone;
    int currentSoundIndex;
}
