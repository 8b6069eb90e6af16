/*
 * Adds to SettingsFragment a hook that subclasses override to act on the loaded settings state
 * during creation.
 */
package prefs;

import android.os.Bundle;

import app.prefs.SettingsFragment;

/**
 * Base of the settings hub's fragment: a SettingsFragment with a hook that runs once its settings
 * state is in place.
 */
public abstract class BaseSettingsFragment extends SettingsFragment {

    /**
     * Called from onCreate. The host has loaded settingsState from the intent or the saved bundle
     * by then; the preference screen is not built yet.
     */
    public void onSettingsLoaded() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate returns, once per fragment creation, including re-creation
        // after a configuration change.
        onSettingsLoaded();
    }
}
