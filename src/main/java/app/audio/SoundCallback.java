/*
 * One-method callback that ExternSound and SoundItem call from launchEditor.
 */
package app.audio;

/**
 * Told when a sound's editor has finished and the sound may have changed.
 */
public interface SoundCallback {
    void onChanged();
}
