/*
 * Keeps the done workouts as one list under a single preference key, loaded and saved through
 * PrefStore's list helpers. It passes itself as the factory, and create supplies a blank
 * WorkoutEntry per stored item.
 */
package workoutdata;

import app.settings.ObjectFactory;
import app.settings.PrefStore;

import java.io.Serializable;
import java.util.ArrayList;

import workout.WorkoutEntry;

/**
 * The history of done workouts, newest first, saved in the app preferences under
 * "workoutHistory".
 */
public class WorkoutStore extends PrefStore implements Serializable, ObjectFactory {
    private static final String _workoutHistory = "workoutHistory";

    public ArrayList<WorkoutEntry> entries = new ArrayList<>();

    @Override
    public void readFields() {
        entries = loadList(_workoutHistory, entries, this);
    }

    @Override
    public void writeFields() {
        saveList(_workoutHistory, entries);
    }

    @Override
    public PrefStore create() {
        return new WorkoutEntry();
    }
}
