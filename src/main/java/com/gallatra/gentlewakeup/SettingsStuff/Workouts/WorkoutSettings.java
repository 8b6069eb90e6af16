/*
 * Persisted workout preferences, plus streak and award calculations over the stored workout
 * history. readFields and writeFields map each field to a preference key through PrefStore, while
 * loadStore and saveStore move the WorkoutStore of entries through the app's SharedPreferences.
 * Times are bucketed into day indexes by dayIndex and into weeks of seven day indexes. A week
 * qualifies when each of its eight activity-level totals reaches 700 and all seven days meet the
 * daily goal. Streaks are runs of qualified weeks ending this week or last, and most queries take
 * an optional lastWorkout that is counted as if it were stored.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.ObjectFactory;
import app.settings.PrefStore;
import app.settings.SettingsHelper;

import com.gallatra.weatherproof.R;

import workoutdata.ActivityLevels;
import workout.WeekScore;
import workout.WorkoutEntry;
import workoutdata.WorkoutStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

/**
 * Workout preferences and streak statistics. store.entries is kept newest first by timeMillis;
 * workoutsOnDay and hasWorkout stop scanning early on that basis.
 */
public class WorkoutSettings extends PrefStore implements Serializable, ObjectFactory
{
    /**
     * These are the preference keys for the fields below, so renaming one loses the values already
     * saved under it.
     */
    private static final String _workoutFavorites = "workoutFavorites";
    private static final String _quickStartWorkout = "quickStartWorkout";
    private static final String _remindTraining = "remindTraining";
    private static final String _quickerStart = "quickerStart";
    private static final String _workoutRemindHour = "workoutRemindHour";
    private static final String _workoutRemindMinute = "workoutRemindMinute";
    private static final String _workoutRepeatWeekdaysBits = "workoutRepeatWeekdaysBits";
    private static final String _workout28DaysCategory = "workout28DaysCategory";
    private static final String _workout28DaysCurrentDay = "workout28DaysCurrentDay";
    private static final String _workout28DaysCurrentDayPerformed = "workout28DaysCurrentDayPerformed";

    /**
     * The daily goal applies to one level or to all levels summed on one day. The weekly goal
     * applies separately to each level's total for a week.
     */
    public static final int dailyActivityGoal = 100;
    public static final int weeklyActivityGoal = 700;

    public WorkoutStore store;

    public WorkoutEntry quickStartWorkout;
    public ArrayList<WorkoutEntry> favorites = new ArrayList<>();

    public boolean remindTraining = false;
    public boolean quickerStart;
    public int remindHour = 20;
    public int remindMinute = 0;
    /**
     * Bits 1 to 7 match the Calendar day constants, SUNDAY = 1 to SATURDAY = 7, as used by
     * isRepeatDay. The default sets all seven days, and bit 0 is never used.
     */
    public int repeatWeekdaysBits = 2|4|8|16|32|64|128;

    public String workout28DaysCategory = "";
    public int workout28DaysCurrentDay = 0;
    /**
     * Bitmask in which bit i marks day i of the current 28-day program as done, set by
     * markDayPerformed.
     */
    public int workout28DaysCurrentDayPerformed = 0;

    /**
     * Reused by dayIndex, which overwrites its date on each call.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Inserts into store.entries, not favorites, before the first entry with an older time, which
     * keeps the list newest first. For example, inserting 40 into [50, 30, 10] stops at 30, steps
     * back and gives [50, 40, 30, 10]. Equal times go after the existing entries, and an entry
     * older than all the others is appended at the end.
     */
    public void addFavoriteSorted(WorkoutEntry workoutEntry)
    {
        ListIterator<WorkoutEntry> itInsert = store.entries.listIterator();

        while (itInsert.hasNext())
        {
            WorkoutEntry favorite = itInsert.next();
            if (workoutEntry.time > favorite.time)
            {
                itInsert.previous();
                itInsert.add(workoutEntry);
                return;
            }
        }

        itInsert.add(workoutEntry);
    }

