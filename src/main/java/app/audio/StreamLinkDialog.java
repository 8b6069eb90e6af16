/*
 * Callback interface that hands the entered stream over as an ExternSound.
 */
package app.audio;

/**
 * Receives the stream the user entered in the stream link dialog.
 */
public interface StreamLinkDialog {
    void accept(ExternSound sound);
}
