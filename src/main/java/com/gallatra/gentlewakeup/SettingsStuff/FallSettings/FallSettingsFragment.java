/*
 * Base fragment for fall-asleep settings screens, holding their values in a FallSettingsHolder.
 * startSettingsForResult copies both the shared settings state and a holder into the intent for a
 * sub-screen. When the sub-screen returns RESULT_OK under any request code except 900 and 901,
 * onActivityResult reads both back.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import bedtime.FallSettingsHolder;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;

public abstract class FallSettingsFragment extends SettingsFragment
{
	FallSettingsHolder settings = new FallSettingsHolder();

	/**
	 * The same state as settingsState.
	 */
	public final SettingsState host = settingsState;

	/**
	 * The target activity reads these extras back, for example through
	 * FallSettingsBaseActivity.restoreSettings, and returns them in its result intent.
	 */
	public static void startSettingsForResult(PreferenceFragment fragment, SettingsState settingsState, FallSettingsHolder settings, int requestCode, Class<?> activityClass)
	{
		Intent bedtimeSettings = new Intent(fragment.getActivity(), activityClass);

		settingsState.saveToIntent(bedtimeSettings);
		settings.saveToIntent(bedtimeSettings);

		fragment.startActivityForResult(bedtimeSettings, requestCode);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes 900 and 901 are skipped, and 901 is the code the sound screen passes to
		// bindPreference, so their results never overwrite the holder. The superclass still
		// receives every result.
		if (requestCode != 901 && requestCode != 900)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				settingsState.loadFromIntent(data, context);
				settings.loadFromIntent(data);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Subclasses call this after each edit to the holder so the screen is redrawn from the new
	 * values.
	 */
	public void applyChanges()
	{
		reloadSettings();
	}

}
