package app.fragment;

import app.countdown.Countdown;

import app.prefs.AppSettings;

import app.settings.SettingsHelper;

import app.theme.ThemeSettings;

import app.show.BaseForecastAdapter;

import app.show.ShowListener;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Pager over countdown pages. How countdowns map to pages depends on the mode and the compact
 * flag.
 */
public class CountdownPagerAdapter extends BaseForecastAdapter {

    boolean needsRefresh;

    public CountdownPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Converts a countdown index into a page index.
     */
    public int scaleWithSettings(int position) {
        return scalePosition(state, position);
    }

    /**
     * Must agree with CountdownFragment, which shows itemsPerPage - 1 = 3 tiles per page. Example:
     * countdown 7 in the second mode lands on page 2 (7 / 3).
     */
    public static int scalePosition(ForecastSettings settings, int position) {
        // In the second mode three countdowns share one page
        if (settings.mode == SettingsHelper.modeSecond) {
            return position / 3;
        } else if (settings.compact) {
            return 1;
        } else {
            return position;
        }
    }

    /**
     * Page of the selected countdown, or 0 when no id matches or the list is empty.
     */
    public static int findCurrentIndex(ForecastSettings settings) {
        for (int i = 0; i < settings.countdowns.items.size(); i++) {
            if (settings.countdowns.items.get(i).id.equals(settings.selectedId)) {
                return scalePosition(settings, i);
            }
        }
        return 0;
    }

	@Override
	public void onRefresh(boolean shouldCreate) {
	}

    @Override
    public int getCount() {
        if (state.compact) {
            return 1;
        } else {
            // Last index scaled plus one, e.g. 7 countdowns in the second mode give 6 / 3 + 1 = 3
            // pages. Never below 1, so an empty list still gets one page.
            return Math.max(scaleWithSettings(state.countdowns.items.size() - 1) + 1, 1);
        }
    }

	@Override
	public Fragment getItem(int position) {
		Fragment retval = new CountdownFragment();
		((BasePageFragment)retval).init(preferences, activity, context, settings, listener, state, displayMetrics, position);
		return retval;
	}

	@Override
	public void setup(SharedPreferences preferences, Activity activity,
                  Context context, ThemeSettings theme, AppSettings settings, ShowListener listener, ForecastSettings state) {
		super.setup(preferences, activity, context, theme, settings, listener, state);
		// Set when the countdowns feature is not available for these preferences.
		needsRefresh = !this.settings.isAvailable(this.settings.countdownsFeature.key, preferences);
		if (state.mode == SettingsHelper.lastPageIndex) {
			state.countdowns.refresh();
		}
		refresh(true);
	}

	@Override
	public boolean needsReload() {
		// Lists match only if they hold equal items in the same order.
		ArrayList<Countdown> newList = settings.proSettings.getCountdowns();
		boolean isSame = newList.size() == state.countdowns.items.size();
		if (isSame) {
			for (int i = 0; i < newList.size(); i++) {
				if (!newList.get(i).equals(state.countdowns.items.get(i))) {
					isSame = false;
					break;
				}
			}
		}
		if (SettingsHelper.isGooglePlayBuild()) {
			// In random mode this reloads even when the list is unchanged.
			return state.mode == SettingsHelper.lastPageIndex
					&& (!isSame || state.countdowns.mode.equals("random"));
		} else {
			return false;
		}
	}

}
