package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.alarms.AlarmSettingsHolder;
import app.audio.ExternSound;
import app.audio.StreamLinkDialog;
import app.core.Action;
import app.core.AppLog;
import app.countdown.Countdown;
import app.launch.ActivityLauncher;
import app.location.TargetLocation;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.theme.ThemeSettings;
import app.widget.MainWidgetProvider;
import app.widget.SecondWidgetProvider;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

@SuppressWarnings("WeakerAccess")
public class SettingsHelper extends AppLog {
    private static final String TAG_PROMOTION = "PROMOTION";

    private static final String firstStartKey = "firstStart";
    public static boolean debugMode;

    public static void updateAlarmSettings(Context context, SettingsState state, AlarmSettingsHolder alarmSettings) {
        logger.log("", "updateAlarmSettings alarmSettingsIndex:" + alarmSettings.index);
        saveAlarmSettings(context, state.alarmManagement, alarmSettings.alarm, alarmSettings.index);
        updateAlarmSchedule(context, true, false, state.alarmManagement, state.appSettings, state.fullscreenSettings, false, true);
    }

    public static void notifyWidgets(Context context) {
        // Widgets are not updated while isStorageUnlocked returns false.
        if (!isStorageUnlocked(context)) {
            logger.log("", "no notifyWidgets because not unlocked");
            return;
        }

        notifyWidgetUpdate(context, MainWidgetProvider.class);
        notifyWidgetUpdate(context, SecondWidgetProvider.class);
    }

