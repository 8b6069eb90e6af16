/*
 * Holds seven on/off flags for the parts of a clock display and converts them between two stored
 * forms. One form is separate boolean preference keys, each named after its field plus a
 * caller-chosen suffix, handled by load and save. The other is a set of field names in which
 * presence means true, handled by toKeySet and fromKeySet. Because load passes each field's
 * current value as the default, the initializer values stay in effect for any key that was never
 * saved.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ClockDisplaySettings implements Serializable {
	public boolean showDayOfWeek = true;
	public boolean showNextAlarm = true;
	public boolean showNextAlarmStartMinutes = true;
	public boolean showTime = true;
	public boolean showSeconds = false;
	public boolean showDate = true;
	public boolean showTimeLeft = true;


	/**
	 * Adds the name of each flag that is true; false flags are simply absent. With the initializer
	 * values this yields six names, every flag but showSeconds.
	 */
	Set<String> toKeySet () {
		Set<String> displaySelects = new HashSet<> ();
		if (showDate)
			displaySelects.add ("showDate");
		if (showDayOfWeek)
			displaySelects.add ("showDayOfWeek");
		if (showTime)
			displaySelects.add ("showTime");
		if (showSeconds)
			displaySelects.add ("showSeconds");
		if (showNextAlarm)
			displaySelects.add ("showNextAlarm");
		if (showNextAlarmStartMinutes)
			displaySelects.add ("showNextAlarmStartMinutes");
		if (showTimeLeft)
			displaySelects.add ("showTimeLeft");
		return displaySelects;
	}

	/**
	 * Keys are the field name followed by suffix, so with suffix "_nightMode" the time flag is
	 * read from "showTime_nightMode". A missing key leaves the field unchanged.
	 */
	public void load (SharedPreferences preferences, String suffix) {
		showDayOfWeek = preferences.getBoolean ("showDayOfWeek" + suffix, showDayOfWeek);
		showNextAlarm = preferences.getBoolean ("showNextAlarm" + suffix, showNextAlarm);
		showNextAlarmStartMinutes = preferences.getBoolean ("showNextAlarmStartMinutes" + suffix, showNextAlarmStartMinutes);
		showTime = preferences.getBoolean ("showTime" + suffix, showTime);
		showSeconds = preferences.getBoolean ("showSeconds" + suffix, showSeconds);
		showDate = preferences.getBoolean ("showDate" + suffix, showDate);
		showTimeLeft = preferences.getBoolean ("showTimeLeft" + suffix, showTimeLeft);
	}

	/**
	 * Writes exactly the keys load reads; nothing is stored until the caller commits or applies
	 * the editor.
	 */
	public void save (SharedPreferences.Editor editor, String suffix) {
		editor.putBoolean ("showDayOfWeek" + suffix, showDayOfWeek);
		editor.putBoolean ("showNextAlarm" + suffix, showNextAlarm);
		editor.putBoolean ("showNextAlarmStartMinutes" + suffix, showNextAlarmStartMinutes);
		editor.putBoolean ("showTime" + suffix, showTime);
		editor.putBoolean ("showSeconds" + suffix, showSeconds);
		editor.putBoolean ("showDate" + suffix, showDate);
		editor.putBoolean ("showTimeLeft" + suffix, showTimeLeft);
	}


	/**
	 * Inverse of toKeySet: each flag becomes true only if its name is in the set, so an empty set
	 * switches all seven off and unknown names are ignored.
	 */
	void fromKeySet (Set<String> displaySelects) {
		showDate = displaySelects.contains ("showDate");
		showDayOfWeek = displaySelects.contains ("showDayOfWeek");
		showTime = displaySelects.contains ("showTime");
		showSeconds = displaySelects.contains ("showSeconds");
		showNextAlarm = displaySelects.contains ("showNextAlarm");
		showNextAlarmStartMinutes = displaySelects.contains ("showNextAlarmStartMinutes");
		showTimeLeft = displaySelects.contains ("showTimeLeft");
	}

	@Override
	public String toString () {
		// Starts with ", " and omits the class name so it can be appended inside another object's
		// toString, as NightModeSettings does.
		return ", showDayOfWeek=" + showDayOfWeek + ", showNextAlarm=" + showNextAlarm +
				", showNextAlarmStartMinutes=" + showNextAlarmStartMinutes +
				", showTime=" + showTime + ", showSeconds=" + showSeconds +
				", showDate=" + showDate + ", showTimeLeft=" + showTimeLeft;
	}
}