    public boolean isDayPerformed(int i)
    {
        return (workout28DaysCurrentDayPerformed & (1<<i)) > 0;
    }

    public boolean hasCategory()
    {
        return !workout28DaysCategory.isEmpty();
    }

    public void markDayPerformed(int i)
    {
        workout28DaysCurrentDayPerformed |= (1<<i);
    }

    public String getAwardName()
    {
        // Checked from the longest streak down, so a four-week streak yields "gold" even though it
        // also satisfies the shorter ones. An empty string means no award.
        if (hasFourWeekStreakNow()) return "gold";
        if (hasTwoWeekStreakNow()) return "silver";
        if (hasWeekStreakNow()) return "bronze";
        return "";
    }

    // Days counted from the start of the week that contains 1 Jan 2021
    public int dayIndex(long timeMillis)
    {
        // Only the date is set, and the time of day stays whatever the calendar last held. With 6
        // as Friday, a Sunday-first locale adds (6+7-1)%7 = 5, so 1 Jan 2021 is index 5 and index
        // 0 is the Sunday before it. A Monday-first locale gives 4.
        calendar.set(2021, 0, 1);
        return SettingsHelper.daysBetween(calendar.getTimeInMillis(), timeMillis, calendar)
                + daysSinceWeekStart(calendar.getFirstDayOfWeek(), 6);
    }

    public int getWeekIndex(long timeMillis)
    {
        // Integer division maps indexes 0 to 6 to week 0 and 7 to 13 to week 1. Negative indexes
        // truncate toward zero.
        return dayIndex(timeMillis) / 7;
    }

