/*
 * Holds two arrays that must stay the same length, so that index i pairs a key with its label.
 */
package app.settings;

/**
 * Two parallel lists for a choice: names[i] is the key of entry i and values[i] its label.
 */
public class EntryValues {
    public CharSequence[] names;
    public CharSequence[] values;

    public EntryValues(CharSequence[] names, CharSequence[] values) {
        this.names = names;
        this.values = values;
    }
}