    public static void notifyWidgetUpdate(Context context, Class<?> widgetClass) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // All current instances of this provider; an empty array when none are placed.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    // First day (searching about a year ahead) on which the wake-up time has another UTC offset than now, or 0.
    public static long nextDstTransitionMillis(WakeupAlarm alarm) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.wakeUpHour);
        cal.set(Calendar.MINUTE, alarm.wakeUpMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        TimeZone timezone = TimeZone.getDefault();
        // The offset is taken at this moment, not at today's wake-up time, so a change between now
        // and today's wake-up returns day 0. The result is the wake-up instant on the first
        // differing day, which can be earlier than now.
        int offsetCurrent = timezone.getOffset(System.currentTimeMillis());
        // 370 days covers a whole year plus slack, so every yearly transition is reached; a zone
        // without offset changes gives 0.
        for (int day = 0; day < 370; day++) {
            int offsetNext = timezone.getOffset(cal.getTimeInMillis());
            if (offsetNext != offsetCurrent) {
                return cal.getTimeInMillis();
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    public static void collectSoundEntries(Context context, Activity activity, boolean premium, String currentCategory,
                                           ArrayList<String> entries, ArrayList<String> entryValues) {
        // Result order: every entry whose premium check is false, from all categories; then
        // flagged entries of the current category; then flagged entries of the others. "" as
        // category with otherCategory true selects every category.
        addSoundOptions(false, "", true, context, activity, premium, entries, entryValues);
        addSoundOptions(true, currentCategory, false, context, activity, premium, entries, entryValues);
        addSoundOptions(true, currentCategory, true, context, activity, premium, entries, entryValues);
    }

    @SuppressWarnings("deprecation")
    public static void populateSoundPreference(Context context, Activity activity, ListPreference preference,
                                               boolean premium, String currentCategory) {
        ArrayList<String> entries = new ArrayList<>();
        ArrayList<String> entryValues = new ArrayList<>();
        collectSoundEntries(context, activity, premium, currentCategory, entries, entryValues);

        preference.setEntries(entries.toArray(new CharSequence[entries.size()]));
        preference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
    }

    public static void addSoundOptions(boolean onlyIfPremiumLocked, String currentCategory, boolean otherCategory,
                                       Context context, Activity activity, boolean premium,
                                       ArrayList<String> entries, ArrayList<String> entryValues) {
        String[] categoryValues = context.getResources().getStringArray(R.array.soundCategoryValues);
        for (int j = 0; j < categoryValues.length; j++) {
            String categoryValue = categoryValues[j].toString();
            if (categoryValue.equals("soundAll")) {
                continue;
            }
            // otherCategory true takes every category except currentCategory; false takes only
            // currentCategory. "soundAll" is always skipped.
            if (otherCategory && categoryValue.equals(currentCategory) ||
                    !otherCategory && !categoryValue.equals(currentCategory)) {
                continue;
            }
            // Each category needs parallel "<category>Entries" and "<category>Values" arrays; a
            // missing array makes getIdentifier return 0 and getStringArray throw. An Entries
            // array shorter than Values throws on indexing.
            String[] localizedSoundEntryValues = activity.getResources().
                    getStringArray(activity.getResources().getIdentifier(categoryValue + "Entries", "array", activity.getPackageName()));
            String[] soundEntryValues = activity.getResources().
                    getStringArray(activity.getResources().getIdentifier(categoryValue + "Values", "array", activity.getPackageName()));
            for (int i = 0; i < soundEntryValues.length; i++) {
                // Keeps an entry only when the premium check equals onlyIfPremiumLocked, so
                // entries and entryValues always grow together and stay index-aligned.
                if (isPremiumSound(soundEntryValues[i].toString(), premium) == onlyIfPremiumLocked) {
                    entries.add(localizedSoundEntryValues[i].toString());
                    entryValues.add(soundEntryValues[i].toString());
                }
            }
        }
    }

    public static int getRawResourceId(Context context, String fileName) {
        return getResourceId(context, "raw", fileName);
    }

    public static InputStream openRawStream(Context context, int id) {
        return context.getApplicationContext().getResources().openRawResource(id);
    }

    public static AssetFileDescriptor openRawResourceFd2(Context context, int id) {
        return context.getApplicationContext().getResources().openRawResourceFd(id);
    }

    public static void logAnswerEvent(Context context, String id, int answer) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putInt("answer", answer);
        firebaseAnalytics.logEvent("my_answer_" + id, bundle);
    }

    public static String formatAlarmTitle(WakeupAlarm alarm,
                                          String gentleWakeUpFormat,
                                          String gentleWakeUpFormatBeforeFormat, String gentleWakeUpFormatAfterFormat) {

        String title = String.format(gentleWakeUpFormat,
                alarm.sunLocation.displayName);


        // Negative displacement uses the "before" format with the absolute minutes, positive the
        // "after" one; zero keeps the plain title. Both take minutes first, then the display name.
        if (alarm.sundialDisplaceMinutes < 0) {
            title = String.format(gentleWakeUpFormatBeforeFormat,
                -alarm.sundialDisplaceMinutes,
                    alarm.sunLocation.displayName);
        } else if (alarm.sundialDisplaceMinutes > 0) {
            title = String.format(gentleWakeUpFormatAfterFormat,
                alarm.sundialDisplaceMinutes,
                    alarm.sunLocation.displayName);
        }

        return title;
    }

    public static void openFeedbackForm(Context context) {
        openWebsite(context, "https://docs.google.com/forms/d/e/1FAIpQLSdlBkJKwQvE1UnMYwDpY7FN14kjY-cGD3d_fWhQiIpp_dnfjQ/viewform?usp=sf_link");
    }

    public static void openSpreadsheet(Context context) {
        openWebsite(context, "https://docs.google.com/spreadsheets/d/1QV0Jomdlkysjjsixoc7Kt5eenZPAbP_Uvw1Cl4N4TEM/edit?usp=sharing");
    }

    private static void openRadioBrowser(Context context, View view) {
        openWebsite(context, "https://www.radio-browser.info/languages");
    }

    private static void saveRadioUrl(EditText editUrl, Context context, StreamLinkDialog onAccept, DialogInterface dlg, int which) {
        try {
            // Trims the ends and removes every line break, including ones inside the text. Any
            // exception is logged and onAccept is then not called.
            String url = Uri.parse(editUrl.getText().toString().trim().replace("\n", "").replace("\r", "")).toString();

            String title = context.getString(R.string.radio) + ": " + url;
            onAccept.accept(new ExternSound(url, title, ""));
        } catch (Exception e) {
            logger.logException(e);
        }
    }

    public static void setUnlockedUntil(String feature, int days, Context context, AppSettings appSettings) {
        SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The long literal keeps days * ms-per-day from overflowing int, e.g. 3 days is
        // 259,200,000 ms past now.
        appSettings.setTestEndDate(feature, editor, System.currentTimeMillis() + days * 86400000L);
        editor.apply();
    }

    // Keeps every pixel's alpha and replaces its colour with the given one.
    public static Bitmap tintBitmap(int color, Bitmap inputBitmap) {
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // One int per pixel, rows packed with stride equal to width.
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < inputBitmap.getHeight()*inputBitmap.getWidth(); i++){
            pixels[i] = Color.argb(Color.alpha(pixels[i]), Color.red(color), Color.green(color), Color.blue(color));
        }
        // The output is always ARGB_8888 whatever the input config; the input bitmap is left
        // untouched.
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    public static void drawCountdownImage(Context context, Calendar now, Countdown countdown,
                                          int systemAlarmMinutesCountdown, boolean isMaterialTheme, int scaleMinuteScaleFactorStep,
                                          FrameCallback onFrame) {
        Bitmap bitmap = createCountdownBitmap(context, now, countdown, systemAlarmMinutesCountdown, isMaterialTheme,
                scaleMinuteScaleFactorStep, onFrame);
        // A null bitmap leaves the previous image in place.
        if (bitmap != null) {
            onFrame.setImageBitmap(R.id.countdownImageFit, bitmap);
        }
        System.gc();
    }

    // Sums the CRC32 of all query parameter values except the one named "c".
    public static long crcOfQueryParams(Uri uri1) {
        long crc = 0;
        // A sum is independent of parameter order. For a name that occurs more than once,
        // getQueryParameter yields only its first value.
        for (String key: uri1.getQueryParameterNames())
            if (!key.equals("c")) {
                CRC32 crc32 = new CRC32();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                crc32.update(uri1.getQueryParameter(key).getBytes());
                crc += crc32.getValue();
            }
        return crc;
    }

    public static int getPreviousVersion(SharedPreferences prefs) {
        return prefs.getInt("PreviousVersion", -1);
    }

    public static boolean maybeShowPromotion(Context context, SharedPreferences prefs,
                                             double minDaysAfter12oClock,
                                             int iconResource, String title,
                                             String body, String buttonName,
                                             String alwaysStartOnRateApp,
                                             String showOnlyOnce,
                                             IntCallback onResult) {
        boolean showedDialog = false;
        if (shouldShowPromotion(prefs, minDaysAfter12oClock,
                alwaysStartOnRateApp,
                showOnlyOnce)) {

            showPromotionDialog(context, prefs, minDaysAfter12oClock,
                    iconResource,  title, body, buttonName,
                    alwaysStartOnRateApp, showOnlyOnce, onResult);

            showedDialog = true;
        }
        return showedDialog;
    }

    public static boolean maybeShowRatingPromotion(final Context context, SharedPreferences prefs,
                                                   double minDaysAfter12oClock, String startTimeKey,
                                                   String shownKey, AppSettings appSettings) {
        prefs.edit();
        boolean showedDialog;
        if (shouldShowPromotion(prefs, minDaysAfter12oClock, startTimeKey, shownKey)) {
            String body = context.getString(R.string.five_star_rating_desc) + "\n\n" +
                    context.getString(R.string.trouble_desc) + "\n" +
                    context.getString(R.string.feedback_desc);
            showPromotionDialog(context, prefs, minDaysAfter12oClock,
                    R.drawable.rate,
                    context.getString(R.string.five_star_rating),
                    body,
                    context.getString(R.string.five_star_rating),
                    startTimeKey, shownKey, new IntCallback() {
                        @Override
                        public void onValue(int value) {
                            // Only the positive button opens the store; other buttons just close
                            // the dialog.
                            if (value == DialogInterface.BUTTON_POSITIVE) {
                                openPlayStore(context);
                            }
                        }
                    });
            showedDialog = true;
        } else {
            showedDialog = false;
        }
        return showedDialog;
    }

    public static boolean maybeShowBirthdayPromo(int birthdayMonthStart, int birthdayDayStart,
                                                 String title, String body, String keyInitial,
                                                 final Context context, SharedPreferences prefs,
                                                 final BooleanCallback callback) {
        boolean showedPromo = false;
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1; /* Calendar.MONTH counts from 0 */
        // The window is birthdayDayStart to birthdayDayStart + 6 within that one month and is cut
        // off at its end. It also needs more than 7 whole days since the initial date, because
        // toDays truncates.
        if (month==birthdayMonthStart && cal.get(Calendar.DAY_OF_MONTH)>=birthdayDayStart && cal.get(Calendar.DAY_OF_MONTH)<=birthdayDayStart+6 &&
                TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getInitialDate(prefs))>7) {

            // -1 as the minimum leaves the timing gate open, and the year in the key limits the
            // promotion to once per calendar year. The callback gets true for any button.
            showedPromo = maybeShowPromotion(context, prefs,
                    -1, R.drawable.birthday, title,
                    body + " " + context.getString(R.string.birthday_5_stars),
                    context.getString(R.string.rate),
                    firstStartKey, keyInitial + cal.get(Calendar.YEAR), new IntCallback() {
                        @Override
                        public void onValue(int value) {
                            if (value == DialogInterface.BUTTON_POSITIVE) {
                                openPlayStore(context);
                            }
                            if (callback != null) {
                                callback.onValue(true);
                            }
                        }
                    });
        }

        return showedPromo;
    }

    public static boolean shouldShowPromotion(SharedPreferences prefs,
                                              double minDaysAfter12oClock,
                                              String startTimeKey,
                                              String showOnlyOnce) {

        boolean shouldShowPromotion;

        SharedPreferences.Editor editor = prefs.edit();

        // Seconds since the epoch, so numDays below is a fraction of days, e.g. 129600 s apart
        // gives 1.5.
        int todaysDate = (int)(System.currentTimeMillis() / 1000);
        int timeFirstStart = getOrInitTimestamp(prefs, startTimeKey);

        Log.d(TAG_PROMOTION, "now: " + todaysDate
                + " firstStart: " + timeFirstStart
        );


        double numDays = (double) (todaysDate - timeFirstStart) / 86400.d;
        Log.d(TAG_PROMOTION, " numDays: " + numDays
                + " minDaysAfter12oClock: " + minDaysAfter12oClock);

        boolean showDialog = false;

        Calendar cal = Calendar.getInstance();
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        boolean alreadyShown = prefs.getBoolean(showOnlyOnce, false);



        // Within one day after the minimum, the dialog shows only once the minimum has passed and
        // the hour is 13 or later. After that day it shows at any hour until the showOnlyOnce flag
        // is set. With min 3: at 3.5 days only from 13:00, at 4.2 days any time. With min -1, the
        // first branch applies only while numDays is at most 0.
        if (numDays-minDaysAfter12oClock <= 1 && !alreadyShown) {
            showDialog = (numDays-minDaysAfter12oClock)>0 && (hourOfDay > 12);
        } else {
            showDialog = !alreadyShown;
        }
        shouldShowPromotion = showDialog;

        // No value is stored here, so the result stays the same until the showOnlyOnce flag is
        // written elsewhere.
        editor.apply();

        return shouldShowPromotion;
    }

    public static void installSplitCompat(Context context) {
        boolean installed = SplitCompat.install(getProtectedContext(context));
        logger.log("", "SplitCompat.install " + installed);
    }

    public static boolean requireUnlocked(Context context) {
        boolean unlocked = isStorageUnlocked(context);
        if (!unlocked) {
            showToast(context.getString(R.string.unlock_once), context);
        }
        return unlocked;
    }

    public static void logLockEvent(Context context, Preference preference) {
        Bundle bundle = getAnalyticsBundle(context);
        bundle.putString("preference_key", preference.getKey());
        FirebaseAnalytics.getInstance(context).logEvent("my_lock", bundle);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the "workout_28_days" feature is checked; any other feature is false here and in
     * isLockedWorkout.
     */
    public static boolean isUnlockedWorkout(String feature, AppSettings appSettings) {
        return feature.equals("workout_28_days") && appSettings.purchases.isUnlocked();
    }

    public static String describeLocation(TargetLocation location) {
        return location != null
                ? ", locationLatitude=" + location.latitude + ", locationLongitude=" + location.longitude
                + ", locationDisplayName=" + location.displayName + ", locationTime=" + location.time
                + ", locationProvider=" + location.provider
                : ", targetLocation=" + location + "'";
    }

    public static void logPreferenceEvent(Context context, Preference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("preference_key", preference.getKey());
        FirebaseAnalytics.getInstance(context).logEvent("my_preference", bundle);
    }

    public static String formatOffsetMinutes(Context context, long minutes) {
        // Zero gets a "+" sign, e.g. -15 gives "-15 " followed by the unit string.
        return (minutes < 0 ? "-" : "+") + String.valueOf(Math.abs(minutes)) + " "
                + context.getString(R.string.min);
    }

    public static boolean isLockedWorkout(String feature, AppSettings appSettings) {
        return feature.equals("workout_28_days") && !appSettings.purchases.isUnlocked();
    }

    public static int daysBetween(long from, long to) {
        return daysBetween(from, to, Calendar.getInstance());
    }

    public static void showBronzeAward(ImageView image, TextView title) {
        image.setImageResource(R.drawable.medal_bronze);
        title.setText(R.string.bronze_award_title);
    }

    public static ArrayList<String> toStringList(CharSequence[] sequences) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < sequences.length; i++) {
            // A null element throws here.
            list.add(sequences[i].toString());
        }
        return list;
    }

    // Searches the preference tree below the group for the group that directly holds the preference.
    private static PreferenceGroup findParentGroup(PreferenceGroup group, Preference preference) {
        // Depth-first search matching by identity; null when the preference is not below this
        // group.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child == preference) {
                return group;
            }
            if (child instanceof PreferenceGroup) {
                PreferenceGroup parent = findParentGroup((PreferenceGroup) child, preference);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    // Signed number of calendar days from "from" to "to", counted across year boundaries.
    public static int daysBetween(long from, long to, Calendar calendar) {
        if (to > from) {
            calendar.setTimeInMillis(to);
        } else {
            calendar.setTimeInMillis(from);
        }
        int laterYear = calendar.get(Calendar.YEAR);
        int laterDayOfYear = calendar.get(Calendar.DAY_OF_YEAR) + 0;
        if (to > from) {
            calendar.setTimeInMillis(from);
        } else {
            calendar.setTimeInMillis(to);
        }
        // Starts as a plain day-of-year difference, which goes negative across a year boundary.
        // Each loop adds the full length of the earlier year, e.g. day 365 of a 365-day year to
        // day 1 of the next: 1 - 365 = -364, then + 365 = 1.
        int days = laterDayOfYear - calendar.get(Calendar.DAY_OF_YEAR);
        while (calendar.get(Calendar.YEAR) < laterYear) {
            days += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.add(Calendar.YEAR, 1);
        }
        // The sign comes from the argument order; equal instants give 0.
        return to <= from ? -days : days;
    }

    public static void grantRemoveAdsFree(Context context, AppSettings appSettings) {
        FirebaseAnalytics.getInstance(context).logEvent("my_remove_ads_free", getAnalyticsBundle(context));
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        appSettings.setUnlocked(appSettings.removeAds.key, editor, true);
        editor.apply();
    }

    public static String describeMinutesBeforeEnd(Context context, int minutes) {
        String text = context.getString(R.string.at_the_end);
        // Zero or negative minutes fall back to the "at the end" text.
        return minutes > 0 ? String.format(context.getString(R.string.x_minutes_before_end), minutes) : text;
    }

    /**
     * levels 1 or less returns the direct parent. The view must have at least that many ancestors,
     * or getParent is called on null and throws.
     */
    public static ViewParent getAncestor(View view, int levels) {
        ViewParent parent = view.getParent();
        for (int i = 1; i < levels; i++) {
            parent = parent.getParent();
        }
        return parent;
    }

    public static void setTintedImage(Context context, ImageView image, int drawableId, int color) {
        image.setImageBitmap(tintBitmap(color, BitmapFactory.decodeResource(context.getResources(), drawableId)));
    }

    private static void unlockAdsFree(Context context, AppSettings appSettings, DoneCallback onDone) {
        grantRemoveAdsFree(context, appSettings);
        clearAdPromotions(context, appSettings);
        if (onDone != null) {
            onDone.onDone();
        }
    }

    public static boolean warnAlarmKiller(final Context context, String deviceKey, final String faqId,
                                          final SharedPreferences prefs, final AlarmKillerListener listener) {
        if (hasAlarmKiller(context, deviceKey)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.warn_alarmkiller);
            // Back and outside taps do not close the dialog, so it ends through one of the three
            // buttons.
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.website, (dialog, which) -> {
                String link = "http://vendor.example/app-support/?Display_FAQ=" + faqId;
                openWebsite(context, link);
                listener.onWebsiteOpened();
            });
            // Only "done" stores the checked flag with the current SDK level; "website" and
            // "later" leave it unset.
            builder.setPositiveButton(R.string.done, (dialog, which) -> {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("checkedAlarmKiller", true);
                editor.putInt("checkedAlarmKillerOS", Build.VERSION.SDK_INT);
                editor.apply();
                listener.onConfirmed();
            });
            builder.setNegativeButton(R.string.later, (dialog, which) -> listener.onLater());
            builder.create().show();
            return true;
        }
        return false;
    }

    public static String describeMinutesAfterStart(Context context, int minutes) {
        String text = context.getString(R.string.immediately);
        // Zero or negative minutes fall back to the "immediately" text.
        return minutes > 0 ? String.format(context.getString(R.string.x_minutes_after_start), minutes) : text;
    }

    public static void showUnlockedDialog(String feature, int days, final Context context, AppSettings appSettings,
                                          final boolean askForRating, final boolean updateSettings) {
        // The unlock is stored before the dialog opens, so it holds even if the dialog is never
        // confirmed.
        setUnlockedUntil(feature, days, context, appSettings);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(context.getString(R.string.now_unlocked_three_days), days) + "\n"
                + context.getString(R.string.close_settings_once));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (updateSettings) {
                updateSettingsState(context, false);
            }
            if (askForRating) {
                showMessageDialog(context, context.getString(R.string.likeus));
            }
        });
        builder.create().show();
    }

    public static String describeWakeupOffset(Context context, int minutes) {
        String text = context.getString(R.string.on_wakeup_time);
        // Negative minutes use the "before" text with the absolute value; zero keeps the wake-up
        // text.
        if (minutes < 0) {
            text = String.format(context.getString(R.string.x_minutes_before_wakeup), -minutes);
        } else if (minutes > 0) {
            text = String.format(context.getString(R.string.x_minutes_after_wakeup), minutes);
        }
        return text;
    }

    public static void setViewVisible(View view, int id, boolean visible, FrameCallback onFrame) {
        if (view.findViewById(id) != null) {
            if (visible) {
                view.findViewById(id).setVisibility(View.VISIBLE);
            } else {
                // GONE also frees the view's layout space, unlike INVISIBLE.
                view.findViewById(id).setVisibility(View.GONE);
            }
        }
    }

    private static void finishPermissionSetup(ActivityLauncher launcher, Context context, AlarmManagement management,
                                              AppSettings appSettings, boolean permissionRequested,
                                              boolean settingsRequested, ThemeSettings themeSettings,
                                              Action onAlarmPermissionGranted, BooleanCallback callback,
                                              boolean requestWriteSettings, Intent intent) {
        if (requestWriteSettings) {
            try {
                launcher.launch(intent, (resultCode, data) -> onWriteSettingsResult(context, resultCode, data));
            } catch (ActivityNotFoundException e) {
                if (shouldReportErrors()) {
                    reportException(context, new Exception(), "startActivityForResult ACTION_MANAGE_WRITE_SETTINGS",
                            e.getMessage(), management, appSettings, false);
                }
            }
        }
        ensurePermissionState(context);
        // Notification permission is asked for only when nothing else was requested. Otherwise the
        // callback receives true at once.
        boolean handled = permissionRequested || requestWriteSettings || settingsRequested;
        if (!handled) {
            // Always false here, since this branch runs only when handled is false.
            boolean requested = handled;
            requestNotificationPermission(context, themeSettings, appSettings, onAlarmPermissionGranted,
                    granted -> onNotificationPermissionResult(callback, requested, granted));
        } else if (callback != null) {
            callback.onValue(handled);
        }
    }

    public static void setVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void cancelSnoozeAlarm(Context context, AlarmManagement management) {
        SharedPreferences prefs = getAppPreferences(context);
        int snoozeAlarm = prefs.getInt("snoozeAlarm", -1);
        // -1 means no snooze alarm is stored. It is written back after unscheduling, so a repeated
        // call does nothing.
        if (snoozeAlarm >= 0) {
            management.unscheduleSystemAlarm(context, snoozeAlarm);
            logger.log("snooze", "alarmManagement.unscheduleSystemAlarm " + String.valueOf(snoozeAlarm));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("snoozeAlarm", -1);
            editor.apply();
        }
    }

    public static void showGoldAward(ImageView image, TextView title) {
        image.setImageResource(R.drawable.medal_gold);
        title.setText(R.string.gold_award_title);
    }
}
