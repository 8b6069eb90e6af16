/*
 * Holds one countdown widget's target date, time and display settings, and computes how far away
 * that target is in the selected units. getTargetTime turns the stored fields into a Calendar, and
 * getNextOccurrence moves a passed target forward for repeating countdowns. computeElapsed splits
 * the span between a moment and that occurrence into units and reports when the display next needs
 * a refresh. countMatches builds temporary copies with copyForDate to test the remembrance rules
 * against a given day. Two bit masks indexed by the static constants, multiUnitFlags for units and
 * memorialFlags for remembrance rules, drive both the computations and the text helpers, and every
 * setting is saved to and loaded from SharedPreferences.
 */
package app.countdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import app.settings.SettingsHelper;

import com.gallatra.weatherproof.R;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Every instance field is a primitive or a String, so default serialization and Object.clone both
 * copy the complete state.
 */
public class Countdown implements Serializable, Cloneable {
    /**
     * Target date as Calendar YEAR, MONTH and DAY_OF_MONTH values; the month is zero-based, so the
     * default 0 means January. getTargetTime combines these with the wake-up time.
     */
    public int repeatStartDay = 1;
    public int repeatStartMonth = 0;
    public int repeatStartYear = 2020;
    /**
     * Hour (0–23) and minute of the target; when both are 0, formatTimeAndDate leaves out the time
     * part.
     */
    public int wakeUpHour = 0;
    public int wakeUpMinute = 0;
    public String text = "Counter";
    public String style = "countdown_beach_4_1";
    public String singleUnit = "days";
    public String imagePath;
    public boolean showZeros = false;
    public boolean showDate = true;
    public boolean arrowUp = true;
    public boolean arrowDown = false;
    /**
     * When the target has passed, true makes computeElapsed count up from the target, while false
     * makes it return an empty ElapsedParts.
     */
    public boolean forward = true;
    public boolean showUnits = true;
    public boolean autoUnit = false;
    /**
     * getNextOccurrence recognizes "yearly", "monthly", "weekly" and "daily"; any other value,
     * including the default "no", leaves a passed target where it is.
     */
    public String repeat = "no";
    /**
     * Bit mask of the unit constants below, where bit n stands for unit n. The default
     * 1|2|4|8|16|32 = 63 sets bits 0–5, which is years through minutes, without seconds.
     */
    public int multiUnitFlags = 1 | 2 | 4 | 8 | 16 | 32;
    /**
     * Bit mask of the repeat constants below, tested by hasRepeatFlag and changed by addRepeatFlag
     * and clearRepeatFlag.
     */
    public int memorialFlags = 0;
    public String iconFile = "year_countdown";

    /**
     * Bit positions in multiUnitFlags, ordered from largest to smallest unit; getSmallestUnit
     * relies on this order when it scans downward.
     */
    public static int YEARS = 0;
    public static int MONTHS = 1;
    public static int WEEKS = 2;
    public static int DAYS = 3;
    public static int HOURS = 4;
    public static int MINUTES = 5;
    public static int SECONDS = 6;

    /**
     * Bit positions in memorialFlags. They reuse the numbers 0–6 of the unit constants but apply
     * to a different mask, so YEARLY and YEARS can both be bit 0 without conflict. The mask
     * returned by countMatches uses the same positions.
     */
    public static int YEARLY = 0;
    public static int MONTHLY = 1;
    public static int WEEKLY = 2;
    public static int EVERY_25_DAYS = 3;
    public static int EVERY_10_DAYS = 4;
    public static int EVERY_5_DAYS = 5;
    public static int LAST_MONTH = 6;
    public static int LAST_4_WEEKS = 7;
    public static int LAST_3_WEEKS = 8;
    public static int LAST_2_WEEKS = 9;
    public static int LAST_WEEK = 10;
    public static int LAST_10_DAYS = 11;
    public static int EVERY_25_MONTHS = 12;
    public static int EVERY_10_MONTHS = 13;
    public static int EVERY_5_MONTHS = 14;
    public static int EVERY_25_WEEKS = 15;
    public static int EVERY_10_WEEKS = 16;
    public static int EVERY_5_WEEKS = 17;
    public static int ANNIVERSARIES = 18;
    public static int FUNNY_DAY_NUMBERS = 19;
    public static int FUNNY_WEEK_NUMBERS = 20;
    public static int FUNNY_MONTH_NUMBERS = 21;
    public static int FUNNY_YEAR_MONTH_DAY_NUMBERS = 22;
    public static int EVERY_100_DAYS = 23;

    /**
     * Maps the three widget class names to their layouts; any other argument, such as the empty
     * string passed by copyForDate, keeps the default style. The default target is today plus two
     * months and then 25 days, for example 5 Jan, then 5 Mar, then 30 Mar, at the default 00:00
     * wake-up time.
     */
    public Countdown(String countdownStyle) {

        if ("CountdownWidget_1_1".equals(countdownStyle)) {
            style = "countdown_beach_1_1";
        } else if ("CountdownWidget_2_1".equals(countdownStyle)) {
            style = "countdown_beach_2_1";
        } else if ("CountdownWidget_3_1".equals(countdownStyle)) {
            style = "countdown_beach_4_1";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 2);
        calendar.add(Calendar.DATE, 25);
        setDate(calendar);

        // Runs last so that the unit mask matches the chosen style.
        setStyle(style);
    }


