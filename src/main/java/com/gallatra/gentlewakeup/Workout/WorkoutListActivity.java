/*
 * Base screen for workout lists. It loads AppSettings and the workout store on create and reloads
 * them after any child activity returns. On each start it cancels the reminder notification and
 * calls refreshWorkouts, which subclasses fill in. bindView wires a row's buttons to listeners
 * that find the entry again through the row tag. Those listeners call back into rescaleScores,
 * toggleFavorite and updateWorkoutInfo, and the callbacks change the shared settings object.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.weatherproof.R;
import com.github.mikephil.charting.charts.BarChart;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.settings.BaseThemedActivity;
import app.settings.SettingsHelper;
import workout.WeekScore;
import workout.WorkoutEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Containing Common elements for workout list
 */
public class WorkoutListActivity extends BaseThemedActivity {
    SharedPreferences prefs;
    Context context;
    DisplayMetrics metrics;
    AppSettings settings;
    /**
     * Formats entry dates as day/month; March 7 becomes "07/03".
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM");

    /**
     * Non-Play builds open the premium preference screen with request code 901, and
     * onActivityResult reloads settings afterwards. Play builds only show a dialog.
     */
    public static void startPremiumActivity(Activity callingActivity, AppSettings settings) {
        if (!SettingsHelper.isGooglePlayBuild()) {
            SettingsState state = new SettingsState();
            state.appSettings = settings;
            state.inAppInfo = settings.workoutsFeature;
            SettingsFragment.startActivityWithSettings(callingActivity, state, 901, PremiumPreferenceActivity.class);
        } else {
            SettingsHelper.showGetFullAppDialog(callingActivity, SettingsHelper.getPremiumFreeMessage(callingActivity));
        }
    }

