package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.UserManager;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.EditText;
import androidx.core.content.FileProvider;
import com.gallatra.gentlewakeup.SettingsStuff.ClockDisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import logging.AppLog;

import notifications.NotificationChannels;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;

import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;

import app.wakeup.AlarmState;

@SuppressWarnings("deprecation")
public class SettingsHelper extends AppLog {

    public static boolean firstStartDone;
    static String neverRateKey = "neverRate2";

    public static boolean processPurchase(Context context, SoundDescriptor sd,
                                          Sound pref,
                                          Activity activity, ListPreference listPreference,
                                          SettingsFragment frag,
                                          SettingsState settingsState,
                                          boolean previews, String targetKey) {
        boolean notLoaded = needsDownload(context, pref);
        boolean result = true;
        if (!settingsState.appSettings.isAvailable(
                settingsState.inAppInfo.purchases, getAppPreferences(context))
                && isPremiumSound(pref.getId(), true)) {
            frag.startActivityWithInstall(901,
                    PremiumPreferenceActivity.class, notLoaded);
            result = false;
        } else if (!notLoaded) {
            setupSoundPreference(context, sd, listPreference, activity, settingsState,
                    previews, targetKey);
            if (pref instanceof Playlist) {
                ((Playlist) pref).displayName = getEntryLabel(pref.getId(), listPreference);
            }
            sd.setFromSound(pref);
        } else {
            showDownloadDialog(context);
            result = false;
        }

        setupSoundPreference(context, sd, listPreference, activity, settingsState,
                previews, targetKey);
        return result;
    }

