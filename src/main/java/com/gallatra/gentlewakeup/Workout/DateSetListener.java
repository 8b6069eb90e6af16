/*
 * Writes the date picked in the dialog into the workout entry and redraws the entry's row through
 * the activity.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import workout.WorkoutEntry;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DateClickListener clickListener;
    final Calendar calendar;
    final WorkoutEntry e;
    final LinearLayout l;

    DateSetListener(DateClickListener clickListener, Calendar calendar, WorkoutEntry e, LinearLayout l) {
        this.clickListener = clickListener;
        this.calendar = calendar;
        this.e = e;
        this.l = l;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // This is the Calendar built by DateClickListener, changed in place. Calendar.set with six
        // fields zeroes hours, minutes and seconds but keeps the millisecond field it already
        // held.
        Calendar pickedCal = calendar;
        pickedCal.set(year, monthOfYear, dayOfMonth, 0,0,0);
        e.time = pickedCal.getTimeInMillis();
        // The row is redrawn so the date button shows either today or the new dd/MM text.
        clickListener.activity.updateWorkoutInfo(l, clickListener.listId);
    }
}
