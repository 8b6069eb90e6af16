/*
 * Puts a sound shipped as a raw resource behind the Sound interface. Its name serves as the id and
 * is turned into a resource id through SettingsHelper; it has no uri, and its editor finishes at
 * once.
 */
package app.audio;

import android.content.Context;
import android.net.Uri;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

import app.launch.ActivityLauncher;
import app.settings.SettingsHelper;

/**
 * A sound shipped as a raw resource, named soundName.
 */
public class SoundItem implements Sound {
    public String soundName;
    public String displayName;

    public SoundItem(String soundName, String displayName) {
        this.soundName = soundName;
        this.displayName = displayName;
    }

    @Override
    public String getId() {
        return soundName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 0 when the resource is neither in the app nor in the downloaded resources.
     */
    @Override
    public int getResourceId(Context context) {
        // Looked up again on each call rather than cached here, so the result follows what
        // SettingsHelper finds at that moment.
        return SettingsHelper.getRawResourceId(context, soundName);
    }

    /**
     * Null: the sound is played from its resource.
     */
    @Override
    public Uri getUri() {
        return null;
    }

    /**
     * A built-in sound has nothing to edit, so the callback is told at once.
     */
    @Override
    public void launchEditor(SettingsHostActivity host, Context context, ActivityLauncher launcher, SoundCallback callback) {
        callback.onChanged();
    }

    /**
     * The free sounds ship with the app; the premium ones come with the additional download.
     */
    public boolean isBuiltIn() {
        // Passes false as isPremiumSound's second argument; any sound that call does not report as
        // premium counts as built in.
        return !SettingsHelper.isPremiumSound(soundName, false);
    }
}
