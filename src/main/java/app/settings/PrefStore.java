/*
 * Maps a settings object's fields to SharedPreferences keys. load and save set the reader or
 * writer and the key prefix, call readFields or writeFields, and then clear the reader or writer
 * again. The get and put helpers work only inside that call. Lists and child objects recurse
 * through load and save with a longer prefix, so each element keeps its own reader, writer and
 * prefix.
 */
package app.settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for settings objects that read and write their own fields in the app preferences.
 * Subclasses list their fields once in readFields and writeFields through the get and put
 * helpers. Children and list elements are stored under the parent key as prefix, e.g. element 2
 * of list "workoutFavorites" keeps its field "name" under "workoutFavorites_2_name".
 */
public abstract class PrefStore {
    private SharedPreferences reader;
    private SharedPreferences.Editor writer;
    /**
     * Prefix of every key of this object, reset at each load or save; empty for a top-level
     * object.
     */
    private String prefix = "";

    /**
     * Reads every field, using the current value as default for a missing key.
     */
    public abstract void readFields();

    public abstract void writeFields();

    public void load(SharedPreferences prefs) {
        load(prefs, "");
    }

    /**
     * Writes only to the editor; the caller commits or applies it.
     */
    public void save(SharedPreferences.Editor editor) {
        save(editor, "");
    }

    void load(SharedPreferences prefs, String keyPrefix) {
        reader = prefs;
        prefix = keyPrefix;
        try {
            readFields();
        } finally {
            // Cleared even when readFields throws; a get helper called outside load then fails
            // with NullPointerException.
            reader = null;
        }
    }

    void save(SharedPreferences.Editor editor, String keyPrefix) {
        writer = editor;
        prefix = keyPrefix;
        try {
            writeFields();
        } finally {
            writer = null;
        }
    }

    protected String getString(String key, String defaultValue) {
        return reader.getString(prefix + key, defaultValue);
    }

    protected int getInt(String key, int defaultValue) {
        return reader.getInt(prefix + key, defaultValue);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return reader.getBoolean(prefix + key, defaultValue);
    }

    protected void putString(String key, String value) {
        writer.putString(prefix + key, value);
    }

    protected void putInt(String key, int value) {
        writer.putInt(prefix + key, value);
    }

    protected void putBoolean(String key, boolean value) {
        writer.putBoolean(prefix + key, value);
    }

    /**
     * The stored list, each element made by factory and then read; the given list when none was
     * stored under key.
     */
    @SuppressWarnings("unchecked")
    protected <T extends PrefStore> ArrayList<T> loadList(String key, ArrayList<T> defaultList, ObjectFactory factory) {
        String sizeKey = prefix + key + "_size";
        // The size key tells a stored empty list (size 0, empty result) from a list never stored
        // (the default is returned as it is).
        if (!reader.contains(sizeKey)) {
            return defaultList;
        }
        int size = reader.getInt(sizeKey, 0);
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            T element = (T) factory.create();
            // E.g. key "alarms" at top level: element 1 reads from prefix "alarms_1_", and its
            // field "time" from "alarms_1_time".
            element.load(reader, prefix + key + "_" + i + "_");
            list.add(element);
        }
        return list;
    }

    protected void saveList(String key, List<? extends PrefStore> list) {
        // Elements beyond the new size keep their old keys, but loadList reads only up to the
        // stored size.
        writer.putInt(prefix + key + "_size", list.size());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).save(writer, prefix + key + "_" + i + "_");
        }
    }

    /**
     * Reads the stored child into the given object and returns it. Without a stored child, or
     * with no object to read into, the given object is returned unchanged.
     */
    protected PrefStore loadChild(String key, PrefStore child) {
        // The flag under the key itself, written by saveChild, says whether child fields exist
        // under key + "_".
        if (child != null && reader.getBoolean(prefix + key, false)) {
            child.load(reader, prefix + key + "_");
        }
        return child;
    }

    /**
     * A null child is stored as absent, so loadChild keeps its default.
     */
    protected void saveChild(String key, PrefStore child) {
        writer.putBoolean(prefix + key, child != null);
        if (child != null) {
            child.save(writer, prefix + key + "_");
        }
    }
}