    public static boolean isInteractive(PowerManager powerManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    public static String getLocalizedString(Locale locale, int resId, Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getText(resId).toString();
    }

    public static boolean isPremiumSound(String id, boolean previews) {
        boolean result = !id.equals("birds");
        result &= !id.equals("waves");
        result &= !id.equals("owl");
        result &= !id.equals("fan");
        result &= !id.equals("highway");
        result &= !id.equals("playlist1");
        result &= !id.equals("whitenoise");
        return result;
    }

    public static void openDeveloperStore(Context context) {
        openWebsite(context, "market://search?q=pub:Example Publisher");
    }

    public static boolean reportPendingCrash(Context context) {
        String mailTo = getLaterExceptionMailTo(context);
        boolean result = false;
        if (mailTo != null) {
            showCrashDialog(context, mailTo, false);
            setLaterExceptionMailTo(context, null);
            result = true;
        }
        return result;
    }

    // Web links count as available; content uris only if the backing file exists.
    public static boolean isAvailableUri(Context context, Uri uri) {
        if (isHttpUrl(uri.toString())) {
            return true;
        }
        String[] projection = {"_data"};
        boolean available = false;
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (SecurityException e) {
            AppLog.logger.logException(e);
            return false;
        }
        if (cursor != null) {
            available = cursor.moveToFirst() && new File(cursor.getString(0)).exists();
            cursor.close();
        }
        return available;
    }

    public static void showPromotions(final Context context, Activity activity,
                                      SharedPreferences prefs, AppSettings appSettings,
                                      final BooleanCallback callback) {
        boolean result = maybeShowBirthdayPromo(11, 6, context.getString(R.string.dev_birthday),
                context.getString(R.string.birthday_dev_today), "birthdayNeverRate",
                context, prefs, callback);
        if (!result) {
            int age = Calendar.getInstance().get(Calendar.YEAR) - 2016;
            result = maybeShowBirthdayPromo(2, 22, context.getString(R.string.apps_birthday),
                String.format(context.getString(R.string.apps_birthday_today), age),
                "appBirthdayNeverRate", context, prefs, callback);
        }
        if (!result) {
            if (isRatePromptDue(prefs, 7)) {
                result = maybeShowRatingDialog(context, prefs, 0.8, "firstStart",
                        neverRateKey, appSettings);
            }
        }
        if (!result && firstStartDone) {
            result = maybeShowPromotion(context, prefs, 0.8,
                    0,
                    context.getString(R.string.survey),
                    context.getString(R.string.feature_improvement),
                    context.getString(R.string.ok), "firstStart", "voteFeatureNeverRate4",
                    new IntCallback() {
                        @Override
                        public void onValue(int answer) {
                            if (answer == -1) {
                                SettingsHelper.openFeedbackForm(context);
                            }
                            if (callback != null)
                                callback.onValue(true);
                        }
                    });
        }
        if (!result && isGooglePlayBuild()) {
            result = maybeShowPromotion(context, prefs, 0.8,
                    R.drawable.gentle_wakeup,
                    context.getString(R.string.get_full_app),
                    getNeedMoreFeaturesMessage(context),
                    "Play Store", "firstStart", "downloadNeverRate",
                    new IntCallback() {
                        @Override
                        public void onValue(int answer) {
                            if (answer == -1) {
                                SettingsHelper.openAppPage(context);
                            }
                            if (callback != null)
                                callback.onValue(true);
                        }
                    });
        }
        if (!result) {
            result = maybeShowPromotion(context, prefs, 0.8,
                    R.drawable.weatherproof,
                    context.getString(R.string.great_news),
                    context.getString(R.string.weather_clothes_desc),
                    context.getString(R.string.download), "firstStart", "alexaNeverRate",
                    new IntCallback() {
                        @Override
                        public void onValue(int answer) {
                            if (answer == -1 ) {
                                SettingsHelper.openAmazonSkillsStore(context);
                            }
                            if (callback != null)
                                callback.onValue(true);
                        }
                    });
        }
        if (!result) {
            result = maybeShowPromotion(context, prefs, 0.8,
                    R.drawable.read_articles,
                    context.getString(R.string.read_articles),
                    context.getString(R.string.read_articles_text),
                    context.getString(R.string.website), "firstStart", "RAneverRate",
                    new IntCallback() {
                        @Override
                        public void onValue(int answer) {
                            if (answer == -1) {
                                SettingsHelper.openArticles(context);
                            }
                            if (callback != null)
                                callback.onValue(true);
                        }
                    });
        }
        if (!result && !isGooglePlayBuild()) {
        result = promptPurchaseIfNeeded(result, 1, appSettings.alarmFeature, context, activity,
                prefs, 0.8, "AlarmPurchaseNeverAsk", callback, appSettings);
        }
        if (!result) {
            result = maybeShowPromotion(context, prefs, 0.8,
                    R.drawable.recommend,
                    context.getString(R.string.recommendFriends),
                    context.getString(R.string.help_market),
                    context.getString(R.string.share), "firstStart", "OneverRate",
                    new IntCallback() {
                        @Override
                        public void onValue(int answer) {
                            if (answer == -1) {
                                SettingsHelper.shareApp(context);
                            }
                            if (callback != null)
                                callback.onValue(true);
                        }
                    });
        }
        result = promptAllPurchases(result, 1, 7.0, context,
                activity, prefs, appSettings, callback);
        result = promptAllPurchases(result, 2, 30.0, context,
                activity, prefs, appSettings, callback);
        if (!result && callback != null)
            callback.onValue(false);
    }

    public static String describeDays(Context context,
                                      com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm wa) {
        String selMonthDays = "";
        boolean all = wa.isEveryMonthDay();

        if (all) {
            selMonthDays = context.getString(R.string.all);
        } else {
            for (int i = 1; i <= 31; i++) {
                if (wa.hasMonthDay(i)) {
                    if (!selMonthDays.isEmpty()) {
                        selMonthDays += "; ";
                    }
                    selMonthDays += String.valueOf(i);
                }
            }
            selMonthDays = '(' + selMonthDays + ')';
        }

        return selMonthDays;
    }

    static void showCrashDialog(Context context, final String mailTo, boolean justStore) {
        if (justStore) {
            if (getLaterExceptionMailTo(context) == null) {
                setLaterExceptionMailTo(context, mailTo);
            }
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage("There was a crash in the app. You can help the developer to fix it by " +
                    "sending an email with crash information.");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Send Mail", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mailTo));
                    context.startActivity(intent);
                }
            });
            alertDialogBuilder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.create(context);
        }
    }

    public static void showUnlockDialog(final String feature, final Context context,
                                        final AppSettings appSettings, final UnlockListener listener) {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context).setMessage(R.string.enterUnlock).setView(input).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString();
                        // Each code unlocks something different: one feature, the add-on flag or all features.
                        if (code.trim().compareToIgnoreCase("wakeup2604") == 0) {
                            if (!isGooglePlayBuild()) {
                                if (feature.isEmpty()) {
                                    showMessage("Please enter this code in the menu of a premium function you want to unlock.", context);
                                } else {
                                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                                    logAnalyticsEvent(context, "my_unlock7", toEventParam(feature), analytics);
                                    unlockFeature(feature, 7, context, appSettings, false, false);
                                    if (listener != null) {
                                        listener.onUnlocked();
                                    }
                                }
                            } else {
                                unlockOnPlayBuild(context, appSettings, listener);
                            }
                        } else if (code.trim().compareToIgnoreCase("adda2604") == 0) {
                            FirebaseAnalytics.getInstance(context).logEvent("my_unlock_adda", getAnalyticsBundle(context));
                            SharedPreferences.Editor editor = getAppPreferences(context).edit();
                            editor.putBoolean("unlocked", true);
                            editor.apply();
                            refreshUnlockState(context, appSettings);
                            if (listener != null) {
                                listener.onUnlocked();
                            }
                        } else if (code.trim().compareToIgnoreCase("unlock2604") == 0) {
                            if (!isGooglePlayBuild()) {
                                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                                logAnalyticsEvent(context, "my_unlock31", toEventParam(appSettings.premiumFeature.name), analytics);
                                unlockFeature(appSettings.premiumFeature.name, 31, context, appSettings, true, false);
                                if (listener != null) {
                                    listener.onUnlocked();
                                }
                            } else {
                                unlockOnPlayBuild(context, appSettings, listener);
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public static boolean isHttpUrl(String url) {
        return url != null && url.startsWith("http");
    }

    public static SimpleDateFormat getIsoDateFormat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        }
        return new IsoDateFormat();
    }

    public static void startApp(Context context) {
        Log.d("Lifecyle", "startApp: ");
        context.startActivity(getLaunchIntent(context));
    }

    public static void showUpdateDialog(final Context context, int title, int message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(context.getString(message) + " "
                + context.getString(R.string.check_for_new_version));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                openWebsite(context, getStoreUrl(context));

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }

    public static String getMultiSelectSummary(Set<String> values, MultiSelectListPreference preference) {
        String summary = "";
        for (String value : values) {
            summary = appendItem(summary, findEntryForValue(value, preference.getEntries(), preference.getEntryValues()));
        }
        return summary;
    }

    // Starts the app while a wake lock is held and keeps the receiver alive until it is released.
    public static void startAppWithWakeLock(Context context, BroadcastReceiver receiver) {
        final PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GentleWakeup::startAppWakeLock");
        lock.acquire(10000L);
        Log.d("", "onReceive: wake lock acquired " + lock.isHeld());
        Log.d("", "onReceive: starting app");
        startApp(context);
        Log.d("", "onReceive: going async");
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        new Handler().postDelayed(() -> releaseWakeLock(lock, result), 9000L);
    }

    public static void showRateDialog(final Context context, String message) {
        maybeShowPromotion(context, getAppPreferences(context), -1.0, R.drawable.rate,
                context.getString(R.string.five_star_rating), message,
                context.getString(R.string.five_star_rating), "firstStart", neverRateKey,
                new IntCallback() {
                    @Override
                    public void onValue(int answer) {
                        if (answer == -1) {
                            SettingsHelper.openPlayStore(context);
                        }
                    }
                });
    }

    public static String formatDateTime(Context context, long timeMillis, AppSettings appSettings) {
        long nowTimestamp = System.currentTimeMillis();

        Calendar newCal = Calendar.getInstance();
        newCal.setTimeInMillis(timeMillis);
        int newCalDayNo = newCal.get(Calendar.DAY_OF_WEEK);
        newCal.setTimeInMillis(nowTimestamp);
        int nowDayNo = newCal.get(Calendar.DAY_OF_WEEK);
        String timeText = "";

        String s = appSettings.getTimeFormat();
        SimpleDateFormat timeFormat = new SimpleDateFormat(s);

        if (newCalDayNo != nowDayNo || timeMillis - nowTimestamp >= DateUtils.DAY_IN_MILLIS) {
            long deltaTime = timeMillis - nowTimestamp;
            int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;

            if (deltaTime > 7 * DateUtils.DAY_IN_MILLIS)
                flags |= DateUtils.FORMAT_SHOW_DATE;

            if (deltaTime > 365 * DateUtils.DAY_IN_MILLIS)
                flags |= DateUtils.FORMAT_SHOW_YEAR;
            else
                flags |= DateUtils.FORMAT_NO_YEAR;

            timeText = DateUtils.formatDateTime(context, timeMillis, flags) + ", ";
        }
        timeText += timeFormat.format(timeMillis);

        return timeText;
    }

    public static void sendFeedbackWithLog(Context context, AlarmManagement management, AppSettings appSettings) {
        File file = new File(context.getCacheDir() + File.separator + "log.txt");
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(buildLogText(context, management, appSettings));
            writer.close();
        } catch (IOException e) {
            AppLog.logger.log("Error", "Could not create log file");
        }
        sendFeedbackMail(context, management, appSettings,
                FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file));
    }

    public static void showDownloadDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.download_additional_files);
        builder.setMessage(R.string.download_additional_files_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAdditionalDownload(context, false);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public static String describeAlarm(Context context, AppSettings appSettings,
                                       ClockDisplaySettings c,
                                       AlarmState alarmState) {
        String result = formatDateTime(context, alarmState.timeMillis, appSettings);
        if (c.showNextAlarmStartMinutes) {
            String time = describeTimestamp(context, alarmState.alarm);
            if (!time.isEmpty())
                result += "     (" + time + ")";
        }
        return result;
    }

    // True once the given hour of the current day has passed, until one day after the given date.
    public static boolean wasWithinLastDay(int hour, int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        boolean result = false;
        if (calendar.get(Calendar.HOUR_OF_DAY) > hour) {
            calendar.set(year, month - 1, day);
            if (System.currentTimeMillis() < calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS) {
                result = true;
            }
        }
        return result;
    }

    public static void sendFeedbackMail(Context context, AlarmManagement management, AppSettings appSettings, Uri logUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getAppDescription(context, false, appSettings));
        String text = "Enter your message here in english or german:\n->      \n\nThe developer can investigate the attached log file to understand what actions the app took. For this it is important that you send the feedback immediately after your issue occurred.\n Did this issue happened right before you used \"Send Feedback\"?\n->      \n\n\n\n\n";
        if (logUri != null) {
            String[] mimeTypes = {"text/plain"};
            intent.setClipData(new ClipData("Log file for support", mimeTypes, new ClipData.Item(logUri)));
            intent.putExtra(Intent.EXTRA_STREAM, logUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            text = "Enter your message here in english or german:\n->      \n\nThe developer can investigate the attached log file to understand what actions the app took. For this it is important that you send the feedback immediately after your issue occurred.\n Did this issue happened right before you used \"Send Feedback\"?\n->      \n\n\n\n\n"
                    + buildLogText(context, management, appSettings);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    // Sun rise or set hour of the day, or 0 when the sun does not reach the given altitude.
    public static double calcSunTime(int dayOfYear, double latitude, double longitude, boolean rise, double altitude) {
        double cosHourAngle = sunHourAngleCos(dayOfYear, latitude, altitude);
        if (isInCosineRange(cosHourAngle)) {
            double hours = Math.acos(cosHourAngle) * 12.0 / Math.PI;
            return correctSolarTime(dayOfYear, rise ? 12.0 - hours : 12.0 + hours, longitude);
        }
        return 0.0;
    }

    public static void showPromotionDialog(final Context context, SharedPreferences prefs, double showProbability,
                                           int icon, String title, String message, String positiveText,
                                           String lastDisplayedKey, final String dontShowKey,
                                           final IntCallback callback) {
        final SharedPreferences.Editor editor = prefs.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        editor.putInt(lastDisplayedKey, (int) (System.currentTimeMillis() / 1000L));
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.setCancelable(false);
        AppLog.logger.log("", "AskPromotion: " + message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logPromotionAnswer(context, dontShowKey, -1);
                editor.putBoolean(dontShowKey, true);
                editor.apply();
                if (callback != null) {
                    callback.onValue(-1);
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logPromotionAnswer(context, dontShowKey, -2);
                editor.putBoolean(dontShowKey, true);
                editor.apply();
                if (callback != null) {
                    callback.onValue(-2);
                }
            }
        });
        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logPromotionAnswer(context, dontShowKey, -3);
                editor.apply();
                if (callback != null) {
                    callback.onValue(-3);
                }
            }
        });
        builder.create().show();
    }

    public static String findEntryForValue(String value, CharSequence[] entries, CharSequence[] values) {
        String selected = null;
        for (int i = 0; i < values.length; i++) {
            if (((String) values[i]).equals(value)) {
                selected = (String) entries [i];
            }
        }
        return selected;
    }

    public static String describeTimestamp(Context context,
                                           com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm alarm) {
        long minutes = alarm.getMaxMinutes();
        return minutes != 0 ? formatSignedMinutes(context, minutes) : "";

    }

    public static boolean isUserUnlocked(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked();
    }

    // Cosine of the sun's hour angle for the given day of the year, latitude in degrees and altitude.
    public static double sunHourAngleCos(int dayOfYear, double latitude, double altitude) {
        double latitudeRad = latitude * Math.PI / 180.0;
        double declination = Math.sin((dayOfYear - 80.086) * 0.016906) * 0.4095;
        return (Math.sin(altitude) - Math.sin(latitudeRad) * Math.sin(declination))
                / (Math.cos(latitudeRad) * Math.cos(declination));
    }

}
