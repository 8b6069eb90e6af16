/*
 * Keeps the user's countdowns, stores them in SharedPreferences as a size plus one numbered entry
 * each, and picks which of them a show displays today. load replaces countdowns from storage and
 * then calls refresh, which runs the date filter and the mode's pick into entries. save writes
 * countdowns, mode and layout but not entries, which are always derived again. snapshot gives a
 * running show lists of its own.
 */
package app.countdown;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * The user's countdowns and how the morning show picks among them. countdowns holds every
 * countdown and is saved; entries holds the ones a show displays, rebuilt from countdowns by
 * refresh, or filled by hand for a preview or a picker.
 */
public class CountdownDataList implements Serializable {
    public ArrayList<Countdown> countdowns = new ArrayList<>();
    public ArrayList<Countdown> entries = new ArrayList<>();
    /**
     * A value of the countdownModeValues array: "none" shows every active countdown, "random" one
     * of them, picked anew on each refresh. Other values act like "none".
     */
    public String mode = "none";
    /**
     * All countdowns on one page instead of one page each.
     */
    public boolean compactCountdowns = true;

    /**
     * Empties both lists and restores the field defaults.
     */
    public void applyDefaults(Context context) {
        countdowns.clear();
        entries.clear();
        mode = "none";
        compactCountdowns = true;
    }

    /**
     * Each countdown is stored under "countdownListIndex" + its position, the key the editors
     * reload an edited countdown from. Without a stored list the current values are kept.
     */
    public void load(SharedPreferences prefs) {
        // The size key marks that a list was ever saved; returning early keeps the in-memory list,
        // which the clear below would otherwise wipe.
        if (!prefs.contains("countdownListSize")) {
            return;
        }
        countdowns.clear();
        int size = prefs.getInt("countdownListSize", 0);
        for (int i = 0; i < size; i++) {
            // Each entry starts blank and is filled from its numbered key; for example, the third
            // one is read from "countdownListIndex2".
            Countdown countdown = new Countdown("");
            countdown.loadFromPreferences(prefs, "countdownListIndex" + i);
            countdowns.add(countdown);
        }
        mode = prefs.getString("countdownListMode", mode);
        compactCountdowns = prefs.getBoolean("countdownListCompact", compactCountdowns);
        // Without this, entries would still hold the picks made before the load.
        refresh();
    }

    /**
     * Writes only to the editor; the caller commits or applies it.
     */
    public void save(SharedPreferences.Editor editor) {
        // After the list shrinks, older numbered entries stay in the file; load reads only up to
        // this size, so it ignores them.
        editor.putInt("countdownListSize", countdowns.size());
        for (int i = 0; i < countdowns.size(); i++) {
            countdowns.get(i).saveToPreferences(editor, "countdownListIndex" + i);
        }
        editor.putString("countdownListMode", mode);
        editor.putBoolean("countdownListCompact", compactCountdowns);
    }

    /**
     * The countdowns to show today, in list order. A countdown with visible periods or
     * anniversaries set shows only on the days one of them matches; in "random" mode one of the
     * remaining countdowns is picked.
     */
    public ArrayList<Countdown> getActiveCountdowns() {
        Calendar today = Calendar.getInstance();
        ArrayList<Countdown> active = new ArrayList<>();
        for (Countdown countdown : countdowns) {
            // A countdown without periods always passes; one with periods passes only when
            // countMatches finds a match for today.
            if (!countdown.hasLastPeriods() || countdown.countMatches(today) != 0) {
                active.add(countdown);
            }
        }
        // With one countdown or none there is nothing to choose. With three, for example,
        // nextInt(3) gives a position from 0 to 2, and only that countdown stays.
        if ("random".equals(mode) && active.size() > 1) {
            Countdown picked = active.get(new Random().nextInt(active.size()));
            active.clear();
            active.add(picked);
        }
        return active;
    }

    /**
     * Rebuilds entries from countdowns under the current mode.
     */
    public void refresh() {
        // Assigns a new list object, so code still holding the old entries list keeps its contents
        // unchanged.
        entries = getActiveCountdowns();
    }

    /**
     * A copy with its own lists holding the same countdowns, so a running show keeps its list
     * while the settings are reloaded.
     */
    public CountdownDataList snapshot() {
        // The Countdown objects themselves are shared, so editing one shows up in both the copy
        // and the original.
        CountdownDataList copy = new CountdownDataList();
        copy.countdowns = new ArrayList<>(countdowns);
        copy.entries = new ArrayList<>(entries);
        copy.mode = mode;
        copy.compactCountdowns = compactCountdowns;
        return copy;
    }

    @Override
    public String toString() {
        return ", countdownListSize=" + countdowns.size()
                + ", countdownListMode=" + mode
                + ", countdownListCompact=" + compactCountdowns;
    }
}
