/*
 * Lets callers react whenever the view has been drawn, by running drawListener at the end of each
 * onDraw.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util.Action;

/**
 * An ImageView that reports each finished draw to drawListener.
 */
public class ImageViewWithDrawEvent extends ImageView {
    public Action drawListener;

    public ImageViewWithDrawEvent(Context context) {
        super(context);
    }

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after super.onDraw, so the image is already on the canvas; with no listener set,
        // drawing is unchanged. It runs on every redraw.
        if (drawListener != null)
            drawListener.run();
    }
}
