/*
 * Defines the common base for pager pages. Pages are built without constructor arguments and then
 * handed their shared context through init, which stores preferences, activity, settings,
 * listener, display metrics, the shared ForecastSettings state and the page position in public
 * fields. Subclasses must supply getTitleRes, and they may override the default icon, the
 * capability flags and the empty event hooks that the host calls.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.prefs.AppSettings;

import app.show.ShowListener;

import com.gallatra.weatherproof.R;

public abstract class BasePageFragment extends Fragment {

    public int position;
    public SharedPreferences preferences;
    public Activity activity;
	public AppSettings settings;
    public Context context;
    public ShowListener callbacks;
    public DisplayMetrics displayMetrics;
    public ForecastSettings state;

    /**
     * Must run before the view is created, because subclasses read these fields there. Only
     * references are stored, so every page given the same state object sees the changes any other
     * page makes to it.
     */
    public void init(SharedPreferences preferences, Activity activity,
                     Context context, AppSettings settings,
                     ShowListener listener, ForecastSettings state,
                     DisplayMetrics displayMetrics, int position) {
        this.activity = activity;
        this.context = context;
        this.settings = settings;
        this.preferences = preferences;
        this.callbacks = listener;
        this.displayMetrics = displayMetrics;
        this.state = state;
        this.position = position;
    }

    public int getIconRes() {
        return R.drawable.activity;
    }
    
    public abstract int getTitleRes();
    
    /**
     * By default a page denies create and edit. CountdownFragment enables both only in
     * lastPageIndex mode.
     */
    public boolean allowsCreate() {
        return false;
    }
    
    public boolean allowsEdit() {
        return false;
    }
    
    public boolean isWide() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public void onDataChanged() {

    }

    public void onCompactClicked() {

    }

    public void onButtonBound(Button view) {

    }

    public void onAddPressed() {

    }
}
