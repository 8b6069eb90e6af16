package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsFragment;
import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;
import com.gallatra.gentlewakeup.Tools.ReferrerReceiver;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.audio.StreamLinkDialog;
import app.common.Action;
import app.common.AppLog;
import app.common.LaunchOptions;
import app.countdown.Countdown;
import app.dynamic.DynamicFeatureInfo;
import app.fall.AlarmConfig;
import app.fall.FallSettingsHolder;
import app.fragment.ForecastSettings;
import app.location.ErrorInfo;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.system.BrightnessController;
import app.theme.ThemeSettings;
import app.wakeup.WakeupActivity;
import app.weather.WeatherSettings;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.jayschwa.android.preference.SliderPreference;

public class SettingsHelper extends AppLog {

    static String neverRateKey = "neverRate2";

    /**
     * numKeys true can only add the up arrow and false only the down arrow, so the result holds at
     * most one arrow, or is empty.
     */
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

    /**
     * Never assigned here, so it holds 0, below levelLow.
     */
    public static int levelDefault;
    public static int levelLow = 1;
    public static int levelMedium = 2;
    public static int levelHigh = 3;

    static DynamicFeatureInfo dynamicFeatureInfo;
    static boolean dynamicRequested;
    static boolean dynamicStarted;
    static boolean dynamicFinished;
    static boolean dynamicDownloaded;
    static boolean dynamicFailed;

    public static boolean enabled;
    public static boolean debug;

    /**
     * Parallel to manufacturerCodes: the same index pairs a name with its code, and both arrays
     * have 14 entries.
     */
    static String[] manufacturers = {"HUAWEI", "samsung", "OnePlus", "HTC", "xiaomi", "Meizu", "Nokia", "LGE", "Sony", "Lenovo",
            "OPPO", "WIKO", "asus", "TCL"};
    static String[] manufacturerCodes = {"397", "412", "413", "424", "426", "428", "429", "430", "433", "558", "748", "812", "829",
            "1032"};

    // sun elevation angles in radians
    public static final double civilTwilightAngle = Math.toRadians(-6.0);
    /**
     * -0.833 degrees is the usual sunrise and sunset elevation, which allows for refraction and
     * the sun's radius.
     */
    public static final double sunriseAngle = Math.toRadians(-0.833);
    public static final double horizonAngle = Math.toRadians(0.0);

    /**
     * Moves from toward to by at most step without overshooting. Example: 3 to 10 with step 4
     * gives 7, then 10. When from equals to, it returns to.
     */
    public static int stepTowards(int from, int to, int step) {
        if (from < to) {
            from = Math.min(from + step, to);
        } else {
            from = Math.max(from - step, to);
        }
        return from;
    }

