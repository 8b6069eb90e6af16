package app.audio;

import android.content.Context;
import android.net.Uri;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

import app.launch.ActivityLauncher;

/**
 * A selectable sound.
 */
public interface Sound {
    String getId();     // get the id of this selectable item
    String getDisplayName(); // get the displayName of this alarm to show
    int getResourceId(Context context); // get the resource to a raw alarm file
    Uri getUri(); // get the uri that defines the alarm
    /**
     * Opens the editor for this sound through launcher; edits are reported through callback.
     */
    void launchEditor(SettingsHostActivity host, Context context, ActivityLauncher launcher, SoundCallback callback);
}
