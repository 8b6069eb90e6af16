/*
 * Turns the camera flash on or off as a torch through CameraManager.setTorchMode. When no camera
 * id is given, the id comes from the first entry of the camera list that AlarmList.load returns.
 * Every failure simply leaves the torch as it was.
 */
package app.light;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import camera.AlarmList;

/**
 * Switches the flash of a camera on or off as a torch.
 */
public class FlashLight {

    /**
     * An empty or null cameraId takes the first camera with a flash. Nothing happens below
     * Android 6, without a flash, or when the camera is busy.
     */
    public void setLight(Context context, String cameraId, boolean enable) {
        // setTorchMode exists only from API 23 (Android 6), so older devices return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null)
            return;
        String id = cameraId;
        if (id == null || id.isEmpty()) {
            AlarmList list = AlarmList.load(context);
            if (list.cameras.isEmpty())
                return;
            id = list.cameras.get(0).id;
        }
        try {
            manager.setTorchMode(id, enable);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // The torch keeps its current state.
        }
    }
}
