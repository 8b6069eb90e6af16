// Stand-in for Play Core's SplitInstallSessionState (not served by a registry): the state the
// stand-in manager reports.
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {
    private final int status;
    private final int errorCode;

    SplitInstallSessionState(int status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    /** One of {@link SplitInstallSessionStatus}. */
    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }
}
