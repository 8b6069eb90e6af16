/*
 * BaseActivity implements this: it keeps the callback and passes the permission result on to it.
 */
package app.theme;

import permissions.PermissionCallback;

/**
 * The screen side that can ask the user for runtime permissions; the answer goes to the callback
 * given with the request.
 */
public interface ThemeSettings {
    void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback);
}
