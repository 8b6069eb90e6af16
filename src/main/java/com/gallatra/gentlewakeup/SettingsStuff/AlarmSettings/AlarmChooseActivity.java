/*
 * Presents a screen of preset alarms, each a preference that, when chosen, hands a fully
 * configured alarm back through the activity's intent. onCreate calls createAlarm once for each
 * preset or sound list. Each call builds a fresh WakeupAlarm with context defaults, and a bind
 * method then changes its fields and attaches a click listener that holds on to that one instance.
 * Clicks, and the dialogs some of them open, all end in saveAlarm. saveAlarm writes the alarm into
 * the shared settings holder, stores the holder in the activity intent and calls finishWithResult.
 * Some presets are removed instead of bound, depending on the build type, the saved alarm list,
 * the vibrator and whether a daylight-saving transition was found.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundCallback;
import app.audio.SoundDescriptor;

import java.util.ArrayList;

import talvobex.FilePicker;

import app.system.VibratorCompat;

import base.AlarmCallback;
import base.AlarmSettingsHolder;
import base.BaseSettingsActivity;

import location.ErrorInfo;

/**
 * Attaches AlarmChooseFragment, gives it its billing field and routes back presses to
 * closeActivity.
 */
public class AlarmChooseActivity extends BaseSettingsActivity {

  /**
   * Each preset owns its own WakeupAlarm, built once when the screen is created, so changes made
   * for one preset never leak into another; only the instance behind the clicked preference
   * reaches saveAlarm.
   */
  public static class AlarmChooseFragment extends AlarmSettingsFragment {

    /**
     * Read through hasVibrator inside onCreate, so it must be assigned before this fragment's
     * onCreate runs or that call hits null.
     */
    public VibratorCompat billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The keys looked up below must exist in this resource, because several bind methods call
      // methods on the found Preference without a null check.
      addPreferencesFromResource(R.xml.pref_choose_alarm);

      //Unique Alarms
      createAlarm(this::bindNature);
      createAlarm(this::bindBeach);
      createAlarm(this::bindRainSound);
      createAlarm(this::bindOwlSound);
      // Looked up here rather than inside the bind method because it is needed both for removal
      // and for binding.
      Preference melody = findPreference("wakeup_motivational_music");
      // On Play builds the melody preset is removed and no alarm is created for it.
      if (SettingsHelper.isGooglePlayBuild())
        SettingsHelper.removePreference(this, melody);
      else
        createAlarm(a -> bindMelodySound(melody, a));
      createAlarm(this::bindSunOnly);
      createAlarm(this::bindSoundOnly);


      //copy an existing alarm
      Preference copy = findPreference("wakeup_copy");
      // Hiding the copy entry when no alarms are saved also means showSelectionDialog never builds
      // an empty list.
      if (settingsState.alarmManagement.alarmSettings.size() == 0 ||
          SettingsHelper.isGooglePlayBuild()) {
        SettingsHelper.removePreference(this, copy);
      } else {
        SettingsHelper.setClickListener(context, copy, this::showSelectionDialog);
      }

      //natural sounds
      ListPreference listNatureWakeup = (ListPreference) findPreference("wakeup_high_nature_sounds");
      // Each sound list gets its own default alarm; the category string picks the list's category
      // and, for radio only, is also written into the descriptor.
      addListPreference(listNatureWakeup, "soundNaturalWakeup");

      //natural sounds for good sleep
      ListPreference listNatureSleep = (ListPreference) findPreference("wakeup_deep_nature_sounds");
      addListPreference(listNatureSleep, "soundNaturalSleep");

      //instrumental sounds
      ListPreference listMusic = (ListPreference) findPreference("wakeup_instrumental_sounds");
      addListPreference(listMusic, "soundInstrumentalWakeup");

      //own music
      ListPreference own = (ListPreference) findPreference("wakeup_own");
      addListPreference(own, "soundCustom");

      //radio
      ListPreference radio = (ListPreference) findPreference("wakeup_radio");
      addListPreference(radio, "soundRadio");

      /* ALARM EDITOR SETTINGS */

      //meditation sound
      createAlarm(this::bindMeditation);

      //final sound
      createAlarm(this::bindFinalSound);

      //pulsed light
      createAlarm(this::bindPulsed);

      //time settings
      createAlarm(this::bindTiming);

