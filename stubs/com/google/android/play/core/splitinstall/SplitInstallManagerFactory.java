// Stand-in for Play Core's SplitInstallManagerFactory (not served by a registry).
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    private SplitInstallManagerFactory() {
    }

    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager(context);
    }
}
