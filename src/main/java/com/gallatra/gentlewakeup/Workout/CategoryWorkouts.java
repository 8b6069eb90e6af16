/*
 * Shows one workout category as a list of rows inflated from workout_row, with a 28-day course
 * mode that hides all but the current day's unperformed entries. When the no-ads feature is
 * unavailable, it also shows a banner ad. populateRows rebuilds the rows and then calls
 * refreshWorkouts, which sets row visibility, titles and the day counters. Tapping a row either
 * assigns the 28-day course or starts the workout. Once the disclaimer is accepted, a clone of the
 * entry is kept in postWorkoutItem. showPostWorkoutIfDue runs from onStart, on focus gain and
 * directly; it opens WorkoutFinished once the item is due and then clears it. When that screen
 * returns, onActivityResult rebuilds the rows. categoryValue, categoryEntry and postWorkoutItem
 * survive recreation through the saved instance state.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.gallatra.weatherproof.R;

import app.settings.AdManager;
import app.settings.BooleanCallback;
import app.settings.SettingsHelper;
import logging.AppLog;
import workout.WorkoutEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class CategoryWorkouts extends WorkoutListActivity {
    View timeOfDayFrame;
    ImageView categoryImage;
    TextView categoryText;
    LinearLayout workoutRows;
    Button cancelButton;
    TextView tomorrowText;
    private FrameLayout adContainer;
    TextView workoutsLeftText;
    WorkoutEntry postWorkoutItem;
    String categoryValue;
    String categoryEntry;
    LinearLayout progressLayout;
    ArrayList<WorkoutEntry> workoutItems;
    final int resultCode = 1;
    AdManager adManager = new AdManager();
    /**
     * Static flag also read by WorkoutFinished. When true, the finish screen opens without the
     * time check, logWorkoutRun is skipped, and WorkoutFinished logs no analytics.
     */
    public static boolean skipPrompts = false;


    /* WORKOUTS */

    private void populateRows() {
        // Each rebuild starts from an empty container with the cancel button hidden; the button is
        // shown again only when the 28-day course is available.
        workoutRows.removeAllViews();
        SettingsHelper.setVisibleOrGone(cancelButton, false);

        long now = System.currentTimeMillis();
        // The entries are fetched again on every rebuild and replace the previous workoutItems.
        workoutItems = SettingsHelper.getWorkoutActivities(context, categoryValue, categoryEntry, settings);

        if (SettingsHelper.isWorkout28DaysAvailable(categoryValue, settings))
            SettingsHelper.setVisibleOrGone(cancelButton, true);

        // Only "workout_my_activities" is sorted, case-insensitively by displayName; other
        // categories keep the order returned by getWorkoutActivities.
        if (categoryValue.equals("workout_my_activities")) {
            // sort
            Collections.sort(workoutItems, new Comparator<WorkoutEntry>() {
                @Override
                public int compare(WorkoutEntry a, WorkoutEntry b) {
                    return a.displayName.compareToIgnoreCase(b.displayName);
                }
            });
        }

        for (int i = 0; i < workoutItems.size(); i++) {
            WorkoutEntry workoutItem = workoutItems.get(i);
            View workoutRow = getLayoutInflater().inflate(R.layout.workout_row, null);

            if (workoutItem.category.equals("workout_my_activities"))
                workoutItem.time = now;

            // The click handler and refreshWorkouts later read the WorkoutEntry from the row
            // view's tag, not from workoutItems.
            bindView(workoutRow, workoutItem, categoryValue, i);

            // Click Handler
            Button workoutButton = workoutRow.findViewById(R.id.workoutText);
            workoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The depth of 4 must match the nesting of workout_row, so that the result is
                    // the LinearLayout carrying the entry as its tag; a different depth breaks the
                    // cast below.
                    LinearLayout rootView = (LinearLayout) SettingsHelper.getAncestorView(v, 4);

                    final WorkoutEntry workoutItem = (WorkoutEntry) rootView.getTag();

                    // While the course is locked, a tap does not play anything. It makes this
                    // entry the course category with day and performed counters at 0, saves, and
                    // rebuilds the rows into course mode.
                    if (SettingsHelper.isWorkout28DaysLocked(categoryValue, settings)) {
                        settings.workoutSettings.workout28DaysCategory = workoutItem.name;
                        settings.workoutSettings.workout28DaysCurrentDay = 0;
                        settings.workoutSettings.workout28DaysCurrentDayPerformed = 0;

                        SettingsHelper.saveSettings(context, settings);

                        populateRows();
                        return;
                    }

                    startWorkoutVideo(workoutItem);
                }
            });

            // Click Handler
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.are_you_sure);
                    builder.setMessage(R.string.cancel_workout);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settings.workoutSettings.workout28DaysCategory = "";
                            SettingsHelper.saveSettings(context, settings);

                            populateRows();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            });

            workoutRows.addView(workoutRow);
        }

        // Scaling runs after every row has been added so that it covers all of them.
        float sf = SettingsHelper.getScaleFactor(metrics);
        SettingsHelper.scaleViewLayout(workoutRows, sf);

        // Must come after the loop, because refreshWorkouts walks the children of workoutRows.
        refreshWorkouts();
    }

    @Override
    public void refreshWorkouts() {
        super.refreshWorkouts();
        SettingsHelper.updateWorkoutProgress(categoryValue, progressLayout, settings, context);

        // dayOfCourse is the position among rows of the current course day, used as the index for
        // isDayPerformed. daysLeft counts those rows that are not yet performed.
        // hadWorkoutYesterday holds whether the previous row belonged to the current day. Example:
        // rows A and B are for the current day and C is not. A gets index 0 and the title "Workout
        // N.1". B gets index 1 and, because the row before it was a day row, the title "Workout
        // N.2". C is hidden, and daysLeft ends at 2 if neither A nor B is performed.
        int dayOfCourse = 0;
        int daysLeft = 0;
        boolean hadWorkoutYesterday = false;

        for (int i = 0; i < workoutRows.getChildCount(); i++) {
            LinearLayout rowLayout = (LinearLayout)workoutRows.getChildAt(i);
            LinearLayout buttonLayout = rowLayout.findViewById(R.id.workoutButtonLayout);

            CardView weekLayout = rowLayout.findViewById(R.id.workoutWeekLayout);
            TextView nameText = rowLayout.findViewById(R.id.workoutName);

            long now = System.currentTimeMillis();

            WorkoutEntry workoutItem = (WorkoutEntry)rowLayout.getTag();
            // The button area is made visible for every row first, so each refresh starts from the
            // same state.
            SettingsHelper.setVisibleOrGone(buttonLayout, true);

            if (SettingsHelper.isWorkout28DaysAvailable(categoryValue, settings)) {
                boolean hasPreviousWorkoutDay = SettingsHelper.hasPreviousWorkoutDay(context, settings);

                if (workoutItem.isForDay(settings.workoutSettings.workout28DaysCurrentDay) && ! settings.workoutSettings.isDayPerformed(dayOfCourse)) {
                    daysLeft += 1;

                    if (workoutItem.isForDay(settings.workoutSettings.workout28DaysCurrentDay)) {
                        int dayVersion = hadWorkoutYesterday ? 2 : 1;
                        workoutItem.displayName = String.format("%s %d.%d", getString(R.string.workout), settings.workoutSettings.workout28DaysCurrentDay + 1, dayVersion);
                        nameText.setText(workoutItem.displayName);
                    }
                } else {
                    // Rows for other days, and rows of the current day already performed, are
                    // hidden.
                    SettingsHelper.setVisibleOrGone(rowLayout, false);
                }

                // Current-day rows are drawn at half opacity while hasPreviousWorkoutDay holds,
                // and at full opacity otherwise.
                if (hasPreviousWorkoutDay && workoutItem.isForDay(settings.workoutSettings.workout28DaysCurrentDay))
                    weekLayout.setAlpha(0.5f);
                else
                    weekLayout.setAlpha(1);

                if (workoutItem.isForDay(settings.workoutSettings.workout28DaysCurrentDay)) dayOfCourse += 1;
            }

            // Entries other than the user's own activities get the current time on every refresh,
            // before updateWorkoutInfo reads them.
            if (! workoutItem.category.equals("workout_my_activities")) {
                workoutItem.time = now;
            }

            updateWorkoutInfo(rowLayout, categoryValue);

            hadWorkoutYesterday = workoutItem.isForDay(settings.workoutSettings.workout28DaysCurrentDay);
        }

        // tomorrowText appears only in course mode; workoutsLeftText stays hidden unless the
        // "today" branch below shows it.
        SettingsHelper.setVisibleOrGone(tomorrowText, SettingsHelper.isWorkout28DaysAvailable(categoryValue, settings));
        SettingsHelper.setVisibleOrGone(workoutsLeftText, false);

        // If a previous workout day applies, the label reads "tomorrow". Otherwise it reads
        // "today" and shows the daysLeft count gathered in the loop.
        if (SettingsHelper.isWorkout28DaysAvailable(categoryValue, settings) && SettingsHelper.hasPreviousWorkoutDay(context, settings))
            tomorrowText.setText(R.string.tomorrow);
        else if (SettingsHelper.isWorkout28DaysAvailable(categoryValue, settings) && ! SettingsHelper.hasPreviousWorkoutDay(context, settings)) {
            tomorrowText.setText(R.string.today);
            workoutsLeftText.setText(String.format("Remaining workouts: %d", daysLeft));
            SettingsHelper.setVisibleOrGone(workoutsLeftText, true);
        }
    }


    /* VIDEO */

    private void startWorkoutVideo(final WorkoutEntry workoutItem) {
        // Nothing happens unless the disclaimer callback reports true.
        SettingsHelper.showYoutubeDisclaimer(prefs, context, new BooleanCallback() {
            @Override
            public void onValue(boolean value) {
                if (! value) return;

                // A clone is stored so that changing its time does not touch the entry held by the
                // row; the log records the time before it is overwritten.
                postWorkoutItem = workoutItem.clone();
                AppLog.logger.log("workout", "startWorkoutVideo postWorkoutItem.time: " + postWorkoutItem.time);

                // This start time is what showPostWorkoutIfDue measures half the duration against.
                if (! workoutItem.category.equals("workout_my_activities"))
                    postWorkoutItem.time = System.currentTimeMillis();

                // Own activities, or runs with skipPrompts set, go straight to the finish check,
                // which passes at once for them. Other entries go to logWorkoutRun, and the finish
                // screen waits for a later onStart or focus gain.
                if (skipPrompts || workoutItem.category.equals("workout_my_activities")) {
                    showPostWorkoutIfDue();
                } else {
                    SettingsHelper.logWorkoutRun(context, postWorkoutItem, settings);
                }
            }
        });
    }


    /* MAIN */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logger.log("workout", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning result, including from WorkoutFinished, rebuilds the rows so they pick up
        // course progress saved there.
        populateRows();
    }


    /* APPLICATION */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logger.log("workout", "onCreate: savedInstanceState: " + (savedInstanceState != null));

        super.onCreate(savedInstanceState);
        WorkoutEntry quickStartItem = null;
        Intent intent = getIntent();

        setContentView(R.layout.workout_category_workouts);

        timeOfDayFrame = (View)findViewById(R.id.timeOfDayMainFrame);
        categoryImage = (ImageView)findViewById(R.id.categoryImage);
        categoryText = (TextView)findViewById(R.id.categoryText);
        workoutRows = (LinearLayout)findViewById(R.id.workoutRows);
        cancelButton = (Button)findViewById(R.id.cancelled);
        tomorrowText = (TextView)findViewById(R.id.tomorrow);
        workoutsLeftText = (TextView)findViewById(R.id.workoutsLeft);
        progressLayout = (LinearLayout)findViewById(R.id.workoutProgressLayout);

        // A first launch reads the category from the intent. Recreation reads it from the bundle
        // and also restores a pending postWorkoutItem.
        if (savedInstanceState == null) {
            categoryValue = intent.getStringExtra("categoryValue");
            categoryEntry = intent.getStringExtra("categoryEntry");
        } else {
            categoryValue = savedInstanceState.getString("categoryValue");
            categoryEntry = savedInstanceState.getString("categoryEntry");
            postWorkoutItem = (WorkoutEntry)savedInstanceState.getSerializable("postWorkoutItem");
        }

        int resId = SettingsHelper.getResourceId(this, categoryValue);
        categoryImage.setImageResource(resId);
        categoryText.setText(categoryEntry);

        float sf = SettingsHelper.getScaleFactor(metrics);

        SettingsHelper.scaleViewLayout(timeOfDayFrame, sf);

        // Must run after categoryValue and the views are set, since it reads both.
        populateRows();  //init

        // The banner is added only when the no-ads feature is unavailable, debug mode is off, and
        // preInitialize succeeds.
        if (!settings.isAvailable(settings.noAdsFeature.featureId, prefs) && !SettingsHelper.debugMode) {
            if (adManager.preInitialize(this, prefs, true)) {
                adContainer = findViewById(R.id.ad_view_container);
                adContainer.addView(adManager.createBanner(context, getWindowManager()));

                adManager.createBanner(context, getWindowManager());
                adContainer.setMinimumHeight(150);
            }
        }


        quickStartItem = (WorkoutEntry)intent.getSerializableExtra("quickStart");

        // A quick-start entry starts only on first creation, so recreating the activity does not
        // start the same workout again.
        if (savedInstanceState == null && quickStartItem != null) {
            startWorkoutVideo(quickStartItem);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        AppLog.logger.log("workout", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("categoryValue", categoryValue);
        savedInstanceState.putString("categoryEntry", categoryEntry);
        // Keeps a pending finish check across recreation; onCreate reads it back.
        savedInstanceState.putSerializable("postWorkoutItem", postWorkoutItem);
    }

    @Override
    protected void onDestroy() {
        AppLog.logger.log("workout", "onDestroy");
        super.onDestroy();

        // The banner's destroy, pause and resume calls follow the activity's own lifecycle
        // callbacks.
        adManager.destroyBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adManager.pauseBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resumeBanner();
    }

    @Override
    protected void onStart() {
        AppLog.logger.log("workout", "onStart");
        super.onStart();
        // Checking in both onStart and on focus gain lets the finish screen open when the user
        // comes back to this activity.
        showPostWorkoutIfDue();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppLog.logger.log("workout", "CategoryWorkouts onWindowFocusChanged: " + hasFocus);
        // Losing focus never triggers the check.
        if (! hasFocus) return;

        showPostWorkoutIfDue();
    }

    // opens the finish screen once at least half of the workout's duration has passed
    void showPostWorkoutIfDue() {
        AppLog.logger.log("workout", "CategoryWorkouts checkPostWorkoutItem");
        long now = System.currentTimeMillis();

        if (postWorkoutItem != null) {
            AppLog.logger.log("workout","now: " + now + " postWorkoutItem.time: " +
                    postWorkoutItem.time + " postWorkoutItem.minutes: " + postWorkoutItem.minutes);

            // Example: for 20 minutes the threshold is 600000 ms. A run started 11 minutes ago
            // (660000 ms) opens the screen, while exactly 10 minutes does not, because the
            // comparison is strict. Own activities and skipPrompts bypass the time check.
            if (now - postWorkoutItem.time > TimeUnit.MINUTES.toMillis(postWorkoutItem.minutes) / 2 ||
                    postWorkoutItem.category.equals("workout_my_activities") ||
                    skipPrompts
            ) {
                Intent intent = newIntentFor(WorkoutFinished.class);
                intent.putExtra("workoutItem", postWorkoutItem);
                intent.putExtra("categoryValue", categoryValue);

                AppLog.logger.log("workout", "startActivityForResult WORKOUT_FINISHED");

                startActivityForResult(intent, resultCode);
                // Cleared after launching, so later onStart or focus calls do not open the screen
                // a second time.
                postWorkoutItem = null;
            }
        }
    }
}
