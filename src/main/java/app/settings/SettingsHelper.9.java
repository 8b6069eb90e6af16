package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;
import app.countdown.Countdown;
import app.countdown.ElapsedParts;
import app.fragment.ForecastSettings;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import location.CitySelectionCallback;
import location.ErrorInfo;
import location.LocationDetector;
import logging.AppLog;
import logging.Logger;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.system.BrightnessController;
import theme.ThemeSettings;

public class SettingsHelper extends AppLog{
    public static boolean debugMode;

    public static int lastPageIndex;

    public static int defaultRepeat = 3;

    /**
     * This drops every entry whose name, not value, equals the given string and keeps the order,
     * so names and values stay paired. With no match, the arrays are rebuilt with the same
     * content.
     */
    public static void removeEntryValue(EntryValues e, String value)
    {
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // The loop length comes from values, so names must be at least as long as values.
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


    public static void showNumberInputDialog(final Context context, String title, String value, boolean withSign, boolean isFloat, final FloatCallback callback)
    {
        final EditText input;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so it closes only through OK or Cancel, and only OK calls
        // the callback.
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

        // Without isFloat only digits can be typed. withSign adds the minus sign to either type.
        int type = isFloat ? floatNumber : anyNumber;
        if (withSign) type = type | InputType.TYPE_NUMBER_FLAG_SIGNED;
        input.setInputType(type);
        input.setText(value);
        input.setSelectAllOnFocus(true);

        parent.addView(input);

        // build alert dialog
        alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Text that is not a number, such as a lone minus sign or point, is reported as 0.
                // The callback gets a float even for integer input.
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

    /**
     * This steps from toward to by delta without overshooting: from 2, to 5, delta 2 gives 4, then
     * 5. When from equals to, the result is to.
     */
    public static float moveTowards(float from, float to, float delta)
    {
        if (from < to)
            return Math.min(from + delta, to);
        return Math.max(from - delta, to);
    }


    static String buildMailtoUri(Context context, Exception error, String subject, String additionalText)
    {
        // The body is the stack trace of error followed directly by additionalText, with no
        // separator.
        return "mailto:support@app.example?subject="+ subject +"&body="+ Logger.getStackTraceText(error) + additionalText;
    }

    public static void requestWriteSettingsAccess(final Context context,  AlarmManagement alarmManagement, AppSettings appSettings, final ResultCallback resultCallback)
    {
        // The dialog appears only when brightness control is on and write-settings access is
        // missing. Otherwise the callback gets false and null at once.
        if (appSettings.lightUseBrightness && !BrightnessController.checkWriteSettings(context))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle(R.string.accessRequired);

            // There is no negative button and the dialog is not cancelable, so OK is the only way
            // to close it.
            alertDialogBuilder
                    .setMessage(R.string.systemAccessDesc)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        // OK does not open the settings screen itself. It hands the intent for
                        // this package's write-settings page to the callback with true, and the
                        // caller does the launch.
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


    public static void showCityInputDialog(final Context context, final Activity settingsActivity, final SettingsFragment fragment, final ThemeSettings themeSettings, final LocationDetector gpsDetector,  final ErrorInfo errorInfo, final CitySelectionCallback citySelectionCallback)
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
                        // Detection reports to the same citySelectionCallback as a typed search.
                        gpsDetector.detect(citySelectionCallback, settingsActivity, context, themeSettings, errorInfo, true, false);
                    }
                })


                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public static Bitmap renderCountdown(Context context, Calendar calendar, Countdown countdown, int appWidgetId, boolean secondsAllowed, int mode, CountdownRenderTarget target)
    {
        Countdown shownCountdown = countdown;
        long now = calendar.getTimeInMillis();
        long targetTime = countdown.getTargetTime(calendar).getTimeInMillis();
        boolean passed;
        // A target exactly equal to now counts as not passed.
        if (targetTime < now)
            passed = true;
        else
            passed = false;
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Log.d("", "now: " + format.format(Long.valueOf(now)) + " for app id:" + appWidgetId);
        Log.d("", "later: " + format.format(Long.valueOf(targetTime)) + " for app id:" + appWidgetId);
        if (needsAppUpdate(context, countdown))
        {
            // Only a real widget (id not 0) marks the update as required. The placeholder is
            // returned in both cases.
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
            // Shifting the baseline by half of ascent plus descent centres the text vertically
            // instead of letting it sit on the middle line.
            int y = (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2.0F);
            canvas.drawText(context.getString(R.string.update), x, y, paint);
            return bitmap;
        }
        Context appContext = context.getApplicationContext();
        View view;
        try {
            // Inflating without a parent ignores the root layout params, so the size comes from
            // the measure pass below.
            view = LayoutInflater.from(appContext).inflate(getLayoutId(appContext, countdown.layoutName), null);
        }
        catch (OutOfMemoryError e) {
            Log.d("", "OutOfMemoryError");
            // Running out of memory while inflating yields a null bitmap, so callers must handle
            // null.
            return null;
        }
        catch (Exception e) {
            AppLog.tracker.logEvent("error", "renderCountdown: " + countdown.layoutName);
            view = null;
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
                // Each block below runs for the one named unit when autoUnit is off, or from years
                // downward while no unit has been found. setSingleUnit changes the caller's
                // Countdown, not a copy.
                if (!countdown.autoUnit && countdown.unitName.equals("years") || countdown.autoUnit)
                {
                    countdown.setSingleUnit(Countdown.UNIT_YEARS);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    value = parts.years;
                    refreshMillis = parts.refreshMillis;
                    unitLong = context.getString(R.string.years);
                    // With autoUnit, a unit is kept only if it is at least 2 before the target or
                    // at least 1 after it. Otherwise unitFound stays 0 and the next smaller unit
                    // is tried, so 1 year ahead falls through to months.
                    if (countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L))
                        unitFound = 0;
                    else
                        unitFound = 1;
                    unitShort = "Y";
                }
                else
                {
                    // Reached only when autoUnit is off and the unit is not years. If unitName
                    // matches none of the blocks below, the view shows 0 with empty unit labels
                    // and a refresh interval of 0.
                    refreshMillis = 0L;
                    unitLong = "";
                    unitShort = "";
                    unitFound = 0;
                    value = 0L;
                }
                if (!countdown.autoUnit && countdown.unitName.equals("months") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setSingleUnit(Countdown.UNIT_MONTHS);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    value = parts.months;
                    refreshMillis = parts.refreshMillis;
                    unitLong = context.getString(R.string.months);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "M";
                }
                if (!countdown.autoUnit && countdown.unitName.equals("weeks") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setSingleUnit(Countdown.UNIT_WEEKS);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    refreshMillis = parts.refreshMillis;
                    value = parts.weeks;
                    unitLong = context.getString(R.string.weeks);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "W";
                }
                if (!countdown.autoUnit && countdown.unitName.equals("days") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setSingleUnit(Countdown.UNIT_DAYS);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    refreshMillis = parts.refreshMillis;
                    value = parts.days;
                    unitLong = context.getString(R.string.days);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "D";
                }
                if (!countdown.autoUnit && countdown.unitName.equals("hours") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setSingleUnit(Countdown.UNIT_HOURS);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    value = parts.hours;
                    refreshMillis = parts.refreshMillis;
                    unitLong = context.getString(R.string.hours);
                    unitFound = countdown.autoUnit && (passed || value <= 1L) && (!passed || value <= 0L) ? 0 : 1;
                    unitShort = "h";
                }
                if (!countdown.autoUnit && countdown.unitName.equals("minutes") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setSingleUnit(Countdown.UNIT_MINUTES);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    value = parts.minutes;
                    refreshMillis = parts.refreshMillis;
                    unitLong = context.getString(R.string.minutes);
                    boolean auto = countdown.autoUnit;
                    unitShort = "m";
                    // Minutes hand over to seconds only when secondsAllowed, so without it an auto
                    // countdown stops at minutes even when the value is 0 or 1.
                    unitFound = auto && (passed || value <= 1L) && (!passed || value <= 0L) && (!auto || secondsAllowed) ? 0 : 1;
                }
                // This is the last step of the cascade, so an auto countdown that gets here shows
                // seconds whatever their value.
                if (!countdown.autoUnit && countdown.unitName.equals("seconds") || countdown.autoUnit && unitFound == 0)
                {
                    countdown.setSingleUnit(Countdown.UNIT_SECONDS);
                    ElapsedParts parts = countdown.getElapsedParts(calendar);
                    value = parts.seconds;
                    refreshMillis = parts.refreshMillis;
                    unitLong = context.getString(R.string.seconds);
                    unitShort = "s";
                }
                setViewText(view, R.id.countdownSingleValue, String.valueOf(value), target);
                setViewText(view, R.id.countdownSingleUnitLong, String.valueOf(unitLong), target);
                setViewVisible(view, R.id.countdownSingleUnitLong, countdown.showUnits, target);
                setViewText(view, R.id.countdownSingleUnitShort, unitShort, target);
                setViewVisible(view, R.id.countdownSingleUnitShort, countdown.showUnits, target);
                // The refresh interval is the one of the unit that was finally chosen.
                target.setRefreshMillis(refreshMillis);
            }
            else
            {
                int level = countdown.getReductionLevel(calendar);
                if (level > 0)
                {
                    // reduce the shown units to fit the level
                    shownCountdown = countdown.clone();
                    // The first matching compact level wins: years alone, then years/months/days,
                    // then months, weeks or days alone. If no level matches, the units stay as
                    // they are.
                    if (shownCountdown.matchesLevel(Countdown.COMPACT_YEARS, level))
                    {
                        shownCountdown.clearUnits();
                        shownCountdown.addUnit(Countdown.UNIT_YEARS);
                    }
                    else if (shownCountdown.matchesLevel(Countdown.COMPACT_YEARS_MONTHS_DAYS, level))
                    {
                        shownCountdown.clearUnits();
                        shownCountdown.addUnit(Countdown.UNIT_DAYS);
                        shownCountdown.addUnit(Countdown.UNIT_MONTHS);
                        shownCountdown.addUnit(Countdown.UNIT_YEARS);
                    }
                    else if (!shownCountdown.matchesLevel(Countdown.COMPACT_MONTHS_1, level) && !shownCountdown.matchesLevel(Countdown.COMPACT_MONTHS_2, level)
                            && !shownCountdown.matchesLevel(Countdown.COMPACT_MONTHS_3, level) && !shownCountdown.matchesLevel(Countdown.COMPACT_MONTHS_4, level)
                            && !shownCountdown.matchesLevel(Countdown.COMPACT_MONTHS_5, level))
                    {
                        if (!shownCountdown.matchesLevel(Countdown.COMPACT_WEEKS_1, level) && !shownCountdown.matchesLevel(Countdown.COMPACT_WEEKS_2, level)
                                && !shownCountdown.matchesLevel(Countdown.COMPACT_WEEKS_3, level) && !shownCountdown.matchesLevel(Countdown.COMPACT_WEEKS_4, level)
                                && !shownCountdown.matchesLevel(Countdown.COMPACT_WEEKS_5, level))
                        {
                            if (shownCountdown.matchesLevel(Countdown.COMPACT_DAYS_1, level) || shownCountdown.matchesLevel(Countdown.COMPACT_DAYS_2, level)
                                    || shownCountdown.matchesLevel(Countdown.COMPACT_DAYS_3, level) || shownCountdown.matchesLevel(Countdown.COMPACT_DAYS_4, level)
                                    || shownCountdown.matchesLevel(Countdown.COMPACT_DAYS_5, level))
                            {
                                shownCountdown.clearUnits();
                                shownCountdown.addUnit(Countdown.UNIT_DAYS);
                            }
                        }
                        else
                        {
                            shownCountdown.clearUnits();
                            shownCountdown.addUnit(Countdown.UNIT_WEEKS);
                        }
                    }
                    else
                    {
                        shownCountdown.clearUnits();
                        shownCountdown.addUnit(Countdown.UNIT_MONTHS);
                    }
                }
                ElapsedParts parts = shownCountdown.getElapsedParts(calendar);
                boolean showYears = shownCountdown.hasUnit(Countdown.UNIT_YEARS);
                boolean showMonths = shownCountdown.hasUnit(Countdown.UNIT_MONTHS);
                boolean showWeeks = shownCountdown.hasUnit(Countdown.UNIT_WEEKS);
                boolean showDays = shownCountdown.hasUnit(Countdown.UNIT_DAYS);
                boolean showHours = shownCountdown.hasUnit(Countdown.UNIT_HOURS);
                boolean showMinutes = shownCountdown.hasUnit(Countdown.UNIT_MINUTES);
                boolean showSeconds = shownCountdown.hasUnit(Countdown.UNIT_SECONDS);
                // hide leading units that are zero
                if (!shownCountdown.showZeroUnits && parts.years == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_YEARS)
                {
                    if (parts.months == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_MONTHS)
                    {
                        if (parts.weeks == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_WEEKS)
                        {
                            if (parts.days == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_DAYS)
                            {
                                if (parts.hours == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_HOURS)
                                {
                                    if (parts.minutes == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_MINUTES)
                                    {
                                        // Seconds are hidden only when every unit is zero and
                                        // seconds are not the main unit.
                                        if (parts.seconds == 0L && shownCountdown.getMainUnit() != Countdown.UNIT_SECONDS)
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
                boolean showArrow = passed && shownCountdown.showArrowWhenPast || !passed && shownCountdown.showArrowWhenFuture;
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
                target.setRefreshMillis(parts.refreshMillis);
            }
            // The arrow, text and target labels are set for both the single-value and the
            // multi-unit layout, using the reduced copy when one was made.
            setViewText(view, R.id.countdownArrow, getArrowText(shownCountdown, passed), target);
            // In debug mode countdownText is left as the layout defines it.
            if (!debugMode)
                setViewText(view, R.id.countdownText, shownCountdown.text, target);
            setViewText(view, R.id.countdownTargetLong, shownCountdown.formatTarget(context, calendar, false), target);
            setViewVisible(view, R.id.countdownTargetLong, shownCountdown.showTarget, target);
            setViewText(view, R.id.countdownTargetShort, shownCountdown.formatTarget(context, calendar, true), target);
            setViewVisible(view, R.id.countdownTargetShort, shownCountdown.showTarget, target);
        }
        // Size 0 with mode 0 is UNSPECIFIED, so the view is measured at the size its content
        // wants, and the bitmap gets that size.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        view.measure(measureSpec, measureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        catch (OutOfMemoryError e) {
            if (isReportingEnabled() && isReportingEnabled())
                reportException(context, new Exception("OutOfMemoryError"),
                        "w:" + view.getMeasuredWidth() + " h:" + view.getMeasuredHeight() + " tm:"
                        + Runtime.getRuntime().totalMemory() + " fm: " + Runtime.getRuntime().freeMemory(), true);
        }
        // This is null when creating or drawing the bitmap ran out of memory.
        return bitmap;
    }


    public static int scaleForScreen(int value, DisplayMetrics metrics)
    {
        // The value is scaled against the shorter screen side, with 700 as the reference. Value
        // 100 on a 1080 x 1920 screen gives 100 * 1080 / 700 = 154, with the remainder dropped.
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

    public static boolean bindPreference(Preference preference, Context context, final SettingsHostActivity hostActivity, SettingsState appSettings, int moreItemID, Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener, Preference.OnPreferenceClickListener bindPreferenceSummaryToOnClickListener)
    {
        // This is the same as bindPreferenceWithFlag with the extra flag false.
        return setupPremiumPreference(preference, false, context, hostActivity, appSettings, appSettings.inAppInfo, moreItemID, bindPreferenceSummaryToValueListener, bindPreferenceSummaryToOnClickListener);
    }


    public static void showGpsDetectionError(Context context)
    {
        showMessageDialog(context.getString(R.string.could_not_detect) + "\n\n" +context.getString(R.string.gps_only), context);
    }

    public static boolean bindPreferenceWithFlag(Preference preference, boolean additionalPremiumFlag, Context context, final SettingsHostActivity hostActivity, SettingsState appSettings, int moreItemID, Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener, Preference.OnPreferenceClickListener bindPreferenceSummaryToOnClickListener)
    {
        return setupPremiumPreference(preference, additionalPremiumFlag, context, hostActivity,appSettings, appSettings.inAppInfo, moreItemID, bindPreferenceSummaryToValueListener, bindPreferenceSummaryToOnClickListener);
    }



    public static boolean bindPreferenceWithSuffix(Preference preference, boolean additionalPremiumFlag, Context context, final SettingsHostActivity hostActivity, SettingsState appSettings, int moreItemID, Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener, Preference.OnPreferenceClickListener bindPreferenceSummaryToOnClickListener)
    {
        // The preference key plus "_l" is passed as an extra key, so key "sound" gives "sound_l".
        return applyPremiumLockIcon(preference, additionalPremiumFlag, context,hostActivity, appSettings, moreItemID, preference.getKey() + "_l", bindPreferenceSummaryToValueListener, bindPreferenceSummaryToOnClickListener);
    }

    // min max: min < max
    public static double mapRange(double val, double min, double max, double toMin, double toMax) {
        // val <= min: toMin
        // val >= max: toMax
        if (val <= min) return toMin;
        if (val >= max) return toMax;
        // This is linear interpolation: val 5 in 0..10 mapped to 100..200 gives 150.
        return toMin + ((val-min) * (toMax - toMin)) / (max - min);
    }

    public static int roundToInt(double value){
        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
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
    private static void openYoutubeUrl(Context context, String id, boolean fullscreen, int time)
    {
        // start is the offset in seconds. openYoutubeVideo always starts at 0.
        String url = "https://youtu.be/"+id+"?rel=0&autoplay=1&start="+String.valueOf(time);
        openWebsite(context, url);
    }

    public static long maxLong(long d1, long d2) {
        return (d1 > d2) ? d1 : d2;
    }

    public static void copyAllPreferences(SharedPreferences from, SharedPreferences to)
    {
        copyPreferences(from, to, true);
    }

    public static String buildReferrerParams(String referrerId)
    {
        // The result starts with '&' so it can be appended to an existing query. The utm pairs are
        // percent-encoded so they travel as the single referrer value
        // utm_source=ar&utm_campaign=<referrerId>.
        return "&referrer=utm_source%3Dar%26utm_campaign%3D"+referrerId;
    }

    /**
     * The arguments are positional. The model takes the region and pro settings plus the value
     * lastPageIndex has at call time.
     */
    static public ForecastSettings buildWidgetModel(AppSettings appSettings)
    {
        return buildAlarmSettings(
                false,
                true,
                0,
                appSettings.regionSettings.weatherCompactView,
                appSettings.regionSettings.forecastResolution,
                appSettings.proSettings.purchaseState,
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


    static public  int addNoLimitsFlag(int flags)
    {
        // On API 23 and above the flag is OR-ed in. Below that, flags come back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= 0x4000000;
        return flags;
    }

    public static boolean isPreferenceSet(SharedPreferences sp)
    {
        // Any negative initial version counts as not set.
        return getInitialVersion(sp) >= 0;
    }
}
