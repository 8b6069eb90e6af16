/*
 * Draws a fixed bitmap over an icon: the bitmap's size is the drawable's intrinsic size, and draw
 * paints it unscaled at the top-left of the bounds. Alpha and color filter go to the shared paint
 * and trigger a redraw.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A small bitmap laid over an icon. It is drawn at its own size from the top-left corner of its
 * bounds, never stretched, so a layer inset only has to place that corner.
 */
public class BadgeDrawable extends Drawable {

    /**
     * The same bitmap sets the intrinsic size and is drawn, so a layer list sizes the badge to
     * exactly what is painted.
     */
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BadgeDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Only the top-left of the bounds is used: a 16 × 16 bitmap in 40 × 40 bounds covers just
        // the top-left 16 × 16.
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // invalidateSelf makes the host redraw so the new alpha shows at once.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent whatever the bitmap holds, so the area beneath is never treated as covered.
        return PixelFormat.TRANSLUCENT;
    }
}
