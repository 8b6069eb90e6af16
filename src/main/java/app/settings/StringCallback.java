/*
 * Callback for a single text result.
 */
package app.settings;

/**
 * Receives a text chosen by the user, e.g. a time zone id from the time zone picker.
 */
public interface StringCallback {
    void onValue(String value);
}
