/*
 * Lets the user edit an alarm's light settings: whether the light is on, its start offset and ramp
 * length, start, final and snooze brightness levels, a final pulse, and flashlight use with a
 * choice of camera. The activity creates the fragment and a BrightnessController, then hands the
 * controller to the fragment and restores it from the saved-state bundle. Each change listener
 * writes one field of settings.alarm and then calls applyChanges, while refreshState derives every
 * enabled flag and summary from those fields. Brightness previews follow a fixed order: a slider
 * click stores and takes over the system brightness, sliding sets it live, and both commit and
 * cancel write the stored value back and release control.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.Tools.ListPreferenceCustomInt;
import com.gallatra.weatherproof.R;

import java.util.ArrayList;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import base.BaseSettingsActivity;
import app.system.BrightnessController;
import camera.AlarmList;
import camera.CameraInfo;
import app.settings.SettingsHelper;
import slider.SliderChangeListener;

@SuppressWarnings("deprecation")
public class LightSettingsActivity extends BaseSettingsActivity {
    /**
     * Kept so that onSaveInstanceState can reach the fragment's brightness controller.
     */
    LightSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsFragment = new LightSettingsFragment();
        attachFragment(settingsFragment, savedInstanceState);

        // The controller is built after attachFragment and receives savedInstanceState, so state
        // saved before a restart is handed back to it; the fragment's onCreate never touches the
        // controller, only its listeners and slider callbacks do.
        settingsFragment.brightnessController = new BrightnessController(getContentResolver(), this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the controller's state into the same bundle that onCreate later passes to the
        // BrightnessController constructor.
        settingsFragment.brightnessController.saveState(outState);
    }

    /**
     * Also receives live slider movement and cancel events from the three alpha sliders through
     * SliderChangeListener.
     */
    public static class LightSettingsFragment extends BasePreferenceFragment
            implements SliderChangeListener {
        SwitchPreference lightActiveSwitch;
        ListPreferenceCustomInt startMinutesPref;
        ListPreference rampDurationPref;
        /**
         * Each slider edits a fraction that is shown as a percent and mapped to a 0 to 255
         * brightness.
         */
        SliderPreference finalAlphaSlider, startAlphaSlider, snoozeAlphaSlider;
        SwitchPreference finalPulseSwitch;
        ListPreference flashlightCameraPref;
        SwitchPreference flashlightSwitch;

        /**
         * Assigned by the activity right after attachFragment; used only on the brightness preview
         * and restore paths.
         */
        public BrightnessController brightnessController;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_light);

            lightActiveSwitch = (SwitchPreference)findPreference("lightActive");
            // Each control is first filled from settings.alarm, then given a listener that writes
            // back the same field.
            lightActiveSwitch.setChecked(settings.alarm.lightActive);
            // The lambdas reach the private handlers through this final reference.
            final LightSettingsFragment fragment = this;
            SettingsHelper.setChangeListener(context, lightActiveSwitch,
                    (Preference preference, Object newValue) -> fragment.onActiveChanged(preference, newValue));

            startMinutesPref = (ListPreferenceCustomInt) findPreference("lightStartMinutes");
            // List values are strings, so the stored int is written as text here and parsed back
            // with Integer.valueOf in the listener.
            startMinutesPref.setValue("" + settings.alarm.lightStartMinutes);
            startMinutesPref.signed = true;

            SettingsHelper.bindPreference(startMinutesPref, context, activity, prefs, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.lightStartMinutes = Integer.valueOf((String)newValue);
                    applyChanges();
                    return true;
                }
            }, null);

            rampDurationPref = (ListPreference)findPreference("lightRampDurationMinutes");
            rampDurationPref.setValue("" + settings.alarm.lightRampDurationMinutes);
            SettingsHelper.bindPreference(rampDurationPref, context, activity, prefs, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.lightRampDurationMinutes = Integer.valueOf((String)newValue);
                    applyChanges();
                    return true;
                }
            }, null);

            finalAlphaSlider = (SliderPreference)findPreference("lightFinalAlpha");
            finalAlphaSlider.setValue(settings.alarm.lightFinalAlpha);
            // Registers this fragment as the slider's SliderChangeListener, so moving the bar
            // calls onValueChanged with the live value.
            finalAlphaSlider.listener = this;
            finalAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // store the alpha and the brightness derived from it
                    settings.alarm.lightFinalAlpha = (float)newValue;
                    // The brightness is rounded: alpha 0.5 gives round(127.5) = 128, while the
                    // dialog grey in onFinalAlphaChanged truncates the same alpha to 127.
                    settings.alarm.lightFinalBrightness = (int)Math.round(255.*settings.alarm.lightFinalAlpha);
                    // Committing ends the preview: the brightness stored when the dialog was
                    // opened is written back and control is released.
                    if (prefs.appSettings.lightUseBrightness) {
                        brightnessController.setSystemBrightness(
                                brightnessController.getStoredBrightness());
                        brightnessController.uncontrolBrightness();
                    }
                    applyChanges();
                    return true;
                }
            });
            // A click opens the slider dialog; the handler tints it and, if brightness use is on,
            // starts the preview.
            SettingsHelper.setClickListener(context, finalAlphaSlider,
                    (Preference preference) -> fragment.onFinalAlphaChanged(preference));

            // The camera count decides what is shown. With no cameras, both flashlight preferences
            // are removed and their fields set to null. With exactly one camera, only the switch
            // stays, because there is nothing to choose. With two or more, both stay.
            final AlarmList alarmList = AlarmList.load(context);
            flashlightSwitch = (SwitchPreference) findPreference("lightUseFlashlight");
            if (alarmList.cameras.size() <= 0) {
                getPreferenceScreen().removePreference(flashlightSwitch);
                // A null field marks a removed preference; refreshState checks for null before
                // touching it.
                flashlightSwitch = null;
            } else {
                flashlightSwitch.setChecked(settings.alarm.lightUseFlashlight);
                SettingsHelper.setChangeListener(context, flashlightSwitch,
                        (Preference preference, Object newValue) -> fragment.onFlashlightChanged(preference, newValue));
            }
            flashlightCameraPref =
                    (ListPreference) findPreference("flashLightCameraId");
            if (alarmList.cameras.size() <= 1) {
                getPreferenceScreen().removePreference(flashlightCameraPref);
                flashlightCameraPref = null;
            } else {
                // Labels and ids are filled in the same loop, so index i of the entries matches
                // index i of the entry values; refreshState passes the two lists together to
                // findEntryForValue.
                ArrayList<CharSequence> entries = new ArrayList<>();
                ArrayList<CharSequence> entryValues = new ArrayList<>();
                for (CameraInfo cameraInfo : alarmList.cameras) {
                    entries.add(cameraInfo.name);
                    entryValues.add(cameraInfo.id);
                }
                flashlightCameraPref.setEntries(
                        entries.toArray(new CharSequence[entries.size()]));
                flashlightCameraPref.setEntryValues(
                        entryValues.toArray(new CharSequence[entryValues.size()]));
                flashlightCameraPref.setValue(settings.alarm.flashLightCameraId);
                SettingsHelper.setChangeListener(context, flashlightCameraPref,
                        (Preference preference, Object newValue) -> fragment.onCameraChanged(preference, newValue));
            }

            // The snooze level follows the same pattern as the final slider, writing snoozeAlpha
            // and snoozeBrightness.
            snoozeAlphaSlider = (SliderPreference)findPreference("snoozeAlpha");
            snoozeAlphaSlider.setValue(settings.alarm.snoozeAlpha);
            snoozeAlphaSlider.listener = this;
            snoozeAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // store the alpha and the brightness derived from it
                    settings.alarm.snoozeAlpha = (float)newValue;
                    // For example, an alpha of 0.2 stores round(51.0) = 51.
                    settings.alarm.snoozeBrightness = (int)Math.round(255.*settings.alarm.snoozeAlpha);
                    if (prefs.appSettings.lightUseBrightness) {
                        brightnessController.setSystemBrightness(
                                brightnessController.getStoredBrightness());
                        brightnessController.uncontrolBrightness();
                    }
                    applyChanges();
                    return true;
                }
            });
            SettingsHelper.setClickListener(context, snoozeAlphaSlider,
                    (Preference preference) -> fragment.onSnoozeAlphaChanged(preference));

            // The start level follows the same pattern, writing lightStartAlpha and
            // lightStartBrightness.
            startAlphaSlider = (SliderPreference)findPreference("lightStartAlpha");
            startAlphaSlider.setValue(settings.alarm.lightStartAlpha);
            startAlphaSlider.listener = this;
            startAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // store the alpha and the brightness derived from it
                    settings.alarm.lightStartAlpha = (float)newValue;
                    settings.alarm.lightStartBrightness = (int)Math.round(255.*settings.alarm.lightStartAlpha);
                    if (prefs.appSettings.lightUseBrightness) {
                        brightnessController.setSystemBrightness(
                                brightnessController.getStoredBrightness());
                        brightnessController.uncontrolBrightness();
                    }
                    applyChanges();
                    return true;
                }
            });
            SettingsHelper.setClickListener(context, startAlphaSlider,
                    (Preference preference) -> fragment.onStartAlphaChanged(preference));

            finalPulseSwitch = (SwitchPreference) findPreference("lightFinalPulse");
            finalPulseSwitch.setChecked(settings.alarm.lightFinalPulse);
            SettingsHelper.bindPreference(finalPulseSwitch, context, activity, prefs, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.lightFinalPulse = (boolean)newValue;
                    applyChanges();
                    return true;
                }
            }, null);

            // Sets the initial summaries and enabled states once all fields above are assigned.
            refreshState();
        }

        @Override
        public void refreshState() {
            // Every control below is enabled only while the light is active.
            startMinutesPref.setEnabled(settings.alarm.lightActive);
            // The signed start offset is formatted by formatWakeupOffset and inserted into the
            // increment_gently_time string.
            startMinutesPref.setSummary(
                    String.format(context.getString(R.string.increment_gently_time),
                    SettingsHelper.formatWakeupOffset(context, settings.alarm.lightStartMinutes)));

            rampDurationPref.setEnabled(settings.alarm.lightActive);
            // The ramp summary is built from both the start offset and the ramp length.
            rampDurationPref.setSummary(
                    SettingsHelper.describeIncrement(
                      context,
                      settings.alarm.lightStartMinutes,
                      settings.alarm.lightRampDurationMinutes));

            finalAlphaSlider.setEnabled(settings.alarm.lightActive);
            // Shown without decimals: an alpha of 0.456 displays as "46 %".
            finalAlphaSlider.setSummary(String.format("%.0f %%", settings.alarm.lightFinalAlpha * 100.0F));

            snoozeAlphaSlider.setEnabled(settings.alarm.lightActive);
            snoozeAlphaSlider.setSummary(String.format("%.0f %%", settings.alarm.snoozeAlpha * 100.0F));

            if (flashlightSwitch != null) {
                flashlightSwitch.setEnabled(settings.alarm.lightActive);
            }
            if (flashlightCameraPref != null) {
                // The camera chooser needs both the light and the flashlight to be on.
                flashlightCameraPref.setEnabled(
                        settings.alarm.lightActive && settings.alarm.lightUseFlashlight);
                // The summary is the label whose entry value equals the stored camera id.
                flashlightCameraPref.setSummary(SettingsHelper.findEntryForValue(settings.alarm.flashLightCameraId,
                        flashlightCameraPref.getEntries(),
                        flashlightCameraPref.getEntryValues()));
            }

            startAlphaSlider.setEnabled(settings.alarm.lightActive);
            startAlphaSlider.setSummary(String.format("%.0f %%", settings.alarm.lightStartAlpha * 100.0F));

            finalPulseSwitch.setEnabled(settings.alarm.lightActive);
        }

        private boolean onActiveChanged(Preference preference, Object newValue) {
            // Writes only the flag; refreshState enables or disables the dependent controls from
            // it.
            settings.alarm.lightActive = (boolean)newValue;
            applyChanges();
            return true;
        }

        /**
         * Tints the dialog with the grey of the saved alpha. When lightUseBrightness is set, it
         * stores the current system brightness before overriding it, so the commit or cancel path
         * has a value to restore.
         */
        private boolean onFinalAlphaChanged(Preference preference) {
            // The cast truncates, so an alpha of 0.5 yields 127.
            int color = (int)(255. * settings.alarm.lightFinalAlpha);
            finalAlphaSlider.dialogView.setBackgroundColor(Color.rgb(color, color, color));

            if (prefs.appSettings.lightUseBrightness) {
                // set system brightness to given alpha
                brightnessController.storeAndControlBrightness();
                brightnessController.setSystemBrightness(settings.alarm.lightFinalBrightness);
            }
            return true;
        }

        @Override
        public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
            int color = (int)(255. * (double)value);
            view.setBackgroundColor(Color.rgb(color, color, color));

            if (prefs.appSettings.lightUseBrightness) {
                // set system brightness to given alpha
                brightnessController.setSystemBrightness(color);
            }
        }

        @Override
        public void onCancel() {
            if (prefs.appSettings.lightUseBrightness) {
                // restore the stored system brightness
                brightnessController.setSystemBrightness(
                        brightnessController.getStoredBrightness());
                brightnessController.uncontrolBrightness();
            }
        }

        private boolean onFlashlightChanged(Preference preference, Object newValue) {
            // This flag also gates the camera chooser in refreshState.
            settings.alarm.lightUseFlashlight = (boolean)newValue;
            applyChanges();
            return true;
        }

        private boolean onCameraChanged(Preference preference, Object newValue) {
            // Stores the selected entry value, which is one of the CameraInfo ids listed in
            // onCreate.
            settings.alarm.flashLightCameraId = (String)newValue;
            applyChanges();
            return true;
        }

        /**
         * Uses the same preview steps as onFinalAlphaChanged, with snoozeAlpha and
         * snoozeBrightness.
         */
        private boolean onSnoozeAlphaChanged(Preference preference) {
            int color = (int)(255. * settings.alarm.snoozeAlpha);
            snoozeAlphaSlider.dialogView.setBackgroundColor(Color.rgb(color, color, color));

            if (prefs.appSettings.lightUseBrightness) {
                // set system brightness to given alpha
                brightnessController.storeAndControlBrightness();
                brightnessController.setSystemBrightness(settings.alarm.snoozeBrightness);
            }
            return true;
        }

        /**
         * Uses the same preview steps as onFinalAlphaChanged, with lightStartAlpha and
         * lightStartBrightness.
         */
        private boolean onStartAlphaChanged(Preference preference) {
            int color = (int)(255. * settings.alarm.lightStartAlpha);
            startAlphaSlider.dialogView.setBackgroundColor(Color.rgb(color, color, color));

            if (prefs.appSettings.lightUseBrightness) {
                // set system brightness to given alpha
                brightnessController.storeAndControlBrightness();
                brightnessController.setSystemBrightness(settings.alarm.lightStartBrightness);
            }
            return true;
        }
    }
}
