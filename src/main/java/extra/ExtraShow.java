/*
 * Adapts the morning show's final section to a pager with a single workout page. Each getItem call
 * builds that page fresh and passes it the adapter's inherited preferences, context, settings,
 * listener and metrics.
 */
package extra;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.show.BaseForecastAdapter;

import com.gallatra.gentlewakeup.Workout.WakeupWorkoutFragment;

/**
 * The last sub-show of the morning show: one page with the morning workout.
 */
public class ExtraShow extends BaseForecastAdapter {

    public ExtraShow(FragmentManager fm) {
        super(fm);
    }

    /** The workout page needs no data: it reports ready at once, so the show's init chain goes on. */
    @Override
    public void onInit(android.content.SharedPreferences preferences, android.app.Activity activity, android.content.Context context,
                       app.theme.ThemeSettings theme, app.prefs.AppSettings appSettings, app.show.ShowListener showListener,
                       app.fragment.ForecastSettings forecastSettings) {
        super.onInit(preferences, activity, context, theme, appSettings, showListener, forecastSettings);
        requestForecast(true);
    }

    @Override
    public int getCount() {
        // Only position 0 exists, so the pager asks getItem only for the workout page.
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call returns a new fragment, which receives its data through init rather than
        // through fragment arguments.
        WakeupWorkoutFragment page = new WakeupWorkoutFragment();
        page.init(preferences, activity, context, appSettings, showListener, forecastSettings, metrics, position);
        return page;
    }
}
