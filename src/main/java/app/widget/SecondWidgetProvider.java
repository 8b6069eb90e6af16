/*
 * The same next-alarm widget as MainWidgetProvider, built from widget_second; only the layout
 * differs.
 */
package app.widget;

import com.gallatra.weatherproof.R;

/**
 * The larger variant of the next wake-up widget.
 */
public class SecondWidgetProvider extends MainWidgetProvider {

    @Override
    int getLayoutId() {
        return R.layout.widget_second;
    }
}
