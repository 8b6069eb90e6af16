/*
 * Callback side of ActivityLauncher: gets the result code and the returned intent.
 */
package app.launch;

import android.content.Intent;

/**
 * Receives the result of an activity started through ActivityLauncher.launchForResult.
 */
public interface ResultCallback {
    void onResult(int resultCode, Intent data);
}
