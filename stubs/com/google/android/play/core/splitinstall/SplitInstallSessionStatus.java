// Stand-in for Play Core's SplitInstallSessionStatus (not served by a registry): the one status
// the stand-in reports (the app compares with the same value, 5).
package com.google.android.play.core.splitinstall;

public final class SplitInstallSessionStatus {
    public static final int INSTALLED = 5;

    private SplitInstallSessionStatus() {
    }
}
