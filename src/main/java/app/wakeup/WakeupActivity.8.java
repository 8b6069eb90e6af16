package app.wakeup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.QuickSleepSetup;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.Action;
import app.fragment.ForecastSettings;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.settings.AdManager;
import app.settings.BaseThemedActivity;
import app.settings.BooleanCallback;
import app.settings.SettingsHelper;
import app.system.BrightnessController;

import java.text.DateFormat;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class WakeupActivity extends BaseThemedActivity {
    public enum Mode { SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP};
    /**
     * mode is static, so it is shared by every instance of this activity and outlives any single
     * one.
     */
    public static Mode mode = Mode.IDLE;
    boolean pendingStart;
    boolean alarmScheduled;
    private boolean viewsInitialized;
    boolean awaitingResult;
    View frameView;
    Action pendingAction;
    boolean alarmAccessPending;
    ScheduledFuture scheduledFuture;
    Context appContext;
    private TextView messageText;
    String defaultMessage;
    private TextView clockLabel;
    private TextView durationText;
    String alarmName;
    private ImageView sunImage;
    boolean alarmDisplayed;
    View decorView;
    float brightness2;
    View controlView;
    View contentView;
    private ImageView auxIcon;
    int snoozeCount;
    PowerManager powerManager;
    PowerManager.WakeLock wake;
    BrightnessController brightnessController;
    boolean settingsChanged;
    boolean alarmWasLate;
    WakeupAlarm alarmSettings;
    boolean alarmRinging;
    public FirebaseAnalytics analytics;
    AlarmManagement alarmManager;
    private SensorManager sensorManager;
    AppSettings appSettings;

    /**
     * Each Handler binds to the looper of the thread that builds the activity, so posted work runs
     * on that thread.
     */
    private final Handler uiHandler = new Handler();
    private final Handler refreshHandler = new Handler();
    private final Handler timerHandler = new Handler();

    AdManager adManager = new AdManager();

    /**
     * This runnable is posted on timerHandler and cancelled in onStop. The flag changes on
     * whatever thread runs it, but the frame update is always sent to the UI thread.
     */
    private final Runnable clearIconRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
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

    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };

    boolean snoozeActive = false;
    boolean alarmFired = false;
    int tickCount = 0;
    boolean quickSleepShown = false;
    AlarmState alarmState = new AlarmState();
    final int wakeLockLevel;
    int quickSleepState;
    final String logTag;
    private final SensorEventListener sensorListener;
    long lastSensorChange;
    int[] ambientSamples;
    boolean[] dayEnabled;
    int breathPercent;
    DateFormat timeFormat;
    String defaultSubtitle;
    Semaphore updateLock;
    int debugSemaphoreCount;
    final int colorDay;
    final int colorCloud;
    final int bitmaskLow;
    Timer clockTimer;
    boolean iconFrameVisible;
    final int alarmRequestCode;
    boolean isLightSensorEnabled;
    boolean restoreBrightness;
    boolean fullyAwake;
    boolean brightnessControlled;
    long lastChangeMillis;
    boolean dimmedByTimer;
    int brightnessAnimStep;
    boolean nightClockArmed;
    boolean meditationActive;
    boolean sleepTimerRunning;

    /**
     * The accelerometer listener registered in onResume is removed here. Both steps are skipped
     * when sensorManager is null.
     */
    @Override
    protected void onPause() {
        logDebug("Lifecycle", "onPause: hasWindowFocus " + hasWindowFocus());
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }

    /**
     * Works only in a sleep mode. Each press adds 5 minutes (300,000 ms) to delayMillis, and in
     * POWER_NAP also to shiftMillis before the settings are reapplied. If power nap is not
     * available, the premium screen opens with request code 901 and nothing is added.
     */
    public void onPlusFiveMinutes(View view) {
        if (!isSleepMode())
            return;
        final Activity activity = this;
        pauseScheduler(new Action() {
            @Override
            public void run() {
                // The analytics event is logged once, then the flag is cleared.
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
                alarmState.delayMillis += 5 * 60 * 1000;
                if (mode == Mode.POWER_NAP) {
                    alarmState.shiftMillis += 5 * 60 * 1000;
                    updateFromSettings(true, false, false);
                }
            }
        });
    }

    /**
     * Acts as a toggle. Outside POWER_NAP it opens the chooser, which then starts the nap; inside
     * POWER_NAP it stops the nap. It is ignored while isActiveMode() is true.
     */
    public void onPowerNap(View view) {
        if (isActiveMode())
            return;
        logDebug("", "onPowerNap");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (mode != Mode.POWER_NAP) {
                    runWhenReady(new Action() {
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
     * There are three paths. quickSleepState 1 resets to 0 and restores the sleep or nap message.
     * Otherwise, when quick sleep is offered, the setup screen opens with request code 3 and
     * pendingStart set. Otherwise quick sleep starts directly. The view argument is not used, so
     * null is accepted.
     */
    public void onQuickSleep(View view) {
        if (quickSleepState == 1) {
            quickSleepState = 0;
            quickSleepShown = true;
            alarmFired = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsHelper.setTextIfChanged(messageText, getSleepOrNapSettings().message);
                }
            });
            updateFromSettings(false, false, false);
        } else if (getSleepOrNapSettings().quickSleepOffered) {
            Intent i = new Intent(this, QuickSleepSetup.class);
            i.putExtra("appSettings", appSettings);
            i.putExtra("isPowerNap", mode == Mode.POWER_NAP);
            i.putExtra("brightness", appSettings.tutorialSettings.brightness);
            pendingStart = true;
            quickSleepShown = true;
            startActivityForResult(i, 3);
        } else {
            startQuickSleep();
        }
    }

    @Override
    protected void onResume() {
        logDebug("Lifecycle","onResume: wake.isHeld:" + wake.isHeld());
        if (sensorManager != null){
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    /**
     * Saves the alarm settings, the started-on-time flag, the icon frame visibility and the
     * brightness controller's state before the base class saves its own state.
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
     * Skips the coming wake-up. The ramp start is taken as the alarm time minus its max minutes.
     * For example, an alarm at 07:00 with 30 max minutes starts at 06:30. skipTimeStamp is kept
     * only when a second alarm falls on the same day and forms a pair; otherwise it is reset to 0.
     * The whole skip is ignored while isActiveMode() is true.
     */
    public void onSkip(View view) {
        if (isActiveMode())
            return;
        pauseScheduler(new Action() {
            @Override
            public void run() {
                // Every search starts from the current time moved back by the user's shift, so
                // shifted alarms line up with their unshifted schedule.
                long now = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(appSettings.shiftMinutes);
                if (alarmState.alarm != null) {
                    int startIndex = alarmManager.findNextAlarm(now, false, -1, 0);
                    WakeupAlarm alarm = alarmManager.alarmSettings.get(startIndex);
                    long startTime = alarm.getSnoozedMillis(now, appSettings.shiftMinutes);
                    startTime -= alarm.getMaxMinutes() * 60 * 1000;
                    long next = startTime;
                    // next starts equal to startTime, so the loop runs at least once. It stops at
                    // the first ramp start on another day, or when no further alarm exists.
                    while (SettingsHelper.isSameDay(startTime, next)) {
                        int index = alarmManager.findNextAlarm(next, false, -1, 0);
                        if (index < 0)
                            break;
                        WakeupAlarm nextAlarm = alarmManager.alarmSettings.get(index);
                        next = nextAlarm.getSnoozedMillis(next, 0);
                        next -= alarmManager.alarmSettings.get(index).getMaxMinutes() * 60 * 1000;
                    }
                    // skipTimeStamp never points into the past; a stale value is raised to now
                    // before the search.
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

                    // The skip stamp is saved and the shift is reset in a single apply(), so both
                    // values are written together.
                    SharedPreferences prefs = SettingsHelper.getAppPreferences(appContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    appSettings.saveSkipTimeStamp(editor);
                    appSettings.resetShiftMinutes(editor);
                    editor.apply();
                    updateFromSettings(true, false, false);
                }
                // The refresh is posted on every skip, even when no alarm was loaded.
                postDelayedRefresh();
            }
        });
    }

    /**
     * Acts as a toggle like onPowerNap. It opens the sleep timer chooser, or stops a running
     * timer.
     */
    public void onSleepTimer(View view) {
        if (isActiveMode())
            return;
        logDebug("", "onSleepTimer");
        pauseScheduler(new Action() {
            @Override
            public void run() {
                if (mode != Mode.SLEEP_TIMER) {
                    runWhenReady(new Action() {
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
     * super.onStart() runs before the dynamic link is handled. The state-dependent steps run
     * inside pauseScheduler. applyPreferences and enableAds sit outside that action; enableAds
     * pairs with disableAds in onStop.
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
                    // The flag is cleared on this activity's own intent, so a later onStart of the
                    // same instance does not see it again.
                    getIntent().putExtra("AlarmManStart", false);
                }

                SettingsHelper.unscheduleSnoozeAlarm(appContext, alarmManager);

                long timeMillis = System.currentTimeMillis();
                if (!SettingsHelper.isScreenInteractive(powerManager)) {
                    logDebug("onStart", "display is off, starting with zero alpha");
                    // With the screen off, the overlay starts fully transparent instead of showing
                    // at full alpha when the display turns on.
                    setOverlayAlpha(0f);
                }

                startCheck:
                {
                    if (isWakingOrSnoozing()) {
                        if ((alarmState == null || alarmState.alarm == null) && SettingsHelper.canWriteSystemSettings()) {
                            SettingsHelper.showErrorDialog(appContext, new Exception(""), "Crash OnResume", true);
                            SettingsHelper.showMessageDialog("App is not working properly any more. Please swipe away and restart it.", appContext);
                            // This return ends the whole scheduler action, so alarmScheduled stays
                            // false and brightness is not restored on this path.
                            return;
                        }
                        if (!alarmState.alarm.lightActive)
                            restoreMainFrameAlpha();
                        // If a snooze is set but not yet running, only the quick light is switched
                        // on. Every other waking or snoozing case wakes the device, with light
                        // only when the alarm's light is active.
                        if (mode == Mode.SNOOZE && !snoozeActive) {
                            setQuickLight(true, true, false);
                            logDebug("onStart", "from snooze, setting quicklight");
                        } else {
                            wakeupDeviceAndScreen(true, alarmState.alarm.lightActive);
                            logDebug("onStart", "waking up device and screen");
                        }
                    } else if (isSleepMode()) {
                        logDebug("onStart", " sleep is active");
                        if (getSleepOrNapSettings().lightOn)
                            wakeupDeviceAndScreen(true, getSleepOrNapSettings().lightOn);

                        if (!snoozeActive && needsBrightnessUpdate()) {
                            setQuickLight(true, false, true);
                        }
                    } else {
                        if (isAlarmDue(timeMillis)) {
                            WakeupAlarm alarm = alarmState.alarm;
                            // A due alarm with no settings, or with its light active, leaves the
                            // block early and skips restoreMainFrameAlpha.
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
                    wakeupDeviceAndScreen(true, appSettings.extraSettings.nightClockEnabled);
                }

                Log.d("Brightness", "brighnessWasControlled " + brightnessControlled + " restoreBrightness:" + restoreBrightness + " mode:" + mode);
                // Brightness control is handed back once, and the flag is then cleared so a later
                // start does not repeat it.
                if (brightnessControlled) {
                    brightnessController.controlBrightness();
                    brightnessControlled = false;
                }

                // alarmScheduled is true only between a finished onStart action and the next
                // onStop.
                alarmScheduled = true;
            }
        });
        applyPreferences(SettingsHelper.getAppPreferences(appContext));
        adManager.enableAds();
    }

    /**
     * Removing clearIconRunnable keeps the icon frame from changing after the activity stops.
     * disableAds pairs with enableAds in onStart.
     */
    @Override
    protected void onStop() {
        logDebug("Lifecycle", "onStop: wake.isHeld:" + wake.isHeld());
        alarmScheduled = false;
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logDebug("Lifecycle", "onWindowFocusChanged: " + hasFocus);

        // Every focus change is copied straight into dimmedByTimer.
        this.dimmedByTimer = hasFocus;
        if (hasFocus) {
            // reapply the stored system UI visibility flags
            if (isLightSensorEnabled) {
                decorView.setSystemUiVisibility(brightnessAnimStep);
            }

            // The settings check is repeated each time focus returns while alarmAccessPending is
            // set.
            if (alarmAccessPending) {
                applySettingsCheck();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Unlike the other buttons, this one does not go through pauseScheduler.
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
     * Request code 4 is used for a user action and 2 for the initial show. If the show does not
     * start, the result handler is called directly with RESULT_OK and null data, so the same
     * follow-up runs either way.
     */
    void openWeather(boolean isInit, ForecastSettings settings) {
        if (settings.available) {
            Bundle params = new Bundle();
            params.putBoolean("showClothesSymbols", appSettings.regionSettings.showClothesSymbols);
            if (appSettings.regionSettings.showClothesSymbols)
                params.putInt("clothIndex", settings.clothIndex);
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
     * The dialog is shown only after a late alarm, and alarmWasLate is cleared once it is shown.
     * Both buttons report true. With no late alarm, the callback gets false at once. No cancel
     * listener is set, so the callback fires only from the buttons.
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
     * Quick sleep takes precedence over meditation; meditation starts only when quick sleep is
     * off.
     */
    public void startSavedMode() {
        quickSleepState = 0;
        pendingStart = false;
        if (!getSleepOrNapSettings().quickSleepOn) {
            if (getSleepOrNapSettings().meditationOn)
                onMeditation(null);
        } else {
            onQuickSleep(null);
        }
    }

    /**
     * Requires alarmState.alarm to be non-null. The snooze, light and sound details are added only
     * when that feature is on.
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
            // Volumes are stored as rounded percentages. For example, 0.754 becomes 75.
            params.putInt("soundFinalVolume", Math.round(alarmState.alarm.soundFinalVolume * 100));
            params.putInt("soundSnoozeVolume", Math.round(alarmState.alarm.soundSnoozeVolume * 100));
            params.putString("soundChangeFinal", String.valueOf(alarmState.alarm.soundChangeFinal));
            params.putString("soundName", soundName(alarmState.alarm.soundSettings[0]));
            // The second sound is read only when soundChangeFinal is set, and then soundSettings
            // needs at least two entries.
            if (alarmState.alarm.soundChangeFinal)
                params.putString("soundName2", soundName(alarmState.alarm.soundSettings[1]));
        }
    }

    /**
     * Requires alarmState.alarm to be non-null. The vibration timings are added only when
     * vibration is active.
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
     * Snooze is allowed only while every condition holds: snoozing is enabled, the time since the
     * alarm started is within snoozePossibleMinutes, the count limit is not reached, the next
     * snooze's delay plus ramp is positive, no sound is ringing, the mode is not already SNOOZE,
     * and more than 2000 ms have passed since lastCheckMillis.
     */
    boolean canSnooze() {
        long timeMillis = System.currentTimeMillis();
        // Integer division truncates to whole minutes. For example, 450,000 ms elapsed gives 7
        // minutes, so a limit of 7 still allows a snooze at 7.5 minutes.
        int diffMinutes = (int) (timeMillis - alarmState.startMillis) / 1000 / 60;
        // The delay and ramp are looked up for snoozeCount + 1, the snooze that would happen next,
        // not the one already taken.
        int snoozeDelay = alarmState.alarm.getClampedSnoozeDelay(snoozeCount + 1);
        int rampMinutes = alarmState.alarm.getRampDurationMinutes(snoozeCount + 1);

        return (alarmState.alarm.snoozePossible &&
                (diffMinutes <= alarmState.alarm.snoozePossibleMinutes) &&
                (snoozeCount < alarmState.alarm.snoozePossibleTimes) &&
                (snoozeDelay + rampMinutes > 0) &&
                !alarmRinging && mode != Mode.SNOOZE &&
                (timeMillis - alarmState.lastCheckMillis > 2000L));
    }

}
