/*
 * Opens a date picker for one workout row. It finds the row layout four views above the tapped
 * button, reads the WorkoutEntry stored as that row's tag, and presets the picker to the entry's
 * day. The chosen date goes to a DateSetListener, which shares this listener's activity and list
 * id.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.LinearLayout;

import app.settings.SettingsHelper;

import workout.WorkoutEntry;

import java.util.Calendar;

class DateClickListener implements View.OnClickListener {
    final WorkoutListActivity activity;
    final String listId;

    DateClickListener(WorkoutListActivity activity, String listId) {
        this.activity = activity;
        this.listId = listId;
    }

    @Override
    public void onClick(View view) {
        // This relies on the row that bindView tagged being exactly the fourth ancestor of the
        // date button.
        LinearLayout l = (LinearLayout) SettingsHelper.getAncestorView(view, 4);
        WorkoutEntry e = (WorkoutEntry) l.getTag();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(e.time);
        DatePickerDialog dialog = new DatePickerDialog(activity.context, new DateSetListener(this, cal, e, l), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
}
