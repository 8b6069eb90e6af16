package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.audio.ExternSound;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.countdown.Countdown;
import app.countdown.CountdownDataList;
import app.fragment.ForecastSettings;
import app.prefs.AppSettings;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;
import app.weather.LocationList;

import i7.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import app.core.Action;
import app.core.AppLog;

import app.location.ErrorInfo;

import app.workout.WorkoutEntry;

public class SettingsHelper extends AppLog {

    static String[] manufacturers = { "HUAWEI", "samsung", "OnePlus", "HTC", "xiaomi", "Meizu", "Nokia",
            "LGE", "Sony", "Lenovo", "OPPO", "WIKO", "asus", "TCL" };

    public static void logEventWithId(Context context, String string, String id, FirebaseAnalytics firebaseAnalytics) {
        // The event carries the bundle from createInstallDaysBundle plus the id.
        Bundle args = createInstallDaysBundle(context);
        args.putString("id", id);
        firebaseAnalytics.logEvent(string, args);
    }

    public static void migrateDynamicFeatures(Context context, AlarmManagement alarmManagement, AlarmState offNow, AppSettings appSettings, boolean isTablet, boolean immediate) {
        SharedPreferences prefs = getAppPreferences(context);
        if (isPreferenceSet(prefs)) {
            int oldVersion = getInitialVersion(prefs);
            // The flag is stored only when no install is needed, so while one is needed this check
            // repeats on each call. Tablets get a dialog instead of a direct install.
            if (oldVersion < 671 && !prefs.getBoolean("dynamicFeatureMigrationChecked", false)) {
                if (needsDynamicFeatureInstall(context, alarmManagement, offNow, appSettings)) {
                    logger.log("dynamic", "Installing additional files");
                    if (isTablet) {
                        showDownloadDialog(context);
                    } else {
                        // immediate is passed as the uninstall argument, so true takes the first
                        // branch there.
                        installDynamicResources(context, immediate);
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dynamicFeatureMigrationChecked", true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * -1 when no version was stored.
     */
    public static int getInitialVersion(SharedPreferences prefs) {
        return prefs.getInt("InitialVersion", -1);
    }


    static boolean bundleLoaded = false;
    static boolean dynamicInstallStarted = false;
    static g_2 cachedRadioDialog;

    /**
     * When uninstall is true only bundleLoaded is set here. Otherwise dynamicInstallStarted is
     * set, the state listener is kept in cachedRadioDialog, and a failed request goes to
     * onDownloadFailed.
     */
    public static void installDynamicResources(Context context, boolean uninstall) {
        i7.c_2 mgr = i7.d_2.a(context);
        if (uninstall) {
            mgr.c(Arrays.asList("dynamicResources"));
            bundleLoaded = true;
        } else {
            final i7.e_2 request = i7.e_2.c()
                    .a("dynamicResources")
                    .b();
            dynamicInstallStarted = true;
            mgr.e(cachedRadioDialog = (state) -> {
                onDownloadStateChanged(context, mgr, state);
            });
            mgr.d(request)
                    .c((e) ->
                            onDownloadFailed(context, mgr, e));
        }
    }

    public static void logArticleView(Context context, String title) {
        Bundle args = createInstallDaysBundle(context);
        args.putString("article", title);
        FirebaseAnalytics.getInstance(context).logEvent("my_article", args);
    }



    public static boolean startWakeupShow(Activity activity, int requestCode, AppSettings appSettings, ForecastSettings forecastSettings) {
        // Returns false without starting the activity when a limit is set and a feature is still
        // needed.
        if (forecastSettings.hasLimit && anyFeatureNeeded(activity, forecastSettings.featureId)) {
            showDownloadDialog(activity);
            return false;
        }
        Intent intent = new Intent(activity, WakeupShow.class);
        intent.putExtra("appSettings", appSettings);
        // The big clock takes precedence over night clock mode. In other modes the alpha already
        // in forecastSettings is kept.
        if (WakeupActivity.bigClockEnabled) {
            forecastSettings.alpha = appSettings.lightAlpha;
        } else if (WakeupActivity.mode == WakeupActivity.Mode.NIGHT_CLOCK) {
            forecastSettings.alpha = appSettings.extraSettings.nightClockLevel;
        }
        // requestCode must be set before applyTo so it is carried in the intent.
        forecastSettings.requestCode = requestCode;
        forecastSettings.applyTo(intent);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    public static void scaleViewLayout(View v, float scale) {
        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative sentinels and would be corrupted by scaling.
        // Int fields truncate, so a width of 100 at 0.77 becomes 77.
        if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT
                && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.width *= scale;
        }
        if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT
                && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.height *= scale;
        }
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            // Scale the margins using multiplication
            marginParams.leftMargin *= scale;
            marginParams.rightMargin *= scale;
            marginParams.topMargin *= scale;
            marginParams.bottomMargin *= scale;
        }
        v.setLayoutParams(layoutParams);
        v.setPadding(
                (int) (v.getPaddingLeft() * scale),
                (int) (v.getPaddingTop() * scale),
                (int) (v.getPaddingRight() * scale),
                (int) (v.getPaddingBottom() * scale)
        );
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            // Text size is read and written in pixels so density is not applied a second time.
            // Scaling recurses into children, so calling this twice on the same tree compounds the
            // factor.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    textView.getTextSize() * scale);
        }
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                scaleViewLayout(viewGroup.getChildAt(i), scale);
            }
        }
    }

