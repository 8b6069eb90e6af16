// Stand-in for MPAndroidChart's XAxis (not served by a registry): the label axis of the bar
// chart, with its position and label rotation.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /** Where the labels go; TOP is the default. */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** In degrees. */
    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
