/*
 * Supplies CountdownFragment pages, all sharing the inherited forecastSettings object and told
 * apart only by position. scalePosition turns an entry index into a page index, and getCount and
 * findCurrentIndex both use it. onInit sets needsRefresh and, in lastPageIndex mode, refreshes the
 * countdown list before requesting a forecast. isReady compares the active countdowns with the
 * entries already shown.
 */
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

public class CountdownPagerAdapter extends BaseForecastAdapter {

    boolean needsRefresh;

    public CountdownPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Converts a countdown index into a page index.
     */
    public int scaleWithSettings(int position) {
        return scalePosition(forecastSettings, position);
    }

    /**
     * modeSecond is checked before compact and puts three entries on each page, so index 7 maps to
     * page 2. Compact places every entry on page 0, and otherwise each entry gets its own page.
     */
    public static int scalePosition(ForecastSettings settings, int position) {
        // In the second mode three countdowns share one page
        if (settings.mode == SettingsHelper.modeSecond) {
            return position / 3;
        } else if (settings.compact) {
            return 0;
        } else {
            return position;
        }
    }

    /**
     * Returns the page of the first entry whose style equals selectedId, or 0 when none matches.
     */
    public static int findCurrentIndex(ForecastSettings settings) {
        for (int i = 0; i < settings.countdowns.entries.size(); i++) {
            if (settings.countdowns.entries.get(i).style.equals(settings.selectedId)) {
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
        if (forecastSettings.compact) {
            return 1;
        } else {
            // The page count is the last entry's page plus one: 7 entries in modeSecond give 6/3 +
            // 1 = 3 pages. With no entries the result is index -1, scaled to 0 (modeSecond) or -1,
            // and max keeps it at one page.
            return Math.max(scaleWithSettings(forecastSettings.countdowns.entries.size() - 1) + 1, 1);
        }
    }

	@Override
	public Fragment getItem(int position) {
		Fragment retval = new CountdownFragment();
		((BasePageFragment)retval).init(preferences, activity, context, appSettings, showListener, forecastSettings, metrics, position);
		return retval;
	}

	@Override
	public void onInit(SharedPreferences preferences, Activity activity,
                  Context context, ThemeSettings theme, AppSettings settings, ShowListener listener, ForecastSettings state) {
		super.onInit(preferences, activity, context, theme, settings, listener, state);
		// Set when the countdowns feature is not available under these preferences.
		needsRefresh = !this.appSettings.isAvailable(this.appSettings.countdownsFeature.featureId, preferences);
		// Only lastPageIndex mode refreshes the entries before the forecast request.
		if (state.mode == SettingsHelper.lastPageIndex) {
			state.countdowns.refresh();
		}
		requestForecast(true);
	}

	@Override
	public boolean isReady() {
		// The lists match only if they have the same size and equal elements in the same order.
		ArrayList<Countdown> newList = appSettings.proSettings.getActiveCountdowns();
		boolean isSame = newList.size() == forecastSettings.countdowns.entries.size();
		if (isSame) {
			for (int i = 0; i < newList.size(); i++) {
				if (!newList.get(i).equals(forecastSettings.countdowns.entries.get(i))) {
					isSame = false;
					break;
				}
			}
		}
		// Returns true only on the Google Play build in lastPageIndex mode, when the lists differ
		// or the countdown mode is "random". On any other build it is always false.
		if (SettingsHelper.isGooglePlayBuild()) {
			return forecastSettings.mode == SettingsHelper.lastPageIndex
					&& (!isSame || forecastSettings.countdowns.mode.equals("random"));
		} else {
			return false;
		}
	}

}
