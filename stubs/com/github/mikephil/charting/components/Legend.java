// Stand-in for MPAndroidChart's Legend (not served by a registry): the stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
