/*
 * Shows the completion screen for one finished workout, whose entry and category arrive from
 * CategoryWorkouts or the saved instance state. onCreate updates the week stats with the entry,
 * binds its row, and chooses between a newly earned streak award (gold, then silver, then bronze)
 * and the next award still to earn. Done either opens premium while a tip applies, or records
 * progress on the 28-day course, adds the entry as a favourite, logs analytics, saves the settings
 * and the store, and finishes. Cancel, and a confirmed back press, log an abort and finish without
 * recording anything. A successful result for request 901 refreshes the lock icon on Done.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.settings.SettingsHelper;
import workout.WorkoutEntry;

import java.util.ArrayList;

public class WorkoutFinished extends WorkoutListActivity {
    View timeOfDayFrame;
    LinearLayout workoutRow;
    Button cancelButton;
    Button doneButton;
    WorkoutEntry workoutItem;
    View nextAwardCard;
    View newAwardCard;
    View finished28DaysCard;
    TextView nextAwardText;
    ImageView nextAwardImage;
    TextView newAwardText;
    ImageView newAwardImage;
    String categoryValue;

    /**
     * Both the done and abort events use this bundle: install-days data plus the workout's name,
     * display name, category and current award name.
     */
    private Bundle buildAnalyticsParams() {
        // bundle content of analytics params
        Bundle params = SettingsHelper.createInstallDaysBundle(context);
        params.putString("workoutName", workoutItem.name);
        params.putString("workoutDisplayName", workoutItem.displayName);
        params.putString("workoutCategory", workoutItem.category);
        params.putString("workoutAward", settings.workoutSettings.getAwardName());
        return params;
    }

    // true when every other workout of the current course day has already been performed
    private boolean isCourseComplete() {
        // Returns false outside a course or for entries not in "workout_28_days". The loop pairs
        // each day entry's index i with isDayPerformed(i) and skips entries with the finished
        // workout's name. Example: for a day list [A, B, C], finishing B gives true when A and C
        // are performed and false if C is not. An empty day list gives true.
        if (! settings.workoutSettings.hasCategory())
            return false;

        if (! workoutItem.category.equals("workout_28_days"))
            return false;

        ArrayList<WorkoutEntry> workoutItems = SettingsHelper.getDayActivities(context, settings);


        for (int i = 0; i < workoutItems.size(); i++) {
            WorkoutEntry workoutDayItem = workoutItems.get(i);

            if (workoutItem.name.equals(workoutDayItem.name))
                settings.workoutSettings.isDayPerformed(i);

            if (!workoutItem.name.equals(workoutDayItem.name) && ! settings.workoutSettings.isDayPerformed(i))
                return false;
        }

        return true;
    }


    private void abortWorkout() {
        // With skipPrompts set, the abort is not logged.
        if (! CategoryWorkouts.skipPrompts) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);    //log analytics
            firebaseAnalytics.logEvent("my_workout_abort", buildAnalyticsParams());
        }

        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 901 returning RESULT_OK re-evaluates whether Done shows the lock.
        if (requestCode == 901 && resultCode == Activity.RESULT_OK) {
            updateLockIcon();
        }
    }


    @Override
    public void onBackPressed() {
        // Once "do not ask" has stored workoutBackPress, back uses the default behaviour directly,
        // which finishes without logging an abort. Otherwise the dialog asks first, and "yes"
        // calls abortWorkout.
        if (prefs.getBoolean("workoutBackPress", false)) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.back_press_workout)
                    .setTitle(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            abortWorkout();
                        }})
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setNeutralButton(R.string.do_not_ask, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The preference is saved before aborting, so later back presses skip
                            // the dialog.
                            editor.putBoolean("workoutBackPress", true);
                            editor.apply();

                            abortWorkout();
                        }
                    })
                    .show()
            ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A first launch reads the extras that CategoryWorkouts put in its intent; recreation
        // reads the values saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            workoutItem = (WorkoutEntry)intent.getSerializableExtra("workoutItem");
            categoryValue = intent.getStringExtra("categoryValue");
        } else {
            workoutItem = (WorkoutEntry)savedInstanceState.getSerializable("workoutItem");
            categoryValue = savedInstanceState.getString("categoryValue");
        }

        setContentView(R.layout.workout_finished);

        timeOfDayFrame = (View)findViewById(R.id.timeOfDayMainFrame);
        cancelButton = (Button)findViewById(R.id.cancelled);
        doneButton = (Button)findViewById(R.id.done);
        nextAwardCard = (View)findViewById(R.id.nextAwardCardView);
        nextAwardText = (TextView)findViewById(R.id.nextAwardText);
        nextAwardImage = (ImageView)findViewById(R.id.nextAwardImage);
        newAwardCard = (View)findViewById(R.id.newAwardCardView);
        newAwardText = (TextView)findViewById(R.id.newAwardText);
        newAwardImage = (ImageView)findViewById(R.id.newAwardImage);
        finished28DaysCard = (View)findViewById(R.id.finished28DaysCardView);
        workoutRow = (LinearLayout)findViewById(R.id.workoutRow);

        // The week is derived from the workout's time, and the stats are updated with this entry
        // before the award checks below.
        int weekIndex = settings.workoutSettings.getWeekIndex(workoutItem.time);
        settings.workoutSettings.getWeekScore(weekIndex);
        settings.workoutSettings.weekStats(weekIndex, workoutItem);

        bindView(workoutRow, workoutItem, categoryValue, 0);

        updateWorkoutInfo(workoutRow, categoryValue);
        SettingsHelper.setVisibleOrGone(workoutRow.findViewById(R.id.workoutText), false);

        // An award counts as new when its streak is not held now but would be with this entry.
        // Gold is tested first, so only the highest new award is shown and the next-award card is
        // hidden.
        if (!settings.workoutSettings.hasFourWeekStreakNow() && settings.workoutSettings.hasFourWeekStreakWith(workoutItem)) {
            SettingsHelper.showGoldAward(newAwardImage, newAwardText);
            SettingsHelper.setVisibleOrGone(nextAwardCard, false);
        } else
        if (!settings.workoutSettings.hasTwoWeekStreakNow() && settings.workoutSettings.hasTwoWeekStreakWith(workoutItem)) {
            SettingsHelper.showSilverAward(newAwardImage, newAwardText);
            SettingsHelper.setVisibleOrGone(nextAwardCard, false);
        } else
        if (!settings.workoutSettings.hasWeekStreakNow() && settings.workoutSettings.hasWeekStreak(workoutItem)) {
            SettingsHelper.showBronzeAward(newAwardImage, newAwardText);
            SettingsHelper.setVisibleOrGone(nextAwardCard, false);
        } else {
            // With no new award, the next-award card shows the lowest streak not yet reached with
            // this entry, and is hidden once all three are reached.
            SettingsHelper.setVisibleOrGone(newAwardCard, false);

            // show award to be earned next
            if (! settings.workoutSettings.hasWeekStreak(workoutItem)) {
                SettingsHelper.showBronzeAward(nextAwardImage, nextAwardText);
            } else if (! settings.workoutSettings.hasTwoWeekStreakWith(workoutItem)) {
                SettingsHelper.showSilverAward(nextAwardImage, nextAwardText);
            } else if (! settings.workoutSettings.hasFourWeekStreakWith(workoutItem)) {
                SettingsHelper.showGoldAward(nextAwardImage, nextAwardText);
            } else {
                SettingsHelper.setVisibleOrGone(nextAwardCard, false);
            }
        }

        // Shown only when the day is complete and workout28DaysCurrentDay is 27, that is, day 28
        // of 28.
        SettingsHelper.setVisibleOrGone(finished28DaysCard, isCourseComplete() && (settings.workoutSettings.workout28DaysCurrentDay + 1) == 28);

        // Click Handler
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abortWorkout();
            }
        });

        // Click Handler
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While a tip applies, Done opens premium and nothing is recorded or saved;
                // updateLockIcon shows the lock for the same condition.
                if (SettingsHelper.shouldShowTip(categoryValue, settings, prefs)) {
                    openPremium();
                } else {
                    // For a complete day, the day counter advances and the performed counter
                    // resets; on the last day the category is cleared, which ends the course.
                    // Example: day 26 moves to 27, and day 27 clears the category.
                    if (isCourseComplete()) {    // course day complete, move on to the next day
                        if (settings.workoutSettings.workout28DaysCurrentDay + 1 < 28) {
                            settings.workoutSettings.workout28DaysCurrentDay += 1;
                            settings.workoutSettings.workout28DaysCurrentDayPerformed = 0;
                        } else {
                            settings.workoutSettings.workout28DaysCategory = "";
                        }
                    } else if (settings.workoutSettings.hasCategory() && workoutItem.category.equals("workout_28_days")) {
                        // If the day is not complete, every day entry with this workout's name is
                        // marked performed by its index.
                        ArrayList<WorkoutEntry> workoutItems = SettingsHelper.getDayActivities(context, settings);

                        for (int i = 0; i < workoutItems.size(); i++) {
                            WorkoutEntry workoutDayItem = workoutItems.get(i);

                            if (workoutItem.name.equals(workoutDayItem.name))
                                settings.workoutSettings.markDayPerformed(i);
                        }
                    }

                    settings.workoutSettings.addFavoriteSorted(workoutItem);

                    if (! CategoryWorkouts.skipPrompts) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);    //log analytics
                        firebaseAnalytics.logEvent("my_workout_done", buildAnalyticsParams());
                    }

                    // Both stores are saved after all changes. finish() then returns to
                    // CategoryWorkouts, which started this screen for a result.
                    SettingsHelper.saveSettings(context, settings);
                    settings.workoutSettings.saveStore(context);

                    finish();
                }
            }
        });

        updateLockIcon();

        float sf = SettingsHelper.getScaleFactor(metrics);

        SettingsHelper.scaleViewLayout(timeOfDayFrame, sf);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("workoutItem", workoutItem);
        savedInstanceState.putString("categoryValue", categoryValue);
    }


    void updateLockIcon() {
        // Uses the same shouldShowTip check as Done, so the lock is drawn exactly when Done would
        // open premium.
        if (SettingsHelper.shouldShowTip(categoryValue, settings, prefs)) {
            SettingsHelper.setButtonIcon(context, doneButton, R.drawable.lock, 126, 75, metrics);
        } else {
            SettingsHelper.clearButtonIcons(doneButton);
        }
    }
}
