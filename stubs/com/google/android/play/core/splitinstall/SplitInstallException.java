// Stand-in for Play Core's SplitInstallException (not served by a registry): an install failure
// with its error code (the stand-in never fails).
package com.google.android.play.core.splitinstall;

public class SplitInstallException extends RuntimeException {
    private final int errorCode;

    SplitInstallException(int errorCode) {
        super("Split install error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