    /**
     * The sun times are added only when extraSettings reports a sunrise for today's day of year.
     * Otherwise a no-sunrise note is appended.
     */
    public static String buildSunTimesText(Context context, AppSettings appSettings) {
        String statusText = context.getString(R.string.exterior_window_desc);
        Calendar cal = Calendar.getInstance();
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        if (appSettings.extraSettings.hasSunrise(dayOfYear)) {

            TimeZone timezone = TimeZone.getDefault();

            long millis = System.currentTimeMillis();
            // toHours truncates, so an offset of +5:30 gives 5.0 and is then added to the hour
            // value from calculateSunTime.
            double gmtOffset = TimeUnit.MILLISECONDS.toHours(timezone.getOffset(millis));

            // Clears seconds and milliseconds so the formatted time depends only on what
            // setCalendarTime sets.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            SimpleDateFormat localDateFormat = new SimpleDateFormat(appSettings.getTimeFormat());

            ErrorInfo e = appSettings.extraSettings.location;

            double sunriseTime = calculateSunTime(dayOfYear, e.latitude, e.longitude, true, sunriseAngle);
            setCalendarTime(cal, gmtOffset + sunriseTime);
            String sunriseStr = localDateFormat.format(cal.getTimeInMillis());

            // Sunset uses the same -0.833 degree elevation as sunrise, with the flag set to false.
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

    public static void requestNotificationPermission(
            Context _context,

            ThemeSettings _themeSettings,

            AppSettings _appSettings,
            Action _dialogCallback,
            BooleanCallback _nextCallback) {

        NotificationManager notificationManager = getNotificationManager(_context);

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or when OS
        // notifications are off, the next callback gets true at once.
        if (Build.VERSION.SDK_INT >= 33 && _appSettings.osNotification) {
            // The request is made only while notifications are disabled. Its result goes to
            // onNotificationPermissionResult with request code 1.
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

    public static void updateAlarmKillerState(Context context, SharedPreferences prefs, String manufacturerName, int version) {

        if (isManufacturer(context, manufacturerName)) {
            // Records the SDK at the first check only. Later calls never overwrite it, so it stays
            // the baseline for the comparison below.
            if (!prefs.contains("checkedAlarmKillerOS")) {
                Editor editor = prefs.edit();
                editor.putInt("checkedAlarmKillerOS", Build.VERSION.SDK_INT);
                editor.apply();
            }

            boolean alarmKillerChecked = prefs.getBoolean("checkedAlarmKiller", false);

            // Reset the flag so the check is done again once the OS was upgraded past the given version.
            if (alarmKillerChecked) {
                int currentAndroidVersion = Build.VERSION.SDK_INT;
                int checkedAndroidVersion = prefs.getInt("checkedAlarmKillerOS", currentAndroidVersion);
                // The reset happens only when the recorded SDK is below the given version and the
                // running SDK has reached it. Example: recorded 28, version 29, running 30 resets
                // the flag.
                if (checkedAndroidVersion < version && currentAndroidVersion >= version) {
                    Editor editor = prefs.edit();
                    editor.putBoolean("checkedAlarmKiller", false);
                    editor.apply();
                }
            }
        }
    }

    /**
     * s must not be null. Example: "" and "a" give "a", then "a" and "b" give "a, b".
     */
    public static String appendWithComma(String s, String newItem) {
        if (!s.isEmpty()) {
            s += ", ";
        }
        return s + newItem;
    }

    /**
     * Only writes into the editor. The caller applies or commits it.
     */
    public static void copyAllPreferences(SharedPreferences from, Editor to) {

        Map<String, ?> entries = from.getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {

            Object object = entry.getValue();
            String prefsKey = entry.getKey();

            // Covers every type SharedPreferences can hold. The unchecked Set<String> cast holds
            // because stored sets are always string sets.
            if (object instanceof String) to.putString(prefsKey, (String) object);

            else if (object instanceof Set<?>)
                to.putStringSet(prefsKey, (Set<String>) object);

            else if (object instanceof Integer) to.putInt(prefsKey, (Integer) object);

            else if (object instanceof Long) to.putLong(prefsKey, (Long) object);

            else if (object instanceof Float) to.putFloat(prefsKey, (Float) object);

            else if (object instanceof Boolean) to.putBoolean(prefsKey, (Boolean) object);
        }
    }

    /**
     * Collects state flags, both settings dumps and the full AppLog text into one report.
     */
    public static String buildDebugInfo(Context context, AlarmManagement alarmManagement, AppSettings appSettings) {

        SharedPreferences prefs = getAppPreferences(context);

        String device_info = "App name: " + getAlarmLabel(context, false, appSettings) + getDeviceInfo(context);

        device_info += "\nUTM=" + ReferrerReceiver.build_query(context);
        device_info += "\nBrightnessChangeAllowed=" + BrightnessController.checkWriteSettings(context);

        device_info += "\nmode=" + WakeupActivity.mode;
        device_info += "\nlamp on=" + String.valueOf(WakeupActivity.bigClockEnabled);
        device_info += "\nflashlight on=" + String.valueOf(WakeupActivity.alarmModeActive);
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

    /**
     * A null value is replaced by the custom summary only for ListPreferenceCustomInt. Any other
     * preference gets null back.
     */
    public static String valueOrCustomInt(ListPreference pref, String resultValue) {
        if (resultValue == null) {
            if (pref instanceof ListPreferenceCustomInt) {
                resultValue = ((ListPreferenceCustomInt)pref).buildSummary();
            }
        }
        return resultValue;
    }

    public static void showStreamLinkDialog(Context context, final StreamLinkDialog soundSettings) {

        final EditText input = new EditText(context);

        final int maxLines = 6;
        input.setMaxLines(maxLines);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.search_radio_stations);

        builder.setMessage(R.string.stream_link_desc);

        builder.setNeutralButton(R.string.paste, null);

        builder.setView(input);

        // Runs only when OK is enabled, that is when the trimmed input starts with "http".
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

        // AlertDialog.getButton returns null until the dialog has been shown, so show() must come
        // before these calls.
        alert.show();
        // The field starts empty, so OK stays disabled until the watcher sees text starting with
        // "http".
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // A listener set on the button after show() replaces the builder's handler, so pressing
        // this button leaves the dialog open.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            openRadioBrowser(context, view);
        });

        setPasteButton(context, input, alert);
    }

    public static Sound resolveSelectedItem(
            Context context,
            SoundDescriptor soundDescriptor,
            String value,
            ListPreference pref) {
        Sound selectedItem = soundDescriptor.createSound(context);
        // The ids are compared ignoring case. On a mismatch, the item is built from the value and
        // its label in the list.
        if (!selectedItem.getId().equalsIgnoreCase(value)) {
            selectedItem = createSelectionItem(context, value, getEntryLabel(value, pref));
        }
        return selectedItem;
    }

    public static void handleDynamicLink(Context context, Activity host, AppSettings appSettings, Action callback) {
        try {
            h8.b_2.c().b(host.getIntent())
                    .f(host, new CountdownLinkHandler(context, appSettings, callback, host))
                    .d(host, new b7.g_2() {
                        @Override
                        public void b(Exception e) {

                            AppLog.instance.log("", "getDynamicLink:onFailure");
                        }
                    });
        } catch (IllegalStateException e) {
            // An IllegalStateException while setting up the lookup is logged and not rethrown. The
            // failure callback above logs only a fixed message, not the exception.
            AppLog.instance.logException(e);
        }
    }

    /**
     * Returns false and attaches the given listeners when the feature is already available.
     * Otherwise it marks the preference as locked, replaces its click listener and returns true.
     */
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

        if (settingsState.appSettings.isAvailable(listener.feature, getAppPreferences(context))) {
            if (changeListener != null) {
                setChangeListener(context, preference, changeListener);
            }
            if (clickListener != null) {
                setClickListener(context, preference, clickListener);
            }
            return false;
        }

        // A preference without an icon gets the lock icon. One that has an icon gets the premium
        // note added to its title instead.
        if (preference.getIcon() == null) {
            preference.setIcon(R.drawable.lock);
        } else {
            preference.setTitle(preference.getTitle() + context.getString(R.string.premiumNote));
        }
        // Stored on the preference so the click handler below reads the same flag later, instead
        // of capturing the parameter.
        preference.getExtras().putBoolean("needsDynamicFeatureInstallation", isDynamic);
        preference.setOnPreferenceClickListener(new ListenerPreference(listener) {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logLockPreference(context, preference);
                logPreferenceClick(context, preference);

                if (preference instanceof ListPreference) {
                    ListPreference pref = (ListPreference) preference;
                    pref.getDialog().dismiss();
                }
                if (preference instanceof MultiSelectListPreference) {
                    // Preference.performClick runs the preference's own onClick before this
                    // listener, so a dialog is already open and has to be dismissed here.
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
                // The switch has already flipped itself by the time this listener runs. Flipping
                // it back leaves a locked switch unchanged.
                if (preference instanceof SwitchPreference) {
                    SwitchPreference pref = (SwitchPreference) preference;
                    boolean checked = pref.isChecked();
                    pref.setChecked(!checked);
                }

                // Keeps the listener's inAppInfo in the shared state, and filterEntries later
                // reads its feature from there.
                settingsState.inAppInfo = inAppInfo;

                // Builds not from Google Play open the premium screen. Google Play builds only
                // show the get-full-app dialog.
                if (!isGooglePlayBuild()) {
                    host.settingsFragment.startActivityWithInstall(
                            requestCode,
                        PremiumPreferenceActivity.class,
                        preference.getExtras().getBoolean("needsDynamicFeatureInstallation")
                    );
                } else {
                    showGetFullAppDialog(context, getPremiumFreeMessage(context));
                }
                // Returning true consumes the click, so no further click handling follows.
                return true;
            }
        });
        return true;
    }

    public static void openFallSettingsFragment(
            PreferenceFragment fragment,
            SettingsState settingsState,
            AlarmConfig wakeupAlarm,
            int requestCode,
            Class<?> alarmSettingsClass) {
        FallSettingsHolder holder = new FallSettingsHolder();
        holder.alarmConfig = wakeupAlarm;
        FallSettingsFragment.startSettingsForResult(
                fragment,
                settingsState,
                holder,
                requestCode,
                alarmSettingsClass);
    }

    public static void copyPreferences(SharedPreferences fromPrefs, SharedPreferences toPrefs, boolean doReset) {
        Editor editor = toPrefs.edit();
        // Clearing happens before any put when the editor applies, whatever the order of calls, so
        // the copied values survive the reset.
        if (doReset) {
            editor.clear();
        }

        copyAllPreferences(fromPrefs, editor);

        editor.apply();
    }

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

        // Only a locked preference (true) gets the lock overlay, on top of its current icon.
        boolean isCouchAvailable = bindPreferenceWithFlag(preference, isDynamic, context, host, settingsState, requestCode, changeListener, clickListener);
        if (isCouchAvailable) {
            Drawable iconBackground = preference.getIcon();
            Drawable couchOverdraw = ContextCompat.getDrawable(context, R.drawable.lock_overdraw);

            // draw the lock in the lower right corner of the icon
            LayerDrawable iconLayers = new LayerDrawable(new Drawable[]{iconBackground, couchOverdraw});
            iconLayers.setLayerInset(0, 0, 0, 0, 0);
            // Left and top insets push the overlay to the bottom-right at its intrinsic size.
            // Example: a 48x48 icon with a 16x16 lock gives insets of 32 and 32.
            iconLayers.setLayerInset(1, iconBackground.getIntrinsicWidth() - couchOverdraw.getIntrinsicWidth(),
                    iconBackground.getIntrinsicHeight() - couchOverdraw.getIntrinsicHeight(),
                    0, 0);

            preference.setIcon(iconLayers);
        }
        return isCouchAvailable;
    }

