/*
 * Shows the workout history as an activity: a calendar that marks every stored workout with the
 * medal its week earned, plus, for a selected day, that day's workouts, the week's medal rows and
 * its score chart. onCreate builds the calendar events from settings.workoutSettings.store and
 * shows today. Each tap on a calendar day rebuilds the lower panel through showWorkoutsOn for that
 * day.
 */
package com.gallatra.gentlewakeup.Workout;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.applandeo.materialcalendarview.CalendarView;
import com.gallatra.weatherproof.R;
import com.github.mikephil.charting.charts.BarChart;

import workout.WeekScore;
import workout.WorkoutEntry;

import app.settings.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

public class WorkoutHistory extends WorkoutListActivity {
    View historyView, timeOfDayFrame;
    CalendarView calendarView;
    LinearLayout workoutsLayout;
    BarChart workoutWeekScoreChart;
    LinearLayout bronzeLayout, silverLayout, goldLayout;
    View workoutWeekCardView;
    TextView weekTargetText;
    ImageView shareButton;
    CardView calendarCardView;

    /**
     * Checks run from the highest medal down, so a week with a four-week streak shows gold rather
     * than silver or bronze; a week that never qualified gets the plain workout icon.
     */
    private int getMedalDrawable(int week) {
        if (settings.workoutSettings.hasFourWeekStreak(week, null)) return R.drawable.medal_gold;
        else if (settings.workoutSettings.hasTwoWeekStreak(week, null)) return R.drawable.medal_silver;
        else if (settings.workoutSettings.isWeekQualifiedAt(week, null)) return R.drawable.medal_bronze;
        return R.drawable.workout;
    }

    /**
     * Clears the previous rows first so that repeated day taps replace the list instead of growing
     * it. The medal rows and chart follow the week that contains the chosen day.
     */
    private void showWorkoutsOn(Calendar day) {
        workoutsLayout.removeAllViews();
        long time = day.getTimeInMillis();
        int week = settings.workoutSettings.getWeekIndex(time);
        ArrayList<WorkoutEntry> workMinutes = settings.workoutSettings.getWorkoutsOfDay(time, null);
        SettingsHelper.setVisibleOrGone(bronzeLayout, settings.workoutSettings.isWeekQualifiedAt(week, null));
        SettingsHelper.setVisibleOrGone(silverLayout, settings.workoutSettings.hasTwoWeekStreak(week, null));
        SettingsHelper.setVisibleOrGone(goldLayout, settings.workoutSettings.hasFourWeekStreak(week, null));
        WeekScore weekScore = settings.workoutSettings.getWeekScore(week);
        SettingsHelper.fillWeekScoreChart(workoutWeekScoreChart, weekScore, null);

        // DateFormat.format accepts the millisecond value in work.time as a Number and prints it
        // as a 24-hour time.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // Walks the day's list backwards, so the last entry returned appears at the top.
        for (int n = workMinutes.size() - 1; n >= 0; n--) {
            WorkoutEntry work = workMinutes.get(n);
            View row = getLayoutInflater().inflate(R.layout.workout_history_row, null);
            ImageView awardImage = row.findViewById(R.id.awardImage);
            // Every row of the day gets the same icon, the medal earned by that day's week.
            awardImage.setImageResource(getMedalDrawable(week));
            TextView date = row.findViewById(R.id.workoutDate);
            date.setText(format.format(work.time));
            TextView workout = row.findViewById(R.id.workoutText);
            String text = String.format("%s - %s", work.name, SettingsHelper.formatDuration(work.minutes));
            workout.setText(text);
            workoutsLayout.addView(row);
        }
        SettingsHelper.scaleViewLayout(workoutsLayout, SettingsHelper.getScaleFactor(metrics));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_history);

        timeOfDayFrame = findViewById(R.id.timeOfDayMainFrame);
        calendarView = findViewById(R.id.calendarView);
        workoutsLayout = findViewById(R.id.workoutsLayout);
        weekTargetText = findViewById(R.id.weekTarget);
        workoutWeekCardView = findViewById(R.id.workoutWeekCardView);
        workoutWeekScoreChart = findViewById(R.id.workoutWeekScoreChart);
        calendarCardView = findViewById(R.id.calendarCardView);
        bronzeLayout = findViewById(R.id.bronzeLayout);
        silverLayout = findViewById(R.id.silverLayout);
        goldLayout = findViewById(R.id.goldLayout);
        shareButton = findViewById(R.id.share);
        historyView = findViewById(R.id.history);
        // The history icon is hidden because this screen already is the history.
        SettingsHelper.setVisibleOrGone(historyView, false);

        ArrayList<EventDay> events = new ArrayList<>();
        // One event per stored entry, so a day with several workouts gets several events on the
        // same date.
        for (WorkoutEntry entry: settings.workoutSettings.store.entries) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(entry.time);
            int icon = getMedalDrawable(settings.workoutSettings.getWeekIndex(entry.time));
            events.add(new EventDay(day, icon));
        }
        calendarView.setEvents(events);
        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                showWorkoutsOn(eventDay.getCalendar());
            }
        });

        SettingsHelper.setupSharePromo(shareButton, timeOfDayFrame, context, calendarCardView, settings);
        SettingsHelper.setupWeekScoreChart(context, workoutWeekScoreChart);
        SettingsHelper.scaleViewLayout(timeOfDayFrame, SettingsHelper.getScaleFactor(metrics));
        // Starts with today selected so the panel is never empty on open.
        showWorkoutsOn(Calendar.getInstance());
    }
}
