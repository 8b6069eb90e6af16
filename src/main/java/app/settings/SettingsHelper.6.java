package app.settings;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.github.mikephil.charting.charts.BarChart;

import app.audio.ExternSound;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundItem;
import config.AlarmConfig;
import app.countdown.CountdownDataList;
import dynamic.DynamicFeatureCallback;
import dynamic.DynamicFeatureException;
import dynamic.DynamicFeatureInfo;
import dynamic.DynamicFeatureState;
import features.FeatureInstaller;
import log.Action;
import log.AppLog;
import app.prefs.AppSettings;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;
import workout.WeekScore;
import workout.WorkoutEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SettingsHelper extends AppLog {
    static DynamicFeatureInfo cachedRadioDialog;
    static boolean dynamicInstallStarted;
    static boolean downloadFailed;
    static boolean additionalFilesDownloading;

    public static void recordVersionInfo(
            Context context,
            SharedPreferences preferences)
    {
        SharedPreferences.Editor editor =
                preferences.edit();
        int actualVersionCode =
                getVersionCode(context);
        // -1 means no earlier run is recorded, so the first run always takes the upgrade branch
        // and stores PreviousVersion as -1.
        int lastVersionCode =
                preferences.getInt(
                        "LastRunVersion",
                        -1);

        if (!isPreferenceSet(preferences)) {
            editor.putInt(
                    "InitialVersion",
                    actualVersionCode);
            editor.putLong(
                    "InitialDate",
                    System.currentTimeMillis());
        }

        // Only a higher version code counts as an update. A downgrade or the same version only
        // rewrites LastRunVersion.
        if (actualVersionCode >
            preferences.getInt(
                    "LastRunVersion",
                    -1))
        {
            editor.putInt(
                    "PreviousVersion",
                    lastVersionCode);
            // Formatted with the default locale and time zone. Readers of UpdateDate must parse
            // "dd.MM.yyyy".
            String dateStr =
                    new SimpleDateFormat("dd.MM.yyyy").
                            format(new Date());
            editor.putString(
                    "UpdateDate",
                    dateStr);
        }
        // Written on every call, so the update branch runs once per version increase.
        editor.putInt(
                "LastRunVersion",
                getVersionCode(context));
        editor.apply();
    }

    public static void fillWeekScoreChart(
            BarChart weekScoreChart,
            WeekScore currentWeek,
            WeekScore previousWeek)
    {
        f4.b_2 set = (f4.b_2)
                weekScoreChart.
                        getBarData().
                        g().get(0);
        int max = 8;
        for (int i = 0; i < 8; i++) {
            float[] dayValues = new float[2];
            // Day scores are divided by 100, e.g. 250 becomes 2.5. A zero score is replaced by 0.1
            // so the first stack value is never zero.
            dayValues[0] =
                    (float) (currentWeek.dayScores[i]) / 100;
            if (currentWeek.dayScores[i] == 0) dayValues[0] = 0.1f;

            // Negative when the current week scored more than the previous one. Without a previous
            // week the second value stays 0.
            if (previousWeek != null) {
                // second stack holds the difference to the previous week
                dayValues[1] = (float) (
                        previousWeek.dayScores[i] -
                        currentWeek.dayScores[i]
                ) / 100;
            }
            // Each part is truncated separately before adding, e.g. 2.7 and 1.6 give 2 + 1 = 3.
            // max starts at 8, so the value handed to the left axis is never below 8.
            max = Math.max(
                    max,
                    (int) dayValues[0] + (int) dayValues[1]);
            set.o(i).p(dayValues);
        }
        int totalValue =
                currentWeek.total;
        float[] totalValues = new float[2];
        // Unlike the day scores, the total is used without dividing by 100.
        totalValues[0] = totalValue;
        if (totalValue == 0) {
            totalValues[0] = 0.1f;
        }
        if (previousWeek != null) {
            totalValues[1] = previousWeek.total -
                             totalValue;
        }
        max = Math.max(
                max,
                (int) totalValues[0] +
                (int) totalValues[1]);

        // Indices 0 to 7 hold days and index 8 holds the week total, matching the nine entries
        // created in setupWeekScoreChart.
        set.o(8).p(totalValues);
        ArrayList<l4.a_2> colors =
                new ArrayList<>();

        // Two colors with a previous week, one without, matching whether the second stack value is
        // filled.
        if (previousWeek != null)
            colors.add(new l4.a_2(
                        0xFF8FAADC,
                        0xFF8FAADC));
        colors.add(new l4.a_2(
                0xFF31579B,
                0xFF4472C4));
        set.S(colors);

        e4.a_2 mpAxisLeft =
                weekScoreChart.getAxisLeft();
        mpAxisLeft.F(max);

        weekScoreChart.y();
    }

    public static boolean anyFeatureNeeded(
            Context context,
            CountdownDataList aList) {
        boolean anyInstalled = false;
        // Stops at the first available widget. An empty list gives false.
        for (int i = 0;
             i < aList.items.size();
             i++)
        {
            if (isWidgetAvailable(context, aList.items.get(i))) {
                anyInstalled = true;
                break;
            }
        }
        return anyInstalled;
    }

    public static String getVersionLabel(
            Context context,
            Boolean showTime,
            AppSettings appSettings
    ) {
        String alarmTime =
                getAlarmLabel(context, showTime, appSettings);
        // The result reads as alarm label, a space, the version prefix, then the version name.
        return alarmTime +
               " " +
                context.getString(R.string.v) +
                SettingsHelper.getVersionName(context);
    }

    private static void onNotificationPermissionResult(
                            ResultCallback resultCallback,
                            AppSettings appSettings,
                            Action actionWithoutNotPermission,
                            int requestCode,
                            String[] permissions,
                            int[] grantResults)
    {
        logger.log(
                "",
                "postNotification onRequestPermissionsResult");

        // Results for any other request code are ignored and no callback fires.
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, is handled as a denial.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                logger.log(
                        "",
                        "postNotification Permission granted");
                if (resultCallback != null) {
                    resultCallback.onResult(true);
                }
            }
            else {
                logger.log(
                        "",
                        "postNotification Permission not granted");
                // Cleared before the fallback action and the callback run, so both already see
                // notifications off.
                appSettings.
                        osNotification = false;
                if (actionWithoutNotPermission != null) {
                    actionWithoutNotPermission.run();
                }
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }
        }
    }

    public static void setupWeekScoreChart(
            final Context context,
            BarChart weekScoreChart)
    {
        ArrayList<f4.c_2> values =
                new ArrayList<>();
        // Nine entries, indices 0 to 8: eight day slots plus the total, which fillWeekScoreChart
        // overwrites. Each holds two stacked values.
        for (int i = 0; i < 9; i++) {
            values.add(new f4.c_2(
                    i,
                    new float[2]));
        }

        f4.b_2 set =
                new f4.b_2(
                        values,
                        null);
        f4.a_2 data = new f4.a_2(set);
        data.s(false);
        weekScoreChart.setData(data);

        e4.a_2 yAxisRight =
                weekScoreChart.getAxisRight();
        yAxisRight.g(false);

        weekScoreChart.getDescription().g(false);
        weekScoreChart.getLegend().g(false);

        weekScoreChart.setTouchEnabled(false);
        e4.g_2 limitLine =
                new e4.g_2(
                        7,
                        null);
        limitLine.r(4);
        limitLine.h(0xFFFF8000);
        limitLine.q( 0xFFFF8000);
        limitLine.i(22);

        e4.h_2 xAxis =
                weekScoreChart.getXAxis();
        xAxis.H(false);
        xAxis.R( e4.h_2.a_2.BOTTOM );
        xAxis.I(1f);

        xAxis.F(8.5f);
        xAxis.J(9);
        xAxis.i(12);
        xAxis.Q(-30f);

        xAxis.M(new g4.c_2() {
            @Override
            public String a(float value, e4.a_2 axis) {
                int index = (int)value;
                String[] days =
                        context.getResources().
                                getStringArray(R.array.weekScoreLabelEntries);
                // Any index outside the label array, including fractional positions truncated past
                // the end, gets an empty label.
                if (index >=0 && index < days.length) return days[index];
                else return "";
            }
        });

        e4.a_2 mpAxisLeft =
                weekScoreChart.getAxisLeft();
        mpAxisLeft.j(limitLine);
        mpAxisLeft.H(false);
        mpAxisLeft.G(0 );
    }

    public static void setLaterExceptionMailTo(
            Context context,
            String mail) {
        SharedPreferences preferences =
                getAppPreferences(context);
        SharedPreferences.Editor editor =
                preferences.edit();
        editor.putString(
                "laterExceptionMailTo",
                mail);
        editor.apply();
    }

    public static void updateWorkoutProgress(
            String actualKey,
            View topParent,
            AppSettings appSettings,
            Context context)
    {
        ProgressBar workoutProgress =
                topParent.
                        findViewById(R.id.workoutProgress);
        TextView currentDay =
                topParent.
                        findViewById(R.id.currentDay);
        boolean on =
                SettingsHelper.
                        isWorkout28DaysAvailable(
                                actualKey,
                                appSettings);
        setVisibleOrGone(topParent, on);
        setVisibleOrGone(currentDay, on);

        setVisibleOrGone(topParent, on);
        setVisibleOrGone(currentDay, on);
        if (on) {
            // Multiplying before the integer division keeps precision, e.g. day 0 gives 3, day 13
            // gives 50 and day 27 gives 100.
            workoutProgress.setProgress(100 *
                    (appSettings.workoutSettings.currentDay + 1)
                                            / 28);
            currentDay.setText(getDayLabel(appSettings, context));
        }
    }

    public static NotificationCompat.Builder buildNotification(
            Context context,
            String textToDisplay,
            int notificationID,
            NotificationManager notificationManager,
            Class<?> intentClass)
    {
        // One channel per notificationID, e.g. id 3 gives channel "com.example.weatherproof3".
        // Reusing an id reuses its channel, and Android keeps the importance of a channel that
        // already exists.
        String channelId =
                "com.example.weatherproof" +
                        String.valueOf(notificationID);

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O)
        {
            // The third NotificationChannel argument is the importance level, so notificationID
            // also sets the importance and must be a value the platform accepts as one.
            NotificationChannel channel =
                    new NotificationChannel(
                            channelId,
                            "com.example.weatherproof",
                            notificationID);

            if (notificationManager != null) {
                notificationManager.
                        createNotificationChannel(
                                channel);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        channelId).
                        o(R.drawable.smallicon);

        builder.h(textToDisplay);
        builder.g(
                PendingIntent.
                        getActivity(
                                context,
                                0,
                                new Intent(
                                        context,
                                        intentClass),
                                addNoLimitsFlag(0)));
        return builder;
    }

    public static Sound createSelectionItem(
            Context context,
            String key,
            String selection) {
        Sound soundItem;
        if (key.startsWith("select"))
            soundItem =
                    new ExternSound(
                            "",
                            "",
                            key
                    );
        else {
            if (key.startsWith("playlist"))
                soundItem =
                        new Playlist(
                                key,
                                selection,
                                context);
            else
                soundItem =
                        new SoundItem(key, selection);
        }
        return soundItem;
    }

    private static void onDownloadStateChanged(
            Context context,
            DynamicFeatureCallback dynamicFeatureCallback,
            DynamicFeatureState state)
    {
        String message = "";
        // 5: installed
        if (state.getState() == 5) {
            message =
                    context.getString(R.string.download_complete);
            createNotificationChannels(context);
            // The callback runs before FeatureInstaller.install and before history is logged.
            dynamicFeatureCallback.
                    onResult(cachedRadioDialog);
            FeatureInstaller.install(context);
            logDynamicHistory(
                    context,
                    true,
                    state.getState());
        }
        // 2: downloading
        else if (state.getState() == 2 &&
                dynamicInstallStarted) {
            message =
                    context.getString(R.
                            string.
                            dowloading_additional_files);
            // Cleared on the first downloading update, so the downloading toast appears once per
            // started install.
            dynamicInstallStarted = false;
            additionalFilesDownloading = true;
        }
        // 6: failed
        else if (state.getState() == 6) {
            message =
                    context.getString(R.string.download_failed) +
                            "(" + state.getDetail()  + ")";
            logDynamicHistory(
                    context,
                    false,
                    state.getState());
        }
        if(!message.isEmpty()) {
            AppLog.logger.log("dynamic", message);
            Toast.makeText(
                    context.getApplicationContext(),
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    public static double getPriceAmount(com.android.billingclient.api.e_2 details) {
        // The cast covers the whole amount before dividing, so the fraction survives, e.g. 4990000
        // becomes 4.99.
        return (double)(
                isSubscription(details) ?
                            getFirstProductDetails(details).
                                    c()  :
                            details.a().
                                    b()) / 1000000;
    }

    public static boolean showWarningDialog(
            final Context context,
            final AdEventListener adEventListener,
            String warning,
            final String prefTest,
            final boolean withDontShowAnotherTime)
    {
        SharedPreferences preferences =
                getAppPreferences(context);
        // Once prefTest is true nothing is shown and false is returned. true means the dialog was
        // shown.
        if (preferences.getBoolean(
                prefTest,
                false))
        {
            return false;
        }

        AlertDialog.Builder dialog =
                new AlertDialog.Builder(context);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(warning);
        // Not cancelable, so the dialog closes only through one of its buttons and each path
        // reaches adEventListener.
        dialog.setCancelable(false);

        dialog.setNeutralButton(
                R.string.open_settings,
                (dialogInterface, i) ->
                        onOpenSettingsClicked(
                                context,
                                adEventListener,
                                dialogInterface,
                                i));

        dialog.setPositiveButton(
                R.string.done,
                (dialogInterface, i) ->
                        onDialogPrefClick(
                                withDontShowAnotherTime,
                                preferences,
                                prefTest,
                                adEventListener,
                                dialogInterface,
                                i));

        if (withDontShowAnotherTime) {
            dialog.setNegativeButton(
                    R.string.ignore,
                    (dialogInterface, i) ->
                            onDialogConfirm(
                                    preferences,
                                    prefTest,
                                    adEventListener,
                                    dialogInterface,
                                    i));
        }
        else {
            dialog.setNegativeButton(
                    R.string.later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i) {
                            adEventListener.onClose();
                        }
                    });
        }

        final AlertDialog alert =
                dialog.create();
        alert.show();
        return true;
    }

    public static boolean isDynamicFeatureRequired(
            Context context,
            AlarmConfig alarm) {
        // && binds tighter than ||, so this reads as (wakeupEnabled && sound enabled) ||
        // (relaxEnabled && (relax or sleep raw resource check)). Neither flag alone makes this
        // true.
        return alarm.wakeupEnabled &&
               isAnyEnabled(
                    context,
                    alarm.sound) ||
               alarm.relaxEnabled &&
                       (isIconAvailable(
                               context,
                               "raw",
                               "relax") ||
                        isIconAvailable(
                                context,
                                "raw",
                                "sleep"));
    }

    public static int getVersionCode(Context context) {
        PackageInfo pInfo =null;
        try {
            pInfo = context.
                    getPackageManager().
                    getPackageInfo(
                            context.getPackageName(),
                            0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return pInfo.versionCode;
    }

    public static Intent createAlarmManagerIntent(Context context) {
        Intent intent =
                new Intent(
                        context,
                        WakeupActivity.class);
        intent.putExtra(
                "AlarmManStart",
                true);
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP brings an existing
        // WakeupActivity to the top instead of stacking another.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void onDownloadFailed(
            final Context context,
            DynamicFeatureCallback dynamicFeatureCallback,
            Exception e)
    {
        String message =
                context.getString(R.string.download_failed);
        // Stays 0 for exceptions other than DynamicFeatureException, and 0 is what gets logged
        // then.
        int errorCode = 0;
        if (e instanceof DynamicFeatureException) {
            errorCode =
                    ((DynamicFeatureException) e).getErrorCode();
            message =
                    message + "(" + errorCode + ").\n";
            // -10: insufficient storage
            if( errorCode == -10) {
                message += context.getString(R.string.no_space);
            }
            // -14: store app missing
            else if (errorCode == -14){
                message += context.getString(R.string.install_play_store);
            }
            // -6: network error
            else if (errorCode == -6) {
                message += context.getString(R.string.no_internet);
            }
            else message += e.getMessage();
        } else {
            message += ". " + e.getMessage() + "\n" +
                         context.getString(R.string.is_play_store_installed_question);
        }
        Toast.makeText(
                context.getApplicationContext(),
                message,
                Toast.LENGTH_LONG).show();

        AppLog.logger.log("dynamic", message);
        logDynamicHistory(
                context,
                false,
                errorCode);

        // Set before the callback runs, so the callback already sees the failure. The callback is
        // invoked on failure as well as on success.
        downloadFailed = true;
        dynamicFeatureCallback.onResult(
                cachedRadioDialog);
    }

    public static boolean isDynamicAlarm(
            Context context,
            WakeupAlarm alarm) {
        boolean dynamic = false;
        // A null alarm or inactive sound is never dynamic. The second sound settings count only
        // when soundChangeFinal is set.
        if (alarm != null &&
            alarm.soundActive)
        {
            dynamic = isAnyEnabled(
                    context,
                    alarm.soundSettings[0]);
            if (alarm.soundChangeFinal &&
                    isAnyEnabled(
                            context,
                            alarm.soundSettings[1]))
                dynamic = true;
        }
        return dynamic;
    }

    public static String getVersionName(Context context) {
        PackageInfo pInfo =null;
        try {
            pInfo = context.
                    getPackageManager().
                    getPackageInfo(
                            context.getPackageName(),
                            0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    private static int compareTimeZones(
            long referenceTime,
            String lhsZone,
            String rhsZone)
    {
        // Offsets are taken at referenceTime, so daylight saving in effect at that moment counts.
        // The difference is in milliseconds and stays far inside int range, since offsets lie
        // within about a day.
        int left =
                TimeZone.getTimeZone(lhsZone).
                        getOffset(referenceTime);
        int right =
                TimeZone.getTimeZone(rhsZone).
                        getOffset(referenceTime);
        // Positive when lhs is ahead, e.g. UTC+1 against UTC gives 3600000, so lhs sorts after
        // rhs.
        int result = left - right;

        // For timezones with the same offset,
        // we let their order depend on the
        // alphabetical order of their names.
        if (result == 0) {
            // Equal offsets fall back to a case-insensitive name order, so the sort is
            // deterministic.
            result =  lhsZone.compareToIgnoreCase(rhsZone);
        }
        return result;
    }

    public static List<String> getPurchasedSkus(
            List<Purchase> purchases) {
        ArrayList<String> skus = new ArrayList<>();
        // Products of all purchases are flattened in order. Duplicates are kept and an empty list
        // gives an empty result.
        for (Purchase purchase: purchases) {
            for (String sku : purchase.b()) {
                skus.add(sku);
            }
        }
        return skus;
    }

    public static void applyRepeatMode(
            String actualRepeatProfile,
            WakeupAlarm wakeupAlarm) {
        // Stored first, so the later checks on wakeupAlarm.repeatProfile compare the same value.
        // An unknown profile changes nothing else.
        wakeupAlarm.repeatProfile =
                actualRepeatProfile;

        if (actualRepeatProfile.
                equals("no"))
        {
            // "no" leaves interval, start date and day masks as they were.
            wakeupAlarm.repeatFrequency =
                    "no";
        }
        else if (wakeupAlarm.repeatProfile.
                equals("daily"))
        {
            wakeupAlarm.repeatFrequency =
                    "daily";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
        }
        else if (wakeupAlarm.repeatProfile.
                equals("workdays"))
        {
            wakeupAlarm.repeatFrequency =
                    "weekly";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            // The mask is reset before adding days so days from an earlier profile do not remain.
            wakeupAlarm.repeatWeekdaysBits = 0;
            wakeupAlarm.addWeekday(
                    Calendar.MONDAY);
            wakeupAlarm.addWeekday(
                    Calendar.TUESDAY);
            wakeupAlarm.addWeekday(
                    Calendar.WEDNESDAY);
            wakeupAlarm.addWeekday(
                    Calendar.THURSDAY);
            wakeupAlarm.addWeekday(
                    Calendar.FRIDAY);
        }
        else if (wakeupAlarm.repeatProfile.
                equals("individualWeekdays"))
        {
            wakeupAlarm.repeatFrequency =
                    "weekly";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            // Starts with no weekdays. The days are chosen afterwards.
            wakeupAlarm.repeatWeekdaysBits = 0;
        }
        else if (wakeupAlarm.repeatProfile.
                equals("weekend"))
        {
            wakeupAlarm.repeatFrequency =
                    "weekly";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            wakeupAlarm.repeatWeekdaysBits = 0;
            wakeupAlarm.addWeekday(
                    Calendar.SATURDAY);
            wakeupAlarm.addWeekday(
                    Calendar.SUNDAY);
        }
        else if (wakeupAlarm.repeatProfile.
                equals("moTillSa"))
        {
            wakeupAlarm.repeatFrequency =
                    "weekly";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            wakeupAlarm.repeatWeekdaysBits = 0;
            wakeupAlarm.addWeekday(
                    Calendar.MONDAY);
            wakeupAlarm.addWeekday(
                    Calendar.TUESDAY);
            wakeupAlarm.addWeekday(
                    Calendar.WEDNESDAY);
            wakeupAlarm.addWeekday(
                    Calendar.THURSDAY);
            wakeupAlarm.addWeekday(
                    Calendar.FRIDAY);
            wakeupAlarm.addWeekday(
                    Calendar.SATURDAY);
        }
        else if (wakeupAlarm.repeatProfile.
                equals("individualDaysEverySecondWeek"))
        {
            wakeupAlarm.repeatFrequency =
                    "weekly";
            // Weekly with interval 2 gives every second week.
            wakeupAlarm.repeatInterval = 2;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            wakeupAlarm.repeatWeekdaysBits = 0;
        }
        else if (wakeupAlarm.repeatProfile.
                equals("everySecondDay"))
        {
            wakeupAlarm.repeatFrequency =
                    "daily";
            wakeupAlarm.repeatInterval = 2;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
        }
        else if (wakeupAlarm.repeatProfile.
                equals("individualDaysOfMonth"))
        {
            wakeupAlarm.repeatFrequency =
                    "monthly";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            wakeupAlarm.repeatMonthDaysBits = 0;
        }
        else if (wakeupAlarm.repeatProfile.
                equals("customRepeat"))
        {
            wakeupAlarm.repeatFrequency =
                    "daily";
            wakeupAlarm.repeatInterval = 1;
            wakeupAlarm.setStartDate(
                    System.currentTimeMillis());
            // Chained assignment clears both the weekday and month-day masks.
            wakeupAlarm.repeatWeekdaysBits =
            wakeupAlarm.repeatMonthDaysBits = 0;
        }
    }

    public static ArrayList<WorkoutEntry>
        getWorkoutDayOptions(
            Context context,
            AppSettings settings,
            int day) {
        ArrayList<WorkoutEntry>
                workouts = new ArrayList<>();
        // The array is looked up by the name workoutKey + "Values". If no such resource exists,
        // getIdentifier returns 0 and getStringArray throws.
        String[] availableWorkouts = context.
                getResources().
                getStringArray(context.
                        getResources().
                        getIdentifier(
                                settings.workoutSettings.workoutKey +
                                        "Values",
                                "array",
                                context.getPackageName()));

        String[] workout_28_daysValues =
                context.getResources().
                        getStringArray(R.array.workout_28_daysValues);
        String[] workout_28_daysEntries =
                context.getResources().
                        getStringArray(R.array.workout_28_daysEntries);
        String workout28DayName =
                findEntryForValue(
                        settings.workoutSettings.workoutKey,
                        workout_28_daysEntries,
                        workout_28_daysValues);
        for (int i = 0; i < availableWorkouts.length; i++) {
            // The array position i is passed along with each entry, so positions must stay stable
            // in the resource.
            WorkoutEntry actualWorkout =
                    new WorkoutEntry(
                            availableWorkouts[i].toString(),
                            settings.workoutSettings.workoutKey,
                            workout28DayName,
                            i);
            if (actualWorkout.isAvailableOn(day)) {
                workouts.add(actualWorkout);
            }
        }
        return workouts;
    }

    private static boolean needsDynamicFeatureInstall(
            Context context,
            AlarmManagement alarmManagement,
            AlarmState backupAlarm,
            AppSettings appSettings) {
        logger.log(
                "dynamic",
                "checkIfNeedInstallDynamicFeature");
        boolean installNeeded = false;

        for (WakeupAlarm wakeupAlarm :
                alarmManagement.alarms) {
            if (isDynamicAlarm(
                    context,
                    wakeupAlarm)) {
                installNeeded = true;
                break;
            }
        }

        boolean backupSound =
                backupAlarm != null &&
                isDynamicAlarm(
                        context,
                        backupAlarm.alarm);

        // installNeeded covers the regular alarms and is checked last. The other checks
        // short-circuit in the order listed.
        return
                backupSound ||
                isDynamicFeatureRequired(
                        context,
                        appSettings.sleepConfig) ||
                isDynamicFeatureRequired(
                        context,
                        appSettings.relaxConfig) ||
                isDynamicAlarm(
                        context,
                        appSettings.mediaAlarm) ||
                isAnyEnabled(
                        context,
                        appSettings.extraSettings.extraEnabled) ||
                anyFeatureNeeded(
                        context,
                        appSettings.countdowns) ||
                installNeeded;
    }

    public static Bundle createInstallDaysBundle(Context context) {
        Bundle firebaseBundle =
                new Bundle();
        firebaseBundle.putInt(
                "install_days",
                (int) getDaysSince(
                        getAppPreferences(context)));
        return firebaseBundle;
    }

    private static String getSleepTimerHint(
            Context context,
            WakeupAlarm wakeupAlarm)
    {
        String sleepTimerHint = "";
        // Empty when sleep hours are off. Otherwise the hint starts on a new line.
        if (wakeupAlarm.useSleepHours) {
            sleepTimerHint = "\n" +
                context.getString(R.string.use_sleep_timers) +
                ".";
        }
        return sleepTimerHint;
    }

    public static void showUnlockDialog(
            final Context host,
            final AppSettings appSettings) {
        AlertDialog.Builder callSettingDialog =
                new AlertDialog.Builder(host);
        String message =
                host.getString(R.string.congrats_unlock) +
                "\n\n";
        callSettingDialog.setMessage(message +
                host.getString(R.string.close_settings_once) +
                "\n\n" +
                host.getString(R.string.happyReview));
        // Not cancelable. OK always leads on to the rating dialog.
        callSettingDialog.setCancelable(false);

        callSettingDialog.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface,
                            int i) {
                        showRatingDialog(
                                host,
                                host.getString(R.string.five_star_rating_desc));
                    }
                });
        final AlertDialog alert =
                callSettingDialog.create();
        alert.show();
    }

    public static void showSilverAward(
            ImageView golden_star,
            TextView rateMeButton) {
        golden_star.setImageResource(R.drawable.medal_silver);
        rateMeButton.setText(R.string.silver_award_title);
    }

    public static boolean hasPreviousWorkoutDay(
            Context context,
            AppSettings appSettings) {
        boolean hasWorkout = false;
        // Day 0 has no previous day. Otherwise the result is true if any workout available on the
        // previous day is recorded.
        if (appSettings.workoutSettings.currentDay == 0)
            return false;
        else {
            ArrayList<WorkoutEntry> workouts =
                    getWorkoutDayOptions(
                            context,
                            appSettings,
                            appSettings.workoutSettings.currentDay - 1);
            for (int i = 0; i < workouts.size(); i++) {
                WorkoutEntry entry =
                        workouts.get(i);
                if (appSettings.workoutSettings.hasWorkout(entry)) {
                    hasWorkout = true;
                }
            }
            return hasWorkout;
        }
    }

    public static String getNextAlarmText(
            Context context,
            WakeupAlarm alarmNow) {
        // Stays "no" only for alarms that are not sun based.
        String nextAlarmText = context.getString(R.string.no);
        long nextAlarmTime = alarmNow.getPreAlarmMillis(System.currentTimeMillis());
        Calendar nextAlarm =
                Calendar.getInstance();
        nextAlarm.setTimeInMillis(nextAlarmTime);
        if (alarmNow.isSunBased()) {
            // The day of year comes from the default time zone. Every mode other than SUNRISE is
            // handled as sunset.
            boolean isSunriseDay =
                    alarmNow.isSunDay(nextAlarm.get(Calendar.DAY_OF_YEAR));
            nextAlarmText = alarmNow.adjustWakeupTime ==
                    WakeupAlarm.WakeupAdjustMode.SUNRISE ?
                    (isSunriseDay ?
                            formatAlarmTitle(
                                    alarmNow,
                                    context.getString(R.string.start_local_sunrise),
                                    context.getString(R.string.x_min_before_sunrise),
                                    context.getString(R.string.x_min_after_sunrise)) :
                            context.getString(R.string.no_sunrise))
                    :
                    (isSunriseDay ?
                            formatAlarmTitle(
                                    alarmNow,
                                    context.getString(R.string.start_local_sunset),
                                    context.getString(R.string.x_min_before_sunset),
                                    context.getString(R.string.x_min_after_sunset)) :
                            context.getString(R.string.no_sunset));
        }
        return nextAlarmText;
    }

    private static void showSortedSelectionDialog(
            String[] timeZones,
            CharSequence[] entries,
            final ArrayList items,
            final ArrayList entriesAdapted,
            final SelectionCallback selectionCallback,
            Context context,
            final DialogInterface dialog,
            final int which)
    {
        // One timestamp serves both the sort and the offset labels, so the order and the displayed
        // offsets cannot disagree across a DST change.
        final long now = System.currentTimeMillis();

        // collect all time zones whose first part matches the chosen entry
        for (String s : timeZones) {
            // Limit 2 splits at the first slash only, e.g. "America/Argentina/Salta" gives
            // "America" and "Argentina/Salta". An id without a slash yields the whole id.
            String cityName = s.split("/", 2)[0];
            if (entries[which].equals(cityName)) {
                // items is appended to, not cleared here, so it must come in empty or earlier
                // entries stay in the list.
                items.add(s);
            }
        }

        // Sort the items based on the time zone from the earliest time to the latest.
        Collections.sort((ArrayList<String>) items, (lhsZone, rhsZone) ->
                                    compareTimeZones(now, lhsZone, rhsZone));

        // label each time zone with its current GMT offset
        entriesAdapted.clear();
        for (String item : (ArrayList<String>) items) {
            String[] spromer = item.split("/", 2);
            // Label text is everything after the first slash, or the whole id when it has none.
            String instany  = spromer.length > 1 ? spromer[1] : spromer[0];
            String title = formatGmtOffset(item, instany, now);
            entriesAdapted.add(title);
        }

        // a single match is selected directly
        if(items.size() == 1) {
            selectionCallback.onSelected((String) items.get(0));
        }
        else {
            // entriesAdapted follows the sorted order of items, so the tapped index maps to the
            // same position in items.
            CharSequence[] result = (CharSequence[]) entriesAdapted.toArray(
                    new CharSequence[entriesAdapted.size()]);

            AlertDialog.Builder cityDialog =
                    new AlertDialog.Builder(context);
            cityDialog.setTitle(R.string.make_selection);
            cityDialog.setItems(
                    result,
                    (itemsIterator, indexItem) ->
                            onListItemSelected(
                                    selectionCallback,
                                    items,
                                    itemsIterator,
                                    indexItem));
            AlertDialog dlgCity =
                    cityDialog.create();
            dlgCity.show();
        }
    }
}
