/*
 * Robolectric tests that follow a user through the workout features. The main screen's workout
 * button opens WakeupShow, whose cards start CategoryWorkouts, which in turn starts a video and
 * later WorkoutFinished; a history button opens WorkoutHistory. Robolectric only records started
 * activities, so the helpers pull each recorded Intent, check its class and request code, and
 * build the next activity from it. idle() drains the main looper after every tap. Elapsed time is
 * simulated by moving the running workout's start time back, and results are read through
 * stored(), which reloads settings and the workout store.
 */
package com.gallatra.gentlewakeup.Workout;

import app.TestDevice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;

import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.weatherproof.R;

import app.prefs.AppSettings;
import app.settings.SettingsHelper;
import app.wakeup.WakeupActivity;
import workout.WorkoutEntry;

/** The workout jobs, the way a user goes: main screen → workout page → category → workout → finish screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {

    @Before
    public void chargingPhone() {
        WakeupActivity.mode = WakeupActivity.Mode.IDLE;
        // charging: the main screen's buttons run at once (on battery they wait for an interstitial)
        TestDevice.battery(true);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The main screen's workout button opens the morning show with its workout page. */
    public static WakeupShow openWorkoutPage() {
        // A fresh main screen is built on every call, so each test starts from the same page.
        WakeupActivity main = Robolectric.buildActivity(WakeupActivity.class).setup().get();
        idle();
        main.findViewById(R.id.workout).performClick();
        idle();
        // The show must have been started for a result with request code 4.
        Intent show = started(main, WakeupShow.class, 4).intent;
        WakeupShow page = Robolectric.buildActivity(WakeupShow.class, show).setup().get();
        // The show is given window focus by hand and laid out at 1080×1920, so its cards are
        // measured views before tests tap them.
        page.onWindowFocusChanged(true);
        idle();
        View root = page.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        return page;
    }

    /**
     * Takes the next start recorded for a result and checks its class and request code, failing
     * when nothing was started. The matching entry in the plain list is drained as well; otherwise
     * a later getNextStartedActivity would return this same Intent again.
     */
    public static ShadowActivity.IntentForResult started(Activity from, Class<?> cls, int requestCode) {
        ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        Shadows.shadowOf(from).getNextStartedActivity(); // the same start, in the plain list
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /** The video the workout opens (a plain start, recorded in both of Robolectric's lists). */
    static Intent video(Activity from) {
        // The for-result entry is dropped so the next started() call sees only later starts. The
        // plain list's entry is the one returned.
        Shadows.shadowOf(from).getNextStartedActivityForResult();
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** Taps a category card on the workout page; its list opens. */
    static ActivityController<CategoryWorkouts> openCategory(String category) {
        WakeupShow page = openWorkoutPage();
        // Category cards are found by their tag, which is the category key passed in.
        page.getWindow().getDecorView().findViewWithTag(category).performClick();
        idle();
        // A category list is started with request code 10.
        Intent intent = started(page, CategoryWorkouts.class, 10).intent;
        ActivityController<CategoryWorkouts> list = Robolectric.buildActivity(CategoryWorkouts.class, intent).setup();
        idle();
        return list;
    }

    /**
     * Child i of workoutRows counts hidden rows too, which is why the 28-day test searches for the
     * first visible one.
     */
    static View row(CategoryWorkouts list, int i) {
        return ((LinearLayout) list.findViewById(R.id.workoutRows)).getChildAt(i);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Taps a workout and accepts the video disclaimer. */
    static void startWorkout(CategoryWorkouts list, View row) {
        row.findViewById(R.id.workoutText).performClick();
        idle();
        // The tap opens a disclaimer dialog, and the workout starts only once its positive button
        // is pressed.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The user leaves for the video and comes back later. Robolectric's clock does not move
     * System.currentTimeMillis() in app code, so the time spent away is taken off the start time
     * the screen keeps for the running workout.
     */
    static void comeBackAfter(ActivityController<CategoryWorkouts> list, Duration away) {
        // Runs the list from stop through to resume with the start time shifted by the away time
        // in between. For example, 5 minutes away moves postWorkoutItem.time back by 300000 ms.
        list.pause().stop();
        list.get().postWorkoutItem.time -= away.toMillis();
        list.restart().start().resume();
        idle();
    }

    /**
     * A fresh AppSettings is loaded from the app preferences, with the workout store reloaded, so
     * assertions read what was persisted rather than in-memory state.
     */
    static AppSettings stored() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.load(SettingsHelper.getAppPreferences(RuntimeEnvironment.getApplication()));
        settings.workoutSettings.loadStore(RuntimeEnvironment.getApplication());
        return settings;
    }

    @Test
    public void workoutPagePickCategoryAndStart() {
        ActivityController<CategoryWorkouts> controller = openCategory("workout_morning");
        CategoryWorkouts list = controller.get();
        assertEquals("Morning routine", text(list.getWindow().getDecorView(), R.id.categoryText));
        View first = row(list, 0);
        WorkoutEntry entry = (WorkoutEntry) first.getTag();
        assertEquals(entry.name, text(first, R.id.workoutName));
        startWorkout(list, first);
        Intent video = video(list);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video is a VIEW intent whose data starts with the entry's video id followed by a
        // query.
        assertTrue(video.getDataString().startsWith("https://youtu.be/" + entry.video + "?"));
    }

    @Test
    public void finishScreenOnlyAfterHalfTheWorkoutShowsNextMedalAndBackAsksBeforeAborting() {
        ActivityController<CategoryWorkouts> controller = openCategory("workout_morning");
        CategoryWorkouts list = controller.get();
        WorkoutEntry entry = (WorkoutEntry) row(list, 0).getTag();
        startWorkout(list, row(list, 0));
        video(list);

        // For a 10-minute workout, half is 5 minutes. The first return comes at 4:30 with no
        // finish screen, and the second at 5:30, which must start WorkoutFinished.
        Duration half = Duration.ofMinutes(entry.minutes).dividedBy(2);
        comeBackAfter(controller, half.minusSeconds(30));
        assertNull("finish screen before half the workout", Shadows.shadowOf(list).getNextStartedActivity());
        comeBackAfter(controller, Duration.ofMinutes(1));
        // The finish screen is started for a result with request code 1.
        Intent finishIntent = started(list, WorkoutFinished.class, 1).intent;

        WorkoutFinished finished = Robolectric.buildActivity(WorkoutFinished.class, finishIntent).setup().get();
        idle();
        // On a first finish there is no new award card, only the next award, which is bronze.
        assertEquals(View.GONE, finished.findViewById(R.id.newAwardCardView).getVisibility());
        assertEquals(View.VISIBLE, finished.findViewById(R.id.nextAwardCardView).getVisibility());
        assertEquals(finished.getString(R.string.bronze_award_title), text(finished.getWindow().getDecorView(), R.id.nextAwardText));

        finished.onBackPressed();
        idle();
        AlertDialog ask = latestDialog();
        // Back asks first. The negative button keeps the screen, while a second back with the
        // positive button finishes it without storing any entry.
        assertEquals(finished.getString(R.string.back_press_workout),
                Shadows.shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(finished.isFinishing());
        finished.onBackPressed();
        idle();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(finished.isFinishing());
        assertEquals(0, stored().workoutSettings.store.entries.size());
    }

    @Test
    public void myActivityRowStoresPickedDurationDateAndFavourite() {
        ActivityController<CategoryWorkouts> controller = openCategory("workout_my_activities");
        CategoryWorkouts list = controller.get();
        View walking = row(list, 0);
        WorkoutEntry entry = (WorkoutEntry) walking.getTag();

        walking.findViewById(R.id.favoriteImage).performClick();
        idle();
        // The favourite tap is persisted at once, so a reload finds the entry's id.
        assertTrue(stored().workoutSettings.findFavorite(entry.id) >= 0);

        walking.findViewById(R.id.plus30min).performClick();
        idle();
        AlertDialog durations = latestDialog();
        Shadows.shadowOf(durations).clickOnItem(5); // "45 min"
        idle();
        // Picking 45 minutes updates the row's duration label in the same format as
        // formatDuration.
        assertEquals(SettingsHelper.formatDuration(45), text(walking, R.id.workoutDuration));

        walking.findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        picker.updateDate(twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH), twoDaysAgo.get(Calendar.DAY_OF_MONTH));
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
        // Once a past date is chosen, the row's date label no longer reads "today".
        assertNotEquals(list.getString(R.string.today), text(walking, R.id.date));

        startWorkout(list, walking);
        // Here no video is drained and no time is shifted; the finish screen is the very next
        // recorded start.
        Intent finishIntent = started(list, WorkoutFinished.class, 1).intent;
        WorkoutFinished finished = Robolectric.buildActivity(WorkoutFinished.class, finishIntent).setup().get();
        idle();
        finished.findViewById(R.id.done).performClick();
        idle();
        assertTrue(finished.isFinishing());

        AppSettings settings = stored();
        assertEquals(1, settings.workoutSettings.store.entries.size());
        WorkoutEntry saved = settings.workoutSettings.store.entries.get(0);
        assertEquals(45, saved.minutes);
        // Compared by day index, not raw time, because the stored time need only fall on the
        // picked day.
        assertEquals(settings.workoutSettings.dayIndex(twoDaysAgo.getTimeInMillis()), settings.workoutSettings.dayIndex(saved.time));
    }

    /** Taps the day cell of the calendar's current month page that shows the given day. */
    static void tapDay(View calendar, Calendar day) {
        GridView grid = monthGrid(calendar, Calendar.getInstance().get(Calendar.MONTH));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Calendar cell = Calendar.getInstance();
            cell.setTime((java.util.Date) grid.getAdapter().getItem(i));
            if (cell.get(Calendar.YEAR) == day.get(Calendar.YEAR) && cell.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                idle();
                return;
            }
        }
        fail("no cell for " + day.getTime());
    }

    static GridView monthGrid(View v, int month) {
        // Only grids with more than 20 cells count as month pages. Cell 15 is taken as a day of
        // the page's own month, which tells adjacent month pages apart.
        if (v instanceof GridView && ((GridView) v).getAdapter() != null && ((GridView) v).getAdapter().getCount() > 20) {
            Calendar mid = Calendar.getInstance();
            mid.setTime((java.util.Date) ((GridView) v).getAdapter().getItem(15));
            if (mid.get(Calendar.MONTH) == month) return (GridView) v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView found = monthGrid(((ViewGroup) v).getChildAt(i), month);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void historyMarksWorkoutDaysAndATappedDayListsItsWorkoutsAndWeekScore() {
        // The walk is given today's time and saved through the store before the history opens, so
        // history reads one workout day from storage.
        WorkoutEntry walk = new WorkoutEntry("walking|30|11111|20,5,0,5,0,5,5,5", "workout_my_activities", "My activities", 0);
        walk.time = System.currentTimeMillis();
        AppSettings settings = stored();
        settings.workoutSettings.addFavoriteSorted(walk);
        settings.workoutSettings.saveStore(RuntimeEnvironment.getApplication());

        WakeupShow page = openWorkoutPage();
        page.getWindow().getDecorView().findViewById(R.id.history).performClick();
        idle();
        Intent intent = started(page, WorkoutHistory.class, 11).intent;
        WorkoutHistory history = Robolectric.buildActivity(WorkoutHistory.class, intent).setup().get();
        View root = history.getWindow().getDecorView();
        // Laid out at a fixed size so the calendar's month grids exist as views for tapDay to
        // search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        LinearLayout dayList = history.findViewById(R.id.workoutsLayout);

        Calendar other = Calendar.getInstance();
        // Yesterday, or the 2nd when today is the 1st, so the other day always sits on the current
        // month's page that tapDay searches.
        other.add(Calendar.DATE, other.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1);
        tapDay(history.findViewById(R.id.calendarView), other);
        assertEquals(0, dayList.getChildCount());

        tapDay(history.findViewById(R.id.calendarView), Calendar.getInstance());
        assertEquals(1, dayList.getChildCount());
        // The day row shows the name, " - " and the formatted 30-minute duration.
        assertEquals(walk.name + " - " + SettingsHelper.formatDuration(30), text(dayList.getChildAt(0), R.id.workoutText));
        com.github.mikephil.charting.charts.BarChart chart = history.findViewById(R.id.workoutWeekScoreChart);
        // the walk's first level (20) over the week, in hundreds
        assertEquals(0.2f, chart.getBarData().getDataSets().get(0).getEntryForIndex(0).getYVals()[0], 0.001f);
    }

    @Test
    public void courseOfTwentyEightDaysIsChosenFirstAndItsDoneStaysBehindPremium() {
        ActivityController<CategoryWorkouts> controller = openCategory("workout_28_days");
        CategoryWorkouts list = controller.get();
        View plan = row(list, 0);
        // The 28-day plan row shows a course length instead of minutes, has no favourite button,
        // and the cancel control is hidden until a course is chosen.
        assertEquals(list.getString(R.string.days_28), text(plan, R.id.workoutDuration));
        assertEquals(View.GONE, plan.findViewById(R.id.favoriteImage).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.cancelled).getVisibility());

        plan.findViewById(R.id.workoutText).performClick();
        idle();
        // Tapping the plan stores the chosen course category and reveals the cancel control.
        assertEquals("workout_28_beginners", stored().workoutSettings.workout28DaysCategory);
        assertEquals(View.VISIBLE, list.findViewById(R.id.cancelled).getVisibility());
        View day1 = null;
        // The loop has no bound; if no row is visible it ends in an exception once row() runs past
        // the last child.
        for (int i = 0; day1 == null; i++)
            if (row(list, i).getVisibility() == View.VISIBLE) day1 = row(list, i);
        assertEquals(String.format("%s 1.1", list.getString(R.string.workout)), text(day1, R.id.workoutName));

        WorkoutEntry entry = (WorkoutEntry) day1.getTag();
        startWorkout(list, day1);
        video(list);
        // Returning after the workout's full length is past the halfway point, so the finish
        // screen is started.
        comeBackAfter(controller, Duration.ofMinutes(entry.minutes));
        WorkoutFinished finished = Robolectric.buildActivity(WorkoutFinished.class,
                started(list, WorkoutFinished.class, 1).intent).setup().get();
        idle();
        finished.findViewById(R.id.done).performClick();
        idle();
        // unpaid: Done offers the full app and stores nothing
        assertEquals(finished.getString(R.string.get_full_app),
                Shadows.shadowOf(latestDialog()).getTitle().toString());
        // The screen stays open, and neither an entry nor a performed day is stored.
        assertFalse(finished.isFinishing());
        assertEquals(0, stored().workoutSettings.store.entries.size());
        assertEquals(0, stored().workoutSettings.workout28DaysCurrentDayPerformed);
    }
}
