/*
 * Holds one flag per clothing icon index; COUNT 26 covers indices 0 to 25. reset clears every flag
 * so the catalog can be reused.
 */
package app.weather2;

import java.util.Arrays;

/**
 * Which clothing icons a forecast page shows. The indices are those of WeatherIconResolver,
 * e.g. RAINCOAT 0, UMBRELLA 1, SWEATER 8, SHIRT 9, PANTS 14, SHORTS 15.
 */
public class IconCatalog {
    public static final int COUNT = 26;

    public boolean[] visible = new boolean[COUNT];

    public void reset() {
        Arrays.fill(visible, false);
    }
}
