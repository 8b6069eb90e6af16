/*
 * Edits the quick-sleep part of the fall-asleep config: a sound switch, start and end minute
 * offsets, start and final volume sliders, start and end breaths per minute, autostart and setup
 * switches, and an article link. The activity builds the fragment, passes it to restoreSettings
 * and then gives it a SoundManager. A click on a volume slider plays the "breathin" clip at the
 * stored volume. Drags change the player volume live, and a commit or cancel stops playback.
 * Breath counts come from a number dialog whose callback writes the value, and every write to
 * settings.config is followed by applyChanges.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.weatherproof.R;

import app.settings.FloatCallback;
import app.settings.SettingsHelper;

import app.system.SoundManager;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

public class FallSettingsQuickActivity extends FallSettingsBaseActivity {

    /**
     * Kept so onBackPressed can stop the fragment's preview.
     */
    QuickSettingsFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new QuickSettingsFragment();
        restoreSettings(fragment,savedInstanceState);
        // Assigned after restoreSettings. Every preview, drag, commit and cancel handler in the
        // fragment depends on it.
        fragment.soundController = new SoundManager(this);
    }

    @Override
    public void onBackPressed() {
        // Ends a running preview before the activity is left.
        fragment.soundController.stopPlayback();
        super.onBackPressed();
    }

    public static class QuickSettingsFragment extends FallSettingsFragment implements SliderChangeListener {

        ListPreference startMinutesPref;
        ListPreference  endMinutesPref;
        SliderPreference finalVolumePref;
        SliderPreference startVolumePref;
        /**
         * Plain preferences with no stored value of their own. The breath counts live only in
         * settings.config and are entered through the number dialog.
         */
        Preference startBreathsPref;
        Preference  endBreathsPref;
        SwitchPreference soundSwitchPref;
        SwitchPreference autostartPref;
        SwitchPreference setupPref;
        /**
         * Public because the activity assigns it; the fragment never creates one.
         */
        public SoundManager soundController;

        /**
         * quickPlaySound is what refreshState reads to enable or disable the minute lists and
         * volume sliders.
         */
        private boolean onSoundToggled(Preference p, Object o){
            settings.config.quickPlaySound = (boolean) o;
            applyChanges();
            return true;
        }

        /**
         * Enabling quick autostart clears meditationAutostart, mirroring the meditation screen, so
         * the two are never turned on together by these handlers. Disabling it leaves the other
         * flag as it is.
         */
        private boolean onAutostartChanged(Preference p, Object v){
            settings.config.quickAutostart = (boolean) v;
            if (settings.config.quickAutostart)
                settings.config.meditationAutostart = false;
            applyChanges();
            return true;
        }

        private boolean onSetupChanged(Preference p, Object v){
            settings.config.quickSetup = (boolean) v;
            applyChanges();
            return true;
        }

        /**
         * The list value is a string, so it is parsed with Integer.valueOf; text that is not an
         * integer would throw NumberFormatException. The end list's inline listener parses the
         * same way.
         */
        private boolean onStartMinutesChanged(Preference p, Object v){
            settings.config.quickStartMinutes = Integer.valueOf(((String) v));
            applyChanges();
            return true;
        }

        private boolean onArticleClick(Preference p){
            SettingsHelper.logArticleView(context,"sleepaid");
            SettingsHelper.openWebsite(context,"http://publisher.example/gentlewakeup/articles/sleep-aid");
            return true;
        }

        /**
         * A commit ends the preview started by onFinalVolumeClick before the new fraction is
         * stored.
         */
        private boolean onFinalVolumeChanged(Preference p, Object v){
            settings.config.quickFinalVolume = (float) v;
            soundController.stopPlayback();
            applyChanges();
            return true;
        }

        private boolean onStartVolumeChanged(Preference p, Object v){
            settings.config.quickStartVolume = (float) v;
            soundController.stopPlayback();
            applyChanges();
            return true;
        }

        @Override
        public void refreshState() {
            // quickPlaySound gates only the minute lists and volume sliders. The breath entries
            // and the three switches stay enabled whatever its value.
            endMinutesPref.setEnabled(settings.config.quickPlaySound);

            startMinutesPref.setEnabled(settings.config.quickPlaySound);
            startMinutesPref.setSummary(String.format(context.getString(R.string.decrement_gently_time),
                    SettingsHelper.formatStartOffset(context, settings.config.quickStartMinutes)));

            endMinutesPref.setSummary(String.format(context.getString(R.string.reach_final_time),
                    SettingsHelper.formatEndOffset(context, settings.config.quickEndMinutes)));

            // Breath counts are ints, so 6 reads "6" followed by a space and the localized
            // breaths_per_minute text.
            startBreathsPref.setSummary(String.format("%d %s", settings.config.quickStartBreaths,
                    context.getString(R.string.breaths_per_minute)));

            endBreathsPref.setSummary(String.format("%d %s", settings.config.quickEndBreaths,
                    context.getString(R.string.breaths_per_minute)));

            finalVolumePref.setEnabled(settings.config.quickPlaySound);
            // Volume fraction as a rounded percent, so 0.35 reads "35 %".
            finalVolumePref.setSummary(String.format("%.0f %%",settings.config.quickFinalVolume * 100.0));

            startVolumePref.setEnabled(settings.config.quickPlaySound);
            startVolumePref.setSummary(String.format("%.0f %%",settings.config.quickStartVolume * 100.0));
        }

        /**
         * Both volume previews play the "breathin" raw resource, at the final or start volume
         * respectively, with nightModeSoundUseSystemVolume from host.appSettings.
         */
        private boolean onFinalVolumeClick(Preference p){
            soundController.start(settings.config.quickFinalVolume,
                                  true,
                                  host.appSettings.nightModeSoundUseSystemVolume,
                                  false,
                                  SettingsHelper.getRawResourceId(context,"breathin"),null,
                                  SettingsHelper.getRawResourceId(context,"breathin"),3,true);
            return true;
        }

        private boolean onStartVolumeClick(Preference p){
            soundController.start(settings.config.quickStartVolume,true,host.appSettings.nightModeSoundUseSystemVolume,false, SettingsHelper.getRawResourceId(context,"breathin"),null,SettingsHelper.getRawResourceId(context,"breathin"),3,true);
            return true;
        }

        /**
         * The value arrives later, in the dialog callback, which then calls applyChanges. Input
         * below 1 is raised to 1 and then rounded half up, so 0.2 becomes 1
         * and 5.5 becomes 6.
         */
        private boolean onStartBreathsClick(Preference p){
            // The dialog opens prefilled with the current count as text.
            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                    String.valueOf(settings.config.quickStartBreaths), false,false, new FloatCallback() {
                @Override
                public void onValue(float value) {
                    settings.config.quickStartBreaths = Math.round(Math.max(1,value));
                    applyChanges();
                }
            });
            // The click returns false while the dialog is still open; the stored count changes
            // only once onValue runs.
            return false;
        }

        /**
         * Mirrors onStartBreathsClick for the end count, with the same floor of 1 and the same
         * rounding.
         */
        private boolean onEndBreathsClick(Preference p){
            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                    String.valueOf(settings.config.quickEndBreaths), false,false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            settings.config.quickEndBreaths = Math.round(Math.max(1,value));
                            applyChanges();
                        }
                    });
            return false;
        }




        @Override

        public void onValueChanged(SeekBar s, float v, boolean fromUser, View popupView) {
            // Adjusts the playing preview live while the slider moves.
            soundController.setPlayerVolume(v);
        }

        @Override
        public void onCancel() {
           // Cancel stops the preview. Nothing here touches settings.config, so the earlier volume
           // stays.
           soundController.stopPlayback();
        }

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            this.addPreferencesFromResource(R.xml.pref_quicksleep);

            // Keys must match pref_quicksleep. findPreference returns null for an unknown key, and
            // the next call would then throw.
            soundSwitchPref = (SwitchPreference) this.findPreference("fallQuickPlaySound");
            soundSwitchPref.setChecked(settings.config.quickPlaySound);
            SettingsHelper.setChangeListener(context,soundSwitchPref,(p,o)->{return onSoundToggled(p,o);});

            startMinutesPref = (ListPreference) this.findPreference("fallQuickStartMinutes");
            startMinutesPref.setValue(String.valueOf(settings.config.quickStartMinutes));
            SettingsHelper.bindPreference(startMinutesPref, context,activity, host,901, (p,v)->{return onStartMinutesChanged(p,v);},null);

            endMinutesPref = (ListPreference) this.findPreference("fallQuickEndMinutesFromDuration");
            endMinutesPref.setValue(String.valueOf(settings.config.quickEndMinutes));
            SettingsHelper.bindPreference(endMinutesPref, context,activity, host,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    settings.config.quickEndMinutes = Integer.valueOf((String)value);
                    applyChanges();
                    return true;
                }
            },null);

            finalVolumePref = (SliderPreference)  this.findPreference("fallQuickFinalVolume");
            finalVolumePref.setValue(settings.config.quickFinalVolume);
            // Registers this fragment for live moves and cancel. The click listener starts the
            // preview, and the change listener commits.
            finalVolumePref.listener = this;
            SettingsHelper.setClickListener(context, finalVolumePref, (p)->{return onFinalVolumeClick(p);});
            finalVolumePref.setOnPreferenceChangeListener((p,v)->{return onFinalVolumeChanged(p,v);});

            startVolumePref = (SliderPreference)  this.findPreference("fallQuickStartVolume");
            startVolumePref.setValue(settings.config.quickStartVolume);
            startVolumePref.listener = this;
            SettingsHelper.setClickListener(context, startVolumePref, (p)->{return onStartVolumeClick(p);});
            startVolumePref.setOnPreferenceChangeListener((p,v)->{return onStartVolumeChanged(p,v);});

            // The breath preferences get no value, only a click handler. Their summaries come from
            // refreshState.
            startBreathsPref = (Preference) this.findPreference("fallQuickStartBreathsPerMinute");
            SettingsHelper.setClickListener(context, startBreathsPref, (p)->{return onStartBreathsClick(p);});

            endBreathsPref = (Preference) this.findPreference("fallQuickEndBreathsPerMinute");
            SettingsHelper.setClickListener(context, endBreathsPref, (p)->{return onEndBreathsClick(p);});

            autostartPref = (SwitchPreference)  this.findPreference("fallQuickAutostart");
            autostartPref.setChecked(settings.config.quickAutostart);
            // The switch was already set from config, so removing it on isGooglePlayBuild leaves
            // quickAutostart as stored and unchangeable here.
            if (SettingsHelper.isGooglePlayBuild())
                SettingsHelper.removePreference(this,autostartPref);
            else
                SettingsHelper.setChangeListener(context, autostartPref, (p,v)->{return onAutostartChanged(p,v);});

            setupPref = (SwitchPreference)  this.findPreference("fallQuickSetup");
            setupPref.setChecked(settings.config.quickSetup);
            // Same build check for the setup switch: removed with no listener, so quickSetup keeps
            // its stored value.
            if (SettingsHelper.isGooglePlayBuild())
                SettingsHelper.removePreference(this,setupPref);
            else
                SettingsHelper.setChangeListener(context, setupPref, (p,v)->{return onSetupChanged(p,v);});

            // The article is looked up by key only to attach the handler that logs the view and
            // opens the web page.
            SettingsHelper.setClickListener(context,findPreference("article"),(p)->{return onArticleClick(p);});

            // Summaries and enabled states are set once from the loaded config, after every
            // preference is bound.
            refreshState();
        }
    }


}
