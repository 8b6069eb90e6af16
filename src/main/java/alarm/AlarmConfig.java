/*
 * Holds the settings for one falling-asleep session as public fields with defaults, and copies
 * them to and from SharedPreferences. load and save build each key from a fixed name plus a
 * caller's suffix, so a config reloads only under the suffix it was saved with. The sound
 * descriptor reads and writes its own keys under "Fall" plus that suffix. load keeps a field's
 * current value when its key is missing, so a config is first built, which sets the sound and
 * choice key, and then loaded over. Each curve runs from a start level to a final level between a
 * start minute and an end minute.
 */
package alarm;

import android.content.SharedPreferences;

import app.audio.SoundDescriptor;

import java.io.Serializable;

/**
 * Settings of a sleep timer or power nap: its length and text, and the curves that run while
 * falling asleep (light, sound, quick-sleep breathing, meditation). Minutes are counted from the
 * start for the start of a curve and back from the end of the duration for its end.
 */
public class AlarmConfig implements Serializable {
    /**
     * load and save never read or write title; only the default and direct assignment set it.
     */
    public String title = "";
    /**
     * The preference key of the preset chosen on the choose screen; the easy screen shows it as
     * icon.
     */
    public String choiceKey;
    /**
     * Length of the session in minutes, from which the curve end minutes count back. With 30 and a
     * lightEndMinutes of 5, the light curve ends at minute 25.
     */
    public int duration = 30;
    public String fallText = "";
    public boolean showInfo = true;

    /**
     * With the default start and end minutes of 0, the light covers the whole duration, going from
     * alpha 0.5 at the start to 0.0 at the end.
     */
    public boolean lightEnabled = true;
    public int lightStartMinutes = 0;
    public int lightEndMinutes = 0;
    public float lightStartAlpha = 0.5f;
    public float lightFinalAlpha = 0.0f;

    /**
     * Set by the constructor and then changed in place by load through readFromPreferences, so it
     * must be non-null before load, save or toString run.
     */
    public SoundDescriptor sound;
    public boolean soundEnabled = true;
    public int soundStartMinutes = 0;
    public int soundEndMinutes = 0;
    public float soundStartVolume = 0.5f;
    public float soundFinalVolume = 0.0f;

    /**
     * By default, breathing in the quick-sleep curve slows from 10 to 6 breaths over the whole
     * duration while its volume goes from 0.5 to 0.2.
     */
    public boolean quickAutostart = false;
    public boolean quickSetup = true;
    public boolean quickPlaySound = true;
    public int quickStartMinutes = 0;
    public int quickEndMinutes = 0;
    public float quickStartVolume = 0.5f;
    public float quickFinalVolume = 0.2f;
    /**
     * Breaths per minute, the unit named in the keys these two fields are stored under.
     */
    public int quickStartBreaths = 10;
    public int quickEndBreaths = 6;

    /**
     * The meditation curve has no enabled flag of its own; by default its volume goes from 0.5 to
     * 0.3.
     */
    public boolean meditationAutostart = false;
    public int meditationStartMinutes = 0;
    public int meditationEndMinutes = 0;
    public float meditationStartVolume = 0.5f;
    public float meditationFinalVolume = 0.3f;

    /**
     * sound names a built-in sound, displayName is its label and key the preset's choice key.
     */
    public AlarmConfig(String sound, String displayName, String key) {
        // Every config gets a descriptor object of its own, which load later fills in place
        // instead of replacing.
        this.sound = new SoundDescriptor(SoundDescriptor.ProviderType.INTERN, sound, displayName, "soundAll");
        this.choiceKey = key;
    }

