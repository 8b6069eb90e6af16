/*
 * Represents a named list of sounds that itself acts as one Sound, forwarding playback queries to
 * the entry that currentIndex selects. The constructor fills the list with defaults from
 * string-array resources chosen by playlistId. It then calls loadFromPreferences, which replaces
 * the name, index and entries with any copy stored under keys prefixed by that id.
 * saveToPreferences writes those same keys back. launchEditor passes a SoundDescriptor of this
 * playlist to an editing screen and, once that screen returns, reloads from the shared preferences
 * held in prefs and notifies the caller.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.gallatra.gentlewakeup.SettingsStuff.PlayListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import app.launch.ActivityLauncher;

import app.launch.ResultCallback;

import java.util.ArrayList;

public class Playlist implements Sound {
    /**
     * Used as the prefix of every preference key this object reads and writes, and as the
     * soundName when SoundDescriptor describes this playlist.
     */
    public String playlistId;
    public ArrayList<Sound> sounds = new ArrayList<Sound>();
    public String displayName;
    public String listName;
    /**
     * Index into sounds of the entry being played. Values outside 0..size-1, including 0 on an
     * empty list, make getResourceId return 0 and getUri return null instead of throwing.
     */
    public int currentIndex;
    /**
     * Kept from the constructor so the editor's result callback can reload without needing a
     * Context.
     */
    SharedPreferences prefs;

    @Override
    public int getResourceId(Context context) {
        if (currentIndex<0 || currentIndex>=sounds.size())
            return 0;
        return sounds.get(currentIndex).getResourceId(context);
    }

    @Override
    public void launchEditor(SettingsHostActivity host, Context context, ActivityLauncher launcher, SoundCallback callback) {
        Class activityClass = PlayListActivity.class;
        Intent intent = host.settingsFragment.createIntent(activityClass);

        // Prepare the values that the activityClass may need to get the actual settings.
        SoundDescriptor descriptor = new SoundDescriptor();
        descriptor.setFromSound(this);
        // SoundDescriptor is Serializable, so putExtra stores it as a Serializable extra under
        // this key.
        intent.putExtra("soundProviderHandler", descriptor);

        // Launch the activity to get the user feedback
        launcher.launchForResult(intent, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // Runs for every result; resultCode and data are not inspected, so changes are
                // picked up only from the shared preferences. If no listName is stored for this
                // id, the current content stays as it is.
                loadFromPreferences(prefs);
                callback.onChanged();
            }
        });

    }

    /**
     * Builds default content for the ids playlist2 to playlist11, and any other id gets the
     * two-entry list of the final branch. Preferences are loaded last so that a saved version
     * overrides these defaults. For example, "playlist7" appends the natural wakeup array and then
     * the natural sleep array.
     */
    public Playlist(String playlistId, String displayName, Context context ) {
        this.playlistId = playlistId;
        this.displayName = displayName;
        prefs = SettingsHelper.getAppPreferences(context);

        // Add the sounds to the list
        if (playlistId.equals("playlist2")) {
            // These branches read category indexes up to 7, so the category array needs at least
            // eight entries.
            listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[1];
            addSoundsFromArrays(context, R.array.soundNaturalWakeupValues, R.array.soundNaturalWakeupEntries);
        }
        else
        if (playlistId.equals("playlist3")) {
            listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[2];
            addSoundsFromArrays(context, R.array.soundInstrumentalWakeupValues, R.array.soundInstrumentalWakeupEntries);
        }
        else
        if (playlistId.equals("playlist4")) {
            listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[3];
            addSoundsFromArrays(context, R.array.soundNaturalSleepValues, R.array.soundNaturalSleepEntries);
        }
        else
        if (playlistId.equals("playlist5")) {
            listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[6];
            addSoundsFromArrays(context, R.array.soundHomeSleepValues, R.array.soundHomeSleepEntries);
        }
        else
        if (playlistId.equals("playlist6")) {
            listName = context.getResources().getStringArray(R.array.soundCategoryEntries)[7];
            addSoundsFromArrays(context, R.array.soundTravelingSleepValues, R.array.soundTravelingSleepEntries);
        }
        else
        if (playlistId.equals("playlist7")) {
            listName = context.getString(R.string.natural_sounds) ;
            addSoundsFromArrays(context, R.array.soundNaturalWakeupValues, R.array.soundNaturalWakeupEntries);
            addSoundsFromArrays(context, R.array.soundNaturalSleepValues, R.array.soundNaturalSleepEntries);
        }
        else
        if (playlistId.equals("playlist8")) {
            listName = context.getString(R.string.natural_instrumental_sounds) ;
            addSoundsFromArrays(context, R.array.soundNaturalWakeupValues, R.array.soundNaturalWakeupEntries);
            addSoundsFromArrays(context, R.array.soundNaturalSleepValues, R.array.soundNaturalSleepEntries);
            addSoundsFromArrays(context, R.array.soundInstrumentalWakeupValues, R.array.soundInstrumentalWakeupEntries);
        }
        else
        if (playlistId.equals("playlist9")) {
            listName = context.getString(R.string.home_journey_sounds) ;
            addSoundsFromArrays(context, R.array.soundHomeSleepValues, R.array.soundHomeSleepEntries);
            addSoundsFromArrays(context, R.array.soundTravelingSleepValues, R.array.soundTravelingSleepEntries);
        }
        else
        if (playlistId.equals("playlist10")) {
            listName = context.getString(R.string.water_sounds) ;
            // Entries are picked by fixed index from paired arrays, so each value array and its
            // entry array must stay aligned. They must also be long enough: 13 wakeup and 9 sleep
            // items for the indexes used here.
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[4], context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[4]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[5], context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[5]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[11], context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[11]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[12], context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[12]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[1], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[2], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[2]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[3], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[3]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[4], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[4]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[5], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[5]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[6], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[6]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[7], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[7]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[8], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[8]));
        }
        else
        if (playlistId.equals("playlist11")) {
            listName = context.getString(R.string.custom_playlist) ;
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[1], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[0], context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[0]));
        }
        else {
            listName = context.getString(R.string.birds_waves);
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalSleepValues)[1], context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1]));
            sounds.add(new SoundItem(context.getResources().getStringArray(R.array.soundNaturalWakeupValues)[0], context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[0]));
        }

        // Must come after the defaults are built, because when saved data exists the list is
        // cleared and rebuilt from it.
        loadFromPreferences(prefs);
    }

    /**
     * Pairs values[i] with entries[i]. The loop is bounded by the value array, so the entry array
     * must be at least as long or the lookup throws ArrayIndexOutOfBoundsException. Items are
     * appended, which is how several arrays are chained into one playlist.
     */
    void addSoundsFromArrays(Context context, int soundValues, int soundEntries) {
        String[] array = context.getResources().getStringArray(soundValues);
        String[] entries = context.getResources().getStringArray(soundEntries);
        for (int i=0; i<array.length; i++)
            sounds.add(new SoundItem(array[i], entries[i]));
    }


    /**
     * The stored listName marks that a saved copy exists; without it nothing changes. With it, the
     * list is cleared and count entries are read from suffixes playlistId+"_"+i, e.g. playlist7_0
     * and playlist7_1 for a count of 2. currentIndex is restored as stored and is not checked
     * against count.
     */
    public void loadFromPreferences(SharedPreferences prefs) {
        String s = prefs.getString(playlistId+"_listName", null);
        if (s!=null) {
            listName = s;
            int count = prefs.getInt(playlistId+"_numList", 0);
            currentIndex = prefs.getInt(playlistId+"_currentIndex", 0);
            SoundDescriptor descriptor = new SoundDescriptor();
            sounds.clear();
            for (int i=0; i<count; i++) {
                // One descriptor is reused, and readFromPreferences falls back to the current
                // field values for missing string keys. An item without stored names therefore
                // inherits the previous item's names.
                descriptor.readFromPreferences(prefs, playlistId+"_"+String.valueOf(i));
                Sound sound = descriptor.createSound(null);
                sounds.add(sound);
            }
        }
    }

    /**
     * Writes the count, name, index and one descriptor per entry under the keys
     * loadFromPreferences reads; for playlist7, entry 0's soundName goes to soundNameplaylist7_0.
     * Nothing is committed here, so the caller must apply or commit the editor. Items left over
     * from a larger earlier count stay stored but are never read, since loading stops at _numList.
     */
    public void saveToPreferences(SharedPreferences.Editor editor) {
        editor.putInt(playlistId+"_numList", sounds.size());
        editor.putString(playlistId+"_listName", listName);
        editor.putInt(playlistId+"_currentIndex", currentIndex);
        SoundDescriptor descriptor = new SoundDescriptor();
        for (int i=0; i<sounds.size(); i++) {
            descriptor.setFromSound(sounds.get(i));
            descriptor.writeToPreferences(editor, playlistId+"_"+String.valueOf(i));
        }
    }

    @Override
    public Uri getUri() {
        if (currentIndex<0 || currentIndex>=sounds.size())
            return null;
        return (sounds.get(currentIndex).getUri());
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getId() {
        return playlistId;
    }

    @Override
    public String toString() {
        // Reports only the id, not the entries or the current index.
        return ", playListName='" + playlistId + '\'';
    }
}
