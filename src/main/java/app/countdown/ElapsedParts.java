/*
 * Plain data holder with public long fields, all 0 until set, and no methods.
 */
package app.countdown;

/**
 * The span to a countdown's target split into the selected units, largest first. Unselected units
 * stay 0. nextUpdateMillis is the time just past the next change of the smallest unit, when the
 * display must be redrawn.
 */
public class ElapsedParts {
    public long years;
    public long months;
    public long weeks;
    public long days;
    public long hours;
    public long minutes;
    public long seconds;
    public long nextUpdateMillis;
}