    /**
     * Each key is the field's preference name followed by suffix, so several configs can share
     * one preferences file. Missing keys keep the current values.
     */
    public void load(SharedPreferences prefs, String suffix) {
        // With suffix "2" this reads "fallDuration2" on the next line and "fallChoiceKey2" here;
        // an empty suffix reads the plain names.
        choiceKey = prefs.getString("fallChoiceKey" + suffix, choiceKey);
        duration = prefs.getInt("fallDuration" + suffix, duration);
        fallText = prefs.getString("fallText" + suffix, fallText);
        showInfo = prefs.getBoolean("fallShowInfo" + suffix, showInfo);

        lightEnabled = prefs.getBoolean("fallLightActive" + suffix, lightEnabled);
        lightStartMinutes = prefs.getInt("fallLightStartMinutes" + suffix, lightStartMinutes);
        lightEndMinutes = prefs.getInt("fallLightEndMinutes" + suffix, lightEndMinutes);
        lightStartAlpha = prefs.getFloat("fallLightStartAlpha" + suffix, lightStartAlpha);
        lightFinalAlpha = prefs.getFloat("fallLightFinalAlpha" + suffix, lightFinalAlpha);

        // Only the "Fall" plus suffix prefix is passed in; the descriptor chooses its own key
        // names under it.
        sound.readFromPreferences(prefs, "Fall" + suffix);
        soundEnabled = prefs.getBoolean("fallSoundActive" + suffix, soundEnabled);
        soundStartMinutes = prefs.getInt("fallSoundStartMinutes" + suffix, soundStartMinutes);
        soundEndMinutes = prefs.getInt("fallSoundEndMinutes" + suffix, soundEndMinutes);
        soundStartVolume = prefs.getFloat("fallSoundStartVolume" + suffix, soundStartVolume);
        soundFinalVolume = prefs.getFloat("fallSoundFinalVolume" + suffix, soundFinalVolume);

        quickAutostart = prefs.getBoolean("fallQuickAutostart" + suffix, quickAutostart);
        quickSetup = prefs.getBoolean("fallQuickSetup" + suffix, quickSetup);
        quickPlaySound = prefs.getBoolean("fallQuickPlaySound" + suffix, quickPlaySound);
        quickStartMinutes = prefs.getInt("fallQuickStartMinutes" + suffix, quickStartMinutes);
        quickEndMinutes = prefs.getInt("fallQuickEndMinutes" + suffix, quickEndMinutes);
        quickStartVolume = prefs.getFloat("fallQuickStartVolume" + suffix, quickStartVolume);
        quickFinalVolume = prefs.getFloat("fallQuickFinalVolume" + suffix, quickFinalVolume);
        // The keys end in BreathsPerMinute while the fields do not; save writes the same names, so
        // a rename must change both methods together.
        quickStartBreaths = prefs.getInt("fallQuickStartBreathsPerMinute" + suffix, quickStartBreaths);
        quickEndBreaths = prefs.getInt("fallQuickEndBreathsPerMinute" + suffix, quickEndBreaths);

        meditationAutostart = prefs.getBoolean("fallMeditationAutostart" + suffix, meditationAutostart);
        meditationStartMinutes = prefs.getInt("fallMeditationStartMinutes" + suffix, meditationStartMinutes);
        meditationEndMinutes = prefs.getInt("fallMeditationEndMinutes" + suffix, meditationEndMinutes);
        meditationStartVolume = prefs.getFloat("fallMeditationStartVolume" + suffix, meditationStartVolume);
        meditationFinalVolume = prefs.getFloat("fallMeditationFinalVolume" + suffix, meditationFinalVolume);
    }

