/*
 * Lets callers get an activity's result through a callback, not onActivityResult.
 */
package app.launch;

import android.content.Intent;

/**
 * Starts an activity and hands its result to the callback instead of onActivityResult.
 */
public interface ActivityLauncher {
    void launchForResult(Intent intent, ResultCallback callback);
}
