/*
 * An activity that asks for runtime permissions for its pages. requestPermissions remembers the
 * given callback and starts the system request. The answer then arrives in
 * onRequestPermissionsResult, which hands it to that callback.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.theme.ThemeSettings;
import logging.AppLog;
import permissions.PermissionCallback;

/**
 * Base of the full-screen show screens: an AppCompat activity (support fragment manager for the
 * show's pager) that can ask for runtime permissions on behalf of its pages and hands the answer to
 * the callback given with the request.
 */
public class BaseActivity extends AppCompatActivity implements ThemeSettings {
    /**
     * There is a single slot, and it is not part of the saved instance state, so after recreation
     * it starts null.
     */
    PermissionCallback permissionCallback;

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        // Only the callback of the latest request is kept.
        permissionCallback = callback;
        // ActivityCompat works across platform versions; the answer comes back through
        // onRequestPermissionsResult below.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so the usual dispatch still happens before the stored callback is
        // called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An answer that arrives with no callback, for example after recreation, is only logged.
        if (permissionCallback == null) {
            AppLog.logger.log("show", "onRequestPermissionsResult without a callback");
        } else {
            permissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
