// Stand-in for MPAndroidChart's BarDataSet (not served by a registry): the bars and the colours
// of their stack parts.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.model.GradientColor;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    private final List<BarEntry> entries;
    private List<GradientColor> gradientColors = new ArrayList<>();

    /** The label is not shown (the stand-in draws no legend). */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getEntryCount() {
        return entries.size();
    }


    /** Stack part i takes colour i (the last colour repeats). */
    public void setGradientColors(List<GradientColor> colors) {
        gradientColors = colors == null ? new ArrayList<>() : colors;
    }

    public List<GradientColor> getGradientColors() {
        return gradientColors;
    }
}
