/*
 * Drives the alarm playlist editor and the radio picker under Robolectric, against a local radio
 * server started for each test. The server's base URL is written to the app's preferences, so that
 * the picker loads stations from it. Each test buys the alarm feature, opens the alarm preset
 * chooser for the first alarm, taps the custom playlist row and opens the editor from the intent
 * the chooser started. Results travel back by hand with receiveResult: picker to editor, then
 * editor to chooser. The saved playlist, read back by name, and the chooser's result intent are
 * then checked.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.TestDevice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.view.MotionEvent;
import android.view.View;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;

import app.audio.ExternSound;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.settings.SettingsHelper;
import app.wakeup.AlarmState;
import base.AlarmSettingsHolder;
import radioserver.RadioStandInServer;

/** Playlists and internet radio: the alarm's custom playlist editor and the radio picker it opens. */
@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is made in setUp and stopped in tearDown, so each test gets its own.
     */
    RadioStandInServer radio;

    @Before
    public void setUp() throws Exception {
        // Runs with the phone not charging.
        TestDevice.battery(false);
        radio = new RadioStandInServer(0, Paths.get(RadioStandInServer.DEFAULT_STATIONS));
        radio.start();
        // commit writes synchronously, so the URL is stored before any picker reads it.
        SettingsHelper.getAppPreferences(app).edit()
                .putString(SelectRadioActivity.RadioListFragment.SERVER_URL, radio.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The alarm preset chooser, opened for the first stored alarm as the hub opens it (request 4). */
    AlarmChooseActivity openChooser() {
        // Builds the same state the hub passes on: settings loaded from preferences, the alarm
        // feature as the in-app info, a fresh AlarmState, and alarm management set to defaults
        // before the stored alarms are loaded.
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(app);
        state.appSettings.load(SettingsHelper.getAppPreferences(app));
        state.inAppInfo = state.appSettings.alarmFeature;
        state.fullscreenSettings = new AlarmState();
        state.alarmManagement = new AlarmManagement();
        state.alarmManagement.resetToDefault(app);
        state.alarmManagement.load(SettingsHelper.getAppPreferences(app), app);
        // The holder carries the first alarm and its index 0. The chooser's result returns it in
        // the same holder form, which the second test reads back.
        AlarmSettingsHolder holder = new AlarmSettingsHolder();
        holder.alarm = state.alarmManagement.alarmSettings.get(0);
        holder.index = 0;
        Intent intent = new Intent(app, AlarmChooseActivity.class);
        // The state and the holder both write into one intent, so the chooser finds everything it
        // needs there.
        state.saveToIntent(intent);
        holder.saveToIntent(intent);
        AlarmChooseActivity chooser = Robolectric.buildActivity(AlarmChooseActivity.class, intent).setup().get();
        idle();
        return chooser;
    }

    /**
     * Each call consumes one started activity. Two calls in a row therefore check two different
     * starts, and a call fails when nothing further was started.
     */
    static ShadowActivity.IntentForResult started(Activity from, Class<?> cls) {
        ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /**
     * The preference fragment is the one placed at android.R.id.content. A key it does not contain
     * gives a null row, and the click then throws.
     */
    static void tapRow(Activity screen, String key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        Preference row = fragment.findPreference(key);
        row.performClick(fragment.getPreferenceScreen());
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the dialog row whose text starts with label. */
    static void pick(String label) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                Shadows.shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no row " + label);
    }

    /** The station list loads in the background; waits until it is shown. */
    static void waitForList(SelectRadioActivity screen) throws InterruptedException {
        for (int i = 0; i < 200 && screen.state.loadingHelper != null; i++) {
            idle();
            if (!dialog().isShowing() || !(dialog() instanceof android.app.ProgressDialog)) break;
            Thread.sleep(50);
        }
        idle();
    }

    static void back(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
        // Back press lets the child set its result. That code and intent are then delivered to the
        // parent against the intent that started the child.
        child.onBackPressed();
        idle();
        Shadows.shadowOf(parent).receiveResult(started.intent, Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        idle();
    }

    /** Buys the product with the billing stand-in's test purchase and opens the hub, whose billing check unlocks it. */
    void buyAtHub(String productId) {
        com.android.billingclient.api.BillingClient.addTestPurchase("inapp", productId);
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(app);
        state.appSettings.load(SettingsHelper.getAppPreferences(app));
        Intent intent = new Intent(app, AppSettingsActivity.class);
        state.saveToIntent(intent);
        // Built only for its side effect of checking purchases; the activity itself is not kept.
        Robolectric.buildActivity(AppSettingsActivity.class, intent).setup();
        idle();
    }

    @Test
    public void radioStationFoundByNameAndFilterPreviewedAndPickedBecomesTheAlarmPlaylistSound() throws Exception {
        // The product id comes from a freshly constructed AppSettings, so it does not depend on
        // stored preferences.
        buyAtHub(new AppSettings(app).alarmFeature.featureId); // the custom playlist preset is premium
        AlarmChooseActivity chooser = openChooser();
        tapRow(chooser, "wakeup_playlist_custom_sounds");
        ShadowActivity.IntentForResult editorStart = started(chooser, PlayListActivity.class);
        PlayListActivity editor = Robolectric.buildActivity(PlayListActivity.class, editorStart.intent).setup().get();
        idle();

        editor.findViewById(R.id.addListButton).performClick();
        idle();
        pick("Radio");
        ShadowActivity.IntentForResult radioStart = started(editor, SelectRadioActivity.class);
        SelectRadioActivity picker = Robolectric.buildActivity(SelectRadioActivity.class, radioStart.intent).setup().get();
        waitForList(picker);
        // The server's default list holds six stations, with the most voted first.
        assertEquals(6, picker.state.getItems().size()); // most voted first
        // The regex removes everything from the first " (" onward, leaving only the station name.
        assertEquals("Morning Jazz FM", picker.state.getItemLabel(0).replaceAll(" \\(.*", ""));

        // search by name
        picker.findViewById(R.id.extraButton).performClick();
        idle();
        // Entry 2 of radioRequestEntries opens the name search. Its dialog's view is the text
        // field filled below.
        pick(app.getResources().getStringArray(R.array.radioRequestEntries)[2]);
        EditText input = (EditText) Shadows.shadowOf(dialog()).getView();
        input.setText("jazz");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(picker);
        // The search for "jazz" narrows the list to two stations.
        assertEquals(2, picker.state.getItems().size());

        // filter by country
        picker.findViewById(R.id.extraButton2).performClick();
        idle();
        // Entry 4 of radioFilter2Entries leads to a second list where the country is picked by its
        // label.
        pick(app.getResources().getStringArray(R.array.radioFilter2Entries)[4]);
        pick("Spain");
        assertEquals(1, picker.state.getItems().size());
        assertTrue(picker.state.getItemLabel(0).startsWith("Radio Onda Jazz"));

        // tap the station: it previews; then use the selection
        RecyclerView rows = picker.findViewById(R.id.recycler_view);
        // The RecyclerView has not been laid out in the test, so it is measured and laid out at
        // 1080 by 1920 to create the view holders that findViewHolderForAdapterPosition needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The select button is enabled only once a station has been tapped.
        assertTrue(picker.findViewById(R.id.selectButton).isEnabled());
        picker.findViewById(R.id.selectButton).performClick();
        idle();
        // Nothing delivers results between test-built activities on its own, so the picker's
        // result is handed to the editor here.
        Shadows.shadowOf(editor).receiveResult(radioStart.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        idle();
        // The picked station is appended at the end of the playlist as an ExternSound.
        ExternSound added = (ExternSound) editor.state.playList.sounds.get(editor.state.playList.sounds.size() - 1);
        // The stream URI is the server's base URL followed by the station's stream path, which
        // shows the picker used the local server.
        assertEquals(radio.baseUrl() + "stream/onda-jazz", added.getUri().toString());

        back(chooser, editorStart, editor);
        // A Playlist built with this name reads the stored list back, so the check covers what was
        // saved when the editor closed.
        Playlist saved = new Playlist("playlist11", "", app);
        assertEquals(added.getUri(), saved.sounds.get(saved.sounds.size() - 1).getUri());
    }

    /** Drags a row by its handle through the list as a finger would: down, a first move that starts the drag, the move by dy, up. */
    static void drag(RecyclerView rows, View handle, int dy) {
        // The handle's top is relative to its row, so the row's top is added to give a y inside
        // the RecyclerView. x and y aim at the handle's center.
        int x = handle.getLeft() + handle.getWidth() / 2, y = ((View) handle.getParent()).getTop() + handle.getTop() + handle.getHeight() / 2;
        long t = android.os.SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move stays at the touch point, and the drag starts there. Only the second move
        // shifts the row by dy.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    static void relayout(RecyclerView rows) {
        // Exact measure specs fix the list at 1080 by 1920. The call is repeated after a drag
        // because the rows have moved.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
    }

    static List<String> names(Playlist list) {
        List<String> names = new ArrayList<>();
        // Collects display names in playlist order, so comparisons also check order.
        for (Sound s : list.sounds) names.add(s.getDisplayName());
        return names;
    }

    @Test
    public void playlistBuiltByCategoryStreamLinkReorderAndRemoveBecomesTheAlarmSound() throws Exception {
        buyAtHub(new AppSettings(app).alarmFeature.featureId); // the custom playlist preset is premium
        AlarmChooseActivity chooser = openChooser();
        tapRow(chooser, "wakeup_playlist_custom_sounds");
        ShadowActivity.IntentForResult editorStart = started(chooser, PlayListActivity.class);
        PlayListActivity editor = Robolectric.buildActivity(PlayListActivity.class, editorStart.intent).setup().get();
        idle();
        // The editor opens with the playlist already holding Waves and Birds.
        assertEquals(Arrays.asList("Waves", "Birds"), names(editor.state.playList));

        // nature sounds for waking up: only the free one is offered, the premium ones stay locked
        editor.findViewById(R.id.addListButton).performClick();
        idle();
        pick("Nature sounds for waking up");
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < dialog().getListView().getAdapter().getCount(); i++)
            offered.add(dialog().getListView().getAdapter().getItem(i).toString());
        assertTrue(offered.contains("Birds"));
        // The offered labels are used as the failure message, so a failing run shows what was
        // listed.
        assertFalse(offered.toString(), offered.toString().contains("Blackbird"));
        // The negative button closes the dialog without adding a sound.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // home sounds: check the fan, OK adds it
        editor.findViewById(R.id.addListButton).performClick();
        idle();
        pick("Home sounds");
        // OK is disabled while nothing is checked; checking Fan enables it.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        pick("Fan");
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // a stream link of one's own, entered in the radio picker
        editor.findViewById(R.id.addListButton).performClick();
        idle();
        pick("Radio");
        ShadowActivity.IntentForResult radioStart = started(editor, SelectRadioActivity.class);
        SelectRadioActivity picker = Robolectric.buildActivity(SelectRadioActivity.class, radioStart.intent).setup().get();
        waitForList(picker);
        picker.findViewById(R.id.addListButton).performClick();
        idle();
        // The link points at the local server, so the editor stores a URI the test can compare
        // exactly.
        String link = radio.baseUrl() + "stream/my-own";
        ((EditText) Shadows.shadowOf(dialog()).getView()).setText(link);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        picker.findViewById(R.id.selectButton).performClick();
        idle();
        Shadows.shadowOf(editor).receiveResult(radioStart.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        idle();
        // Adding a sound never reorders the list. The new entries appear after Waves and Birds,
        // and the link lands at index 3.
        assertEquals(Arrays.asList("Waves", "Birds", "Fan"), names(editor.state.playList).subList(0, 3));
        assertEquals(link, editor.state.playList.sounds.get(3).getUri().toString());

        // move mode: drag the fan up over the birds, then remove the waves
        editor.findViewById(R.id.editListButton).performClick();
        idle();
        RecyclerView rows = editor.findViewById(R.id.recycler_view);
        relayout(rows);
        // Moves Fan's handle (position 2) up by one row height plus 5 pixels. With row height h,
        // the shift of -(h+5) carries Fan just past Birds, which gives Waves, Fan, Birds.
        drag(rows, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.move), -rows.getChildAt(0).getHeight() - 5);
        assertEquals(Arrays.asList("Waves", "Fan", "Birds"), names(editor.state.playList).subList(0, 3));
        relayout(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Fan", "Birds"), names(editor.state.playList).subList(0, 2));
        // After Waves is removed, three sounds remain: Fan, Birds and the link.
        assertEquals(3, editor.state.playList.sounds.size());

        // back: the playlist is stored and becomes the alarm's sound; ringing plays its first entry (the fan)
        back(chooser, editorStart, editor);
        Playlist saved = new Playlist("playlist11", "", app);
        assertEquals(Arrays.asList("Fan", "Birds"), names(saved).subList(0, 2));
        assertEquals(link, saved.sounds.get(2).getUri().toString());
        // Closing the editor also makes the chooser finish, with the alarm in its result.
        assertTrue(chooser.isFinishing()); // the chooser hands the alarm back to the alarm editor
        AlarmSettingsHolder picked = new AlarmSettingsHolder();
        picked.loadFromIntent(Shadows.shadowOf(chooser).getResultIntent());
        SoundDescriptor sound = picked.alarm.soundSettings[0];
        // The alarm's first sound descriptor now points at the playlist by name, not at a single
        // sound.
        assertEquals(SoundDescriptor.ProviderType.PLAYLIST, sound.providerType);
        assertEquals("playlist11", sound.soundName);
        Playlist ringing = (Playlist) sound.createSound(app);
        // The playlist's resource is the raw resource named "fan", looked up by name, because Fan
        // is now first in the list.
        assertEquals(app.getResources().getIdentifier("fan", "raw", app.getPackageName()), ringing.getResourceId(app));
    }
}
