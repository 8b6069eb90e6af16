/*
 * Edits the meditation part of the fall-asleep config: start and end minute offsets, start and
 * final volume sliders, an autostart switch and an article link. The activity creates the
 * fragment, passes it to restoreSettings and then gives it a SoundManager for previews. Clicking a
 * volume slider starts a clip at the stored volume, and dragging calls setPlayerVolume with the
 * live value. Committing or cancelling stops playback. Each commit is written into settings.config
 * and followed by applyChanges, and refreshState rewrites the four summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import app.system.SoundManager;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

public class FallSettingsMeditationActivity extends FallSettingsBaseActivity {

    /**
     * Kept so onBackPressed can reach the fragment's SoundManager.
     */
    MeditationSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new MeditationSettingsFragment();
        restoreSettings(fragment,savedInstanceState);
        // Assigned after restoreSettings. The fragment's click, drag, commit and cancel handlers
        // all call soundController, as does onBackPressed.
        fragment.soundController = new SoundManager(this);
    }

    @Override
    public void onBackPressed() {
        // Stops any preview still playing before the activity is left.
        fragment.soundController.stopPlayback();
        super.onBackPressed();
    }

    public static class MeditationSettingsFragment extends FallSettingsFragment implements SliderChangeListener {

        ListPreference startMinutesPref;
        ListPreference endMinutesPref;
        SliderPreference finalVolumePref;
        SliderPreference startVolumePref;
        SwitchPreference autostartPref;
        /**
         * Public because the activity assigns it from outside; the fragment never creates one
         * itself.
         */
        public SoundManager soundController;

        /**
         * The slider dialog is finished, so the preview started by onFinalVolumeClick is stopped
         * before the fraction is stored and applyChanges runs.
         */
        private boolean onFinalVolumeChanged(Preference p, Object v){
            settings.config.meditationFinalVolume = (float) v;
            soundController.stopPlayback();
            applyChanges();
            return true;
        }

        private boolean onStartVolumeChanged(Preference p, Object v){
            settings.config.meditationStartVolume = (float) v;
            soundController.stopPlayback();
            applyChanges();
            return true;
        }

        private boolean onArticleClick(Preference p){
            SettingsHelper.logArticleView(context,"lull");
            SettingsHelper.openWebsite(context,"http://publisher.example/gentlewakeup/articles/how-to-fall-asleep-faster");
            return true;
        }

        @Override
        public void refreshState() {
            // Unlike the light screen, nothing here is enabled or disabled; only the summary texts
            // change.
            startMinutesPref.setSummary(String.format(context.getString(R.string.decrement_gently_time),
                    SettingsHelper.formatStartOffset(context,settings.config.meditationStartMinutes)));
            endMinutesPref.setSummary(String.format(context.getString(R.string.reach_final_time),
                    SettingsHelper.formatEndOffset(context,settings.config.meditationEndMinutes)));

            // Volume is a fraction shown as a rounded percent, so 0.7 reads "70 %".
            finalVolumePref.setSummary(String.format("%.0f %%",
                                                         settings.config.meditationFinalVolume * 100.0));
            startVolumePref.setSummary(String.format("%.0f %%",
                    settings.config.meditationStartVolume * 100.0));

        }

        /**
         * Plays the "sleep" raw resource at the stored final volume, using nightModeSoundUseSystemVolume from
         * host.appSettings.
         */
        private boolean onFinalVolumeClick(Preference p){
            soundController.start(settings.config.meditationFinalVolume,true,host.appSettings.nightModeSoundUseSystemVolume,false, SettingsHelper.getRawResourceId(context,"sleep"),null, SettingsHelper.getRawResourceId(context,"sleep"),3,true);
            return true;
        }

        /**
         * Same preview as onFinalVolumeClick, but it plays at the stored start volume with the
         * "relax" raw resource.
         */
        private boolean onStartVolumeClick(Preference p){
            soundController.start(settings.config.meditationStartVolume,true,host.appSettings.nightModeSoundUseSystemVolume,false,SettingsHelper.getRawResourceId(context,"relax"),null,SettingsHelper.getRawResourceId(context,"relax"),3,true);
            return true;
        }

        @Override

        public void onValueChanged(SeekBar s, float v, boolean fromUser, View popupView) {
            // Adjusts the playing preview as the slider moves, so the user hears the level before
            // committing.
            soundController.setPlayerVolume(v);
        }

        @Override
        public void onCancel() {
            // Cancelling the slider ends the preview. This handler writes nothing to
            // settings.config, so the stored volume keeps its earlier value.
            soundController.stopPlayback();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            this.addPreferencesFromResource(R.xml.pref_meditation);


            startMinutesPref = (ListPreference) this.findPreference("fallMeditationStartMinutes");
            // Minutes are kept as ints but ListPreference holds strings, so the value is turned
            // into text here and parsed back with Integer.valueOf in the listener.
            startMinutesPref.setValue(String.valueOf(settings.config.meditationStartMinutes));
            SettingsHelper.bindPreference(startMinutesPref, context,activity, host,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    settings.config.meditationStartMinutes = Integer.valueOf(((String) value));
                    applyChanges();
                    return true;
                }
            },null);

            endMinutesPref = (ListPreference) this.findPreference("fallMeditationEndMinutesFromDuration");
            endMinutesPref.setValue(String.valueOf(settings.config.meditationEndMinutes));
            SettingsHelper.bindPreference(endMinutesPref, context,activity, host,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    settings.config.meditationEndMinutes = Integer.valueOf((String)value);
                    applyChanges();
                    return true;
                }
            },null);

            finalVolumePref = (SliderPreference)  this.findPreference("fallMeditationFinalVolume");
            finalVolumePref.setValue(settings.config.meditationFinalVolume);
            // Registers this fragment for live moves and cancel. The click listener starts the
            // preview, and the change listener commits.
            finalVolumePref.listener = this;
            SettingsHelper.setClickListener(context, finalVolumePref, (p)->{return onFinalVolumeClick(p);});
            finalVolumePref.setOnPreferenceChangeListener((p,v)->{return onFinalVolumeChanged(p,v);});

            startVolumePref = (SliderPreference)  this.findPreference("fallMeditationStartVolume");
            startVolumePref.setValue(settings.config.meditationStartVolume);
            startVolumePref.listener = this;
            SettingsHelper.setClickListener(context, startVolumePref, (p)->{return onStartVolumeClick(p);});
            startVolumePref.setOnPreferenceChangeListener((p,v)->{return onStartVolumeChanged(p,v);});

            autostartPref = (SwitchPreference)  this.findPreference("fallMeditationAutostart");
            // The switch is set from config before the build check, so removing it leaves
            // meditationAutostart as stored.
            autostartPref.setChecked(settings.config.meditationAutostart);

            // When isGooglePlayBuild is true, the switch is removed and gets no listener, so
            // meditationAutostart can't be changed from this screen.
            if (SettingsHelper.isGooglePlayBuild()) {
                SettingsHelper.removePreference(this,autostartPref);
            } else {
                SettingsHelper.bindPreference(autostartPref, context, activity, host, 901, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        settings.config.meditationAutostart = (boolean) value;
                        // Turning meditation autostart on clears quickAutostart, and the quick
                        // screen does the reverse, so enabling either one disables the other.
                        // Turning it off leaves quickAutostart alone.
                        if (settings.config.meditationAutostart)
                            settings.config.quickAutostart = false;
                        applyChanges();
                        return true;
                    }
                }, null);
            }

            // The article preference has no field. It is looked up by key only to attach the
            // handler, which logs the view and opens the article's web page.
            SettingsHelper.setClickListener(context,findPreference("article"),(p)->{return onArticleClick(p);});

            refreshState();
        }
    }


}
