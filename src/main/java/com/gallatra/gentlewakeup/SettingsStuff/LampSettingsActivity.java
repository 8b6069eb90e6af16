/*
 * Hosts a settings screen with one slider preference that sets the night-light level kept in
 * lightAlpha. The activity builds a BrightnessController, hands it to the fragment through the
 * public lamp field, and writes its state into the saved bundle so the controller is rebuilt from
 * that bundle on recreation. While the slider moves, its dialog view is tinted a grey of matching
 * level, and when lightUseBrightness is set the same 0–255 value goes to the controller. Cancel
 * puts the stored brightness back and releases control, while a committed value updates lightAlpha
 * and lightBrightness and then reloads settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.weatherproof.R;

import app.prefs.SettingsFragment;
import app.settings.SettingsHelper;
import app.system.BrightnessController;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

/**
 * Settings: Night Light
 */
public class LampSettingsActivity extends SettingsHostActivity
{
    LampSettingsFragment lampFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        lampFragment = new LampSettingsFragment();
        attachFragment(lampFragment, savedInstanceState);

        // The controller is assigned from the activity after the fragment is attached and is built
        // from the saved bundle; the fragment's listeners only read lamp when the user acts on the
        // slider.
        lampFragment.lamp= new BrightnessController(getContentResolver(), this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saves the controller's state so that onCreate can pass the same bundle back to its
        // constructor.
        lampFragment.lamp.saveState(bundle);
    }

    public static class LampSettingsFragment extends SettingsFragment {

        ///========================
        /// user actions

        SliderPreference slider;

        public BrightnessController lamp;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lamp);


            //== 0) setup lamp slider
            slider = (SliderPreference) findPreference("lightAlpha");
            // The slider cannot go below 0.1, so the smallest preview grey is (int)(0.1*255.0) =
            // 25.
            slider.setMinValue(0.1f);
            slider.setValue(settingsState.appSettings.lightAlpha);

            slider.listener= new SliderChangeListener() {
                @Override
                public void onValueChanged(SeekBar seekBar, float percent, boolean unimportant, View target)
                {
                    // Truncates rather than rounds: percent 0.5 gives 127 here, while
                    // onAlphaChanged stores Math.round(0.5*255.0) = 128 as lightBrightness.
                    int alpha= (int)(percent*255.0);

                    //== 1) change color of icon
                    target.setBackgroundColor(Color.rgb(alpha,alpha,alpha));

                    //== 2) set brightness
                    if (settingsState.appSettings.lightUseBrightness)
                        lamp.setSystemBrightness(alpha);
                }

                @Override
                public void onCancel()
                {
                    //== 3) try to restore lamp brightness to previous one
                    if (settingsState.appSettings.lightUseBrightness)
                    {
                        // Reads back the level saved by storeAndControlBrightness in
                        // applyLampBrightness, so cancel returns to the brightness from before the
                        // slider was clicked.
                        int brightness= lamp.getStoredBrightness();
                        lamp.setSystemBrightness(brightness);
                        lamp.uncontrolBrightness();
                    }
                }
            };

            //== setup click listener
            SettingsHelper.setClickListener(context, slider, (preference) -> applyLampBrightness(preference));

            //== setup reaction on light position changes
            SettingsHelper.bindPreference(slider, context, activity, settingsState, 901,
                    (preference, value) -> onAlphaChanged(preference, value),
                    null);

            //==
            refreshState();
        }

        //====================================================
        /// click reactions

        private boolean applyLampBrightness(Preference target)
        {
            //== change color of icon
            int alpha= (int)(settingsState.appSettings.lightAlpha*255.0);
            // Tints the dialog view to the saved value so it matches the slider before any
            // movement; lightAlpha 0.5 gives rgb(127,127,127).
            slider.dialogView.setBackgroundColor(Color.rgb(alpha,alpha,alpha));

            //== activate, if needed
            if (settingsState.appSettings.lightUseBrightness)
            {
                // store current brightness
                lamp.storeAndControlBrightness();
                // set lamp brightness to perceived alpha
                lamp.setSystemBrightness(settingsState.appSettings.lightBrightness);
            }

            // True marks the click as handled for the preference framework.
            return true;
        }

        //=====================================================
        /// react on settings changes

        private boolean onAlphaChanged(Preference preference, Object newValue)
        {
            // store lamp brightness
            settingsState.appSettings.lightAlpha= (float) newValue;
            // Math.round returns a long here, hence the int cast; the allowed 0.1–1.0 range maps
            // to 26–255.
            settingsState.appSettings.lightBrightness= (int)Math.round(settingsState.appSettings.lightAlpha*255.0);

            // apply on system lamp directly...
            if (settingsState.appSettings.lightUseBrightness)
            {
                // refresh
                lamp.setSystemBrightness(lamp.getStoredBrightness());
            }

            // Runs after both fields are written, so the reload sees the new pair.
            reloadSettings();
            return true;
        }

        //================================================
        /// update summaries

        // show alpha on summary
        @Override
        public void refreshState()
        {
            // Shows the fraction as a whole percent in the default locale; 0.455 gives 45.5, which
            // %.0f rounds half-up to "46 %".
            slider.setSummary(String.format("%.0f %%", settingsState.appSettings.lightAlpha*100f));
        }
    }
}
