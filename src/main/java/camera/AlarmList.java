/*
 * Builds the list of flash-equipped cameras by asking CameraManager for every camera id and
 * keeping those whose characteristics report a flash, each with a front or back label.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.gallatra.weatherproof.R;

import java.util.ArrayList;

/**
 * The cameras of this device that have a flash unit, in the order CameraManager reports them.
 */
public class AlarmList {
    public final ArrayList<CameraInfo> cameras = new ArrayList<>();

    /**
     * A device without a camera service, or one that refuses access, gives an empty list.
     */
    public static AlarmList load(Context context) {
        AlarmList list = new AlarmList();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null)
            return list;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // Boolean.TRUE.equals treats a missing flash entry (null) like false, so such
                // cameras are skipped.
                Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(hasFlash)) {
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Anything but a reported front lens, including a null facing, gets the back
                    // label.
                    String label = context.getString(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                            ? R.string.camera_front : R.string.camera_back);
                    // The id is appended so two cameras on the same side can be told apart; for
                    // example, id "2" gives the back label followed by " (2)".
                    list.cameras.add(new CameraInfo(id, label + " (" + id + ")"));
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // The cameras found so far are kept.
        }
        return list;
    }
}
