/*
 * Tests Countdown's date arithmetic against hand-counted dates in a fixed zone. Each test sets the
 * default zone to Europe/Berlin and puts the old one back afterwards, since Calendar.getInstance
 * and day boundaries follow it. at() builds exact instants, target() builds a countdown to a
 * midnight, and the tests check computeElapsed's units and next redraw time, getNextOccurrence for
 * repeats, and the bit mask countMatches returns per repeat flag.
 */
package app.countdown;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The countdown date arithmetic through Countdown's own code: the units left to a date, counting
 * on after it, repeats and the anniversary / visible-period days.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    private TimeZone saved;

    @Before
    public void zone() {
        // Saved so restore can put the process-wide default back for other tests.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and any unset fields, so instants compare exactly with
        // getTimeInMillis.
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c;
    }

    static Countdown target(int year, int month, int day) {
        Countdown countdown = new Countdown("");
        countdown.setDate(at(year, month, day, 0, 0));
        // Wake-up time 0:00, so the expected instants below all sit at midnight.
        countdown.wakeUpHour = 0;
        countdown.wakeUpMinute = 0;
        return countdown;
    }

    @Test
    public void unitsLeftToADateCountTheStartedMinute() {
        Countdown countdown = target(2027, Calendar.MAY, 20);   // years down to minutes (the default)
        // From 1 Mar 2026 10:00: one year to 1 Mar 2027, two months to 1 May, two weeks to 15 May,
        // four days to 19 May, fourteen hours to 20 May 00:00; the minute already begun counts as
        // 1.
        Calendar now = at(2026, Calendar.MARCH, 1, 10, 0);
        ElapsedParts left = countdown.computeElapsed(now);
        assertEquals(1, left.years);
        assertEquals(2, left.months);
        assertEquals(2, left.weeks);
        assertEquals(4, left.days);
        assertEquals(14, left.hours);
        assertEquals(1, left.minutes);
        assertEquals(0, left.seconds);
        // redrawn just after the minute turns
        assertEquals(at(2026, Calendar.MARCH, 1, 10, 1).getTimeInMillis() + 1, left.nextUpdateMillis);

        // days only: the months and years fold into days
        countdown.setOnlyUnit(Countdown.DAYS);
        // 9 May 18:00 to 20 May 00:00 is 10 days 6 hours; the begun day counts, so 11, and the
        // next change is at 10 May midnight plus 1 ms.
        left = countdown.computeElapsed(at(2027, Calendar.MAY, 9, 18, 0));
        assertEquals(11, left.days);
        assertEquals(at(2027, Calendar.MAY, 10, 0, 0).getTimeInMillis() + 1, left.nextUpdateMillis);
    }

    @Test
    public void afterTheDateItCountsOnOnlyWhenForward() {
        // Only days and hours are enabled, so 10 Jan 12:00 past the date reads as 10 days 12
        // hours.
        Countdown countdown = target(2026, Calendar.JANUARY, 1);
        countdown.clearUnits();
        countdown.addUnitFlag(Countdown.DAYS);
        countdown.addUnitFlag(Countdown.HOURS);
        ElapsedParts since = countdown.computeElapsed(at(2026, Calendar.JANUARY, 11, 12, 0));
        assertEquals(10, since.days);
        assertEquals(12, since.hours);

        // With forward off a passed date shows zeros instead of counting on.
        countdown.forward = false;
        since = countdown.computeElapsed(at(2026, Calendar.JANUARY, 11, 12, 0));
        assertEquals(0, since.days);
        assertEquals(0, since.hours);
    }

    @Test
    public void repeatsMoveAPassedDateToItsNextOccurrence() {
        // By 5 Jun 2026 that year's 10 March has passed, so the next is 10 Mar 2027.
        Countdown yearly = target(2020, Calendar.MARCH, 10);
        yearly.repeat = "yearly";
        assertEquals(at(2027, Calendar.MARCH, 10, 0, 0).getTimeInMillis(),
                yearly.getNextOccurrence(at(2026, Calendar.JUNE, 5, 9, 0)).getTimeInMillis());

        Countdown weekly = target(2026, Calendar.JUNE, 1);          // a Monday
        weekly.repeat = "weekly";
        // 8 June has passed by Wednesday 10 June, so the next Monday is 15 June.
        assertEquals(at(2026, Calendar.JUNE, 15, 0, 0).getTimeInMillis(),
                weekly.getNextOccurrence(at(2026, Calendar.JUNE, 10, 9, 0)).getTimeInMillis());

        Countdown once = target(2026, Calendar.JUNE, 1);            // "no" repeat keeps the passed date
        assertEquals(at(2026, Calendar.JUNE, 1, 0, 0).getTimeInMillis(),
                once.getNextOccurrence(at(2026, Calendar.JUNE, 10, 9, 0)).getTimeInMillis());
    }

    @Test
    public void anniversariesAndVisiblePeriodsMatchTheirDays() {
        // 15 Jun 2026 is a monthly match (day 15) but not an anniversary or a multiple of 100
        // days, so only the MONTHLY bit is set.
        Countdown wedding = target(2025, Calendar.JANUARY, 15);
        wedding.addRepeatFlag(Countdown.MONTHLY);
        wedding.addRepeatFlag(Countdown.EVERY_100_DAYS);
        wedding.addRepeatFlag(Countdown.ANNIVERSARIES);
        assertEquals(1 << Countdown.MONTHLY, wedding.countMatches(at(2026, Calendar.JUNE, 15, 8, 0)));
        assertEquals(0, wedding.countMatches(at(2026, Calendar.JUNE, 16, 8, 0)));
        // 15 Jan 2025 + 100 days = 25 Apr 2025
        assertEquals(1 << Countdown.EVERY_100_DAYS, wedding.countMatches(at(2025, Calendar.APRIL, 25, 8, 0)));

        // 15 June is five days before the exam, inside the last week; 5 June is fifteen days
        // before and outside it.
        Countdown exam = target(2026, Calendar.JUNE, 20);
        exam.addRepeatFlag(Countdown.LAST_WEEK);
        assertEquals(1 << Countdown.LAST_WEEK, exam.countMatches(at(2026, Calendar.JUNE, 15, 8, 0)));
        assertEquals(0, exam.countMatches(at(2026, Calendar.JUNE, 5, 8, 0)));
        assertEquals(0, exam.countMatches(at(2026, Calendar.JUNE, 20, 8, 0)));   // not on the day itself
    }
}
