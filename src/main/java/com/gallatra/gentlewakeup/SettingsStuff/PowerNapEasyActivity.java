/*
 * Shows the current power-nap choice and links to changing it or to the detailed settings. Tapping
 * change starts PowerNapChooseActivity with request code 6. When that returns OK, the activity
 * reloads settingsState from the result, then either previews the new sound through the fragment's
 * SoundManager or stops playback, and refreshes the icon from the stored choiceKey. The
 * SoundManager is attached right after the fragment in onCreate and is stopped on back.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import alarm.AlarmConfig;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.system.SoundManager;

public class PowerNapEasyActivity extends SettingsHostActivity {
	PowerNapEasyFragment fragment;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Code 6 matches openChooseActivity; other codes go to the superclass, but refreshState
		// still runs after every result.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			settingsFragment.settingsState.loadFromIntent(resultData, this);
			settingsFragment.reloadSettings();

			final AlarmConfig sound = settingsFragment.settingsState.appSettings.powerNapSound;
			// Autostart presets (sleep aid and meditation) and presets with sound off stop any
			// preview instead of starting one.
			if (sound.soundEnabled && !sound.quickAutostart && !sound.meditationAutostart) {
				fragment.alarmController.startSound(this, 0.5f, false, false, false, sound.sound.createSound(this), 3, true);
			}
			else {
				fragment.alarmController.stopPlayback();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, resultData);
		}
		settingsFragment.refreshState();
	}

	@Override
	public void onBackPressed() {
		fragment.alarmController.stopPlayback();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new PowerNapEasyFragment();
		attachFragment(fragment, savedInstanceState);
		fragment.alarmController = new SoundManager(this);
	}

	public static class PowerNapEasyFragment extends SettingsFragment {
		public SoundManager alarmController;
		Preference changePreference;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_power_nap_easy);

			changePreference = findPreference("change");
			SettingsHelper.setClickListener(context, changePreference, this::openChooseActivity);

			final Preference settingsPreference = findPreference("settings");
			SettingsHelper.setClickListener(context, settingsPreference, this::openSettingsActivity);

			refreshState();
		}

		private boolean openChooseActivity(Preference preference) {
			SettingsFragment.startActivityWithSettings(activity, settingsState, 6, PowerNapChooseActivity.class);
			return true;
		}

		private boolean openSettingsActivity(Preference preference) {
			startActivityOfClass(0, PowerNapSettingsActivity.class);
			return true;
		}

		@Override
		public void refreshState() {
			final AlarmConfig sound = settingsState.appSettings.powerNapSound;
			// The icon resource is looked up by choiceKey, the preference key saved by
			// ChoosePowerNapFragment.selectSound.
			changePreference.setIcon(SettingsHelper.getResourceId(context, sound.choiceKey));
		}
	}
}
