/*
 * Lets a preference click handler know which LaunchOptions it belongs to; subclasses supply
 * onPreferenceClick.
 */
package app.settings;

import android.preference.Preference;

import app.util.LaunchOptions;

/**
 * A preference click listener that carries the feature the click is about.
 */
public abstract class ListenerPreference implements Preference.OnPreferenceClickListener {
    public final LaunchOptions listener;

    public ListenerPreference(LaunchOptions listener) {
        this.listener = listener;
    }
}
