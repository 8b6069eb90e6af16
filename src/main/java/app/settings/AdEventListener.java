/*
 * Callback for the three ways a notice dialog can end: open, dismiss or close.
 */
package app.settings;

/**
 * Told how a notice dialog was left: the user opened what it pointed to, put it off, or
 * confirmed it.
 */
public interface AdEventListener {
    void onOpen();

    void onDismiss();

    void onClose();
}
