/*
 * Callback for a single int result.
 */
package app.settings;

/**
 * Receives an int answer, e.g. the dialog button that was pressed.
 */
public interface IntCallback {
    void onValue(int value);
}
