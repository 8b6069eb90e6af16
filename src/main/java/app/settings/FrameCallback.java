package app.settings;

import android.graphics.Bitmap;

/**
 * Receives the images drawn for a countdown and the time its display next changes.
 */
public interface FrameCallback {
    /**
     * A new image for the ImageView with the given id.
     */
    void onFrame(int imageViewId, Bitmap frame);

    /**
     * When the countdown should be drawn again, in milliseconds.
     */
    void onTimestamp(long time);
}
