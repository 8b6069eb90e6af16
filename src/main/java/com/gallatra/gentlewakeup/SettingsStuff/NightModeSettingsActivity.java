/*
 * Builds the night-mode settings screen: an activity hosts a preference fragment and hands it a
 * brightness controller and a sound player. The fragment's onCreate loads each preference from
 * settingsState.appSettings.extraSettings and binds listeners that write the new value back and
 * call reloadSettings. refreshState then recomputes enabled flags and summaries from those same
 * settings. A sound preview can be started from the volume slider or the sound editor, and it is
 * stopped on back press, slider cancel, volume commit and provider change. A city dialog fills the
 * night-mode schedule through the fragment's CitySelectionCallback.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.Sound;
import app.audio.SoundCallback;
import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.system.BrightnessController;
import app.system.SoundManager;

import com.gallatra.weatherproof.R;

import location.ErrorInfo;
import location.CitySelectionCallback;

import slider.SliderChangeListener;

import talvobex.FilePicker;

import java.util.HashSet;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

public class NightModeSettingsActivity extends SettingsHostActivity {
	/**
	 * Kept so back press and state saving can reach the fragment's player and controller.
	 */
	NightModeSettingsFragment settingsFragment3;
	
	@Override
	public void onBackPressed(){
	  // Stops any running preview before leaving, so the sound does not keep playing after the
	  // screen closes.
	  settingsFragment3.alarmPlayer.stopPlayback();
	  super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
	  super.onCreate(savedInstanceState);
	  settingsFragment3 = new NightModeSettingsFragment();
	  attachFragment(settingsFragment3, savedInstanceState);
	  // The controller and player are set on the fragment after it is attached; back press and
	  // state saving dereference them, so both must be assigned here.
	  settingsFragment3.settings = new BrightnessController(getContentResolver(), this, savedInstanceState);
	  settingsFragment3.alarmPlayer = new SoundManager(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
	  super.onSaveInstanceState(outState);
	  // The controller writes into the same bundle that a later onCreate passes back to its
	  // constructor.
	  settingsFragment3.settings.saveState(outState);
	}
	
	/**
	 * Implements SliderChangeListener for the live volume preview and CitySelectionCallback to
	 * receive the city dialog's result.
	 */
	public static class NightModeSettingsFragment extends SettingsFragment implements SliderChangeListener, CitySelectionCallback
	{
		public BrightnessController settings;
		/**
		 * Passed to every city input dialog this fragment opens.
		 */
		public FilePicker sleepTrackPicker = new FilePicker();
		public SoundManager alarmPlayer;

	    SwitchPreference lightActivePref;
	    SliderPreference infoAlphaSlider;
	    SliderPreference infoAlphaMoonSlider;
	    SwitchPreference screenSaverPref;
	    SwitchPreference soundActivePref;
	    ListPreference soundCategoryPref;
	    SwitchPreference wrapTextPref;
	    SwitchPreference chargingAdvicesPref;
	    ListPreference soundProviderPref;
	    SliderPreference soundVolumeSlider;

	    SliderPreference zoomSlider;
	    Preference targetLocationPref;
	    SwitchPreference exteriorWindowPref;
		MultiSelectListPreference clockInfoPref;

		/**
		 * The multi-select preference hands over a set of keys, which clockDisplay.fromKeySet
		 * turns into display flags. Returning true lets the preference keep the new selection.
		 */
		private boolean onClockInfoChanged(Preference preference, Object o) {
			HashSet val = (HashSet)o;
			settingsState.appSettings.extraSettings.clockDisplay.fromKeySet(val);
			reloadSettings();
			return true;
		}

	    private boolean onScreenSaverChanged(Preference preference, Object o) {
			settingsState.appSettings.extraSettings.nightModeScreenSaver = (Boolean)o;
			reloadSettings();
			return true;
		}

		/**
		 * Turning the switch on with a schedule already set enables sundialAdjust at once. With no
		 * schedule it opens the city dialog and leaves sundialAdjust unchanged until
		 * applyChosenTrack runs. Returning true keeps the switch on even while no city is chosen
		 * yet. Turning it off clears the flag.
		 */
		private boolean onExteriorWindowChanged(Preference preference, Object o)
		{
			boolean value = (Boolean)o;
			if (value == true) {
				if (settingsState.appSettings.extraSettings.nightModeSchedule != null) {
					settingsState.appSettings.extraSettings.sundialAdjust = true;
				} else {
					Context context = this.context;
					SettingsHostActivity activity = this.activity;
					SettingsHelper.showCityInputDialog(context, activity, this, activity, sleepTrackPicker, settingsState.appSettings.extraSettings.nightModeSchedule, this);
				}
			} else {
				settingsState.appSettings.extraSettings.sundialAdjust = false;
			}
			reloadSettings();
			return true;
		}
		
		private boolean onSoundActiveChanged(Preference preference, Object o)
		{
			settingsState.appSettings.extraSettings.nightModeSoundActive = (Boolean)o;
			reloadSettings();
			return true;
		}
		
		/**
		 * The category is written first, so refreshSoundSource rebuilds the provider preference
		 * from the updated sound settings.
		 */
		private boolean onSoundCategoryChanged(Preference preference, Object o) {
			settingsState.appSettings.extraSettings.soundSettings.category = (String)o;
			refreshSoundSource();
			reloadSettings();
			return true;
		}
		
		/**
		 * Committing a new volume ends any preview that was started from the slider.
		 */
		private boolean onVolumeChanged(Preference preference, Object o)
		{
			settingsState.appSettings.extraSettings.nightModeSoundVolume = (Float)o;
			this.alarmPlayer.stopPlayback();
			reloadSettings();
			return true;
		}
		
		private boolean onChargingAdvicesChanged(Preference preference, Object o)
		{
			settingsState.appSettings.extraSettings.chargingAdvices = (Boolean)o;
			reloadSettings();
			return true;
		}
		
		private boolean onWrapTextChanged(Preference preference, Object o)
		{
			settingsState.appSettings.extraSettings.nightModeWrapText = (Boolean)o;
			reloadSettings();
			return true;
		}
		
		private boolean onArticleClicked(Preference preference)
		{
			// Logs the view under the "sleep" tag before opening the article page.
			SettingsHelper.logArticleView(this.context, "sleep");
			SettingsHelper.openWebsite(context, "http://vendor.example/articles/how-to-better-sleep-through-the-night/");
			return true;
		}

		private boolean onLightActiveChanged(Preference preference, Object o)
		{
			settingsState.appSettings.extraSettings.nightModeLightActive = (Boolean)o;
			reloadSettings();
			return true;
		}

		/**
		 * Light-related preferences are enabled only while nightModeLightActive is set, and sound
		 * ones only while nightModeSoundActive is set. Fractions are shown as whole percentages,
		 * for example 0.35 gives "35 %".
		 */
		@Override
		public void refreshState(){
			infoAlphaSlider.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			infoAlphaSlider.setSummary(String.format("%.0f %%", 100f * settingsState.appSettings.extraSettings.infoAlphaNightMode));
			infoAlphaMoonSlider.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			infoAlphaMoonSlider.setSummary(String.format("%.0f %%", 100f * settingsState.appSettings.extraSettings.infoAlphaNightModeMoon));
			screenSaverPref.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			// Shows how much the clock shrinks: a zoom of 0.8 passes 100 - 80 = 20 to the resource
			// format string.
			screenSaverPref.setSummary(String.format(context.getString(R.string.move_clock_oled), 100f - 100f * settingsState.appSettings.extraSettings.nightModeZoom));
			zoomSlider.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			zoomSlider.setSummary(String.format("%.0f %%", 100f * settingsState.appSettings.extraSettings.nightModeZoom));
			soundProviderPref.setEnabled(settingsState.appSettings.extraSettings.nightModeSoundActive);
			// Builds a fresh Sound from the current settings so the summary can show an error for
			// the chosen source.
			soundProviderPref.setSummary(SettingsHelper.describeWithError(context, settingsState.appSettings.extraSettings.soundSettings.createSound(context)));
			soundCategoryPref.setEnabled(settingsState.appSettings.extraSettings.nightModeSoundActive);
			soundCategoryPref.setSummary(SettingsHelper.getEntryLabel(settingsState.appSettings.extraSettings.soundSettings.category, this.soundCategoryPref));
			soundVolumeSlider.setEnabled(settingsState.appSettings.extraSettings.nightModeSoundActive);
			soundVolumeSlider.setSummary(String.format("%.0f %%", 100.0 * (double)settingsState.appSettings.extraSettings.nightModeSoundVolume));
			clockInfoPref.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			wrapTextPref.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			chargingAdvicesPref.setEnabled(settingsState.appSettings.extraSettings.nightModeLightActive);
			exteriorWindowPref.setSummary(SettingsHelper.buildSunTimesText(context, settingsState.appSettings));
			// The summary is left empty until a schedule has been chosen.
			String summary = settingsState.appSettings.extraSettings.nightModeSchedule != null ?
					settingsState.appSettings.extraSettings.nightModeSchedule.name : "";
			targetLocationPref.setSummary(summary);
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        // Every field used by refreshState is assigned below before refreshState runs at the
	        // end. Calling it earlier would hit unassigned preferences.
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.pref_night_mode);
			clockInfoPref = (MultiSelectListPreference)findPreference("clockInfo");
			clockInfoPref.setValues(settingsState.appSettings.extraSettings.clockDisplay.toKeySet());
			SettingsHelper.setChangeListener(context, clockInfoPref, (p,v) -> onClockInfoChanged(p,v));
	        infoAlphaSlider = (SliderPreference)findPreference("infoAlphaNightMode");
	        // Minimum of 0.01 so this slider cannot reach zero alpha.
	        infoAlphaSlider.setMinValue(0.01f);
	        infoAlphaSlider.setValue(settingsState.appSettings.extraSettings.infoAlphaNightMode);
	        // While the dialog is open, the dialog view's alpha follows the slider position as a
	        // live preview.
	        infoAlphaSlider.listener = new SliderChangeListener()
	        {
	        	@Override
		        public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View sliderView){
		          infoAlphaSlider.dialogView.setAlpha(value);
		        }
		        
		        @Override
				public void onCancel(){ }
	        };
	        // Each time the dialog opens, the preview alpha is reset to the stored value, so it
	        // starts matching the saved setting.
	        infoAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
		        @Override
	          public boolean onPreferenceClick(Preference preference) {
	            infoAlphaSlider.dialogView.setAlpha(settingsState.appSettings.extraSettings.infoAlphaNightMode);
		            return true;
		          }
	        });
	        // Stores the committed alpha and reloads, which also refreshes the percentage summary.
	        SettingsHelper.bindPreference(infoAlphaSlider, this.context, this.activity, this.settingsState, 901, 
	                new Preference.OnPreferenceChangeListener() {
	        		  @Override
	                  public boolean onPreferenceChange(Preference preference, Object value) {
	        			settingsState.appSettings.extraSettings.infoAlphaNightMode = (Float)value;
	                    reloadSettings();
	                    return true;
	                  }
	              }, null);
	        infoAlphaMoonSlider = (SliderPreference)findPreference("infoAlphaNightModeMoon");
	        // This slider's minimum is 0.05, higher than the other alpha slider's.
	        infoAlphaMoonSlider.setMinValue(0.05f);
	        infoAlphaMoonSlider.setValue(settingsState.appSettings.extraSettings.infoAlphaNightModeMoon);
	        infoAlphaMoonSlider.listener = new SliderChangeListener()
	        {
	        	@Override
		        public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View sliderView){
		          infoAlphaMoonSlider.dialogView.setAlpha(value);
		        }
		
				@Override
				public void onCancel(){ }
	        };
	        infoAlphaMoonSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
		        @Override
		        public boolean onPreferenceClick(Preference preference) {
		          infoAlphaMoonSlider.dialogView.setAlpha(settingsState.appSettings.extraSettings.infoAlphaNightModeMoon);
		            return true;
		         }
	        });
	        SettingsHelper.bindPreference(infoAlphaMoonSlider, this.context, this.activity, this.settingsState, 901, 
	                new Preference.OnPreferenceChangeListener() {
	        		  @Override
	                  public boolean onPreferenceChange(Preference preference, Object value) {
	        			settingsState.appSettings.extraSettings.infoAlphaNightModeMoon = (Float)value;
	                    reloadSettings();
	                    return true;
	                  }
	              }, null);
	        screenSaverPref = (SwitchPreference)findPreference("nightModeScreenSaver");
			screenSaverPref.setChecked(settingsState.appSettings.extraSettings.nightModeScreenSaver);
			SettingsHelper.setChangeListener(context, screenSaverPref, (p,v) -> onScreenSaverChanged(p,v));
	        zoomSlider = (SliderPreference)findPreference("nightModeZoom");
	        zoomSlider.setValue(settingsState.appSettings.extraSettings.nightModeZoom);
			SettingsHelper.bindPreference(zoomSlider, this.context, this.activity, this.settingsState, 901,
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object value) {
							settingsState.appSettings.extraSettings.nightModeZoom = (Float)value;
							reloadSettings();
							return true;
						}
					}, null);
	        soundActivePref = (SwitchPreference)findPreference("nightModeSoundActive");
	        soundActivePref.setChecked(settingsState.appSettings.extraSettings.nightModeSoundActive);
			SettingsHelper.setChangeListener(context, soundActivePref, (p,v) -> onSoundActiveChanged(p,v));
	        soundCategoryPref = (ListPreference)findPreference("nightModeSoundCategory");
			// On that build the category preference is removed and gets no value or listener. The
			// field stays assigned, so refreshState can still call it.
			if (SettingsHelper.isGooglePlayBuild()) {
				SettingsHelper.removePreference(this, soundCategoryPref);
			} else {
				soundCategoryPref.setValue(String.valueOf(settingsState.appSettings.extraSettings.soundSettings.category));
				SettingsHelper.setChangeListener(context, soundCategoryPref, (p,v) -> onSoundCategoryChanged(p,v));
			}
			soundProviderPref = (ListPreference) findPreference("nightModeSoundProvider");
			// Same as for the category: on that build the provider list is neither filled nor
			// given a listener.
			if (SettingsHelper.isGooglePlayBuild()) SettingsHelper.removePreference(this, soundProviderPref);
			else {
				refreshSoundSource();
				this.bindSoundProviderListener();
			}
			soundVolumeSlider = (SliderPreference)findPreference("nightModeSoundVolume");
	        soundVolumeSlider.setValue(settingsState.appSettings.extraSettings.nightModeSoundVolume);
	        // The fragment itself handles slider drags, changing the playing preview's volume, and
	        // cancel, stopping it.
	        soundVolumeSlider.listener = this;
			// A click starts the preview at the stored volume. The change listener then stores the
			// committed volume and stops the preview.
			SettingsHelper.setClickListener(context, soundVolumeSlider, p -> { return openSoundPicker(p); });
			soundVolumeSlider.setOnPreferenceChangeListener((p, v) -> { return onVolumeChanged(p, v); });

			chargingAdvicesPref = (SwitchPreference)findPreference("chargingAdvices");
			chargingAdvicesPref.setChecked(settingsState.appSettings.extraSettings.chargingAdvices);
			SettingsHelper.setChangeListener(context, chargingAdvicesPref, (p,v) -> onChargingAdvicesChanged(p, v));
			
	        wrapTextPref = (SwitchPreference)findPreference("nightModeWrapText");
			wrapTextPref.setChecked(settingsState.appSettings.extraSettings.nightModeWrapText);
			SettingsHelper.setChangeListener(context, wrapTextPref, (p,v) -> onWrapTextChanged(p,v));
			
			SettingsHelper.setClickListener(context, findPreference("article"), p -> this.onArticleClicked(p));

			lightActivePref =  (SwitchPreference)findPreference("lightActive");
			lightActivePref.setChecked(settingsState.appSettings.extraSettings.nightModeLightActive);
			SettingsHelper.setChangeListener(context, lightActivePref, (p,v) -> this.onLightActiveChanged(p, v));

			targetLocationPref = findPreference("targetLocation");
			SettingsHelper.setClickListener(context, targetLocationPref, (p) -> onTargetLocationClicked(p));

			exteriorWindowPref = (SwitchPreference)findPreference("exterior_window");
			// The switch mirrors sundialAdjust, not whether a schedule exists.
			exteriorWindowPref.setChecked(settingsState.appSettings.extraSettings.sundialAdjust);
			SettingsHelper.bindPreference(exteriorWindowPref, this.context, this.activity,
				this.settingsState, 901,
				(p, v) -> onExteriorWindowChanged(p, v), null);

			refreshState();
	    }

		/**
		 * Opens the city dialog seeded with the current schedule, which may be null. The result
		 * arrives through onLocationSelected.
		 */
		private boolean onTargetLocationClicked(Preference preference) {
			Context context = this.context;
			SettingsHostActivity activity = this.activity;
			SettingsHelper.showCityInputDialog(context, activity, this, activity, sleepTrackPicker, settingsState.appSettings.extraSettings.nightModeSchedule, this);
			return true;
		}

		private boolean openSoundPicker(Preference preference)
		{
			// Plays the configured sound on the music stream at the stored night-mode volume. The
			// system-volume flag is read from appSettings, not extraSettings.
			this.alarmPlayer.startSound(this.context, settingsState.appSettings.extraSettings.nightModeSoundVolume, true,
					settingsState.appSettings.nightModeSoundUseSystemVolume, false,
					settingsState.appSettings.extraSettings.soundSettings.createSound(this.context),
					AudioManager.STREAM_MUSIC, true);
			return true;
		}

	    @Override
	    public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View sliderView){
	      // Called during drags, so loudness follows the slider before the value is committed.
	      alarmPlayer.setPlayerVolume(value);
	    }
	    	    
	    @Override
		public void onCancel(){
	      alarmPlayer.stopPlayback();
	    }
	    		
	    //----------------------- code for audio source picker ----------------------------
	    void bindSoundProviderListener()
	    {
	    	// Stops the preview, resolves the picked entry to a Sound and opens that sound's
	    	// editor. Returning false means the ListPreference does not store the picked entry
	    	// itself. The choice takes effect only through the editor callback.
	    	soundProviderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        @Override
				public boolean onPreferenceChange(Preference preference, Object value){
		          alarmPlayer.stopPlayback();
		          final Sound sound = SettingsHelper.resolveSelectedItem(context, settingsState.appSettings.extraSettings.soundSettings, (String)value, soundProviderPref);
		          sound.launchEditor(activity, context, activity, new SoundCallback()
						{
							@Override
							public void onChanged(){
								// A half-volume preview is played only when isDisplayable returns
								// false for the edited sound.
								if (!SettingsHelper.isDisplayable(context, sound))
									alarmPlayer.startSound(context, 0.5f, false, false, false, sound,
															AudioManager.STREAM_MUSIC, true);
								// Applies the edited sound to the night-mode sound settings under
								// the "soundNaturalSleep" key before the reload.
								SettingsHelper.processPurchase(context, settingsState.appSettings.extraSettings.soundSettings,
										sound, activity, soundProviderPref, activity.settingsFragment, settingsState,
										true, "soundNaturalSleep" );
								reloadSettings();
							}
						});
		          return false;
		        }
		      });
	    }
	    
	    /**
	     * Fills the provider preference from the current sound settings. It is called from
	     * onCreate and after every category change.
	     */
	    public void refreshSoundSource(){
	        SettingsHelper.setupSoundPreference(context, settingsState.appSettings.extraSettings.soundSettings,
					this.soundProviderPref, this.activity, this.settingsState, true, "soundNaturalSleep");
	    }

		@Override
		public void onLocationSelected(ErrorInfo track, boolean isPlacesRequest, boolean success)
		{
			// Application of the result is deferred to onDataLoaded, which receives it as a
			// callback.
			onDataLoaded(context, track, () -> applyChosenTrack(isPlacesRequest, track));		
		}

		/**
		 * Only a places request stores the result as the schedule. Other results just trigger a
		 * reload. sundialAdjust is turned on only if the exterior-window switch is still checked.
		 */
		private void applyChosenTrack(boolean mIsPlacesRequest, ErrorInfo chosen) {
			if (mIsPlacesRequest) {
				settingsState.appSettings.extraSettings.nightModeSchedule = chosen;
				if (exteriorWindowPref.isChecked()) settingsState.appSettings.extraSettings.sundialAdjust = true; // the switch that asked for the place
			}
			reloadSettings();

		}

	}
}