      //vibration only
      Preference vibration = findPreference("wakeup_vibration_only");
      // Devices without a vibrator lose the vibration-only preset, and no alarm is built for it.
      if (!billing.hasVibrator())
        SettingsHelper.removePreference(this, vibration);
      else {
        createAlarm(a -> bindVibrationOnly(vibration, a));
      }

      //start third-party app
      createAlarm(this::bindStartApp);

      //playlists
      createAlarm(this::bindNaturalPlaylist);
      createAlarm(this::bindInstrumentalPlaylist);
      createAlarm(this::bindNatureInstrumentalPlaylist);
      createAlarm(this::bindWaterPlaylist);
      createAlarm(this::bindCustomPlaylist);

      //Ramadan mode
      createAlarm(this::bindRamadanSunrise);

      //Alternative sunrise mode
      createAlarm(this::bindSunriseTime);

      //Sunset mode
      addSunAlarm(this::bindSunsetTime);

      //Sunrise smart window
      createAlarm(this::bindSunriseWindow);

      //Sunset smart window
      addSunAlarm(this::bindSunsetWindow);

      createAlarm(this::bindTimeShift);
      createAlarm(this::bindTimeChange);

      SettingsHelper.updatePremiumTitle(this, context, settingsState);
      // The override below is empty, so in this class the call does nothing.
      refreshState();
    }

    /**
     * Returns saveAlarm's result, which is false when the alarm was refused and only the download
     * dialog was shown.
     */
    private boolean onOwlClick(WakeupAlarm alarm, Preference pref) {
      return saveAlarm(pref.getKey(), alarm);
    }

    private void bindOwlSound(WakeupAlarm alarm) {
      // Replaces the default first sound descriptor with the internal "owl" sound, titled from
      // entry 0 of the natural sleep entries array.
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");

      Preference owl = findPreference("wakeup_owl");
      SettingsHelper.setClickListener(context, owl, pref -> onOwlClick(alarm, pref));
    }

    private boolean onSunOnlyClick(WakeupAlarm alarm, Preference pref) {
      return saveAlarm(pref.getKey(), alarm);
    }

    /**
     * Sound and vibration are switched off; lightActive keeps whatever value
     * setDefaultsFromContext gave it.
     */
    private void bindSunOnly(WakeupAlarm semisunset) {
      semisunset.soundActive = false;
      semisunset.vibrationActive = false;

      Preference twilight = findPreference("wakeup_sun_only");
      SettingsHelper.setClickListener(context, twilight, pref -> onSunOnlyClick(semisunset, pref));
    }

    private boolean onSoundOnlyClick(WakeupAlarm alarm, Preference pref) {
      return saveAlarm(pref.getKey(), alarm);
    }

    /**
     * Light and vibration are switched off; soundActive keeps its default value.
     */
    private void bindSoundOnly(WakeupAlarm sound_only) {
      sound_only.lightActive = false;
      sound_only.vibrationActive = false;

      Preference sound = findPreference("wakeup_sound_only");
      SettingsHelper.setClickListener(context, sound, pref -> onSoundOnlyClick(sound_only, pref));
    }

