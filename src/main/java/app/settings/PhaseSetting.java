/*
 * Holds one sun phase and image position; the defaults describe full night.
 */
package app.settings;

/**
 * The sun phase at a moment and the matching position of the night clock's sun image, from 0
 * (full day) to 39 (full night).
 */
public class PhaseSetting {
    public enum Phase {Night, Day, GoldenHourRise, GoldenHourSet}

    public int offset = 39;
    public Phase phase = Phase.Night;
}
