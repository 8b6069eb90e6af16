// Stand-in for MPAndroidChart's BarEntry (not served by a registry): one bar at x whose stacked
// values are vals.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float x;
    private float[] vals;

    public BarEntry(float x, float[] vals) {
        this.x = x;
        this.vals = vals;
    }

    public float getX() {
        return x;
    }

    public void setVals(float[] vals) {
        this.vals = vals;
    }

    public float[] getYVals() {
        return vals;
    }
}
