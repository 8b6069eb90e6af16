/*
 * Shows the workout page of a larger paged screen: a quick-start button, one card per workout
 * category, streak medals, the current week's score chart and share and history controls.
 * onCreateView inflates the layout, loads the workout store, builds the category cards and wires
 * every listener, and then refreshViews fills in everything that depends on stored progress.
 * onResume repeats that refresh and clears the training reminder notification. Each workout
 * launch, whether from a card, the start button or auto start, goes through startWorkoutCategory,
 * which opens the category list activity with request code 10. The choose button lets the user
 * pick a new quick-start workout through two dialogs built from one shared builder.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.gallatra.weatherproof.R;
import com.github.mikephil.charting.charts.BarChart;

import workout.WeekScore;
import workout.WorkoutEntry;

import app.settings.SettingsHelper;

import java.util.ArrayList;

import app.util.Action;

import app.fragment.BasePageFragment;

public class WakeupWorkoutFragment extends BasePageFragment {
    /**
     * Guards onStart so the auto start requested by state fires only once per fragment instance,
     * because onStart runs again each time the page comes back into view.
     */
    boolean startedOnce;
    /**
     * Carried across recreation under the "postWorkoutItem" key of the saved instance state.
     */
    WorkoutEntry postWorkoutItem;
    View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = WorkoutListActivity.buildIntent(activity, settings, WorkoutHistory.class);
            // Request code 11 keeps history returns apart from category launches, which use 10.
            activity.startActivityForResult(intent, 11);
        }
    };

    /**
     * Offers to share a medal once: test is whether the streak holds now, bronze is the drawable
     * used as the dialog icon for whichever medal this is, and keyCheckShared names the preference
     * flag that records the offer. Yes runs the share button's own click handler; No only closes
     * the dialog.
     */
    private void offerShareDialog(boolean test, int bronze, String keyCheckShared) {
        if (test && !preferences.getBoolean(keyCheckShared, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.share);
            builder.setMessage(R.string.share_award);
            builder.setIcon(bronze);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareButton.callOnClick();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            AlertDialog dialog = builder.create();
            // The flag is written before the dialog appears, so the offer counts as made even if
            // the user backs out of it. Later refreshes, which run on every resume, then skip it.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(keyCheckShared, true).apply();
            dialog.show();
        }
    }

    /**
     * For example, if num_min is "%d min", an entry named Stretch with 10 minutes becomes "Stretch
     * (10 min)".
     */
    private String formatWorkoutLabel(WorkoutEntry entry) {
        String min = String.format(getString(R.string.num_min), entry.minutes);
        return String.format("%s (%s)", entry.name, min);
    }

    /**
     * The display name is found by locating the category value in workoutCategoryValues and taking
     * the entry at the same index in workoutCategoryEntries, so the two arrays must stay aligned.
     * Card clicks pass a null quickStart, so no "quickStart" extra is added for them.
     */
    private void startWorkoutCategory(String category, WorkoutEntry quickStart) {
        String entry;
        Intent intent = WorkoutListActivity.buildIntent(activity, settings, CategoryWorkouts.class);
        intent.putExtra("categoryValue", category);
        entry = SettingsHelper.findEntryForValue(category,
                getResources().getStringArray(R.array.workoutCategoryEntries), getResources().getStringArray(R.array.workoutCategoryValues));
        intent.putExtra("categoryEntry", entry);
        if (quickStart != null) intent.putExtra("quickStart", quickStart);
        activity.startActivityForResult(intent, 10);
    }

    Button startButton, chooseButton;
    ImageView historyButton, shareButton;
    View wakeupWorkoutView, timeOfDayFrame;
    TextView weekTargetText, quickStartNameText;
    LinearLayout categoryLayout;
    BarChart weekScoreChart;
    LinearLayout bronzeLayout, silverLayout, goldLayout;
    CardView weeklyTargetCard;
    ScrollView mainScrollView;

    /**
     * Re-evaluates every view that depends on stored workout data; it runs at the end of
     * onCreateView and again on each resume. The favorites card shows only while at least one
     * favorite exists, the medal rows follow the current streaks, and the chart shows the score of
     * the week containing now.
     */
    private void refreshViews() {
        updateQuickStartName();
        View favorites = categoryLayout.findViewWithTag("workout_favorites");
        SettingsHelper.setVisibleOrGone(favorites, (settings.workoutSettings.favorites.size() > 0));
        SettingsHelper.setVisibleOrGone(bronzeLayout, settings.workoutSettings.hasWeekStreakNow());
        SettingsHelper.setVisibleOrGone(silverLayout, settings.workoutSettings.hasTwoWeekStreakNow());
        SettingsHelper.setVisibleOrGone(goldLayout, settings.workoutSettings.hasFourWeekStreakNow());
        // Each card's tag is its category value, so the 28-days card is found by that value and
        // the cast tag yields it back for the progress update.
        View days = categoryLayout.findViewWithTag("workout_28_days");
        String category = (String) days.getTag();
        SettingsHelper.updateWorkoutProgress(category, days.findViewById(R.id.workoutProgressLayout), settings, context);
        long now = System.currentTimeMillis();
        int week = settings.workoutSettings.getWeekIndex(now);
        WeekScore weekScore = settings.workoutSettings.getWeekScore(week);
        SettingsHelper.fillWeekScoreChart(weekScoreChart, weekScore, null);

        // Each medal has its own flag, so a user who qualifies for all three at once gets three
        // dialogs in bronze, silver, gold order, with gold shown on top.
        offerShareDialog(settings.workoutSettings.hasWeekStreakNow(), R.drawable.medal_bronze, "bronzeShareOnce");
        offerShareDialog(settings.workoutSettings.hasTwoWeekStreakNow(), R.drawable.medal_silver, "silverShareOnce");
        offerShareDialog(settings.workoutSettings.hasFourWeekStreakNow(), R.drawable.medal_gold, "goldShareOnce");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auto start needs a non-null state with autoStart set; the launch is reported to the host
        // as user interaction before the workout opens.
        if (!startedOnce && state != null && state.autoStart) {
            startedOnce = true;
            callbacks.onUserInteraction();
            startQuickWorkout();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable requires WorkoutEntry to be Serializable; null is stored as is when
        // nothing is pending.
        outState.putSerializable("postWorkoutItem", postWorkoutItem);
    }

    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors the early return in onCreateView: with no activity the views were never looked
        // up, so refreshing them is skipped.
        if (activity != null) {
            WorkoutReminder.cancelNotification(context);
            refreshViews();
        }
    }

    /**
     * Fills the two lists in parallel, so index i of titles always labels index i of values; both
     * are cleared first, so callers can pass reused lists. Google Play builds keep resource order.
     * Other builds move the last four categories right after the first, e.g. values A,B,C,D,E,F,G
     * become A,D,E,F,G,B,C. That branch assumes at least five entries, or index 0 is added twice.
     */
    public void fillCategories(ArrayList<String> titles, ArrayList<String> values) {
        titles.clear(); values.clear();
        String[] titleArray = getResources().getStringArray(R.array.workoutCategoryEntries);
        String[] valuesArray = getResources().getStringArray(R.array.workoutCategoryValues);
        titles.add(titleArray[0].toString());
        values.add(valuesArray[0].toString());
        if (SettingsHelper.isGooglePlayBuild()) {
            for (int i = 1; i < valuesArray.length; i++) {
                titles.add(titleArray[i].toString());
                values.add(valuesArray[i].toString());
            }
        } else {
            // the last four categories come right after the first one
            for (int i = valuesArray.length - 4; i < valuesArray.length; i++) {
                titles.add(titleArray[i].toString());
                values.add(valuesArray[i].toString());
            }
            for (int i = 1; i < valuesArray.length - 4; i++) {
                titles.add(titleArray[i].toString());
                values.add(valuesArray[i].toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.wakeupshow_workout_viewpager, container, false);

        // With no activity attached, the bare layout is returned without any wiring; onResume
        // checks the same condition.
        if (activity == null) return rootView;
        // The store must be loaded before the progress and chart calls below read
        // settings.workoutSettings.
        settings.workoutSettings.loadStore(context);

        if (savedInstanceState != null) {
            postWorkoutItem = (WorkoutEntry) savedInstanceState.getSerializable("postWorkoutItem");
        }

        mainScrollView = rootView.findViewById(R.id.mainFrame);
        timeOfDayFrame = rootView.findViewById(R.id.timeOfDayMainFrame);
        startButton = rootView.findViewById(R.id.start);
        chooseButton = rootView.findViewById(R.id.choose);
        wakeupWorkoutView = rootView.findViewById(R.id.wakeupWorkout);
        categoryLayout = rootView.findViewById(R.id.categoryLayout);
        weekTargetText = rootView.findViewById(R.id.weekTarget);
        bronzeLayout = rootView.findViewById(R.id.bronzeLayout);
        silverLayout = rootView.findViewById(R.id.silverLayout);
        goldLayout = rootView.findViewById(R.id.goldLayout);
        weeklyTargetCard = rootView.findViewById(R.id.weeklyTarget);
        weekScoreChart = rootView.findViewById(R.id.workoutWeekScoreChart);
        shareButton = rootView.findViewById(R.id.share);
        historyButton = rootView.findViewById(R.id.history);
        quickStartNameText = rootView.findViewById(R.id.quickStartWorkoutName);
        mainScrollView.setVerticalScrollBarEnabled(true);

        // Reschedules or cancels the daily reminder whenever the page is built, so the alarm
        // follows the current remindTraining setting.
        WorkoutReminder.updateSchedule(settings, context);
        SettingsHelper.setupWeekScoreChart(context, weekScoreChart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuickWorkout();
            }
        });

        ArrayList<String> titles = new ArrayList<>(getResources().getStringArray(R.array.workoutCategoryEntries).length);
        ArrayList<String> values = new ArrayList<>(getResources().getStringArray(R.array.workoutCategoryValues).length);
        fillCategories(titles, values);
        // Each card stores its category value as its tag, which refreshViews and the click handler
        // read back. The click is handed to callbacks.runWhenReady, so the host decides when the
        // category list actually opens.
        for (int i = 0; i < values.size(); i++) {
            final View categoryView = inflater.inflate(R.layout.workout_category_cardview, rootView, false);
            ImageView image = categoryView.findViewById(R.id.categoryImage);
            image.setImageResource(SettingsHelper.getResourceId(context, values.get(i)));
            TextView text = categoryView.findViewById(R.id.categoryText);
            text.setText(titles.get(i));
            categoryView.setTag(values.get(i));
            SettingsHelper.updateWorkoutProgress(values.get(i), categoryView.findViewById(R.id.workoutProgressLayout), settings, context);
            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Action callback = new Action() {
                        @Override
                        public void run() {
                            String category = (String) categoryView.getTag();
                            startWorkoutCategory(category, null);
                        }
                    };
                    callbacks.runWhenReady(callback);
                }
            });
            categoryLayout.addView(categoryView);
        }
        historyButton.setOnClickListener(historyClickListener);
        SettingsHelper.setupSharePromo(shareButton, rootView, context, weeklyTargetCard, settings);
        refreshViews();

        // The first dialog lists categories after dropping the 28-days and my-activities entries
        // it matches, and dropping favorites while none exist. Picking one reuses the same
        // builder, retitled, for a second dialog of that category's workouts. Picking a workout
        // there makes it the quick start.
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.select_workout_type);
                final ArrayList<String> categoryTitles = new ArrayList<>(getResources()
                        .getStringArray(R.array.workoutCategoryEntries).length);
                final ArrayList<String> categoryValues = new ArrayList<>(getResources()
                        .getStringArray(R.array.workoutCategoryValues).length);
                fillCategories(categoryTitles, categoryValues);
                for (int i = 0; i < categoryValues.size(); i++) {
                    if (categoryValues.get(i).equals("workout_28_days")
                    ||  categoryValues.get(i).equals("workout_my_activities")) {
                        categoryValues.remove(i);
                        categoryTitles.remove(i);
                    } else if (settings.workoutSettings.favorites.size() == 0
                    && categoryValues.get(i).equals("workout_favorites")) {
                        categoryValues.remove(i);
                        categoryTitles.remove(i);
                    }
                }
                CharSequence[] categorySequence = categoryTitles.toArray(new CharSequence[categoryTitles.size()]);
                builder.setCancelable(true);
                builder.setItems(categorySequence, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // setTitle and setItems on the shared builder replace the first dialog's
                        // title, items and listener, so dialog2 shows only the workout list.
                        builder.setTitle(R.string.select_workout);
                        final String category = categoryValues.get(item);
                        final String categoryTitle = categoryTitles.get(item);
                        final ArrayList<WorkoutEntry> entries = SettingsHelper.getWorkoutActivities(context, category, categoryTitle, settings);
                        ArrayList<String> activityNames = new ArrayList<>(entries.size());
                        final ArrayList<WorkoutEntry> shownEntries = new ArrayList<>(entries.size());
                        for (int i = 0; i < entries.size(); i++) {
                            // Entries whose own category is workout_my_activities are left out;
                            // shownEntries keeps exactly the listed entries, so a tapped index
                            // maps straight back to its WorkoutEntry.
                            if (!entries.get(i).category.equals("workout_my_activities")) {
                                activityNames.add(formatWorkoutLabel(entries.get(i)));
                                shownEntries.add(entries.get(i));
                            }
                        }
                        final CharSequence[] sequence = activityNames.toArray(new CharSequence[activityNames.size()]);
                        builder.setCancelable(true);
                        builder.setItems(sequence, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                WorkoutEntry activity = shownEntries.get(item);
                                settings.workoutSettings.quickStartWorkout = activity;
                                updateQuickStartName();
                                // Settings are saved here only when state.pageMode is 4; in other
                                // modes the new quick start stays in memory.
                                if (state.pageMode == 4) {
                                    SettingsHelper.saveSettings(context, settings);
                                }
                            }
                        });
                        AlertDialog dialog2 = builder.create();
                        dialog2.show();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        SettingsHelper.scaleViewLayout(timeOfDayFrame, SettingsHelper.getScaleFactor(displayMetrics));
        return rootView;
    }

    @Override
    public int getTitleRes() {
        return state.titleRes;
    }

    @Override
    public void onAddPressed() {
        callbacks.openAppSettings(settings.workoutsFeature);
    }

    /**
     * Uses the stored quick-start entry unguarded, here and in updateQuickStartName, so
     * quickStartWorkout must be non-null. Its category picks the list to open, and the entry goes
     * along as the quick-start extra.
     */
    void startQuickWorkout() {
        WorkoutEntry quickStart = settings.workoutSettings.quickStartWorkout;
        startWorkoutCategory(quickStart.category, quickStart);
    }

    void updateQuickStartName() {
        WorkoutEntry quickStart = settings.workoutSettings.quickStartWorkout;
        quickStartNameText.setText(formatWorkoutLabel(quickStart));
    }

}
