/*
 * onUpdate builds one RemoteViews from the layout that getLayoutId returns. It fills the text from
 * the system's next alarm clock, makes a tap open the app, and pushes the same views to every
 * widget id passed in. The text is read only when an update runs, so it is as current as the last
 * onUpdate.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.gallatra.weatherproof.R;

/**
 * Home screen widget with the next wake-up time of this app; a tap opens the app. It is
 * refreshed whenever the alarms change (SettingsHelper.notifyWidgets).
 */
public class MainWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        views.setTextViewText(R.id.widgetText, getNextAlarmText(context));
        // If the package has no launcher activity this is null, and the text is then shown without
        // a tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            views.setOnClickPendingIntent(R.id.widgetText,
                    PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // Every instance gets the same views; an empty id array updates nothing.
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Subclasses override this only to change the layout, so each layout must contain widgetText.
     */
    int getLayoutId() {
        return R.layout.widget_main;
    }

    /**
     * The weekday and time of the next alarm clock that this app set, or "no" when there is none.
     */
    static String getNextAlarmText(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager is treated as no alarm.
        AlarmManager.AlarmClockInfo next = alarmManager != null ? alarmManager.getNextAlarmClock() : null;
        // The system reports the next alarm clock of any app; only ours is shown.
        if (next == null || next.getShowIntent() == null
                || !context.getPackageName().equals(next.getShowIntent().getCreatorPackage())) {
            return context.getString(R.string.no);
        }
        return DateUtils.formatDateTime(context, next.getTriggerTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }
}
