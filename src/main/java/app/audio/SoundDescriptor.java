/*
 * Flat, Serializable record of a sound's kind and names, used to carry a Sound through intents and
 * shared preferences and rebuild it later. setFromSound captures a Sound, and createSound rebuilds
 * an object of the matching class. The write/read pairs store the four fields under keys made of a
 * fixed name plus a caller-chosen suffix.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * Descriptor class for a Sound, holding what is needed to create a Sound of the matching type.
 */
public class SoundDescriptor implements Serializable {
    /**
     * Stored by ordinal, so reordering or inserting constants changes how numbers already saved
     * are read back.
     */
    public enum ProviderType {INTERN, EXTERN, PLAYLIST};
    public ProviderType providerType;
    /**
     * category is set only by the four-argument constructor or the read methods; setFromSound
     * never touches it.
     */
    public String soundName, displayName, category;

    public SoundDescriptor(ProviderType providerType, String soundName, String displayName, String category) {
        this.providerType = providerType;
        this.soundName = soundName;
        this.displayName = displayName;
        this.category = category;
    }



    public SoundDescriptor() {
    }



    /**
     * Converts the properties of a SoundItem, ExternSound or Playlist to the properties of this.
     */
    public void setFromSound(Sound sound) {
        // Only these three classes are recognised, and any other Sound leaves every field
        // unchanged.
        if (sound instanceof SoundItem) {
            providerType = ProviderType.INTERN;
            SoundItem item = ((SoundItem) sound);
            soundName = item.soundName;
            displayName = item.displayName;
        } else
        if (sound instanceof ExternSound) {
            providerType = ProviderType.EXTERN;
            ExternSound item = ((ExternSound) sound);
            soundName = item.soundName;
            displayName = item.displayName;
        } else
        if (sound instanceof Playlist) {
            providerType = ProviderType.PLAYLIST;
            Playlist item = ((Playlist) sound);
            soundName = item.playlistId;
            displayName = item.displayName;
        }
    }



    /**
     * Creates the appropriate sound object for the properties of this object.
     */
    public Sound createSound(Context context) {
        // providerType must be set first, since switching on a null enum throws
        // NullPointerException. The Context is used only in the PLAYLIST case, which rebuilds the
        // playlist from its id.
        switch (providerType) {
            case INTERN:
                return new SoundItem(soundName, displayName);
            case EXTERN:
                return new ExternSound(soundName, displayName, "select");
            case PLAYLIST:
                return new Playlist(soundName, displayName, context);
            default:
                return null;
        }
    }



    public String toString() {
        return
            ", soundProviderType=" + providerType +
            ", soundName=" + soundName +
            ", soundDisplayName=" + displayName +
            ", soundCategory=" + category;
    }

    public void writeToPreferences(SharedPreferences.Editor editor, String keySuffix) {
        // Requires a non-null providerType. With keySuffix "playlist7_0", the type is stored under
        // soundProviderTypeplaylist7_0.
        editor.putInt("soundProviderType"+keySuffix, providerType.ordinal());
        editor.putString("soundName"+keySuffix, soundName);
        editor.putString("soundDisplayName"+keySuffix, displayName);
        editor.putString("soundCategory"+keySuffix, category);
    }

    public void readFromPreferences(SharedPreferences prefs, String keySuffix) {
        // A missing type defaults to INTERN, while missing strings keep the current field values,
        // so a reused descriptor carries earlier data forward. A stored ordinal outside the enum
        // range throws ArrayIndexOutOfBoundsException.
        providerType = ProviderType.values()[prefs.getInt("soundProviderType"+keySuffix, ProviderType.INTERN.ordinal())];
        soundName = prefs.getString("soundName"+keySuffix, soundName);
        displayName = prefs.getString("soundDisplayName"+keySuffix, displayName);
        category = prefs.getString("soundCategory"+keySuffix, category);
    }

    public void writeToIntent(Intent intent, String keySuffix) {
        intent.putExtra("soundProviderType"+keySuffix, providerType.ordinal());
        intent.putExtra("soundName"+keySuffix, soundName);
        intent.putExtra("soundDisplayName"+keySuffix, displayName);
        intent.putExtra("soundCategory"+keySuffix, category);
    }

    public void readFromIntent(Intent intent, String keySuffix) {
        providerType = ProviderType.values()[intent.getIntExtra("soundProviderType"+keySuffix, ProviderType.INTERN.ordinal())];
        // Unlike readFromPreferences, absent string extras become null instead of keeping the old
        // values.
        soundName = intent.getStringExtra("soundName"+keySuffix);
        displayName = intent.getStringExtra("soundDisplayName"+keySuffix);
        category = intent.getStringExtra("soundCategory"+keySuffix);
    }

}
