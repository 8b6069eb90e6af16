/*
 * Edits the power-nap settings held in settingsState: duration, fall text, the info switch, and
 * links to the light, sound, quick, meditation and wake-up sub-screens. onCreate loads the
 * preference XML, caches the preferences in fields, seeds them from powerNapSound and binds the
 * handlers, and refreshState rebuilds every summary from the current settings. Change handlers
 * write straight into powerNapSound and then call reloadSettings. Sub-screens return through
 * onActivityResult: request code 0 replaces powerNapSound with the returned fall config, and code
 * 1 replaces alarmSettings with the returned alarm.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;
import com.gallatra.weatherproof.R;

import base.AlarmSettingsHolder;
import bedtime.FallSettingsHolder;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;

public class PowerNapSettingsActivity extends SettingsHostActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PowerNapSettingsFragment fragment = new PowerNapSettingsFragment();
		attachFragment(fragment, savedInstanceState);
	}

	public static class PowerNapSettingsFragment extends SettingsFragment {
		Preference wakeupSettings;
		ListPreference durationPreference;
		Preference quickSettings;
		Preference meditationSettings;
		Preference lightSettings;
		Preference soundSettings;
		EditTextPreference fallText;

		@Override
		public void refreshState() {
			// The summary is the list entry label that matches the stored duration, not the raw
			// number.
			durationPreference.setSummary(SettingsHelper.getEntryLabelForInt(settingsState.appSettings.powerNapSound.duration, durationPreference));

			// Puts the alarm's maximum minutes, formatted as a wake-up offset, into the
			// increment_gently_time string.
			wakeupSettings.setSummary(String.format(context.getString(R.string.increment_gently_time),
				SettingsHelper.formatWakeupOffset(context, settingsState.appSettings.alarmSettings.getMaxMinutes())));

			SettingsHelper.setFallTimeSummary(context, soundSettings, settingsState.appSettings.powerNapSound.soundEnabled, settingsState.appSettings.powerNapSound.soundStartMinutes);
			SettingsHelper.setFallTimeSummary(context, lightSettings, settingsState.appSettings.powerNapSound.lightEnabled, settingsState.appSettings.powerNapSound.lightStartMinutes);
			SettingsHelper.setBreathsSummary(context, quickSettings, settingsState.appSettings.powerNapSound);

			fallText.setSummary(settingsState.appSettings.powerNapSound.fallText);
		}

		private boolean onDurationChanged(final Preference preference, final Object newValue) {
			// List values are strings, so "20" becomes 20, and a non-numeric value throws
			// NumberFormatException. Returning true lets the preference keep the new value.
			settingsState.appSettings.powerNapSound.duration = Integer.valueOf((String) newValue);
			reloadSettings();
			return true;
		}

		private boolean onFallTextChanged(final Preference preference, final Object newValue) {
			settingsState.appSettings.powerNapSound.fallText = (String) newValue;
			reloadSettings();
			return true;
		}

		private boolean openWakeupSettings(final Preference preference) {
			// The holder carries the live alarm settings, with index -1 and fromPowerNap set.
			// Request code 1 routes the edited alarm back through onActivityResult.
			AlarmSettingsHolder asHolder = new AlarmSettingsHolder();
			asHolder.alarm = settingsState.appSettings.alarmSettings;
			asHolder.fromPowerNap = true;
			asHolder.index = -1;
			AlarmSettingsFragment.startSettingsActivity(this, settingsState, asHolder, 1, AlarmEasyActivity.class);
			return true;
		}

		private boolean openLightSettings(final Preference preference) {
			// All four fall sub-screens get powerNapSound with request code 0, so they all return
			// through the same branch, which swaps in the returned config.
			SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.powerNapSound, 0, FallSettingsLightActivity.class);
			return true;
		}

		private boolean openSoundSettings(final Preference preference) {
			SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.powerNapSound, 0, FallSettingsSoundActivity.class);
			return true;
		}

		private boolean openQuickSettings(final Preference preference) {
			SettingsHelper.openFallSettingsFragment(this, settingsState, settingsState.appSettings.powerNapSound, 0, FallSettingsQuickActivity.class);
			return true;
		}

		private boolean onShowInfoChanged(final Preference preference, final Object newValue) {
			settingsState.appSettings.powerNapSound.showInfo = (Boolean) newValue;
			reloadSettings();
			return true;
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_power_nap);

			durationPreference = (ListPreference) findPreference("powerNapDuration");
			// The list is seeded from the stored duration before binding so it opens on the
			// current value; 15 is stored as "15".
			durationPreference.setValue(String.valueOf(settingsState.appSettings.powerNapSound.duration));
			SettingsHelper.bindPreference(durationPreference, context, activity, settingsState, 901, this::onDurationChanged, null);

			lightSettings = findPreference("powerNapLightSettings");
			SettingsHelper.setClickListener(context, lightSettings, this::openLightSettings);

			soundSettings = findPreference("powerNapSoundSettings");
			SettingsHelper.setClickListener(context, soundSettings, this::openSoundSettings);

			quickSettings = findPreference("powerNapQuickSettings");
			if (SettingsHelper.isGooglePlayBuild()) {
				// The preference leaves the screen but stays in the field, so refreshState can
				// still use it.
				getPreferenceScreen().removePreference(quickSettings);
			}
			else {
				SettingsHelper.setClickListener(context, quickSettings, this::openQuickSettings);
			}

			meditationSettings = findPreference("powerNapMeditationSettings");
			if (SettingsHelper.isGooglePlayBuild()) {
				getPreferenceScreen().removePreference(meditationSettings);
			}
			else {
				SettingsHelper.setClickListener(context, meditationSettings, new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Uses PowerNapSettingsFragment.this because openFallSettingsFragment
						// takes the fragment, and inside the anonymous listener this is the
						// listener.
						SettingsHelper.openFallSettingsFragment(PowerNapSettingsFragment.this, settingsState, settingsState.appSettings.powerNapSound, 0, FallSettingsMeditationActivity.class);
						return true;
					}
				});
			}

			fallText = (EditTextPreference) findPreference("fallText");
			fallText.setText(settingsState.appSettings.powerNapSound.fallText);
			SettingsHelper.setChangeListener(context, fallText, this::onFallTextChanged);

			wakeupSettings = findPreference("powerNapWakeupSettings");
			if (SettingsHelper.isGooglePlayBuild()) {
				SettingsHelper.removePreference(this, wakeupSettings);
			}
			else {
				SettingsHelper.setClickListener(context, wakeupSettings, this::openWakeupSettings);
			}

			// The switch is looked up as a SwitchPreference but is used only through
			// TwoStatePreference methods.
			final TwoStatePreference fallShowInfo = (SwitchPreference) findPreference("fallShowInfo");
			fallShowInfo.setChecked(settingsState.appSettings.powerNapSound.showInfo);
			SettingsHelper.setChangeListener(context, fallShowInfo, this::onShowInfoChanged);

			refreshState();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
			super.onActivityResult(requestCode, resultCode, resultData);
			// -1 is Activity.RESULT_OK, so a cancelled sub-screen leaves the settings unchanged.
			if (resultCode != -1) {
				return;
			}

			if (requestCode == 0) {
				final FallSettingsHolder holder = new FallSettingsHolder();
				holder.loadFromIntent(resultData);
				// The whole config is replaced by the returned one, not merged with it.
				settingsState.appSettings.powerNapSound = holder.config;
				reloadSettings();
			}
			else if (requestCode == 1) {
				final AlarmSettingsHolder asHolder = new AlarmSettingsHolder();
				asHolder.loadFromIntent(resultData);

				settingsState.appSettings.alarmSettings = asHolder.alarm;
				reloadSettings();
			}
		}
	}
}
