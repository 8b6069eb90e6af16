/*
 * Shows a list of workout durations for one row. The entry is read from the tag of the row layout
 * four views above the tapped button. The chosen position is passed to a DurationPickListener
 * together with the parallel array of minute values.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.gallatra.weatherproof.R;

import workout.WorkoutEntry;

import app.settings.SettingsHelper;

class DurationClickListener implements View.OnClickListener {
    final WorkoutListActivity activity;
    final String listId;

    DurationClickListener(WorkoutListActivity activity, String listId) {
        this.activity = activity;
        this.listId = listId;
    }

    @Override
    public void onClick(View view) {
        LinearLayout l = (LinearLayout) SettingsHelper.getAncestorView(view, 4);
        WorkoutEntry e = (WorkoutEntry) l.getTag();
        // The two arrays are parallel. The label at a position is displayed, and the string at the
        // same position in the values array is later parsed as minutes.
        String[] strings = activity.getResources().getStringArray(R.array.workoutDurationEntries);
        String[] values = activity.getResources().getStringArray(R.array.workoutDurationValues);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
        builder.setTitle(R.string.duration);
        builder.setItems(strings, new DurationPickListener(this, e, values, l));
        builder.create().show();
    }
}