    /**
     * Compares day, month and year in the default time zone, so two instants on the same UTC day
     * can still differ here.
     */
    public static boolean isSameDay(long millis1, long millis2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(millis1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(millis2);
        return cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * dx and dy are offsets from the anchor's top-left corner on screen.
     */
    public static void showToastAt(Context context, View anchorView, String message, int dx, int dy) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] + dx, location[1] + dy);
        toast.show();
    }

    /**
     * Replaces the entries and values with the filtered lists. Both are built in the same loop, so
     * their indices stay paired.
     */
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

    public static ForecastSettings buildDefaultOptions(AppSettings current) {

        // The pro settings are refreshed before their items are passed on below.
        if (current.proSettings != null)
            current.proSettings.refresh();

        WeatherSettings regionSettings = current.regionSettings;
        return buildAlarmSettings(
                false,
                false,
                0,
                regionSettings.weatherCompactView,
                regionSettings.forecastResolution,
                current.proSettings.items,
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

    public static boolean isRatePromptDue(SharedPreferences prefs, int daysTillPrompt) {
        Calendar today = Calendar.getInstance();
        // InitialDate defaults to 0, so an unset date counts as long past and durationReached is
        // true. Example: with daysTillPrompt 7, a date 8 days ago is due.
        long diff = today.getTimeInMillis() - SettingsHelper.getInitialDate(prefs);
        boolean durationReached = TimeUnit.MILLISECONDS.toDays(diff) >= daysTillPrompt;
        int prevVersionCode = getPreviousVersion(prefs);
        // A negative previous version code counts as a first installation and makes the prompt due
        // regardless of elapsed days.
        boolean firstInstallation = prevVersionCode < 0;
        boolean rateVisible = firstInstallation || durationReached;
        return rateVisible;
    }

    public static void saveAlarmSettings(Context context, AlarmManagement alarmManagement, WakeupAlarm wakeupAlarm, int alarmSettingsIndex) {

        AppLog.instance.log("", "saveAlarmSettings alarmSettingsIndex: " + alarmSettingsIndex);

        // An index in range replaces the alarm, or removes it when wakeupAlarm is null. Any other
        // index, such as -1, appends. A null alarm at such an index changes nothing, but the list
        // is still saved.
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

            // The callback runs only when OK is pressed and may be null.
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

    /**
     * entries and entryValues are read by the same index and must have equal length. The premium
     * check uses the raw value before the label gets its playlist or radio prefix.
     */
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
                if (!settingsState.appSettings.isAvailable(settingsState.inAppInfo.feature, getAppPreferences(context))) {
                    entry += context.getString(R.string.premiumNote);
                }
            }

            // On Google Play builds premium entries are dropped. Elsewhere they stay, and carry
            // the premium note only while locked.
            if (!isGooglePlayBuild() || !needsPremium) {
                filteredEntries.add(entry);
                filteredEntryValues.add(entryValues[i].toString());
            }
        }
    }

    public static h8.a_2 buildDynamicLink(Uri deepLink) {
        return h8.b_2.c().a().d(deepLink)
                .c("https://sampleapp.example")
                .b(new h8.a_2.b_2.a_3("com.example.sampleapp")
                        .a()).a();
    }

    // the query string arrives URL-encoded twice
    public static Map<String, String> parseQueryString(String url) throws UnsupportedEncodingException {
        // Both decodes run before splitting. A repeated key keeps its last value, and the map
        // keeps first-insertion order.
        String q = URLDecoder.decode(url, "UTF-8");
        q = URLDecoder.decode(q, "UTF-8");
        Map<String, String> map = new LinkedHashMap<>();
        final String[] arrParameters = q.split("&");

        for (String tempParameterString : arrParameters) {
            // A parameter without '=' gives -1 here, and substring then throws
            // StringIndexOutOfBoundsException.
            final int separatorIndex = tempParameterString.indexOf("=");
            final String parameterKey = tempParameterString.substring(0, separatorIndex);
            final String parameterValue = tempParameterString.substring(separatorIndex + 1);
            map.put(parameterKey, parameterValue);
        }

        return map;
    }

    public static int getOrInitTimestamp(SharedPreferences prefs, String key) {
        int value = prefs.getInt(key, 0);
        // 0 marks the value as unset. The stored value is seconds since the epoch, not
        // milliseconds.
        if (value == 0) {
            Editor editor = prefs.edit();
            value = (int) (System.currentTimeMillis() / 1000);
            Log.d("PROMOTION", "Setting " + key + " to now: " + value);
            editor.putInt(key, value);
            editor.apply();
        }
        return value;
    }

    public static void logDynamicHistory(Context context, boolean startSuccess, int status){
        Bundle params = new Bundle();
        params.putBoolean("success", startSuccess);
        params.putInt("status", status);

        String history = String.format("status %d, b %b, f %b, d %b", status, dynamicStarted, dynamicFinished, dynamicDownloaded);
        params.putString("history", history);
        // The same success and status values are logged under four event names, and only the first
        // one includes the history string.
        FirebaseAnalytics.getInstance(context).logEvent("my_dynamic_history", params);

        Bundle params2 = new Bundle();
        params2.putBoolean("success", startSuccess);
        params2.putInt("status", status);
        FirebaseAnalytics.getInstance(context).logEvent("c_dynamic2", params2);

        FirebaseAnalytics.getInstance(context).logEvent("c_dynamic", params2);

        FirebaseAnalytics.getInstance(context).logEvent("my_dynamic", params2);
    }

    public static void saveSettings(Context context, AppSettings appSettings) {
        // Save settings
        SharedPreferences prefs = getAppPreferences(context);
        Editor editor = prefs.edit();
        appSettings.save(editor);
        editor.apply();
    }

    public static String formatGmtOffset(String id, String timezoneString, long timeInMillis) {
        TimeZone tz1 = TimeZone.getTimeZone(id);
        int offsetInSec = tz1.getOffset(timeInMillis) / 1000;
        // Example: an offset of 19800 s gives 330 min, so 5 hours and 30 minutes, formatted as
        // "GMT+5:30". An unknown id resolves to GMT and gives "GMT+0:00".
        int offsetMinutes = offsetInSec / 60;
        int offsetHours = offsetMinutes / 60;
        offsetMinutes %= 60;
        return String.format("GMT%+02d:%02d %s", offsetHours, Math.abs(offsetMinutes), timezoneString);
    }

    public static long getInitialDate(SharedPreferences prefs) {
        return prefs.getLong("InitialDate", 0);
    }
}
