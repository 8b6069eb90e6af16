/*
 * Carries one countdown and its target between the countdown list, the editors and the widget
 * configuration screens, through intent extras and the saved-instance bundle under matching keys.
 * loadFromIntent fills in what the intent lacks from the widget: the provider class from
 * AppWidgetManager, the key from the widget id and the countdown from the preferences. The
 * provider's simple name also gives the default style, and that style's size suffix filters the
 * style lists a widget may offer. Outside a widget every style is offered.
 */
package app.countdown;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.settings.SettingsHelper;

import com.gallatra.weatherproof.R;

import java.util.ArrayList;

/**
 * One countdown being edited and where it belongs: a position of the countdown list (index, and
 * key, the preference key it is saved under) or a home-screen widget (widgetId not 0). It travels
 * between the countdown screens in the intent and the saved-instance bundle. A null countdown
 * returned by an editor means the user removed it.
 */
public class CountdownResult {
    public Countdown countdown;
    /**
     * For a widget launched without a key, this becomes the widget id as text, for example "42".
     */
    public String key = "";
    /**
     * Position in the countdown list; 0 when the intent carries none.
     */
    public int index;
    /**
     * The home-screen widget the countdown is shown on, 0 for a countdown of the app's list.
     */
    public int widgetId;
    /**
     * Class name of the widget's provider, which gets the update broadcast; empty for the list.
     */
    String targetClassName = "";

    public void saveToIntent(Intent intent) {
        // Uses the same keys that loadFromIntent reads and saveToBundle writes.
        intent.putExtra("countdown", countdown);
        intent.putExtra("countdownKey", key);
        intent.putExtra("countdownIndex", index);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("countdownTarget", targetClassName);
    }

