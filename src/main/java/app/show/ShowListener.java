/*
 * Callbacks that let the show's sub-shows and pages drive the show: they set the error and status
 * lines, stop auto-advance, reload or end the show, ask about first run and location permission,
 * open settings or countdown screens, and defer work until the show is ready. Implementations are
 * expected to accept calls in any order.
 */
package app.show;

import app.util.Action;
import app.util.LaunchOptions;

/**
 * The morning show as its sub-shows and pages see it.
 */
public interface ShowListener {
    /**
     * Shows an error line under the pages; null or empty hides it.
     */
    void setErrorText(String text);

    /**
     * Shows a status line in the title bar; null or empty hides it and shows the task bar.
     */
    void setStatusText(String text);

    /**
     * The user touched a page: stop advancing by itself.
     */
    void onUserInteraction();

    /**
     * A page has no forecast to show: hide the controls that change it.
     */
    void hideControls();

    /**
     * Restarts the show at sub-show 0 (after a setting changed), runs sub-show next, or with -1
     * ends it.
     */
    void reload(int next);

    /**
     * A page is about to change its layout; stops the running show first.
     */
    void resetSubShow();

    /**
     * The sub-show asked to init or refresh is ready.
     */
    void onInitFinished();

    boolean isFirstRun();

    void showPage(int page);

    boolean hasLocationPermission();

    /**
     * feature names the purchasable feature whose settings screen opens, carrying its product id
     * and title.
     */
    void openAppSettings(LaunchOptions feature);

    void editCountdown(int index);

    void openCountdownChooser();

    /**
     * Runs action once the show is ready for it, e.g. after an interstitial ad.
     */
    void runWhenReady(Action action);
}
