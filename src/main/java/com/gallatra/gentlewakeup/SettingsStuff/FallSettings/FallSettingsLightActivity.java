/*
 * Lets the user edit the light part of the fall-asleep config: an on/off switch, start and end
 * minute offsets, and start and final alpha sliders. The activity only hands a new
 * LightSettingsFragment to restoreSettings. The fragment's onCreate loads pref_fall_light, copies
 * each settings.config value into its preference, and attaches a listener that writes the changed
 * value back and calls applyChanges. While a slider is dragged, onValueChanged tints the popup
 * gray to match the value. refreshState rewrites the summaries and enables or disables every
 * control but the switch from lightEnabled.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

public class FallSettingsLightActivity extends FallSettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreSettings(new LightSettingsFragment(),savedInstanceState);
    }

    /**
     * Also a SliderChangeListener, so both alpha sliders report live moves and cancels back to
     * this fragment.
     */
    public static class LightSettingsFragment extends FallSettingsFragment implements SliderChangeListener {

        /**
         * All five fields are assigned in onCreate before its closing refreshState call.
         * refreshState dereferences the four non-switch fields, so it must not run before
         * onCreate.
         */
        SwitchPreference activePref;
        ListPreference startMinutesPref;
        ListPreference  endMinutesPref;
        SliderPreference finalAlphaPref;
        SliderPreference startAlphaPref;

        /**
         * The switch delivers a Boolean, which the cast unboxes. Returning true accepts the
         * change.
         */
        private boolean onActiveChanged(Preference p, Object v){
            settings.config.lightEnabled = (boolean) v;
            applyChanges();
            return true;
        }

        /**
         * Tints finalAlphaPref.dialogView with the gray that matches the stored final alpha, not the
         * slider's current position.
         */
        private boolean onFinalAlphaClick(Preference p){
            // Alpha is a fraction scaled to 0..255 and truncated, so 0.5 gives 127 (from 127.5).
            // The same value goes in all three channels to make a gray.
            int gray = (int)(255.0 * settings.config.lightFinalAlpha);
            finalAlphaPref.dialogView.setBackgroundColor(Color.rgb(gray, gray, gray));
            return true;
        }

        private boolean onFinalAlphaChanged(Preference p, Object v){
            settings.config.lightFinalAlpha = (float) v;
            applyChanges();
            return true;
        }

        /**
         * Same tint as onFinalAlphaClick, but it uses the stored start alpha and startAlphaPref's
         * dialog view.
         */
        private boolean onStartAlphaClick(Preference p){
            int gray = (int)(255.0 * settings.config.lightStartAlpha);
            startAlphaPref.dialogView.setBackgroundColor(Color.rgb(gray, gray, gray));
            return true;
        }

        @Override
        public void refreshState() {
            // Every control except activePref follows lightEnabled, so turning light off greys
            // them out while their stored values stay untouched.
            startMinutesPref.setEnabled(settings.config.lightEnabled);
            // The offset text from SettingsHelper fills the format slot in the localized string.
            startMinutesPref.setSummary(String.format(context.getString(R.string.decrement_gently_time), SettingsHelper.formatStartOffset(context, settings.config.lightStartMinutes)));
            endMinutesPref.setEnabled(settings.config.lightEnabled);
            endMinutesPref.setSummary(String.format(context.getString(R.string.reach_final_time), SettingsHelper.formatEndOffset(context, settings.config.lightEndMinutes)));

            finalAlphaPref.setEnabled(settings.config.lightEnabled);
            // The fraction is shown as a rounded percent, so 0.456 reads "46 %". The doubled %%
            // prints a literal percent sign.
            finalAlphaPref.setSummary(String.format("%.0f %%",settings.config.lightFinalAlpha * 100F));

            startAlphaPref.setEnabled(settings.config.lightEnabled);
            startAlphaPref.setSummary(String.format("%.0f %%",settings.config.lightStartAlpha * 100F));
        }

        @Override
        public void onValueChanged(SeekBar s, float v, boolean fromUser, View popupView) {
            // Live slider value, converted as in onFinalAlphaClick: dragging to 0.25 paints the
            // popup gray 63 (from 63.75).
            int gray = (int)(255.0 * (double)v);
            popupView.setBackgroundColor(Color.rgb(gray,gray,gray));
        }

        /**
         * Nothing to undo on cancel, since dragging only tinted the popup and never wrote
         * settings.config.
         */
        @Override
        public void onCancel() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            this.addPreferencesFromResource(R.xml.pref_fall_light);

            // Keys must match pref_fall_light. findPreference returns null for an unknown key, and
            // the next call would then throw.
            activePref = (SwitchPreference) this.findPreference("fallLightActive");
            activePref.setChecked(settings.config.lightEnabled);
            SettingsHelper.setChangeListener(context, activePref, (p,o)->{return onActiveChanged(p,o);});

            startMinutesPref = (ListPreference) this.findPreference("fallLightStartMinutes");
            // ListPreference holds strings, so the int minutes are turned into text here and
            // parsed back with Integer.valueOf in the listener. Non-integer text would throw
            // NumberFormatException there.
            startMinutesPref .setValue(String.valueOf(settings.config.lightStartMinutes));
            SettingsHelper.bindPreference(startMinutesPref, context,activity, host,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                   settings.config.lightStartMinutes = Integer.valueOf(((String) value));
                   applyChanges();
                   return true;
                }
            },null);

            endMinutesPref = (ListPreference) this.findPreference("fallLightEndMinutesFromDuration");
            endMinutesPref.setValue(String.valueOf(settings.config.lightEndMinutes));
            SettingsHelper.bindPreference(endMinutesPref, context,activity, host,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    settings.config.lightEndMinutes = Integer.valueOf((String)value);
                    applyChanges();
                    return true;
                }
            },null);

            finalAlphaPref = (SliderPreference)  this.findPreference("fallLightFinalAlpha");
            finalAlphaPref.setValue(settings.config.lightFinalAlpha);
            // Registers this fragment for live moves and cancel. The click listener tints the
            // dialog from the stored value, and the change listener commits the final value.
            finalAlphaPref.listener = this;
            SettingsHelper.setClickListener(context, finalAlphaPref, (p)->{return onFinalAlphaClick(p);});
            finalAlphaPref.setOnPreferenceChangeListener((p,v)->{return onFinalAlphaChanged(p,v);});

            startAlphaPref = (SliderPreference)  this.findPreference("fallLightStartAlpha");
            startAlphaPref.setValue(settings.config.lightStartAlpha);
            startAlphaPref.listener = this;
            SettingsHelper.setClickListener(context, startAlphaPref, (p)->{return onStartAlphaClick(p);});
            startAlphaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.config.lightStartAlpha = (float) o;
                    applyChanges();
                    return true;
                }
            });

            // Summaries and enabled states are set once from the loaded config, after every
            // preference is bound.
            refreshState();
        }
    }
}
