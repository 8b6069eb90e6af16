/*
 * One method that receives the granted or denied results of a permission request.
 */
package permissions;

/**
 * Receives the answer to a runtime permission request made through ThemeSettings.
 */
public interface PermissionCallback {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
