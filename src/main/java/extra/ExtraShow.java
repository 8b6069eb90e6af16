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

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        WakeupWorkoutFragment page = new WakeupWorkoutFragment();
        page.init(preferences, activity, context, appSettings, showListener, forecastSettings, metrics, position);
        return page;
    }
}
