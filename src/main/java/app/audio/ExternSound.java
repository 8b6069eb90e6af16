/*
 * Puts a sound that lives outside the app behind the Sound interface: it is played from a uri
 * string and has no resource id. Its editor either reports back at once, or, for a "select" entry,
 * opens the system document picker for an audio file. On a pick it asks for lasting read
 * permission, stores the uri, looks up a readable name and then tells the callback. The public
 * fields are changed in place by that result.
 */
package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

import app.launch.ActivityLauncher;
import app.launch.ResultCallback;

/**
 * A sound outside the app: an audio file chosen by the user or an internet stream. soundName
 * holds its uri; selectKey is the list value that chooses it.
 */
public class ExternSound implements Sound {
    /**
     * A uri string; null or empty means nothing is chosen yet, which getUri reports as null.
     */
    public String soundName;
    public String displayName;
    /**
     * Also serves as the id; a value starting with "select" makes launchEditor open the file
     * picker.
     */
    public String selectKey;

    public ExternSound(String soundName, String displayName, String selectKey) {
        this.soundName = soundName;
        this.displayName = displayName;
        this.selectKey = selectKey;
    }

    @Override
    public String getId() {
        return selectKey;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 0: the sound is played from its uri.
     */
    @Override
    public int getResourceId(Context context) {
        return 0;
    }

    /**
     * Null while no file or stream is set.
     */
    @Override
    public Uri getUri() {
        if (soundName == null || soundName.isEmpty())
            return null;
        return Uri.parse(soundName);
    }

    /**
     * A "select" entry lets the user pick an audio file; the callback is told only when a file
     * was picked. A stream or file that is already set has nothing more to choose, so the
     * callback is told at once.
     */
    @Override
    public void launchEditor(SettingsHostActivity host, final Context context, ActivityLauncher launcher, final SoundCallback callback) {
        // A null key is treated like a stream that is already set: there is nothing to pick.
        if (selectKey == null || !selectKey.startsWith("select")) {
            callback.onChanged();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        launcher.launchForResult(intent, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // A cancelled or empty result keeps the previous uri and name.
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
                    return;
                Uri uri = data.getData();
                try {
                    // Keeps the file readable after a restart of the device.
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    // The provider grants no lasting access; the uri still works for now.
                }
                // Set after the permission attempt whatever its outcome, so a provider without
                // lasting grants still yields a stored uri.
                soundName = uri.toString();
                displayName = readDisplayName(context, uri);
                callback.onChanged();
            }
        });
    }

    /**
     * Uses the uri's last path segment as the name when the provider has no display name, gives a
     * null cursor, or the query throws; try-with-resources closes a non-null cursor in every case.
     */
    private static String readDisplayName(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                name = cursor.getString(0);
        } catch (RuntimeException e) {
            // The last path segment serves as the name.
        }
        return name;
    }
}
