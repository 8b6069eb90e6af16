/*
 * Draws a black filled circle centred in the view, sized from a percentage. setPercentage stores
 * the value and requests a redraw, and onDraw turns it into the radius on each pass.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BreathCircle extends View {


    Paint paint;
    int percentage = 100;

    public BreathCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }
    public void initPaint() {
        // default paint
        paint = new Paint(0);
        paint.setColor(Color.BLACK);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        int w = getWidth();
        int minDim = Math.min(w, h);

        int minR = 40;
        int maxR = minR+percentage/2;
        // This reduces to minDim*maxR/200 in integer arithmetic; for example, a 400 px smaller
        // side and percentage 50 give maxR 65 and radius 130.
        int radius = minDim*(minR + (maxR-minR))/2/100; // percentage 0..100 gives 40..90 percent of half the smaller side

        canvas.drawCircle(w/2, h/2, radius, paint);

    }
    /**
     *
     * @param percentage - int in the range 0..100
     */
    public void setPercentage(int percentage){
        this.percentage = percentage;
        postInvalidate();
    }




}
