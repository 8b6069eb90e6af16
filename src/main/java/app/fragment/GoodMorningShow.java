/*
 * Supplies the morning show's greeting sub-show as a one-page adapter. onInit hands the show's
 * objects to the base adapter before calling requestForecast. getItem builds a GreetingPage and
 * gives it those objects through init, and onCreateView then reads them to fill in the greeting,
 * the date and the text color.
 */
package app.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.settings.SettingsHelper;
import app.show.BaseForecastAdapter;

import com.gallatra.weatherproof.R;

/**
 * The first sub-show of the morning show: one page with the good-morning greeting and today's
 * date.
 */
public class GoodMorningShow extends BaseForecastAdapter {

    public GoodMorningShow(FragmentManager fm) {
        super(fm);
    }

    /** The greeting needs no data: it reports ready at once, so the show's init chain goes on. */
    @Override
    public void onInit(android.content.SharedPreferences preferences, android.app.Activity activity, android.content.Context context,
                       app.theme.ThemeSettings theme, app.prefs.AppSettings appSettings, app.show.ShowListener showListener,
                       ForecastSettings forecastSettings) {
        super.onInit(preferences, activity, context, theme, appSettings, showListener, forecastSettings);
        requestForecast(true);
    }

    @Override
    public int getCount() {
        // There is always one page, so getItem is only asked for position 0.
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a fresh page on each call and gives it its objects through init right away.
        GreetingPage page = new GreetingPage();
        page.init(preferences, activity, context, appSettings, showListener, forecastSettings, metrics, position);
        return page;
    }

    /**
     * Layout wakeupshow_good_morning: TextView titleText (the greeting), TextView date, View
     * timeOfDayMainFrame (scaled to the screen).
     */
    public static class GreetingPage extends BasePageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.wakeupshow_good_morning, container, false);

            // Without init the inflated layout is returned empty.
            if (activity == null) {
                return view;
            }

            TextView greetingText = (TextView) view.findViewById(R.id.titleText);
            TextView dateText = (TextView) view.findViewById(R.id.date);

            // An empty greeting falls back to the good_morning string.
            String greeting = state.goodMorningText;
            if (greeting == null || greeting.isEmpty()) {
                greeting = context.getString(R.string.good_morning);
            }
            greetingText.setText(greeting);
            // The greeting and the date both take the tutorial settings' text color.
            greetingText.setTextColor(settings.tutorialSettings.textColor);

            // Formatted once, when the view is created, with the weekday and the date; the page
            // does not update it afterwards.
            dateText.setText(DateUtils.formatDateTime(context, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
            dateText.setTextColor(settings.tutorialSettings.textColor);

            SettingsHelper.scaleViewLayout(view.findViewById(R.id.timeOfDayMainFrame), SettingsHelper.getScaleFactor(displayMetrics));

            // A tap anywhere on the page is reported to the show as user interaction.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onUserInteraction();
                }
            });
            return view;
        }

        @Override
        public int getTitleRes() {
            return state.titleRes;
        }

        /**
         * The greeting has no settings of its own, so the settings icon is hidden.
         */
        @Override
        public boolean isEnabled() {
            return false;
        }
    }
}