    /**
     * The settings travel in the extra "appSettings", so the target class must read that key.
     */
    static Intent buildIntent(Activity callingActivity, AppSettings settings, Class<?> intentThis) {
        Intent intent = new Intent(callingActivity, intentThis);
        intent.putExtra("appSettings", settings);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every request and result code, so changes made in any screen launched from here
        // are picked up.
        settings.load(prefs);
        settings.workoutSettings.loadStore( context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = SettingsHelper.getAppPreferences(this);

        getIntent();

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        settings = new AppSettings(context);
        settings.load(prefs);
        settings.workoutSettings.loadStore( context);
        // Lets the list appear over the lock screen and dismisses the keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so opening the list clears a pending workout reminder before the
        // lists are redrawn.
        WorkoutReminder.cancelNotification(this);

        refreshWorkouts();
    }

    /**
     * Does nothing here; subclasses rebuild their lists in it.
     */
    public void refreshWorkouts() {
        //override me
    }

    public void openPremium() {
        WorkoutListActivity.startPremiumActivity(this, settings);
    }

    Intent newIntentFor(Class<?> theClass) {
        return buildIntent(this, settings, theClass);
    }



    /**
     * Prepares one row for entry e. The entry is stored as the view's tag so that later click
     * listeners can find it. Only entries in category "workout_my_activities" show the +30 min and
     * date buttons. The favourite star is hidden while the 28-day list is locked.
     */
    void bindView(View view, final WorkoutEntry e, final String listId, int visibleIndex) {
        ImageView favoriteImg = (ImageView) view.findViewById(R.id.favoriteImage);
        Button plus30min = (Button) view.findViewById(R.id.plus30min);
        Button dateButton = (Button) view.findViewById(R.id.date);
        Button textButton = (Button) view.findViewById(R.id.workoutText);
        BarChart weekScoreChart = (BarChart) view.findViewById(R.id.workoutWeekScoreChart);

        view.setTag(e);

        SettingsHelper.setupWeekScoreChart(context, weekScoreChart);

        SettingsHelper.setVisibleOrGone(plus30min, e.category.equals("workout_my_activities"));
        SettingsHelper.setVisibleOrGone(dateButton, e.category.equals("workout_my_activities"));

        plus30min.setOnClickListener(new DurationClickListener(this, listId));
        dateButton.setOnClickListener(new DateClickListener(this, listId));

        SettingsHelper.setVisibleOrGone(favoriteImg, SettingsHelper.isWorkout28DaysLocked(listId, settings) ? false : true);
        updateFavoriteIcon(favoriteImg, e);
        favoriteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the entry from the row tag at click time instead of using the captured e.
                LinearLayout l = (LinearLayout) SettingsHelper.getAncestorView(view, 4);
                toggleFavorite((ImageView) view, (WorkoutEntry) l.getTag());
            }
        });

        TextView name = (TextView) view.findViewById(R.id.workoutName);
        name.setText(e.name);
    }

    /**
     * Scales the first eight level values in proportion to the new duration, multiplying before
     * dividing. For example, a value of 40 at 30 minutes becomes 40 × 60 / 30 = 80 at 60 minutes.
     * e.minutes is updated last because the loop divides by the old duration.
     */
    void rescaleScores(WorkoutEntry e, int newDuration) {
        for (int i = 0; i < 8; i++) {
            e.levels.values[i] = e.levels.values[i] * newDuration / e.minutes;
        }
        e.minutes = newDuration;
    }

    /**
     * findFavorite returns a non-negative index when the id is already a favourite. In that case
     * the entry is removed, otherwise it is appended. All settings are saved before the icon is
     * redrawn.
     */
    void toggleFavorite(ImageView view, WorkoutEntry e) {
        int index = settings.workoutSettings.findFavorite(e.id);
        if (index >= 0) {
            settings.workoutSettings.favorites.remove(index);
        } else {
            settings.workoutSettings.favorites.add(e);
        }
        SettingsHelper.saveSettings(context, settings);
        updateFavoriteIcon(view, e);
    }



    void updateFavoriteIcon(ImageView view, WorkoutEntry e) {
        int i = settings.workoutSettings.findFavorite(e.id);
        if (i >= 0) {
            view.setImageResource(R.drawable.favorite_on);
        } else {
            view.setImageResource(R.drawable.favorite_off);
        }
    }

    /**
     * Redraws the dynamic parts of a row from its tagged entry: duration, date, target-group text
     * and week chart.
     */
    public void updateWorkoutInfo(LinearLayout l, String listId) {
        TextView desc = (TextView) l.findViewById(R.id.workoutDesc);
        Button date = (Button) l.findViewById(R.id.date);
        BarChart chart = (BarChart) l.findViewById(R.id.workoutWeekScoreChart);

        TextView duration = (TextView) l.findViewById(R.id.workoutDuration);
        WorkoutEntry e = (WorkoutEntry) l.getTag();

        // The formatted minutes are overwritten by the 28-day label when that list is locked, and
        // the chart is then hidden.
        duration.setText(SettingsHelper.formatDuration(e.minutes));
        if (SettingsHelper.isWorkout28DaysLocked(listId, settings)) {
            duration.setText(R.string.days_28);
            SettingsHelper.setVisibleOrGone(chart, false);
        }

        if (e.category.equals("workout_my_activities")) {
            // Two times that map to the same day index show "today"; any other day shows dd/MM.
            // Entries outside "workout_my_activities" hide the date button.
            if (settings.workoutSettings.dayIndex(e.time) == settings.workoutSettings.dayIndex(System.currentTimeMillis())) {
                date.setText(R.string.today);
            } else {
                date.setText(dateFormat.format(e.time));
            }
        } else {
            SettingsHelper.setVisibleOrGone(date, false);
        }

        // The chart compares the stored score for the current week with weekStats, which is
        // computed for this week together with entry e.
        long now = System.currentTimeMillis();
        int fromIndex = settings.workoutSettings.getWeekIndex(now);

        WeekScore weekScore = settings.workoutSettings.getWeekScore(fromIndex);

        WeekScore liveScore = settings.workoutSettings.weekStats(fromIndex, e);

        // Each true flag among targetGroups[0..4] adds its label in this fixed order. For example,
        // flags true,false,true,false,false give the beginners and overweight labels joined by
        // appendWithComma. The array needs at least five elements.
        String descText = "";
        if (e.targetGroups[0]) {
            descText = SettingsHelper.appendWithComma(descText, getString(R.string.beginners));
        }
        if (e.targetGroups[1]) {
            descText = SettingsHelper.appendWithComma(descText, getString(R.string.sporty));
        }
        if (e.targetGroups[2]) {
            descText = SettingsHelper.appendWithComma(descText, getString(R.string.overweight));
        }
        if (e.targetGroups[3]) {
            descText = SettingsHelper.appendWithComma(descText, getString(R.string.seniors));
        }
        if (e.targetGroups[4]) {
            descText = SettingsHelper.appendWithComma(descText, getString(R.string.families));
        }
        desc.setText(descText);

        SettingsHelper.fillWeekScoreChart(chart, weekScore, liveScore);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns RESULT_OK with the launching intent before closing.
                setResult(RESULT_OK, getIntent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
