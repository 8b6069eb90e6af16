/*
 * Callback run after an unlock has taken effect.
 */
package app.settings;

/**
 * Told once a feature was unlocked (by an unlock code or a purchase).
 */
public interface UnlockListener {
    void onUnlocked();
}
