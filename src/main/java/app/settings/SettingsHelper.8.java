package app.settings;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.countdown.Countdown;

import workout.WorkoutEntry;

import base.Action;
import base.AppLog;

import app.wakeup.AlarmState;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;

public class SettingsHelper extends AppLog {

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    public static String getRepeatDaysLabel(Context context, AlarmSettings.WakeupAlarm alarmSettings) {
        String result = "";
        if(alarmSettings.isEveryDay())
            result = context.getString(R.string.all);
        else if(alarmSettings.isWeekendOnly())
            result = context.getString(R.string.Weekend);
        else if(alarmSettings.isWeekdaysOnly())
            result = context.getString(R.string.Workdays);
        else {
            // Days are always listed Monday to Sunday. If no day is set, the result is an empty
            // string.
            if(alarmSettings.hasWeekday(Calendar.MONDAY))
                result = appendWithComma(result, context.getString(R.string.Mondays));
            if(alarmSettings.hasWeekday(Calendar.TUESDAY))
                result = appendWithComma(result, context.getString(R.string.Tuesdays));
            if(alarmSettings.hasWeekday(Calendar.WEDNESDAY))
                result = appendWithComma(result, context.getString(R.string.Wednesdays));
            if(alarmSettings.hasWeekday(Calendar.THURSDAY))
                result = appendWithComma(result, context.getString(R.string.Thursdays));
            if(alarmSettings.hasWeekday(Calendar.FRIDAY))
                result = appendWithComma(result, context.getString(R.string.Fridays));
            if(alarmSettings.hasWeekday(Calendar.SATURDAY))
                result = appendWithComma(result, context.getString(R.string.Saturdays));
            if(alarmSettings.hasWeekday(Calendar.SUNDAY))
                result = appendWithComma(result, context.getString(R.string.Sundays));
        }
        return result;
    }

    public static void openProStorePage(Context context) {
        openUrlWithReferrer(context, "market://details?id=com.gallatra.gentlewakeuppro", "https://play.google.com/store/apps/details?id=com.gallatra.gentlewakeuppro");
    }

    public static void removePreference(PreferenceFragment preferenceFragment, Preference preference) {
        // Searches the whole preference screen for the group that holds this preference. A
        // preference not on the screen throws.
        PreferenceGroup parent = findParentGroup(preferenceFragment.getPreferenceScreen(), preference);
        if(parent == null)
            throw new RuntimeException("Couldn't find preference");
        parent.removePreference(preference);
    }

