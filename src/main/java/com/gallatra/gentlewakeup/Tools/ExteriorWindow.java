/*
 * Draws a half-transparent black frame around the view's edges, plus a filled triangle inside each
 * of its four corners. The constructor fixes the frame thickness at 15 dp converted to pixels, and
 * sets an inset of half of that. onDraw strokes the frame, then shrinks the rectangle and passes
 * it to drawCorners. One Paint is shared, so each drawing step sets its style first.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ExteriorWindow extends View {
    /*
    This class draws a rectangle with some padding around the edge of the screen by a specific number of dp's.
    The rectangle has extensions at the corners.
     */

    float borderWidth;

    float inset; // how much to pad in from the edge of the screen

    Paint paint;

    public ExteriorWindow(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                getResources().getDisplayMetrics()
        );
        // Half the stroke width, so a stroke centred on the rectangle's lines reaches exactly to
        // the view's edge; at density 2 the width is 30 px and the inset 15 px.
        inset = borderWidth/2.0f;
        initPaint();
    }

    void drawCorners(Canvas canvas, RectF myrect) {
        paint.setStyle(Paint.Style.FILL);
        Path path;
        // Leg length of each right triangle, whose right angle sits on a corner of the rectangle
        // passed in.
        float clen = 3.0f*borderWidth;


        path = new Path();
        path.moveTo(myrect.left, myrect.top);
        path.lineTo(myrect.left+clen, myrect.top);
        path.lineTo(myrect.left, myrect.top+clen);
        path.close();
        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo(myrect.left, myrect.bottom-clen);
        path.lineTo(myrect.left, myrect.bottom);
        path.lineTo(myrect.left+clen, myrect.bottom);
        path.lineTo(myrect.left, myrect.bottom-clen);
        path.close();
        canvas.drawPath(path, paint);


        path = new Path();
        path.moveTo(myrect.right, myrect.bottom-clen);
        path.lineTo(myrect.right, myrect.bottom);
        path.lineTo(myrect.right-clen, myrect.bottom);
        path.lineTo(myrect.right, myrect.bottom-clen);
        path.close();
        canvas.drawPath(path, paint);

        path = new Path();
        path.moveTo(myrect.right, myrect.top+clen);
        path.lineTo(myrect.right, myrect.top);
        path.lineTo(myrect.right-clen, myrect.top);
        path.lineTo(myrect.right, myrect.top+clen);
        path.close();
        canvas.drawPath(path, paint);

    }

    public void initPaint(){
        // default paint

        paint = new Paint(0);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(borderWidth);
        // Must follow setColor, which also sets alpha from the colour; in the other order the
        // frame would be drawn opaque.
        paint.setAlpha(128);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        int w = getWidth();
        int minDim = Math.min(w, h);

        RectF myrect;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            myrect = new RectF(inset, inset, w-inset, h-inset);
        }
        else {
            myrect = new RectF(inset, inset, w-inset, h-inset);
        }
        // Set again on every frame because drawCorners leaves the shared paint in FILL mode.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(myrect, paint);
        // Moving every side in by another inset puts the rectangle on the inner edge of the
        // stroke, so the corner triangles start where the frame ends.
        myrect.left += inset;
        myrect.top += inset;
        myrect.right -= inset;
        myrect.bottom -= inset;

        drawCorners(canvas, myrect);
    }

}
