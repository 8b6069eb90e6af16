package app.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import billing.ProductQueryListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;
import app.countdown.Countdown;
import links.ShareLinkBuilder;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.audio.SoundDescriptor;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import config.AlarmConfig;
import theme.ThemeSettings;
import launch.ActivityLauncher;
import core.Action;
import core.AppLog;
import core.LaunchOptions;

public class SettingsHelper extends AppLog {
    public static boolean debugMode = false;
    // Device makers checked for alarm killing, paired by index with their ids.
    static String[] manufacturers = {"HUAWEI", "samsung", "OnePlus", "HTC", "xiaomi", "Meizu", "Nokia", "LGE", "Sony", "Lenovo",
            "OPPO", "WIKO", "asus", "TCL"};
    /**
     * Must match manufacturers entry for entry; a shorter array makes checkAlarmKiller read past
     * its end.
     */
    static String[] killerIds = {"397", "412", "413", "424", "426", "428", "429", "430", "433", "558", "748", "812", "829",
            "1032"};

    public static void notifyMissedAlarm(Context context, AppSettings mSettings, AlarmState mAlarmState) {
        String oSTitle;

        NotificationManager mNotifyMgr = getNotificationManager(context);

        oSTitle = describeAlarm(context, mSettings, mSettings.displaySettings, mAlarmState);
        NotificationCompat.Builder mBuilder = buildNotification(context,
                oSTitle,
                3,
                mNotifyMgr,
                WakeupActivity.class);

        logger.log("notify", "osNotifyMissedAlarm " + oSTitle);

        mBuilder.i(context.getString(R.string.missed_alarm));
        // Id 2 keeps the missed-alarm notice apart from the next-alarm notice (1) and the overlay
        // notice (3). Posting again under the same id replaces the earlier notice.
        if (mNotifyMgr != null)
            mNotifyMgr.notify(2, mBuilder.b());
    }

    public static String describeAdjustment(Context context,
                                            AppSettings mSettings,
                                            WakeupAlarm mAlarm,
                                            long targetWakeUpTime) {
        String desc;
        java.text.Format formatter;
        ArrayList<Long> shiftTimes = mAlarm.getShiftTimes();
        // shiftTimes must hold at least one entry, since index 0 and the last index are both read.
        // For TIME_CHANGE with three or more entries, the end time steps back one entry, or two
        // with useSleepHours. Example: five entries give index 3, or 2 with sleep hours. Three
        // entries with sleep hours give index 0, the start time itself.
        int lastShiftedTime = shiftTimes.size()-1;
        if(mAlarm.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
            if (lastShiftedTime >= 2) {
                lastShiftedTime--;
                if(mAlarm.useSleepHours) {
                    lastShiftedTime--;
                }
            }
        }
        targetWakeUpTime = shiftTimes.get(lastShiftedTime);
        formatter = new java.text.SimpleDateFormat("E, dd MMM yyyy " + mSettings.getTimeFormat());
        desc = formatter.format(targetWakeUpTime);

        long currentTime = shiftTimes.get(0);
        formatter = new java.text.SimpleDateFormat("E, dd MMM yyyy " + mSettings.getTimeFormat());
        String startTime = formatter.format(currentTime);

        String message = context.getString(R.string.adjust_from_to_steps);
        message = String.format(message, startTime, desc, mAlarm.getAdjustMinutes());
        return message;
    }