    /**
     * Takes the shorter pixel side and the dpi along that side times 3.5, uses whichever is
     * smaller, and divides by 1400. A 1080x1920 screen with xdpi 420 gives min(1080, 1470) / 1400
     * ≈ 0.77.
     */
    public static float getScaleFactor(DisplayMetrics dm) {
        int dpWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        // take dpScale only if smaller
        float dpScale = (dm.widthPixels < dm.heightPixels ? dm.xdpi : dm.ydpi) * 3.5f;
        return Math.min(dpWidth, dpScale) / (float) 1400;
    }

    public static void logWorkoutRun(Context context, WorkoutEntry workout, AppSettings appSettings) {
        Bundle args = createInstallDaysBundle(context);
        args.putString("workoutName", workout.name);
        args.putString("workoutDisplayName", workout.displayName);
        args.putString("workoutCategory", workout.category);
        args.putString("workoutAward", appSettings.workoutSettings.getAwardName());
        FirebaseAnalytics.getInstance(context).logEvent("my_workout_run", args);
        int awardToShow = 0;
        if (appSettings.workoutSettings.showAward) {
            awardToShow = workout.award;
        }
        showMessage(context, workout.name, awardToShow);
    }

    /**
     * Parameters map to differently named fields, e.g. featureId goes to titleText and
     * remainSecondsToStart goes to limitMinutes. The featureId field comes only from
     * countdownDataList and keeps its default when that is null.
     */
    public static ForecastSettings buildAlarmSettings(boolean isActive, boolean keepAlive, int fontIndex, boolean bigRows, int iconSet, boolean accurate, boolean iconInvert, int rotateWaitSeconds, boolean iconMove, String text, int remainSecondsToStart, boolean iconGone, int lightLevel, float z, int locationIndex, String featureId, CountdownDataList countdownDataList, boolean isRate, int darkKelvin, boolean predict) {
        ForecastSettings settings = new ForecastSettings();
        settings.featureFlag = iconInvert;
        settings.repeatCount = rotateWaitSeconds;
        settings.keepAlive = keepAlive;
        settings.autoHide = iconMove;
        settings.exclusive = isRate;
        settings.textValue = text;
        settings.limitMinutes = remainSecondsToStart;
        settings.hasLimit = iconGone;
        settings.zeroValue = locationIndex;
        settings.titleText = featureId;
        if (countdownDataList != null) {
            settings.featureId = countdownDataList.getFeatureId();
        }
        settings.useFlag = isActive;
        settings.modeCode = fontIndex;
        settings.countValue = lightLevel;
        settings.activeFlag = bigRows;
        settings.sizeValue = iconSet;
        settings.enabledState = accurate;
        settings.alpha = z;
        settings.extraValue = darkKelvin;
        settings.extraFlag = predict;
        return settings;
    }

    // appends the alarm's date if it lies in the future
    public static String appendScheduledDate(String text, Context context, WakeupAlarm alarm) {
        // Past or current times leave text unchanged. The separator is added only between existing
        // text and the date.
        if (alarm.getScheduledTime() > System.currentTimeMillis()) {
            if (!text.isEmpty()) {
                text += " - ";
            }
            text += DateUtils.formatDateTime(context, alarm.getScheduledTime(), 0);
        }
        return text;
    }