    /**
     * Returns true for at least two equal values, or for at least three values that step by +1 or
     * -1. Each pass checks every element and keeps false once it is set. Examples: [7,7] and
     * [3,3,3] are equal, [1,2,3,4] rises and [5,4,3] falls. [1,2] fails because two-element lists
     * are only tested for equality, and a single value or an empty list gives false.
     */
    private boolean isArithmeticRun(ArrayList<Integer> aNumbers) {
        boolean isConsecutive = false;

        // alle elementen gelijk:
        if (aNumbers.size() >= 2) {
            isConsecutive = true;
            int expectedValue;
            expectedValue = aNumbers.get(0);
            for (int i = 1; i < aNumbers.size(); i++) {
                if (aNumbers.get(i) != expectedValue) {
                    isConsecutive = false;
                }
            }
        }

        // oplopend
        if (aNumbers.size() >= 3) {
            if (!isConsecutive) {
                int expectedValue = aNumbers.get(0) + 1;
                isConsecutive = true;
                for (int i = 1; i < aNumbers.size(); i++) {
                    if (aNumbers.get(i) != expectedValue) {
                        isConsecutive = false;
                    }
                    expectedValue += 1;
                }
            }
        }
        // aflopend
        if (aNumbers.size() >= 3) {
            if (!isConsecutive) {
                int expectedValue = aNumbers.get(0) - 1;
                isConsecutive = true;
                for (int i = 1; i < aNumbers.size(); i++) {
                    if (aNumbers.get(i) != expectedValue) {
                        isConsecutive = false;
                    }
                    expectedValue -= 1;
                }
            }
        }
        return isConsecutive;
    }

