/*
 * Shows a settings screen whose preference fragment can preview the alarm sound and offers items
 * that open a sound chooser, a full settings screen, an article link and, where allowed, a sunrise
 * shortcut. The activity attaches the fragment and gives it a SoundManager; the fragment plays or
 * stops the current sound based on the shared settings store. A chooser result with request code 1
 * is read back into the settings, and the screen is refreshed. Pressing back stops any preview
 * before the activity closes.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.system.SoundManager;

import base.BaseSettingsActivity;
import base.AlarmSettingsHolder;

import app.settings.SettingsHelper;

import logging.AppLog;

public class AlarmNoTimeEasyActivity extends BaseSettingsActivity
{
	public static class AlarmNoTimeEasyPreferences extends AlarmSettingsFragment
	{
		Preference changePreference;
		public SoundManager player;

		@Override
		public void updateIcon()
		{
			// Called from onCreate and by the base fragment, so the change item shows the icon
			// saved in the current store.
			changePreference.setIcon(SettingsHelper.getIcon(context, settings.store.iconId));
		}

		private void updatePlayback()
		{
			WakeupAlarm store = settings.store;
			// Previews only the first soundSettings entry; when sound is off, any running preview
			// is stopped.
			if (store.soundActive)
				player.startSound(context, 0.5f, false, false, false, store.soundSettings[0].createSound(context), 3, true);
			else
				player.stopPlayback();
		}

		private boolean openChooser(Preference preference) {
			startChooserActivity(host.activity, requestCode, settings, 1, AlarmChooseActivity.class);
			return true;
		}

		private boolean openSettings(Preference preference) {
			openActivity(AlarmSettingsActivity.class);
			return true;
		}

		private boolean openArticle(Preference preference) {
			SettingsHelper.logEvent(context, "wakeup");
			SettingsHelper.openUrl(context, "http://alarm-app.example/articles/waking-up-more-refreshed/");
			return true;
		}

		private boolean addSunriseShortcut(Preference preference) {
			SettingsHelper.addShortcut(context, "sunriseShortcut", R.drawable.wakeup_nature, R.string.sunrise, R.string.start_sunrise, "startSunrise");
			return true;
		}

		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_alarm_no_time_easy);

			// A null bundle means a fresh start, so a rotation does not restart the preview.
			if (savedInstanceState==null)	// preview when created, but not while rotating
			{
				if (settings.ringOnOpen)
					updatePlayback();
			}

			Preference articlePreference = findPreference("article");
			SettingsHelper.setClickAction(context, articlePreference, this::openArticle);
			changePreference = findPreference("change");
			SettingsHelper.setClickAction(context, changePreference, this::openChooser);
			Preference settingsPreference = findPreference("settings");
			SettingsHelper.setClickAction(context, settingsPreference, this::openSettings);

			Preference shortcutSunrisePreference = findPreference("shortcutSunrise");
			// The shortcut item is removed when the settings forbid shortcuts or the device cannot
			// add them, so no item is left that does nothing.
			if (!settings.noShortcut && SettingsHelper.canAddShortcuts(context))
				SettingsHelper.setClickAction(context, shortcutSunrisePreference, this::addSunriseShortcut);
			else
				SettingsHelper.removePreference(this, shortcutSunrisePreference);

			updateIcon();
		}

		@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			// Only an accepted result with request code 1 changes the settings; every other result
			// goes only to the superclass.
			if (resultCode == Activity.RESULT_OK && requestCode == 1)
			{
				settings.read(data);
				refresh();
			}
		}
	}

	AlarmNoTimeEasyPreferences preferences;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = new AlarmNoTimeEasyPreferences();
		attachFragment(preferences, savedInstanceState);
		preferences.player = new SoundManager(this);
	}

	@Override public void onBackPressed()
	{
		AppLog.log.debug("", "AlarmNoTimeEasyActivity onBackPressed");
		// The preview is stopped here so it does not keep playing after this screen is left.
		preferences.player.stopPlayback();
		super.onBackPressed();
	}

}
