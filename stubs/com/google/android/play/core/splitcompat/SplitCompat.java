// Stand-in for Play Core's SplitCompat (not served by a registry): there are no split APKs to
// load, so install succeeds at once.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
    private SplitCompat() {
    }

    public static boolean install(Context context) {
        return true;
    }
}
