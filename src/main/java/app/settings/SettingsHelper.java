package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.UserManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.ClockDisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;
import com.gallatra.gentlewakeup.Tools.ReferrerReceiver;
import com.gallatra.gentlewakeup.Tools.SliderPreference;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.model.GradientColor;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import alarm.AlarmConfig;
import app.audio.ExternSound;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.audio.SoundItem;
import app.audio.StreamLinkDialog;
import app.countdown.Countdown;
import app.countdown.CountdownDataList;
import app.countdown.CountdownResult;
import app.countdown.ElapsedParts;
import app.fragment.ForecastSettings;
import app.launch.ActivityLauncher;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.system.BrightnessController;
import app.util.Action;
import app.util.LaunchOptions;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;
import app.weather.LocationList;
import app.weather.WeatherSettings;
import app.widget.MainWidgetProvider;
import app.widget.SecondWidgetProvider;
import base.AlarmSettingsHolder;
import bedtime.FallSettingsHolder;
import location.CitySelectionCallback;
import location.ErrorInfo;
import talvobex.FilePicker;
import logging.AppLog;
import notifications.NotificationChannels;
import workout.WeekScore;
import workout.WorkoutEntry;

/**
 * Static helpers for purchases, alarm summaries, preference handling, sharing and dialogs.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class SettingsHelper extends AppLog {
    // Preference key that marks the rating prompt as answered. maybeShowRatingPromotion (through
    // showPromotions) and showRateDialog both pass it as the do-not-show key, so a positive or
    // negative answer in either dialog silences both of them.
    static String neverRateKey = "neverRate2";

    /**
     * The click/change handler that bindPreferenceWithSuffix receives as its change listener.
     */
    public interface IOnPreferenceClick extends Preference.OnPreferenceChangeListener {
    }

    // Builds the trend arrow text for a countdown. When numKeys is true it returns the up arrow if
    // arrowUp is set; when it is false it returns the down arrow if arrowDown is set; otherwise it
    // returns an empty string. renderCountdown passes whether the target time has already passed,
    // so a passed countdown can only show the up arrow and a pending one only the down arrow,
    // which matches the showArrow rule there.
    private static String trendArrows(Countdown cd, boolean numKeys) {
        String result = "";
        if (numKeys) {
            if (cd.arrowUp)
                result += "\u2191";
        }
        if (!numKeys) {
            if (cd.arrowDown)
                result += "\u2193";
        }
        return result;
    }

    // Stays 0 unless set elsewhere. getCountdowns passes it as the locationIndex argument of
    // buildAlarmSettings, which stores it in ForecastSettings.mode.
    public static int levelDefault;
    public static int levelLow = 1;
    public static int levelMedium = 2;
    public static int levelHigh = 3;

    static SplitInstallStateUpdatedListener dynamicFeatureInfo;
    static boolean dynamicRequested;
    // In this class dynamicStarted, dynamicFinished and dynamicDownloaded are read only by
    // logDynamicHistory, which writes them into the history string of its first analytics event.
    static boolean dynamicStarted;
    static boolean dynamicFinished;
    static boolean dynamicDownloaded;
    static boolean dynamicFailed;

    public static boolean enabled;
    public static boolean debug;

    // sun elevation angles in radians
    public static final double civilTwilightRad = Math.toRadians(-6.0);
    // -0.833 degrees is the usual altitude of the sun's centre at apparent sunrise and sunset,
    // once refraction and the radius of the disc are counted. buildSunTimesText passes it for both
    // the rise and the set time.
    public static final double sunriseAngle = Math.toRadians(-0.833);
    public static final double zeroAngleRad = Math.toRadians(0.0);

    // Moves from by one step toward to without overshooting. stepTowards(10, 13, 5) gives 13
    // because min(15, 13) caps it, stepTowards(10, 2, 3) gives 7, and equal values come back
    // unchanged.
    public static int stepTowards(int from, int to, int step) {
        if (from < to) {
            from = Math.min(from + step, to);
        } else {
            from = Math.max(from - step, to);
        }
        return from;
    }

    // Appends today's local sunrise and sunset, in the user's time format, to the window
    // description when extraSettings.isNightAt holds for today's day of the year, and appends the
    // no-sunrise text otherwise. calculateSunTime gives an hour of the day without the zone
    // offset, so the current offset in hours is added before setCalendarTime writes hour and
    // minute into today's calendar.
    public static String buildSunTimesText(Context context, AppSettings appSettings) {
        String statusText = context.getString(R.string.exterior_window_desc);
        Calendar cal = Calendar.getInstance();
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        if (appSettings.extraSettings.isNightAt(dayOfYear)) {

            TimeZone timezone = TimeZone.getDefault();

            long millis = System.currentTimeMillis();
            // The offset in fractional hours, so +5:30 gives 5.5, is added to the hour value from
            // calculateSunTime.
            double gmtOffset = timezone.getOffset(millis) / 3600000.0;

            // Seconds and milliseconds are cleared because setCalendarTime only sets hour and
            // minute, so the calendar holds exactly the computed minute.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            SimpleDateFormat localDateFormat = new SimpleDateFormat(appSettings.getTimeFormat());

            ErrorInfo e = appSettings.extraSettings.nightModeSchedule;

            // Example: a gmtOffset of 5.5 and a sunriseTime of 0.75 add up to 6.25 hours, which
            // setCalendarTime turns into 375 minutes and so 06:15 local time.
            double sunriseTime = calculateSunTime(dayOfYear, e.latitude, e.longitude, true, sunriseAngle);
            setCalendarTime(cal, gmtOffset + sunriseTime);
            String sunriseStr = localDateFormat.format(cal.getTimeInMillis());

            double sunsetTime = calculateSunTime(dayOfYear, e.latitude, e.longitude, false, sunriseAngle);
            setCalendarTime(cal, gmtOffset + sunsetTime);
            String sunsetStr = localDateFormat.format(cal.getTimeInMillis());

            statusText += "\n" + context.getString(R.string.sunrise) + ": " + sunriseStr + "\n" +
                    context.getString(R.string.sunset) + ": " + sunsetStr;

        } else {
            statusText += "\n\n" + context.getString(R.string.no_sunrise);
        }
        return statusText;
    }

    // On API 33 and above, when the user wants OS notifications but the app may not post them,
    // this asks for POST_NOTIFICATIONS with request code 1 and lets onNotificationPermissionResult
    // answer. In every other case _nextCallback, if given, gets true at once. _dialogCallback runs
    // only when the request is refused.
    public static void requestNotificationPermission(
            Context _context,

            app.theme.ThemeSettings _themeSettings,

            AppSettings _appSettings,
            Action _dialogCallback,
            BooleanCallback _nextCallback) {

        NotificationManager notificationManager = getNotificationManager(_context);

        if (Build.VERSION.SDK_INT >= 33 && _appSettings.osNotification) {
            if (!notificationManager.areNotificationsEnabled()) {
                _themeSettings.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1, (requestCode, permissions, grantResults) -> {
                            onNotificationPermissionResult(_nextCallback, _appSettings, _dialogCallback, requestCode, permissions, grantResults);
                        });
            } else {
                if (_nextCallback != null) {
                    _nextCallback.onValue(true);
                }
            }
        } else {
            if (_nextCallback != null) {
                _nextCallback.onValue(true);
            }
        }
    }

    // Acts only when the device brand or manufacturer matches manufacturerName. It records the OS
    // level of the first check, and clears checkedAlarmKiller once the device was upgraded across
    // version, so checkAlarmKiller shows the warning again. Example with version 30: a check
    // stored at 29 on a device now at 30 resets the flag; a check stored at 30, or a device still
    // at 29, keeps it.
    public static void updateAlarmKillerState(Context context, SharedPreferences prefs, String manufacturerName, int version) {

        if (hasAlarmKiller(context, manufacturerName)) {
            // The level is written here only when the key is missing. warnAlarmKiller overwrites
            // it with the current level when the user confirms the warning.
            if (!prefs.contains("checkedAlarmKillerOS")) {
                Editor editor = prefs.edit();
                editor.putInt("checkedAlarmKillerOS", Build.VERSION.SDK_INT);
                editor.apply();
            }

            boolean alarmKillerChecked = prefs.getBoolean("checkedAlarmKiller", false);

            // Reset the flag so the check is done again once the OS was upgraded past the given version.
            if (alarmKillerChecked) {
                int currentAndroidVersion = Build.VERSION.SDK_INT;
                // The default equals the current level, so a missing key makes the upgrade test
                // false and never resets the flag.
                int checkedAndroidVersion = prefs.getInt("checkedAlarmKillerOS", currentAndroidVersion);
                if (checkedAndroidVersion < version && currentAndroidVersion >= version) {
                    Editor editor = prefs.edit();
                    editor.putBoolean("checkedAlarmKiller", false);
                    editor.apply();
                }
            }
        }
    }

    // Joins items with a comma and a space. appendWithComma("", "Mon") gives "Mon" and
    // appendWithComma("Mon", "Tue") gives "Mon, Tue"; a null newItem is appended as the text
    // "null".
    public static String appendWithComma(String s, String newItem) {
        if (!s.isEmpty()) {
            s += ", ";
        }
        return s + newItem;
    }

    // Copies every entry of from into the editor, choosing the put method by the stored value's
    // runtime type; values of any other type are skipped. The caller must apply or commit the
    // editor. Keys that exist only in the target survive unless the editor was cleared first, as
    // copyPreferences does with doReset.
    public static void copyAllPreferences(SharedPreferences from, Editor to) {

        Map<String, ?> entries = from.getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {

            Object object = entry.getValue();
            String prefsKey = entry.getKey();

            if (object instanceof String) to.putString(prefsKey, (String) object);

            else if (object instanceof Set<?>)
                to.putStringSet(prefsKey, (Set<String>) object);

            else if (object instanceof Integer) to.putInt(prefsKey, (Integer) object);

            else if (object instanceof Long) to.putLong(prefsKey, (Long) object);

            else if (object instanceof Float) to.putFloat(prefsKey, (Float) object);

            else if (object instanceof Boolean) to.putBoolean(prefsKey, (Boolean) object);
        }
    }

    // Builds the plain-text report used for support. It holds the app name and device details,
    // referrer query, brightness permission, the static WakeupActivity state, the alarm-killer and
    // battery dialog flags, overlay permission and module presence, then the full settings, the
    // alarm list and finally the in-memory log. sendLogFile writes it to a file, sendFeedbackMail
    // puts it in the mail body when no file URI is given, and buildErrorReport appends it to crash
    // mails.
    public static String buildDebugInfo(Context context, AlarmManagement alarmManagement, AppSettings appSettings) {

        SharedPreferences prefs = getAppPreferences(context);

        String device_info = "App name: " + getAlarmLabel(context, false, appSettings) + getDeviceInfo(context);

        device_info += "\nUTM=" + ReferrerReceiver.buildReferrerQuery(context);
        device_info += "\nBrightnessChangeAllowed=" + BrightnessController.checkWriteSettings(context);

        device_info += "\nmode=" + WakeupActivity.mode;
        device_info += "\nlamp on=" + String.valueOf(WakeupActivity.bigClockEnabled);
        device_info += "\nflashlight on=" + String.valueOf(WakeupActivity.alarmModeActive);
        // True when the build's brand or manufacturer matches any entry of manufacturers.
        device_info += "\nAlarmSupressionFound=" + isVendorDevice(context);

        device_info += "\ncheckedAlarmSupression=" + prefs.getBoolean("checkedAlarmKiller", false);

        boolean overlayPermission = needsOverlayPermission(context);
        device_info += "\nneedsOverlayPermission=" + overlayPermission;
        device_info += "\nbatteryOptMenuFailed=" + prefs.getBoolean("batteryOptMenuFailed", false);
        device_info += "\nbatteryOptMenuIgnored=" + prefs.getBoolean("batteryOptMenuIgnored", false);

        device_info += "\nFLAVOR=weatherproofFree";

        device_info += "\ndynamicFeaturesInstalled=" + hasDynamicResources(context);

        device_info += "\n\n" + appSettings.toString();
        device_info += "\n" + alarmManagement.alarmSettings.toString();

        String logString = AppLog.instance.getLog();
        device_info += "\n\n" + logString;

        return device_info;
    }

    // Fallback for a label lookup that found nothing. A ListPreferenceCustomInt then supplies its
    // own summary through buildSummary; any other list keeps the null result. getEntryLabel and
    // getEntryLabelForInt route their lookups through here.
    public static String valueOrCustomInt(ListPreference pref, String resultValue) {
        if (resultValue == null) {
            if (pref instanceof ListPreferenceCustomInt) {
                resultValue = ((ListPreferenceCustomInt)pref).buildSummary();
            }
        }
        return resultValue;
    }

    // Asks for a radio stream address. OK stays disabled until the trimmed text starts with
    // "http", Paste fills the field from the clipboard, and the negative button opens a station
    // directory in the browser without closing the dialog. On OK saveRadioUrl hands an ExternSound
    // to soundSettings.
    public static void showStreamLinkDialog(Context context, final StreamLinkDialog soundSettings) {

        final EditText input = new EditText(context);

        final int maxLines = 6;
        input.setMaxLines(maxLines);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.search_radio_stations);

        builder.setMessage(R.string.stream_link_desc);

        // The neutral and negative buttons get null listeners here and their real click listeners
        // after show(). AlertDialog buttons only exist once the dialog is shown, and a listener
        // set on the button view itself keeps the dialog open after the click.
        builder.setNeutralButton(R.string.paste, null);

        builder.setView(input);

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            saveRadioUrl(input, context, soundSettings, dialogInterface, i);
        });
        builder.setNegativeButton(R.string.website, null);

        final AlertDialog alert = builder.create();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // enable the OK button only when there is a stream link as input
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.getText().toString() != null && input.getText().toString().trim().startsWith("http"));
            }
        };

        input.addTextChangedListener(textWatcher);

        alert.show();
        // Disabled right after show because the text watcher only fires on edits, and an empty
        // field must not be accepted.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            openRadioBrowser(context, view);
        });

        setPasteButton(context, input, alert);
    }

    // Returns the descriptor's own sound when its id matches value, ignoring case. Otherwise it
    // makes a new Sound through createSelectionItem, labelled with the list entry of value.
    // hasEnabledEntry calls this for every entry of a list.
    public static Sound resolveSelectedItem(
            Context context,
            SoundDescriptor soundDescriptor,
            String value,
            ListPreference pref) {
        Sound selectedItem = soundDescriptor.createSound(context);
        if (!selectedItem.getId().equalsIgnoreCase(value)) {
            selectedItem = createSelectionItem(context, value, getEntryLabel(value, pref));
        }
        return selectedItem;
    }

    // Reads a Firebase Dynamic Link from the host's launch intent and hands a found link to
    // CountdownLinkHandler; a failure is only logged. Both listeners are bound to host, so they
    // are removed when the activity stops. An IllegalStateException from the lookup is caught and
    // logged instead of ending the start-up.
    public static void handleDynamicLink(Context context, Activity host, AppSettings appSettings, Action callback) {
        try {
            FirebaseDynamicLinks.getInstance().getDynamicLink(host.getIntent())
                    .addOnSuccessListener(host, new CountdownLinkHandler(context, appSettings, callback, host))
                    .addOnFailureListener(host, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            AppLog.instance.log("", "getDynamicLink:onFailure");
                        }
                    });
        } catch (IllegalStateException e) {
            AppLog.instance.logException(e);
        }
    }

    // Decides whether a preference is usable. When the feature in listener is available, the given
    // change and click listeners are wrapped so each event is logged, and false is returned.
    // Otherwise the preference gets a lock icon, or the premium note on its title when it has an
    // icon of its own, stores isDynamic in its extras, and every tap becomes a premium prompt;
    // true then tells the caller that the preference is locked.
    public static boolean setupPremiumPreference(
            Preference preference,
            boolean isDynamic,
            Context context,
            SettingsHostActivity host,
            SettingsState settingsState,
            final LaunchOptions listener,
            final int requestCode,
            Preference.OnPreferenceChangeListener changeListener,
            Preference.OnPreferenceClickListener clickListener
    ) {

        if (settingsState.appSettings.isAvailable(listener.featureId, getAppPreferences(context))) {
            if (changeListener != null) {
                setChangeListener(context, preference, changeListener);
            }
            if (clickListener != null) {
                setClickListener(context, preference, clickListener);
            }
            return false;
        }

        if (preference.getIcon() == null) {
            preference.setIcon(R.drawable.lock);
        } else {
            preference.setTitle(preference.getTitle() + context.getString(R.string.premiumNote));
        }
        // The click handler reads this flag back from the extras when it starts the premium
        // screen.
        preference.getExtras().putBoolean("needsDynamicFeatureInstallation", isDynamic);
        preference.setOnPreferenceClickListener(new ListenerPreference(listener) {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logLockPreference(context, preference);
                logPreferenceClick(context, preference);

                // The preference's own click handling runs before this listener, so a dialog type
                // has already opened its dialog and is closed here, and a switch has already
                // toggled and is flipped back.
                if (preference instanceof ListPreference) {
                    ListPreference pref = (ListPreference) preference;
                    pref.getDialog().dismiss();
                }
                if (preference instanceof MultiSelectListPreference) {
                    MultiSelectListPreference pref = (MultiSelectListPreference) preference;
                    pref.getDialog().dismiss();
                }
                if (preference instanceof EditTextPreference) {
                    EditTextPreference pref = (EditTextPreference) preference;
                    pref.getDialog().dismiss();
                }
                if (preference instanceof SliderPreference) {
                    SliderPreference pref = (SliderPreference) preference;
                    pref.getDialog().dismiss();
                }
                if (preference instanceof SwitchPreference) {
                    SwitchPreference pref = (SwitchPreference) preference;
                    boolean checked = pref.isChecked();
                    pref.setChecked(!checked);
                }

                // Remembers which feature was tapped, so the premium screen, filterEntries and
                // processPurchase check that feature.
                settingsState.inAppInfo = listener;

                // isGooglePlayBuild returns true in this build, so the full-app dialog is shown
                // and the premium screen branch does not run.
                if (!isGooglePlayBuild()) {
                    host.settingsFragment.startActivityWithInstall(
                            requestCode,
                        PremiumPreferenceActivity.class,
                        preference.getExtras().getBoolean("needsDynamicFeatureInstallation")
                    );
                } else {
                    showGetFullAppDialog(context, getPremiumFreeMessage(context));
                }
                return true;
            }
        });
        return true;
    }

    // Wraps the alarm in a FallSettingsHolder and opens the fall settings screen for a result with
    // requestCode; the holder carries the alarm to that screen.
    public static void openFallSettingsFragment(
            PreferenceFragment fragment,
            SettingsState settingsState,
            AlarmConfig wakeupAlarm,
            int requestCode,
            Class<?> alarmSettingsClass) {
        FallSettingsHolder holder = new FallSettingsHolder();
        holder.config = wakeupAlarm;
        FallSettingsFragment.startSettingsForResult(
                fragment,
                settingsState,
                holder,
                requestCode,
                alarmSettingsClass);
    }

    // Writes all entries of fromPrefs into toPrefs in one asynchronous apply. With doReset the
    // target is emptied in the same edit, and clear takes effect before the puts, so keys missing
    // from the source disappear while copied keys survive.
    public static void copyPreferences(SharedPreferences fromPrefs, SharedPreferences toPrefs, boolean doReset) {
        Editor editor = toPrefs.edit();
        if (doReset) {
            editor.clear();
        }

        copyAllPreferences(fromPrefs, editor);

        editor.apply();
    }

    // Does what bindPreferenceWithFlag does and, when the preference ends up locked, also draws
    // the lock_overdraw picture over the preference's icon. The second layer is inset from the
    // left and top by the size difference: a 48x48 icon with a 16x16 overlay gets left and top
    // insets of 32.
    public static boolean applyPremiumLockIcon(
            Preference preference,
            boolean isDynamic,
            Context context,
            SettingsHostActivity host,
            SettingsState settingsState,
            int requestCode,
            String dependency,
            Preference.OnPreferenceChangeListener changeListener,
            Preference.OnPreferenceClickListener clickListener) {

        boolean isCouchAvailable = bindPreferenceWithFlag(preference, isDynamic, context, host, settingsState, requestCode, changeListener, clickListener);
        if (isCouchAvailable) {
            // A locked preference without an icon already got the plain lock icon in
            // setupPremiumPreference, so iconBackground is never null here and the overlay is then
            // drawn on that lock.
            Drawable iconBackground = preference.getIcon();
            Drawable couchOverdraw = ContextCompat.getDrawable(context, R.drawable.lock_overdraw);

            // draw the lock in the lower right corner of the icon
            LayerDrawable iconLayers = new LayerDrawable(new Drawable[]{iconBackground, couchOverdraw});
            iconLayers.setLayerInset(0, 0, 0, 0, 0);
            iconLayers.setLayerInset(1, iconBackground.getIntrinsicWidth() - couchOverdraw.getIntrinsicWidth(),
                    iconBackground.getIntrinsicHeight() - couchOverdraw.getIntrinsicHeight(),
                    0, 0);

            preference.setIcon(iconLayers);
        }
        return isCouchAvailable;
    }

    // Compares day of month, month and year in the default time zone, so two instants one minute
    // apart on either side of local midnight are different days.
    public static boolean isSameDay(long millis1, long millis2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(millis1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(millis2);
        return cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    // Places a short toast with its top-left corner dx, dy pixels from the anchor's top-left on
    // screen. On newer Android versions the system may ignore the gravity of text toasts.
    public static void showToastAt(Context context, View anchorView, String message, int dx, int dy) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] + dx, location[1] + dy);
        toast.show();
    }

    // Rebuilds the entry and value arrays of a list through filterEntries, which decorates labels
    // and drops premium sounds on Play builds. Both arrays keep the same length and order, so
    // labels and values stay paired.
    public static void filterPremiumEntries(ListPreference pref, Context context, SettingsState settingsState, boolean isDynamic) {
        CharSequence[] entryValues = pref.getEntryValues();
        CharSequence[] entries = pref.getEntries();
        ArrayList<String> filteredEntries = new ArrayList<>();
        ArrayList<String> filteredEntryValues = new ArrayList<>();

        filterEntries(settingsState, entries, entryValues, filteredEntries, filteredEntryValues, isDynamic, context);

        CharSequence[] entryValuesFiltered = new CharSequence[filteredEntryValues.size()];
        CharSequence[] entriesFiltered = new CharSequence[filteredEntries.size()];

        entriesFiltered = filteredEntries.toArray(entriesFiltered);
        entryValuesFiltered = filteredEntryValues.toArray(entryValuesFiltered);

        pref.setEntries(entriesFiltered);
        pref.setEntryValues(entryValuesFiltered);
    }

    // Builds ForecastSettings for showing the user's countdowns with the regional weather view
    // choices. proSettings is refreshed first and passed as the countdown list; showCountdowns
    // (the iconGone argument) is true, compact takes compactCountdowns, and mode takes
    // levelDefault.
    public static ForecastSettings getCountdowns(AppSettings current) {

        if (current.proSettings != null)
            current.proSettings.refresh();

        WeatherSettings regionSettings = current.regionSettings;
        return buildAlarmSettings(
                false,
                false,
                0,
                regionSettings.weatherCompactView,
                regionSettings.forecastResolution,
                current.proSettings.compactCountdowns,
                false,
                0,
                false,
                "",
                0,
                true,
                0,
                current.infoAlpha,
                levelDefault,
                "",
                current.proSettings,
                false,
                0,
                false
        );
    }

    // True when the app was installed at least daysTillPrompt whole days ago, or when
    // PreviousVersion is negative, which recordVersionInfo leaves at -1 until the first update.
    // Example: an install 6.9 days ago counts as 6 days, so with 7 it is due only if the app was
    // never updated. A missing InitialDate reads as 0 and makes the prompt due.
    public static boolean isRatePromptDue(SharedPreferences prefs, int daysTillPrompt) {
        Calendar today = Calendar.getInstance();
        long diff = today.getTimeInMillis() - SettingsHelper.getInitialDate(prefs);
        boolean durationReached = TimeUnit.MILLISECONDS.toDays(diff) >= daysTillPrompt;
        int prevVersionCode = getPreviousVersion(prefs);
        boolean firstInstallation = prevVersionCode < 0;
        boolean rateVisible = firstInstallation || durationReached;
        return rateVisible;
    }

    // Applies one edit to the alarm list and saves the whole list. A valid index with an alarm
    // replaces that slot, a valid index with null removes it, any other index appends the alarm,
    // and null with an invalid index changes nothing. Removing shifts the indexes of all later
    // alarms, which stored indexes such as mAlarmSettingsIndex must account for.
    public static void saveAlarmSettings(Context context, AlarmManagement alarmManagement, WakeupAlarm wakeupAlarm, int alarmSettingsIndex) {

        AppLog.instance.log("", "saveAlarmSettings alarmSettingsIndex: " + alarmSettingsIndex);

        if (alarmSettingsIndex >= 0 && alarmSettingsIndex < alarmManagement.alarmSettings.size()) {
            // update or remove the existing item
            if (wakeupAlarm != null)
                alarmManagement.alarmSettings.set(alarmSettingsIndex, wakeupAlarm);
            else
                alarmManagement.alarmSettings.remove(alarmSettingsIndex);
        } else {
            if (wakeupAlarm != null)
                alarmManagement.alarmSettings.add(wakeupAlarm);
        }
        SharedPreferences prefs = getAppPreferences(context);
        Editor editor = prefs.edit();
        alarmManagement.save(editor);
        editor.apply();
    }

    // Tells the user which features are now unlocked and that the settings must be closed once;
    // callback, if given, runs when OK is pressed.
    public static void showUnlockedFeatureDialog(Context context, AppSettings appSettings, Action callback) {
        final String unlockedFeatureList = appSettings.getUnlockedFeatureList(context);

        AlertDialog.Builder unlockDialogBuilder = new AlertDialog.Builder(context);
        unlockDialogBuilder.setMessage(
                context.getString(R.string.new_unlocked_feature)
                        + "\n"
                        + unlockedFeatureList
                        + "\n"
                        + context.getString(R.string.close_settings_once)
        );

            unlockDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.run();
                    }
                }
            });

        AlertDialog unlockDialog = unlockDialogBuilder.create();
        unlockDialog.show();
    }

    // Walks entries and entryValues in parallel, so both must have the same length. Playlist
    // values get a playlist prefix and their list name, http values a radio prefix, and premium
    // sounds the premium note while the feature in settingsState.inAppInfo is unavailable. On a
    // Play build premium sounds are left out of the filtered lists entirely.
    public static void filterEntries(SettingsState settingsState, CharSequence[] entries, CharSequence[] entryValues, ArrayList<String> filteredEntries, ArrayList<String> filteredEntryValues, boolean isDynamic, Context context) {
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].toString();
            String entryValue = entryValues[i].toString();
            boolean needsPremium = isPremiumSound(entryValue, isDynamic);
            if (entryValue.startsWith("playlist")) {
                Playlist playlistSound = new Playlist(entryValue, entry, context);
                entry = context.getString(R.string.playlist) + " " + entry + ": " + playlistSound.listName;
            }
            if (isHttpUrl(entryValue)) {
                entry = context.getString(R.string.radio) + ": " + entry;
            }
            if (needsPremium) {
                if (!settingsState.appSettings.isAvailable(settingsState.inAppInfo.featureId, getAppPreferences(context))) {
                    entry += context.getString(R.string.premiumNote);
                }
            }

            if (!isGooglePlayBuild() || !needsPremium) {
                filteredEntries.add(entry);
                filteredEntryValues.add(entryValues[i].toString());
            }
        }
    }

    // Wraps deepLink in a Firebase Dynamic Link under the app's link domain, with Android
    // parameters naming the store package. buildDynamicLink builds the long link locally, without
    // a network call.
    public static DynamicLink buildDynamicLink(Uri deepLink) {
        return FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(deepLink)
                .setDomainUriPrefix("https://sampleapp.example")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.sampleapp")
                        .build()).buildDynamicLink();
    }

    // the query string arrives URL-encoded twice
    public static Map<String, String> parseQueryString(String url) throws UnsupportedEncodingException {
        // Decoding twice can turn encoded "&" or "=" characters inside values into separators, and
        // the split below would then cut them apart.
        String q = URLDecoder.decode(url, "UTF-8");
        q = URLDecoder.decode(q, "UTF-8");
        Map<String, String> map = new LinkedHashMap<>();
        final String[] arrParameters = q.split("&");

        // Each pair is cut at its first "=", so a value may itself contain "="; a key seen again
        // overwrites its value but keeps its first position in the LinkedHashMap.
        for (String tempParameterString : arrParameters) {
            final int separatorIndex = tempParameterString.indexOf("=");
            final String parameterKey = tempParameterString.substring(0, separatorIndex);
            final String parameterValue = tempParameterString.substring(separatorIndex + 1);
            map.put(parameterKey, parameterValue);
        }

        return map;
    }

    // Returns the Unix time in seconds stored under key, first storing the current time when the
    // key is missing or 0. shouldShowPromotion uses it as the start time of a promotion.
    public static int getOrInitTimestamp(SharedPreferences prefs, String key) {
        int value = prefs.getInt(key, 0);
        if (value == 0) {
            Editor editor = prefs.edit();
            value = (int) (System.currentTimeMillis() / 1000);
            Log.d("PROMOTION", "Setting " + key + " to now: " + value);
            editor.putInt(key, value);
            editor.apply();
        }
        return value;
    }

    // Sends four analytics events about a module install attempt. Only my_dynamic_history carries
    // the history string with the status and the static flags; the other three carry only success
    // and status.
    public static void logDynamicHistory(Context context, boolean startSuccess, int status){
        Bundle params = new Bundle();
        params.putBoolean("success", startSuccess);
        params.putInt("status", status);

        String history = String.format("status %d, b %b, f %b, d %b", status, dynamicStarted, dynamicFinished, dynamicDownloaded);
        params.putString("history", history);
        FirebaseAnalytics.getInstance(context).logEvent("my_dynamic_history", params);

        Bundle params2 = new Bundle();
        params2.putBoolean("success", startSuccess);
        params2.putInt("status", status);
        FirebaseAnalytics.getInstance(context).logEvent("c_dynamic2", params2);

        FirebaseAnalytics.getInstance(context).logEvent("c_dynamic", params2);

        FirebaseAnalytics.getInstance(context).logEvent("my_dynamic", params2);
    }

    // Writes the whole AppSettings into the app preferences in one asynchronous apply.
    public static void saveSettings(Context context, AppSettings appSettings) {
        // Save settings
        SharedPreferences prefs = getAppPreferences(context);
        Editor editor = prefs.edit();
        appSettings.save(editor);
        editor.apply();
    }

    // Formats the zone's offset at timeInMillis before a display name. Example: +5:30 is 19800 s,
    // 330 min, hours 5 and minutes 30, giving "GMT+5:30 name". %+02d pads to two characters
    // including the sign, so single-digit hours are not zero-padded. For -3:30 the minutes come
    // out as -30 and are printed through Math.abs, giving "GMT-3:30".
    public static String formatGmtOffset(String id, String timezoneString, long timeInMillis) {
        TimeZone tz1 = TimeZone.getTimeZone(id);
        int offsetInSec = tz1.getOffset(timeInMillis) / 1000;
        int offsetMinutes = offsetInSec / 60;
        int offsetHours = offsetMinutes / 60;
        offsetMinutes %= 60;
        return String.format("GMT%+02d:%02d %s", offsetHours, Math.abs(offsetMinutes), timezoneString);
    }

    // Install time in milliseconds, written by recordVersionInfo on the first run. A missing value
    // reads as 0, which makes day counts since install very large.
    public static long getInitialDate(SharedPreferences prefs) {
        return prefs.getLong("InitialDate", 0);
    }

    // Logs the event named string with the install_days count plus an id parameter.
    public static void logEventWithId(Context context, String string, String id, FirebaseAnalytics firebaseAnalytics) {
        Bundle args = createInstallDaysBundle(context);
        args.putString("id", id);
        firebaseAnalytics.logEvent(string, args);
    }

    // For installs first recorded before version code 671 that were not checked yet, installs the
    // on-demand resource module when any alarm, the backup alarm, a sleep-timer, power-nap or
    // night sound, or a countdown style needs it; on a tablet the download dialog asks first.
    // dynamicFeatureMigrationChecked is stored only when nothing is needed, so the check repeats
    // on every call until then.
    public static void migrateDynamicFeatures(Context context, AlarmManagement alarmManagement, AlarmState offNow, AppSettings appSettings, boolean isTablet, boolean immediate) {
        SharedPreferences prefs = getAppPreferences(context);
        if (isPreferenceSet(prefs)) {
            int oldVersion = getInitialVersion(prefs);
            if (oldVersion < 671 && !prefs.getBoolean("dynamicFeatureMigrationChecked", false)) {
                if (needsDynamicFeatureInstall(context, alarmManagement, offNow, appSettings)) {
                    logger.log("dynamic", "Installing additional files");
                    if (isTablet) {
                        showDownloadDialog(context);
                    } else {
                        // The module is installed directly, never uninstalled, here.
                        installDynamicResources(context, false);
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dynamicFeatureMigrationChecked", true);
                    editor.apply();
                }
            }
        }
    }

    // -1 means no version was ever recorded; isPreferenceSet treats that as a fresh preferences
    // file.
    public static int getInitialVersion(SharedPreferences prefs) {
        return prefs.getInt("InitialVersion", -1);
    }


    // bundleLoaded is set when a deferred uninstall is requested. dynamicInstallStarted is set
    // when an install starts and cleared by onDownloadStateChanged at the first downloading
    // update, so the downloading toast appears only once per install.
    static boolean bundleLoaded = false;
    static boolean dynamicInstallStarted = false;

    // With uninstall it asks the split install manager to remove the dynamicResources module at a
    // later time. Otherwise it starts installing the module, registers onDownloadStateChanged for
    // progress and attaches onDownloadFailed for errors in starting. The listener is kept in
    // cachedRadioDialog so both handlers can unregister it when the install ends.
    public static void installDynamicResources(Context context, boolean uninstall) {
        SplitInstallManager mgr = SplitInstallManagerFactory.create(context);
        if (uninstall) {
            mgr.deferredUninstall(Arrays.asList("dynamicResources"));
            bundleLoaded = true;
        } else {
            final SplitInstallRequest request = SplitInstallRequest.newBuilder()
                    .addModule("dynamicResources")
                    .build();
            dynamicInstallStarted = true;
            mgr.registerListener(cachedRadioDialog = (state) -> {
                onDownloadStateChanged(context, mgr, state);
            });
            mgr.startInstall(request)
                    .addOnFailureListener((e) ->
                            onDownloadFailed(context, mgr, e));
        }
    }

    // Logs my_article with the article title and the install_days count.
    public static void logArticleView(Context context, String title) {
        Bundle args = createInstallDaysBundle(context);
        args.putString("article", title);
        FirebaseAnalytics.getInstance(context).logEvent("my_article", args);
    }



    // Opens the WakeupShow screen for a result, unless countdowns are shown and one of them needs
    // module files; then the download dialog appears and false is returned. Before starting, alpha
    // becomes the lamp brightness when the big clock is on, or the night-mode info alpha in night
    // clock mode, and requestCode is stored in the settings the screen receives.
    public static boolean startWakeupShow(Activity activity, int requestCode, AppSettings appSettings, ForecastSettings forecastSettings) {
        if (forecastSettings.showCountdowns && anyFeatureNeeded(activity, forecastSettings.countdowns)) {
            showDownloadDialog(activity);
            return false;
        }
        Intent intent = new Intent(activity, WakeupShow.class);
        intent.putExtra("appSettings", appSettings);
        if (WakeupActivity.bigClockEnabled) {
            forecastSettings.alpha = appSettings.lightAlpha;
        } else if (WakeupActivity.mode == WakeupActivity.Mode.NIGHT_CLOCK) {
            forecastSettings.alpha = appSettings.extraSettings.infoAlphaNightMode;
        }
        forecastSettings.requestCode = requestCode;
        forecastSettings.saveToIntent(intent);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    // Scales a view tree in place. Explicit width, height and margins, the padding and the text
    // size are multiplied, while MATCH_PARENT and WRAP_CONTENT are left alone. Compound assignment
    // truncates: a width of 45 at scale 1.5 becomes 67. Calling it twice on the same tree scales
    // it twice.
    public static void scaleViewLayout(View v, float scale) {
        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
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
            // getTextSize returns pixels, so the new size is set in pixels too; setting it in sp
            // would apply the font scale a second time.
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

    // Returns a scale relative to a 1400-pixel reference: the smaller of the short screen side in
    // pixels and 3.5 times the dpi along that side. Example: 1080x2340 at 420 dpi gives min(1080,
    // 1470) / 1400, about 0.77.
    public static float getScaleFactor(DisplayMetrics dm) {
        int dpWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        // take dpScale only if smaller
        float dpScale = (dm.widthPixels < dm.heightPixels ? dm.xdpi : dm.ydpi) * 3.5f;
        return Math.min(dpWidth, dpScale) / (float) 1400;
    }

    // Logs the workout and the current award, then opens the workout's video through showMessage.
    // The video starts at workout.videoStart seconds when quickerStart is on, and at 0 otherwise.
    public static void logWorkoutRun(Context context, WorkoutEntry workout, AppSettings appSettings) {
        Bundle args = createInstallDaysBundle(context);
        args.putString("workoutName", workout.name);
        args.putString("workoutDisplayName", workout.displayName);
        args.putString("workoutCategory", workout.category);
        args.putString("workoutAward", appSettings.workoutSettings.getAwardName());
        FirebaseAnalytics.getInstance(context).logEvent("my_workout_run", args);
        int awardToShow = 0;
        if (appSettings.workoutSettings.quickerStart) {
            awardToShow = workout.videoStart;
        }
        showMessage(context, workout.video, awardToShow);
    }

    // Copies twenty positional arguments into a new ForecastSettings, in this order: isActive to
    // showGoodMorning, keepAlive to showWeather, fontIndex to pageMode, bigRows to compactView,
    // iconSet to viewType, accurate to compact, iconInvert to showClothes, rotateWaitSeconds to
    // activityIndex, iconMove to autoAdvance, text to goodMorningText, remainSecondsToStart to
    // titleRes, iconGone to showCountdowns, lightLevel to pageIndex, z to alpha, locationIndex to
    // mode, featureId to selectedId, isRate to showExtra, darkKelvin to rowHeight and predict to
    // autoStart. A null list keeps the default countdowns.
    public static ForecastSettings buildAlarmSettings(boolean isActive, boolean keepAlive, int fontIndex, boolean bigRows, int iconSet, boolean accurate, boolean iconInvert, int rotateWaitSeconds, boolean iconMove, String text, int remainSecondsToStart, boolean iconGone, int lightLevel, float z, int locationIndex, String featureId, CountdownDataList countdownDataList, boolean isRate, int darkKelvin, boolean predict) {
        ForecastSettings settings = new ForecastSettings();
        settings.showClothes = iconInvert;
        settings.activityIndex = rotateWaitSeconds;
        settings.showWeather = keepAlive;
        settings.autoAdvance = iconMove;
        settings.showExtra = isRate;
        settings.goodMorningText = text;
        settings.titleRes = remainSecondsToStart;
        settings.showCountdowns = iconGone;
        settings.mode = locationIndex;
        settings.selectedId = featureId;
        if (countdownDataList != null) {
            settings.countdowns = countdownDataList;
        }
        settings.showGoodMorning = isActive;
        settings.pageMode = fontIndex;
        settings.pageIndex = lightLevel;
        settings.compactView = bigRows;
        settings.viewType = iconSet;
        settings.compact = accurate;
        settings.alpha = z;
        settings.rowHeight = darkKelvin;
        settings.autoStart = predict;
        return settings;
    }

    // appends the alarm's date if it lies in the future
    public static String appendScheduledDate(String text, Context context, WakeupAlarm alarm) {
        // Only a start date still in the future is appended, joined with " - " when text already
        // has content.
        if (alarm.getRepeatStartMillis() > System.currentTimeMillis()) {
            if (!text.isEmpty()) {
                text += " - ";
            }
            text += DateUtils.formatDateTime(context, alarm.getRepeatStartMillis(), 0);
        }
        return text;
    }

    // Appends one status block to summary. A sun-based alarm gets its next sunrise or sunset
    // wording; otherwise a pending travel shift gets its summary plus the sleep-timer hint, or a
    // pending time change its summary plus the hint. Nothing is added otherwise, and each block
    // starts on a new line only when summary already has text.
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

    // Mailto address that showCrashDialog stored for a crash report to offer on a later start;
    // null when none is pending.
    public static String getLaterExceptionMailTo(Context context) {
        return getAppPreferences(context).getString("laterExceptionMailTo", null);
    }

    // Brings stored preferences up to the current layout. Each step is guarded by the
    // InitialVersion of the install and its own done-flag, so it runs at most once. The method
    // returns early while storage is still locked after boot, and steps after the file moves apply
    // only when a version was recorded before.
    public static void runMigrations(Context context) {
        if (!isStorageUnlocked(context)) {
            logger.log("", "no migration check because not unlocked");
            return;
        }
        logger.log("", "migration check");
        SharedPreferences prefs = getAppPreferences(context);
        boolean existent = isPreferenceSet(prefs);
        int oldVersion = getInitialVersion(prefs);
        // From Android N the settings live in device-protected storage (see getPrefs). A file in
        // normal storage created before version 604 is moved there once; encryptionMigrate is
        // written into numS, the old location, on success, and a failed move is logged and tried
        // again on the next call.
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
        if (!existent) {
            // migrate from different prefs file (GentleWakeup)
            SharedPreferences gwPrefs = getPrefs(context, "GentleWakeup");
            // Only a GentleWakeup file recorded at version 201 or below is copied, and the copy
            // clears the target first. existent and oldVersion were read before the copy, so the
            // later steps wait for the next call.
            if (isPreferenceSet(gwPrefs)) {
                int gwVersion = getInitialVersion(gwPrefs);
                if (gwVersion <= 201) {
                    copyAllPreferences(gwPrefs, prefs);
                }
            }
        }
        // Turns the seven per-weekday booleans of each alarm into one bit mask indexed by the
        // Calendar day constants, Sunday 1 to Saturday 7. Example: Monday and Friday give (1<<2) +
        // (1<<6) = 4 + 64 = 68. An alarm with no day set keeps its old repeat keys.
        if (existent && oldVersion < 200
                && !prefs.getBoolean("repeatMigrate", false)) { // migrate for repeat
            SharedPreferences.Editor editor = prefs.edit();
            int n = prefs.getInt("numAlarmSettings", 0);
            for (int i = 0; i < n ; i++) {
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
                if (bits != 0) {
                    editor.putString("repeatProfile_" + i, "individualWeekdays");
                    editor.putString("repeatFrequency_" + i, "weekly");
                    editor.putInt("repeatWeekdaysBits_" + i, bits);
                }
            }
            editor.putBoolean("repeatMigrate", true);
            editor.apply();
        }
        // Splits each alarm's sound into two slots. Slot _0 takes the old soundName; slot _1 keeps
        // its own name unless it was the internal "same", which becomes "melody" with
        // soundChangeFinal false. Display names are looked up in the sound arrays, and a name
        // missing there stores null, which removes that key.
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
        // Moves the internal and external name pairs into shared soundName, soundDisplayName and
        // soundCategory keys per slot and for the night sound, and adds the after-snooze ramp to
        // the snooze length: 5 + 5 gives 10.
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
                int snoozeLengthMinutes = prefs.getInt("snoozeLengthMinutes_" + i,
                        5);
                int rampDurationMinutesAfter = prefs.getInt("rampDurationMinutesAfterSnooze_" + i,
                        5);
                editor.putInt("snoozeLengthMinutes_" + i, snoozeLengthMinutes + rampDurationMinutesAfter);
            }
            migrateSoundKeys(prefs, editor,
                    "nightModeSoundProviderType",
                    "nightModeSoundInternalName", "nightModeSoundInternalDisplayName",
                    "nightModeSoundExternalName", "nightModeSoundExternalDisplayName",
                    "nightModeSoundCategory", "", "_nightMode");
            editor.putBoolean("soundNameMigrate", true);
            editor.apply();
        }
        // Subtracts the ramp from the snooze length again, keeping at least one minute: 10 - 5
        // gives 5 and 3 - 5 gives 1. apply updates the in-memory values at once, so for installs
        // before 250 this step reads the value the previous step just wrote and restores the
        // original length.
        if (existent && oldVersion < 431
                && !prefs.getBoolean("snoozeMigrate", false)) { // migrate for snoozeMigrate
            SharedPreferences.Editor editor = prefs.edit();
            int n = prefs.getInt("numAlarmSettings", 0);
            for (int i = 0; i < n ; i++) {
                int snoozeLengthMinutes = prefs.getInt("snoozeLengthMinutes_" + i,
                        10);
                int rampDurationMinutesAfter = prefs.getInt("rampDurationMinutesAfterSnooze_" + i,
                        5);
                editor.putInt("snoozeLengthMinutes_" + i,
                        Math.max(1, snoozeLengthMinutes - rampDurationMinutesAfter));
            }
            editor.putBoolean("snoozeMigrate", true);
            editor.apply();
        }
        // Sets a "memorial" countdown mode to "none" and gives every countdown that has memorial
        // flags the ANNIVERSARIES repeat flag, then saves the list through the same editor.
        if (existent && oldVersion < 468
                && !prefs.getBoolean("remembranceMigrate", false)) { // migrate for remembranceMigrate
            SharedPreferences.Editor editor = prefs.edit();
            CountdownDataList countdownDataList = new CountdownDataList();
            countdownDataList.load(prefs);
            if ("memorial".equals(countdownDataList.mode)) {
                countdownDataList.mode = "none";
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
        // Turns the single stored location into the first entry of a LocationList; without a
        // stored location only the done-flag is written.
        if (existent && oldVersion < 771
                && !prefs.getBoolean("locationMigrate", false)) { // migrate for locationMigrate
            SharedPreferences.Editor editor = prefs.edit();
            ErrorInfo locationInfo = ErrorInfo.load(prefs, "Location");
            if (locationInfo != null) {
                LocationList list = new LocationList();
                list.locations.add(locationInfo);
                list.save(editor);
            }
            editor.putBoolean("locationMigrate", true);
            editor.apply();
        }


    }

    // Reads one sound slot stored under the old key groups (group name plus indexGroup) and writes
    // soundName, soundDisplayName and soundCategory under newIndexGroup. An external provider
    // takes the external name pair, any other type the internal pair, and empty values are not
    // written, so existing target keys survive. For the night sound, indexGroup "" and
    // newIndexGroup "_nightMode" turn nightModeSoundInternalName into soundName_nightMode.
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

    // Checks the brand and manufacturer against each entry of manufacturers, ignoring case; every
    // entry is checked even after a match.
    public static boolean isVendorDevice(Context context) {
        boolean vendor = false;
        for (String manufacturer : manufacturers) {
            vendor |= hasAlarmKiller(context, manufacturer);
        }
        return vendor;
    }

    // layout by name
    public static int getLayoutId(Context context, String stringId) {
        // A missing layout gives 0, which parseCountdownLink and renderCountdown treat as a style
        // that needs the module or a newer app.
        return getResourceId(context, "layout", stringId);
    }

    // True once at least maxWakeUpMinutes have passed since the alarm started; the minutes are
    // whole, so 95 000 ms gives 1. A state without an alarm is never elapsed.
    public static boolean hasElapsedSince(long timeNow, AlarmState state) {
        int duration = (int)(timeNow - state.wakeUpStartTime) / 1000 / 60;
        return state.alarm != null
                && duration >= state.alarm.maxWakeUpMinutes;
    }

    // Lists installed apps that have a launch intent, sorted by label ignoring case, and stores
    // the chosen package name in alarm.startApp before running action. The comparator loads both
    // labels on each comparison. On newer Android versions only packages visible to the app are
    // returned.
    public static void showAppPicker(Context context, WakeupAlarm alarm, Action action) {
        final PackageManager pm = context.getPackageManager();
        // get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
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

    // Prefixes the display name with an error marker when an external sound has no URI or
    // isAvailableUri finds its file gone; other sounds keep their name.
    public static String describeWithError(Context context, Sound param) {
        String result = param.getDisplayName();
        if (param instanceof ExternSound && (param.getUri() == null
                || !isAvailableUri(context, param.getUri()))) {
            result = "(*" + context.getString(R.string.error) + ") " + result;
        }
        return result;
    }

    // Opens a fixed demonstration video; showVideoDemoPrompt calls this when the user agrees to
    // see it.
    public static void initAnalytics(Context context) {
        openYoutubeVideo(context, "jf-K3NGYMJg");
    }

    /**
     * Returns the first purchase whose getProductId() equals id, or null when none does.
     */
    public static ProductDetails findPurchaseById(String id, List<ProductDetails> purchases) {
        for (ProductDetails purchase : purchases) {
            if (purchase.getProductId().equals(id)) {
                return purchase;
            }
        }
        return null;
    }

    // The first dialog lists the distinct leading parts of all zone IDs, the text before the first
    // "/" ("Europe/Berlin" gives "Europe", "UTC" stays "UTC"), in the order getAvailableIDs
    // returns them. A pick hands over to showSortedSelectionDialog, which fills zoneList with that
    // area's zones and lists them, or answers directly when only one zone matches.
    public static void showTimeZonePicker(Context context, String region, StringCallback zoneSelectListener) {
        final String[] zones = TimeZone.getAvailableIDs();
        ArrayList<String> areaList = new ArrayList<>();
        for (String zone : zones) {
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

    // showPromotions offers the survey only once this is true.
    public static boolean firstStartDone;

    // Handles a sound picked in a list. A premium sound while the current feature is locked opens
    // the premium screen with request 901 and returns false. A sound whose files are present is
    // stored into sd, and a playlist first gets its list label. A sound that needs the module
    // opens the download dialog and returns false. The list is refreshed afterwards in every case.
    public static boolean processPurchase(Context context, SoundDescriptor sd,
                                          Sound pref,
                                          Activity activity, ListPreference listPreference,
                                          SettingsFragment frag,
                                          SettingsState settingsState,
                                          boolean previews, String targetKey) {
        boolean notLoaded = isDisplayable(context, pref);
        boolean result = true;
        if (!settingsState.appSettings.isAvailable(
                settingsState.inAppInfo.featureId, getAppPreferences(context))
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

    // Uses isInteractive from API 20 and the older isScreenOn before it.
    public static boolean isScreenInteractive(PowerManager powerManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    // Reads a string in the given locale without changing the app's own configuration, by
    // resolving it through a context built from a copy of the current configuration. getAppName
    // uses this to get the English app name.
    public static String getLocalizedString(Locale locale, int resId, Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getText(resId).toString();
    }

    // Every sound id except the seven free ones listed counts as premium; this includes playlist
    // ids other than playlist1.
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

    // Offers a crash report that was stored for later. It shows the mail dialog once and clears
    // the stored address so the report is not offered again, and returns whether there was one.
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
        // The "_data" column is read as a file path and the file must exist. A SecurityException,
        // for example after a permission was revoked, counts as unavailable.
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
            String path = cursor.moveToFirst() ? cursor.getString(0) : null;
            available = path != null && new File(path).exists();
            cursor.close();
        }
        return available;
    }

    // Shows at most one promotion per call, tried in a fixed order: developer birthday, app
    // birthday, rating prompt, survey, full-app download, store skill page, articles, alarm
    // purchase offer, sharing, and two rounds of discount offers. Each step runs only when the
    // ones before showed nothing. Most dialogs pass true to callback once answered; when nothing
    // is shown, callback gets false at once.
    public static void showPromotions(final Context context, Activity activity,
                                      SharedPreferences prefs, AppSettings appSettings,
                                      final BooleanCallback callback) {
        // Each birthday promotion is offered during a seven-day window, and its do-not-show key is
        // keyed by year (see maybeShowBirthdayPromo), so it can come back every year.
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
            // The rating prompt waits until 7 days after install, or needs an install that was
            // never updated, and then follows shouldShowPromotion with 0.8 days and the afternoon
            // rule.
            if (isRatePromptDue(prefs, 7)) {
                result = maybeShowRatingPromotion(context, prefs, 0.8, "firstStart",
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
        // Runs only outside Play builds; isGooglePlayBuild returns true here, so this step is
        // skipped in this build.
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
        // promptAllPurchases passes a true result through unchanged, so these rounds only try
        // discount offers when nothing else was shown. Template ids 1 and 2 give each feature one
        // offer per round, at least 7 and 30 days after first start.
        result = promptAllPurchases(result, 1, 7.0, context,
                activity, prefs, appSettings, callback);
        result = promptAllPurchases(result, 2, 30.0, context,
                activity, prefs, appSettings, callback);
        if (!result && callback != null)
            callback.onValue(false);
    }

    // Lists the selected days of the month as "(1; 15; 31)", or the localized "all" when every day
    // is selected; a selection with no days gives "()".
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

    // With justStore the mailto address is kept for reportPendingCrash, but only when none is
    // pending, so the first stored crash wins. Otherwise a non-cancelable dialog offers to open
    // mailTo with a view intent.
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

    // Notification channels exist only from Android O, so earlier versions need nothing.
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.create(context);
        }
    }

    // Asks for an unlock code, compared after trimming and ignoring case. Depending on the code it
    // grants a seven-day trial of feature, sets the unlocked flag, or grants a 31-day trial of the
    // subscription-only feature. On a Play build the first and third codes instead remove ads.
    // listener runs after each successful unlock; an unknown code does nothing.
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
                                    showMessageDialog("Please enter this code in the menu of a premium function you want to unlock.", context);
                                } else {
                                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                                    logEventWithId(context, "my_unlock7", toPrefKey(feature), analytics);
                                    showUnlockedDialog(feature, 7, context, appSettings, false, false);
                                    if (listener != null) {
                                        listener.onUnlocked();
                                    }
                                }
                            } else {
                                unlockOnPlayBuild(context, appSettings, listener);
                            }
                        } else if (code.trim().compareToIgnoreCase("adda2604") == 0) {
                            FirebaseAnalytics.getInstance(context).logEvent("my_unlock_adda", createInstallDaysBundle(context));
                            SharedPreferences.Editor editor = getAppPreferences(context).edit();
                            editor.putBoolean("unlocked", true);
                            editor.apply();
                            showUnlockedFeatureDialog(context, appSettings, null);
                            if (listener != null) {
                                listener.onUnlocked();
                            }
                        } else if (code.trim().compareToIgnoreCase("unlock2604") == 0) {
                            if (!isGooglePlayBuild()) {
                                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                                logEventWithId(context, "my_unlock31", toPrefKey(appSettings.subscriptionOnlyFeature.featureId), analytics);
                                showUnlockedDialog(appSettings.subscriptionOnlyFeature.featureId, 31, context, appSettings, true, false);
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

    // A prefix test only, so "https" counts too and null is false.
    public static boolean isHttpUrl(String url) {
        return url != null && url.startsWith("http");
    }

    // The X zone pattern is supported only from API 24; older versions get IsoDateFormat instead.
    public static SimpleDateFormat createIsoDateFormat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        }
        return new IsoDateFormat();
    }

    // Starts WakeupActivity as an alarm start, with the intent from createAlarmManagerIntent.
    public static void startApp(Context context) {
        Log.d("Lifecyle", "startApp: ");
        context.startActivity(createAlarmManagerIntent(context));
    }

    // Non-cancelable dialog that appends the check-for-new-version text to message; Yes opens the
    // store page.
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

    // Comma-joins the labels of the selected values in the set's iteration order; a value without
    // a label adds the text "null".
    public static String getSelectionSummary(Set<String> values, MultiSelectListPreference preference) {
        String summary = "";
        for (String value : values) {
            summary = appendWithComma(summary, findEntryForValue(value, preference.getEntries(), preference.getEntryValues()));
        }
        return summary;
    }

    // Starts the app while a wake lock is held and keeps the receiver alive until it is released.
    public static void startAppWithWakeLock(Context context, BroadcastReceiver receiver) {
        final PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GentleWakeup::startAppWakeLock");
        // The lock times out on its own after 10 s, and finishReceiver runs after 9 s to finish
        // the broadcast and release the lock first. goAsync lets the receiver return while the
        // pending result keeps the broadcast open until finish is called.
        lock.acquire(10000L);
        Log.d("", "onReceive: wake lock acquired " + lock.isHeld());
        Log.d("", "onReceive: starting app");
        startApp(context);
        Log.d("", "onReceive: going async");
        final BroadcastReceiver.PendingResult result = receiver.goAsync();
        new Handler().postDelayed(() -> finishReceiver(lock, result), 9000L);
    }

    // With -1 minimum days shouldShowPromotion practically always takes its else branch, so the
    // rating dialog shows whenever neverRateKey is not set yet. Only the positive answer opens the
    // store page.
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

    // Formats an alarm time in the user's time format. When it falls on another weekday, or a full
    // day or more ahead, the abbreviated weekday comes first, with the date added beyond 7 days
    // and the year beyond 365 days. A time exactly one week ahead has the same weekday but is
    // caught by the one-day test.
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

    // Writes the debug report to log.txt in the cache folder and mails it through the FileProvider
    // authority named by the package plus ".provider". That provider must be declared and cover
    // the cache folder, or getUriForFile throws. A failed write is only logged.
    public static void sendLogFile(Context context, AlarmManagement management, AppSettings appSettings) {
        File file = new File(context.getCacheDir() + File.separator + "log.txt");
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(buildDebugInfo(context, management, appSettings));
            writer.close();
        } catch (IOException e) {
            AppLog.logger.log("Error", "Could not create log file");
        }
        sendFeedbackMail(context, management, appSettings,
                FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file));
    }

    // Non-cancelable prompt for the module download; Download calls installDynamicResources and
    // Cancel just closes it.
    public static void showDownloadDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.download_additional_files);
        builder.setMessage(R.string.download_additional_files_desc);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installDynamicResources(context, false);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    // Formats the scheduled start time and, when the display settings ask for it, appends the
    // alarm's lead time in minutes, for example "(-30 min)".
    public static String describeAlarm(Context context, AppSettings appSettings,
                                       ClockDisplaySettings c,
                                       AlarmState alarmState) {
        String result = formatDateTime(context, alarmState.wakeUpStartTime, appSettings);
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
        // calendar.set keeps the current time of day, so the window ends one day after the current
        // time of day on the given date; month is 1-based here.
        if (calendar.get(Calendar.HOUR_OF_DAY) > hour) {
            calendar.set(year, month - 1, day);
            if (System.currentTimeMillis() < calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS) {
                result = true;
            }
        }
        return result;
    }

    // Opens a chooser to mail support with the version in the subject. With logUri the log goes as
    // an attachment, with read permission granted through ClipData and the grant flag; without it
    // the debug report is appended to the body text.
    public static void sendFeedbackMail(Context context, AlarmManagement management, AppSettings appSettings, Uri logUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getVersionLabel(context, false, appSettings));
        String text = "Enter your message here in english or german:\n->      \n\nThe developer can investigate the attached log file to understand what actions the app took. For this it is important that you send the feedback immediately after your issue occurred.\n Did this issue happened right before you used \"Send Feedback\"?\n->      \n\n\n\n\n";
        if (logUri != null) {
            String[] mimeTypes = {"text/plain"};
            intent.setClipData(new ClipData("Log file for support", mimeTypes, new ClipData.Item(logUri)));
            intent.putExtra(Intent.EXTRA_STREAM, logUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            text = "Enter your message here in english or german:\n->      \n\nThe developer can investigate the attached log file to understand what actions the app took. For this it is important that you send the feedback immediately after your issue occurred.\n Did this issue happened right before you used \"Send Feedback\"?\n->      \n\n\n\n\n"
                    + buildDebugInfo(context, management, appSettings);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    // Sun rise or set hour of the day, or 0 when the sun does not reach the given altitude.
    public static double calculateSunTime(int dayOfYear, double latitude, double longitude, boolean rise, double altitude) {
        double cosHourAngle = calculateSunAngle(dayOfYear, latitude, altitude);
        // Outside -1..1 the sun stays above or below the altitude all day, and 0 is returned.
        if (isValidOffset(cosHourAngle)) {
            // acos of the hour-angle cosine is half the day length in radians, and 12/π turns it
            // into hours. Example: a cosine of 0 gives π/2, so 6 hours, and rise at 6 and set at
            // 18 before computeSunOffset applies its seasonal and longitude corrections.
            double hours = Math.acos(cosHourAngle) * 12.0 / Math.PI;
            return computeSunOffset(dayOfYear, rise ? 12.0 - hours : 12.0 + hours, longitude);
        }
        return 0.0;
    }

    // Shows a non-cancelable promotion with three answers, reported to callback as -1, -2 and -3,
    // the values of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL that
    // callers compare against. Positive and negative also set dontShowKey. Each answer applies the
    // display time stored under lastDisplayedKey, and since callers pass "firstStart" there, an
    // answered promotion restarts the day count shouldShowPromotion uses for the next one.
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
                logAnswerEvent(context, dontShowKey, -1);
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
                logAnswerEvent(context, dontShowKey, -2);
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
                logAnswerEvent(context, dontShowKey, -3);
                editor.apply();
                if (callback != null) {
                    callback.onValue(-3);
                }
            }
        });
        builder.create().show();
    }

    // Returns the label at the index of value, or null when value is absent; with duplicate values
    // the last match wins.
    public static String findEntryForValue(String value, CharSequence[] entries, CharSequence[] values) {
        String selected = null;
        for (int i = 0; i < values.length; i++) {
            if (((String) values[i]).equals(value)) {
                selected = (String) entries [i];
            }
        }
        return selected;
    }

    // Empty when the alarm has no lead time, otherwise a signed minute text such as "+15 min".
    public static String describeTimestamp(Context context,
                                           com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm alarm) {
        long minutes = alarm.getMaxMinutes();
        return minutes != 0 ? formatSignedMinutes(context, minutes) : "";

    }

    // Before Android N there is no locked direct-boot state, so storage counts as unlocked.
    public static boolean isStorageUnlocked(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked();
    }

    // Cosine of the sun's hour angle for the given day of the year, latitude in degrees and altitude.
    public static double calculateSunAngle(int dayOfYear, double latitude, double altitude) {
        double latitudeRad = latitude * Math.PI / 180.0;
        // Worked case: on day 80 the sine argument is about 0, so the declination is about 0 and,
        // at altitude 0, the cosine is 0 at any latitude, which gives 12 hours of day.
        double declination = Math.sin((dayOfYear - 80.086) * 0.016906) * 0.4095;
        return (Math.sin(altitude) - Math.sin(latitudeRad) * Math.sin(declination))
                / (Math.cos(latitudeRad) * Math.cos(declination));
    }

    private static final String TAG_PROMOTION = "PROMOTION";

    // Start-time key of the birthday promotions; most other promotions pass the same text, so they
    // share one first-start time.
    private static final String firstStartKey = "firstStart";
    // When set, renderCountdown leaves the countdown text view unchanged.
    public static boolean debugMode;

    // Saves the edited alarm at its index, or appends or removes it (see saveAlarmSettings), then
    // recomputes the schedule with compare true, scheduleNext false, quiet false and
    // hideNotification true.
    public static void updateAlarmSettings(Context context, SettingsState state, AlarmSettingsHolder alarmSettings) {
        logger.log("", "updateAlarmSettings alarmSettingsIndex:" + alarmSettings.index);
        saveAlarmSettings(context, state.alarmManagement, alarmSettings.alarm, alarmSettings.index);
        updateAlarmSchedule(context, true, false, state.alarmManagement, state.appSettings, state.fullscreenSettings, false, true);
    }

    // Skipped while storage is locked; otherwise both widget providers get an update broadcast.
    public static void notifyWidgets(Context context) {
        if (!isStorageUnlocked(context)) {
            logger.log("", "no notifyWidgets because not unlocked");
            return;
        }

        notifyWidgetUpdate(context, MainWidgetProvider.class);
        notifyWidgetUpdate(context, SecondWidgetProvider.class);
    }

    // Sends ACTION_APPWIDGET_UPDATE directly to the provider class with the ids of all its placed
    // widgets, so each of them is updated; when none is placed the id array is empty.
    public static void notifyWidgetUpdate(Context context, Class<?> widgetClass) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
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
        int offsetCurrent = timezone.getOffset(System.currentTimeMillis());
        // Steps day by day at the alarm's wake-up time, starting today, and returns the first day
        // whose offset differs from the current one. 370 steps cover a full year, so a yearly
        // change is found if one exists.
        for (int day = 0; day < 370; day++) {
            int offsetNext = timezone.getOffset(cal.getTimeInMillis());
            if (offsetNext != offsetCurrent) {
                return cal.getTimeInMillis();
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    // Orders the sound list: first the free sounds of all categories, then the premium sounds of
    // currentCategory, then the premium sounds of the other categories. addSoundOptions keeps the
    // entries whose premium state equals its first argument.
    public static void collectSoundEntries(Context context, Activity activity, boolean premium, String currentCategory,
                                           ArrayList<String> entries, ArrayList<String> entryValues) {
        addSoundOptions(false, "", true, context, activity, premium, entries, entryValues);
        addSoundOptions(true, currentCategory, false, context, activity, premium, entries, entryValues);
        addSoundOptions(true, currentCategory, true, context, activity, premium, entries, entryValues);
    }

    // Replaces the list's entries and values with the ordered sound choices from
    // collectSoundEntries.
    @SuppressWarnings("deprecation")
    public static void populateSoundPreference(Context context, Activity activity, ListPreference preference,
                                               boolean premium, String currentCategory) {
        ArrayList<String> entries = new ArrayList<>();
        ArrayList<String> entryValues = new ArrayList<>();
        collectSoundEntries(context, activity, premium, currentCategory, entries, entryValues);

        preference.setEntries(entries.toArray(new CharSequence[entries.size()]));
        preference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
    }

    // For each category except soundAll, reads the arrays named <category>Entries and
    // <category>Values and keeps the items whose premium state equals onlyIfPremiumLocked.
    // otherCategory true selects every category except currentCategory, false only
    // currentCategory. Both arrays must exist and have the same length, or the lookup or the index
    // fails.
    public static void addSoundOptions(boolean onlyIfPremiumLocked, String currentCategory, boolean otherCategory,
                                       Context context, Activity activity, boolean premium,
                                       ArrayList<String> entries, ArrayList<String> entryValues) {
        String[] categoryValues = context.getResources().getStringArray(R.array.soundCategoryValues);
        for (int j = 0; j < categoryValues.length; j++) {
            String categoryValue = categoryValues[j].toString();
            if (categoryValue.equals("soundAll")) {
                continue;
            }
            if (otherCategory && categoryValue.equals(currentCategory) ||
                    !otherCategory && !categoryValue.equals(currentCategory)) {
                continue;
            }
            String[] localizedSoundEntryValues = activity.getResources().
                    getStringArray(activity.getResources().getIdentifier(categoryValue + "Entries", "array", activity.getPackageName()));
            String[] soundEntryValues = activity.getResources().
                    getStringArray(activity.getResources().getIdentifier(categoryValue + "Values", "array", activity.getPackageName()));
            for (int i = 0; i < soundEntryValues.length; i++) {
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

    // The event name is my_answer_ followed by id. Analytics limits the length and characters of
    // event names, so long ids may not be logged.
    public static void logAnswerEvent(Context context, String id, int answer) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putInt("answer", answer);
        firebaseAnalytics.logEvent("my_answer_" + id, bundle);
    }

    // Picks one of three formats by the sign of sundialDisplaceMinutes. At 0 the plain format gets
    // the location name; when negative the before-format gets the absolute minutes and the name,
    // so -20 gives 20; when positive the after-format gets the minutes and the name.
    public static String formatAlarmTitle(WakeupAlarm alarm,
                                          String gentleWakeUpFormat,
                                          String gentleWakeUpFormatBeforeFormat, String gentleWakeUpFormatAfterFormat) {

        String title = String.format(gentleWakeUpFormat,
                alarm.sunLocation.name);


        if (alarm.sundialDisplaceMinutes < 0) {
            title = String.format(gentleWakeUpFormatBeforeFormat,
                -alarm.sundialDisplaceMinutes,
                    alarm.sunLocation.name);
        } else if (alarm.sundialDisplaceMinutes > 0) {
            title = String.format(gentleWakeUpFormatAfterFormat,
                alarm.sundialDisplaceMinutes,
                    alarm.sunLocation.name);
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

    // Strips line breaks and surrounding spaces from the entered link, passes it through Uri.parse
    // and hands an ExternSound titled with the radio label and the link to the dialog's accept
    // callback. Any exception is logged instead of being shown.
    private static void saveRadioUrl(EditText editUrl, Context context, StreamLinkDialog onAccept, DialogInterface dlg, int which) {
        try {
            String url = Uri.parse(editUrl.getText().toString().trim().replace("\n", "").replace("\r", "")).toString();

            String title = context.getString(R.string.radio) + ": " + url;
            onAccept.accept(new ExternSound(url, title, ""));
        } catch (Exception e) {
            logger.logException(e);
        }
    }

    // Stores the trial end as now plus days times 86 400 000 ms. The long literal keeps the
    // product from overflowing an int, which 25 days would already exceed.
    public static void setUnlockedUntil(String feature, int days, Context context, AppSettings appSettings) {
        SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        appSettings.setTestEndDate(feature, editor, System.currentTimeMillis() + days * 86400000L);
        editor.apply();
    }

    // Keeps every pixel's alpha and replaces its colour with the given one.
    public static Bitmap tintBitmap(int color, Bitmap inputBitmap) {
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        int[] pixels = new int[width * height];
        // Example: a half-transparent black pixel tinted red becomes half-transparent red. The
        // output is always a new ARGB_8888 bitmap of the same size, and the input stays unchanged.
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < inputBitmap.getHeight()*inputBitmap.getWidth(); i++){
            pixels[i] = Color.argb(Color.alpha(pixels[i]), Color.red(color), Color.green(color), Color.blue(color));
        }
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    // Renders the countdown through renderCountdown and hands a non-null bitmap to onFrame for the
    // countdownImageFit view. systemAlarmMinutesCountdown is passed as appWidgetId,
    // isMaterialTheme as secondsAllowed and scaleMinuteScaleFactorStep as mode.
    public static void drawCountdownImage(Context context, Calendar now, Countdown countdown,
                                          int systemAlarmMinutesCountdown, boolean isMaterialTheme, int scaleMinuteScaleFactorStep,
                                          FrameCallback onFrame) {
        Bitmap bitmap = renderCountdown(context, now, countdown, systemAlarmMinutesCountdown, isMaterialTheme,
                scaleMinuteScaleFactorStep, onFrame);
        if (bitmap != null) {
            onFrame.onFrame(R.id.countdownImageFit, bitmap);
        }
        System.gc();
    }

    // Sums the CRC32 of all query parameter values except the one named "c".
    public static long crcOfQueryParams(Uri uri1) {
        long crc = 0;
        // Summing makes the result independent of the parameter order. buildShareUrl computes it
        // before adding "c", and parseCountdownLink computes it again while skipping "c". The
        // values are the decoded strings turned into bytes.
        for (String key: uri1.getQueryParameterNames())
            if (!key.equals("c")) {
                CRC32 crc32 = new CRC32();
                crc32.update(uri1.getQueryParameter(key).getBytes());
                crc += crc32.getValue();
            }
        return crc;
    }

    // -1 until recordVersionInfo sees an update; isRatePromptDue treats a negative value as an app
    // that was never updated.
    public static int getPreviousVersion(SharedPreferences prefs) {
        return prefs.getInt("PreviousVersion", -1);
    }

    // Checks the timing and once-only rules through shouldShowPromotion and shows the dialog when
    // they allow it. Returns whether a dialog was shown, so callers can chain promotions.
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

    // Rating prompt with rating, trouble and feedback texts. Only the positive answer opens the
    // store page, and no outer callback is told about the answer.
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

    // Offers a birthday rating prompt in the given 1-based month, from birthdayDayStart to six
    // days later, once the app has been installed for more than 7 days. Example: month 5 with day
    // 10 covers the 10th to the 16th. The do-not-show key gets the year appended, so an answer
    // stops it for that year only. callback gets true after any answer.
    public static boolean maybeShowBirthdayPromo(int birthdayMonthStart, int birthdayDayStart,
                                                 String title, String body, String keyInitial,
                                                 final Context context, SharedPreferences prefs,
                                                 final BooleanCallback callback) {
        boolean showedPromo = false;
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1; /* Calendar.MONTH counts from 0 */
        if (month==birthdayMonthStart && cal.get(Calendar.DAY_OF_MONTH)>=birthdayDayStart && cal.get(Calendar.DAY_OF_MONTH)<=birthdayDayStart+6 &&
                TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getInitialDate(prefs))>7) {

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

    // Decides from the days since the promotion start time, stored on first use by
    // getOrInitTimestamp, and from the once-only flag. Let d be those days minus
    // minDaysAfter12oClock. Once answered it is false; for d above 1 it is true; for d from just
    // above 0 up to 1 it is true only after 12 o'clock local time; otherwise false. Example with
    // 0.8: 1.2 days gives d 0.4, so afternoons only, and 2.0 days gives any hour.
    public static boolean shouldShowPromotion(SharedPreferences prefs,
                                              double minDaysAfter12oClock,
                                              String startTimeKey,
                                              String showOnlyOnce) {

        boolean shouldShowPromotion;

        SharedPreferences.Editor editor = prefs.edit();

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



        if (numDays-minDaysAfter12oClock <= 1 && !alreadyShown) {
            showDialog = (numDays-minDaysAfter12oClock)>0 && (hourOfDay > 12);
        } else {
            showDialog = !alreadyShown;
        }
        shouldShowPromotion = showDialog;

        editor.apply();

        return shouldShowPromotion;
    }

    // Loads the installed module's code and resources through the device-protected context; the
    // result is only logged.
    public static void installSplitCompat(Context context) {
        boolean installed = SplitCompat.install(getProtectedContext(context));
        logger.log("", "SplitCompat.install " + installed);
    }

    // Shows a long toast asking the user to unlock the device once while storage is still locked,
    // and returns whether it is unlocked.
    public static boolean checkUnlockedOrWarn(Context context) {
        boolean unlocked = isStorageUnlocked(context);
        if (!unlocked) {
            Toast.makeText(context, context.getString(R.string.unlock_once), Toast.LENGTH_LONG).show();
        }
        return unlocked;
    }

    /**
     * Locks a row that this edition does not offer: it gets the lock icon (or the premium note when
     * it has an icon of its own) and a tap only explains where to get the full app; whatever the
     * row would have changed is undone, also through a change listener that the screen sets later
     * (setChangeListener refuses every change of a locked row). A group locks each of its rows.
     */
    public static void lockPreference(PreferenceFragment fragment, Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                lockPreference(fragment, group.getPreference(i));
            }
            return;
        }
        final Context context = fragment.getActivity();
        if (preference.getIcon() == null) {
            preference.setIcon(R.drawable.lock);
        } else {
            preference.setTitle(preference.getTitle() + context.getString(R.string.premiumNote));
        }
        lockedPreferences.add(preference);
        // Refusing the change keeps the stored value even when a dialog or switch still tries to
        // commit one.
        preference.setOnPreferenceChangeListener((pref, newValue) -> false);
        preference.setOnPreferenceClickListener(pref -> {
            logLockPreference(context, pref);
            // The preference's own onClick has already opened its dialog by now.
            if (pref instanceof DialogPreference && ((DialogPreference) pref).getDialog() != null) {
                ((DialogPreference) pref).getDialog().dismiss();
            }
            showGetFullAppDialog(context, getNeedMoreFeaturesMessage(context));
            return true;
        });
    }

    /** The rows that lockPreference locked, held weakly so that closed screens are let go. */
    private static final Set<Preference> lockedPreferences = Collections.newSetFromMap(new WeakHashMap<>());

    // Logs a tap on a locked preference with its key and the install_days count.
    public static void logLockPreference(Context context, Preference preference) {
        Bundle bundle = createInstallDaysBundle(context);
        bundle.putString("preference_key", preference.getKey());
        FirebaseAnalytics.getInstance(context).logEvent("my_lock", bundle);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the "workout_28_days" feature is checked; any other feature is false here and in
     * isWorkout28DaysLocked.
     */
    public static boolean isWorkout28DaysAvailable(String feature, AppSettings appSettings) {
        return feature.equals("workout_28_days") && appSettings.workoutSettings.hasCategory();
    }

    // Builds the location part of a settings dump, starting with ", "; a null location prints as
    // ", targetLocation=null'".
    public static String locationToString(ErrorInfo location) {
        return location != null
                ? ", locationLatitude=" + location.latitude + ", locationLongitude=" + location.longitude
                + ", locationDisplayName=" + location.name + ", locationTime=" + location.time
                + ", locationProvider=" + location.provider
                : ", targetLocation=" + location + "'";
    }

    // Logs my_preference with the key only; unlike logLockPreference it carries no install_days.
    public static void logPreferenceClick(Context context, Preference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("preference_key", preference.getKey());
        FirebaseAnalytics.getInstance(context).logEvent("my_preference", bundle);
    }

    // Example: -15 gives "-15 min" and 0 gives "+0 min", with the localized minute unit.
    public static String formatSignedMinutes(Context context, long minutes) {
        return (minutes < 0 ? "-" : "+") + String.valueOf(Math.abs(minutes)) + " "
                + context.getString(R.string.min);
    }

    public static boolean isWorkout28DaysLocked(String feature, AppSettings appSettings) {
        return feature.equals("workout_28_days") && !appSettings.workoutSettings.hasCategory();
    }

    // Uses a new calendar in the default time zone.
    public static int daysBetween(long from, long to) {
        return daysBetween(from, to, Calendar.getInstance());
    }

    public static void showBronzeAward(ImageView image, TextView title) {
        image.setImageResource(R.drawable.medal_bronze);
        title.setText(R.string.bronze_award_title);
    }

    // Converts each element with toString, keeping the order.
    public static ArrayList<String> toStringList(CharSequence[] sequences) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < sequences.length; i++) {
            list.add(sequences[i].toString());
        }
        return list;
    }

    // Searches the preference tree below the group for the group that directly holds the preference.
    private static PreferenceGroup findParentGroup(PreferenceGroup group, Preference preference) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            // Compares by identity, not by key, and searches depth-first; null means the
            // preference is not below group.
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
        // Example: from day 364 of a 365-day year to day 2 of the next, 2 - 364 gives -362, and
        // adding the earlier year's 365 days gives 3. Only the sign depends on the order of the
        // two times, and equal times give 0.
        int days = laterDayOfYear - calendar.get(Calendar.DAY_OF_YEAR);
        while (calendar.get(Calendar.YEAR) < laterYear) {
            days += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.add(Calendar.YEAR, 1);
        }
        return to <= from ? -days : days;
    }

    // Unlocks the no-ads feature without a purchase and logs it; used when an unlock code is
    // entered on a Play build.
    public static void grantRemoveAdsFree(Context context, AppSettings appSettings) {
        FirebaseAnalytics.getInstance(context).logEvent("my_remove_ads_free", createInstallDaysBundle(context));
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        appSettings.setFeatureUnlocked(appSettings.noAdsFeature.featureId, editor, true);
        editor.apply();
    }

    // 0 or fewer minutes gives the "at the end" text, positive minutes the "x minutes before end"
    // text.
    public static String formatEndOffset(Context context, int minutes) {
        String text = context.getString(R.string.at_the_end);
        return minutes > 0 ? String.format(context.getString(R.string.x_minutes_before_end), minutes) : text;
    }

    // levels 1 returns the direct parent, 2 its parent, and so on; levels 0 also returns the
    // direct parent.
    public static ViewParent getAncestorView(View view, int levels) {
        ViewParent parent = view.getParent();
        for (int i = 1; i < levels; i++) {
            parent = parent.getParent();
        }
        return parent;
    }

    // Decodes the drawable as a bitmap and recolours it with tintBitmap; a vector drawable decodes
    // to null, so drawableId must be a bitmap resource.
    public static void setTintedImage(Context context, ImageView image, int drawableId, int color) {
        image.setImageBitmap(tintBitmap(color, BitmapFactory.decodeResource(context.getResources(), drawableId)));
    }

    // On a Play build an unlock code only removes ads, then shows the unlocked-feature dialog and
    // tells onDone.
    private static void unlockOnPlayBuild(Context context, AppSettings appSettings, UnlockListener onDone) {
        grantRemoveAdsFree(context, appSettings);
        showUnlockedFeatureDialog(context, appSettings, null);
        if (onDone != null) {
            onDone.onUnlocked();
        }
    }

    // When the device brand or manufacturer matches deviceKey, shows a non-cancelable warning
    // about apps being closed by the system. Website opens the FAQ page for faqId, Done stores
    // checkedAlarmKiller with the current OS level so the warning stops until
    // updateAlarmKillerState clears it, and Later leaves the flag. Returns whether a dialog was
    // shown.
    public static boolean warnAlarmKiller(final Context context, String deviceKey, final String faqId,
                                          final SharedPreferences prefs, final AdEventListener listener) {
        if (hasAlarmKiller(context, deviceKey)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.warn_alarmkiller);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.website, (dialog, which) -> {
                String link = "http://vendor.example/app-support/?Display_FAQ=" + faqId;
                openWebsite(context, link);
                listener.onOpen();
            });
            builder.setPositiveButton(R.string.done, (dialog, which) -> {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("checkedAlarmKiller", true);
                editor.putInt("checkedAlarmKillerOS", Build.VERSION.SDK_INT);
                editor.apply();
                listener.onDismiss();
            });
            builder.setNegativeButton(R.string.later, (dialog, which) -> listener.onClose());
            builder.create().show();
            return true;
        }
        return false;
    }

    // 0 or fewer minutes gives the "immediately" text, positive minutes the "x minutes after
    // start" text.
    public static String formatStartOffset(Context context, int minutes) {
        String text = context.getString(R.string.immediately);
        return minutes > 0 ? String.format(context.getString(R.string.x_minutes_after_start), minutes) : text;
    }

    // Starts a trial of feature for days days right away, then confirms it. OK can also start the
    // module install (updateSettings) and show the like-us message (askForRating).
    public static void showUnlockedDialog(String feature, int days, final Context context, AppSettings appSettings,
                                          final boolean askForRating, final boolean updateSettings) {
        setUnlockedUntil(feature, days, context, appSettings);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(context.getString(R.string.now_unlocked_three_days), days) + "\n"
                + context.getString(R.string.close_settings_once));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (updateSettings) {
                installDynamicResources(context, false);
            }
            if (askForRating) {
                showMessageDialog(context.getString(R.string.likeus), context);
            }
        });
        builder.create().show();
    }

    // Example: -10 gives the "10 minutes before wake-up" text, 10 the "after" text, and 0 the "on
    // wake-up time" text.
    public static String formatWakeupOffset(Context context, int minutes) {
        String text = context.getString(R.string.on_wakeup_time);
        if (minutes < 0) {
            text = String.format(context.getString(R.string.x_minutes_before_wakeup), -minutes);
        } else if (minutes > 0) {
            text = String.format(context.getString(R.string.x_minutes_after_wakeup), minutes);
        }
        return text;
    }

    // Switches between VISIBLE and GONE, and only when the view contains id.
    public static void setViewVisible(View view, int id, boolean visible, FrameCallback onFrame) {
        if (view.findViewById(id) != null) {
            if (visible) {
                view.findViewById(id).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(id).setVisibility(View.GONE);
            }
        }
    }

    // Last step of the chain started by applyAlarmSettings. When write-settings access is needed
    // it launches that system screen and, on RESULT_OK, checks brightness access again. Then
    // ensurePermissionState runs the alarm-killer and Do Not Disturb checks. If none of the
    // overlay, battery or write-settings steps showed anything, it asks for the notification
    // permission and then reports false through callback; otherwise callback gets true.
    private static void finishPermissionSetup(ActivityLauncher launcher, Context context, AlarmManagement management,
                                              AppSettings appSettings, boolean permissionRequested,
                                              boolean settingsRequested, app.theme.ThemeSettings themeSettings,
                                              Action onAlarmPermissionGranted, BooleanCallback callback,
                                              boolean requestWriteSettings, Intent intent) {
        if (requestWriteSettings) {
            try {
                launcher.launchForResult(intent, (resultCode, data) -> onActivityResultHandled(context, resultCode, data));
            } catch (ActivityNotFoundException e) {
                if (canWriteSystemSettings()) {
                    reportPermissionError(context, new Exception(), "startActivityForResult ACTION_MANAGE_WRITE_SETTINGS",
                            e.getMessage(), management, appSettings, false);
                }
            }
        }
        ensurePermissionState(context);
        boolean handled = permissionRequested || requestWriteSettings || settingsRequested;
        if (!handled) {
            boolean requested = handled;
            requestNotificationPermission(context, themeSettings, appSettings, onAlarmPermissionGranted,
                    granted -> notifyCallback(callback, requested, granted));
        } else if (callback != null) {
            callback.onValue(handled);
        }
    }

    public static void setVisibleOrGone(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    // Cancels the snooze alarm whose id is stored under snoozeAlarm and resets the key to -1, so
    // repeated calls do nothing.
    public static void unscheduleSnoozeAlarm(Context context, AlarmManagement management) {
        SharedPreferences prefs = getAppPreferences(context);
        int snoozeAlarm = prefs.getInt("snoozeAlarm", -1);
        if (snoozeAlarm >= 0) {
            management.cancelAlarm(context, snoozeAlarm);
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

    // Device makers checked for alarm killing, paired by index with their ids.
    static String[] manufacturers = {"HUAWEI", "samsung", "OnePlus", "HTC", "xiaomi", "Meizu", "Nokia", "LGE", "Sony", "Lenovo",
            "OPPO", "WIKO", "asus", "TCL"};
    // Must keep the same length and order as manufacturers, because checkAlarmKiller pairs the two
    // by index to build the FAQ link.
    static String[] killerIds = {"397", "412", "413", "424", "426", "428", "429", "430", "433", "558", "748", "812", "829",
            "1032"};

    // Posts the missed-alarm notice with notification id 2 on the channel buildNotification makes
    // for 3; a tap opens WakeupActivity.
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

        mBuilder.setContentTitle(context.getString(R.string.missed_alarm));
        if (mNotifyMgr != null)
            mNotifyMgr.notify(2, mBuilder.build());
    }

    // Describes a gradual shift from the first shift time to the target, with the minutes per
    // step. The target is the last shift time; for a time change with at least three times it is
    // the second to last, or the third to last when sleep hours are used. Example: four times A,
    // B, C, D for a time change without sleep hours give C.
    public static String describeAdjustment(Context context,
                                            AppSettings mSettings,
                                            WakeupAlarm mAlarm,
                                            long targetWakeUpTime) {
        String desc;
        java.text.Format formatter;
        ArrayList<Long> shiftTimes = mAlarm.getShiftTimes();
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

    // Builds the repeat text for the daily, weekly and monthly frequencies, each followed by the
    // start date while it is still ahead; any other frequency, such as "no", gives an empty
    // string. Example: weekly, interval 2, Mondays and Fridays gives the "every 2 weeks" text, " -
    // " and "Mondays, Fridays".
    public static String describeRepeat(Context context, WakeupAlarm mAlarm) {
        String repeatDesc = "";
        if (mAlarm.repeatFrequency.equals("daily")) {
            if(mAlarm.repeatInterval == 1)
                repeatDesc = context.getString(R.string.daily);
            else
                repeatDesc = String.format(context.getString(R.string.every_x_days), mAlarm.repeatInterval);

            repeatDesc = appendScheduledDate(repeatDesc, context, mAlarm);
        } else if (mAlarm.repeatFrequency.equals("weekly")) {
            String weeks = "";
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
            repeatDesc = appendScheduledDate(weeks, context, mAlarm);
        } else if (mAlarm.repeatFrequency.equals("monthly")) {
            String months = "";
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
            repeatDesc = appendScheduledDate(months, context, mAlarm);
        }
        return repeatDesc;
    }

    // Second step after the overlay dialog. On a Play-only build, which this build is, it just
    // reports draw_critical_state; otherwise it shows the battery optimisation dialog and
    // continues in applyAlarmSetup with whether that dialog appeared.
    private static void checkAlarmPermission(
            Context context,
            AlarmManagement mAlarm,
            AppSettings mSettings,
            ActivityLauncher mActivityLauncher,
            app.theme.ThemeSettings tutorialSettings,
            Action mAction,
            BooleanCallback callback,
            boolean draw_critical_state) {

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

    // Any failure to start a viewer, such as a missing browser, is logged and reported in a dialog
    // that names the url.
    public static void openWebsite(Context context, String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            logger.logException(e);
            showMessageDialog(String.format(context.getString(R.string.could_not_load_website), url), context);
        }
    }

    // Truncates the hours to whole minutes: 6.2583 h gives 375 minutes, so 06:15. A value outside
    // 0..24 rolls into the previous or next day, because Calendar is lenient by default.
    private static void setCalendarTime(Calendar calendar, double time) {
        long minutes = (int)(time*60.); // hours to minutes
        calendar.set(Calendar.HOUR_OF_DAY, (int)(minutes / 60));
        calendar.set(Calendar.MINUTE, (int)(minutes % 60));
    }

    // Example: 12 and 6 give "12 <unit> -> 6 <unit>", with the localized breaths-per-minute unit.
    public static void setBreathsSummary(Context context, Preference pref, AlarmConfig alarmSettings) {
        String message = String.format("%d %s -> %d %s",
                alarmSettings.quickStartBreaths,
                context.getString(R.string.breaths_per_minute),
                alarmSettings.quickEndBreaths,
                context.getString(R.string.breaths_per_minute));

        pref.setSummary(message);
    }

    // A true input passes through unchanged. Otherwise, outside Play builds, it tries the discount
    // offer for launch_options and returns whether it was shown; on a Play build it returns false.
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

    // One list line: the next pre-alarm time in the user's format, the signed lead time in
    // brackets when it is not 0, then the alarm name, separated by four spaces.
    public static String describeAlarm(Context context, WakeupAlarm mAlarm, AppSettings mSettings) {
        String timeDiffString = "";
        int timeDiff = mAlarm.getMaxMinutes();
        if(timeDiff != 0)
            timeDiffString = "    (" + formatSignedMinutes(context, timeDiff) + ")";
        return formatCurrentTime(mAlarm, mSettings) + timeDiffString + "    " + mAlarm.name;
    }

    // Looks the resource up in the app package first and then in the package named by the app
    // package plus ".dynamicResources"; 0 means neither has it. resourceName holds the resource
    // type and definitionType the name.
    public static int getResourceId(Context context, String resourceName, String definitionType) {
        context = context.getApplicationContext();
        int rid = findResourceIdentifier(context, resourceName, definitionType, context.getPackageName());
        if(rid == 0)
            rid = findResourceIdentifier(context, resourceName, definitionType, context.getPackageName() + ".dynamicResources");
        return rid;
    }

    // Collects the product ids of both purchase lists and unlocks each one that is not yet
    // available, with one apply per id. The unlocked-feature dialog appears only when something
    // new was unlocked, and callback gets that outcome.
    private static void applyPurchases(List subscriptionsList,
                                       List purchasesList,
                                       Context context,
                                       AppSettings mSettings,
                                       BooleanCallback callback) {
        List<String> skuList = getPurchasedSkus(subscriptionsList);
        skuList.addAll(getPurchasedSkus(purchasesList));
        SharedPreferences sharedPref = getAppPreferences(context);
        boolean unlocked = false;
        for(String sku_name : skuList) {
            if(!mSettings.isAvailable(sku_name, sharedPref)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                mSettings.setFeatureUnlocked(sku_name, editor, true);
                editor.apply();
                unlocked = true;
            }
        }
        if(unlocked) {
            showUnlockedFeatureDialog(context, mSettings, null);
        }
        if(callback != null) {
            callback.onValue(unlocked);
        }
    }

    // Posts or replaces the next-alarm notice with notification id 1, the one
    // cancelAlarmNotification removes; it is ongoing when osNotificationSticky is set.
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
        mBuilder.setContentTitle(context.getString(R.string.nextWakeup));
        mBuilder.setOngoing(mSettings.osNotificationSticky);
        if(mNotifyMgr != null)
            mNotifyMgr.notify(1, mBuilder.build());
    }

    // Puts the drawable at the left of the button, sized by getScaleFactor: 48x48 at a factor of
    // 0.77 gives 36x36 pixels.
    public static void setButtonIcon(Context context, Button btnView, int resId, int drawableWidth, int drawableHeight, DisplayMetrics displayMetrics) {
        Drawable drawableMore = ContextCompat.getDrawable(context, resId);
        drawableMore.setBounds(0, 0, (int) (getScaleFactor(displayMetrics) * drawableWidth), (int) (getScaleFactor(displayMetrics) * drawableHeight));
        btnView.setCompoundDrawables(drawableMore, null, null, null);
    }

    // Fills the list with the activity names of regionSettings.clothSettings, using each index as
    // its value.
    public static void setSoundEntries(ListPreference soundList, AppSettings mSettings) {
        ArrayList<CharSequence> mEntries = new ArrayList<>();
        ArrayList<CharSequence> mEntryvalues = new ArrayList<>();

        for (int i = 0 ; i < mSettings.regionSettings.clothSettings.length ; i++)
        {
            mEntryvalues.add(String.valueOf(i));
            mEntries.add(mSettings.regionSettings.clothSettings[i].activityName);
        }
        soundList.setEntries(mEntries.toArray(new CharSequence[mEntries.size()]));
        soundList.setEntryValues(mEntryvalues.toArray(new CharSequence[mEntryvalues.size()]));
    }

    // Tries the discount offer of each feature in a fixed order. Once one was shown, the later
    // calls only pass true through, so at most one offer appears per call. Each feature has its
    // own never-ask key prefix.
    public static boolean promptAllPurchases(boolean feature_purchased,
                                             int request_code_purchase,
                                             double launchScaleFactor,
                                             Context context,
                                             Activity activity,
                                             SharedPreferences sharedPref,
                                             AppSettings mSettings,
                                             BooleanCallback callback) {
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

    // Asks the billing client for each one-time feature under its id and its discounted id, plus
    // each bundle; the results arrive asynchronously in listener.
    public static void queryInAppProducts(BillingClient client, AppSettings mSettings, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for(LaunchOptions option : mSettings.features) {
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("inapp")
                            .setProductId(option.featureId)
                            .build());
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("inapp")
                            .setProductId(mSettings.withDiscountSuffix(option.featureId))
                            .build());
        }
        for(LaunchOptions option : mSettings.bundles) {
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("inapp")
                            .setProductId(option.featureId)
                            .build());
        }
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(skuList);
        client.queryProductDetailsAsync(params.build(), listener);
    }

    // Removes notification 1, the next-alarm notice.
    public static void cancelAlarmNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        logger.log("notify", "osNotifyCancelAlarm");
        mNotifyMgr.cancel(1);
    }

    // Uses the view tag as a cache of the last resource id, so an unchanged image is not loaded
    // again; the tag must be null or an Integer.
    public static void setImageIfChanged(ImageView imageView, int resId) {
        Integer oldImageResource = (Integer) imageView.getTag();
        if(oldImageResource == null || oldImageResource != resId) {
            imageView.setImageResource(resId);
            imageView.setTag(resId);
        }
    }

    // Unchecked shows the localized "no"; checked shows the fall-time text with the start offset
    // from formatStartOffset.
    public static void setFallTimeSummary(Context context, Preference checkboxPref, boolean checked, int duration_min) {
        checkboxPref.setSummary(
                !checked ? context.getString(R.string.no)
                        : String.format(context.getString(R.string.yes_start_fall_time),
                        formatStartOffset(context, duration_min)));
    }

    // First lets updateAlarmKillerState reopen the check for the device maker named in the call
    // when it was upgraded to API 30 or later. Then, if the warning was not confirmed yet, it
    // shows the warning for the first matching entry of manufacturers. Without a dialog
    // listener.onDismiss runs at once, so the caller's next step always follows.
    public static void checkAlarmKiller(Context context, AdEventListener listener) {
        SharedPreferences sharedPref = SettingsHelper.getAppPreferences(context);

        updateAlarmKillerState(context, sharedPref, "samsung", 30);

        boolean dialogShown = false;
        if (!sharedPref.getBoolean("checkedAlarmKiller", false)) {
            for(int i = 0 ; i < manufacturers.length && !dialogShown; i++) {
                dialogShown = warnAlarmKiller(context,
                        manufacturers[i],
                        killerIds[i],
                        sharedPref,
                        listener);
            }
        }

        if(!dialogShown) {
            listener.onDismiss();
        }
    }

    // Asks the billing client for each subscription feature under its id and its discounted id;
    // the results arrive asynchronously in listener.
    public static void querySubscriptions(BillingClient client, AppSettings mSettings, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for(LaunchOptions option : mSettings.subscriptionFeatures) {
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("subs")
                            .setProductId(option.featureId)
                            .build());
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("subs")
                            .setProductId(mSettings.withDiscountSuffix(option.featureId))
                            .build());
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(skuList);
        client.queryProductDetailsAsync(params.build(), listener);
    }

    // Restores the schedule saved by saveAlarmSettings(AlarmState, Editor). A power nap uses the
    // alarm in appSettings; otherwise the alarm at mAlarmSettingsIndex is used, or null with zero
    // times when the index is -1. A stored index must still be valid for the current list.
    public static void loadNextAlarmSettings(Context context,
                                       AlarmManagement mAlarm,
                                       AlarmState mAlarmState,
                                       AppSettings mSettings) {
        logger.log("", "getSavedNextAlarmSettings");
        SharedPreferences sharedPref = getAppPreferences(context);
        mAlarmState.alarmIndex = sharedPref.getInt("mAlarmSettingsIndex", -1);
        // The assignment inside the condition both stores powerNapAlarm and tests it.
        if(mAlarmState.powerNapAlarm = sharedPref.getBoolean("powerNapAlarm", false)) {
            mAlarmState.alarm = mSettings.alarmSettings;
            mAlarmState.wakeUpStartTime = sharedPref.getLong("wakeUpStartTime", 0);
            mAlarmState.wakeUpTime = sharedPref.getLong("wakeUpTime", 0);
        } else {
            if(mAlarmState.alarmIndex >= 0) {
                mAlarmState.alarm = mAlarm.alarmSettings.get(mAlarmState.alarmIndex);
                mAlarmState.wakeUpStartTime = sharedPref.getLong("wakeUpStartTime", 0);
                mAlarmState.wakeUpTime = sharedPref.getLong("wakeUpTime", 0);
            } else {
                mAlarmState.alarm = null;
                mAlarmState.wakeUpStartTime = 0;
                mAlarmState.wakeUpTime = 0;
            }
        }
    }

    // Posts a warning notice with notification id 3 that disappears on tap, only while the overlay
    // permission is still missing.
    public static void notifyOverlayPermission(Context context) {
        if(!needsOverlayPermission(context))
            return;
        NotificationManager mNotifyMgr = getNotificationManager(context);
        NotificationCompat.Builder mBuilder = buildNotification(context,
                context.getString(R.string.overlay_permission_notify),
                5,
                mNotifyMgr,
                WakeupActivity.class);
        mBuilder.setContentTitle(context.getString(R.string.warning));
        mBuilder.setAutoCancel(true);
        if(mNotifyMgr != null) {
            logger.log("notify", "osNotifyIfNeedsOverlayPermission " + context.getString(R.string.overlay_permission_notify));
            mNotifyMgr.notify(3, mBuilder.build());
        }
    }

    // colorMode selects the "_n" variant of the drawable name. Without a theme image, the resource
    // is tinted with the text colour, redrawn each time, and its id stored in the tag; with a
    // theme image, setImageIfChanged skips unchanged ids.
    public static void setAlarmImage(Context context, ImageView imageView, String alarmState, boolean colorMode, AppSettings mSettings) {
        int resId = getIntVariant(context, alarmState, colorMode);
        if(!mSettings.tutorialSettings.hasImage()) {
            setTintedImage(context, imageView, resId, mSettings.tutorialSettings.textColor);
            imageView.setTag(resId);
        } else {
            setImageIfChanged(imageView, resId);
        }
    }

    // Example: 5 minutes with a total of 10 gives the increment text plus the final time 15
    // minutes after wake-up; a total of 0 gives only the increment text.
    public static String describeIncrement(Context context, int mTotalMinutes, int mMinutes) {
        String value = String.format(context.getString(R.string.increment_gently_x_minutes), mMinutes);
        if(mTotalMinutes != 0) {
            value += " " + String.format(context.getString(R.string.reach_final_time), formatWakeupOffset(context, mTotalMinutes + mMinutes));
        }
        return value;
    }

    // The single settings file used across the app; getPrefs puts it in device-protected storage
    // from Android N.
    public static SharedPreferences getAppPreferences(Context context) {
        return getPrefs(context, "com.gallatra.weatherproof");
    }

    // Stores the chosen zone in targetTimeZoneShift and opens a date picker at the alarm's current
    // target date; onDateSet then computes the daily shift. The month is 0-based, as the picker
    // reports it.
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

    // colorMode selects the "_n" variant of the drawable name, and an unchanged id is not loaded
    // again.
    public static void setImageForSound(Context context, ImageView imageView, String mSoundName, boolean colorMode) {
        int resId = getIntVariant(context, mSoundName, colorMode);
        setImageIfChanged(imageView, resId);
    }

    // Loads the choices of the sound's category, or all categories ordered by collectSoundEntries
    // for soundAll, selects the current sound's id and then filters premium entries. For soundAll,
    // showAll is passed as premium and sound_id as the current category.
    public static void setupSoundPreference(Context context, SoundDescriptor sound,
                                            ListPreference soundList, Activity activity,
                                            SettingsState state, boolean showAll, String sound_id) {
        if(sound.category.equals("soundAll"))
            populateSoundPreference(context, activity, soundList, showAll, sound_id);
        else {
            int id = activity.getResources().getIdentifier(sound.category + "Values", "array", activity.getPackageName());
            soundList.setEntryValues(id);
            id = activity.getResources().getIdentifier(sound.category + "Entries", "array", activity.getPackageName());
            soundList.setEntries(id);
        }
        soundList.setValue(sound.createSound(context).getId());
        filterPremiumEntries(soundList, context, state, showAll);
    }

    // From Android M and outside Play-only builds, warns when Do Not Disturb blocks everything,
    // with an Ignore option, or lets only priority through; from Android N the notification
    // importance is logged. callback gets true after any answer and false when no dialog was
    // shown, and a warning that was ignored before is skipped by showWarningDialog.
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
            int importance = notificationManager.getImportance();
            logger.log("", "NotificationManager importance: " + String.valueOf(importance));
        }

        if(!dialogShown && callback != null) {
            callback.onValue(false);
        }
    }

    // Returns the label of the installed app when the flag is set, otherwise the English app name
    // from getAppName.
    public static String getAlarmLabel(Context context, boolean shouldOverlayPermission, AppSettings mSettings) {
        String label = getAppLabel(context);
        if(!shouldOverlayPermission) {
            label = getAppName(context);
        }
        return label;
    }

    // Encodes a countdown as query parameters of a share URL, adds the checksum "c" over all other
    // values and wraps the result in a dynamic link. A countdown at 00:00 sends its repeat start
    // date and time fields; any other sends its target time in milliseconds as "ft".
    // parseCountdownLink reads the same keys back and rejects versions above 1.
    public static String buildShareUrl(Countdown countdown) {
        int version = 1;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("www.countdown-share.example")
                .appendPath("gentlewakeup")
                .appendPath("shared-countdown")
                .appendQueryParameter("v", String.valueOf(version))

                .appendQueryParameter("st", countdown.style);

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
        // The checksum is taken from the URI built so far, so it covers exactly the parameters
        // above.
        builder = builder.appendQueryParameter("c", String.valueOf(SettingsHelper.crcOfQueryParams(builder.build())));
        Uri countdownUrl = builder.build();
        DynamicLink builder2 = buildDynamicLink(countdownUrl);

        return builder2.getUri().toString();
    }

    // Stores the picked arrival date and spreads the absolute zone difference over the days until
    // arrival plus one, at most 6, rounding up to at least 1 minute per day. Example: 9 h, that is
    // 540 minutes, over 4 days gives 135; over 6 days it gives 90, which the cap lowers to 60.
    // Equal offsets only show a message.
    private static void onDateSet(WakeupAlarm mAlarm, Context context, Action mAction, DatePicker view, int year, int month, int dayOfMonth) {
        mAlarm.targetDateShiftDay = dayOfMonth;
        mAlarm.targetDateShiftMonth = month;
        mAlarm.targetDateShiftYear = year;
        long offset = mAlarm.getTargetZoneShift();
        if(offset == 0) {
            String message = context.getString(R.string.dest_zone_not_different);
            showMessageDialog(message, context);
        } else {
            int days = SettingsHelper.daysBetween(System.currentTimeMillis(), mAlarm.getTargetTime()) + 1;
            days = Math.min(6, days);

            mAlarm.timeShiftMinutes = (int) Math.max(1, Math.ceil((float) TimeUnit.MILLISECONDS.toMinutes(Math.abs(offset)) / days));

            if (mAlarm.timeShiftMinutes > 60 && days == 6)
                mAlarm.timeShiftMinutes = 60;

            mAction.run();
        }
    }

    // Hides the promo strip until Share is tapped. Then it shows the strip and hides the buttons,
    // captures the card in a task posted without delay, after the click returns, shares the
    // picture, restores both views and logs the share.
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

    // Holds the install listener registered by installDynamicResources, so onDownloadStateChanged
    // and onDownloadFailed can unregister it. downloadFailed and additionalFilesDownloading record
    // how far the last install attempt got.
    static SplitInstallStateUpdatedListener cachedRadioDialog;
    static boolean downloadFailed;
    static boolean additionalFilesDownloading;

    // Runs on each start. On the very first run it stores InitialVersion and InitialDate. When the
    // version code is higher than LastRunVersion it stores the previous code and today's date as
    // PreviousVersion and UpdateDate, so a first install gets PreviousVersion -1. Finally it
    // always records the running version.
    public static void recordVersionInfo(
            Context context,
            SharedPreferences preferences)
    {
        SharedPreferences.Editor editor =
                preferences.edit();
        int actualVersionCode =
                getVersionCode(context);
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

        if (actualVersionCode >
            preferences.getInt(
                    "LastRunVersion",
                    -1))
        {
            editor.putInt(
                    "PreviousVersion",
                    lastVersionCode);
            String dateStr =
                    new SimpleDateFormat("dd.MM.yyyy").
                            format(new Date());
            editor.putString(
                    "UpdateDate",
                    dateStr);
        }
        editor.putInt(
                "LastRunVersion",
                getVersionCode(context));
        editor.apply();
    }

    // Fills the nine stacked bars made by setupWeekScoreChart: eight day scores divided by 100,
    // and the week's goal days. Each bar's second stack holds the difference to the previous week.
    // A zero value is drawn as 0.1 so the bar stays visible, and the left axis maximum is at least
    // 8. Both dayScores arrays need at least 8 entries.
    public static void fillWeekScoreChart(
            BarChart weekScoreChart,
            WeekScore currentWeek,
            WeekScore previousWeek)
    {
        BarDataSet set = (BarDataSet)
                weekScoreChart.
                        getBarData().
                        getDataSets().get(0);
        int max = 8;
        for (int i = 0; i < 8; i++) {
            float[] dayValues = new float[2];
            dayValues[0] =
                    (float) (currentWeek.dayScores[i]) / 100;
            if (currentWeek.dayScores[i] == 0) dayValues[0] = 0.1f;

            if (previousWeek != null) {
                // second stack holds the difference to the previous week
                dayValues[1] = (float) (
                        previousWeek.dayScores[i] -
                        currentWeek.dayScores[i]
                ) / 100;
            }
            // The int casts drop fractions, so 2.5 plus 0.5 counts as 2 here.
            max = Math.max(
                    max,
                    (int) dayValues[0] + (int) dayValues[1]);
            set.getEntryForIndex(i).setVals(dayValues);
        }
        int totalValue =
                currentWeek.goalDays;
        float[] totalValues = new float[2];
        totalValues[0] = totalValue;
        if (totalValue == 0) {
            totalValues[0] = 0.1f;
        }
        if (previousWeek != null) {
            totalValues[1] = previousWeek.goalDays -
                             totalValue;
        }
        max = Math.max(
                max,
                (int) totalValues[0] +
                (int) totalValues[1]);

        set.getEntryForIndex(8).setVals(totalValues);
        ArrayList<GradientColor> colors =
                new ArrayList<>();

        // With a previous week there are two gradients, one per stack; without it only the current
        // week's colour.
        if (previousWeek != null)
            colors.add(new GradientColor(
                        0xFF8FAADC,
                        0xFF8FAADC));
        colors.add(new GradientColor(
                0xFF31579B,
                0xFF4472C4));
        set.setGradientColors(colors);

        AxisBase mpAxisLeft =
                weekScoreChart.getAxisLeft();
        mpAxisLeft.setAxisMaximum(max);

        weekScoreChart.notifyDataSetChanged();
    }

    // True when any countdown's style layout is missing while the module is not installed, that is
    // when the module must be downloaded before the countdowns can be shown.
    public static boolean anyFeatureNeeded(
            Context context,
            CountdownDataList aList) {
        boolean anyInstalled = false;
        for (int i = 0;
             i < aList.entries.size();
             i++)
        {
            if (isWidgetAvailable(context, aList.entries.get(i))) {
                anyInstalled = true;
                break;
            }
        }
        return anyInstalled;
    }

    // The app label from getAlarmLabel, then the localized "v" prefix and the version name.
    public static String getVersionLabel(
            Context context,
            Boolean showTime,
            AppSettings appSettings
    ) {
        String alarmTime =
                getAlarmLabel(context, showTime, appSettings);
        return alarmTime +
               " " +
                context.getString(R.string.v) +
                SettingsHelper.getVersionName(context);
    }

    // Handles only request code 1, the one requestNotificationPermission uses. An empty result, as
    // for a cancelled request, counts as refused: osNotification is turned off in memory, not
    // saved here, the fallback action runs, and the callback gets false.
    private static void onNotificationPermissionResult(
                            BooleanCallback resultCallback,
                            AppSettings appSettings,
                            Action actionWithoutNotPermission,
                            int requestCode,
                            String[] permissions,
                            int[] grantResults)
    {
        logger.log(
                "",
                "postNotification onRequestPermissionsResult");

        if (requestCode == 1) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                logger.log(
                        "",
                        "postNotification Permission granted");
                if (resultCallback != null) {
                    resultCallback.onValue(true);
                }
            }
            else {
                logger.log(
                        "",
                        "postNotification Permission not granted");
                appSettings.
                        osNotification = false;
                if (actionWithoutNotPermission != null) {
                    actionWithoutNotPermission.run();
                }
                if (resultCallback != null) {
                    resultCallback.onValue(false);
                }
            }
        }
    }

    // Creates the chart with nine zeroed two-value bars, hides the right axis, description, legend
    // and touch, draws a limit line at 7 on the left axis and labels the x axis from
    // weekScoreLabelEntries. It must run before fillWeekScoreChart, which reads data set 0 and
    // entries 0 to 8.
    public static void setupWeekScoreChart(
            final Context context,
            BarChart weekScoreChart)
    {
        ArrayList<BarEntry> values =
                new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            values.add(new BarEntry(
                    i,
                    new float[2]));
        }

        BarDataSet set =
                new BarDataSet(
                        values,
                        null);
        BarData data = new BarData(set);
        data.setDrawValues(false);
        weekScoreChart.setData(data);

        AxisBase yAxisRight =
                weekScoreChart.getAxisRight();
        yAxisRight.setEnabled(false);

        weekScoreChart.getDescription().setEnabled(false);
        weekScoreChart.getLegend().setEnabled(false);

        weekScoreChart.setTouchEnabled(false);
        LimitLine limitLine =
                new LimitLine(
                        7,
                        null);
        limitLine.setLineWidth(4);
        limitLine.setTextColor(0xFFFF8000);
        limitLine.setLineColor( 0xFFFF8000);
        limitLine.setTextSize(22);

        XAxis xAxis =
                weekScoreChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
        xAxis.setGranularity(1f);

        xAxis.setAxisMaximum(8.5f);
        xAxis.setLabelCount(9);
        xAxis.setTextSize(12);
        xAxis.setLabelRotationAngle(-30f);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                int index = (int)value;
                String[] days =
                        context.getResources().
                                getStringArray(R.array.weekScoreLabelEntries);
                if (index >=0 && index < days.length) return days[index];
                else return "";
            }
        });

        AxisBase mpAxisLeft =
                weekScoreChart.getAxisLeft();
        mpAxisLeft.addLimitLine(limitLine);
        mpAxisLeft.setDrawGridLines(false);
        mpAxisLeft.setAxisMinimum(0 );
    }

    // A null mail removes the key, which is how reportPendingCrash clears a pending report.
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

    // Shows the progress bar and day label only for the 28-day category with a chosen
    // sub-category. Progress is a whole percent: day index 13 gives 100 * 14 / 28 = 50.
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
            workoutProgress.setProgress(100 *
                    (appSettings.workoutSettings.workout28DaysCurrentDay + 1)
                                            / 28);
            currentDay.setText(getDayLabel(appSettings, context));
        }
    }

    // Creates a channel named by the package plus notificationID, using the same number as the
    // channel importance, and a builder whose tap opens intentClass. Creating an existing channel
    // again leaves the importance the user chose unchanged.
    public static NotificationCompat.Builder buildNotification(
            Context context,
            String textToDisplay,
            int notificationID,
            NotificationManager notificationManager,
            Class<?> intentClass)
    {
        String channelId =
                "com.example.weatherproof" +
                        String.valueOf(notificationID);

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O)
        {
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
                        setSmallIcon(R.drawable.smallicon);

        builder.setContentText(textToDisplay);
        builder.setContentIntent(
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

    // Chooses the sound type from the key prefix: keys starting with "select" become an empty
    // ExternSound holding the key as its third argument, "playlist" keys a Playlist, and any other
    // key a SoundItem with the given label.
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

    // Progress listener registered by installDynamicResources. When installed it shows a toast,
    // creates the channels, removes the listener, loads the new module into this process with
    // SplitCompat.install and logs success. While downloading it shows one toast, guarded by
    // dynamicInstallStarted. On failure it shows a toast with the error code and logs it; other
    // states stay silent.
    private static void onDownloadStateChanged(
            Context context,
            SplitInstallManager dynamicFeatureCallback,
            SplitInstallSessionState state)
    {
        String message = "";
        // 5: installed
        if (state.status() == 5) {
            message =
                    context.getString(R.string.download_complete);
            createNotificationChannels(context);
            // The callback runs before SplitCompat.install and before history is logged.
            dynamicFeatureCallback.
                    unregisterListener(cachedRadioDialog);
            SplitCompat.install(context);
            logDynamicHistory(
                    context,
                    true,
                    state.status());
        }
        // 2: downloading
        else if (state.status() == 2 &&
                dynamicInstallStarted) {
            message =
                    context.getString(R.
                            string.
                            dowloading_additional_files);
            dynamicInstallStarted = false;
            additionalFilesDownloading = true;
        }
        // 6: failed
        else if (state.status() == 6) {
            message =
                    context.getString(R.string.download_failed) +
                            "(" + state.errorCode()  + ")";
            logDynamicHistory(
                    context,
                    false,
                    state.status());
        }
        if(!message.isEmpty()) {
            AppLog.logger.log("dynamic", message);
            Toast.makeText(
                    context.getApplicationContext(),
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Prices come in micros, so 2 490 000 gives 2.49. A subscription uses the first pricing phase
    // of its first offer.
    public static double getPriceAmount(ProductDetails details) {
        return (double)(
                isSubscription(details) ?
                            getFirstProductDetails(details).
                                    getPriceAmountMicros()  :
                            details.getOneTimePurchaseOfferDetails().
                                    getPriceAmountMicros()) / 1000000;
    }

    // Shows a non-cancelable warning unless prefTest was stored before, and returns whether it
    // appeared. Open settings opens the system settings and calls onOpen; Done calls onDismiss
    // and, when there is no Ignore button, stores prefTest. With withDontShowAnotherTime, Ignore
    // stores prefTest and calls onClose; otherwise Later only calls onClose.
    public static boolean showWarningDialog(
            final Context context,
            final AdEventListener adEventListener,
            String warning,
            final String prefTest,
            final boolean withDontShowAnotherTime)
    {
        SharedPreferences preferences =
                getAppPreferences(context);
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

    // True when enabled sound needs module files, or when meditation autostart is on and the relax
    // or sleep raw resource is missing without the module; && binds tighter than ||, which gives
    // exactly those two groups.
    public static boolean isDynamicFeatureRequired(
            Context context,
            AlarmConfig alarm) {
        return alarm.soundEnabled &&
               isAnyEnabled(
                    context,
                    alarm.sound) ||
               alarm.meditationAutostart &&
                       (isIconAvailable(
                               context,
                               "raw",
                               "relax") ||
                        isIconAvailable(
                                context,
                                "raw",
                                "sleep"));
    }

    // Reads the installed versionCode of the app's own package.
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

    // CLEAR_TOP together with NEW_TASK brings a running WakeupActivity forward instead of adding
    // another one, and NEW_TASK is needed when starting from a context that is not an activity,
    // such as a receiver. The AlarmManStart extra marks the start as an alarm.
    public static Intent createAlarmManagerIntent(Context context) {
        Intent intent =
                new Intent(
                        context,
                        WakeupActivity.class);
        intent.putExtra(
                "AlarmManStart",
                true);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Handles an install that could not start. It builds a toast with the error code and a hint
    // for the known codes, logs it, reports the failure to analytics and unregisters the progress
    // listener.
    private static void onDownloadFailed(
            final Context context,
            SplitInstallManager dynamicFeatureCallback,
            Exception e)
    {
        String message =
                context.getString(R.string.download_failed);
        // Stays 0 for exceptions other than SplitInstallException, and 0 is what gets logged
        // then.
        int errorCode = 0;
        if (e instanceof SplitInstallException) {
            errorCode =
                    ((SplitInstallException) e).getErrorCode();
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

        downloadFailed = true;
        dynamicFeatureCallback.unregisterListener(
                cachedRadioDialog);
    }

    // True when an alarm with sound on needs module files for its first sound, or for its second
    // sound when soundChangeFinal is set; a null alarm gives false.
    public static boolean isDynamicAlarm(
            Context context,
            WakeupAlarm alarm) {
        boolean dynamic = false;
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

    // Reads the installed versionName of the app's own package.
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

    // Orders zones by their offset at referenceTime, from west to east: a -05:00 zone comes before
    // a +01:00 zone.
    private static int compareTimeZones(
            long referenceTime,
            String lhsZone,
            String rhsZone)
    {
        int left =
                TimeZone.getTimeZone(lhsZone).
                        getOffset(referenceTime);
        int right =
                TimeZone.getTimeZone(rhsZone).
                        getOffset(referenceTime);
        int result = left - right;

        // For timezones with the same offset,
        // we let their order depend on the
        // alphabetical order of their names.
        if (result == 0) {
            result =  lhsZone.compareToIgnoreCase(rhsZone);
        }
        return result;
    }

    // Flattens the product ids of all purchases into one modifiable list, keeping duplicates.
    public static List<String> getPurchasedSkus(
            List<Purchase> purchases) {
        ArrayList<String> skus = new ArrayList<>();
        for (Purchase purchase: purchases) {
            for (String sku : purchase.getProducts()) {
                skus.add(sku);
            }
        }
        return skus;
    }

    // Maps a chosen repeat profile to frequency, interval, start date and day bits. Profiles where
    // the user picks the days clear the bits for a new selection, preset profiles set them, and
    // "no" leaves the start date alone. An unknown profile only stores repeatProfile.
    public static void applyRepeatMode(
            String actualRepeatProfile,
            WakeupAlarm wakeupAlarm) {
        wakeupAlarm.repeatProfile =
                actualRepeatProfile;

        if (actualRepeatProfile.
                equals("no"))
        {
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
            // The chained assignment clears both the weekday and the month-day bits.
            wakeupAlarm.repeatWeekdaysBits =
            wakeupAlarm.repeatMonthDaysBits = 0;
        }
    }

    // Returns the workouts of the chosen 28-day sub-category for which WorkoutEntry.isForDay is
    // true for day; each gets the sub-category's display label and its array index.
    public static ArrayList<WorkoutEntry>
        getWorkoutDayOptions(
            Context context,
            AppSettings settings,
            int day) {
        ArrayList<WorkoutEntry>
                workouts = new ArrayList<>();
        String[] availableWorkouts = context.
                getResources().
                getStringArray(context.
                        getResources().
                        getIdentifier(
                                settings.workoutSettings.workout28DaysCategory +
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
                        settings.workoutSettings.workout28DaysCategory,
                        workout_28_daysEntries,
                        workout_28_daysValues);
        for (int i = 0; i < availableWorkouts.length; i++) {
            WorkoutEntry actualWorkout =
                    new WorkoutEntry(
                            availableWorkouts[i].toString(),
                            settings.workoutSettings.workout28DaysCategory,
                            workout28DayName,
                            i);
            if (actualWorkout.isForDay(day)) {
                workouts.add(actualWorkout);
            }
        }
        return workouts;
    }

    // True when any saved alarm, the backup alarm, the sleep-timer or power-nap sound, the alarm
    // in appSettings, the night sound or a countdown style needs module files. The alarm loop
    // stops at the first match.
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
                alarmManagement.alarmSettings) {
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

        return
                backupSound ||
                isDynamicFeatureRequired(
                        context,
                        appSettings.sleepTimerSound) ||
                isDynamicFeatureRequired(
                        context,
                        appSettings.powerNapSound) ||
                isDynamicAlarm(
                        context,
                        appSettings.alarmSettings) ||
                isAnyEnabled(
                        context,
                        appSettings.extraSettings.soundSettings) ||
                anyFeatureNeeded(
                        context,
                        appSettings.proSettings) ||
                installNeeded;
    }

    // Analytics parameters holding the whole days since install.
    public static Bundle createInstallDaysBundle(Context context) {
        Bundle firebaseBundle =
                new Bundle();
        firebaseBundle.putInt(
                "install_days",
                (int) getDaysSince(
                        getAppPreferences(context)));
        return firebaseBundle;
    }

    // Empty unless the alarm uses sleep hours; then a new line with the sleep-timer sentence.
    private static String getSleepTimerHint(
            Context context,
            WakeupAlarm wakeupAlarm)
    {
        String sleepTimerHint = "";
        if (wakeupAlarm.useSleepHours) {
            sleepTimerHint = "\n" +
                context.getString(R.string.use_sleep_timers) +
                ".";
        }
        return sleepTimerHint;
    }

    // Congratulation after an unlock; OK leads straight to the rating dialog.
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
        callSettingDialog.setCancelable(false);

        callSettingDialog.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface,
                            int i) {
                        showRateDialog(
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

    // On day 0 there is no previous day. Otherwise it is true when any workout planned for the
    // previous day is recorded as done.
    public static boolean hasPreviousWorkoutDay(
            Context context,
            AppSettings appSettings) {
        boolean hasWorkout = false;
        if (appSettings.workoutSettings.workout28DaysCurrentDay == 0)
            return false;
        else {
            ArrayList<WorkoutEntry> workouts =
                    getWorkoutDayOptions(
                            context,
                            appSettings,
                            appSettings.workoutSettings.workout28DaysCurrentDay - 1);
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

    // For a sun-based alarm, gives the sunrise or sunset title with its minute offset
    // (formatAlarmTitle) when the next alarm's day has that event, or the no-sunrise or no-sunset
    // text otherwise. Other alarms give the localized "no".
    public static String getNextAlarmText(
            Context context,
            WakeupAlarm alarmNow) {
        String nextAlarmText = context.getString(R.string.no);
        long nextAlarmTime = alarmNow.getPreAlarmMillis(System.currentTimeMillis());
        Calendar nextAlarm =
                Calendar.getInstance();
        nextAlarm.setTimeInMillis(nextAlarmTime);
        if (alarmNow.isSunBased()) {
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
            final StringCallback selectionCallback,
            Context context,
            final DialogInterface dialog,
            final int which)
    {
        final long now = System.currentTimeMillis();

        // collect all time zones whose first part matches the chosen entry
        for (String s : timeZones) {
            String cityName = s.split("/", 2)[0];
            if (entries[which].equals(cityName)) {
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
            // Example: "Europe/Berlin" shows as its current offset plus "Berlin", such as
            // "GMT+1:00 Berlin"; a zone without "/" keeps its whole ID as the name.
            String instany  = spromer.length > 1 ? spromer[1] : spromer[0];
            String title = formatGmtOffset(item, instany, now);
            entriesAdapted.add(title);
        }

        // a single match is selected directly
        if(items.size() == 1) {
            selectionCallback.onValue((String) items.get(0));
        }
        else {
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

    // Countdown show mode that renderCountdown treats like lastPageIndex; showPremiumDialog passes
    // it as mode.
    public static int defaultRepeat = 3;

    // Starts the purchase flow for productID with the matching product details; a subscription
    // uses the offer token of its first offer. Returns the billing response code, or 0 after an
    // error dialog when no details match.
    public static int purchaseProduct(BillingClient billingClient,
                                      final SettingsHostActivity activity, String productID,
                                      List<ProductDetails> productDetailsList) {
        ProductDetails productDetails = findPurchaseById(productID, productDetailsList);
        logger.log("InApp", "purchase productID: " + productID + " list size: " + productDetailsList.size());
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
        // for a list of offers that are available to the user
        if (isSubscription(productDetails)) {
            productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> skuDetailsParamsList = new ArrayList<>();
        skuDetailsParamsList.add(productDetailsParamsBuilder.build());
        if (productDetails != null) {
            // Launch purchase flow
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(skuDetailsParamsList)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
            return billingResult.getResponseCode();
        } else {
            String s = "purchase, productDetails null, productID: " + productID + " list!=null:" + (productDetailsList != null);
            if (productDetailsList != null) {
                s += " " + productDetailsList.toString();
            }
            logger.log("Error", s);
            showMessageDialog("Sorry but there was an error in preparing the purchase. Do you have the Play Store installed? If you keep getting this error please use 'Send Feedback' to contact the developer.", activity);
            return 0;
        }
    }

    // Compares by content, so an equal text in another CharSequence type does not cause a new
    // setText and layout pass.
    public static void setTextIfChanged(TextView textView, String text) {
        CharSequence currentText = textView.getText();

        if (text == null && currentText != null
                || text != null && currentText == null
                || !text.contentEquals(currentText)) {
            textView.setText(text);
        }
    }

    // isNative appends "_n" to the drawable name before the lookup.
    private static int getIntVariant(Context context, String name, boolean isNative) {
        if (isNative) name += "_n";
        return getResourceId(context, name);
    }

    // A target time of 0 gives the no-time-change text, a pending change the step description from
    // describeAdjustment, and anything else the localized "no".
    public static String getAlarmSummary(Context context, AppSettings appSettings,
                                         WakeupAlarm wakeupSettings) {
        final String no = context.getString(R.string.no);
        String alarmSummary = no;
        final long targetTime = wakeupSettings.getTargetTime();
        if (targetTime == 0) {
            alarmSummary = context.getString(R.string.no_time_change);
        } else if (wakeupSettings.isTimeChangePending()) {
            alarmSummary = describeAdjustment(context, appSettings, wakeupSettings, targetTime);
        }
        return alarmSummary;
    }

    /**
     * Logs the click before delegating and returns whatever the listener decides; a locked row's
     * change is refused.
     */
    private static boolean notifyPreferenceChange(Context context, Preference.OnPreferenceChangeListener listener, Preference preference, Object newValue) {
        logPreferenceClick(context, preference);
        if (lockedPreferences.contains(preference)) {
            return false;
        }
        return listener.onPreferenceChange(preference, newValue);
    }

    // Writes the four keys that loadNextAlarmSettings reads back; the caller applies the editor.
    public static void saveAlarmSettings(AlarmState alarmState, SharedPreferences.Editor editor) {
        logger.log("", "putInt mAlarmSettingsIndex: " + String.valueOf(alarmState.alarmIndex));
        editor.putInt("mAlarmSettingsIndex", alarmState.alarmIndex);
        editor.putLong("wakeUpStartTime", alarmState.wakeUpStartTime);
        editor.putLong("wakeUpTime", alarmState.wakeUpTime);
        editor.putBoolean("powerNapAlarm", alarmState.powerNapAlarm);
    }

    // Hides the view when text is null or empty and shows it otherwise, then sets the text.
    private static void setViewText(View view, int id, String text, FrameCallback callback) {
        if (view.findViewById(id)!=null) {
            setViewVisible(view, id, text != null && !text.isEmpty(), callback);
            ((TextView) view.findViewById(id)).setText(text);
        }
    }

    // Logs the click before the listener decides.
    private static boolean handlePreferenceClick(Context context, Preference.OnPreferenceClickListener listener, Preference preference) {
        logPreferenceClick(context, preference);
        return listener.onPreferenceClick(preference);
    }

    // Tries the store app first and falls back to the store web page when no app handles the store
    // link.
    public static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.weatherproof")));
        } catch (ActivityNotFoundException anfe) {
            openWebsite(context, "https://play.google.com/store/apps/details?id=com.example.weatherproof");
        }
    }

    // Writes the number only for a shown unit; a hidden one keeps its old text, which
    // setViewVisible has hidden.
    private static void setViewNumber(View view, int id, boolean timeEnabled, long time, FrameCallback callback) {
        if (view.findViewById(id)!=null) {
            if (timeEnabled) {
                setViewText(view, id, String.valueOf(time), callback);
            }
        }
    }

    // For a playlist, true when any of its sounds needs module files; for other providers, whether
    // the single sound does. An empty playlist gives false.
    public static boolean isAnyEnabled(final Context context, final SoundDescriptor soundDescriptor) {
        if (soundDescriptor.providerType == SoundDescriptor.ProviderType.PLAYLIST) {
            final Playlist playlist = (Playlist) soundDescriptor.createSound(context);

            for (int i=0; i<playlist.sounds.size(); i++) {
                if (isDisplayable(context, playlist.sounds.get(i))) return true;
            }

        } else {
            return isDisplayable(context, soundDescriptor.createSound(context));
        }

        return false;
    }

    // Applies only to travel time shifts: a finished arrival gives the over text, two zones with
    // the same offset give an error text, and otherwise the step description.
    public static String getTimeShiftSummary(Context context, AppSettings appSettings, WakeupAlarm wakeupSettings) {
        final String no = context.getString(R.string.no);
        String s = no;

        if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) {
            final long destinationTime = wakeupSettings.getTargetTime();

            if (!wakeupSettings.isShiftPending()) {
                s = context.getString(R.string.arrival_date_over);
            } else if (wakeupSettings.getTargetZoneShift() == 0) {
                s = context.getString(R.string.dest_time_zone_must_different);
            } else {
                s = describeAdjustment(context, appSettings, wakeupSettings, destinationTime);
            }
        }

        return s;
    }

    // Finishes the broadcast before releasing the lock, so the CPU stays awake until the receiver
    // is done. The isHeld check covers the lock having timed out already, since releasing a lock
    // that is not held throws.
    private static void finishReceiver(PowerManager.WakeLock wl, BroadcastReceiver.PendingResult pendingResult) {
        Log.d("", "onReceive: handler started, wake lock held " + wl.isHeld());
        Log.d("", "onReceive: finishing pendingResult");
        pendingResult.finish();

        Log.d("", "onReceive: releasing wake lock");
        if (wl.isHeld()) wl.release();
    }

    public static void openArticles(Context context) {
        openWebsite(context, "http://www.vendor.example/gentlewakeup/articles");
    }

    // Unlike setVisibleOrGone, hiding keeps the view's space (INVISIBLE).
    public static void setVisible(View view, boolean visible) {
        if (visible) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.INVISIBLE);
    }

    // True when any list entry resolves to a sound that needs module files (see isDisplayable);
    // stops at the first one.
    public static boolean hasEnabledEntry(final Context context, final SoundDescriptor soundDescriptor,
                                          final ListPreference listPreference) {

        final CharSequence[] entryValues = listPreference.getEntryValues();
        boolean hasEnabledSound = false;

        for (int i=0; i<entryValues.length; i++) {
            final String value = entryValues[i].toString();

            final Sound sound = resolveSelectedItem(context, soundDescriptor, value, listPreference);

            if (isDisplayable(context, sound)) {
                hasEnabledSound = true;
                break;
            }
        }

        return hasEnabledSound;
    }

    // Lists every day of a travel or time-change plan. Each step gets its date and time, or a
    // sleep note for steps that isShiftStep marks; a time-change note precedes the last entry, and
    // a time shift ends with the final time in the destination zone. The day before the first
    // shift time is the start, and each next date is the alarm's next snoozed time after the
    // previous one.
    public static String getAlarmDatesText(Context context, AppSettings appSettings, WakeupAlarm wakeupSettings) {
        final Calendar cal = Calendar.getInstance();

        final long wakeUpTime = wakeupSettings.getTargetTime();
        final ArrayList<Long> days = wakeupSettings.getShiftTimes();

        final long startDate = wakeupSettings.applySnoozeShorten(days.get(0));

        cal.setTimeInMillis(startDate);
        cal.add(Calendar.DATE, -1);
        long lastDate = cal.getTimeInMillis();

        String s = "";
        final SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat timeFormat = new SimpleDateFormat(appSettings.getTimeFormat());
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        long time = 0;
        for (int i=0; i<days.size(); i++) {
            lastDate = wakeupSettings.getSnoozedMillis(lastDate, 0);

            time = wakeupSettings.removeSnoozeShorten(lastDate);

            if (i == days.size() -1) {
                if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
                    s += "\n\n(" + context.getString(R.string.time_change) + ")";
                }
            }

            if (wakeupSettings.isShiftStep(time, days)) {
                s += " ("
                        + context.getString(R.string.sleep) + " " + timeFormat.format(time) + ")";
            } else {
                if (i > 0) s += "\n\n";
                s += dateFormat.format(time) + "\n" + timeFormat.format(time);
            }
        }

        if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) {
            dateFormat.setTimeZone(wakeupSettings.getTimeZone());
            timeFormat.setTimeZone(wakeupSettings.getTimeZone());

            s += "\n(" + context.getString(R.string.destination) + " " + timeFormat.format(time) + " " +
                    dateFormat.format(time) + ")\n";
        }

        return s;
    }

    // Opens the system settings and reports it through onOpen.
    private static void onOpenSettingsClicked(Context context, AdEventListener adEventListener, DialogInterface dialog, int which) {
        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        adEventListener.onOpen();
    }

    // Shares a recommendation text with the store link; outside Play builds a second store link
    // with a recommend referrer is added.
    public static void shareApp(Context context) {
        String msg = context.getString(R.string.Irecommend) + " " + getAppLabel(context) + "\n"
                + context.getString(R.string.store_short_description) + "\n\nPlay Store - "
                + context.getString(R.string.downloadAndroidText) + " ";
        msg += getStoreUrl(context);

        if (!isGooglePlayBuild()) {
            msg += "\n\n Play Store - " + context.getString(R.string.downloadAndroidText) + " "
                    + "https://play.google.com/store/apps/details?id=" + getAppPackage() + buildReferrerParams("recommend");
        }

        shareText(context, msg, context.getString(R.string.share),
                context.getString(R.string.app_recommendation));
    }

    // Device and version lines for reports; each starts with a newline so it can be appended
    // directly.
    public static String getDeviceInfo(Context context) {
        final SharedPreferences prefs = getAppPreferences(context);

        String report =
                "\nOSVersion=" + Build.VERSION.SDK_INT
                        + "\nBrand=" + Build.BRAND
                        + "\nModel=" + Build.MODEL
                        + "\nDevice=" + Build.DEVICE
                        + "\nManufacturer=" + Build.MANUFACTURER
                        + "\nCurrent Version=" + getVersionName(context) + " (" + getVersionCode(context) + ")"
                        + "\nUpdate date=" + getUpdateDate(prefs)
                        + "\nPrevious Version=" + getPreviousVersion(prefs)
                        + "\nInitial Version=" + getInitialVersion(prefs);

        return report;
    }

    // Time of the next pre-alarm after now in the user's time format, without a date.
    public static String formatCurrentTime(WakeupAlarm wakeupSettings, AppSettings appSettings) {
        final SimpleDateFormat format = new SimpleDateFormat(appSettings.getTimeFormat());

        return format.format(wakeupSettings.getPreAlarmMillis(System.currentTimeMillis()));
    }

    // Done button: stores the flag only when the dialog had no Ignore button, then calls
    // onDismiss.
    private static void onDialogPrefClick(boolean addNeverAgain, SharedPreferences prefs, String pref, AdEventListener adEventListener, DialogInterface dialog, int which) {
        if (!addNeverAgain) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(pref, true);
            editor.apply();
        }
        adEventListener.onDismiss();
    }

    // Removes the entry whose value equals valuesFilter from both arrays. The value must be
    // present, since indexOf gives -1 otherwise and remove then throws.
    public static void removeListEntry(ListPreference listPreference, String valuesFilter) {
        // remove from the list
        ArrayList<String> entriesList = toStringList(listPreference.getEntries());
        ArrayList<String> valuesList = toStringList(listPreference.getEntryValues());

        final int index = valuesList.indexOf(valuesFilter);
        entriesList.remove(index);
        valuesList.remove(index);

        // convert to array
        CharSequence[] entries = entriesList.toArray(new CharSequence[entriesList.size()]);
        CharSequence[] entryValues = valuesList.toArray(new CharSequence[valuesList.size()]);

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
    }

    // Keeps the preference only in test mode outside Play builds, where a tap opens a spreadsheet.
    // Otherwise it is removed from preferenceScreen, which must be its direct parent for the
    // removal to work; isTestMode returns false here, so this build removes it.
    public static void setupOptionalPreference(PreferenceFragment pf, final Context context, final String prefName, PreferenceGroup preferenceScreen) {

        if (isTestMode() && !isGooglePlayBuild()) {
            final Preference preference = pf.findPreference(prefName);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    openSpreadsheet(context);
                    return true;
                }
            });

        } else {
            // otherwise remove the preference
            preferenceScreen.removePreference(pf.findPreference(prefName));
        }
    }

    // Moves a playlist to its next sound and saves the index, wrapping around: index 2 of 3 sounds
    // becomes 0. It advances only for a manual skip or a playlist whose id is free (playlist1),
    // and an empty playlist is left alone.
    public static void advancePlaylist(final Sound sound, final SharedPreferences prefs, final boolean skipAll, final boolean doManual) {
        // advance to next item
        final Sound mainSound = sound;
        if (mainSound instanceof Playlist) {
            final Playlist playList = (Playlist) mainSound;

            if (playList.sounds.size() > 0) {

                if (doManual
                        || !isPremiumSound(playList.playlistId, skipAll)) {

                    playList.currentIndex = (playList.currentIndex + 1) % playList.sounds.size();

                    final SharedPreferences.Editor editor = prefs.edit();
                    playList.saveToPreferences(editor);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The locked-boot broadcast can restore alarms once the settings are in device-protected
     * storage (see getPrefs), that is once the preferences have been set.
     */
    public static boolean isDirectBootEnabled(SharedPreferences prefs) {
        return isPreferenceSet(prefs);
    }

    // From Android N returns a device-protected storage context, whose files can be read before
    // the user unlocks after boot.
    public static Context getProtectedContext(Context context) {
        Context context2 = context;
        // For devices with at least N API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context2 = context.createDeviceProtectedStorageContext();
        }
        return context2;
    }

    // Formats time for the default zone (target2) and the alarm's zone (target). The short form
    // returns "target2 => target", adding the date to target for a time shift and to target2 for a
    // time change; the long form fills target_time_current_time. For a time change, target moves
    // by the target-zone offset minus the local offset, and the long form moves target2 by the
    // reverse difference taken now. Example: offsets of +9 h and +1 h move target by 8 h.
    public static String formatAlarmTime(Context context, AppSettings appSettings,
                                         WakeupAlarm wakeupSettings, long time, boolean shortFormat) {
        String format = appSettings.getTimeFormat();

        if (shortFormat) {
            if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) {
                format += " yyyy-MM-dd";
            }
        }

        final SimpleDateFormat sdf = new SimpleDateFormat(format);


        String longFormat = format;

        if (shortFormat) {
            if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
                longFormat += " yyyy-MM-dd";
            }
        }

        final SimpleDateFormat sdf2 = new SimpleDateFormat(longFormat);
        long timeChange = 0;

        if (!shortFormat) {
            if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
                timeChange = TimeZone.getDefault().getOffset(System.currentTimeMillis()) - wakeupSettings.getTimeZone().getOffset(wakeupSettings.getTargetTime());
            }
        }

        final String target2 = sdf2.format(time + timeChange);

        sdf.setTimeZone(wakeupSettings.getTimeZone());

        if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
            timeChange = wakeupSettings.getTimeZone().getOffset(wakeupSettings.getTargetTime()) - TimeZone.getDefault().getOffset(time);
        }

        final String target = sdf.format(time + timeChange);

        if (shortFormat) {
            return String.format("%s => %s", target2, target);
        } else {
            return String.format(context.getString(R.string.target_time_current_time), target, target2);
        }
    }

    // Ignore button: stores the flag permanently and calls onClose.
    private static void onDialogConfirm(SharedPreferences prefs, String key, AdEventListener adEventListener, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
        adEventListener.onClose();
    }

    // Same rule as removeListEntry, for a multi-select list.
    public static void removeMultiSelectEntry(MultiSelectListPreference listPreference, String valuesFilter) {
        // remove from the list
        ArrayList<String> entriesList = toStringList(listPreference.getEntries());
        ArrayList<String> valuesList = toStringList(listPreference.getEntryValues());

        final int index = valuesList.indexOf(valuesFilter);
        entriesList.remove(index);
        valuesList.remove(index);

        // convert to array
        CharSequence[] entries = entriesList.toArray(new CharSequence[entriesList.size()]);
        CharSequence[] entryValues = valuesList.toArray(new CharSequence[valuesList.size()]);

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
    }

    // Saves the bitmap as app-share.png in the cache folder, replacing the previous share, exposes
    // it through the FileProvider authority and opens a chooser with read permission granted. A
    // failed write is only printed.
    public static void shareBitmap(Context context, String text, Bitmap bitmap, String intentTitle, String title) {
        Intent share = new Intent();
        File file = new File(context.getCacheDir() + File.separator + "app-share.png");

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(share, intentTitle));
    }

    public static boolean clearProVersionFirstCheck(final Context context, final SharedPreferences prefs) {

        boolean release = prefs.getBoolean("ProVersionGoneFreeFirstCheck", true);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ProVersionGoneFreeFirstCheck", false);
        editor.apply();

        return false;
    }

    // Date of the last recorded version change as dd.MM.yyyy; recordVersionInfo also writes it on
    // the first run, and it is empty before that.
    public static String getUpdateDate(SharedPreferences prefs) {
        return prefs.getString("UpdateDate", "");
    }

    // Opens the full app's store page with the referrer query appended, preferring the store app
    // and falling back to the web page.
    public static void openAppPage(Context context) {
        openUrlWithReferrer(context, "market://details?id=com.example.gentlewakeup",
                "https://play.google.com/store/apps/details?id=com.example.gentlewakeup");
    }

    // For each feature unlocked in prefs whose id is not in discountedIds, locks it again and adds
    // its product title to the report. Each such feature needs matching product details. Returns
    // the report lines.
    public static String consumePurchases(SettingsState settingsstate, SharedPreferences prefs, ArrayList<LaunchOptions> launchItems, List<String> discountedIds, List<ProductDetails> productDetailsList) {
        String consumeProductsReport = "";

        for (LaunchOptions launchItem : launchItems) {
            // already unlocked status, consume
            if (settingsstate.appSettings.isFeatureUnlocked(launchItem.featureId, prefs)) {
                if (!settingsstate.appSettings.containsDiscountedId(discountedIds, launchItem.featureId)) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    settingsstate.appSettings.setFeatureUnlocked(launchItem.featureId, editor, false);
                    editor.apply();
                    consumeProductsReport += findPurchaseById(launchItem.featureId, productDetailsList).getTitle() + "\n";
                }
            }
        }

        return consumeProductsReport;
    }

    // Sends text as plain text, with the same text as EXTRA_TITLE and title as the subject,
    // through a chooser titled intentTitle.
    public static void shareText(Context context, String text, String intentTitle, String title) {
        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_TITLE, text);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.setType("text/plain");

        context.startActivity(Intent.createChooser(share, intentTitle));
    }

    // Offers the demo video until answered; with -2 minimum days shouldShowPromotion never applies
    // the afternoon rule, so the prompt appears whenever DneverRate is unset, and Later leaves it
    // unset. action runs after any answer, or at once when the prompt is not shown.
    public static void showVideoDemoPrompt(final Context context, final SharedPreferences prefs, final Action action) {
        if (!maybeShowPromotion(context,
                prefs, -2.0, R.drawable.video, context.getString(R.string.video_demonstration),
                context.getString(R.string.ask_video_demonstration), context.getString(R.string.yes),
                "DfirstStart", "DneverRate", new IntCallback() {
                    @Override
                    public void onValue(int value) {
                        logAnswerEvent(context, "video", value);
                        if (value == DialogInterface.BUTTON_POSITIVE) {
                            initAnalytics(context);
                        }
                        action.run();
                    }
                })) {
            action.run();
        }
    }

    // Draws the view at its current laid-out size into a new bitmap, so the view must have been
    // laid out; a view of size 0 makes createBitmap throw.
    public static Bitmap captureView(View view) {
        view.invalidate();

        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    // Appends the referrer query to url and opens it. On failure it tries urlGooglePlay, and only
    // when both fail it logs both errors and shows a dialog.
    public static void openUrlWithReferrer(Context context, String url, String urlGooglePlay) {
        final String reference = ReferrerReceiver.buildReferrerQuery(context);
        String strField = null;
        try {
            strField = url;
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(strField + reference)));
        } catch (Exception e) {
            try {
                strField = urlGooglePlay;
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(strField + reference)));
            } catch (Exception e2) {
                AppLog.logger.logException(e);
                AppLog.logger.logException(e2);
                showMessageDialog(String.format(context.getString(R.string.could_not_load_website), url + reference), context);
            }
        }
    }

    // Drops everything up to the first dot and turns the remaining dots into underscores:
    // "com.app.feature" becomes "app_feature", and a key without a dot stays unchanged.
    public static String toKeyName(final String keyIn) {
        String key = keyIn;

        int idx = key.indexOf('.');

        if (idx >= 0) {
            key = key.substring(idx + 1);
        }

        idx = key.indexOf('.');
        key = key.replace('.', '_');

        return key;
    }

    // Previews one countdown from a result on the WakeupShow screen. A clone loses its last-period
    // and anniversary repeat flags and is shown alone with mode defaultRepeat, so the original
    // countdown is not changed.
    public static void showPremiumDialog(SettingsHostActivity activity, int requestCode, SettingsState settings, CountdownResult countdownResult) {
        final CountdownDataList countdownsList = new CountdownDataList();
        Countdown clone = countdownResult.countdown.clone();
        clone.clearRepeatFlag(Countdown.LAST_MONTH);
        clone.clearRepeatFlag(Countdown.LAST_4_WEEKS);
        clone.clearRepeatFlag(Countdown.LAST_3_WEEKS);
        clone.clearRepeatFlag(Countdown.LAST_2_WEEKS);
        clone.clearRepeatFlag(Countdown.LAST_WEEK);
        clone.clearRepeatFlag(Countdown.LAST_10_DAYS);
        clone.clearRepeatFlag(Countdown.ANNIVERSARIES);
        countdownsList.entries.add(clone);
        final AppSettings appSettings = settings.appSettings;
        ForecastSettings forecastSettings = buildAlarmSettings(false, false, 0, false, appSettings.regionSettings.forecastResolution, false, false, 0, false, "", 0, true, 0, appSettings.infoAlpha, defaultRepeat, "", countdownsList, false, 0, false);
        startWakeupShow(activity, requestCode, appSettings, forecastSettings);
    }

    // Asks once for agreement to the video disclaimer and stores youtubeAgree on Accept. callback
    // gets true on Accept or when the user already agreed, and false on Cancel; closing the dialog
    // by tapping outside reports nothing.
    public static void showYoutubeDisclaimer(final SharedPreferences prefs, final Context context, final BooleanCallback callback) {

        if (!prefs.getBoolean("youtubeAgree", false)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle(R.string.disclaimer);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.youtube_disclaimer)
                    .setCancelable(true)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("youtubeAgree", true);
                            editor.apply();

                            if (callback != null) {
                                callback.onValue(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if (callback != null) {
                                callback.onValue(false);
                            }
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        } else {
            callback.onValue(true);
        }
    }

    // Looks up a drawable by name, first in the app and then in the module package.
    public static int getResourceId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    // Returns all, weekend or workdays when the selection matches one of those exactly, and
    // otherwise the selected days from Monday on, comma-joined.
    public static String getRepeatDaysLabel(Context context, WakeupAlarm alarmSettings) {
        String result = "";
        if(alarmSettings.isEveryDay())
            result = context.getString(R.string.all);
        else if(alarmSettings.isWeekendOnly())
            result = context.getString(R.string.Weekend);
        else if(alarmSettings.isWeekdaysOnly())
            result = context.getString(R.string.Workdays);
        else {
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

    // Finds the direct parent anywhere below the screen and removes the preference there, because
    // removePreference only looks at a group's direct children; throws when the preference is not
    // on the screen.
    public static void removePreference(PreferenceFragment preferenceFragment, Preference preference) {
        PreferenceGroup parent = findParentGroup(preferenceFragment.getPreferenceScreen(), preference);
        if(parent == null)
            throw new RuntimeException("Couldn't find preference");
        parent.removePreference(preference);
    }

    // Non-cancelable dialog pointing to the full app's store page through openAppPage; No just
    // closes it.
    public static void showGetFullAppDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.get_full_app);
        builder.setMessage(text);
        builder.setIcon(R.drawable.gentle_wakeup);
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

    // Whole hours print as "2 h", hours with minutes with one decimal ("1.5 h" for 90) and less
    // than an hour as "45 min". The decimal uses the default locale, so some locales show a comma.
    public static String formatDuration(int bonusMinutes) {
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

    // Builds the activity list of a workout category. Favorites come from the settings. A target
    // category collects, from each category array except the first entry and the special
    // categories, activities with only that target first and then those with more targets. Other
    // categories read their own array, or the chosen sub-category's for the 28-day one; locked
    // 28-day entries take labels from workout_28_daysEntries, and my-activities entries from the
    // entry whose value starts with "name|".
    public static ArrayList<WorkoutEntry> getWorkoutActivities(Context context, String category, String categoryLabel, AppSettings appSettings) {
        ArrayList<WorkoutEntry> workoutEntries;
        String[] activities;
        String[] myActivities = context.getResources().getStringArray(R.array.workout_my_activitiesValues);
        if(category.equals("workout_favorites")) {
            workoutEntries = appSettings.workoutSettings.favorites;
        }
        else if(category.startsWith("workout_target_")) {
            workoutEntries = new ArrayList<>();
            // The digit right after "workout_target_" (index 15) picks the target group, so
            // "workout_target_3" gives 3 and only one digit is read.
            int target = Integer.parseInt(String.valueOf(category.charAt(15)));
            String[] categories = context.getResources().getStringArray(R.array.workoutCategoryValues);
            String[] categoryLabels = context.getResources().getStringArray(R.array.workoutCategoryEntries);
            for(int i=1; i<categories.length; i++) {
                String cat = categories[i].toString();
                if(cat.equals("workout_favorites") || cat.equals("workout_28_days") || cat.equals("workout_my_activities") || cat.startsWith("workout_target_"))
                    continue;
                int id = context.getResources().getIdentifier(cat + "Values", "array", context.getPackageName());
                activities = context.getResources().getStringArray(id);
                for(int j=0; j<activities.length; j++) {
                    String act = activities[j].toString();
                    // add entries with exactly one target first
                    WorkoutEntry workoutEntry = new WorkoutEntry(act, cat, categoryLabels[i].toString(), j);
                    if(workoutEntry.targetGroups[target]) {
                        if(workoutEntry.countTargets() == 1)
                          workoutEntries.add(workoutEntry);
                    }
                }
                for(int j=0; j<activities.length; j++) {
                    String act = activities[j].toString();
                    WorkoutEntry workoutEntry = new WorkoutEntry(act, cat, categoryLabels[i].toString(), j);
                    if(workoutEntry.targetGroups[target])
                        if(workoutEntry.countTargets() > 1)
                            workoutEntries.add(workoutEntry);
                }
            }
        }
        else {
            String arrayCategory = category;
            if(isWorkout28DaysAvailable(category, appSettings))
                arrayCategory = appSettings.workoutSettings.workout28DaysCategory;
            int id = context.getResources().getIdentifier(arrayCategory + "Values", "array", context.getPackageName());
            activities = context.getResources().getStringArray(id);
            workoutEntries = new ArrayList<>(activities.length);
            String[] labels = context.getResources().getStringArray(R.array.workout_28_daysEntries);
            for (int i = 0; i < activities.length; i++) {
                String act = activities[i].toString();
                WorkoutEntry workoutEntry = new WorkoutEntry(act, category, categoryLabel, i);
                if(isWorkout28DaysLocked(category, appSettings))
                    workoutEntry.displayName = labels[i].toString();
                else if(category.equals("workout_my_activities")) {
                    String key = "" + workoutEntry.name + "|";
                    for(int j=0; j<myActivities.length; j++) {
                        if (myActivities[j].startsWith(key)) {
                            workoutEntry.displayName = context.getResources().getStringArray(R.array.workout_my_activitiesEntries)[j];
                            break;
                        }
                    }
                }
                workoutEntries.add(workoutEntry);
            }
        }
        return workoutEntries;
    }

    // Picks the store domain ending from the default locale's country (de, in, co.uk, ca, com.au,
    // otherwise com) and opens the skill page there.
    public static void openAmazonSkillsStore(Context context) {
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

    // Clears the premium item's title once the feature is available; otherwise shows the trial
    // offer with getDefaultRepeatCount, which is 3.
    public static void updatePremiumTitle(SettingsFragment pref, Context context, SettingsState settingsState) {
        Preference premium = pref.findPreference("premium");
        if(settingsState.appSettings.isAvailable(settingsState.inAppInfo.featureId, getAppPreferences(context)))
            premium.setTitle("");
        else
            premium.setTitle(String.format(context.getString(R.string.premium_try_free), getDefaultRepeatCount()));
    }

    // Recomputes which alarm comes next and schedules it; nothing happens unless compare or
    // scheduleNext is set. It cancels the snooze and main alarms, turns off a one-time or expired
    // alarm after it fired, finds the next alarm and either schedules it or clears the state. A
    // power nap that is active, not over and earlier than the next alarm is kept instead. The
    // state and the list are saved in one apply, and widgets are refreshed except for the power
    // nap.
    public static void updateAlarmSchedule(Context context, boolean compare, boolean scheduleNext, AlarmManagement alarm, AppSettings appSettings, AlarmState alarmState, boolean quiet, boolean hideNotification) {
        // With scheduleNext and OS notifications on, a missed-alarm notice is posted first.
        if (scheduleNext && appSettings.osNotification)
            notifyMissedAlarm(context, appSettings, alarmState);
        if (compare || scheduleNext) {
            SharedPreferences.Editor editor = getAppPreferences(context).edit();
            unscheduleSnoozeAlarm(context, alarm);
            alarm.cancelMainAlarm(context);
            // if scheduleNext is true then first deactivate expired single time alarms
            if (scheduleNext && alarmState.alarm != null) {
                if (alarmState.alarm.isRepeatNone())
                    alarmState.alarm.alarmActive = false;
                alarmState.alarm.deactivateIfExpired();
            }
            if (scheduleNext)
                appSettings.resetShiftMinutes(editor);
            alarmState.rescheduleRequested = false;

            long nextLaunch = System.currentTimeMillis();
            // The search starts at the later of now and skipTimeStamp; newAlarmIndex below is
            // found from now, to compare with it.
            long nextStartTime = max(nextLaunch, appSettings.skipTimeStamp);

            log.log("", "getNextActiveAlarmIndex from: " + nextStartTime + " now: " + nextLaunch + " skipTimeStamp: " + appSettings.skipTimeStamp);
            int oldAlarmIndex = alarmState.alarmIndex;
            alarmState.alarmIndex = alarm.findNextAlarm(nextStartTime, scheduleNext, -1, 0);
            int newAlarmIndex = alarm.findNextAlarm(nextLaunch, scheduleNext, -1, 0);
            WakeupAlarm newAlarmSettings = null;
            if(newAlarmIndex >= 0)
                newAlarmSettings = alarm.alarmSettings.get(newAlarmIndex);
            // The skip time and manual shift are dropped when no alarm remains, when another alarm
            // now comes first and its pre-alarm start lies before skipTimeStamp, or when the same
            // alarm's start time changed; the search then runs again from the reset time.
            if(hideNotification && (alarmState.alarmIndex < 0
                    || newAlarmIndex != oldAlarmIndex && alarmState.alarm != null && newAlarmSettings.getSnoozedMillis(nextLaunch, 0) - 1000*60*newAlarmSettings.getMaxMinutes() < appSettings.skipTimeStamp
                    || newAlarmIndex == oldAlarmIndex && alarmState.alarm != null && newAlarmSettings.getSnoozedMillis(nextStartTime, appSettings.shiftMinutes) != alarmState.wakeUpStartTime)) {
                appSettings.resetSkipTimeStamp(editor);
                appSettings.resetShiftMinutes(editor);

                log.log("", "start time changed, resetting shiftMinutes and skipTimeChange");
                // recalculate, skipTimeStamp or shift time could have changed
                nextStartTime = max(nextLaunch, appSettings.skipTimeStamp);
                alarmState.alarmIndex = alarm.findNextAlarm(nextStartTime, scheduleNext, -1, 0);
            }

            boolean updateWidgets = true;
            WakeupAlarm loadedAlarm = appSettings.alarmSettings;
            if(!loadedAlarm.alarmActive || nextLaunch >= alarmState.wakeUpTime + TimeUnit.MINUTES.toMillis(loadedAlarm.maxWakeUpMinutes)
                    || alarmState.alarmIndex >= 0 && alarmState.wakeUpStartTime >= alarm.alarmSettings.get(alarmState.alarmIndex).getSnoozedMillis(nextStartTime, 0)
                    ) {
                if (alarmState.alarmIndex >= 0) {
                    log.log("", "schedule alarm");
                    alarmState.alarm = alarm.alarmSettings.get(alarmState.alarmIndex);
                    alarmState.alarm.saveToPreferences(editor, "_0");
                    log.log("", "wakeUpStartTime before next: " + alarmState.wakeUpStartTime + " wakeUpTime: " + alarmState.wakeUpTime + " wakeUpStartTime: " + alarmState.alarm.getMaxMinutes());

                    // wakeUpStartTime is the next occurrence with shiftMinutes, and wakeUpTime
                    // lies getMaxMinutes minutes before it.
                    alarmState.wakeUpStartTime = alarmState.alarm.getSnoozedMillis(nextStartTime, appSettings.shiftMinutes);
                    alarmState.wakeUpTime = alarmState.wakeUpStartTime - TimeUnit.MINUTES.toMillis(alarmState.alarm.getMaxMinutes());
                    log.log("", "getNextStartTime from: " + nextStartTime + " wakeUpStartTime: " + alarmState.wakeUpStartTime + " wakeUpTime: " + alarmState.wakeUpTime);

                    alarm.scheduleNext(context, nextLaunch, alarmState.alarm, appSettings.osNotification && !quiet, appSettings, alarmState);
                    alarmState.powerNapAlarm = false;
                } else {
                    // no more alarms for today, clean up
                    alarmState.alarm = null;
                    log.log("", "setting alarmSettings to null");
                    alarmState.wakeUpStartTime = 0;
                    alarmState.wakeUpTime = 0;
                    if (appSettings.osNotification) {
                        cancelAlarmNotification(context);
                    }
                    alarmState.powerNapAlarm = false;
                }
            }
            else {
                updateWidgets = false;
                log.log("", "schedule powernap alarm");
                alarmState.alarm = appSettings.alarmSettings;
                alarmState.alarmIndex = -1;
                alarmState.powerNapAlarm = true;
                // The power nap keeps its saved start time with index -1, and widgets are not
                // refreshed for it.
                alarm.setAlarm(context, 0, alarmState.wakeUpStartTime);
            }
            saveAlarmSettings(alarmState, editor);
            alarm.save(editor);
            editor.apply();

            if(updateWidgets)
                notifyWidgets(context);
        }
    }

    // From Android M, while the app is still under battery optimisation and the settings screen
    // neither failed nor was ignored, asks the user to exempt the app and counts each showing.
    // From the third showing on it adds a note and an Ignore button that stops further asking. OK
    // opens the optimisation list, or shows a message and remembers the failure when no such
    // screen exists; callback gets true after an answer and false when nothing was shown.
    public static void showBatteryOptimizationDialog(final Context context, final BooleanCallback callback) {
        final SharedPreferences prefs = getAppPreferences(context);
        int timesAsked = prefs.getInt("batteryOptMenuAsked", 0);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(context.getPackageName())
                && !prefs.getBoolean("batteryOptMenuFailed", false) && !prefs.getBoolean("batteryOptMenuIgnored", false) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.accessRequired);
            String message = context.getString(R.string.disable_energy_optimization);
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

    // Copies the category list through removeEntryValue with "soundPlaylist" and "soundAll".
    public static EntryValues createSoundOptions(CharSequence[] entries, CharSequence[] entryValues) {
        EntryValues result = new EntryValues(entries, entryValues);
        removeEntryValue(result, "soundPlaylist");
        removeEntryValue(result, "soundAll");
        return result;
    }

    // Shows a tip once per key, unless tips were turned off or the install predates version 436.
    // OK marks this tip as seen, No more tips turns all tips off, and callback runs in every case,
    // at once when skipped.
    public static void showTipDialog(Context context, String key, String title, String msg, Action callback) {
        final SharedPreferences prefs = getAppPreferences(context);
        if(prefs.getBoolean("noMoreTips", false) || prefs.getBoolean(key, false) || isPreferenceSet(prefs) && getInitialVersion(prefs) < 436) {
            callback.run();
            return;
        }
        final Action action = callback;
        final String k = key;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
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

    // Checks a shared countdown link and copies its values into countdown. The link needs a
    // checksum equal to crcOfQueryParams, a version not above 1 and a style whose layout exists;
    // otherwise a dialog explains, offering the module download or an app update, and false is
    // returned. Each present key then overwrites its field, "ft" setting date and time together,
    // and a non-zero layerId clears the weeks unit.
    public static boolean parseCountdownLink(Context context, int layerId, Countdown countdown, Uri link, boolean lockRepeat) {
        boolean valid = false;
        if(link.getQueryParameter("c") != null) {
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
            if(version > 1) {
                showUpdateDialog(context, R.string.old_version, R.string.old_link_desc);
                return false;
            }
        }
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
            if(layerId != 0)
                countdown.clearUnitFlag(Countdown.WEEKS);
        }
        if(link.getQueryParameter("me") != null) {
            countdown.memorialFlags = Integer.valueOf(link.getQueryParameter("me"));
        }
        if(lockRepeat) {
            showMessageDialog(context.getString(R.string.countdown_configured_by_link), context);
        }
        return true;
    }

    // Builds a mailto URI whose body holds the stack trace, the subject text and the debug report;
    // country is passed on as the mail subject and subject becomes a line in the body.
    static String buildErrorReport(Context context, Exception ex, String country, String subject, AlarmManagement alarm, AppSettings appSettings) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String message = "\n\n" + subject + "\n\n" + writer.toString() + "\n\n" + buildDebugInfo(context, alarm, appSettings);
        return buildMailtoUri(context, ex, country, message);
    }

    // When the overlay permission is missing (see needsOverlayPermission), explains it and opens
    // the app's overlay permission screen on OK. callback gets true after OK and false when no
    // dialog was needed; applyAlarmSettings passes that on as draw_critical_state.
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

    // Countdown show mode in which renderCountdown fills the unit views; buildWidgetModel and
    // createPlan pass it as mode.
    public static int lastPageIndex;

    // Rebuilds both arrays without the entries whose name equals value; the match is on names, not
    // on values.
    public static void removeEntryValue(EntryValues e, String value)
    {
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        int num = e.values.length;
        for (int i = 0 ; i < num ; ++i)
        {
            String n = e.names[i].toString();
            if (!n.equals(value))
            {
                values.add(e.values[i].toString());
                names.add(n);
            }
        }
        e.values = values.toArray(new CharSequence[values.size()]);
        e.names = names.toArray(new CharSequence[names.size()]);
    }


    // Number prompt. The keyboard allows decimals with isFloat and a minus sign with withSign. OK
    // is disabled while the field is empty, input that does not parse, such as "-" alone, reports
    // 0, and Cancel reports nothing.
    public static void showNumberInputDialog(final Context context, String title, String value, boolean withSign, boolean isFloat, final FloatCallback callback)
    {
        final EditText input;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setMessage(title);

        // layout holding the input
        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);

        // create input element
        input = new EditText(context);
        int anyNumber = InputType.TYPE_CLASS_NUMBER;
        int floatNumber = InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL;

        int type = isFloat ? floatNumber : anyNumber;
        if (withSign) type = type | InputType.TYPE_NUMBER_FLAG_SIGNED;
        input.setInputType(type);
        input.setText(value);
        input.setSelectAllOnFocus(true);

        parent.addView(input);

        // build alert dialog
        alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                float val = 0;
                try {
                    val = Float.parseFloat(input.getText().toString());
                }
                catch (NumberFormatException e) {}
                callback.onValue(val);
            }
        });

        alert.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

        alert.setView(parent);

        final AlertDialog dialog = alert.create();


        // Enable button if not empty
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length()>0 && input.length()>0);
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // show
        dialog.show();
        // enable ok button only if there is input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.length()>0);
    }

    // Float version of stepTowards: moveTowards(0.2f, 1f, 0.5f) gives 0.7, and moveTowards(0.9f,
    // 1f, 0.5f) stops at 1.
    public static float moveTowards(float from, float to, float delta)
    {
        if (from < to)
            return Math.min(from + delta, to);
        return Math.max(from - delta, to);
    }


    // Joins subject and body into a mailto string, with the stack trace text first and
    // additionalText after it.
    static String buildMailtoUri(Context context, Exception error, String subject, String additionalText)
    {
        return "mailto:support@app.example?subject="+ subject +"&body="+ AppLog.getStackTraceText(error) + additionalText;
    }

    // When brightness control is on but the app may not write system settings, explains why and,
    // on OK, hands an ACTION_MANAGE_WRITE_SETTINGS intent for this package to resultCallback with
    // true. Otherwise it reports false and null at once. The caller launches the intent (see
    // finishPermissionSetup).
    public static void requestWriteSettingsAccess(final Context context,  AlarmManagement alarmManagement, AppSettings appSettings, final ResultCallback resultCallback)
    {
        if (appSettings.lightUseBrightness && !BrightnessController.checkWriteSettings(context))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle(R.string.accessRequired);

            alertDialogBuilder
                    .setMessage(R.string.systemAccessDesc)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            String packageName =  context.getPackageName();
                            Uri packageUri = Uri.fromParts("package", packageName, null);

                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
                            resultCallback.onResult(true, intent);
                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        else
        {
           resultCallback.onResult(false, null);
        }
    }


    // Asks for a city name: OK searches through CitySearchClickListener, Detect asks gpsDetector
    // for the current position, and Cancel closes. Results arrive in citySelectionCallback.
    public static void showCityInputDialog(final Context context, final Activity settingsActivity, final SettingsFragment fragment, final app.theme.ThemeSettings themeSettings, final FilePicker gpsDetector,  final ErrorInfo errorInfo, final CitySelectionCallback citySelectionCallback)
    {
        // set up input
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(R.string.enter_city)
                .setView(input)

                .setPositiveButton(R.string.ok,
                        new CitySearchClickListener(context,input,fragment,citySelectionCallback)
                )

                .setNeutralButton(R.string.detect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gpsDetector.detect(citySelectionCallback, settingsActivity, context, themeSettings, errorInfo, true, false);
                    }
                })


                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    // Draws one countdown into a bitmap. A style whose layout is missing gives a yellow 320x325
    // "update" picture and, for a widget, marks updateRequired. Otherwise the layout is inflated;
    // in modes lastPageIndex and defaultRepeat its views are filled, as one value in a single unit
    // or as several unit fields, and target learns when to refresh. The view is then measured
    // without limits and drawn; null comes back when inflating fails or memory runs out.
    public static Bitmap renderCountdown(Context context, Calendar calendar, Countdown countdown, int appWidgetId, boolean secondsAllowed, int mode, FrameCallback target)
    {
        Countdown shownCountdown = countdown;
        long now = calendar.getTimeInMillis();
        long targetTime = countdown.getNextOccurrence(calendar).getTimeInMillis();
        boolean passed;
        if (targetTime < now)
            passed = true;
        else
            passed = false;
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Log.d("", "now: " + format.format(Long.valueOf(now)) + " for app id:" + appWidgetId);
        Log.d("", "later: " + format.format(Long.valueOf(targetTime)) + " for app id:" + appWidgetId);
        if (getLayoutId(context, countdown.style) == 0)
        {
            if (appWidgetId != 0)
                setUpdateRequired(context, true);
            // placeholder image asking for an update
            Bitmap bitmap = Bitmap.createBitmap(320, 325, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.YELLOW);
            canvas.drawRect(0.0F, 0.0F, canvas.getWidth() - 1, canvas.getHeight() - 1, paint);
            paint.setColor(Color.RED);
            paint.setTextSize(80.0F);
            int x = canvas.getWidth() / 2;
            int y = (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2.0F);
            canvas.drawText(context.getString(R.string.update), x, y, paint);
            return bitmap;
        }
        Context appContext = context.getApplicationContext();
        View view;
        try {
            view = LayoutInflater.from(appContext).inflate(getLayoutId(appContext, countdown.style), null);
        }
        catch (OutOfMemoryError e) {
            Log.d("", "OutOfMemoryError");
            return null;
        }
        catch (Exception e) {
            AppLog.tracker.logEvent("error", "renderCountdown: " + countdown.style);
            return null;
        }
        if (mode == lastPageIndex || mode == defaultRepeat)
        {
            if (view.findViewById(R.id.countdownSingleValue) != null)
            {
                long value;
                long refreshMillis;
                String unitLong;
                // 0: look for a smaller unit
                int unitFound;
                String unitShort;
                // With autoUnit the search starts at years and moves to the next smaller unit
                // while the value is too small: 0 or 1 for a future target, 0 for a passed one.
                // Example: 3 days ahead gives 0 years, 0 months and 0 weeks, then 3 days, so days
                // are shown. Without autoUnit only the block matching singleUnit runs.
                if (!countdown.autoUnit && countdown.singleUnit.equals("years") || countdown.autoUnit)
                {
                    countdown.setOnlyUnit(Countdown.YEARS);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    value = parts.years;
                    refreshMillis = parts.nextUpdateMillis;
                    unitLong = context.getString(R.string.years);
                    if (countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L))
                        unitFound = 0;
                    else
                        unitFound = 1;
                    unitShort = "Y";
                }
                else
                {
                    refreshMillis = 0L;
                    unitLong = "";
                    unitShort = "";
                    unitFound = 0;
                    value = 0L;
                }
                if (!countdown.autoUnit && countdown.singleUnit.equals("months") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setOnlyUnit(Countdown.MONTHS);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    value = parts.months;
                    refreshMillis = parts.nextUpdateMillis;
                    unitLong = context.getString(R.string.months);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "M";
                }
                if (!countdown.autoUnit && countdown.singleUnit.equals("weeks") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setOnlyUnit(Countdown.WEEKS);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    refreshMillis = parts.nextUpdateMillis;
                    value = parts.weeks;
                    unitLong = context.getString(R.string.weeks);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "W";
                }
                if (!countdown.autoUnit && countdown.singleUnit.equals("days") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setOnlyUnit(Countdown.DAYS);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    refreshMillis = parts.nextUpdateMillis;
                    value = parts.days;
                    unitLong = context.getString(R.string.days);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "D";
                }
                if (!countdown.autoUnit && countdown.singleUnit.equals("hours") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setOnlyUnit(Countdown.HOURS);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    value = parts.hours;
                    refreshMillis = parts.nextUpdateMillis;
                    unitLong = context.getString(R.string.hours);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "h";
                }
                if (!countdown.autoUnit && countdown.singleUnit.equals("minutes") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setOnlyUnit(Countdown.MINUTES);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    value = parts.minutes;
                    refreshMillis = parts.nextUpdateMillis;
                    unitLong = context.getString(R.string.minutes);
                    boolean auto = countdown.autoUnit;
                    unitShort = "m";
                    // Minutes fall through to seconds only when secondsAllowed; otherwise minutes
                    // are shown even at 0 or 1.
                    unitFound = auto && (passed || value <= 1L) && (!passed || value <= 0L) && (!auto || secondsAllowed) ? 0 : 1;
                }
                if (!countdown.autoUnit && countdown.singleUnit.equals("seconds") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setOnlyUnit(Countdown.SECONDS);
                    ElapsedParts parts = countdown.computeElapsed(calendar);
                    value = parts.seconds;
                    refreshMillis = parts.nextUpdateMillis;
                    unitLong = context.getString(R.string.seconds);
                    unitShort = "s";
                }
                setViewText(view, R.id.countdownSingleValue, String.valueOf(value), target);
                setViewText(view, R.id.countdownSingleUnitLong, String.valueOf(unitLong), target);
                setViewVisible(view, R.id.countdownSingleUnitLong, countdown.showUnits, target);
                setViewText(view, R.id.countdownSingleUnitShort, unitShort, target);
                setViewVisible(view, R.id.countdownSingleUnitShort, countdown.showUnits, target);
                target.onTimestamp(refreshMillis);
            }
            else
            {
                // A positive level from countMatches decides, through testFlag, which units a
                // clone shows: years, or years, months and days, or months, weeks or days. The
                // original countdown keeps its own units.
                int level = countdown.countMatches(calendar);
                if (level > 0)
                {
                    // reduce the shown units to fit the level
                    shownCountdown = countdown.clone();
                    if (shownCountdown.testFlag(Countdown.YEARLY, level))
                    {
                        shownCountdown.clearUnits();
                        shownCountdown.addUnitFlag(Countdown.YEARS);
                    }
                    else if (shownCountdown.testFlag(Countdown.FUNNY_YEAR_MONTH_DAY_NUMBERS, level))
                    {
                        shownCountdown.clearUnits();
                        shownCountdown.addUnitFlag(Countdown.DAYS);
                        shownCountdown.addUnitFlag(Countdown.MONTHS);
                        shownCountdown.addUnitFlag(Countdown.YEARS);
                    }
                    else if (!shownCountdown.testFlag(Countdown.MONTHLY, level) && !shownCountdown.testFlag(Countdown.EVERY_25_MONTHS, level)
                            && !shownCountdown.testFlag(Countdown.EVERY_10_MONTHS, level) && !shownCountdown.testFlag(Countdown.EVERY_5_MONTHS, level)
                            && !shownCountdown.testFlag(Countdown.FUNNY_MONTH_NUMBERS, level))
                    {
                        if (!shownCountdown.testFlag(Countdown.WEEKLY, level) && !shownCountdown.testFlag(Countdown.EVERY_25_WEEKS, level)
                                && !shownCountdown.testFlag(Countdown.EVERY_10_WEEKS, level) && !shownCountdown.testFlag(Countdown.EVERY_5_WEEKS, level)
                                && !shownCountdown.testFlag(Countdown.FUNNY_WEEK_NUMBERS, level))
                        {
                            if (shownCountdown.testFlag(Countdown.EVERY_100_DAYS, level) || shownCountdown.testFlag(Countdown.EVERY_25_DAYS, level)
                                    || shownCountdown.testFlag(Countdown.EVERY_10_DAYS, level) || shownCountdown.testFlag(Countdown.EVERY_5_DAYS, level)
                                    || shownCountdown.testFlag(Countdown.FUNNY_DAY_NUMBERS, level))
                            {
                                shownCountdown.clearUnits();
                                shownCountdown.addUnitFlag(Countdown.DAYS);
                            }
                        }
                        else
                        {
                            shownCountdown.clearUnits();
                            shownCountdown.addUnitFlag(Countdown.WEEKS);
                        }
                    }
                    else
                    {
                        shownCountdown.clearUnits();
                        shownCountdown.addUnitFlag(Countdown.MONTHS);
                    }
                }
                ElapsedParts parts = shownCountdown.computeElapsed(calendar);
                boolean showYears = shownCountdown.hasUnitFlag(Countdown.YEARS);
                boolean showMonths = shownCountdown.hasUnitFlag(Countdown.MONTHS);
                boolean showWeeks = shownCountdown.hasUnitFlag(Countdown.WEEKS);
                boolean showDays = shownCountdown.hasUnitFlag(Countdown.DAYS);
                boolean showHours = shownCountdown.hasUnitFlag(Countdown.HOURS);
                boolean showMinutes = shownCountdown.hasUnitFlag(Countdown.MINUTES);
                boolean showSeconds = shownCountdown.hasUnitFlag(Countdown.SECONDS);
                // hide leading units that are zero
                if (!shownCountdown.showZeros && parts.years == 0L && shownCountdown.getSmallestUnit() != Countdown.YEARS)
                {
                    if (parts.months == 0L && shownCountdown.getSmallestUnit() != Countdown.MONTHS)
                    {
                        if (parts.weeks == 0L && shownCountdown.getSmallestUnit() != Countdown.WEEKS)
                        {
                            if (parts.days == 0L && shownCountdown.getSmallestUnit() != Countdown.DAYS)
                            {
                                if (parts.hours == 0L && shownCountdown.getSmallestUnit() != Countdown.HOURS)
                                {
                                    if (parts.minutes == 0L && shownCountdown.getSmallestUnit() != Countdown.MINUTES)
                                    {
                                        if (parts.seconds == 0L && shownCountdown.getSmallestUnit() != Countdown.SECONDS)
                                        {
                                            showSeconds = false;
                                        }
                                        showMinutes = false;
                                    }
                                    showDays = false;
                                    showHours = false;
                                }
                                else
                                {
                                    showDays = false;
                                }
                            }
                            showWeeks = false;
                            showYears = false;
                            showMonths = false;
                        }
                        else
                        {
                            showYears = false;
                            showMonths = false;
                        }
                    }
                    else
                    {
                        showYears = false;
                    }
                }
                // The arrow appears for a passed countdown with arrowUp or a pending one with
                // arrowDown, matching trendArrows.
                boolean showArrow = passed && shownCountdown.arrowUp || !passed && shownCountdown.arrowDown;
                setViewVisible(view, R.id.years, showYears, target);
                setViewVisible(view, R.id.yearsUnit, showYears && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.months, showMonths, target);
                setViewVisible(view, R.id.monthsUnit, showMonths && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.weeks, showWeeks, target);
                setViewVisible(view, R.id.weeksUnit, showWeeks && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.days, showDays, target);
                setViewVisible(view, R.id.daysUnit, showDays && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.hours, showHours, target);
                setViewVisible(view, R.id.hoursUnit, showHours && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.minutes, showMinutes, target);
                setViewVisible(view, R.id.minutesUnit, showMinutes && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.seconds, showSeconds, target);
                setViewVisible(view, R.id.secondsUnit, showSeconds && shownCountdown.showUnits, target);
                setViewVisible(view, R.id.countdownArrow, showArrow, target);
                setViewNumber(view, R.id.seconds, showSeconds, parts.seconds, target);
                setViewNumber(view, R.id.minutes, showMinutes, parts.minutes, target);
                setViewNumber(view, R.id.hours, showHours, parts.hours, target);
                setViewNumber(view, R.id.days, showDays, parts.days, target);
                setViewNumber(view, R.id.weeks, showWeeks, parts.weeks, target);
                setViewNumber(view, R.id.months, showMonths, parts.months, target);
                setViewNumber(view, R.id.years, showYears, parts.years, target);
                target.onTimestamp(parts.nextUpdateMillis);
            }
            setViewText(view, R.id.countdownArrow, trendArrows(shownCountdown, passed), target);
            if (!debugMode)
                setViewText(view, R.id.countdownText, shownCountdown.text, target);
            setViewText(view, R.id.countdownTargetLong, shownCountdown.formatTimeAndDate(context, calendar, false), target);
            setViewVisible(view, R.id.countdownTargetLong, shownCountdown.showDate, target);
            setViewText(view, R.id.countdownTargetShort, shownCountdown.formatTimeAndDate(context, calendar, true), target);
            setViewVisible(view, R.id.countdownTargetShort, shownCountdown.showDate, target);
        }
        // A spec of size 0 and mode 0 is UNSPECIFIED, so the layout takes its natural size.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        view.measure(measureSpec, measureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        catch (OutOfMemoryError e) {
            if (canWriteSystemSettings() && canWriteSystemSettings())
                showErrorDialog(context, new Exception("OutOfMemoryError"),
                        "w:" + view.getMeasuredWidth() + " h:" + view.getMeasuredHeight() + " tm:"
                        + Runtime.getRuntime().totalMemory() + " fm: " + Runtime.getRuntime().freeMemory(), true);
        }
        return bitmap;
    }


    // Scales a value designed for a 700-pixel short screen side: 100 on a screen 1080 pixels wide
    // gives 108000 / 700 = 154.
    public static int scaleForScreen(int value, DisplayMetrics metrics)
    {
        return (int)((value * Math.min(metrics.widthPixels, metrics.heightPixels)) / 700);
    }

    public static void showMessageDialog(String message, Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // setupPremiumPreference with isDynamic false and the feature in appSettings.inAppInfo;
    // returns true when the preference got locked.
    public static boolean bindPreference(Preference preference, Context context, final SettingsHostActivity hostActivity, SettingsState appSettings, int moreItemID, Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener, Preference.OnPreferenceClickListener bindPreferenceSummaryToOnClickListener)
    {
        return setupPremiumPreference(preference, false, context, hostActivity, appSettings, appSettings.inAppInfo, moreItemID, bindPreferenceSummaryToValueListener, bindPreferenceSummaryToOnClickListener);
    }


    public static void showGpsDetectionError(Context context)
    {
        showMessageDialog(context.getString(R.string.could_not_detect) + "\n\n" +context.getString(R.string.gps_only), context);
    }

    // Same as bindPreference, but the caller says whether unlocking needs the module, which is
    // stored as needsDynamicFeatureInstallation.
    public static boolean bindPreferenceWithFlag(Preference preference, boolean additionalPremiumFlag, Context context, final SettingsHostActivity hostActivity, SettingsState appSettings, int moreItemID, Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener, Preference.OnPreferenceClickListener bindPreferenceSummaryToOnClickListener)
    {
        return setupPremiumPreference(preference, additionalPremiumFlag, context, hostActivity,appSettings, appSettings.inAppInfo, moreItemID, bindPreferenceSummaryToValueListener, bindPreferenceSummaryToOnClickListener);
    }



    // Goes through applyPremiumLockIcon, so a locked preference also gets the lock drawn over its
    // icon; the key plus "_l" is passed as dependency.
    public static boolean bindPreferenceWithSuffix(Preference preference, boolean additionalPremiumFlag, Context context, final SettingsHostActivity hostActivity, SettingsState appSettings, int moreItemID, Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener, Preference.OnPreferenceClickListener bindPreferenceSummaryToOnClickListener)
    {
        return applyPremiumLockIcon(preference, additionalPremiumFlag, context,hostActivity, appSettings, moreItemID, preference.getKey() + "_l", bindPreferenceSummaryToValueListener, bindPreferenceSummaryToOnClickListener);
    }

    // min max: min < max
    public static double mapRange(double val, double min, double max, double toMin, double toMax) {
        // val <= min: toMin
        // val >= max: toMax
        if (val <= min) return toMin;
        if (val >= max) return toMax;
        // Example: mapRange(5, 0, 10, 100, 200) gives 100 + 5 * 100 / 10 = 150.
        return toMin + ((val-min) * (toMax - toMin)) / (max - min);
    }

    // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
    public static int roundToInt(double value){
        return (int) Math.round(value);
    }

    public static int roundFloat(float a) {
        return Math.round(a);
    }

    public static String getAppPackage()
    {
        return "com.gallatra.gentlewakeup";
    }


    public static void openYoutubeVideo(Context context, String id)
    {
        openYoutubeUrl(context, id, true, 0);
    }
    // Autoplay and the start second are passed as query parameters of the video link.
    private static void openYoutubeUrl(Context context, String id, boolean fullscreen, int time)
    {
        String url = "https://youtu.be/"+id+"?rel=0&autoplay=1&start="+String.valueOf(time);
        openWebsite(context, url);
    }

    public static long max(long d1, long d2) {
        return (d1 > d2) ? d1 : d2;
    }

    // Replaces the whole content of to with that of from: clear, copy, then one apply.
    public static void copyAllPreferences(SharedPreferences from, SharedPreferences to)
    {
        copyPreferences(from, to, true);
    }

    // The referrer value is percent-encoded so it stays one store URL parameter; "recommend"
    // decodes to utm_source=ar&utm_campaign=recommend.
    public static String buildReferrerParams(String referrerId)
    {
        return "&referrer=utm_source%3Dar%26utm_campaign%3D"+referrerId;
    }

    // Settings for the home-screen widget: weather on through keepAlive, clothes symbols and cloth
    // index from the region settings, countdowns off and left at their default list, mode
    // lastPageIndex.
    static public ForecastSettings buildWidgetModel(AppSettings appSettings)
    {
        return buildAlarmSettings(
                false,
                true,
                0,
                appSettings.regionSettings.weatherCompactView,
                appSettings.regionSettings.forecastResolution,
                appSettings.proSettings.compactCountdowns,
                appSettings.regionSettings.showClothesSymbols,
                appSettings.regionSettings.clothIndex,
                false,
                "",
                0,
                false,
                0,
                appSettings.infoAlpha,
                SettingsHelper.lastPageIndex,
                "",
                null,
                false,
                0,
                false
        );
    }


    // Adds the 0x4000000 bit to PendingIntent flags from Android M; earlier versions get the flags
    // unchanged.
    static public  int addNoLimitsFlag(int flags)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= 0x4000000;
        return flags;
    }

    // A file counts as set once recordVersionInfo has written InitialVersion.
    public static boolean isPreferenceSet(SharedPreferences sp)
    {
        return getInitialVersion(sp) >= 0;
    }

	public static boolean settingsChanged;
	public static int defaultCount = 1;
	/**
	 * Countdown show mode in which the user picks one countdown from pages of three (see
	 * ForecastSettings.mode); lastPageIndex shows them, defaultCount picks from single pages.
	 */
	public static int modeSecond = 2;
	static boolean dialogShown;


	// Settings for the show screen: the user's countdowns with the compact setting, showCountdowns
	// false (iconGone), showExtra true, mode lastPageIndex.
	public static ForecastSettings createPlan(AppSettings weatherSettings) {
        WeatherSettings regionSettings = weatherSettings.regionSettings;
        CountdownDataList proSettings;
        return buildAlarmSettings(false, false, 0, regionSettings.weatherCompactView, regionSettings.forecastResolution, (proSettings = weatherSettings.proSettings).compactCountdowns, false, 0, false, "", 0, false, 0, weatherSettings.infoAlpha, lastPageIndex, "", proSettings, true, 0, false);
	}

    // Linear value from y0 to y1 over dx milliseconds starting at x0, held at both ends; x0 + dx/2
    // gives the midpoint.
    public static float lerpOverTime(long x, long x0, int dx, float y0, float y1) {
		if (x<=x0)
			return y0;
		if (x>=(x0+dx)) {
			return y1;
		}
		return y0+(y1-y0)*(x-x0)/dx;
	}

	// Start of the permission chain: overlay permission dialog, then checkAlarmPermission for
	// battery optimisation, then applyAlarmSetup for write settings, then finishPermissionSetup
	// for the alarm-killer, Do Not Disturb and notification checks. Each step continues in the
	// callback of the one before.
	public static void applyAlarmSettings(final Context context, final AlarmManagement alarmManagement, final AppSettings appSettings, final ActivityLauncher launcher, final app.theme.ThemeSettings themeSettings, final Action runCallback, final BooleanCallback callback) {
		showOverlayPermissionDialog(context, alarmManagement, appSettings, granted -> checkAlarmPermission(context, alarmManagement, appSettings, launcher, themeSettings, runCallback, callback, granted));
	}

	// Integer version; the product is computed before dividing, so lerpInt(5, 0, 10, 0, 3) gives
	// 15 / 10 = 1.
	public static int lerpInt(int x, int x0, int dx, int y0, int y1) {
		if (x<=x0)
			return y0;
		if (x>=(x0+dx)) {
			return y1;
		}
		return y0+(y1-y0)*(x-x0)/dx;
	}

	// A ring time of 0 means nothing is scheduled and never counts as expired.
	public static boolean isExpired(long millis, AlarmState state) {
		return state.wakeUpTime > 0 && millis >= state.wakeUpTime;
	}

	// A schedule exists for a saved alarm index or a power nap.
	public static boolean hasSchedule(AlarmState alarm) {
		return alarm.alarmIndex >= 0 || alarm.powerNapAlarm;
	}

	// Asks the split install manager whether the dynamicResources module is installed; many checks
	// in this class treat that as having every module resource.
	public static boolean hasDynamicResources(Context context) {
        return SplitInstallManagerFactory.create(context).getInstalledModules().contains("dynamicResources");
    }

    public static boolean isNonZero (int value){
		return value !=0;
	}

    /**
     * A modifiable list holding the entries of the array in order.
     */
    public static ArrayList<String> toArrayList(String[] items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

	/**
	 * True when nothing keeps an alarm from starting on time: the overlay permission where it is
	 * needed, and the exemption from battery optimisation (from Android M).
	 */
	public static boolean hasPermission(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return !needsOverlayPermission(context)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || pm.isIgnoringBatteryOptimizations(context.getPackageName()));
	}

	// Applies only from API 29 and outside Play-only builds, so in this build it returns false.
	public static boolean needsOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT >= 29
				&& (!SettingsHelper.isGooglePlayBuild() || SettingsHelper.isAlternateStore())) {
			return !Settings.canDrawOverlays(context);
		}
		return false;
	}

	// True while the workouts feature is not available.
	static boolean isUnshown(AppSettings settings, SharedPreferences prefs){
		String featureId = settings.workoutsFeature.featureId;
		return !settings.isAvailable(featureId, prefs);
	}

	public static String getPremiumFreeMessage(Context context) {
		return context.getString(R.string.test_premium_free)
				+ ".\n\n" + context.getString(R.string.part_bigger_app) + "\n\n" + context.getString(R.string.download_full_app_desc);
	}

	// Builds a crash mail from the exception with message as subject and device info plus the log
	// description as body, then shows it, or only stores it when finished is true.
	public static void showErrorDialog(Context context, Exception exception, String message, boolean finished){
        showCrashDialog(context, buildMailtoUri(context, exception, message, getDeviceInfo(context) + "\n" + AppLog.logger.describe()), finished);
	}

	public static String getNeedMoreFeaturesMessage(Context context) {
		return context.getString(R.string.need_more_features_question)
				+ "\n\n" + context.getString(R.string.part_bigger_app) + "\n\n" + context.getString(R.string.download_full_app_desc);
	}

	public static boolean isAlternateStore() {
		return false;
	}

	// Runs the alarm-killer check and then, whatever the answer, the Do Not Disturb check through
	// launchUpgrade.
	static void ensurePermissionState(final Context context) {
        checkAlarmKiller(context, new AdEventListener() {
            @Override
            public void onOpen() {
                launchUpgrade(context);
            }

            @Override
            public void onDismiss() {
                launchUpgrade(context);
            }

            @Override
            public void onClose() {
                launchUpgrade(context);
            }
        });
    }

    // Builds an error mail through buildErrorReport and shows it, or only stores it for later when
    // b is true.
    public static void reportPermissionError(Context context, Exception exception, String detail, final String message, AlarmManagement alarmManagement, AppSettings settings, boolean b){
        String error = buildErrorReport(context,exception,detail,message,alarmManagement,settings);
        showCrashDialog(context,error, b);
    }

    // Label for an int value, using the custom summary of a ListPreferenceCustomInt when the value
    // is not listed.
    public static String getEntryLabelForInt(int value, ListPreference preference){
        return valueOrCustomInt(preference,findEntryForValue(String.valueOf(value), preference.getEntries(), preference.getEntryValues()));
    }

    // Fixed true in this build, which switches on the Play-only branches throughout this class.
    public static boolean isGooglePlayBuild() {
        return true;
    }

    static void launchUpgrade(Context context) {
        checkDoNotDisturb(context, null);
    }

    // The valid range of a cosine; calculateSunTime checks it before acos.
    public static boolean isValidOffset(double offset){
        return offset<=1.0 && offset>=-1.0;
    }

    public static String getEntryLabel(String value, ListPreference preference){
        return valueOrCustomInt(preference,findEntryForValue(value, preference.getEntries(), preference.getEntryValues()));
    }

    // Compares with the billing product type "subs".
    public static boolean isSubscription(ProductDetails skuDetails){
        return skuDetails.getProductType().equals("subs");
    }

    public static boolean canWriteSystemSettings() {
		return wasWithinLastDay(0, 1, 9, 2019);
	}

	public static boolean isFeatureEnabled() {
		return true;
	}

    // Corrects the given value by a seasonal term for the day and by longitude / 15
    public static double computeSunOffset(int year, double latitude, double longitude) {
        // Example: an hour value of 6.0 at longitude 30 with a seasonal term of 0.1 gives 6.0 -
        // 0.1 - 2 = 3.9.
        double declination = -0.171 * Math.sin((0.0337 * year) + 0.465) - 0.1299 * Math.sin((0.01787 * year) - 0.168);
        double sunOffset = (latitude - declination - (longitude / 15.0));
        return sunOffset;
    }

	// A boolean as "1" or "0" for share links; Uri.getBooleanQueryParameter reads "0" back as
	// false and other values as true.
	private static String toFlag(boolean flag) {
		return flag ? "1":"0";
	}

	public static boolean isTestMode() {
		return false;
	}

	public static boolean isPlayStoreOnly() {
		return isGooglePlayBuild() && !isAlternateStore();
	}

	// Matches the given name against brand or manufacturer, ignoring case.
	public static boolean hasAlarmKiller(Context context, String keyAlarmKiller) {
		return Build.BRAND.equalsIgnoreCase(keyAlarmKiller) || Build.MANUFACTURER.equalsIgnoreCase(keyAlarmKiller);
	}

    public static boolean isPremiumAvailable() {
		return true;
	}

    private static void onActivityResultHandled(Context context, int resultCode, Intent settingsIntent) {
        if (resultCode == Activity.RESULT_OK) {
            BrightnessController.checkWriteSettings(context);
        }
    }

    private static void notifyCallback(BooleanCallback callback, boolean value, boolean b) {
        if (callback != null) callback.onValue(value);
    }

    // Offers a discount for a locked feature once per template: no discount date may be stored for
    // the feature id plus templateId, and the promotion rules must pass, with discountValue as the
    // minimum days after first start. Any answer stores the date under that key and the plain
    // feature id and is logged; View offer opens the premium screen for the feature, Later
    // explains that the offer stays, and callback gets true.
    public static boolean showDiscountOffer(final int templateId, final LaunchOptions info, final Context context, final Activity activity, final SharedPreferences prefs, double discountValue, String discountCodeReason, final BooleanCallback callback, final AppSettings Settings) {
		final String infoType = "discount";
		return !Settings.isAvailable(info.featureId, prefs)
				&& Settings.getDiscountDate(info.featureId + String.valueOf(templateId), prefs) == 0L
				&& maybeShowPromotion(context, prefs, discountValue, R.drawable.discount, context.getString(R.string.discount_offer), String.format(context.getString(R.string.feature_discount_today), info.title), context.getString(R.string.view_offer), "firstStart", discountCodeReason + String.valueOf(templateId), new IntCallback() {
					@Override
					public void onValue(int response) {
						SharedPreferences.Editor editor = prefs.edit();
						Settings.setDiscountDate(info.featureId + String.valueOf(templateId), editor, System.currentTimeMillis());
						Settings.setDiscountDate(info.featureId, editor, System.currentTimeMillis());
						editor.apply();
						logAnswerEvent(context, infoType + "_" + toPrefKey(info.featureId), response);
						if (response == DialogInterface.BUTTON_POSITIVE) {
							SettingsState arguments = new SettingsState();
							arguments.appSettings = Settings;
							arguments.inAppInfo = info;
							SettingsFragment.startActivityWithSettings(activity, arguments, 901, PremiumPreferenceActivity.class);
						}
						if (response == DialogInterface.BUTTON_NEUTRAL)
							showMessageDialog(context.getString(R.string.later_offer), context);
						if (callback != null)
							callback.onValue(true);
					}
				});
    }

	public static int resolveResourceId(Context ctxt, String name) {
		return getRawResourceId(ctxt, name);
	}

    // Asks for write-settings access when needed, then passes the outcome and the intent to
    // finishPermissionSetup, together with whether the overlay and battery dialogs appeared.
    private static void applyAlarmSetup(final Context context, final AlarmManagement alarmManagement, final AppSettings appSettings, final ActivityLauncher launcher, final boolean trackContext, final app.theme.ThemeSettings themeSettings, final Action runCallback, final BooleanCallback callback, final boolean enableAlarm) {
        requestWriteSettingsAccess(context, alarmManagement, appSettings, new ResultCallback() {
            @Override
            public void onResult(boolean b, Intent settingsIntent) {
                finishPermissionSetup(launcher, context, alarmManagement, appSettings, trackContext, enableAlarm, themeSettings, runCallback, callback, b, settingsIntent);
            }
        });
    }

	// str is the resource type and str2 the name, in the order getIdentifier(name, type, package)
	// expects.
	public static int findResourceIdentifier(Context context, String str, String str2, String packageName) {
		return context.getResources().getIdentifier(str2, str, packageName);
	}

	// Billing answers may arrive off the main thread, so the dialogs are shown through
	// runOnUiThread.
	private static void applyPurchasesOnUiThread(final Activity activity, final List list, final Context context, final AppSettings appSettings, final BooleanCallback callback, final BillingResult billingResult, final List subscriptionPurchases) {
		activity.runOnUiThread(() -> applyPurchases(list, subscriptionPurchases, context, appSettings, callback));
	}

	private static void queryAllActivePurchases(final BillingClient client, final Activity activity, final Context context, final AppSettings appSettings, final BooleanCallback callback, final BillingResult result, final List list) {
		queryActiveSubscriptions(client, (billingResult, subscriptionPurchases) -> applyPurchasesOnUiThread(activity, list, context, appSettings, callback, billingResult, subscriptionPurchases));
	}

	// Queries one-time purchases, then subscriptions, one after the other, and applies both lists
	// together on the UI thread.
	public static void queryAllPurchases(final BillingClient client,
										 final AppSettings appSettings,
										 final Context context,
										 final Activity activity,
										 final BooleanCallback callback) {
		queryActiveInAppProducts(client, (billingResult, purchases) -> queryAllActivePurchases(client, activity, context, appSettings, callback, billingResult, purchases));
	}

	public static String getAppLabel(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getShareMessage(Context context) {
		return "This countdown has been created with the Android App \"" + getAppName(context) + "\". " +
				"You can get the countdown on your device for free by using this link:\n";
	}

	/**
	 * Remembers that a home-screen countdown could not be drawn because its style needs a newer
	 * version of the app (see renderCountdown).
	 */
	public static void setUpdateRequired(Context context, boolean required) {
		getAppPreferences(context).edit().putBoolean("updateRequired", required).apply();
	}

	// True when the countdown's style needs the module: the layout is missing and the module is
	// not installed.
	public static boolean isWidgetAvailable(Context context, Countdown countdown) {
		return getLayoutId(context, countdown.style) == 0 && !hasDynamicResources(context);
	}

	// Wraps l so each change is logged and a change of a locked preference is refused
	// (notifyPreferenceChange).
	public static void setChangeListener(final Context context, Preference preference, final Preference.OnPreferenceChangeListener l) {
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				return notifyPreferenceChange(context, l, preference, o);
			}
		});
	}

	public static String toPrefKey(String key) {
		return toKeyName(key);
	}

	// Wraps l so each click is logged first.
	public static void setClickListener(final Context context, Preference preference, final Preference.OnPreferenceClickListener l) {
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return handlePreferenceClick(context, l, preference);
			}
		});
	}

	public static ArrayList<WorkoutEntry> getDayActivities(Context context, AppSettings appSettings) {
		return getWorkoutDayOptions(context, appSettings, appSettings.workoutSettings.workout28DaysCurrentDay);
	}

	// First pricing phase of the first offer; a subscription without offers throws.
	public static ProductDetails.PricingPhase getFirstProductDetails(ProductDetails details) {
		return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
	}

	private static void onListItemSelected(StringCallback callback, ArrayList list, DialogInterface dialog, int which) {
		callback.onValue((String) list.get(which));
	}

	// True when the named resource is missing and the module is not installed, that is when it
	// would need downloading.
	public static boolean isIconAvailable(
			Context context, String resourceType, String name) {
		return getResourceId(context, resourceType, name) == 0
				&& !hasDynamicResources(context);
	}

	public static Calendar getCalendar(Context context) {
		return Calendar.getInstance();
	}

	// A tip is due while workouts are locked, except in the my-activities category.
	public static boolean shouldShowTip(String key, AppSettings settings, SharedPreferences prefs) {
		return isUnshown(settings, prefs) && !key.equals("workout_my_activities");
	}

	// True when the theme is not a sunrise theme and its "<key>l" drawable would need the module.
	public static boolean hasSunriseIcon(Context context, app.prefs.ThemeSettings themeSettings) {
		return !themeSettings.key.startsWith("sunrise")
				&& isIconAvailable(context,"drawable",themeSettings.key + "l");
	}

	// True only for a SoundItem that has no resource in the app, is not built in, and whose module
	// is not installed, that is a sound that must be downloaded first.
	public static boolean isDisplayable(Context context, Sound audioFile) {
		return audioFile instanceof SoundItem
				&& audioFile.getResourceId(context) == 0
				&& !((SoundItem)audioFile).isBuiltIn()
				&& !hasDynamicResources(context);
	}

	// Day index 0 is shown as day 1.
	public static String getDayLabel(AppSettings appSettings, Context context) {
		return String.format(context.getString(R.string.day_x), appSettings.workoutSettings.workout28DaysCurrentDay + 1);
	}

	// Zone picker, then date picker (showDatePicker), then onTimeShift through onDateSet.
	public static void showTimeShiftInfo(final Context context, final WakeupAlarm alarm, final Action onTimeShift) {
		showTimeZonePicker(context, context.getString(R.string.set_time_shift_info), new StringCallback() {
			@Override
			public void onValue(String value) {
				showDatePicker(alarm, context, onTimeShift, value);
			}
		});
	}

	public static int getDefaultRepeatCount() {return 3;}

	// Whole days since InitialDate, truncated: 6 days and 23 hours count as 6.
	public static long getDaysSince(SharedPreferences prefs) {
		return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getInitialDate(prefs));
	}

	// Replaces the neutral button's click handling so that pasting keeps the dialog open; it must
	// run after show. The first clip item is turned into text, so a URI clip pastes as its text
	// form.
	public static void setPasteButton(final Context context, final EditText text, AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard.hasPrimaryClip()) {
					CharSequence pastedText = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context);
					text.setText(pastedText.toString());
				}
			}
		});
	}

	public static void runCallback(Activity activity, Context context, SharedPreferences prefs, AppSettings appSettings, Action action) {
		if (action != null) {
			action.run();
		}
	}

	// Every preference file goes through the protected context, so from Android N the same name
	// opens the device-protected copy.
	public static SharedPreferences getPrefs(Context context, String name) {
		return getProtectedContext(context).getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=com.example.weatherapp";
	}

	public static void clearButtonIcons(Button button) {
		button.setCompoundDrawables(null, null, null, null);
	}

	// Opens video s at second i; logWorkoutRun passes the workout's start second.
	public static void showMessage(Context context, String s, int i) {
		openYoutubeUrl(context, s,true, i);
	}

	// The app name in English, whatever the device language.
	public static String getAppName(Context context) {
		return getLocalizedString(new Locale("en"), R.string.app_name, context);
	}

	/**
	 * This uses product type "inapp". queryActiveSubscriptions uses "subs", the same value
	 * isSubscription compares with.
	 */
	public static void queryActiveInAppProducts(BillingClient client, PurchasesResponseListener callback) {
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), callback);
	}

	public static void queryActiveSubscriptions(BillingClient client, PurchasesResponseListener callback) {
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), callback);
	}

	// True once the host is finishing or destroyed; dialogs shown on such an activity fail.
	public static boolean isActivityGone(SettingsHostActivity host) {
		return host.isFinishing() || host.isDestroyed();
	}
}