    public long getRemindTimeMillis()
    {
        // A new calendar holding today's date at the reminder time, which may already be in the
        // past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, remindHour);
        calendar.set(Calendar.MINUTE, remindMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public boolean isRepeatDay(int day)
    {
        int pos = 1 << day;

        return (repeatWeekdaysBits & pos) > 0;
    }

    void addRepeatDay(int day)
    {
        // Only sets the bit. Clearing is done by resetting the whole mask, as the settings screen
        // does.
        repeatWeekdaysBits = repeatWeekdaysBits | (1 << day);
    }

    public String getRepeatDaysLabel(Context context)
    {
        // The label always runs Monday to Sunday whatever the locale's first day, and is empty
        // when no day bit is set.
        String result = "";
        if (isRepeatDay(2))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Mondays));
        }
        if (isRepeatDay(3))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Tuesdays));
        }
        if (isRepeatDay(4))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Wednesdays));
        }
        if (isRepeatDay(5))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Thursdays));
        }
        if (isRepeatDay(6))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Fridays));
        }
        if (isRepeatDay(7))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Saturdays));
        }
        if (isRepeatDay(1))
        {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.Sundays));
        }
        return result;
    }

    public int daysSinceWeekStart(int weekStart, int day)
    {
        // For example, with weekStart 2 (Monday) and day 1 (Sunday), (1+7-2)%7 gives 6.
        return (day + 7 - weekStart) % 7;
    }

    public WeekScore getWeekScore(int i)
    {
        // Stats for stored entries only, with no pending workout.
        return weekStats(i, null);
    }

    public WeekScore weekStats(int week, WorkoutEntry lastWorkout)
    {
        WeekScore score = new WeekScore();

        // Week w covers day indexes 7w to 7w+6.
        int firstDay = week * 7;
        for (int i = firstDay; i < firstDay + 7; i++)
        {
            ArrayList<WorkoutEntry> list = workoutsOnDay(i, lastWorkout);

            for (WorkoutEntry w: list)
            {
                // dayScores is indexed by activity level j, not by day, so each slot totals one
                // level over the whole week.
                for (int j = 0; j < 8; j++)
                {
                    score.dayScores[j] += w.levels.values[j];
                }
            }

            if (hasDailyGoal(i, lastWorkout))
            {
                score.goalDays++;
            }
        }

        return score;
    }

    public boolean isWeekQualified(int i, WorkoutEntry lastWorkout)
    {
        // A single level below 700 fails the week before the goal days are checked.
        WeekScore score = weekStats(i, lastWorkout);

        for (int j = 0; j < 8; j++)
        {
            if (score.dayScores[j] < weeklyActivityGoal)
            {
                return false;
            }
        }

        return score.goalDays >= 7;
    }

    public ArrayList<WorkoutEntry> getWorkoutsOfDay(long timeMillis, WorkoutEntry lastWorkout)
    {
        return workoutsOnDay(dayIndex(timeMillis), lastWorkout);
    }

    public ArrayList<WorkoutEntry> workoutsOnDay(int i, WorkoutEntry lastWorkout)
    {
        ArrayList<WorkoutEntry> list = new ArrayList<>();

        // Entries are scanned newest first. Newer days are skipped, and the loop stops at the
        // first entry older than day i.
        for (WorkoutEntry wo: store.entries)
        {
            int day = dayIndex(wo.time);
            if (i > day)
            {
                break;
            }

            if (day == i)
            {
                list.add(wo);
            }
        }

        if (lastWorkout != null)
        {
            if (dayIndex(lastWorkout.time) == i)
            {
                list.add(lastWorkout);
            }
        }

        return list;
    }


    /**
     * True as soon as one level's running total for the day reaches 100. Otherwise it is true when
     * the sum over all levels reaches 100, so levels of 60 and 50 still count.
     */
    public boolean hasDailyGoal(int i, WorkoutEntry lastWorkout)
    {
        ArrayList<WorkoutEntry> list = workoutsOnDay(i, lastWorkout);
        ActivityLevels levels = new ActivityLevels();
        int levelsLeft = 0;

        for (WorkoutEntry wo: list)
        {
            for (int j = 0; j < 8; j++)
            {
                levels.values[j] += wo.levels.values[j];
                levelsLeft += wo.levels.values[j];

                if (levels.values[j] >= dailyActivityGoal)
                {
                    return true;
                }
            }
        }

        if (levelsLeft >= dailyActivityGoal)
        {
            return true;
        }

        return false;
    }

    public boolean hasWeekStreakNow()
    {
        return hasWeekStreak(null);
    }

    public boolean hasWeekStreak(WorkoutEntry lastWorkout)
    {
        int currentWeek = getWeekIndex(System.currentTimeMillis());

        // The previous week is also accepted, so a streak still counts while the current week is
        // incomplete.
        return isWeekQualifiedAt(currentWeek, lastWorkout) ||
                isWeekQualifiedAt(currentWeek - 1, lastWorkout);
    }

    public boolean isWeekQualifiedAt(int i, WorkoutEntry lastWorkout)
    {
        return isWeekQualified(i, lastWorkout);
    }

    public boolean hasFourWeekStreakNow()
    {
        return hasFourWeekStreakWith(null);
    }

    public boolean hasFourWeekStreakWith(WorkoutEntry lastWorkout)
    {
        int currentWeek = getWeekIndex(System.currentTimeMillis());

        return hasFourWeekStreak(currentWeek, lastWorkout) ||
                hasFourWeekStreak(currentWeek - 1, lastWorkout);
    }

    public boolean hasFourWeekStreak(int week, WorkoutEntry lastWorkout)
    {
        // Four consecutive qualified weeks ending at week.
        return isWeekQualifiedAt(week - 3, lastWorkout) &&
                isWeekQualifiedAt(week - 2, lastWorkout) &&
                isWeekQualifiedAt(week - 1, lastWorkout) &&
                isWeekQualifiedAt(week, lastWorkout);
    }

    public boolean hasTwoWeekStreakNow()
    {
        return hasTwoWeekStreakWith(null);
    }

    public boolean hasTwoWeekStreakWith(WorkoutEntry lastWorkout)
    {
        int currentWeek = getWeekIndex(System.currentTimeMillis());

        return hasTwoWeekStreak(currentWeek, lastWorkout) ||
                hasTwoWeekStreak(currentWeek - 1, lastWorkout);
    }

    public boolean hasTwoWeekStreak(int week, WorkoutEntry lastWorkout)
    {
        return isWeekQualifiedAt(week - 1, lastWorkout) &&
                isWeekQualifiedAt(week, lastWorkout);
    }

    public void loadStore(Context context)
    {
        SharedPreferences sharedPreferences = SettingsHelper.getAppPreferences(context);
        // Each call replaces store with a freshly loaded one.
        store = new WorkoutStore();
        store.load(sharedPreferences);
    }

    public void saveStore(Context context)
    {
        SharedPreferences sharedPreferences = SettingsHelper.getAppPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        store.save(editor);
        // apply commits the edit asynchronously.
        editor.apply();
    }

    public int findFavorite(String id)
    {
        // Linear search that returns the first match, or -1 when there is none.
        for (int i = 0; i < favorites.size(); i++)
        {
            if (favorites.get(i).id.equals(id))
            {
                return i;
            }
        }

        return -1;
    }

    public boolean hasWorkout(WorkoutEntry favorite)
    {
        int today = dayIndex(System.currentTimeMillis());
        // Like workoutsOnDay, this stops at the first entry older than today.
        for (WorkoutEntry wo: store.entries)
        {
            int day = dayIndex(wo.time);
            if (today > day)
            {
                break;
            }

            if (day == today)
            {
                if (wo.id.equals(favorite.id))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void readFields()
    {
        // Passing this as the factory makes each loaded element a WorkoutEntry, built by create.
        favorites = loadList(_workoutFavorites, favorites, this);
        quickStartWorkout = (WorkoutEntry) loadChild(_quickStartWorkout, quickStartWorkout);

        workout28DaysCategory = getString(_workout28DaysCategory, workout28DaysCategory);
        workout28DaysCurrentDay = getInt(_workout28DaysCurrentDay, workout28DaysCurrentDay);
        workout28DaysCurrentDayPerformed = getInt(_workout28DaysCurrentDayPerformed, workout28DaysCurrentDayPerformed);

        remindTraining = getBoolean(_remindTraining, remindTraining);
        quickerStart = getBoolean(_quickerStart, quickerStart);
        remindHour = getInt(_workoutRemindHour, remindHour);
        remindMinute = getInt(_workoutRemindMinute, remindMinute);
        repeatWeekdaysBits = getInt(_workoutRepeatWeekdaysBits, repeatWeekdaysBits);
    }

    @Override
    public String toString()
    {
        return ", lastWorkout:" + quickStartWorkout.toString() +
                ", numFavorites" + favorites.size() +
                ", " + _workout28DaysCategory + workout28DaysCategory +
                ", " + _workout28DaysCurrentDay + workout28DaysCurrentDay +
                ", " + _workout28DaysCurrentDayPerformed + workout28DaysCurrentDayPerformed +

                ", " + _quickerStart + quickerStart +
                ", " + _workoutRemindHour + remindHour +
                ", " + _workoutRemindMinute + remindMinute +
                ", " + _workoutRepeatWeekdaysBits + repeatWeekdaysBits +
                ", " + _remindTraining + remindTraining;
    }

    @Override

    public void writeFields()
    {
        saveList(_workoutFavorites, favorites);
        saveChild(_quickStartWorkout, quickStartWorkout);

        putString(_workout28DaysCategory, workout28DaysCategory);
        putInt(_workout28DaysCurrentDay, workout28DaysCurrentDay);
        putInt(_workout28DaysCurrentDayPerformed, workout28DaysCurrentDayPerformed);

        putBoolean(_remindTraining, remindTraining);
        putBoolean(_quickerStart, quickerStart);
        putInt(_workoutRemindHour, remindHour);
        putInt(_workoutRemindMinute, remindMinute);
        putInt(_workoutRepeatWeekdaysBits, repeatWeekdaysBits);
    }

    @Override
    public PrefStore create()
    {
        // The PrefStore instances built for list elements are WorkoutEntry objects.
        return new WorkoutEntry();
    }

    public boolean hasWorkedOutToday()
    {
        // Today's daily goal over stored entries only.
        return hasDailyGoal(dayIndex(System.currentTimeMillis()), null);
    }
}