    public static String describeRepeat(Context context, WakeupAlarm mAlarm) {
        String repeatDesc = "";
        // An unknown repeatFrequency returns an empty string.
        if (mAlarm.repeatFrequency.equals("daily")) {
            if(mAlarm.repeatInterval == 1)
                repeatDesc = context.getString(R.string.daily);
            else
                repeatDesc = String.format(context.getString(R.string.every_x_days), mAlarm.repeatInterval);

            repeatDesc = appendDateTime(repeatDesc, context, mAlarm);
        } else if (mAlarm.repeatFrequency.equals("weekly")) {
            String weeks = "";
            // A weekly repeat on every day with interval 1 reads as daily. With interval 1 on only
            // some days, just the day list is shown, without a leading separator.
            if(mAlarm.repeatInterval == 1 && mAlarm.isEveryDay())
                weeks = context.getString(R.string.daily);
            else {
                if (mAlarm.repeatInterval != 1) {
                    weeks = String.format(context.getString(R.string.every_x_weeks), mAlarm.repeatInterval);
                }
                if (!mAlarm.isEveryDay()) {
                    weeks += (weeks.isEmpty() ? "" : " - ");
                    weeks += getRepeatDaysLabel(context, mAlarm);
                }
            }
            repeatDesc = appendDateTime(weeks, context, mAlarm);
        } else if (mAlarm.repeatFrequency.equals("monthly")) {
            String months = "";
            // A monthly repeat also uses the daily label when every month day is set and the
            // interval is 1.
            if(mAlarm.repeatInterval == 1 && mAlarm.isEveryMonthDay())
                months = context.getString(R.string.daily);
            else {
                months = context.getString(R.string.monthly);
                if (mAlarm.repeatInterval != 1) {
                    months += " - " + String.format(context.getString(R.string.every_x_months), mAlarm.repeatInterval);
                }
                if (!mAlarm.isEveryMonthDay()) {
                    months += " - " + describeDays(context, mAlarm);
                }
            }
            repeatDesc = appendDateTime(months, context, mAlarm);
        }
        return repeatDesc;
    }

    private static void checkAlarmPermission(
            Context context,
            AlarmManagement mAlarm,
            AppSettings mSettings,
            ActivityLauncher mActivityLauncher,
            ThemeSettings tutorialSettings,
            Action mAction,
            BooleanCallback callback,
            boolean draw_critical_state) {

        // On the Play build, unless it is the alternate store, no dialog is shown and the callback
        // gets draw_critical_state directly. Otherwise the dialog's answer reaches applyAlarmSetup
        // as allow, along with the callback.
        if(isGooglePlayBuild() && !isAlternateStore()) {
            if(callback != null)
                callback.onValue(draw_critical_state);
        } else {
            showBatteryOptimizationDialog(context,
                    (allow) -> applyAlarmSetup(context,
                            mAlarm,
                            mSettings,
                            mActivityLauncher,
                            draw_critical_state,
                            tutorialSettings,
                            mAction,
                            callback,
                            allow));
        }
    }

