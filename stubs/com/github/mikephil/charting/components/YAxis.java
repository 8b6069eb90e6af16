// Stand-in for MPAndroidChart's YAxis (not served by a registry): a value axis of the bar chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
