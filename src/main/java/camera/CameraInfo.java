/*
 * Immutable pair of a CameraManager camera id and its display name for lists.
 */
package camera;

/**
 * A camera with a flash unit: its id for CameraManager and a label for lists.
 */
public class CameraInfo {
    public final String id;
    public final String name;

    public CameraInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
