/*
 * Drives the countdown screens under Robolectric the way a user would. Each step taps a preference
 * or button, takes the Intent the shadow activity recorded, builds the next activity from it, and
 * hands results back with receiveResult. Every helper idles the main looper so that posted work
 * has run before an assert. start() overwrites the shared startedWith field, so a test copies it
 * right after the start whose result it must return later. Stored outcomes are read through a
 * fresh AppSettings loaded from SettingsHelper's preferences, and CountdownRulesTest reuses these
 * helpers statically.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import app.TestDevice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.weatherproof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.countdown.Countdown;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.settings.SettingsHelper;

/**
 * The countdown screens as a user goes through them: hub → list → chooser (with its picker in the
 * morning show) → editor and back.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownJobsTest {

    /** Purchases made by a test's own call stay in the billing stand-in until cleared. */
    @org.junit.Before
    @org.junit.After
    public void forgetPurchases() {
        // Clearing both before and after each test keeps the purchase that
        // settingsAndAppearanceOfACountdown or chooserChangesTypeAndStyle adds from unlocking
        // features in a later test.
        com.android.billingclient.api.BillingClient.clearTestPurchases();
    }

    /**
     * Runs every task queued on the paused main looper. Clicks and dialog buttons post work there,
     * so each step idles before anything asserts on its effect.
     */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a preference row by its key and then idles. The assert carries the key as its
     * message, so a renamed or missing preference fails with that key named.
     */
    static void click(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        assertNotNull(key, pref);
        pref.performClick(fragment.getPreferenceScreen());
        idle();
    }

    /** The Intent that started the last activity built by start(). */
    static Intent startedWith;

    /**
     * Takes the next started intent from the shadow's queue, which consumes it, so it can be
     * claimed only once per start. The check compares the component's class name with the expected
     * class.
     */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Stores the intent before building, because receiveResult later needs this same intent to
     * match the result to its request. setup() creates, starts and resumes the activity.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        startedWith = intent;
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The hub as the morning show opens it for the countdowns feature, then its countdown row. */
    static CountdownListActivity openListFromHub() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(app);
        state.appSettings.load(SettingsHelper.getAppPreferences(app));
        // The hub is given the countdowns feature as its in-app info, as when the morning show
        // opens it for that feature.
        state.inAppInfo = state.appSettings.countdownsFeature;
        Intent hubIntent = new Intent(app, AppSettingsActivity.class);
        // saveToIntent comes after every field is set, so the hub is started with the complete
        // state.
        state.saveToIntent(hubIntent);
        AppSettingsActivity hub = start(AppSettingsActivity.class, hubIntent);
        click(hub.settingsFragment, "countdownSettings");
        // The countdownSettings row of the hub starts the list, which is built from that started
        // intent.
        return start(CountdownListActivity.class, next(hub, CountdownListActivity.class));
    }

    /** Add → chooser → the given type → the picker page in the morning show → first style. */
    static CountdownEasyActivity addThroughChooser(CountdownListActivity list, String typeKey) {
        // Each result is carried by hand. The show's result goes to the chooser, which finishes;
        // the chooser's result code and intent then go to the list, which starts the editor.
        list.findViewById(R.id.addListButton).performClick();
        Intent chooseIntent = next(list, CountdownChooseActivity.class);
        CountdownChooseActivity choose = start(CountdownChooseActivity.class, chooseIntent);
        click(choose.fragment, typeKey);
        Intent showIntent = next(choose, WakeupShow.class);
        // The show gets window focus as well as setup before its tiles are tapped.
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, showIntent).setup().windowFocusChanged(true).get();
        idle();
        tile(show, 0).performClick();
        // receiveResult looks up the request by the intent that was started, so the exact
        // showIntent object is passed back along with the show's result intent.
        Shadows.shadowOf(choose).receiveResult(showIntent, Activity.RESULT_OK, Shadows.shadowOf(show).getResultIntent());
        idle();
        // The chooser finishes as soon as it gets a style, so its result is ready for the list.
        assertTrue(choose.isFinishing());
        Shadows.shadowOf(list).receiveResult(chooseIntent, Shadows.shadowOf(choose).getResultCode(),
                Shadows.shadowOf(choose).getResultIntent());
        idle();
        return start(CountdownEasyActivity.class, next(list, CountdownEasyActivity.class));
    }

    /** A countdown tile on the morning show's countdown page. */
    static View tile(Activity show, int i) {
        // Returns child i of countdownListLayout, so index 0 is the first tile and 2 the third.
        android.view.ViewGroup tiles = show.findViewById(R.id.countdownListLayout);
        return tiles.getChildAt(i);
    }

    /** Back from an editor: its result goes to the list's fragment. */
    static void back(Activity editor, Activity caller, Intent startedWith) {
        // Whatever result the editor set while handling Back is read from its shadow and delivered
        // to the caller, matched by the intent that started the editor.
        editor.onBackPressed();
        idle();
        Shadows.shadowOf(caller).receiveResult(startedWith, Shadows.shadowOf(editor).getResultCode(),
                Shadows.shadowOf(editor).getResultIntent());
        idle();
    }

    static String rows(CountdownListActivity list) {
        // A RecyclerView has no child views until it is laid out, so it is measured and given a
        // 1000 by 2000 frame first. Only the rows that fit that frame are read.
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row's text is followed by '|', so two rows give "A|B|" and an empty list gives
            // "".
            s.append(((TextView) rv.getChildAt(i).findViewById(R.id.text)).getText()).append('|');
        }
        return s.toString();
    }

    /** Types a text into the editor's text row and picks a date in its date dialog. */
    static void enterTextAndDate(CountdownEasyActivity easy, String text, int year, int month, int day) {
        // The text row's dialog must be confirmed with its positive button for the typed text to
        // be kept.
        click(easy.fragment2, "countdownText");
        EditTextPreference textPref = (EditTextPreference) easy.fragment2.findPreference("countdownText");
        textPref.getEditText().setText(text);
        ((AlertDialog) textPref.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        click(easy.fragment2, "countdownDate");
        // The date row opens a DatePickerDialog, found as the latest dialog. Its month is
        // zero-based, like the Calendar constants the tests pass.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listAddSortRemove() {
        CountdownListActivity list = openListFromHub();
        // Dates are built from the current year, so the countdowns stay in the future whenever the
        // test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        CountdownEasyActivity easy = addThroughChooser(list, "year_countdown");
        // startedWith is copied at once, because the next start() call replaces it.
        Intent easyIntent = startedWith;
        enterTextAndDate(easy, "Holiday", year + 2, Calendar.JUNE, 1);
        back(easy, list, easyIntent);
        easy = addThroughChooser(list, "day_countdown");
        easyIntent = startedWith;
        enterTextAndDate(easy, "Party", year + 1, Calendar.JANUARY, 10);
        back(easy, list, easyIntent);
        // The rows keep the order in which they were added. Each reads as the text, " - ", the
        // formatted date and a space before '|'.
        assertEquals("Holiday - June 1, " + (year + 2) + " |Party - January 10, " + (year + 1) + " |", rows(list));

        list.findViewById(R.id.sortButton).performClick();
        idle();
        // After sorting, Party (next year) comes before Holiday (two years on), so the sort goes
        // by date with the earliest first.
        assertEquals("Party - January 10, " + (year + 1) + " |Holiday - June 1, " + (year + 2) + " |", rows(list));

        // move mode shows the remove handles; removing asks first
        list.findViewById(R.id.editListButton).performClick();
        idle();
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // rows() is called here only to lay the list out so that its child views exist.
        rows(list);
        // After the sort, child 1 is the Holiday row, whose remove handle is used.
        View remove = rv.getChildAt(1).findViewById(R.id.remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A raw ACTION_DOWN at (1,1) is dispatched to the handle, and the confirmation dialog that
        // follows is answered with its positive button.
        remove.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Party - January 10, " + (year + 1) + " |", rows(list));

        // The stored list is read after Back from the list, into a new AppSettings, so only what
        // was saved counts.
        list.onBackPressed();
        AppSettings stored = new AppSettings(list);
        stored.load(SettingsHelper.getAppPreferences(list));
        assertEquals(1, stored.proSettings.countdowns.size());
        assertEquals("Party", stored.proSettings.countdowns.get(0).text);
    }

    /** A countdown the user made earlier, stored as the app stores its settings. */
    static void storeCountdown(String text, String style, int year, int month, int day) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppSettings appSettings = new AppSettings(app);
        appSettings.load(SettingsHelper.getAppPreferences(app));
        // Appends to whatever countdowns are already stored, so two calls give a list of two in
        // call order. The repeatStart fields hold the date with a zero-based month.
        Countdown countdown = new Countdown("");
        countdown.text = text;
        countdown.setStyle(style);
        countdown.repeatStartYear = year;
        countdown.repeatStartMonth = month;
        countdown.repeatStartDay = day;
        appSettings.proSettings.countdowns.add(countdown);
        SettingsHelper.saveSettings(app, appSettings);
    }

    /** Taps the list's first row, which opens its editor. */
    static CountdownEasyActivity openFirstRow(CountdownListActivity list) {
        // rows() lays the list out so that child 0 exists to be clicked.
        rows(list);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        rv.getChildAt(0).performClick();
        idle();
        return start(CountdownEasyActivity.class, next(list, CountdownEasyActivity.class));
    }

    @Test
    public void editorSharesLinkAndImageAndDeletes() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        storeCountdown("Wedding", "countdown_beach_4_1", year + 1, Calendar.MAY, 20);
        CountdownListActivity list = openListFromHub();
        CountdownEasyActivity easy = openFirstRow(list);
        Intent easyIntent = startedWith;
        assertEquals("Wedding", easy.fragment2.findPreference("countdownText").getSummary().toString());

        click(easy.fragment2, "shareCountdownLink");
        Intent chooser = Shadows.shadowOf(easy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The link holds the text with its '=' percent-encoded, so "te=Wedding" appears as
        // "te%3DWedding".
        assertTrue(text, text.contains("te%3DWedding"));

        click(easy.fragment2, "shareCountdown");
        chooser = Shadows.shadowOf(easy).getNextStartedActivity();
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        // the remove button asks, then the list drops the countdown
        android.preference.PreferenceScreen screen = easy.fragment2.getPreferenceScreen();
        // The remove row is the last preference on the editor's screen. Its view is built against
        // a FrameLayout parent so that child 0, the Button, can be reached.
        Preference removeRow = screen.getPreference(screen.getPreferenceCount() - 1);
        android.view.ViewGroup row = (android.view.ViewGroup) removeRow.getView(null, new android.widget.FrameLayout(easy));
        android.widget.Button remove = (android.widget.Button) row.getChildAt(0);
        assertEquals(easy.getString(R.string.remove), remove.getText().toString());
        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the removal finishes the editor. Its result, handed to the list, drops the
        // row, so rows() returns "".
        assertTrue(easy.isFinishing());
        Shadows.shadowOf(list).receiveResult(easyIntent, Shadows.shadowOf(easy).getResultCode(), Shadows.shadowOf(easy).getResultIntent());
        idle();
        assertEquals("", rows(list));
        list.onBackPressed();
        AppSettings stored = new AppSettings(list);
        stored.load(SettingsHelper.getAppPreferences(list));
        assertEquals(0, stored.proSettings.countdowns.size());
    }

    /** Picks entries of a list preference's dialog as a user taps them (single choice closes it). */
    static void pickInDialog(PreferenceFragment fragment, String key, int... positions) {
        // Clicks each given position in the dialog's list. A single-choice list closes on the
        // first click; a multi-choice list stays open and is confirmed with OK. So positions 1, 4
        // and 5 toggle three entries before OK is pressed.
        click(fragment, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int position : positions) {
            dialog.getListView().performItemClick(null, position, position);
        }
        if (dialog.isShowing()) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    @Test
    public void settingsAndAppearanceOfACountdown() {
        // With this purchase the repeat row opens its list. Without it, CountdownRulesTest shows
        // that an offer appears instead.
        com.android.billingclient.api.BillingClient.addTestPurchase("inapp", "gentlewakeup.countdowns");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        storeCountdown("Exam", "countdown_beach_1_1", year + 1, Calendar.JULY, 4);
        CountdownListActivity list = openListFromHub();
        CountdownEasyActivity easy = openFirstRow(list);
        Intent easyIntent = startedWith;

        click(easy.fragment2, "settings");
        CountdownSettingsActivity settings = start(CountdownSettingsActivity.class, next(easy, CountdownSettingsActivity.class));
        Intent settingsIntent = startedWith;
        PreferenceFragment sf = settings.fragment3;

        click(sf, "countdownTime");
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // 18:30 is shown in 24-hour form in the summary.
        assertEquals("18:30", sf.findPreference("countdownTime").getSummary().toString());

        pickInDialog(sf, "countdownRepeat", 1);                  // yearly
        pickInDialog(sf, "countdownAnniversaries", 1);           // monthly
        pickInDialog(sf, "countdownVisible", 4);                 // last week

        // the style is picked on a page of the morning show
        click(sf, "countdownStyle");
        Intent showIntent = next(settings, WakeupShow.class);
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, showIntent).setup().windowFocusChanged(true).get();
        idle();
        // Tile 2, the third one, is the style that is later stored as countdown_beach_4_1, with
        // the summary "Beach, all units".
        tile(show, 2).performClick();
        Shadows.shadowOf(settings).receiveResult(showIntent, Activity.RESULT_OK, Shadows.shadowOf(show).getResultIntent());
        idle();
        assertEquals("Beach, all units", sf.findPreference("countdownStyle").getSummary().toString());
        assertEquals("Yearly", sf.findPreference("countdownRepeat").getSummary().toString());

        click(sf, "appearance");
        CountdownAppearanceActivity appearance = start(CountdownAppearanceActivity.class, next(settings, CountdownAppearanceActivity.class));
        Intent appearanceIntent = startedWith;
        PreferenceFragment af = appearance.appearanceFragment;
        pickInDialog(af, "countdownMultiUnit", 1, 4, 5);     // months, hours and minutes off
        assertEquals(null, af.findPreference("countdownSingleUnit"));  // the large style shows every unit
        // Each key gets one click. The stored values below record the outcome: showZeros and
        // arrowDown true, showDate and forward false.
        for (String key : new String[] {"countdownShowZeros", "countdownShowDate", "countdownArrowDown", "countdownForward"}) {
            click(af, key);
        }
        assertFalse(af.findPreference("countdownArrowUp").isEnabled());   // only when counting forward

        // Back goes from the innermost screen outward. Each result is handed to its own parent
        // with the intent saved at that screen's start, so the edits made on every level reach the
        // list.
        back(appearance, settings, appearanceIntent);
        back(settings, easy, settingsIntent);
        back(easy, list, easyIntent);
        // the visible periods leave it out of today's show
        assertEquals("Exam - July 4, " + (year + 1) + " 18:30 (" + list.getString(R.string.inactive) + ")|", rows(list));
        list.onBackPressed();

        AppSettings stored = new AppSettings(list);
        stored.load(SettingsHelper.getAppPreferences(list));
        Countdown c = stored.proSettings.countdowns.get(0);
        // The style picked on the show page replaced the stored countdown_beach_1_1.
        assertEquals("countdown_beach_4_1", c.style);
        assertEquals(18, c.wakeUpHour);
        assertEquals(30, c.wakeUpMinute);
        assertEquals("yearly", c.repeat);
        // Anniversaries and visibility are both stored as repeat flags: pick 1 became MONTHLY and
        // pick 4 became LAST_WEEK, while WEEKLY stays unset.
        assertTrue(c.hasRepeatFlag(Countdown.MONTHLY));
        assertTrue(c.hasRepeatFlag(Countdown.LAST_WEEK));
        assertFalse(c.hasRepeatFlag(Countdown.WEEKLY));
        // Unit picks 1, 4 and 5 cleared months, hours and minutes, which leaves years, weeks and
        // days set.
        assertTrue(c.hasUnitFlag(Countdown.YEARS) && c.hasUnitFlag(Countdown.WEEKS) && c.hasUnitFlag(Countdown.DAYS));
        assertFalse(c.hasUnitFlag(Countdown.MONTHS) || c.hasUnitFlag(Countdown.HOURS) || c.hasUnitFlag(Countdown.MINUTES));
        assertTrue(c.showZeros);
        assertFalse(c.showDate);
        assertTrue(c.arrowDown);
        assertFalse(c.forward);
    }

    @Test
    public void chooserChangesTypeAndStyle() {
        // the single-unit types belong to the countdowns purchase
        com.android.billingclient.api.BillingClient.addTestPurchase("inapp", "gentlewakeup.countdowns");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        storeCountdown("Concert", "countdown_beach_4_1", year + 1, Calendar.MARCH, 3);
        CountdownListActivity list = openListFromHub();
        CountdownEasyActivity easy = openFirstRow(list);

        // "Countdown type" opens the chooser; "hours only" and the small style on the picker page
        click(easy.fragment2, "change");
        Intent chooseIntent = next(easy, CountdownChooseActivity.class);
        CountdownChooseActivity choose = start(CountdownChooseActivity.class, chooseIntent);
        // The chooser row sets the type here, and tile 0 on the show page sets the style.
        click(choose.fragment, "countdown_hours_only");
        Intent showIntent = next(choose, WakeupShow.class);
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, showIntent).setup().windowFocusChanged(true).get();
        idle();
        tile(show, 0).performClick();
        Shadows.shadowOf(choose).receiveResult(showIntent, Activity.RESULT_OK, Shadows.shadowOf(show).getResultIntent());
        idle();
        Shadows.shadowOf(easy).receiveResult(chooseIntent, Shadows.shadowOf(choose).getResultCode(),
                Shadows.shadowOf(choose).getResultIntent());
        idle();

        Countdown edited = easy.fragment2.settings.countdown;
        assertEquals("Concert", edited.text);
        assertEquals("countdown_beach_1_1", edited.style);
        assertEquals("hours", edited.singleUnit);
        // A single-unit type leaves only its own unit bit set, so multiUnitFlags equals 1 <<
        // HOURS.
        assertEquals(1 << Countdown.HOURS, edited.multiUnitFlags);
        assertEquals("countdown_hours_only", edited.iconFile);
        // the editor saves at once under the list position it edits
        Countdown stored = new Countdown("");
        // The list position is the key suffix: position 0 is stored under "countdownListIndex0".
        stored.loadFromPreferences(SettingsHelper.getAppPreferences(easy), "countdownListIndex0");
        assertEquals("countdown_beach_1_1", stored.style);
        assertEquals("hours", stored.singleUnit);
    }

    /** The main screen on a charging phone (the main screen reads the sticky battery broadcast). */
    static app.wakeup.WakeupActivity mainScreen() {
        // mode is a static field, so it is reset to IDLE before each build. The battery is set to
        // charging before the activity is built.
        app.wakeup.WakeupActivity.mode = app.wakeup.WakeupActivity.Mode.IDLE;
        TestDevice.battery(true);
        app.wakeup.WakeupActivity main = Robolectric.buildActivity(app.wakeup.WakeupActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void countdownPagesShowAndOpenTheirEditor() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 10);
        // Ten days from today, taken from a Calendar so that the month and year roll over
        // correctly near the end of either.
        storeCountdown("Trip", "countdown_beach_4_1", soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        app.wakeup.WakeupActivity main = mainScreen();
        main.findViewById(R.id.countdowns).performClick();
        idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        // A tip dialog may come up first. It is answered only if it is showing, so the test passes
        // either way.
        if (tip instanceof AlertDialog && tip.isShowing()) {
            ((AlertDialog) tip).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent showIntent = next(main, WakeupShow.class);
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, showIntent).setup().windowFocusChanged(true).get();
        idle();
        // The page is the view three levels above the tile layout, and its title sits there.
        View page = (View) show.findViewById(R.id.countdownListLayout).getParent().getParent().getParent();
        assertEquals(show.getString(R.string.your_countdowns), ((TextView) page.findViewById(R.id.titleText)).getText().toString());
        View tile = tile(show, 0);
        android.widget.ImageView image = tile.findViewById(R.id.countdownImageFit);
        assertNotNull(image.getDrawable());
        tile.performClick();
        idle();
        Intent easyIntent = next(show, CountdownEasyActivity.class);
        CountdownEasyActivity easy = start(CountdownEasyActivity.class, easyIntent);
        assertEquals("Trip", easy.fragment2.findPreference("countdownText").getSummary().toString());
    }

    @Test
    public void sharedLinkOpensAsANewCountdown() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        storeCountdown("Birthday", "countdown_beach_2_1", year + 1, Calendar.AUGUST, 15);
        CountdownListActivity list = openListFromHub();
        CountdownEasyActivity easy = openFirstRow(list);
        click(easy.fragment2, "shareCountdownLink");
        Intent share = Shadows.shadowOf(easy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The first https URL in the shared text is taken as the link; \S+ stops at the first
        // whitespace.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("https://\\S+").matcher(text);
        assertTrue(text, m.find());

        // a friend's phone: the link opens the app, which adds the countdown
        android.content.SharedPreferences prefs = SettingsHelper.getAppPreferences(easy);
        // Clearing the app preferences, with a synchronous commit, leaves no countdown stored. The
        // single countdown found afterwards must therefore come from the link.
        prefs.edit().clear().commit();
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(m.group()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The link must resolve to a browsable VIEW handler, and the assert requires that handler
        // to be WakeupActivity.
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no screen opens the link", target);
        assertEquals(app.wakeup.WakeupActivity.class.getName(), target.activityInfo.name);
        app.wakeup.WakeupActivity.mode = app.wakeup.WakeupActivity.Mode.IDLE;
        // Building the main screen with the VIEW intent imports the countdown and saves it to the
        // preferences read below.
        Robolectric.buildActivity(app.wakeup.WakeupActivity.class, view).setup().get();
        idle();
        AppSettings stored = new AppSettings(easy);
        stored.load(prefs);
        assertEquals(1, stored.proSettings.countdowns.size());
        Countdown got = stored.proSettings.countdowns.get(0);
        assertEquals("Birthday", got.text);
        assertEquals("countdown_beach_2_1", got.style);
        // The year, the zero-based month and the day survive the round trip through the link.
        assertEquals(year + 1, got.repeatStartYear);
        assertEquals(Calendar.AUGUST, got.repeatStartMonth);
        assertEquals(15, got.repeatStartDay);
    }
}
