/*
 * Sound settings screen for the fall-asleep feature. In the nested fragment, each preference is
 * seeded from settings.config. Each change listener writes the new value back to config and then
 * calls applyChanges, and refreshState redraws the enabled flags and summaries from config. The
 * outer activity creates the fragment, fills its holder through restoreSettings and then hands it
 * a SoundManager, which plays volume previews and is stopped on value commits and on back.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.Sound;
import app.audio.SoundCallback;
import app.settings.SettingsHelper;
import app.system.SoundManager;

import com.gallatra.weatherproof.R;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

public class FallSettingsSoundActivity extends FallSettingsBaseActivity
{
	/**
	 * It is also the SliderChangeListener of both volume sliders, so dragging changes the live
	 * preview volume and cancelling stops playback.
	 */
	public static class FallSettingsSoundFragment extends FallSettingsFragment implements SliderChangeListener
	{
		/**
		 * Assigned by the outer activity right after restoreSettings. Every listener and preview
		 * below calls it without a null check.
		 */
		public SoundManager player;
		
		int extraSoundStart = 0;
		int extraAcceleration = 0;
		
		/**
		 * These keys must match those in pref_fall_sound, because findPreference looks the rows up
		 * by them.
		 */
		private static final String sDelay = "fallSoundStartMinutes";
		private static final String sDuration = "fallSoundEndMinutesFromDuration";
		private static final String pSound = "fallSoundProvider";
		private static final String pCategory = "fallSoundCategory";
		private static final String sActive = "fallSoundActive";
		private static final String pssFinalVolume = "fallSoundFinalVolume";
		private static final String pssStartVolume = "fallSoundStartVolume";
		
		ListPreference startMinutesPref;
		ListPreference endMinutesPref;
		ListPreference providerPref;
		ListPreference categoryPref;
		SwitchPreference activeSwitch;

		SliderPreference startVolumePref;
		SliderPreference finalVolumePref;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_fall_sound);

			providerPref = new ListPreference(context);
			categoryPref = new ListPreference(context);

			activeSwitch = (SwitchPreference) findPreference(sActive);
			// The switch is seeded from the holder, not from its stored preference value, so
			// config stays the source of truth.
			activeSwitch.setChecked(settings.config.soundEnabled);
			SettingsHelper.setChangeListener(context, activeSwitch, (preference, value) ->
			{
				settings.config.soundEnabled = (Boolean) value;
				applyChanges();
				return true;
			});

			startMinutesPref = (ListPreference) findPreference(sDelay);
			startMinutesPref.setValue(String.valueOf(settings.config.soundStartMinutes));
			// 901 is the request code whose results FallSettingsFragment.onActivityResult ignores,
			// so they do not reload the holder from the result intent.
			SettingsHelper.bindPreference(startMinutesPref, context, activity, settingsState, 901,
					(preference, value) ->
			{
				// ListPreference values arrive as strings, so they are parsed. For example, "15"
				// becomes 15, and a non-numeric value would throw NumberFormatException.
				settings.config.soundStartMinutes = Integer.valueOf((String) value);
				applyChanges();
				return true;
			}, null);

			endMinutesPref = (ListPreference) findPreference(sDuration);
			endMinutesPref.setValue(String.valueOf(settings.config.soundEndMinutes));
			SettingsHelper.bindPreference(endMinutesPref, context, activity, settingsState, 901,
					new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object value)
				{
					settings.config.soundEndMinutes = Integer.valueOf((String) value);
					applyChanges();
					return true;
				}
			}, null);

			providerPref = (ListPreference) findPreference(pSound);
			categoryPref = (ListPreference) findPreference(pCategory);

			// On Google Play builds the category row is removed. Otherwise it shows the stored
			// category, and any change rebuilds the provider list.
			if (SettingsHelper.isGooglePlayBuild())
			{
				SettingsHelper.removePreference(this, categoryPref);
			}
			else
			{
				categoryPref.setValue(settings.config.sound.category);
				SettingsHelper.setChangeListener(context, categoryPref, (preference, value) ->
				{
					settings.config.sound.category = (String) value;
					// The provider preference is rebuilt for the new category before the screen
					// reloads.
					applyNaturalSleep();
					applyChanges();
					return true;
				});
			}


			if (SettingsHelper.isGooglePlayBuild())
			{
				SettingsHelper.removePreference(this, providerPref);
			}
			else
			{
				// The provider list is set up before its listener is bound.
				applyNaturalSleep();
				bindProviderListener();
			}

			finalVolumePref = (SliderPreference) findPreference(pssFinalVolume);
			finalVolumePref.setValue(settings.config.soundFinalVolume);
			// Routes slider drag and cancel events to onValueChanged and onCancel.
			finalVolumePref.listener = this;
			finalVolumePref.setOnPreferenceChangeListener((preference, value) ->
			{
				settings.config.soundFinalVolume = (Float) value;
				// Any preview started by dragging or clicking is stopped once the value is
				// committed.
				player.stopPlayback();
				applyChanges();
				return true;
			});

			// Clicking the row plays a preview at the stored final volume.
			SettingsHelper.setClickListener(context, finalVolumePref, this::onFinalVolumePreview);

			startVolumePref = (SliderPreference) findPreference(pssStartVolume);
			startVolumePref.setValue(settings.config.soundStartVolume);
			startVolumePref.listener = this;
			startVolumePref.setOnPreferenceChangeListener((preference, value) ->
			{
				settings.config.soundStartVolume = (Float) value;
				player.stopPlayback();
				applyChanges();
				return true;
			});

			SettingsHelper.setClickListener(context, startVolumePref, this::onStartVolumePreview);

			refreshState();
		}
	
		void bindProviderListener()
		{
			SettingsHelper.setChangeListener(context, providerPref, (preference, value) ->
			{
				player.stopPlayback();

				// Turns the picked entry into a Sound, which then opens its own editor. The holder
				// is updated only from the editor's onChanged callback.
				Sound sound = SettingsHelper.resolveSelectedItem(context, settings.config.sound, (String) value, providerPref);

				sound.launchEditor(activity, context, activity, new SoundCallback()
				{
					@Override
					public void onChanged()
					{
						if (!SettingsHelper.isDisplayable(context, sound))
						{
							// When the sound is not displayable it is played at volume 0.5
							// instead.
							player.startSound(context, 0.5f, false, false, false, sound, 3, true);
						}

						SettingsHelper.processPurchase(context, settings.config.sound, sound,
								activity, providerPref,
								activity.settingsFragment, settingsState, false, "soundNaturalSleep");

						applyChanges();
					}
				});

				// Returning false rejects the raw list value. The selection takes effect only
				// through the editor callback above.
				return false;
			});
		}

		@Override
		public void refreshState()
		{
			// Every row follows the master switch, so nothing can be edited while fall-asleep
			// sound is off.
			startMinutesPref.setEnabled(settings.config.soundEnabled);
			startMinutesPref.setSummary(String.format(context.getString(R.string.decrement_gently_time), SettingsHelper.formatStartOffset(context, settings.config.soundStartMinutes)));

			endMinutesPref.setEnabled(settings.config.soundEnabled);
			endMinutesPref.setSummary(String.format(context.getString(R.string.reach_final_time), SettingsHelper.formatEndOffset(context, settings.config.soundEndMinutes)));

			providerPref.setEnabled(settings.config.soundEnabled);
			providerPref.setSummary(SettingsHelper.describeWithError(context, settings.config.sound.createSound(context)));

			categoryPref.setEnabled(settings.config.soundEnabled);
			categoryPref.setSummary(SettingsHelper.getEntryLabel(settings.config.sound.category, categoryPref));

			finalVolumePref.setEnabled(settings.config.soundEnabled);
			// The volume is stored as a fraction, so a value of 0.35 is shown as "35 %".
			finalVolumePref.setSummary(String.format("%.0f %%", 100 * (double)settings.config.soundFinalVolume));

			startVolumePref.setEnabled(settings.config.soundEnabled);
			startVolumePref.setSummary(String.format("%.0f %%", 100 * (double)settings.config.soundStartVolume));
		}

		public void applyNaturalSleep()
		{
			SettingsHelper.setupSoundPreference(context, settings.config.sound, providerPref, activity, settingsState, false, "soundNaturalSleep");
		}

		private boolean onFinalVolumePreview(Preference preference)
		{
			// The preview uses the stored volume and the app's nightModeSoundUseSystemVolume flag,
			// and builds a fresh Sound from config each time.
			player.startSound(context, settings.config.soundFinalVolume, true,
					settingsState.appSettings.nightModeSoundUseSystemVolume, false, settings.config.sound.createSound(context),
					3, true);

			return true;
		}

		private boolean onStartVolumePreview(Preference preference)
		{
			player.startSound(context, settings.config.soundStartVolume, true,
					settingsState.appSettings.nightModeSoundUseSystemVolume, false, settings.config.sound.createSound(context),
					3, true);

			return true;
		}
		
	    @Override
		public void onValueChanged(SeekBar seekBar, float f, boolean fromUser, View view)
		{
	    	// Live preview volume while the slider is being dragged, before the change is
	    	// committed.
	    	player.setPlayerVolume(f);
		}

		@Override
		public void onCancel()
		{
			player.stopPlayback();
		}
	}

	/**
	 * Kept so that onBackPressed can reach the fragment's player.
	 */
	FallSettingsSoundFragment fragment;
	
	@Override
	public void onBackPressed()
	{
		// Playback stops before super, which saves the holder into the result and leaves the
		// screen.
		fragment.player.stopPlayback();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fragment = new FallSettingsSoundFragment();
		restoreSettings(fragment, savedInstanceState);

		// The player is set only after restoreSettings has attached the fragment.
		fragment.player = new SoundManager(this);
	}


}
