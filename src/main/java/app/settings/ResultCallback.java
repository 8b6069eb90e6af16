/*
 * Callback for a settings-access question: the answer and, when accepted, the screen to open.
 */
package app.settings;

import android.content.Intent;

/**
 * Answer of a dialog that asks for a system settings access: accepted tells whether the user
 * agreed, and intent is the settings screen the caller should open then (null otherwise).
 */
public interface ResultCallback {
    void onResult(boolean accepted, Intent intent);
}
