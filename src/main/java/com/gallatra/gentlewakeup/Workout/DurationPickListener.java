/*
 * Applies a duration picked from the dialog list: it rescales the entry's scores to the new
 * minutes, then redraws the row.
 */
package com.gallatra.gentlewakeup.Workout;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import workout.WorkoutEntry;

class DurationPickListener implements DialogInterface.OnClickListener {
    final DurationClickListener clickListener;
    final WorkoutEntry e;
    final CharSequence[] values;
    final LinearLayout l;

    DurationPickListener(DurationClickListener clickListener, WorkoutEntry e, CharSequence[] values, LinearLayout l) {
        this.clickListener = clickListener;
        this.e = e;
        this.values = values;
        this.l = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        // The index comes from the label array, so the values array must be at least as long.
        // Integer.parseInt throws if the value is not a plain integer.
        clickListener.activity.rescaleScores(e, Integer.parseInt(values[index].toString()));
        clickListener.activity.updateWorkoutInfo(l, clickListener.listId);
    }
}
