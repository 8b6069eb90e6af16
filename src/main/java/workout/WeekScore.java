/*
 * Weekly totals: eight level sums and a count of days meeting the goal.
 */
package workout;

import java.io.Serializable;

/**
 * One week of workouts: the points summed per activity level and the number of days the daily
 * goal was met.
 */
public class WeekScore implements Serializable {
    public int[] dayScores = new int[8];
    public int goalDays;
}