    /**
     * Builds a label list for the last-period flags and ANNIVERSARIES in a fixed order, using
     * SettingsHelper.appendWithComma and starting from an empty string. If none of these flags is
     * set, the R.string.no text is returned instead.
     */
    public String getLastPeriodsText(Context context) {
        String result = "";
        if (hasRepeatFlag(Countdown.LAST_MONTH)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.lastMonth));
        }
        if (hasRepeatFlag(Countdown.LAST_4_WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.last4Weeks));
        }
        if (hasRepeatFlag(Countdown.LAST_3_WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.last3Weeks));
        }
        if (hasRepeatFlag(Countdown.LAST_2_WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.last2Weeks));
        }
        if (hasRepeatFlag(Countdown.LAST_WEEK)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.lastWeek));
        }
        if (hasRepeatFlag(Countdown.LAST_10_DAYS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.last10Days));
        }
        if (hasRepeatFlag(Countdown.ANNIVERSARIES)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.anniversaries));
        }
        if (result.isEmpty()) {
            result = context.getString(R.string.no);
        }
        return result;
    }

    /**
     * Tests the same seven flags that getLastPeriodsText lists.
     */
    public boolean hasLastPeriods() {
        return hasRepeatFlag(Countdown.LAST_MONTH) || hasRepeatFlag(Countdown.LAST_4_WEEKS)
                || hasRepeatFlag(Countdown.LAST_3_WEEKS) || hasRepeatFlag(Countdown.LAST_2_WEEKS)
                || hasRepeatFlag(Countdown.LAST_WEEK) || hasRepeatFlag(Countdown.LAST_10_DAYS)
                || hasRepeatFlag(Countdown.ANNIVERSARIES);
    }

    /**
     * Stages every setting under its key name followed by instanceId, for example "wakeUpHour" +
     * "42". Nothing reaches storage until the caller applies or commits the editor. The keys must
     * stay identical to those in loadFromPreferences and hasSavedCountdown.
     */
    public void saveToPreferences(SharedPreferences.Editor editor, String instanceId) {
        editor.putInt("wakeUpHour" + instanceId, wakeUpHour);
        editor.putInt("wakeUpMinute" + instanceId, wakeUpMinute);
        editor.putInt("repeatStartDateDay" + instanceId, repeatStartDay);
        editor.putInt("repeatStartDateMonth" + instanceId, repeatStartMonth);
        editor.putInt("repeatStartDateYear" + instanceId, repeatStartYear);
        editor.putInt("countdownMultiUnit" + instanceId, multiUnitFlags);
        editor.putString("countdownText" + instanceId, text);
        editor.putString("countdownStyle" + instanceId, style);
        editor.putString("countdownSingleUnit" + instanceId, singleUnit);
        editor.putString("countdownImage" + instanceId, imagePath);
        editor.putBoolean("countdownShowZeros" + instanceId, showZeros);
        editor.putBoolean("countdownShowDate" + instanceId, showDate);
        editor.putBoolean("countdownArrowUp" + instanceId, arrowUp);
        editor.putBoolean("countdownArrowDown" + instanceId, arrowDown);
        editor.putBoolean("countdownForward" + instanceId, forward);
        editor.putBoolean("countdownShowUnits" + instanceId, showUnits);
        editor.putBoolean("countdownAutoUnit" + instanceId, autoUnit);
        editor.putString("countdownRepeat" + instanceId, repeat);
        editor.putInt("countdownMemorial" + instanceId, memorialFlags);
        // This key has no instanceId suffix, so all instances share one stored icon file value.
        editor.putString("countdownIconFile", iconFile);
    }

    /**
     * Copies only the date fields and leaves the wake-up time unchanged; the month keeps
     * Calendar's zero-based numbering.
     */
    public void setDate(Calendar calendar) {
        repeatStartYear = calendar.get(Calendar.YEAR);
        repeatStartMonth = calendar.get(Calendar.MONTH);
        repeatStartDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Takes the hour in 24-hour form plus the minute; seconds are not kept, because getTargetTime
     * always sets them to 0.
     */
    public void setTime(Calendar calendar) {
        wakeUpHour = calendar.get(Calendar.HOUR_OF_DAY);
        wakeUpMinute = calendar.get(Calendar.MINUTE);
    }

    /**
     * Resets the unit mask on every call, so units chosen earlier are lost when the style changes.
     */
    public void setStyle(String styleName) {
        style = styleName;
        Calendar calendar = Calendar.getInstance();
        // Styles ending in _2_1 show only months, weeks and days, giving a mask of 2|4|8 = 14;
        // every other style gets the default years-to-minutes set.
        if (style.endsWith("_2_1")) {
            clearUnits();
            addUnitFlag(Countdown.MONTHS);
            addUnitFlag(Countdown.WEEKS);
            addUnitFlag(Countdown.DAYS);
        } else {
            multiUnitFlags = 1 | 2 | 4 | 8 | 16 | 32;
        }
    }

    /**
     * Scans from SECONDS down to MONTHS and returns the first set bit, so YEARS|DAYS gives DAYS.
     * It returns 0 (YEARS) both when only YEARS is set and when no unit is set.
     */
    public int getSmallestUnit() {
        for (int i = SECONDS; i > YEARS; i--) {
            if (hasUnitFlag(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Turns each character into its numeric value for isArithmeticRun, for example "1234" becomes
     * [1,2,3,4].
     */
    ArrayList<Integer> toDigitList(char[] numbers) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < numbers.length; i++) {
            list.add(Character.getNumericValue(numbers[i]));
        }
        return list;
    }

    /**
     * Object.clone copies every field, and because all fields are primitives or Strings, the copy
     * shares no mutable state with the original. The class implements Cloneable, so Object.clone
     * does not throw here and the null result is not reached.
     */
    @Override
    public Countdown clone() {
        Countdown countdown = null;
        try {
            countdown = (Countdown) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return countdown;
    }

    /**
     * Returns a bit mask, at the memorialFlags positions, of the remembrance rules that fire on
     * the given day; 0 means none fire. Both today and the next occurrence are cut to midnight so
     * that only whole calendar days are compared. The span between them is then split in several
     * ways by running computeElapsed on one temporary copy with different unit sets.
     */
    public int countMatches(Calendar givenToday) {
        // normalize today to midnight
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(givenToday.getTimeInMillis());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);


        // normalize next occurrence
        Calendar memorial = getNextOccurrence(today);
        Calendar memorialCal = Calendar.getInstance();
        memorialCal.setTimeInMillis(memorial.getTimeInMillis());
        memorialCal.set(Calendar.HOUR_OF_DAY, 0);
        memorialCal.set(Calendar.MINUTE, 0);
        memorialCal.set(Calendar.SECOND, 0);
        memorialCal.set(Calendar.MILLISECOND, 0);

        int memorialDayOfMonth = memorialCal.get(Calendar.DAY_OF_MONTH);
        int memorialHourOfDay = memorialCal.get(Calendar.HOUR_OF_DAY);


        // The copy's target is today at 00:00 and its repeat is "no", so
        // computeElapsed(memorialCal) measures the span between today and the memorial date. For a
        // future memorial it counts up from today; for today or a past date it counts down with a
        // one-hour step-back. Including HOURS keeps that step-back at one hour instead of one day,
        // so the day count stays exact: a memorial 30 days away gives days = 30.
        final Countdown compareToday = copyForDate(today);
        compareToday.addUnitFlag(DAYS);
        compareToday.addUnitFlag(HOURS);
        final ElapsedParts elapsedCompareToday = compareToday.computeElapsed(memorialCal);

        // Each further split reuses the same copy, so clearUnits must run before the next set of
        // flags is added.
        compareToday.clearUnits();
        compareToday.addUnitFlag(YEARS);
        compareToday.addUnitFlag(DAYS);
        compareToday.addUnitFlag(HOURS);

        // Years plus the leftover days; the YEARLY test uses this split.
        final ElapsedParts elapsedTodayYearDays = compareToday.computeElapsed(memorialCal);

        compareToday.clearUnits();
        compareToday.addUnitFlag(MONTHS);
        compareToday.addUnitFlag(DAYS);
        compareToday.addUnitFlag(HOURS);

        // Whole months plus the leftover days; for example, 2 Mar to 17 May gives months = 2 and
        // days = 15.
        final ElapsedParts elapsedTodayMonthDays = compareToday.computeElapsed(memorialCal);
        compareToday.clearUnits();
        compareToday.addUnitFlag(WEEKS);
        compareToday.addUnitFlag(DAYS);
        compareToday.addUnitFlag(HOURS);

        // Whole weeks plus the leftover days, 0 to 6, taken from the millisecond difference.
        final ElapsedParts elapsedTodayWeekDays = compareToday.computeElapsed(memorialCal);
        compareToday.clearUnits();
        compareToday.addUnitFlag(YEARS);
        compareToday.addUnitFlag(MONTHS);
        compareToday.addUnitFlag(DAYS);
        compareToday.addUnitFlag(HOURS);

        // Years, months and days together, used only by the FUNNY_YEAR_MONTH_DAY_NUMBERS test.
        final ElapsedParts elapsedTodayYearMonthDays = compareToday.computeElapsed(memorialCal);

        // True only when the memorial date is after today. The last-period tests need this because
        // the splits above are magnitudes and look the same before and after the date.
        boolean beforeMemorial = memorialCal.getTimeInMillis() > today.getTimeInMillis();
        int counter = 0;
        // The periodic and funny-number tests are skipped when any last-period flag is set and
        // ANNIVERSARIES is not; the last-period tests further down run in every case.
        if (!hasRepeatFlag(
                Countdown.ANNIVERSARIES) &&
                (hasRepeatFlag(Countdown.LAST_MONTH) || hasRepeatFlag(Countdown.LAST_4_WEEKS) || hasRepeatFlag(Countdown.LAST_3_WEEKS) || hasRepeatFlag(Countdown.LAST_2_WEEKS) || hasRepeatFlag(Countdown.LAST_WEEK) || hasRepeatFlag(Countdown.LAST_10_DAYS))) {
        } else {
            // anniversaries
            if (hasRepeatFlag(Countdown.YEARLY) && elapsedTodayYearDays.months == 0 && elapsedTodayYearDays.days == 0) {
                counter = withFlag(YEARLY, counter);
            }

            // MONTHLY fires when the month split leaves no days, for example from 15 Jan to 15
            // Apr.
            if (hasRepeatFlag(Countdown.MONTHLY) && elapsedTodayMonthDays.days == 0) {
                counter = withFlag(MONTHLY, counter);
            }

            if (hasRepeatFlag(Countdown.WEEKLY) && elapsedTodayWeekDays.days == 0) {
                counter = withFlag(WEEKLY, counter);
            }
            // Each multiple-of-N test combines the whole-unit count with a zero remainder. On the
            // memorial date itself, months and days are both 0, and 0 % 25 == 0, so these tests
            // also match then.
            if (hasRepeatFlag(Countdown.EVERY_25_MONTHS) && elapsedTodayMonthDays.months % 25 == 0 && elapsedTodayMonthDays.days == 0) {
                counter = withFlag(EVERY_25_MONTHS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_10_MONTHS) && elapsedTodayMonthDays.months % 10 == 0 && elapsedTodayMonthDays.days == 0) {
                counter = withFlag(EVERY_10_MONTHS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_5_MONTHS) && elapsedTodayMonthDays.months % 5 == 0 && elapsedTodayMonthDays.days == 0) {
                counter = withFlag(EVERY_5_MONTHS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_25_WEEKS) && elapsedTodayWeekDays.weeks % 25 == 0 && elapsedTodayWeekDays.days == 0) {
                counter = withFlag(EVERY_25_WEEKS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_10_WEEKS) && elapsedTodayWeekDays.weeks % 10 == 0 && elapsedTodayWeekDays.days == 0) {
                counter = withFlag(EVERY_10_WEEKS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_5_WEEKS) && elapsedTodayWeekDays.weeks % 5 == 0 && elapsedTodayWeekDays.days == 0) {
                counter = withFlag(EVERY_5_WEEKS, counter);
            }

            // Day multiples use the plain day count. For example, 300 days matches EVERY_100_DAYS,
            // EVERY_25_DAYS, EVERY_10_DAYS and EVERY_5_DAYS together, and each sets its own bit.
            if (hasRepeatFlag(Countdown.EVERY_100_DAYS) && elapsedCompareToday.days % 100 == 0) {
                counter = withFlag(EVERY_100_DAYS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_25_DAYS) && elapsedCompareToday.days % 25 == 0) {
                counter = withFlag(EVERY_25_DAYS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_10_DAYS) && elapsedCompareToday.days % 10 == 0) {
                counter = withFlag(EVERY_10_DAYS, counter);
            }
            if (hasRepeatFlag(Countdown.EVERY_5_DAYS) && elapsedCompareToday.days % 5 == 0) {
                counter = withFlag(EVERY_5_DAYS, counter);
            }
            // The digits of the day count must form an equal or ±1 run, as in 444 or 1234 days. No
            // zero-remainder test is needed because the count is already in whole days.
            if (hasRepeatFlag(Countdown.FUNNY_DAY_NUMBERS) && isArithmeticRun(toDigitList(String.valueOf(elapsedCompareToday.days).toCharArray()))) {
                counter = withFlag(Countdown.FUNNY_DAY_NUMBERS, counter);
            }

            // Week and month numbers are tested only on exact multiples, when the leftover days
            // are 0, for example exactly 123 weeks.
            if (hasRepeatFlag(Countdown.FUNNY_WEEK_NUMBERS) && isArithmeticRun(toDigitList(String.valueOf(elapsedTodayWeekDays.weeks).toCharArray())) && elapsedTodayWeekDays.days == 0) {
                counter = withFlag(Countdown.FUNNY_WEEK_NUMBERS, counter);
            }

            if (hasRepeatFlag(Countdown.FUNNY_MONTH_NUMBERS) && isArithmeticRun(toDigitList(String.valueOf(elapsedTodayMonthDays.months).toCharArray())) && elapsedTodayMonthDays.days == 0) {
                counter = withFlag(Countdown.FUNNY_MONTH_NUMBERS, counter);
            }

            // The three counts form the list directly, so both 1 year 2 months 3 days and 2 years
            // 2 months 2 days match.
            ArrayList<Integer> ymd = new ArrayList<>();
            ymd.add((int) elapsedTodayYearMonthDays.years);
            ymd.add((int) elapsedTodayYearMonthDays.months);
            ymd.add((int) elapsedTodayYearMonthDays.days);
            if (hasRepeatFlag(Countdown.FUNNY_YEAR_MONTH_DAY_NUMBERS) && isArithmeticRun(ymd)) {
                counter = withFlag(Countdown.FUNNY_YEAR_MONTH_DAY_NUMBERS, counter);
            }
        }


        // LAST_MONTH fires while less than one whole month remains before the memorial.
        if (hasRepeatFlag(Countdown.LAST_MONTH) && elapsedTodayMonthDays.months == 0 && beforeMemorial) {
            counter = withFlag(LAST_MONTH, counter);
        }

        // Each last-N-weeks flag fires while fewer than N whole weeks remain. For example, 20 days
        // left gives weeks = 2, which matches LAST_4_WEEKS and LAST_3_WEEKS but not LAST_2_WEEKS.
        if (hasRepeatFlag(Countdown.LAST_4_WEEKS) && elapsedTodayWeekDays.weeks < 4 && beforeMemorial) {
            counter = withFlag(LAST_4_WEEKS, counter);
        }

        if (hasRepeatFlag(Countdown.LAST_3_WEEKS) && elapsedTodayWeekDays.weeks < 3 && beforeMemorial) {
            counter = withFlag(LAST_3_WEEKS, counter);
        }

        if (hasRepeatFlag(Countdown.LAST_2_WEEKS) && elapsedTodayWeekDays.weeks < 2 && beforeMemorial) {
            counter = withFlag(LAST_2_WEEKS, counter);
        }

        if (hasRepeatFlag(Countdown.LAST_WEEK) && elapsedTodayWeekDays.weeks < 1 && beforeMemorial) {
            counter = withFlag(LAST_WEEK, counter);
        }
        // Unlike the week checks, this bound is inclusive, so 10 days left still matches.
        if (hasRepeatFlag(Countdown.LAST_10_DAYS) && elapsedCompareToday.days <= 10 && beforeMemorial) {
            counter = withFlag(LAST_10_DAYS, counter);
        }

        return counter;
    }

    /**
     * Lists the periodic and funny-number flags in a fixed order; the last-period flags are
     * described by getLastPeriodsText instead. A non-empty list is followed by ". " and an extra
     * note string, while an empty one becomes the R.string.no text alone.
     */
    public String getRepeatDescription(Context context) {
        String result = "";
        if (hasRepeatFlag(Countdown.YEARLY)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.yearly));
        }
        if (hasRepeatFlag(Countdown.MONTHLY)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.montly));
        }
        if (hasRepeatFlag(Countdown.WEEKLY)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.weekly));
        }

        if (hasRepeatFlag(Countdown.EVERY_25_MONTHS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every25month));
        }
        if (hasRepeatFlag(Countdown.EVERY_10_MONTHS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every10month));
        }
        if (hasRepeatFlag(Countdown.EVERY_5_MONTHS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every5month));
        }

        if (hasRepeatFlag(Countdown.EVERY_25_WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every25week));
        }
        if (hasRepeatFlag(Countdown.EVERY_10_WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every10week));
        }
        if (hasRepeatFlag(Countdown.EVERY_5_WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every5week));
        }


        if (hasRepeatFlag(Countdown.EVERY_100_DAYS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every100day));
        }
        if (hasRepeatFlag(Countdown.EVERY_25_DAYS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every25day));
        }
        if (hasRepeatFlag(Countdown.EVERY_10_DAYS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every10day));
        }
        if (hasRepeatFlag(Countdown.EVERY_5_DAYS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.every5day));
        }


        if (hasRepeatFlag(Countdown.FUNNY_DAY_NUMBERS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.funny_day_numbers));
        }
        if (hasRepeatFlag(Countdown.FUNNY_WEEK_NUMBERS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.funny_week_numbers));
        }
        if (hasRepeatFlag(Countdown.FUNNY_MONTH_NUMBERS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.funny_month_numbers));
        }

        if (hasRepeatFlag(Countdown.FUNNY_YEAR_MONTH_DAY_NUMBERS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.funny_year_month_day_numbers));
        }

        if (result.isEmpty()) {
            result = context.getString(R.string.no);
        } else {
            result += ". " + context.getString(R.string.auto_adjust_units_remembrance_days);
        }
        return result;
    }


    /**
     * Makes a fresh countdown whose target is the given moment to the minute, with repeat "no",
     * forward counting and no units, so callers add only the units they need. None of this
     * object's own settings are copied. Because the copy's repeat is "no", its getNextOccurrence
     * never calls computeElapsed, which ends the mutual recursion between the two methods.
     */
    public Countdown copyForDate(Calendar compareToday) {
        Countdown things = new Countdown("");
        things.setDate(compareToday);
        things.setTime(compareToday);
        things.forward = true;
        things.repeat = "no";
        things.clearUnits();
        return things;
    }

    /**
     * Splits the span between now and the next occurrence into the selected units, largest first,
     * with each unit taking what the larger ones leave. It also sets nextUpdateMillis to the
     * moment the smallest selected unit changes. The share of an unselected unit moves into the
     * next smaller selected unit, so with WEEKS off, days include the weeks. now is cloned, so the
     * caller's Calendar is not changed.
     */
    public ElapsedParts computeElapsed(Calendar now) {
        Calendar start = (Calendar) now.clone();

        ElapsedParts result = new ElapsedParts();
        Calendar alarm = getNextOccurrence(start);

        boolean isInTime = true;
        // If the target has already passed and forward is set, the two ends swap so that the time
        // since the target is counted up; otherwise an empty result is returned. isInTime records
        // the swap for the refresh-time code below.
        if (start.getTimeInMillis() > alarm.getTimeInMillis()) {
            if (forward) {
                Calendar tmp = start;
                start = alarm;
                alarm = tmp;
                isInTime = false;
            } else {
                return result;
            }
        } else {
            // counting down: step back by one of the smallest selected unit
            if (hasUnitFlag(SECONDS)) {
                start.add(Calendar.SECOND, -1);
            } else if (hasUnitFlag(MINUTES)) {
                start.add(Calendar.MINUTE, -1);
            } else if (hasUnitFlag(HOURS)) {
                start.add(Calendar.HOUR_OF_DAY, -1);
            } else if (hasUnitFlag(DAYS)) {
                start.add(Calendar.DAY_OF_MONTH, -1);
            } else if (hasUnitFlag(WEEKS)) {
                start.add(Calendar.DAY_OF_MONTH, -7);
            } else if (hasUnitFlag(MONTHS)) {
                start.add(Calendar.MONTH, -1);
            } else if (hasUnitFlag(YEARS)) {
                start.add(Calendar.YEAR, -1);
            }
        }
        int nowYear = start.get(Calendar.YEAR);
        start.get(Calendar.MONTH);

        int alarmYear = alarm.get(Calendar.YEAR);
        int alarmMonth = alarm.get(Calendar.MONTH);
        // start advanced by the counted whole units
        Calendar alarmCalendar = (Calendar) start.clone();
        // Scratch calendar used both for trying one more unit and for building the refresh time.
        Calendar secondCalendar = (Calendar) start.clone();
        if (hasUnitFlag(YEARS)) {
            // Starts one year short of the year difference and then tries one more, so a partial
            // final year is not counted. For 10 Mar 2020 to 1 May 2023 this gives 2 at first; 10
            // Mar 2023 is not after 1 May 2023, so years becomes 3.
            result.years = Math.max(alarmYear - nowYear - 1, 0);
            alarmCalendar.add(Calendar.YEAR, (int) result.years);
            secondCalendar.setTimeInMillis(alarmCalendar.getTimeInMillis());
            secondCalendar.add(Calendar.YEAR, 1);
            if (!secondCalendar.after(alarm)) {
                result.years++;
                alarmCalendar.setTimeInMillis(secondCalendar.getTimeInMillis());
            }

            // time at which the smallest unit changes next
            if (getSmallestUnit() == YEARS) {
                if (isInTime) {
                    secondCalendar.setTimeInMillis(now.getTimeInMillis());
                } else {
                    secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
                }
                secondCalendar.add(Calendar.YEAR, 1);
                secondCalendar.set(Calendar.MONTH, 0);
                secondCalendar.set(Calendar.DAY_OF_MONTH, 1);
                secondCalendar.set(Calendar.HOUR_OF_DAY, 0);
                secondCalendar.set(Calendar.MINUTE, 0);
                secondCalendar.set(Calendar.SECOND, 0);
                secondCalendar.set(Calendar.MILLISECOND, 1);
                result.nextUpdateMillis = secondCalendar.getTimeInMillis();
            }
        }
        // Month counting continues from where the years left off.
        int countedYear = alarmCalendar.get(Calendar.YEAR);
        int countedMonth = alarmCalendar.get(Calendar.MONTH);

        if (hasUnitFlag(MONTHS)) {
            // Months are compared as year*12 + month. With YEARS unselected, alarmCalendar is
            // still at start, so every month of the span is counted: 2 Mar 2022 to 17 May 2023
            // gives 13, and the one-more check below raises it to 14.
            int alarmMonths = alarmYear * 12 + alarmMonth;
            int countedMonths = countedYear * 12 + countedMonth;
            result.months = Math.max(alarmMonths - countedMonths - 1, 0);
            alarmCalendar.add(Calendar.MONTH, (int) (result.months));
            if (!hasUnitFlag(YEARS)) {
                result.months += result.years * 12;
                result.years = 0;
            }
            secondCalendar.setTimeInMillis(alarmCalendar.getTimeInMillis());
            secondCalendar.add(Calendar.MONTH, 1);
            // Uses the same one-more check as for years, so the count ends on the last whole month
            // that does not pass the target.
            if (!secondCalendar.after(alarm)) {
                result.months++;
                alarmCalendar.setTimeInMillis(secondCalendar.getTimeInMillis());
            }

            // time at which the smallest unit changes next
            if (getSmallestUnit() == MONTHS) {
                if (isInTime) {
                    secondCalendar.setTimeInMillis(now.getTimeInMillis());
                } else {
                    secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
                }
                secondCalendar.add(Calendar.MONTH, 1);
                secondCalendar.set(Calendar.DAY_OF_MONTH, 1);
                secondCalendar.set(Calendar.HOUR_OF_DAY, 0);
                secondCalendar.set(Calendar.MINUTE, 0);
                secondCalendar.set(Calendar.SECOND, 0);
                secondCalendar.set(Calendar.MILLISECOND, 1);
                result.nextUpdateMillis = secondCalendar.getTimeInMillis();
            }

        }

        // What is left after whole years and months is split by fixed durations: weeks as 7 × 24
        // hours, days as 24 hours, then hours, minutes and seconds, each truncated.
        long diff = alarm.getTimeInMillis() - alarmCalendar.getTimeInMillis();

        if (hasUnitFlag(WEEKS)) {
            result.weeks = TimeUnit.MILLISECONDS.toDays(diff) / 7;
            diff -= TimeUnit.DAYS.toMillis(result.weeks * 7);
            // Refresh at 00:00:00.001 seven days after now, or after the target when counting up.
            if (getSmallestUnit() == WEEKS) {
                if (isInTime) {
                    secondCalendar.setTimeInMillis(now.getTimeInMillis());
                } else {
                    secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
                }
                secondCalendar.add(Calendar.DAY_OF_MONTH, 7);
                secondCalendar.set(Calendar.HOUR_OF_DAY, 0);
                secondCalendar.set(Calendar.MINUTE, 0);
                secondCalendar.set(Calendar.SECOND, 0);
                secondCalendar.set(Calendar.MILLISECOND, 1);
                result.nextUpdateMillis = secondCalendar.getTimeInMillis();
            }
        }
        if (hasUnitFlag(DAYS)) {
            result.days = TimeUnit.MILLISECONDS.toDays(diff);
            diff -= TimeUnit.DAYS.toMillis(result.days);
            // Refresh at 00:00:00.001 on the following day.
            if (getSmallestUnit() == DAYS) {
                if (isInTime) {
                    secondCalendar.setTimeInMillis(now.getTimeInMillis());
                } else {
                    secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
                }
                secondCalendar.add(Calendar.DAY_OF_MONTH, 1);
                secondCalendar.set(Calendar.HOUR_OF_DAY, 0);
                secondCalendar.set(Calendar.MINUTE, 0);
                secondCalendar.set(Calendar.SECOND, 0);
                secondCalendar.set(Calendar.MILLISECOND, 1);
                result.nextUpdateMillis = secondCalendar.getTimeInMillis();
            }
        }

        if (hasUnitFlag(HOURS)) {
            result.hours = TimeUnit.MILLISECONDS.toHours(diff);
            diff -= TimeUnit.HOURS.toMillis(result.hours);
            // Refresh at the start of the next hour plus 1 ms; the minutes block below follows the
            // same pattern.
            if (getSmallestUnit() == HOURS) {
                if (isInTime) {
                    secondCalendar.setTimeInMillis(now.getTimeInMillis());
                } else {
                    secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
                }
                secondCalendar.add(Calendar.HOUR_OF_DAY, 1);
                secondCalendar.set(Calendar.MINUTE, 0);
                secondCalendar.set(Calendar.SECOND, 0);
                secondCalendar.set(Calendar.MILLISECOND, 1);
                result.nextUpdateMillis = secondCalendar.getTimeInMillis();
            }
        }
        if (hasUnitFlag(MINUTES)) {
            result.minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            diff -= TimeUnit.MINUTES.toMillis(result.minutes);
            if (getSmallestUnit() == MINUTES) {
                if (isInTime) {
                    secondCalendar.setTimeInMillis(now.getTimeInMillis());
                } else {
                    secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
                }
                secondCalendar.add(Calendar.MINUTE, 1);
                secondCalendar.set(Calendar.SECOND, 0);
                secondCalendar.set(Calendar.MILLISECOND, 1);
                result.nextUpdateMillis = secondCalendar.getTimeInMillis();
            }
        }
        // SECONDS is always the smallest unit when it is set, so the refresh time is set here
        // without a getSmallestUnit check: one second later, with milliseconds set to 1.
        if (hasUnitFlag(SECONDS)) {
            result.seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            diff -= TimeUnit.SECONDS.toMillis(result.seconds);
            if (isInTime) {
                secondCalendar.setTimeInMillis(now.getTimeInMillis());
            } else {
                secondCalendar.setTimeInMillis(alarm.getTimeInMillis());
            }
            secondCalendar.add(Calendar.SECOND, 1);
            secondCalendar.set(Calendar.MILLISECOND, 1);
            result.nextUpdateMillis = secondCalendar.getTimeInMillis();
        }
        return result;
    }

    /**
     * Formats the next occurrence as the date followed by the time. The HH:mm part is left empty
     * when the wake-up time is 00:00, which leaves a trailing space after the date. leadingText
     * switches the date to the abbreviated numeric DateUtils form.
     */
    public String formatTimeAndDate(final Context context, Calendar now, boolean leadingText) {
        int dateFormatFlags = 0;
        Format fmt = new SimpleDateFormat("HH:mm");
        String time;
        if (wakeUpMinute == 0 && wakeUpHour == 0) {
            time = "";
        } else {
            time = fmt.format(Long.valueOf(getNextOccurrence(now).getTimeInMillis()));
        }
        if (leadingText) {
            dateFormatFlags |= DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE;
        }

        time = DateUtils.formatDateTime(context, getNextOccurrence(now).getTimeInMillis(), dateFormatFlags) + ' ' + time;
        return time;
    }

    /**
     * Returns R.string.none for an empty mask; otherwise it joins the selected unit labels from
     * years to seconds with SettingsHelper.appendWithComma.
     */
    public String getUnitsText(Context context) {
        if (multiUnitFlags == 0) {
            return context.getString(R.string.none);
        }

        String result = "";
        if (hasUnitFlag(Countdown.YEARS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.years));
        }
        if (hasUnitFlag(Countdown.MONTHS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.months));
        }
        if (hasUnitFlag(Countdown.WEEKS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.weeks));
        }
        if (hasUnitFlag(Countdown.DAYS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.days));
        }
        if (hasUnitFlag(Countdown.HOURS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.hours));
        }
        if (hasUnitFlag(Countdown.MINUTES)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.minutes));
        }
        if (hasUnitFlag(Countdown.SECONDS)) {
            result = SettingsHelper.appendWithComma(result, context.getString(R.string.seconds));
        }
        return result;
    }

    /**
     * Each field's current value serves as the default, so keys that were never saved leave that
     * field unchanged; the keys match those in saveToPreferences.
     */
    public void loadFromPreferences(SharedPreferences preferences, String instanceId) {
        wakeUpHour = preferences.getInt("wakeUpHour" + instanceId, wakeUpHour);
        wakeUpMinute = preferences.getInt("wakeUpMinute" + instanceId, wakeUpMinute);
        repeatStartDay = preferences.getInt("repeatStartDateDay" + instanceId, repeatStartDay);
        repeatStartMonth = preferences.getInt("repeatStartDateMonth" + instanceId, repeatStartMonth);
        repeatStartYear = preferences.getInt("repeatStartDateYear" + instanceId, repeatStartYear);
        multiUnitFlags = preferences.getInt("countdownMultiUnit" + instanceId, multiUnitFlags);
        text = preferences.getString("countdownText" + instanceId, text);
        style = preferences.getString("countdownStyle" + instanceId, style);
        singleUnit = preferences.getString("countdownSingleUnit" + instanceId, singleUnit);
        imagePath = preferences.getString("countdownImage" + instanceId, imagePath);
        showZeros = preferences.getBoolean("countdownShowZeros" + instanceId, showZeros);
        showDate = preferences.getBoolean("countdownShowDate" + instanceId, showDate);
        arrowUp = preferences.getBoolean("countdownArrowUp" + instanceId, arrowUp);
        arrowDown = preferences.getBoolean("countdownArrowDown" + instanceId, arrowDown);
        forward = preferences.getBoolean("countdownForward" + instanceId, forward);
        showUnits = preferences.getBoolean("countdownShowUnits" + instanceId, showUnits);
        autoUnit = preferences.getBoolean("countdownAutoUnit" + instanceId, autoUnit);
        repeat = preferences.getString("countdownRepeat" + instanceId, repeat);
        memorialFlags = preferences.getInt("countdownMemorial" + instanceId, memorialFlags);
        iconFile = preferences.getString("countdownIconFile", iconFile);
    }

    /**
     * Builds the target and, if now is past it and repeat names a period, advances it by the
     * number of whole periods from the target to now. That count comes from computeElapsed on a
     * copy dated at now; counting down from the past target with its one-unit step-back includes
     * the current partial period. For example, with "yearly", a target of 1 Jun 2020 09:00 and now
     * 15 Mar 2024 10:30 give 4 years, so the result is 1 Jun 2024 09:00.
     */
    public Calendar getNextOccurrence(Calendar now) {
        Calendar nextOccurrence = getTargetTime();
        if (now.getTimeInMillis() > nextOccurrence.getTimeInMillis()) {
            if (repeat.equals("yearly")) {
                Countdown ourSelf = copyForDate(now);
                ourSelf.addUnitFlag(Countdown.YEARS);
                ElapsedParts parts2 = ourSelf.computeElapsed(nextOccurrence);
                nextOccurrence.add(Calendar.YEAR, (int) parts2.years);
            } else if (repeat.equals("monthly")) {
                Countdown ourSelf = copyForDate(now);
                ourSelf.addUnitFlag(Countdown.MONTHS);
                ElapsedParts parts2 = ourSelf.computeElapsed(nextOccurrence);
                nextOccurrence.add(Calendar.MONTH, (int) parts2.months);
            } else if (repeat.equals("weekly")) {
                Countdown ourSelf = copyForDate(now);
                ourSelf.addUnitFlag(Countdown.WEEKS);
                ElapsedParts parts2 = ourSelf.computeElapsed(nextOccurrence);
                nextOccurrence.add(Calendar.DAY_OF_MONTH, 7 * (int) parts2.weeks);
            } else if (repeat.equals("daily")) {
                Countdown ourSelf = copyForDate(now);
                ourSelf.addUnitFlag(Countdown.DAYS);
                ElapsedParts parts2 = ourSelf.computeElapsed(nextOccurrence);
                nextOccurrence.add(Calendar.DAY_OF_MONTH, (int) parts2.days);
            }
        }

        return nextOccurrence;
    }

    /**
     * Starts from Calendar.getInstance() in the default time zone and sets every field down to
     * milliseconds, so no part of the current time remains. Calendar is lenient by default, so
     * out-of-range values roll over: day 31 of month 3 (April) becomes 1 May.
     */
    public Calendar getTargetTime() {
        Calendar nextOccurrence = Calendar.getInstance();
        nextOccurrence.set(repeatStartYear, repeatStartMonth, repeatStartDay, wakeUpHour, wakeUpMinute, 0);
        nextOccurrence.set(Calendar.MILLISECOND, 0);
        return nextOccurrence;
    }

    /**
     * Formats the stored target time, not the next occurrence; now is not used.
     */
    public String formatTime(Calendar now) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        String time;
        time = fmt.format(Long.valueOf(getTargetTime().getTimeInMillis()));
        return time;
    }

    /**
     * Takes a repeat constant, which is a bit position, not a mask.
     */
    public boolean hasRepeatFlag(int flag) {
        return testFlag(flag, memorialFlags);
    }

    /**
     * Converts a bit position to a mask and tests it; for example, testFlag(3, 14) is true because
     * 14 = 0b1110.
     */
    public boolean testFlag(int testBit, int intFlags) {
        int testValue = 1 << testBit;
        return (intFlags & testValue) > 0;
    }

    public boolean hasUnitFlag(int flag) {
        return testFlag(flag, multiUnitFlags);
    }

    /**
     * Clears only that bit and keeps all the others.
     */
    public void clearRepeatFlag(int flag) {
        int testFlag = 1 << flag;
        memorialFlags &= ~testFlag;
    }

    public void clearUnitFlag(int flag) {
        int testFlag = 1 << flag;
        multiUnitFlags &= ~testFlag;
    }

    /**
     * Replaces the whole mask, so setOnlyUnit(DAYS) gives 8.
     */
    public void setOnlyUnit(int unitFlag) {
        multiUnitFlags = 1 << unitFlag;
    }

    public void addRepeatFlag(int flag) {
        memorialFlags = withFlag(flag, memorialFlags);
    }

    /**
     * Returns the mask with the bit set and changes no field; countMatches uses it to build its
     * result.
     */
    public int withFlag(int flag, int flagVariable) {
        int testFlag = 1 << flag;
        return flagVariable | testFlag;
    }

    public void addUnitFlag(int flag) {
        int testFlag = 1 << flag;
        multiUnitFlags |= testFlag;
    }

    public void clearUnits() {
        multiUnitFlags = 0;
    }

    /**
     * Uses the style key as the marker of a stored countdown, since saveToPreferences always
     * writes it.
     */
    public boolean hasSavedCountdown(SharedPreferences preferences, String instanceId) {
        return preferences.contains("countdownStyle" + instanceId);
    }

    /**
     * Formats the stored target date with the default DateUtils format (flags 0); the next
     * occurrence and now are not used.
     */
    public String formatDate(Context context, Calendar now) {
        int dateFormatFlags = 0;
        return DateUtils.formatDateTime(context, getTargetTime().getTimeInMillis(), dateFormatFlags);
    }

    /**
     * Each value is labeled with its preference key name, without instanceId, except iconFile,
     * whose key is "countdownIconFile".
     */
    @Override
    public String toString() {
        return
                ", wakeUpHour=" + wakeUpHour +
                        ", wakeUpMinute=" + wakeUpMinute +
                        ", repeatStartDateDay=" + repeatStartDay +
                        ", repeatStartDateMonth=" + repeatStartMonth +
                        ", repeatStartDateYear=" + repeatStartYear +
                        ", countdownMultiUnit=" + multiUnitFlags +
                        ", countdownText=" + text +
                        ", countdownStyle=" + style +
                        ", countdownSingleUnit=" + singleUnit +
                        ", countdownImage=" + imagePath +
                        ", countdownShowZeros=" + showZeros +
                        ", countdownShowDate=" + showDate +
                        ", countdownArrowUp=" + arrowUp +
                        ", countdownArrowDown=" + arrowDown +
                        ", countdownAutoUnit=" + autoUnit +
                        ", countdownShowUnits=" + showUnits +
                        ", countdownForward=" + forward +
                        ", countdownRepeat=" + repeat +
                        ", countdownMemorial=" + memorialFlags +
                        ", iconFile='" + iconFile + '\'';
    }
}
