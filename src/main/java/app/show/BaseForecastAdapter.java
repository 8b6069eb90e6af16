/*
 * Base class for one part of the morning show. onInit stores the shared objects and reads the
 * display metrics, so it must run before anything else. requestForecast then calls onRefresh and
 * reports back through notifyInitFinished, both synchronously unless a subclass overrides it.
 * getCount and getItem give the pager its pages.
 */
package app.show;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.fragment.ForecastSettings;
import app.prefs.AppSettings;
import app.theme.ThemeSettings;

/**
 * One sub-show of the morning show: a run of pages the show puts into its pager. The show calls
 * onInit once, then requestForecast whenever it restarts; each call is answered with
 * showListener.onInitFinished once the pages are ready.
 */
public abstract class BaseForecastAdapter {
    protected final FragmentManager fragmentManager;

    public SharedPreferences preferences;
    public Activity activity;
    public Context context;
    public ThemeSettings theme;
    public AppSettings appSettings;
    public ShowListener showListener;
    public ForecastSettings forecastSettings;
    public DisplayMetrics metrics;

    public BaseForecastAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void onInit(SharedPreferences preferences, Activity activity, Context context, ThemeSettings theme,
                       AppSettings appSettings, ShowListener showListener, ForecastSettings forecastSettings) {
        this.preferences = preferences;
        this.activity = activity;
        this.context = context;
        this.theme = theme;
        this.appSettings = appSettings;
        this.showListener = showListener;
        this.forecastSettings = forecastSettings;
        metrics = new DisplayMetrics();
        // Metrics of the activity's default display; activity must not be null here.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Rebuilds the pages through onRefresh and reports them ready. Sub-shows that load their data
     * in the background override this and call notifyInitFinished when done.
     */
    public void requestForecast(boolean forceNetwork) {
        onRefresh(forceNetwork);
        // Reported right after onRefresh returns, on the same thread.
        notifyInitFinished();
    }

    /**
     * Does nothing by default, so requestForecast only reports ready.
     */
    public void onRefresh(boolean shouldCreate) {
    }

    public void notifyInitFinished() {
        // Without a listener the ready signal is dropped.
        if (showListener != null) {
            showListener.onInitFinished();
        }
    }

    /**
     * True when the data behind the pages changed and the show should restart to show it.
     */
    public boolean isReady() {
        // The base class never asks for a restart.
        return false;
    }

    public void onVisibilityChanged(boolean isVisible) {
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);
}