    public static void showGetFullAppDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.get_full_app);
        builder.setMessage(text);
        builder.setIcon(R.drawable.gentle_wakeup);
        // Not cancellable. The No button just closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openAppPage(context);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public static String formatDuration(int bonusMinutes) {
        // Examples: 120 gives "2 h", 90 gives "1.5 h", 100 gives "1.7 h", and 45 gives "45 min". A
        // value of 0 or less gives "0 min" or "-5 min". String.format uses the default locale, so
        // the decimal separator can be a comma.
        int hours = bonusMinutes / 60;
        int minutes = bonusMinutes - hours * 60;
        String s = "";
        if(hours > 0 && minutes == 0)
            s = String.format("%d h", hours);
        else if(hours > 0 && minutes > 0)
            s = String.format("%.1f h", bonusMinutes / 60.0f);
        else
            s += String.format("%d min", bonusMinutes);
        return s;
    }

    public static ArrayList<WorkoutEntry> getWorkoutActivities(Context context, String category, String categoryLabel, AppSettings appSettings) {
        ArrayList<WorkoutEntry> workoutEntries;
        String[] activities;
        String[] myActivities = context.getResources().getStringArray(R.array.workout_my_activitiesValues);
        if(category.equals("workout_favorites")) {
            // This returns the settings' own list object, so a caller that changes the result
            // changes favoriteEntries.
            workoutEntries = appSettings.workoutSettings.favoriteEntries;
        }
        else if(category.startsWith("workout_target_")) {
            workoutEntries = new ArrayList<>();
            // Reads the single character right after the 15-character prefix "workout_target_", so
            // target can only be 0 to 9. A non-digit there makes parseInt throw.
            int target = Integer.parseInt(String.valueOf(category.charAt(15)));
            String[] categories = context.getResources().getStringArray(R.array.workoutCategoryValues);
            String[] categoryLabels = context.getResources().getStringArray(R.array.workoutCategoryEntries);
            // Starts at 1, so the first category entry is never scanned. Favorites, 28 days, my
            // activities and the target categories themselves are skipped.
            for(int i=1; i<categories.length; i++) {
                String cat = categories[i].toString();
                if(cat.equals("workout_favorites") || cat.equals("workout_28_days") || cat.equals("workout_my_activities") || cat.startsWith("workout_target_"))
                    continue;
                // getIdentifier returns 0 when no array named category + "Values" exists, and
                // getStringArray(0) then throws Resources.NotFoundException.
                int id = context.getResources().getIdentifier(cat + "Values", "array", context.getPackageName());
                activities = context.getResources().getStringArray(id);
                for(int j=0; j<activities.length; j++) {
                    String act = activities[j].toString();
                    // add entries with exactly one target first
                    WorkoutEntry workoutEntry = new WorkoutEntry(act, cat, categoryLabels[i].toString(), j);
                    if(workoutEntry.targetFlags[target]) {
                        if(workoutEntry.countTargets() == 1)
                          workoutEntries.add(workoutEntry);
                    }
                }
                // Second pass: entries that hit this target and also others come after the
                // single-target ones. Each entry is added at most once.
                for(int j=0; j<activities.length; j++) {
                    String act = activities[j].toString();
                    WorkoutEntry workoutEntry = new WorkoutEntry(act, cat, categoryLabels[i].toString(), j);
                    if(workoutEntry.targetFlags[target])
                        if(workoutEntry.countTargets() > 1)
                            workoutEntries.add(workoutEntry);
                }
            }
        }
        else {
            String arrayCategory = category;
            if(isWorkout28DaysAvailable(category, appSettings))
                arrayCategory = appSettings.workoutSettings.defaultCategory;
            int id = context.getResources().getIdentifier(arrayCategory + "Values", "array", context.getPackageName());
            activities = context.getResources().getStringArray(id);
            workoutEntries = new ArrayList<>(activities.length);
            String[] labels = context.getResources().getStringArray(R.array.workout_28_daysEntries);
            for (int i = 0; i < activities.length; i++) {
                String act = activities[i].toString();
                WorkoutEntry workoutEntry = new WorkoutEntry(act, category, categoryLabel, i);
                // Labels are taken by position, so workout_28_daysEntries must be at least as long
                // as the activity array.
                if(isWorkout28DaysLocked(category, appSettings))
                    workoutEntry.label = labels[i].toString();
                else if(category.equals("workout_my_activities")) {
                    // my activities entries are matched by the prefix "value|". The first matching
                    // entry wins, and the label stays unchanged if nothing matches.
                    String key = "" + workoutEntry.value + "|";
                    for(int j=0; j<myActivities.length; j++) {
                        if (myActivities[j].startsWith(key)) {
                            workoutEntry.label = context.getResources().getStringArray(R.array.workout_my_activitiesEntries)[j];
                            break;
                        }
                    }
                }
                workoutEntries.add(workoutEntry);
            }
        }
        return workoutEntries;
    }

    public static void openAmazonSkillsStore(Context context) {
        // The country code picks the store domain, and any other or empty country falls back to
        // "com".
        String country = Locale.getDefault().getCountry();
        String extension = "com";
        if(country.equalsIgnoreCase("de"))
            extension = "de";
        else if(country.equalsIgnoreCase("in"))
            extension = "in";
        else if(country.equalsIgnoreCase("gb"))
            extension = "co.uk";
        else if(country.equalsIgnoreCase("ca"))
            extension = "ca";
        else if(country.equalsIgnoreCase("au"))
            extension = "com.au";
        String url = "https://skills-store.amazon." + extension + "/deeplink/dp/B081VGVGTT?deviceType=app&share&refSuffix=ss_copy";
        openWebsite(context, url);
    }

    public static void updatePremiumTitle(SettingsFragment pref, Context context, SettingsState settingsState) {
        Preference premium = pref.findPreference("premium");
        // The title is cleared once the product is available, otherwise it shows the free trial
        // count.
        if(settingsState.appSettings.isAvailable(settingsState.inAppInfo.productId, getAppPreferences(context)))
            premium.setTitle("");
        else
            premium.setTitle(String.format(context.getString(R.string.premium_try_free), getDefaultRepeatCount()));
    }

    /**
     * Does nothing unless compare or scheduleNext is set. The missed-alarm notification is sent
     * only when scheduleNext and osNotification are both set.
     */
    public static void updateAlarmSchedule(Context context, boolean compare, boolean scheduleNext, AlarmManagement alarm, AppSettings appSettings, AlarmState alarmState, boolean quiet, boolean hideNotification) {
        if (scheduleNext && appSettings.osNotification)
            notifyMissedAlarm(context, appSettings, alarmState);
        if (compare || scheduleNext) {
            SharedPreferences.Editor editor = getAppPreferences(context).edit();
            // Both pending alarms are cancelled before anything is rescheduled, so a stale alarm
            // never stays registered next to the new one.
            unscheduleSnoozeAlarm(context, alarm);
            alarm.cancelMainAlarm(context);
            // if scheduleNext is true then first deactivate expired single time alarms
            if (scheduleNext && alarmState.currentAlarm != null) {
                // With scheduleNext, an alarm that does not repeat has just fired and is switched
                // off.
                if (alarmState.currentAlarm.isRepeatNone())
                    alarmState.currentAlarm.alarmActive = false;
                alarmState.currentAlarm.deactivateIfExpired();
            }
            if (scheduleNext)
                appSettings.resetShiftMinutes(editor);
            alarmState.rescheduleRequested = false;

            long nextLaunch = System.currentTimeMillis();
            // The search starts at the later of now and skipTimeStamp, so a skipped alarm is not
            // found again. With now at 1000 and skipTimeStamp at 5000, the search starts at 5000.
            long nextStartTime = max(nextLaunch, appSettings.skipTimeStamp);

            log.log("", "getNextActiveAlarmIndex from: " + nextStartTime + " now: " + nextLaunch + " skipTimeStamp: " + appSettings.skipTimeStamp);
            int oldAlarmIndex = alarmState.nextAlarmIndex;
            // Two searches: nextAlarmIndex respects the skip, while newAlarmIndex starts from now.
            // Comparing newAlarmIndex with oldAlarmIndex tells whether the upcoming alarm itself
            // changed.
            alarmState.nextAlarmIndex = alarm.findNextAlarm(nextStartTime, scheduleNext, -1, 0);
            int newAlarmIndex = alarm.findNextAlarm(nextLaunch, scheduleNext, -1, 0);
            AlarmSettings.WakeupAlarm newAlarmSettings = null;
            if(newAlarmIndex >= 0)
                newAlarmSettings = alarm.alarmSettings.get(newAlarmIndex);
            // The start time counts as changed when no next alarm exists, when the next alarm
            // moved to another index and its start minus its max minutes is before skipTimeStamp,
            // or when the same alarm now gives a start different from the stored wakeUpStartTime.
            // Only then are skip and shift cleared, and only when hideNotification is set.
            if(hideNotification && (alarmState.nextAlarmIndex < 0
                    || newAlarmIndex != oldAlarmIndex && alarmState.currentAlarm != null && newAlarmSettings.getSnoozedMillis(nextLaunch, 0) - 1000*60*newAlarmSettings.getMaxMinutes() < appSettings.skipTimeStamp
                    || newAlarmIndex == oldAlarmIndex && alarmState.currentAlarm != null && newAlarmSettings.getSnoozedMillis(nextStartTime, appSettings.shiftMinutes) != alarmState.wakeUpStartTime)) {
                appSettings.resetSkipTimeStamp(editor);
                appSettings.resetShiftMinutes(editor);

                log.log("", "start time changed, resetting shiftMinutes and skipTimeChange");
                // recalculate, skipTimeStamp or shift time could have changed
                nextStartTime = max(nextLaunch, appSettings.skipTimeStamp);
                alarmState.nextAlarmIndex = alarm.findNextAlarm(nextStartTime, scheduleNext, -1, 0);
            }

            boolean updateWidgets = true;
            AlarmSettings.WakeupAlarm loadedAlarm = appSettings.alarmSettings;
            // The power nap branch is taken only when the loaded alarm is active, now is before
            // baseTime + maxWakeUpMinutes, and there is either no next alarm or the nap target
            // comes before that alarm's start.
            if(!loadedAlarm.alarmActive || nextLaunch >= alarmState.baseTime + loadedAlarm.maxWakeUpMinutes
                    || alarmState.nextAlarmIndex >= 0 && alarmState.powerNapTarget >= alarm.alarmSettings.get(alarmState.nextAlarmIndex).getSnoozedMillis(nextStartTime, 0)
                    ) {
                if (alarmState.nextAlarmIndex >= 0) {
                    log.log("", "schedule alarm");
                    alarmState.currentAlarm = alarm.alarmSettings.get(alarmState.nextAlarmIndex);
                    alarmState.currentAlarm.saveToPreferences(editor, "_0");
                    log.log("", "wakeUpStartTime before next: " + alarmState.wakeUpStartTime + " wakeUpTime: " + alarmState.wakeUpTime + " wakeUpStartTime: " + alarmState.currentAlarm.getMaxMinutes());

                    alarmState.wakeUpStartTime = alarmState.currentAlarm.getSnoozedMillis(nextStartTime, appSettings.shiftMinutes);
                    // wakeUpTime lies getMaxMinutes before wakeUpStartTime. A 07:00 start with 30
                    // max minutes gives 06:30, which is 1,800,000 ms earlier.
                    alarmState.wakeUpTime = alarmState.wakeUpStartTime - TimeUnit.MINUTES.toMillis(alarmState.currentAlarm.getMaxMinutes());
                    log.log("", "getNextStartTime from: " + nextStartTime + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " wakeUpTime: " + alarmState.wakeUpTime);

                    alarm.scheduleNext(context, nextLaunch, alarmState.currentAlarm, appSettings.osNotification && !quiet, appSettings, alarmState);
                    alarmState.powerNapActive = false;
                } else {
                    // no more alarms for today, clean up
                    alarmState.currentAlarm = null;
                    log.log("", "setting alarmSettings to null");
                    alarmState.wakeUpStartTime = 0;
                    alarmState.wakeUpTime = 0;
                    if (appSettings.osNotification) {
                        cancelAlarmNotification(context);
                    }
                    alarmState.powerNapActive = false;
                }
            }
            else {
                // Widgets are not refreshed while a power nap is scheduled.
                updateWidgets = false;
                log.log("", "schedule powernap alarm");
                alarmState.currentAlarm = appSettings.alarmSettings;
                alarmState.wakeUpStartTime = alarmState.powerNapTarget;
                alarmState.wakeUpTime = alarmState.baseTime;
                // -1 marks that no regular alarm is pending while the nap is active.
                alarmState.nextAlarmIndex = -1;
                alarmState.powerNapActive = true;
                alarm.setAlarm(context, 0, alarmState.wakeUpStartTime);
            }
            // Alarm state, alarm list and the resets all go through one editor and one apply, so
            // they are stored together. apply writes asynchronously.
            saveAlarmState(alarmState, editor);
            alarm.save(editor);
            editor.apply();

            if(updateWidgets)
                notifyWidgets(context);
        }
    }

    public static void showBatteryOptimizationDialog(final Context context, final BooleanCallback callback) {
        final SharedPreferences prefs = getAppPreferences(context);
        int timesAsked = prefs.getInt("batteryOptMenuAsked", 0);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The dialog is shown only on Android M and later, when the app is not exempt yet, and
        // when the settings screen neither failed before nor was ignored.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(context.getPackageName())
                && !prefs.getBoolean("batteryOptMenuFailed", false) && !prefs.getBoolean("batteryOptMenuIgnored", false) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.accessRequired);
            String message = context.getString(R.string.disable_energy_optimization);
            // From the third showing on (timesAsked of 2 or more), an extra hint and an Ignore
            // button are added.
            if(timesAsked >= 2)
                message += "\n\n" + context.getString(R.string.battery_opt_ask_once_msg);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    try {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("batteryOptMenuFailed", true);
                        editor.apply();
                        showMessageDialog(context.getString(R.string.battery_opt_menu_failed), context);
                    }
                    // The callback gets true after a button press, including when the screen could
                    // not be opened, and false when no dialog was shown.
                    if(callback != null)
                        callback.onValue(true);
                }
            });
            if(timesAsked >= 2) {
                builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("batteryOptMenuIgnored", true);
                        editor.apply();
                        showMessageDialog(context.getString(R.string.battery_opt_menu_failed), context);
                        if (callback != null)
                            callback.onValue(true);
                    }
                });
            }
            AlertDialog alert11 = builder.create();
            alert11.show();
            // The counter is increased as soon as the dialog is shown, whatever button is pressed
            // later.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("batteryOptMenuAsked", timesAsked + 1);
            editor.apply();
        }
        else {
            if(callback != null) {
                callback.onValue(false);
            }
        }
    }

    public static EntryValues createSoundOptions(CharSequence[] entries, CharSequence[] entryValues) {
        EntryValues result = new EntryValues(entries, entryValues);
        removeEntryValue(result, "soundPlaylist");
        removeEntryValue(result, "soundAll");
        return result;
    }

    public static void showTipDialog(Context context, String key, String title, String msg, Action callback) {
        final SharedPreferences prefs = getAppPreferences(context);
        // The tip is skipped when all tips were turned off, when this key was already
        // acknowledged, or when the stored initial version is below 436. The callback still runs
        // in that case.
        if(prefs.getBoolean("noMoreTips", false) || prefs.getBoolean(key, false) || isPreferenceSet(prefs) && getInitialVersion(prefs) < 436) {
            callback.run();
            return;
        }
        final Action action = callback;
        final String k = key;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // The dialog cannot be cancelled, so the callback runs exactly once, from one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(k, true);
                editor.apply();
                action.run();
            }
        });
        builder.setNegativeButton(R.string.no_more_tips, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("noMoreTips", true);
                editor.apply();
                action.run();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public static boolean parseCountdownLink(Context context, int layerId, Countdown countdown, Uri link, boolean lockRepeat) {
        boolean valid = false;
        if(link.getQueryParameter("c") != null) {
            // The "c" parameter must equal the CRC of the query parameters. Otherwise the link is
            // rejected before any field is touched. A non-numeric value makes Long.valueOf throw.
            long checksum = Long.valueOf(link.getQueryParameter("c"));
            if(crcOfQueryParams(link) == checksum)
                valid = true;
        }
        if(!valid) {
            showMessageDialog(context.getString(R.string.countdown_link_invalid), context);
            return false;
        }

        if(link.getQueryParameter("v") != null) {
            int version = Integer.valueOf(link.getQueryParameter("v"));
            // Links with a version above 1 are rejected with an update prompt.
            if(version > 1) {
                showUpdateDialog(context, R.string.old_version, R.string.old_link_desc);
                return false;
            }
        }
        // An unknown style rejects the link before any field is assigned, so a false return leaves
        // the countdown unchanged.
        if(link.getQueryParameter("st") != null)
            if(getLayoutId(context, link.getQueryParameter("st")) == 0) {
                Countdown countdown2 = new Countdown("");
                countdown2.style = link.getQueryParameter("st");
                if(isWidgetAvailable(context, countdown2))
                    showDownloadDialog(context);
                else
                    showUpdateDialog(context, R.string.countdown_not_found, R.string.countdown_not_found_desc);
                return false;
            }
            else
                countdown.style = link.getQueryParameter("st");
        if(link.getQueryParameter("rd") != null)
            countdown.repeatStartDay = Integer.valueOf(link.getQueryParameter("rd"));
        if(link.getQueryParameter("rm") != null)
            countdown.repeatStartMonth = Integer.valueOf(link.getQueryParameter("rm"));
        if(link.getQueryParameter("ry") != null)
            countdown.repeatStartYear = Integer.valueOf(link.getQueryParameter("ry"));
        if(link.getQueryParameter("wh") != null)
            countdown.wakeUpHour = Integer.valueOf(link.getQueryParameter("wh"));
        if(link.getQueryParameter("wm") != null)
            countdown.wakeUpMinute = Integer.valueOf(link.getQueryParameter("wm"));
        if(link.getQueryParameter("ft") != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.valueOf(link.getQueryParameter("ft")));
            countdown.setDate(cal);
            countdown.setTime(cal);
        }
        if(link.getQueryParameter("te") != null)
            countdown.text = link.getQueryParameter("te");
        if(link.getQueryParameter("si") != null)
            countdown.singleUnit = link.getQueryParameter("si");
        // Booleans are only overwritten when present. The current value is passed as the default.
        if(link.getQueryParameter("sz") != null)
            countdown.showZeros = link.getBooleanQueryParameter("sz", countdown.showZeros);
        if(link.getQueryParameter("sd") != null)
            countdown.showDate = link.getBooleanQueryParameter("sd", countdown.showDate);
        if(link.getQueryParameter("up") != null)
            countdown.arrowUp = link.getBooleanQueryParameter("up", countdown.arrowUp);
        if(link.getQueryParameter("do") != null)
            countdown.arrowDown = link.getBooleanQueryParameter("do", countdown.arrowDown);
        if(link.getQueryParameter("fo") != null)
            countdown.forward = link.getBooleanQueryParameter("fo", countdown.forward);
        if(link.getQueryParameter("sh") != null)
            countdown.showUnits = link.getBooleanQueryParameter("sh", countdown.showUnits);
        if(link.getQueryParameter("au") != null)
            countdown.autoUnit = link.getBooleanQueryParameter("au", countdown.autoUnit);
        if(link.getQueryParameter("re") != null)
            countdown.repeat = link.getQueryParameter("re");
        if(link.getQueryParameter("mu") != null) {
            countdown.multiUnitFlags = Integer.valueOf(link.getQueryParameter("mu"));
            // The weeks unit is cleared whenever layerId is not 0.
            if(layerId != 0)
                countdown.clearUnitFlag(Countdown.WEEKS);
        }
        if(link.getQueryParameter("me") != null) {
            countdown.memorialFlags = Integer.valueOf(link.getQueryParameter("me"));
        }
        // lockRepeat only shows a notice. The link is still applied and true is returned.
        if(lockRepeat) {
            showMessageDialog(context.getString(R.string.countdown_configured_by_link), context);
        }
        return true;
    }

    static String buildErrorReport(Context context, Exception ex, String country, String subject, AlarmManagement alarm, AppSettings appSettings) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        // The stack trace and debug info are appended to the subject, and the result is passed on
        // as the mail body.
        String message = "\n\n" + subject + "\n\n" + writer.toString() + "\n\n" + buildDebugInfo(context, alarm, appSettings);
        return buildMailtoUri(context, ex, country, message);
    }

    /**
     * Shows the dialog only when needsOverlayPermission() is true. Otherwise the callback gets
     * false at once.
     */
    public static void showOverlayPermissionDialog(final Context context, final AlarmManagement alarm, final AppSettings appSettings, final BooleanCallback callback) {
        boolean permission = needsOverlayPermission(context);
        if( permission ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.accessRequired);
            builder.setMessage(R.string.overlay_permission_desc);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    // if no activity found --> android.content.ActivityNotFoundException
                    try {
                        context.startActivity(intent);
                    } catch(ActivityNotFoundException ex) {
                        // An error report is sent only when canWriteSystemSettings() holds. In
                        // either case the callback below still gets true.
                        if( canWriteSystemSettings() )
                            reportPermissionError(context, new Exception(), "startActivity ACTION_MANAGE_OVERLAY_PERMISSION", ex.getMessage(), alarm, appSettings, false);
                    }
                    if(callback != null)
                        callback.onValue(true);
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
        else {
            if(callback != null)
                callback.onValue(false);
        }
    }

}