    /**
     * Only fills the editor; the caller applies it. The keys mirror load.
     */
    public void save(SharedPreferences.Editor editor, String suffix) {
        // Every key here must match the one in load, or the saved value would be read back as the
        // in-memory default.
        editor.putString("fallChoiceKey" + suffix, choiceKey);
        editor.putInt("fallDuration" + suffix, duration);
        editor.putString("fallText" + suffix, fallText);
        editor.putBoolean("fallShowInfo" + suffix, showInfo);

        editor.putBoolean("fallLightActive" + suffix, lightEnabled);
        editor.putInt("fallLightStartMinutes" + suffix, lightStartMinutes);
        editor.putInt("fallLightEndMinutes" + suffix, lightEndMinutes);
        editor.putFloat("fallLightStartAlpha" + suffix, lightStartAlpha);
        editor.putFloat("fallLightFinalAlpha" + suffix, lightFinalAlpha);

        // Uses the same prefix that load passes to readFromPreferences, so the sound comes back
        // under the same suffix.
        sound.writeToPreferences(editor, "Fall" + suffix);
        editor.putBoolean("fallSoundActive" + suffix, soundEnabled);
        editor.putInt("fallSoundStartMinutes" + suffix, soundStartMinutes);
        editor.putInt("fallSoundEndMinutes" + suffix, soundEndMinutes);
        editor.putFloat("fallSoundStartVolume" + suffix, soundStartVolume);
        editor.putFloat("fallSoundFinalVolume" + suffix, soundFinalVolume);

        editor.putBoolean("fallQuickAutostart" + suffix, quickAutostart);
        editor.putBoolean("fallQuickSetup" + suffix, quickSetup);
        editor.putBoolean("fallQuickPlaySound" + suffix, quickPlaySound);
        editor.putInt("fallQuickStartMinutes" + suffix, quickStartMinutes);
        editor.putInt("fallQuickEndMinutes" + suffix, quickEndMinutes);
        editor.putFloat("fallQuickStartVolume" + suffix, quickStartVolume);
        editor.putFloat("fallQuickFinalVolume" + suffix, quickFinalVolume);
        editor.putInt("fallQuickStartBreathsPerMinute" + suffix, quickStartBreaths);
        editor.putInt("fallQuickEndBreathsPerMinute" + suffix, quickEndBreaths);

        editor.putBoolean("fallMeditationAutostart" + suffix, meditationAutostart);
        editor.putInt("fallMeditationStartMinutes" + suffix, meditationStartMinutes);
        editor.putInt("fallMeditationEndMinutes" + suffix, meditationEndMinutes);
        editor.putFloat("fallMeditationStartVolume" + suffix, meditationStartVolume);
        editor.putFloat("fallMeditationFinalVolume" + suffix, meditationFinalVolume);
    }

    @Override
    public String toString() {
        // A debug dump of the fields as name=value pairs, with the sound descriptor's own text
        // placed between the light and sound settings.
        return ", title=" + title +
                ", choiceKey=" + choiceKey +
                ", duration=" + duration +
                ", showInfo=" + showInfo +
                ", lightEnabled=" + lightEnabled +
                ", lightStartMinutes=" + lightStartMinutes +
                ", lightEndMinutes=" + lightEndMinutes +
                ", lightStartAlpha=" + lightStartAlpha +
                ", lightFinalAlpha=" + lightFinalAlpha +
                sound.toString() +
                ", soundEnabled=" + soundEnabled +
                ", soundStartMinutes=" + soundStartMinutes +
                ", soundEndMinutes=" + soundEndMinutes +
                ", soundStartVolume=" + soundStartVolume +
                ", soundFinalVolume=" + soundFinalVolume +
                ", quickAutostart=" + quickAutostart +
                ", quickSetup=" + quickSetup +
                ", quickPlaySound=" + quickPlaySound +
                ", quickStartMinutes=" + quickStartMinutes +
                ", quickEndMinutes=" + quickEndMinutes +
                ", quickStartVolume=" + quickStartVolume +
                ", quickFinalVolume=" + quickFinalVolume +
                ", quickStartBreaths=" + quickStartBreaths +
                ", quickEndBreaths=" + quickEndBreaths +
                ", meditationAutostart=" + meditationAutostart +
                ", meditationStartMinutes=" + meditationStartMinutes +
                ", meditationEndMinutes=" + meditationEndMinutes +
                ", meditationStartVolume=" + meditationStartVolume +
                ", meditationFinalVolume=" + meditationFinalVolume;
    }
}