    /**
     * Takes the Preference as a parameter because onCreate has already looked it up to decide
     * whether to remove it.
     */
    private void bindMelodySound(Preference melody, WakeupAlarm alarm) {
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "melody", context.getResources().getStringArray(R.array.soundInstrumentalWakeupEntries)[0], "soundAll");
      bindAlarmPreference(alarm, melody);

    }

    private void bindRainSound(WakeupAlarm alarm) {
      // Uses entry 3 of the natural sleep entries array as the title of the internal "rain" sound.
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "rain", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[3], "soundAll");
      Preference rain = findPreference("wakeup_rain");
      bindAlarmPreference(alarm, rain);
    }

    private boolean onNatureClick(WakeupAlarm nature, Preference pref) {
      return saveAlarm(pref.getKey(), nature);
    }

    /**
     * Changes nothing after setDefaultsFromContext, so this preset saves the plain default alarm
     * under "wakeup_nature".
     */
    private void bindNature(WakeupAlarm nature) {

      Preference bird = findPreference("wakeup_nature");
      SettingsHelper.setClickListener(context, bird, pref -> onNatureClick(nature, pref));
    }

    /**
     * Lets the app picker callback save under the preference's own key.
     */
    private void savePreference(Preference pref, WakeupAlarm alarm) {
      saveAlarm(pref.getKey(), alarm);
    }

    /**
     * Returns false without saving; the alarm is stored only when showAppPicker runs its callback.
     */
    private boolean onStartAppClick(WakeupAlarm alarm, Preference pref) {
      SettingsHelper.showAppPicker(context, alarm, () -> savePreference(pref, alarm));
      return false;
    }

    private void bindStartApp(WakeupAlarm alarm) {
      // The flag is set at bind time, before any app is picked.
      alarm.startAppEnabled = true;
      Preference app = findPreference("wakeup_start_app");
      // Passes false where bindAlarmPreference passes the isDynamicAlarm result.
      SettingsHelper.bindPreferenceWithSuffix(app, false, context, activity, settingsState, 901, null, pref -> onStartAppClick(alarm, pref));
    }

    private boolean onBeachClick(WakeupAlarm beach, Preference pref) {
      return saveAlarm(pref.getKey(), beach);
    }

    private void bindBeach(WakeupAlarm beach) {
      beach.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");

      Preference sea = findPreference("wakeup_beach");
      // Registered directly on the Preference instead of through SettingsHelper.setClickListener;
      // saving still goes through saveAlarm.
      sea.setOnPreferenceClickListener(pref -> onBeachClick(beach, pref));
    }

    private void bindMeditation(WakeupAlarm alarm) {
      // Uses entry 2 of the meditation entries array as the title of the internal "wakeup" sound.
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "wakeup", context.getResources().getStringArray(R.array.soundMeditationEntries)[2], "soundAll");
      Preference meditation = findPreference("wakeup_meditation");
      bindAlarmPreference(alarm, meditation);
    }

    private void bindFinalSound(WakeupAlarm alarm) {
      alarm.soundChangeFinal = true;
      Preference finalSound = findPreference("wakeup_final_sound");
      bindAlarmPreference(alarm, finalSound);
    }

    private void bindPulsed(WakeupAlarm alarm) {
      alarm.lightFinalPulse = true;

      Preference pulsed = findPreference("wakeup_pulsed");
      bindAlarmPreference(alarm, pulsed);
    }

    private void bindTiming(WakeupAlarm alarm) {
      // Light and sound get a start offset of -5, five minutes below vibration's 0.
      alarm.lightStartMinutes = -5;
      alarm.soundStartMinutes = -5;
      alarm.vibrationStartMinutes = 0;

      Preference timing = findPreference("wakeup_timing");
      bindAlarmPreference(alarm, timing);
    }

    private void bindVibrationOnly(Preference vibration, WakeupAlarm alarm) {
      alarm.lightActive = false;
      alarm.soundActive = false;
      // Only vibration stays on, with a start offset of -2 minutes.
      alarm.vibrationStartMinutes = -2;
      bindAlarmPreference(alarm, vibration);
    }

    private void bindNaturalPlaylist(WakeupAlarm alarm) {
      // The title that setPlaylistTitle leaves on the Preference is copied into the descriptor on
      // the next line, so it must be set first.
      Preference playlist = setPlaylistTitle("wakeup_playlist_natural_sounds", "playlist4");
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist4", playlist.getTitle().toString(), "soundPlaylist");

      bindPlaylistPicker(alarm, playlist);
    }

    private void bindInstrumentalPlaylist(WakeupAlarm alarm) {
      Preference playlist = setPlaylistTitle("wakeup_playlist_instrumental_sounds", "playlist3");
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist3", playlist.getTitle().toString(), "soundPlaylist");

      bindPlaylistPicker(alarm, playlist);
    }

    private void bindNatureInstrumentalPlaylist(WakeupAlarm alarm) {
      Preference playlist = setPlaylistTitle("wakeup_playlist_nature_instrumental", "playlist8");
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist8", playlist.getTitle().toString(), "soundPlaylist");

      bindPlaylistPicker(alarm, playlist);
    }

    private void bindWaterPlaylist(WakeupAlarm alarm) {
      Preference playlist = setPlaylistTitle("wakeup_playlist_water_sounds", "playlist10");
      alarm.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.PLAYLIST, "playlist10", playlist.getTitle().toString(), "soundPlaylist");

      bindPlaylistPicker(alarm, playlist);
    }

    private boolean onPlaylistClick(WakeupAlarm alarm, Preference pref) {
      // All four fixed playlists save under "wakeup_playlist" instead of their own key, so the
      // stored iconFile does not tell them apart.
      return saveAlarm("wakeup_playlist", alarm);
    }

    private void bindPlaylistPicker(WakeupAlarm alarm, Preference playlist) {
      // The lock flag comes from isDynamicAlarm, and "wakeup_playlist_l" is passed as the extra
      // key.
      SettingsHelper.applyPremiumLockIcon(playlist, SettingsHelper.isDynamicAlarm(context, alarm), context, activity, settingsState, 901, "wakeup_playlist_l", null,
          pref -> onPlaylistClick(alarm, pref));
    }

    /**
     * No descriptor is set here; slot 0 is filled only when the playlist editor reports a change,
     * and the lock flag is fixed at false.
     */
    private void bindCustomPlaylist(WakeupAlarm alarm) {
      Preference playlist = setPlaylistTitle("wakeup_playlist_custom_sounds", "playlist11");
      SettingsHelper.applyPremiumLockIcon(playlist, false, context, activity, settingsState, 901, "wakeup_playlist_l", null,  new PlaylistClickListener(alarm));
    }

    /**
     * Keeps the alarm in a field so the nested PlaylistCallback can reach it.
     */
    private class PlaylistClickListener implements Preference.OnPreferenceClickListener {
      final WakeupAlarm alarm;

      PlaylistClickListener(WakeupAlarm a) {
        alarm = a;
      }

      @Override
      public boolean onPreferenceClick(Preference pref) {
        // A new Playlist for "playlist11" is built on every click, using the preference's current
        // title.
        Sound playlist = new Playlist("playlist11", pref.getTitle().toString(), context);
        playlist.launchEditor(activity, context, activity, new PlaylistCallback(playlist));
        // Returns false; saving is left to PlaylistCallback.onChanged.
        return false;
      }

      class PlaylistCallback implements SoundCallback {
        final Sound sound;

        PlaylistCallback(Sound s) {
          sound = s;
        }

        @Override
        public void onChanged() {
          // setFromSound updates the existing slot-0 descriptor in place, so it relies on
          // setDefaultsFromContext having filled soundSettings[0]. The category is then set to
          // "soundPlaylist" whatever setFromSound left there.
          alarm.soundSettings[0].setFromSound(sound);
          alarm.soundSettings[0].category = "soundPlaylist";
          saveAlarm("wakeup_playlist", alarm);
        }
      }
    }

    private void bindRamadanSunrise(WakeupAlarm a) {
      a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNRISE;
      // A sunrise-based wake time moved by -60 minutes.
      a.sundialDisplaceMinutes = -60;
      a.alarmActive = true;

      Preference pref = findPreference("ramadan_sunrise");
      bindTimePicker(a, pref);
    }

    private void bindSunriseTime(WakeupAlarm a) {
      a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNRISE;
      a.alarmActive = true;

      Preference pref = findPreference("sunrise_time");
      bindTimePicker(a, pref);
    }

    /**
     * Sets no mode of its own because it is reached through addSunAlarm, so configureSunset has
     * already made this a sunset alarm.
     */
    private void bindSunsetTime(WakeupAlarm a) {

      Preference pref = findPreference("sunset_time");
      bindTimePicker(a, pref);
    }

    private void bindSunriseWindow(WakeupAlarm a) {
      a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNRISE;
      a.soundActive = false;
      a.vibrationActive = false;
      a.alarmActive = true;

      Preference pref = findPreference("sunrise_window");
      bindTimePicker(a, pref);
    }

    /**
     * Turns a default alarm into a sunset alarm and then runs the callback, so any field the
     * callback sets overrides these values.
     */
    private void configureSunset(AlarmCallback callback, WakeupAlarm a) {
      a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.SUNSET;
      a.lightStartMinutes = -5;
      a.lightUseFlashlight = false;
      a.lightFinalAlpha = 0.5f;
      a.snoozePossible = false;
      a.overTimeText = context.getString(R.string.sunset);
      // Both texts use the sunset string.
      a.alarmText = a.overTimeText; //sync alarm text with over_text
      // With alpha 0.5, 255 × 0.5 = 127.5, and Math.round gives 128, so the brightness is 128.
      a.lightFinalBrightness = (int) Math.round(255D * a.lightFinalAlpha);
      // The start light copies the final alpha and brightness, so light stays at one level.
      a.lightStartAlpha = a.lightFinalAlpha; //start light equals final light
      a.lightStartBrightness = a.lightFinalBrightness; //start light equals final light

      //sound ramping
      a.soundSettings[0] = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, "owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");
      a.soundStartMinutes = -5;
      a.soundRampDurationMinutes = 1;
      a.soundFinalVolume = 0.5f;

      a.showCountdowns = false;
      a.showGoodMorning = false;
      a.showWorkout = false;
      a.weatherAnimation = false;
      a.alarmActive = true;

      // With a null callback only the sunset settings are applied, and no preference is bound.
      if (callback != null)
        callback.accept(a);
    }

    /**
     * Wraps the callback so configureSunset runs before it on a fresh default alarm.
     */
    public void addSunAlarm(AlarmCallback call) {
      createAlarm(a -> configureSunset(call, a));
    }

    /**
     * Adds sound and vibration off on top of configureSunset, which had set the owl sound and its
     * ramp.
     */
    private void bindSunsetWindow(WakeupAlarm a) {
      a.soundActive = false;
      a.vibrationActive = false;

      Preference pref = findPreference("sunset_window");
      bindTimePicker(a, pref);
    }

    private void bindTimeShift(WakeupAlarm a) {
      a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_SHIFT;
      // The repeat is forced to daily through applyRepeatMode.
      SettingsHelper.applyRepeatMode("daily", a);

      Preference pref = findPreference("wakeup_time_shift");
      SettingsHelper.bindPreferenceWithSuffix(pref, false, context, activity, settingsState, 901, null, p -> onTimeShiftClick(a, p));
    }

    /**
     * Returns false; the alarm is saved only when showTimeShiftInfo runs its callback.
     */
    private boolean onTimeShiftClick(WakeupAlarm a, Preference pref) {
      SettingsHelper.showTimeShiftInfo(context, a, () -> savePreferenceAsync(pref, a));
      return false;
    }

    private void bindTimeChange(WakeupAlarm a) {
      a.adjustWakeupTime = WakeupAlarm.WakeupAdjustMode.TIME_CHANGE;
      SettingsHelper.applyRepeatMode("daily", a);

      // A result of 0 or below counts as no upcoming transition: the preference is removed and the
      // alarm is not kept.
      long dst = SettingsHelper.nextDstTransitionMillis(a);
      Preference pref = findPreference("wakeup_time_change");
      if (dst > 0L) {
        a.setTargetDate(dst);
        bindAlarmPreference(a, pref);
      } else {
        SettingsHelper.removePreference(this, pref);
      }
    }


    /**
     * Calls saveAlarm directly, just as savePreference does.
     */
    private void savePreferenceAsync(Preference pref, WakeupAlarm a) {
      saveAlarm(pref.getKey(), a);
    }

    /**
     * Every preset starts here with a new alarm filled from context defaults. With a null callback
     * the alarm is built and dropped.
     */
    public void createAlarm(AlarmCallback call) {
      WakeupAlarm alarm = new WakeupAlarm();
      alarm.setDefaultsFromContext(context);
      if (call != null)
        call.accept(alarm);
    }

    /**
     * bind preference to alarm, add a click listener for choosing the sun location.
     */
    public void bindTimePicker(WakeupAlarm a, Preference p) {
      // A click opens the city dialog; the alarm is saved only after a location comes back in
      // onPlaceChosen.
      SettingsHelper.bindPreferenceWithSuffix(p, SettingsHelper.isDynamicAlarm(context, a), context, activity, settingsState, 901, null,
          t -> onSunLocationClick(a, p, t));
    }

    @Override
    public void refreshState() {
    }

    /**
     * Saves under the key of p, the preference that was bound.
     */
    private boolean onAlarmPreferenceClick(Preference p, WakeupAlarm alarm, Preference t) {
      return saveAlarm(p.getKey(), alarm);
    }

    /**
     * Shared binder for presets whose click saves right away under the preference's own key, with
     * the lock flag taken from isDynamicAlarm.
     */
    void bindAlarmPreference(WakeupAlarm alarm, Preference p) {
      SettingsHelper.bindPreferenceWithSuffix(p, SettingsHelper.isDynamicAlarm(context, alarm), context, activity, settingsState, 901, null,
          t -> onAlarmPreferenceClick(p, alarm, t));
    }

    /**
     * One picker instance is shared by every sun-time preference and passed into each city dialog.
     */
    FilePicker locationPicker = new FilePicker();
    private boolean onSunLocationClick(WakeupAlarm alarm, Preference p, Preference pref) {

      // The alarm's current sunLocation is passed in as the dialog's starting value.
      SettingsHelper.showCityInputDialog(context,
          activity,
          this,
          activity,
          locationPicker,
          alarm.sunLocation,
          (loc, textToChange, cityName) -> onPlaceChosen(alarm, p, loc, textToChange, cityName));

      // Returns true, unlike the handlers that defer saving and return false.
      return true;
    }

    private void onPlaceChosen(WakeupAlarm alarm, Preference p, ErrorInfo loc, boolean textToChange, boolean cityList) {
      // The dialog result can arrive after the fragment is detached; returning here skips the
      // save, and the GPS error, in that case.
      if (!isAdded())
        return;
      // A null location shows the GPS detection error and leaves the alarm unchanged.
      if (loc == null) {
        SettingsHelper.showGpsDetectionError(context);
        return;
      }

      alarm.sunLocation = loc;
      saveAlarm(p.getKey(), alarm);
    }

    /**
     * Binds a sound list preference of the given category to a new alarm.
     */
    public void addListPreference(final ListPreference list, final String category) {

      // Each call creates its own alarm, so every list saves a separate instance.
      createAlarm(a -> bindListPreference(list, category, a));

    }

    private void bindListPreference(ListPreference list, final String category, WakeupAlarm a) {
      // selectPreferenceValue works on the slot-0 descriptor, and applyRadioSelection is the
      // follow-up callback it receives.
      selectPreferenceValue(list, category, a.soundSettings[0], () -> applyRadioSelection(category, a, list));
    }

    private void applyRadioSelection(String category, WakeupAlarm a, ListPreference list) {
      // Only the radio list overwrites the descriptor's category; the other lists keep what was
      // already set.
      if ("soundRadio".equals(category))
        a.soundSettings[0].category = category;

      saveAlarm(list.getKey(), a);
    }

    /**
     * Refuses dynamic alarms by showing the download dialog and returning false, with nothing
     * stored. Otherwise it records the key as iconFile, places the alarm in the settings holder
     * and writes the holder into the intent. Only then does it return finishWithResult, so the
     * intent already carries the alarm.
     */
    public boolean saveAlarm(String iconFile, WakeupAlarm newAlarm) {

      if (SettingsHelper.isDynamicAlarm(context, newAlarm)) {
        SettingsHelper.showDownloadDialog(context);
        return false;
      }

      newAlarm.iconFile = iconFile;
      // holder is the same object as settings, so this replaces the alarm held by the fragment's
      // settings.
      AlarmSettingsHolder holder = settings;
      holder.alarm = newAlarm;
      holder.saveToIntent(activity.getIntent());
      return finishWithResult(iconFile);
    }

    private boolean showSelectionDialog(Preference p) {
      // The saved list is used directly; the click handler indexes into it later, so its order
      // must stay the same until a choice is made.
      final ArrayList<WakeupAlarm> alarms = settingsState.alarmManagement.alarmSettings;
      CharSequence[] entries = new CharSequence[alarms.size()];
      for (int i = 0; i < alarms.size(); i++) {
        // Each entry is described with settingsState.appSettings. The repeat description
        // is added on a second line only for repeating alarms.
        String rep = SettingsHelper.describeAlarm(context, alarms.get(i), settingsState.appSettings);
        // Only repeating alarms get a second line describing their repeat.
        if (!alarms.get(i).isRepeatNone())
          rep += "\n" + SettingsHelper.describeRepeat(context, alarms.get(i));
        entries[i] = rep;
      }

      AlertDialog.Builder alert = new AlertDialog.Builder(context);
      alert.setTitle(R.string.make_selection);
      alert.setItems(entries, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which_alarm) {
          // The copy is saved instead of the listed alarm and keeps that alarm's iconFile, so
          // saveAlarm sets fields on the copy only.
          WakeupAlarm cop = alarms.get(which_alarm).copy();
          saveAlarm(cop.iconFile, cop);
        }
      });
      alert.create().show();

      // Returns false; the result is produced in the dialog's click handler.
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AlarmChooseFragment fragment = new AlarmChooseFragment();

    attachFragment(fragment, savedInstanceState);
    // Assigned after attachFragment returns, which is why the fragment must not need it before its
    // onCreate is reached.
    fragment.billing = VibratorCompat.fromContext(this);
    fragment.billing = VibratorCompat.fromContext(this);

  }

  @Override
  public void onBackPressed() {
    // Back presses go to closeActivity instead of the default handling.
    super.closeActivity();
  }
}
