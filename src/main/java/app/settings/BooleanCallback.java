/*
 * Callback for a single yes or no result.
 */
package app.settings;

/**
 * Receives a yes/no answer, e.g. from a confirmation dialog or a permission check.
 */
public interface BooleanCallback {
    void onValue(boolean value);
}
