/*
 * Builds a workout from one pipe-separated catalog entry and saves or restores it field by field
 * through PrefStore, which lets the same object serve as a history record with its time. The
 * constructor reads only as many fields as are present, parseNumber and parseDays turn unreadable
 * text into a fallback instead of failing, and the 28-day course is kept as a bit field that
 * isForDay tests. clone gives a copy whose arrays and levels are its own. readFields and
 * writeFields must use the same keys and text forms.
 */
package workout;

import app.settings.PrefStore;

import java.io.Serializable;

import workoutdata.ActivityLevels;

/**
 * One workout: an entry of a category's "&lt;category&gt;Values" array, and, once done, a record
 * of the history with the time it was done. The array entries read
 * "name|minutes|targets|levels|days|video|start": targets five 0/1 flags for beginners, sporty,
 * overweight, seniors and families; levels eight comma-separated points; days the comma-separated
 * days (from 0) of the 28-day course the workout belongs to; video a YouTube id and start the
 * second the video starts at. Missing fields keep their defaults.
 */
public class WorkoutEntry extends PrefStore implements Serializable, Cloneable {
    /**
     * Both the length of targetGroups and the most flag characters read from an entry.
     */
    public static final int TARGET_COUNT = 5;

    /**
     * The category value and the position in its array, e.g. "workout_stretch_bed_0".
     */
    public String id = "";
    public String name = "";
    public String displayName = "";
    public String category = "";
    public int minutes;
    public boolean[] targetGroups = new boolean[TARGET_COUNT];
    public ActivityLevels levels = new ActivityLevels();
    /**
     * Bit i set: the workout belongs to day i of the 28-day course.
     */
    public int days;
    public String video = "";
    public int videoStart;
    /**
     * When the workout was done, in epoch milliseconds.
     */
    public long time;

    public WorkoutEntry() {
    }

    /**
     * categoryLabel is the category's shown name; index is the position in the category array.
     */
    public WorkoutEntry(String activity, String category, String categoryLabel, int index) {
        this.category = category;
        id = category + "_" + index;
        // The -1 limit keeps trailing empty fields, so "Plank|5||" gives four fields; an empty
        // field then falls back to its default rather than shifting later fields.
        String[] fields = activity.split("\\|", -1);
        name = fields[0];
        displayName = name;
        if (fields.length > 1) {
            minutes = parseNumber(fields[1], 0);
        }
        if (fields.length > 2) {
            // A shorter flag string leaves the remaining groups false, extra characters are
            // ignored, and any character other than '1' counts as false.
            for (int i = 0; i < TARGET_COUNT && i < fields[2].length(); i++) {
                targetGroups[i] = fields[2].charAt(i) == '1';
            }
        }
        if (fields.length > 3) {
            levels = ActivityLevels.parse(fields[3]);
        }
        if (fields.length > 4) {
            days = parseDays(fields[4]);
        }
        if (fields.length > 5) {
            video = fields[5].trim();
        }
        if (fields.length > 6) {
            videoStart = parseNumber(fields[6], 0);
        }
    }

    /**
     * Sets one bit per day number, e.g. "0,7,14" gives 1 + 128 + 16384 = 16513; empty text gives
     * 0.
     */
    static int parseDays(String text) {
        int bits = 0;
        for (String day : text.split(",")) {
            int number = parseNumber(day, -1);
            // Java masks an int shift distance to five bits, so 1 << 32 would set bit 0; the range
            // check keeps day 32 and up out instead.
            if (number >= 0 && number < 32) {
                bits |= 1 << number;
            }
        }
        return bits;
    }

    /**
     * The number in text, or fallback when it is empty or not a number.
     */
    static int parseNumber(String text, int fallback) {
        // Surrounding spaces are allowed, so " 5 " reads as 5; empty text, letters or a value
        // beyond int range throw NumberFormatException and give the fallback.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean isForDay(int day) {
        // The same range guard as parseDays, so a day outside 0 to 31 is never reported as part of
        // the course.
        return day >= 0 && day < 32 && (days & (1 << day)) != 0;
    }

    public int countTargets() {
        int count = 0;
        for (boolean target : targetGroups) {
            if (target) {
                count++;
            }
        }
        return count;
    }

    @Override
    public WorkoutEntry clone() {
        try {
            WorkoutEntry copy = (WorkoutEntry) super.clone();
            copy.targetGroups = targetGroups.clone();
            copy.levels = levels.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void readFields() {
        // Each key falls back to the field's current value, so a missing key keeps what the object
        // already held.
        id = getString("id", id);
        name = getString("name", name);
        displayName = getString("displayName", displayName);
        category = getString("category", category);
        minutes = getInt("minutes", minutes);
        String targets = getString("targets", null);
        if (targets != null) {
            // Unlike the constructor, a stored flag string rewrites all five flags, clearing those
            // past its end.
            for (int i = 0; i < TARGET_COUNT; i++) {
                targetGroups[i] = i < targets.length() && targets.charAt(i) == '1';
            }
        }
        String levelText = getString("levels", null);
        if (levelText != null) {
            levels = ActivityLevels.parse(levelText);
        }
        days = getInt("days", days);
        video = getString("video", video);
        videoStart = getInt("videoStart", videoStart);
        // A long does not fit the int helpers, so the time is kept as text.
        try {
            // Text that is not a number sets the time to 0.
            time = Long.parseLong(getString("time", String.valueOf(time)));
        } catch (NumberFormatException e) {
            time = 0;
        }
    }

    @Override
    public void writeFields() {
        putString("id", id);
        putString("name", name);
        putString("displayName", displayName);
        putString("category", category);
        putInt("minutes", minutes);
        // Writes the five flags as '1'/'0' characters and the levels as eight comma-separated
        // numbers, the forms readFields and ActivityLevels.parse read back.
        StringBuilder targets = new StringBuilder();
        for (boolean target : targetGroups) {
            targets.append(target ? '1' : '0');
        }
        putString("targets", targets.toString());
        putString("levels", levels.toString());
        putInt("days", days);
        putString("video", video);
        putInt("videoStart", videoStart);
        putString("time", String.valueOf(time));
    }

    @Override
    public String toString() {
        return "id=" + id + ", name=" + name + ", category=" + category + ", minutes=" + minutes
                + ", levels=" + levels + ", time=" + time;
    }
}
