/*
 * Bundles the morning show's options in one serializable object that travels whole under KEY, as
 * an intent extra or in a saved-instance bundle. Loading never replaces this object: copyFrom
 * copies each field of the stored one into it, so a reference held elsewhere stays valid. A
 * missing extra leaves the current values. The countdown list is taken over as the same object.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.countdown.CountdownDataList;

import com.gallatra.weatherproof.R;

import java.io.Serializable;

/**
 * What one run of the morning show presents and how: the sub-shows (good morning, weather,
 * countdowns, extra page), page timing, and the page settings the user may change while it runs.
 * It is handed to the show in the intent and kept across recreation in the saved-instance bundle.
 */
public class ForecastSettings implements Serializable {
    /**
     * The single key used for both the intent and the bundle.
     */
    static final String KEY = "forecastSettings";

    public boolean showGoodMorning;
    public boolean showWeather;
    public boolean showCountdowns;
    public boolean showExtra;
    /**
     * Pages advance by themselves after titleRes seconds each.
     */
    public boolean autoAdvance;
    /**
     * The extra (workout) page starts its quick workout at once.
     */
    public boolean autoStart;
    public String goodMorningText = "";
    /**
     * Seconds a page stays before the show advances.
     */
    public int titleRes = 8;
    public float alpha = 1f;
    /**
     * How the countdown pages are used: SettingsHelper.lastPageIndex shows them, defaultCount and
     * modeSecond let the user pick one, defaultRepeat previews a single countdown.
     */
    public int mode;
    /**
     * Id of the countdown the show starts on in the picking modes.
     */
    public String selectedId = "";
    /**
     * After copyFrom this is never null, because a null list is replaced by an empty one.
     */
    public CountdownDataList countdowns = new CountdownDataList();
    /**
     * All countdowns on one page.
     */
    public boolean compact;
    /**
     * Weather as a compact list instead of one page per time step.
     */
    public boolean compactView;
    /**
     * Weather time steps: 0 today's periods, 1 days, 2 three hours, 3 hours.
     */
    public int viewType;
    public boolean showClothes;
    /**
     * Index into WeatherSettings.clothSettings of the outdoor activity the clothes are chosen for.
     */
    public int activityIndex;
    /**
     * 4 when the show was opened from the app, so choices made on its pages are saved to the
     * settings; otherwise they last only for this run.
     */
    public int pageMode;
    /**
     * Page-layout index handed in by the caller (0 for every caller so far).
     */
    public int pageIndex;
    public int rowHeight;
    /**
     * The weather shows only its first page.
     */
    public boolean singlePage;
    /**
     * The request code the show was started with.
     */
    public int requestCode;

    public void saveToIntent(Intent intent) {
        // Stores the whole object, countdown list included, under KEY.
        intent.putExtra(KEY, this);
    }

    /**
     * An intent without settings leaves the current values; an empty greeting gets the default.
     */
    public void loadFromIntent(Intent intent, Context context) {
        // Null when the intent carries no settings.
        ForecastSettings stored = (ForecastSettings) intent.getSerializableExtra(KEY);
        if (stored != null) {
            copyFrom(stored);
        }
        // Runs whether or not anything was copied, so a null or empty greeting, stored or current,
        // always gets the default.
        if (goodMorningText == null || goodMorningText.isEmpty()) {
            goodMorningText = context.getString(R.string.good_morning);
        }
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putSerializable(KEY, this);
    }

    public void restoreFromBundle(Bundle bundle) {
        // Unlike loadFromIntent, this fills in no default greeting.
        ForecastSettings stored = (ForecastSettings) bundle.getSerializable(KEY);
        if (stored != null) {
            copyFrom(stored);
        }
    }

    private void copyFrom(ForecastSettings other) {
        // Every field must be listed here; a field added to the class but not copied keeps its old
        // value after a load.
        showGoodMorning = other.showGoodMorning;
        showWeather = other.showWeather;
        showCountdowns = other.showCountdowns;
        showExtra = other.showExtra;
        autoAdvance = other.autoAdvance;
        autoStart = other.autoStart;
        goodMorningText = other.goodMorningText;
        titleRes = other.titleRes;
        alpha = other.alpha;
        mode = other.mode;
        selectedId = other.selectedId;
        // A null list becomes a new empty one, so later code can use countdowns without a null
        // check.
        countdowns = other.countdowns != null ? other.countdowns : new CountdownDataList();
        compact = other.compact;
        compactView = other.compactView;
        viewType = other.viewType;
        showClothes = other.showClothes;
        activityIndex = other.activityIndex;
        pageMode = other.pageMode;
        pageIndex = other.pageIndex;
        rowHeight = other.rowHeight;
        singlePage = other.singlePage;
        requestCode = other.requestCode;
    }
}
