/*
 * Preference screen for workout reminders. The fragment binds two switches, a time picker and a
 * weekday multi-select to appSettings.workoutSettings. After each change to the reminder, its time
 * or its weekdays, it calls WorkoutReminder.updateSchedule before reloadSettings. Weekdays are
 * converted between the WorkoutSettings bitmask, which uses Calendar day numbers 1 to 7, and the
 * multi-select's string keys. refreshState redraws the time and weekday summaries and enables
 * those rows only while reminders are on. The activity only creates and attaches the fragment.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.TimePicker;

import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.gentlewakeup.Workout.WorkoutReminder;
import com.gallatra.weatherproof.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class WorkoutsSettingsActivity extends SettingsHostActivity
{

	/**
	 * It is its own OnTimeSetListener, so picker results come back to onTimeSet.
	 */
	public static class WorkoutsSettingsFragment extends SettingsFragment implements TimePickerDialog.OnTimeSetListener
	{
		SwitchPreference remindSwitch;
		SwitchPreference quickerStartSwitch;
		Preference remindTimePref;
		MultiSelectListPreference weekdaysPref;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.pref_workouts);

			remindSwitch = (SwitchPreference) findPreference("remindTraining");
			remindSwitch.setChecked(settingsState.appSettings.workoutSettings.remindTraining);
			SettingsHelper.setChangeListener(context, remindSwitch, (preference, value) ->
			{
				settingsState.appSettings.workoutSettings.remindTraining = (Boolean) value;

				WorkoutReminder.updateSchedule(settingsState.appSettings, context);
				reloadSettings();
				return true;
			});

			quickerStartSwitch = (SwitchPreference) findPreference("quickerStart");
			quickerStartSwitch.setChecked(settingsState.appSettings.workoutSettings.quickerStart);
			SettingsHelper.setChangeListener(context, quickerStartSwitch, (preference, value) ->
			{
				// Unlike the reminder settings, this change does not reschedule the reminder.
				settingsState.appSettings.workoutSettings.quickerStart = (Boolean) value;
				reloadSettings();
				return true;
			});

			remindTimePref = findPreference("workoutRemindTime");
			SettingsHelper.setClickListener(context, remindTimePref,
					preference -> showTimePicker(this, preference));

			weekdaysPref = (MultiSelectListPreference) findPreference("workoutRemindWeekdays");
			// Collects the keys of days whose bits are set, so the dialog opens with the current
			// selection checked.
			final HashSet<String> repeatPrefsBefore = new HashSet<>();
			addWeekdayIfRepeats(2, repeatPrefsBefore, "repeatMondays");
			addWeekdayIfRepeats(3, repeatPrefsBefore, "repeatTuesdays");
			addWeekdayIfRepeats(4, repeatPrefsBefore, "repeatWednesdays");
			addWeekdayIfRepeats(5, repeatPrefsBefore, "repeatThursdays");
			addWeekdayIfRepeats(6, repeatPrefsBefore, "repeatFridays");
			addWeekdayIfRepeats(7, repeatPrefsBefore, "repeatSaturdays");
			addWeekdayIfRepeats(1, repeatPrefsBefore, "repeatSundays");
			weekdaysPref.setValues(repeatPrefsBefore);
			SettingsHelper.setChangeListener(context, weekdaysPref, (preference, value) ->
			{
				HashSet<String> selectedDays = (HashSet<String>) value;

				// Rebuild the weekday bits from the selected entries
				settingsState.appSettings.workoutSettings.repeatWeekdaysBits = 0;
				// The mask was reset to 0 just above, and each selected key sets its day's bit
				// again. For example, {"repeatMondays", "repeatSundays"} gives 4|2 = 6.
				removeWeekdayIfSelected(2, selectedDays, "repeatMondays");
				removeWeekdayIfSelected(3, selectedDays, "repeatTuesdays");
				removeWeekdayIfSelected(4, selectedDays, "repeatWednesdays");
				removeWeekdayIfSelected(5, selectedDays, "repeatThursdays");
				removeWeekdayIfSelected(6, selectedDays, "repeatFridays");
				removeWeekdayIfSelected(7, selectedDays, "repeatSaturdays");
				removeWeekdayIfSelected(1, selectedDays, "repeatSundays");

				WorkoutReminder.updateSchedule(settingsState.appSettings, context);
				reloadSettings();
				return true;
			});

			SettingsHelper.setClickListener(context, findPreference("shareAchievements"),
					this::openFacebookPage);

			SettingsHelper.setClickListener(context, findPreference("vote"),
					this::openFeedbackForm);

			refreshState();
		}

		@Override
		public void refreshState()
		{
			// The reminder time is formatted with the app's own time pattern.
			String timeStr = new SimpleDateFormat(settingsState.appSettings.getTimeFormat())
					.format(settingsState.appSettings.workoutSettings.getRemindTimeMillis());
			remindTimePref.setSummary(timeStr);

			weekdaysPref.setSummary(settingsState.appSettings.workoutSettings.getRepeatDaysLabel(context));
			
			// The weekday and time rows can only be edited while the reminder switch is on.
			weekdaysPref.setEnabled(settingsState.appSettings.workoutSettings.remindTraining);
			remindTimePref.setEnabled(settingsState.appSettings.workoutSettings.remindTraining);

		}

		
		void addWeekdayIfRepeats(int day, Set<String> repeatPrefsBefore, String key)
		{
			if (settingsState.appSettings.workoutSettings.isRepeatDay(day))
			{
				repeatPrefsBefore.add(key);
			}
		}

		/**
		 * Sets the bit for day when key is in the given set, and leaves the set unchanged.
		 */
		void removeWeekdayIfSelected(int day, Set<String> repeatPrefsBefore, String key)
		{
			if (repeatPrefsBefore.contains(key))
			{
				settingsState.appSettings.workoutSettings.addRepeatDay(day);
			}
		}

		private boolean showTimePicker(TimePickerDialog.OnTimeSetListener listener, Preference remindTimePref)
		{
			TimePickerDialog timePickerDialog = new TimePickerDialog(context, listener,
					settingsState.appSettings.workoutSettings.remindHour,
					settingsState.appSettings.workoutSettings.remindMinute,
					settingsState.appSettings.use24HourFormat);

			// The dialog cannot be cancelled, so it closes only through its own buttons.
			timePickerDialog.setCancelable(false);
			timePickerDialog.show();
			return true;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// The time is stored first, so the new schedule and the redrawn summary both use it.
			settingsState.appSettings.workoutSettings.remindHour = hourOfDay;
			settingsState.appSettings.workoutSettings.remindMinute = minute;
			WorkoutReminder.updateSchedule(settingsState.appSettings, context);
			reloadSettings();
		}

		private boolean openFacebookPage(Preference preference)
		{
			String url = "https://www.facebook.com/ExampleFitnessPage";
			// The page opens through SettingsHelper.openWebsite, and returning true marks the
			// click as handled.
			SettingsHelper.openWebsite(context, url);
			return true;
		}

		private boolean openFeedbackForm(Preference preference)
		{
			String url = "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=sf_link";
			SettingsHelper.openWebsite(context, url);
			return true;
		}

	}

	WorkoutsSettingsFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fragment = new WorkoutsSettingsFragment();
		// Nothing is read from the intent here. The fragment works directly on the shared
		// settingsState.
		attachFragment(fragment, savedInstanceState);
	}
	
}
