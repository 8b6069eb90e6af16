/*
 * Holds eight points per workout, one per activity level. parse reads text leniently, toString
 * always writes all eight values so its output parses back to equal points, and copy gives an
 * instance with its own array.
 */
package workoutdata;

import java.io.Serializable;

/**
 * Points a workout earns on each of the eight activity levels.
 */
public class ActivityLevels implements Serializable {
    public static final int COUNT = 8;

    public int[] values = new int[COUNT];

    /**
     * Reads up to eight comma-separated numbers, e.g. "10,0,20"; missing or unreadable ones are 0.
     */
    public static ActivityLevels parse(String text) {
        ActivityLevels levels = new ActivityLevels();
        if (text == null || text.trim().isEmpty()) {
            return levels;
        }
        String[] parts = text.split(",");
        // Parts past the eighth are ignored and missing ones stay 0, e.g. "10,0,20" gives
        // 10,0,20,0,0,0,0,0.
        for (int i = 0; i < parts.length && i < COUNT; i++) {
            try {
                levels.values[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                levels.values[i] = 0;
            }
        }
        return levels;
    }

    public ActivityLevels copy() {
        ActivityLevels copy = new ActivityLevels();
        // A cloned array, so changing the copy's points leaves these unchanged.
        copy.values = values.clone();
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Always eight values, even when all are 0, so the stored text has a fixed shape.
        for (int i = 0; i < COUNT; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        return text.toString();
    }
}
