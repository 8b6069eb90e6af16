// Stand-in for MPAndroidChart's BarChart (not served by a registry): a plain View that keeps the
// data and axis settings and draws simple stacked bars, limit lines and axis labels with Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.model.GradientColor;

import java.util.List;

public class BarChart extends View {
    private static final int DEFAULT_BAR_COLOR = 0xFF4472C4;
    /**
     * Every bar is this wide in x units, the same as MPAndroidChart's default bar width, but any
     * bar width set on the data is not read.
     */
    private static final float BAR_WIDTH = 0.85f;

    private BarData data;
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    /**
     * The description and legend are kept for their setters only and never drawn; MPAndroidChart
     * draws both when they are enabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Kept only; the stand-in reacts to no gestures. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Takes changed entry values into account: the chart is drawn again. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSets().isEmpty()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;

        // Ranges: axis limits where set, otherwise from the entries.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, low = 0f, high = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                float pos = 0f, neg = 0f;
                if (e.getYVals() != null) {
                    for (float v : e.getYVals()) {
                        if (v >= 0) pos += v; else neg += v;
                    }
                }
                high = Math.max(high, pos);
                low = Math.min(low, neg);
            }
        }
        if (minX > maxX) {
            return;
        }
        float xMin = xAxis.getAxisMinimumOrNull() != null ? xAxis.getAxisMinimumOrNull() : minX - 0.5f;
        float xMax = xAxis.getAxisMaximumOrNull() != null ? xAxis.getAxisMaximumOrNull() : maxX + 0.5f;
        float yMin = axisLeft.getAxisMinimumOrNull() != null ? axisLeft.getAxisMinimumOrNull() : low;
        // With no axis limits, the range runs exactly from the lowest negative stack sum (or 0) to
        // the highest positive sum (or 0); MPAndroidChart adds 10% space above and below by
        // default.
        float yMax = axisLeft.getAxisMaximumOrNull() != null ? axisLeft.getAxisMaximumOrNull() : high;
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;

        // Plot area, leaving room for the axis labels.
        float pad = 8 * density;
        float xLabelRoom = xAxis.isEnabled() ? xAxis.getTextSize() * density * 2.5f : 0f;
        float yLabelRoom = axisLeft.isEnabled() ? axisLeft.getTextSize() * density * 3f : 0f;
        boolean labelsBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = getPaddingLeft() + pad + yLabelRoom;
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad + (labelsBottom ? 0 : xLabelRoom);
        float bottom = getHeight() - getPaddingBottom() - pad - (labelsBottom ? xLabelRoom : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        float sx = (right - left) / (xMax - xMin);
        float sy = (bottom - top) / (yMax - yMin);

        // Grid lines.
        linePaint.setShader(null);
        // Grid lines always use this fixed grey and a width of one density unit; no grid color or
        // width set on an axis is read.
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(density);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float x = (float) Math.ceil(xMin); x <= xMax; x += step(xAxis)) {
                float px = left + (x - xMin) * sx;
                canvas.drawLine(px, top, px, bottom, linePaint);
            }
        }
        int yLines = Math.max(1, axisLeft.getLabelCount() - 1);
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (int i = 0; i <= yLines; i++) {
                float py = bottom - (bottom - top) * i / yLines;
                canvas.drawLine(left, py, right, py, linePaint);
            }
        }

        // Bars: positive parts stack upwards from 0, negative parts downwards.
        float zero = bottom - (clamp(0f, yMin, yMax) - yMin) * sy;
        for (BarDataSet set : data.getDataSets()) {
            List<GradientColor> colors = set.getGradientColors();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] vals = e.getYVals();
                if (vals == null) continue;
                float x0 = left + (e.getX() - BAR_WIDTH / 2 - xMin) * sx;
                float x1 = left + (e.getX() + BAR_WIDTH / 2 - xMin) * sx;
                float pos = 0f, neg = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float from, to;
                    if (vals[k] >= 0) { from = pos; to = pos + vals[k]; pos = to; }
                    else { from = neg; to = neg + vals[k]; neg = to; }
                    float y0 = bottom - (clamp(Math.max(from, to), yMin, yMax) - yMin) * sy;
                    float y1 = bottom - (clamp(Math.min(from, to), yMin, yMax) - yMin) * sy;
                    if (y1 - y0 < 0.5f) continue;
                    // Only gradient colors are read: a set without them is drawn in
                    // DEFAULT_BAR_COLOR, where MPAndroidChart would use the data set's own colors.
                    if (colors.isEmpty()) {
                        barPaint.setShader(null);
                        barPaint.setColor(DEFAULT_BAR_COLOR);
                    } else {
                        GradientColor c = colors.get(Math.min(k, colors.size() - 1));
                        barPaint.setShader(new LinearGradient(0, y1, 0, y0,
                                c.getStartColor(), c.getEndColor(), Shader.TileMode.CLAMP));
                    }
                    canvas.drawRect(x0, y0, x1, y1, barPaint);
                }
                // One total per bar is drawn, using the left axis text color and size rather than
                // the data set's value text settings as in MPAndroidChart.
                if (data.isDrawValuesEnabled()) {
                    setText(axisLeft, density);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format(pos + neg), (x0 + x1) / 2,
                            Math.min(zero, bottom - (clamp(pos, yMin, yMax) - yMin) * sy) - 2 * density, textPaint);
                }
            }
        }

        // Limit lines of the enabled value axes.
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) continue;
            for (LimitLine line : axis.getLimitLines()) {
                float py = bottom - (clamp(line.getLimit(), yMin, yMax) - yMin) * sy;
                linePaint.setColor(line.getLineColor());
                linePaint.setStrokeWidth(line.getLineWidth() * density);
                canvas.drawLine(left, py, right, py, linePaint);
                if (line.getLabel() != null) {
                    setText(line, density);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(line.getLabel(), right, py - 2 * density, textPaint);
                }
            }
        }

        // Left axis labels.
        if (axisLeft.isEnabled()) {
            setText(axisLeft, density);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= yLines; i++) {
                float v = yMin + (yMax - yMin) * i / yLines;
                float py = bottom - (v - yMin) * sy;
                canvas.drawText(label(axisLeft, v), left - 2 * density, py + textPaint.getTextSize() / 3, textPaint);
            }
        }

        // X axis labels, rotated as set.
        if (xAxis.isEnabled()) {
            setText(xAxis, density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float py = labelsBottom ? bottom + textPaint.getTextSize() * 1.2f : top - textPaint.getTextSize() * 0.4f;
            for (float x = (float) Math.ceil(xMin); x <= xMax; x += step(xAxis)) {
                float px = left + (x - xMin) * sx;
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), px, py);
                canvas.drawText(label(xAxis, x), px, py, textPaint);
                canvas.restore();
            }
        }
    }

    private static float step(AxisBase axis) {
        return Math.max(axis.getGranularity(), 1f);
    }

    private void setText(com.github.mikephil.charting.components.ComponentBase c, float density) {
        textPaint.setColor(c.getTextColor());
        textPaint.setTextSize(c.getTextSize() * density);
    }

    private static String label(AxisBase axis, float value) {
        ValueFormatter f = axis.getValueFormatter();
        return f != null ? f.getAxisLabel(value, axis) : format(value);
    }

    private static String format(float v) {
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