    public static void openWebsite(Context context, String url) {
        // A failure to start a viewer, such as no app handling the URL, is logged and shown in a
        // dialog instead of thrown.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            logger.logException(e);
            showMessageDialog(String.format(context.getString(R.string.could_not_load_website), url), context);
        }
    }

    private static void setCalendarTime(Calendar calendar, double time) {
        // Fractional hours become whole minutes, truncated. Example: 7.5 gives 450 minutes, set as
        // 7:30; 7.999 gives 479, set as 7:59. Seconds and date fields are left unchanged.
        long minutes = (int)(time*60.); // hours to minutes
        calendar.set(Calendar.HOUR_OF_DAY, (int)(minutes / 60));
        calendar.set(Calendar.MINUTE, (int)(minutes % 60));
    }

    public static void setBreathsSummary(Context context, Preference pref, AlarmConfig alarmSettings) {
        String message = String.format("%d %s -> %d %s",
                alarmSettings.fromBreaths,
                context.getString(R.string.breaths_per_minute),
                alarmSettings.toBreaths,
                context.getString(R.string.breaths_per_minute));

        pref.setSummary(message);
    }

    public static boolean promptPurchaseIfNeeded(boolean feature_purchased,
                                                 int request_code_purchase,
                                                 LaunchOptions launch_options,
                                                 Context context,
                                                 Activity activity,
                                                 SharedPreferences sharedPref,
                                                 double launchScaleFactor,
                                                 String neverAskPref,
                                                 BooleanCallback callback,
                                                 AppSettings mSettings) {
        // An unpurchased feature outside the Play build gets the discount offer, and the offer's
        // result becomes the return value. Otherwise feature_purchased passes through unchanged.
        if(!feature_purchased && !isGooglePlayBuild()) {
            return showDiscountOffer(request_code_purchase,
                    launch_options,
                    context,
                    activity,
                    sharedPref,
                    launchScaleFactor,
                    neverAskPref,
                    callback,
                    mSettings);
        }
        return feature_purchased;
    }

    public static String describeAlarmLine(Context context, WakeupAlarm mAlarm, AppSettings mSettings) {
        String timeDiffString = "";
        int timeDiff = mAlarm.getMaxMinutes();
        // A zero difference leaves out the bracketed part.
        if(timeDiff != 0)
            timeDiffString = "    (" + formatSignedMinutes(context, timeDiff) + ")";
        return formatCurrentTime(mAlarm, mSettings) + timeDiffString + "    " + mAlarm.name;
    }

    public static int getResourceId(Context context, String resourceName, String definitionType) {
        context = context.getApplicationContext();
        // Looks in the app package first. When that yields 0, it retries under the
        // ".dynamicResources" suffix, and returns 0 if neither has the name.
        int rid = findResourceIdentifier(context, resourceName, definitionType, context.getPackageName());
        if(rid == 0)
            rid = findResourceIdentifier(context, resourceName, definitionType, context.getPackageName() + ".dynamicResources");
        return rid;
    }

    private static void applyPurchases(List subscriptionsList,
                                       List purchasesList,
                                       Context context,
                                       AppSettings mSettings,
                                       BooleanCallback callback) {
        // The subscription list returned by getPurchasedSkus is extended with addAll, so it must
        // be mutable.
        List<String> skuList = getPurchasedSkus(subscriptionsList);
        skuList.addAll(getPurchasedSkus(purchasesList));
        SharedPreferences sharedPref = getAppPreferences(context);
        boolean unlocked = false;
        for(String sku_name : skuList) {
            // Only features not yet available are written, so a repeated restore neither rewrites
            // prefs nor counts as a new unlock.
            if(!mSettings.isAvailable(sku_name, sharedPref)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                mSettings.setFeatureUnlocked(sku_name, editor, true);
                editor.apply();
                unlocked = true;
            }
        }
        // The dialog appears once, however many features were newly unlocked. The callback gets
        // true only in that case, and false when everything was already available or both lists
        // were empty.
        if(unlocked) {
            showUnlockedFeatureDialog(context, mSettings, null);
        }
        if(callback != null) {
            callback.onValue(unlocked);
        }
    }

    public static void notifyNextAlarm(Context context, AppSettings mSettings, AlarmState mAlarmState) {
        NotificationManager mNotifyMgr = getNotificationManager(context);
        String oSTitle;
        oSTitle = describeAlarm(context, mSettings, mSettings.displaySettings, mAlarmState);
        NotificationCompat.Builder mBuilder = buildNotification(context,
                oSTitle,
                2,
                mNotifyMgr,
                WakeupActivity.class);
        logger.log("notify", "osNotifyAlarm " + oSTitle);
        mBuilder.i(context.getString(R.string.nextWakeup));
        mBuilder.m(mSettings.osNotificationSticky);
        // Id 1 is the one cancelAlarmNotification removes.
        if(mNotifyMgr != null)
            mNotifyMgr.notify(1, mBuilder.b());
    }

    public static void setButtonIcon(Context context, Button btnView, int resId, int drawableWidth, int drawableHeight, DisplayMetrics displayMetrics) {
        Drawable drawableMore = ContextCompat.getDrawable(context, resId);
        // Bounds must be set before setCompoundDrawables, which uses them. Both sizes are
        // multiplied by the display scale factor.
        drawableMore.setBounds(0, 0, (int) (getScaleFactor(displayMetrics) * drawableWidth), (int) (getScaleFactor(displayMetrics) * drawableHeight));
        btnView.setCompoundDrawables(drawableMore, null, null, null);
    }

    public static void setSoundEntries(ListPreference soundList, AppSettings mSettings) {
        ArrayList<CharSequence> mEntries = new ArrayList<>();
        ArrayList<CharSequence> mEntryvalues = new ArrayList<>();

        for (int i = 0 ; i < mSettings.regionSettings.sounds.length ; i++)
        {
            // Entry values are array positions, so a stored value picks a sound by index.
            // Reordering or removing sounds changes which sound an old value means.
            mEntryvalues.add(String.valueOf(i));
            mEntries.add(mSettings.regionSettings.sounds[i].displayName);
        }
        soundList.setEntries(mEntries.toArray(new CharSequence[mEntries.size()]));
        soundList.setEntryValues(mEntryvalues.toArray(new CharSequence[mEntryvalues.size()]));
    }

    public static boolean promptAllPurchases(boolean feature_purchased,
                                             int request_code_purchase,
                                             double launchScaleFactor,
                                             Context context,
                                             Activity activity,
                                             SharedPreferences sharedPref,
                                             AppSettings mSettings,
                                             BooleanCallback callback) {
        // Each call offers a purchase only while feature_purchased is still false. Once one call
        // returns true, the later features are not offered, so the order of these calls decides
        // which offer comes first. Each call uses its own never-ask key, and renaming a key stops
        // reading the choice stored under the old name.
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.alarmFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "AlarmPurchaseNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.noAdsFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "NoAdsPurchaseNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.nightModeFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "NightModeNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.sleepTimerFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "SleepTimerNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.powerNapFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "PowerNapPurchaseNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.workoutsFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "WorkoutsPurchaseNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.softLightFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "SoftLightPurchaseNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.weatherFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "WeatherPurchaseNeverAsk",
                callback,
                mSettings);
        feature_purchased = promptPurchaseIfNeeded(feature_purchased,
                request_code_purchase,
                mSettings.countdownsFeature,
                context,
                activity,
                sharedPref,
                launchScaleFactor,
                "CountdownsPurchaseNeverAsk",
                callback,
                mSettings);
        return feature_purchased;
    }

    public static void queryInAppProducts(BillingClient client, AppSettings mSettings, ProductQueryListener listener) {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for(LaunchOptions option : mSettings.features) {
            // Every feature is queried twice, under its product id and under the discount-suffixed
            // id, so details for both can come back. Bundles are queried only under their own id.
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .c("inapp")
                            .b(option.productId)
                            .build());
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .c("inapp")
                            .b(mSettings.withDiscountSuffix(option.productId))
                            .build());
        }
        for(LaunchOptions option : mSettings.bundles) {
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .c("inapp")
                            .b(option.productId)
                            .build());
        }
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(skuList);
        client.queryProductDetailsAsync(params.build(), listener);
    }

    public static void cancelAlarmNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        logger.log("notify", "osNotifyCancelAlarm");
        // Removes only the next-alarm notice; the missed-alarm (2) and overlay (3) notices stay.
        mNotifyMgr.cancel(1);
    }

    public static void setImageIfChanged(ImageView imageView, int resId) {
        Integer oldImageResource = (Integer) imageView.getTag();
        // The tag caches the last resource id, so an unchanged image is not set again. The Integer
        // is unboxed against resId, so values are compared. A tag that is not an Integer makes the
        // cast throw.
        if(oldImageResource == null || oldImageResource != resId) {
            imageView.setImageResource(resId);
            imageView.setTag(resId);
        }
    }

    public static void setFallTimeSummary(Context context, Preference checkboxPref, boolean checked, int duration_min) {
        checkboxPref.setSummary(
                !checked ? context.getString(R.string.no)
                        : String.format(context.getString(R.string.yes_start_fall_time),
                        formatStartOffset(context, duration_min)));
    }

    public static void checkAlarmKiller(Context context, AdEventListener listener) {
        SharedPreferences sharedPref = SettingsHelper.getAppPreferences(context);

        // Runs on every call, whatever the checkedAlarmKiller flag holds.
        updateAlarmKillerState(context, sharedPref, "samsung", 30);

        boolean dialogShown = false;
        if (!sharedPref.getBoolean("checkedAlarmKiller", false)) {
            // manufacturers and killerIds are read at the same index, so both arrays must keep the
            // same length and order. The loop stops at the first warning reported as shown, so at
            // most one appears per call.
            for(int i = 0 ; i < manufacturers.length && !dialogShown; i++) {
                dialogShown = showAlarmKillerWarning(context,
                        manufacturers[i],
                        killerIds[i],
                        sharedPref,
                        listener);
            }
        }

        // When a warning was shown, listener went to it. Otherwise onDismiss is called here, also
        // when checkedAlarmKiller is already set, so the caller always hears back.
        if(!dialogShown) {
            listener.onDismiss();
        }
    }

    public static void querySubscriptions(BillingClient client, AppSettings mSettings, ProductQueryListener listener) {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        // Same pairing as queryInAppProducts, but for subscriptions and without bundles.
        for(LaunchOptions option : mSettings.subscriptionFeatures) {
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .c("subs")
                            .b(option.productId)
                            .build());
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .c("subs")
                            .b(mSettings.withDiscountSuffix(option.productId))
                            .build());
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(skuList);
        client.queryProductDetailsAsync(params.build(), listener);
    }

    public static void loadNextAlarmSettings(Context context,
                                       AlarmManagement mAlarm,
                                       AlarmState mAlarmState,
                                       AppSettings mSettings) {
        logger.log("", "getSavedNextAlarmSettings");
        SharedPreferences sharedPref = getAppPreferences(context);
        mAlarmState.settingsIndex = sharedPref.getInt("mAlarmSettingsIndex", -1);
        // This is an assignment, not a comparison: it stores the saved power nap flag in
        // mAlarmState and branches on it. A power nap always uses mSettings.alarmSettings and
        // ignores the saved index.
        if(mAlarmState.powerNapAlarm = sharedPref.getBoolean("powerNapAlarm", false)) {
            mAlarmState.alarm = mSettings.alarmSettings;
            mAlarmState.wakeUpStartTime = sharedPref.getLong("wakeUpStartTime", 0);
            mAlarmState.wakeUpTime = sharedPref.getLong("wakeUpTime", 0);
        } else {
            // -1 is the default when no index was saved, and it clears the state to no alarm with
            // zero times. A saved index must still lie within mAlarm.alarmSettings, or get throws.
            if(mAlarmState.settingsIndex >= 0) {
                mAlarmState.alarm = mAlarm.alarmSettings.get(mAlarmState.settingsIndex);
                mAlarmState.wakeUpStartTime = sharedPref.getLong("wakeUpStartTime", 0);
                mAlarmState.wakeUpTime = sharedPref.getLong("wakeUpTime", 0);
            } else {
                mAlarmState.alarm = null;
                mAlarmState.wakeUpStartTime = 0;
                mAlarmState.wakeUpTime = 0;
            }
        }
    }

    public static void notifyOverlayPermission(Context context) {
        if(!needsOverlayPermission(context))
            return;
        NotificationManager mNotifyMgr = getNotificationManager(context);
        NotificationCompat.Builder mBuilder = buildNotification(context,
                context.getString(R.string.overlay_permission_notify),
                5,
                mNotifyMgr,
                WakeupActivity.class);
        mBuilder.i(context.getString(R.string.warning));
        mBuilder.e(true);
        if(mNotifyMgr != null) {
            logger.log("notify", "osNotifyIfNeedsOverlayPermission " + context.getString(R.string.overlay_permission_notify));
            mNotifyMgr.notify(3, mBuilder.b());
        }
    }

    public static void setAlarmImage(Context context, ImageView imageView, String alarmState, boolean colorMode, AppSettings mSettings) {
        int resId = getIntVariant(context, alarmState, colorMode);
        // The tinted path always redraws, but it still records resId in the tag so a later
        // setImageIfChanged with the same id skips the work.
        if(!mSettings.tutorialSettings.hasImage()) {
            setTintedImage(context, imageView, resId, mSettings.tutorialSettings.tintColor);
            imageView.setTag(resId);
        } else {
            setImageIfChanged(imageView, resId);
        }
    }

    public static String describeIncrement(Context context, int mTotalMinutes, int mMinutes) {
        String value = String.format(context.getString(R.string.increment_gently_x_minutes), mMinutes);
        // The final time is the total plus this step. Example: 30 total minutes and a 5 minute
        // step report 35.
        if(mTotalMinutes != 0) {
            value += " " + String.format(context.getString(R.string.reach_final_time), formatWakeupOffset(context, mTotalMinutes + mMinutes));
        }
        return value;
    }

    /**
     * Every helper here uses this one preference store, so keys such as "checkedAlarmKiller" share
     * a single namespace.
     */
    public static SharedPreferences getAppPreferences(Context context) {
        return getPrefs(context, "com.gallatra.weatherproof");
    }

    private static void showDatePicker(WakeupAlarm mAlarm, Context context, Action mAction, String description) {
        mAlarm.targetTimeZoneShift = description;
        final DatePickerDialog dialog = new DatePickerDialog(
                context,
                (view, year, month, dayOfMonth) -> onDateSet(mAlarm, context, mAction, view, year, month, dayOfMonth),
                mAlarm.targetDateShiftYear,
                mAlarm.targetDateShiftMonth,
                mAlarm.targetDateShiftDay);
        dialog.show();
    }

    public static void setImageForSound(Context context, ImageView imageView, String mSoundName, boolean colorMode) {
        int resId = getIntVariant(context, mSoundName, colorMode);
        setImageIfChanged(imageView, resId);
    }

    public static void setupSoundPreference(Context context, SoundDescriptor sound,
                                            ListPreference soundList, Activity activity,
                                            SettingsState state, boolean showAll, String sound_id) {
        if(sound.category.equals("soundAll"))
            populateSoundPreference(context, activity, soundList, showAll, sound_id);
        else {
            // Each category needs two array resources, named with the category plus "Values" and
            // "Entries".
            int id = activity.getResources().getIdentifier(sound.category + "Values", "array", activity.getPackageName());
            soundList.setEntryValues(id);
            id = activity.getResources().getIdentifier(sound.category + "Entries", "array", activity.getPackageName());
            soundList.setEntries(id);
        }
        // The value is set once the entries are in place, and premium filtering runs last, on the
        // filled list.
        soundList.setValue(sound.createSound(context).getId());
        filterPremiumEntries(soundList, context, state, showAll);
    }

    public static void checkDoNotDisturb(Context context, BooleanCallback callback) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean dialogShown = false;

        AdEventListener listener = new AdEventListener() {
            @Override
            public void onOpen() {
                if(callback != null)
                    callback.onValue(true);
            }

            @Override
            public void onDismiss() {
                if(callback != null)
                    callback.onValue(true);
            }

            @Override
            public void onClose() {
                if(callback != null)
                    callback.onValue(true);
            }
        };

        // getCurrentInterruptionFilter needs API 23 and getImportance needs API 24, and the
        // version checks guard those calls. Both blocks are skipped on the Play build unless it is
        // the alternate store.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && (!SettingsHelper.isGooglePlayBuild() || SettingsHelper.isAlternateStore())) {
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();

            if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                dialogShown = showWarningDialog(context,
                        listener,
                        context.getString(R.string.interruption_filter_none),
                        "INTERRUPTION_FILTER_NONE", true);
            } else if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                dialogShown = showWarningDialog(context,
                        listener,
                        context.getString(R.string.interruption_filter_priority_new),
                        "INTERRUPTION_FILTER_PRIORITY", false);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (!SettingsHelper.isGooglePlayBuild() || SettingsHelper.isAlternateStore())) {
            // Importance is only logged and does not affect the result.
            int importance = notificationManager.getImportance();
            logger.log("", "NotificationManager importance: " + String.valueOf(importance));
        }

        // callback gets true from any listener event once a warning was shown, and false only when
        // none was. Only the NONE and PRIORITY filters produce a warning.
        if(!dialogShown && callback != null) {
            callback.onValue(false);
        }
    }

    public static String getAlarmLabel(Context context, boolean shouldOverlayPermission, AppSettings mSettings) {
        String label = getAppLabel(context);
        if(!shouldOverlayPermission) {
            label = getAppName(context);
        }
        return label;
    }

    public static String buildShareUrl(Countdown countdown) {
        int version = 1;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("www.countdown-share.example")
                .appendPath("gentlewakeup")
                .appendPath("shared-countdown")
                .appendQueryParameter("v", String.valueOf(version))

                .appendQueryParameter("st", countdown.style);

        // A wake time of exactly 00:00 sends the repeat start day, month and year, plus wh and wm,
        // which are both 0 on this branch. Any other time sends only "ft", the target time in
        // epoch milliseconds. The parameters after the ternary are added in both cases.
        builder = (countdown.wakeUpHour == 0 && countdown.wakeUpMinute == 0
                ? builder.appendQueryParameter("rd", String.valueOf(countdown.repeatStartDay))
                .appendQueryParameter("rm", String.valueOf(countdown.repeatStartMonth))
                .appendQueryParameter("ry", String.valueOf(countdown.repeatStartYear))
                .appendQueryParameter("wh", String.valueOf(countdown.wakeUpHour))
                .appendQueryParameter("wm", String.valueOf(countdown.wakeUpMinute))
                : builder.appendQueryParameter("ft", String.valueOf(countdown.getTargetTime().getTimeInMillis())))
                .appendQueryParameter("te", countdown.text)
                .appendQueryParameter("si", countdown.singleUnit)
                .appendQueryParameter("sz", toFlag(countdown.showZeros))
                .appendQueryParameter("sd", toFlag(countdown.showDate))
                .appendQueryParameter("up", toFlag(countdown.arrowUp))
                .appendQueryParameter("do", toFlag(countdown.arrowDown))
                .appendQueryParameter("fo", toFlag(countdown.forward))
                .appendQueryParameter("sh", toFlag(countdown.showUnits))
                .appendQueryParameter("au", toFlag(countdown.autoUnit))
                .appendQueryParameter("re", countdown.repeat)
                .appendQueryParameter("mu", String.valueOf(countdown.multiUnitFlags))
                .appendQueryParameter("me", String.valueOf(countdown.memorialFlags))
        ;
        // Must be the last parameter added. The value passed to crcOfQueryParams is the URI built
        // up to this point, so anything appended after "c" falls outside that input.
        builder = builder.appendQueryParameter("c", String.valueOf(SettingsHelper.crcOfQueryParams(builder.build())));
        Uri countdownUrl = builder.build();
        ShareLinkBuilder builder2 = buildDynamicLink(countdownUrl);

        return builder2.build().toString();
    }

    private static void onDateSet(WakeupAlarm mAlarm, Context context, Action mAction, DatePicker view, int year, int month, int dayOfMonth) {
        // month comes from DatePicker and is zero-based, the same form showDatePicker hands back
        // to the dialog.
        mAlarm.targetDateShiftDay = dayOfMonth;
        mAlarm.targetDateShiftMonth = month;
        mAlarm.targetDateShiftYear = year;
        long offset = mAlarm.getTargetZoneShift();
        // A zero offset means both zones match, so there is nothing to spread and mAction is not
        // performed.
        if(offset == 0) {
            String message = context.getString(R.string.dest_zone_not_different);
            showMessageDialog(message, context);
        } else {
            // Spreads the zone change over at most six steps: days counts today as well and is
            // then capped at 6. Example: a 540 minute offset with the target 2 days away gives
            // days 3 and 180 minutes per step. With days 6 it gives 90, which the check below
            // lowers to 60.
            int days = SettingsHelper.daysBetween(System.currentTimeMillis(), mAlarm.getTargetTime()) + 1;
            days = Math.min(6, days);

            // Rounds up so the steps together cover the whole offset, and never goes below 1
            // minute. The direction is dropped by abs; only the size is stored.
            mAlarm.timeShiftMinutes = (int) Math.max(1, Math.ceil((float) TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset)) / days));

            // The 60 minute cap applies only when days reached 6; with fewer days a step may
            // exceed an hour.
            if (mAlarm.timeShiftMinutes > 60 && days == 6)
                mAlarm.timeShiftMinutes = 60;

            mAction.perform();
        }
    }

    public static void setupSharePromo(ImageView btnShare, View root, Context context, CardView card, AppSettings mSettings) {
        LinearLayout appPromoLayout = root.findViewById(R.id.appPromoLayout);

        setVisibleOrGone(appPromoLayout, false);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout buttonsLayout = root.findViewById(R.id.buttonsLayout);

                setVisibleOrGone(appPromoLayout, true);
                setVisibleOrGone(buttonsLayout, false);

                Handler handler = new Handler();
                // The capture is posted rather than run inside the click, so it follows the
                // visibility changes just made: the image shows the promo without the buttons.
                // Both are restored afterwards.
                handler.postDelayed(new Runnable() {
                    public void run() {

                        // Capture the card as a bitmap and share it.
                        Bitmap bitmap = captureView(card);

                        shareBitmap(context, "Check out my fitness results for the week :)", bitmap, context.getString(R.string.share), "My fitness results");

                        setVisibleOrGone(appPromoLayout, false);
                        setVisibleOrGone(buttonsLayout, true);

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle params = new Bundle();
                        params.putString("workoutAward", mSettings.workoutSettings.getAwardName());
                        mFirebaseAnalytics.logEvent("my_share_workout", params);
                    }
                }, 0);
            }
        });
    }
}
