/*
 * Callback for a float value from a number dialog.
 */
package app.settings;

/**
 * Receives the number typed into the number input dialog.
 */
public interface FloatCallback {
    void onValue(float value);
}