    /**
     * A widget's configuration screen is started with only the widget id. Then the provider is
     * looked up and the countdown comes from the preferences under the widget id, or is a new one
     * in the widget's default style.
     */
    public void loadFromIntent(Intent intent, Context context) {
        // Missing ints read as 0, so a plain list edit yields widgetId 0, and a bare widget launch
        // yields index 0.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        index = intent.getIntExtra("countdownIndex", 0);
        String savedKey = intent.getStringExtra("countdownKey");
        String savedTarget = intent.getStringExtra("countdownTarget");
        // A target carried in the intent wins; only a bare widget launch asks the manager, and an
        // unknown widget gives an empty name.
        if (savedTarget != null) {
            targetClassName = savedTarget;
        } else if (widgetId != 0) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
            targetClassName = info != null ? info.provider.getClassName() : "";
        }
        // For a list entry launched without a key, key keeps its current value, "" by default.
        if (savedKey != null) {
            key = savedKey;
        } else if (widgetId != 0) {
            key = String.valueOf(widgetId);
        }
        // With no countdown extra and no widget, countdown keeps its current value.
        if (intent.hasExtra("countdown")) {
            countdown = (Countdown) intent.getSerializableExtra("countdown");
        } else if (widgetId != 0) {
            // The new countdown starts in the provider name's default style; stored values replace
            // it only when hasSavedCountdown finds them under key.
            countdown = new Countdown(getProviderName());
            SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
            if (countdown.hasSavedCountdown(prefs, key)) {
                countdown.loadFromPreferences(prefs, key);
            }
        }
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putSerializable("countdown", countdown);
        bundle.putString("countdownKey", key);
        bundle.putInt("countdownIndex", index);
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        bundle.putString("countdownTarget", targetClassName);
    }

    public void restoreFromBundle(Bundle bundle) {
        // Missing entries come back as a null countdown, empty strings and zeros.
        countdown = (Countdown) bundle.getSerializable("countdown");
        key = bundle.getString("countdownKey", "");
        index = bundle.getInt("countdownIndex", 0);
        widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        targetClassName = bundle.getString("countdownTarget", "");
    }

    /**
     * The widget provider to tell about a change, or null for a countdown of the app's list.
     */
    public Class getTargetActivity() {
        // A widget whose provider name is unknown also gets null, the same as a list countdown.
        if (widgetId == 0 || targetClassName == null || targetClassName.isEmpty()) {
            return null;
        }
        try {
            // A provider name that does not resolve to a class gives null instead of an exception.
            return Class.forName(targetClassName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The styles the countdown can take: all of them for the app's list, for a widget those of
     * the widget's size.
     */
    public CharSequence[] getStyles(Context context) {
        return getStyleValues(context);
    }

    public CharSequence[] getStyleValues(Context context) {
        // Keeps countdownStylesValues in array order, dropping the values fitsWidget rejects.
        String[] values = context.getResources().getStringArray(R.array.countdownStylesValues);
        ArrayList<CharSequence> result = new ArrayList<>();
        for (String value : values) {
            if (fitsWidget(value)) {
                result.add(value);
            }
        }
        return result.toArray(new CharSequence[0]);
    }

    /**
     * Labels in the order of getStyleValues; countdownStylesEntries parallels
     * countdownStylesValues.
     */
    public CharSequence[] getStyleLabels(Context context) {
        String[] values = context.getResources().getStringArray(R.array.countdownStylesValues);
        String[] labels = context.getResources().getStringArray(R.array.countdownStylesEntries);
        ArrayList<CharSequence> result = new ArrayList<>();
        // Stops at the shorter of the two arrays and keeps labels in step with the values that
        // getStyleValues keeps.
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (fitsWidget(values[i])) {
                result.add(labels[i]);
            }
        }
        return result.toArray(new CharSequence[0]);
    }

    /**
     * Styles of the array that can show years; "_2_1" styles show only months, weeks and days.
     * allSizes skips the widget-size check.
     */
    public CharSequence[] getYearStyles(Context context, int valuesArrayId, boolean allSizes) {
        ArrayList<CharSequence> result = new ArrayList<>();
        for (String value : context.getResources().getStringArray(valuesArrayId)) {
            // A value ending in "_2_1" is left out even when allSizes is true.
            if (!value.endsWith("_2_1") && (allSizes || fitsWidget(value))) {
                result.add(value);
            }
        }
        return result.toArray(new CharSequence[0]);
    }

    /**
     * Month and day lists apply only the size filter, through filterStyles.
     */
    public CharSequence[] getMonthStyles(Context context, int valuesArrayId, boolean allSizes) {
        return filterStyles(context, valuesArrayId, allSizes);
    }

    public CharSequence[] getDayStyles(Context context, int valuesArrayId, boolean allSizes) {
        return filterStyles(context, valuesArrayId, allSizes);
    }

    private CharSequence[] filterStyles(Context context, int valuesArrayId, boolean allSizes) {
        ArrayList<CharSequence> result = new ArrayList<>();
        for (String value : context.getResources().getStringArray(valuesArrayId)) {
            if (allSizes || fitsWidget(value)) {
                result.add(value);
            }
        }
        return result.toArray(new CharSequence[0]);
    }

    /**
     * A widget takes only styles with the size suffix of its default style, e.g. "_1_1".
     */
    private boolean fitsWidget(String style) {
        if (widgetId == 0) {
            return true;
        }
        // The default style comes from a new Countdown built from the provider name on every call.
        String defaultStyle = new Countdown(getProviderName()).style;
        // The inner lastIndexOf finds the last underscore and the outer one the underscore before
        // it. For a default style ending in "_1_1", substring(sizeStart) gives "_1_1". With fewer
        // than two underscores, sizeStart is -1 and every style fits.
        int sizeStart = defaultStyle.lastIndexOf('_', defaultStyle.lastIndexOf('_') - 1);
        return sizeStart < 0 || style.endsWith(defaultStyle.substring(sizeStart));
    }

    /**
     * The provider's simple class name, e.g. "CountdownWidget_1_1", which Countdown maps to a
     * style.
     */
    private String getProviderName() {
        if (targetClassName == null) {
            return "";
        }
        // A name with no dot comes back whole, since lastIndexOf gives -1 and substring then
        // starts at 0.
        return targetClassName.substring(targetClassName.lastIndexOf('.') + 1);
    }
}