    /**
     * Sun-based alarms take precedence, and a pending time change is shown only when no shift is
     * pending. If none applies the summary is returned unchanged. A newline is only inserted after
     * non-empty text.
     */
    public static String buildAlarmSummary(Context context, AppSettings appSettings, WakeupAlarm alarm, String summary) {
        if (alarm.isSunBased()) {
            if (!summary.isEmpty()) {
                summary += "\n";
            }
            summary += getNextAlarmText(context, alarm);
        } else {
            if (alarm.isShiftPending()) {
                if (!summary.isEmpty()) {
                    summary += "\n";
                }
                summary += getTimeShiftSummary(context, appSettings, alarm);
                summary += getSleepTimerHint(context, alarm);
            } else {
                if (alarm.isTimeChangePending()) {
                    if (!summary.isEmpty()) {
                        summary += "\n";
                    }
                    summary += getAlarmSummary(context, appSettings, alarm);
                    summary += getSleepTimerHint(context, alarm);
                }
            }
        }
        return summary;
    }

    public static String getLaterExceptionMailTo(Context context) {
        return getAppPreferences(context).getString("laterExceptionMailTo", null);
    }

    public static void runMigrations(Context context) {
        // Returns before reading any prefs while storage is locked. The checks then run on a later
        // call instead.
        if (!isStorageUnlocked(context)) {
            logger.log("", "no migration check because not unlocked");
            return;
        }
        logger.log("", "migration check");
        SharedPreferences prefs = getAppPreferences(context);
        boolean existent = isPreferenceSet(prefs);
        int oldVersion = getInitialVersion(prefs);
        // moveSharedPreferencesFrom exists only from API 24. On failure encryptionMigrate stays
        // unset, so the move is tried again on the next call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SharedPreferences numS = context.getSharedPreferences("com.gallatra.weatherproof", Context.MODE_PRIVATE);
            boolean existentOld = isPreferenceSet(numS);
            int oldVersionOld = getInitialVersion(numS);
            if (existentOld && oldVersionOld < 604
                    && !numS.getBoolean("encryptionMigrate", false)) {
                if (getProtectedContext(context).moveSharedPreferencesFrom(context, "com.gallatra.weatherproof")) {
                    SharedPreferences.Editor editor = numS.edit();
                    editor.putBoolean("encryptionMigrate", true);
                    editor.apply();
                    logger.log("", "encryptionMigrate success");
                } else {
                    logger.log("error", "encryptionMigrate failed");
                }
            }
        }
        // existent was read before this copy, so none of the version migrations below act on the
        // copied values during this call.
        if (!existent) {
            // migrate from different prefs file (GentleWakeup)
            SharedPreferences gwPrefs = getPrefs(context, "GentleWakeup");
            if (isPreferenceSet(gwPrefs)) {
                int gwVersion = getInitialVersion(gwPrefs);
                if (gwVersion <= 201) {
                    copyAllPreferences(gwPrefs, prefs);
                }
            }
        }
        // Each step runs at most once. It needs prefs from a version below its threshold and an
        // unset done flag, and it writes the flag in the same apply() as its data. Steps run in
        // ascending threshold order, and later ones read what earlier ones wrote.
        if (existent && oldVersion < 200
                && !prefs.getBoolean("repeatMigrate", false)) { // migrate for repeat
            SharedPreferences.Editor editor = prefs.edit();
            int n = prefs.getInt("numAlarmSettings", 0);
            for (int i = 0; i < n ; i++) {
                // Bit positions are the Calendar day constants, Sunday 1 through Saturday 7, so
                // bit 0 stays clear. Monday and Friday give 4 + 64 = 68.
                int bits = 0;
                if (prefs.getBoolean("repeatMondays_" + i, false))
                    bits += 1 << Calendar.MONDAY;
                if (prefs.getBoolean("repeatTuesdays_" + i, false))
                    bits += 1 << Calendar.TUESDAY;
                if (prefs.getBoolean("repeatWednesdays_" + i, false))
                    bits += 1 << Calendar.WEDNESDAY;
                if (prefs.getBoolean("repeatThursdays_" + i, false))
                    bits += 1 << Calendar.THURSDAY;
                if (prefs.getBoolean("repeatFridays_" + i, false))
                    bits += 1 << Calendar.FRIDAY;
                if (prefs.getBoolean("repeatSaturdays_" + i, false))
                    bits += 1 << Calendar.SATURDAY;
                if (prefs.getBoolean("repeatSundays_" + i, false))
                    bits += 1 << Calendar.SUNDAY;
                // Alarms with no repeat day keep their old keys and get no repeat profile.
                if (bits != 0) {
                    editor.putString("repeatProfile_" + i, "individualWeekdays");
                    editor.putString("repeatFrequency_" + i, "weekly");
                    editor.putInt("repeatWeekdaysBits_" + i, bits);
                }
            }
            editor.putBoolean("repeatMigrate", true);
            editor.apply();
        }
        if (existent && oldVersion < 240
                && !prefs.getBoolean("sameMigrate", false)) { // migrate for same
            SharedPreferences.Editor editor = prefs.edit();
            int n = prefs.getInt("numAlarmSettings", 0);
            for (int i = 0; i < n ; i++) {
                String soundName = prefs.getString("soundName_" + i,
                        "birds");
                String soundInternalName_eining = prefs.getString("soundInternalName_" + i + "_1",
                        "same");
                int soundProviderType_1 = prefs.getInt(
                        "soundProviderType_"  + i + "_1",
                        SoundDescriptor.ProviderType.INTERN.ordinal());
                // Only an internal second sound set to "same" is replaced by "melody" and left not
                // final. Any other choice is marked final as it stands.
                if (soundInternalName_eining.equals("same")
                        && soundProviderType_1 == SoundDescriptor.ProviderType.INTERN.ordinal()) {
                    soundInternalName_eining = "melody";
                    soundProviderType_1 = SoundDescriptor.ProviderType.INTERN.ordinal();
                    editor.putInt("soundProviderType_" + i + "_1", soundProviderType_1);
                    editor.putBoolean("soundChangeFinal_" + i, false);
                } else {
                    editor.putBoolean("soundChangeFinal_" + i, true);
                }
                // store
                editor.putString("soundInternalName_" + i + "_0", soundName);
                editor.putString("soundInternalName_" + i + "_1", soundInternalName_eining);
                editor.putString("soundInternalDisplayName_" + i + "_0", findEntryForValue(
                        soundName, context.getResources().getStringArray(R.array.soundNameEntries),
                        context.getResources().getStringArray(R.array.soundNameValues)));
                editor.putString("soundInternalDisplayName_" + i + "_1", findEntryForValue(
                        soundInternalName_eining, context.getResources().getStringArray(R.array.soundNameEntries),
                        context.getResources().getStringArray(R.array.soundNameValues)));
            }
            String soundName = prefs.getString("nightModeSoundInternalName",
                    "owl");
            editor.putString("nightModeSoundInternalDisplayName", findEntryForValue(
                    soundName, context.getResources().getStringArray(R.array.soundNameEntries),
                    context.getResources().getStringArray(R.array.soundNameValues)));

            editor.putBoolean("sameMigrate", true);
            editor.apply();
        }
        if (existent && oldVersion < 250
                && !prefs.getBoolean("soundNameMigrate", false)) { // migrate for soundName
            SharedPreferences.Editor editor = prefs.edit();
            int n = prefs.getInt("numAlarmSettings", 0);
            for (int i = 0; i < n ; i++) {
                migrateSoundKeys(prefs, editor,
                        "soundProviderType",
                        "soundInternalName", "soundInternalDisplayName",
                        "soundExternalName", "soundExternalDisplayName",
                        "soundCategory", "_" + i + "_0", "_" + i + "_0");
                migrateSoundKeys(prefs, editor,
                        "soundProviderType",
                        "soundInternalName", "soundInternalDisplayName",
                        "soundExternalName", "soundExternalDisplayName",
                        "soundCategory", "_" + i + "_1", "_" + i + "_1");
                // This step adds the ramp to the snooze length, and the snoozeMigrate step below
                // subtracts it again. For a start version under 250 both run in one call, so with
                // 5 and 5 the value goes from 5 to 10 and back to 5. apply() updates the in-memory
                // prefs at once, which lets the later step read the sum.
                int snoozeLengthMinutes = prefs.getInt("snoozeLengthMinutes_" + i,
                        5);
                int rampDurationMinutesAfter = prefs.getInt("rampDurationMinutesAfterSnooze_" + i,
                        5);
                editor.putInt("snoozeLengthMinutes_" + i, snoozeLengthMinutes + rampDurationMinutesAfter);
            }
            // Night mode keys have no index suffix on read and are written with "_nightMode", e.g.
            // soundName_nightMode.
            migrateSoundKeys(prefs, editor,
                    "nightModeSoundProviderType",
                    "nightModeSoundInternalName", "nightModeSoundInternalDisplayName",
                    "nightModeSoundExternalName", "nightModeSoundExternalDisplayName",
                    "nightModeSoundCategory", "", "_nightMode");
            editor.putBoolean("soundNameMigrate", true);
            editor.apply();
        }
        if (existent && oldVersion < 431
                && !prefs.getBoolean("snoozeMigrate", false)) { // migrate for snoozeMigrate
            SharedPreferences.Editor editor = prefs.edit();
            int n = prefs.getInt("numAlarmSettings", 0);
            for (int i = 0; i < n ; i++) {
                int snoozeLengthMinutes = prefs.getInt("snoozeLengthMinutes_" + i,
                        10);
                int rampDurationMinutesAfter = prefs.getInt("rampDurationMinutesAfterSnooze_" + i,
                        5);
                // Clamped so the snooze never drops below 1 minute: 10 minus a ramp of 15 gives 1,
                // not -5.
                editor.putInt("snoozeLengthMinutes_" + i,
                        Math.max(1, snoozeLengthMinutes - rampDurationMinutesAfter));
            }
            editor.putBoolean("snoozeMigrate", true);
            editor.apply();
        }
        if (existent && oldVersion < 468
                && !prefs.getBoolean("remembranceMigrate", false)) { // migrate for remembranceMigrate
            SharedPreferences.Editor editor = prefs.edit();
            CountdownDataList countdownDataList = new CountdownDataList();
            countdownDataList.load(prefs);
            // A "memorial" filter is reset to "none", and countdowns with any memorial flag get
            // the anniversaries repeat flag.
            if ("memorial".equals(countdownDataList.memorialFilter)) {
                countdownDataList.memorialFilter = "none";
            }
            for (int i = 0; i < countdownDataList.countdowns.size(); i++) {
                Countdown countdown = countdownDataList.countdowns.get(i);
                if (countdown.memorialFlags > 0) {
                    countdown.addRepeatFlag(Countdown.ANNIVERSARIES);
                }
            }
            countdownDataList.save(editor);
            editor.putBoolean("remembranceMigrate", true);
            editor.apply();
        }
        if (existent && oldVersion < 771
                && !prefs.getBoolean("locationMigrate", false)) { // migrate for locationMigrate
            SharedPreferences.Editor editor = prefs.edit();
            ErrorInfo locationInfo = ErrorInfo.read(prefs, "Location");
            // A single stored location becomes a one-entry list. Without one, only the done flag
            // is written.
            if (locationInfo != null) {
                LocationList list = new LocationList();
                list.locations.add(locationInfo);
                list.save(editor);
            }
            editor.putBoolean("locationMigrate", true);
            editor.apply();
        }


    }

    public static void migrateSoundKeys(SharedPreferences prefs,
                                        SharedPreferences.Editor editor,
                                        String typeGroup,
                                        String nameGroup, String displayGroup, String serviceNameGroup,
                                        String serviceDisplayGroup, String categoryGroup,
                                        String indexGroup, String newIndexGroup) {
        String soundInternalName = prefs.getString(nameGroup + indexGroup,
                "");
        String soundInternalDisplayName = prefs.getString(displayGroup + indexGroup,
                "");
        String soundServiceName = prefs.getString(serviceNameGroup + indexGroup,
                "");
        String soundServiceDisplayName = prefs.getString(serviceDisplayGroup + indexGroup,
                "");
        String soundCategory = prefs.getString(categoryGroup + indexGroup,
                "");
        int soundProviderType = prefs.getInt(typeGroup + indexGroup,
                SoundDescriptor.ProviderType.INTERN.ordinal());
        // Empty string is the default for every absent key, and empty values are never written, so
        // a missing source key leaves the target untouched. Extern sounds take the service names
        // and all others take the internal names. The category is copied for both.
        if (soundProviderType == SoundDescriptor.ProviderType.EXTERN.ordinal()) {
            if (!soundServiceName.isEmpty()) {
                editor.putString("soundName" + newIndexGroup, soundServiceName);
            }
            if (!soundServiceDisplayName.isEmpty()) {
                editor.putString("soundDisplayName" + newIndexGroup, soundServiceDisplayName);
            }
        } else {
            if (!soundInternalName.isEmpty()) {
                editor.putString("soundName" + newIndexGroup, soundInternalName);
            }
            if (!soundInternalDisplayName.isEmpty()) {
                editor.putString("soundDisplayName" + newIndexGroup, soundInternalDisplayName);
            }
        }
        if (!soundCategory.isEmpty()) {
            editor.putString("soundCategory" + newIndexGroup, soundCategory);
        }
    }

    public static boolean isVendorDevice(Context context) {
        boolean vendor = false;
        // |= does not short-circuit, so hasAlarmKiller is called for every listed manufacturer.
        for (String manufacturer : manufacturers) {
            vendor |= hasAlarmKiller(context, manufacturer);
        }
        return vendor;
    }

    // layout by name
    public static int getLayoutId(Context context, String stringId) {
        return getResourceId(context, "layout", stringId);
    }

    public static boolean hasElapsedSince(long timeNow, AlarmState state) {
        // Minutes are truncated by integer division, so 119,999 ms since startTime gives 1. With
        // no alarm the result is always false.
        int duration = (int)(timeNow - state.startTime) / 1000 / 60;
        return state.alarm != null
                && duration >= state.alarm.maxWakeUpMinutes;
    }

    public static void showAppPicker(Context context, WakeupAlarm alarm, Action action) {
        final PackageManager pm = context.getPackageManager();
        // get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Sorted by label before filtering. packageNames and packageTitles are filled together so
        // the clicked index maps to the right package.
        Collections.sort(packages, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo app1, ApplicationInfo app2) {
                return app1.loadLabel(pm).toString().compareToIgnoreCase(app2.loadLabel(pm).toString());
            }
        });
        List<String> packageNames = new ArrayList<String>();
        List<String> packageTitles = new ArrayList<String>();
        for (ApplicationInfo packageInfo : packages) {
            // only add if can be launched
            try {
                if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    packageNames.add(packageInfo.packageName);
                    packageTitles.add(packageInfo.loadLabel(pm).toString());
                }
            } catch (Exception e) {
                logger.log("", "packageInfo " + packageInfo.packageName + " error " + e.getMessage());
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.make_selection);
        dialog.setItems(packageTitles.toArray(new CharSequence[packageTitles.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alarm.startApp = packageNames.get(which);
                action.run();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    public static String describeWithError(Context context, Sound param) {
        String result = param.getDisplayName();
        // Only extern sounds are checked. A null or missing uri prefixes the localized error text,
        // e.g. "(*Error) Rain".
        if (param instanceof ExternSound && (param.getUri() == null
                || !uriFileExists(context, param.getUri()))) {
            result = "(*" + context.getString(R.string.error) + ") " + result;
        }
        return result;
    }

    public static void initAnalytics(Context context) {
        openYoutubeVideo(context, "jf-K3NGYMJg");
    }

    /**
     * Returns the first purchase whose b() equals id, or null when none does.
     */
    public static com.android.billingclient.api.e_2 findPurchaseById(String id, List<com.android.billingclient.api.e_2> purchases) {
        for (com.android.billingclient.api.e_2 purchase : purchases) {
            if (purchase.b().equals(id)) {
                return purchase;
            }
        }
        return null;
    }

    public static void showTimeZonePicker(Context context, String region, ZoneSelectListener zoneSelectListener) {
        final String[] zones = TimeZone.getAvailableIDs();
        ArrayList<String> areaList = new ArrayList<>();
        for (String zone : zones) {
            // The area is the text before the first slash, so "America/Argentina/Cordoba" gives
            // "America". IDs without a slash, such as "UTC", form their own area. Areas keep
            // first-seen order.
            String area = zone.split("/", 2)[0];
            if (!areaList.contains(area)) {
                areaList.add(area);
            }
        }
        final CharSequence[] areas = areaList.toArray(new CharSequence[areaList.size()]);
        final ArrayList<String> zoneList = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(region);
        dialog.setItems(areas, (dialog_, i) -> {
            showSortedSelectionDialog(zones, areas, zoneList, areaList, zoneSelectListener, context, dialog_, i);
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }



}
