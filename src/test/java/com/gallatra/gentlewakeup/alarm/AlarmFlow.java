/*
 * Drives the alarm screens under Robolectric the way a user would. settingsFromMainScreen starts
 * WakeupActivity from a launcher Intent and captures the settings Intent it starts. openAlarm
 * turns that Intent into an AlarmEasyActivity for one alarm, and setTime and remove tap through
 * that editor's dialogs. After acting, every step idles the main looper, so posted work, dialogs
 * and recorded starts exist before the next step reads them. The helpers share only the
 * Robolectric application and its shadows, so they must be called in order: settings first, then
 * the editor, then a time or a removal.
 */
package com.gallatra.gentlewakeup.alarm;

import app.TestDevice;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.SettingsState;
import app.settings.ButtonPreference;
import app.wakeup.WakeupActivity;
import base.AlarmSettingsHolder;

/** Shared steps of the alarm tests: the main screen, the settings it hands on, the alarm editor. */
public final class AlarmFlow {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private AlarmFlow() {
    }

    /** The system's sticky battery broadcast (charging, so settings open without waiting for an ad). */
    public static Application plugIn() {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.battery(true);
        return app;
    }

    /**
     * Looks up the shadow of the application's AlarmManager anew on each call, so the scheduled
     * list it returns reflects every schedule and cancel made since.
     */
    public static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** Starts the main screen as the launcher does and returns the settings Intent it builds. */
    public static Intent settingsFromMainScreen() {
        Application app = plugIn();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WakeupActivity.class);
        WakeupActivity main = Robolectric.buildActivity(WakeupActivity.class, launcher).setup().get();
        // Lets the main screen finish the work it posted during setup before openSettings runs.
        ShadowLooper.idleMainLooper();
        // Request code 0 and no extra data; Robolectric records the started Intent instead of
        // opening the settings screen, so it is read back below.
        main.openSettings(0, AppSettingsActivity.class, null);
        ShadowLooper.idleMainLooper();
        // Pops the most recently recorded start, which is null if openSettings started nothing.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** Opens the editor of alarm {@code index} with the settings the app carries between its screens. */
    public static AlarmEasyActivity openAlarm(Intent settings, int index) {
        Application app = RuntimeEnvironment.getApplication();
        SettingsState state = new SettingsState();
        // Reads the alarm list out of the settings Intent so the chosen entry can be handed to the
        // editor.
        state.loadFromIntent(settings, app);
        AlarmSettingsHolder holder = new AlarmSettingsHolder();
        // index must name an alarm present in the loaded settings.
        holder.alarm = state.alarmManagement.alarmSettings.get(index);
        holder.index = index;
        // The editor receives every extra of the settings Intent, plus the holder's alarm and
        // index, which saveToIntent writes on top.
        Intent edit = new Intent(app, AlarmEasyActivity.class).putExtras(settings);
        holder.saveToIntent(edit);
        AlarmEasyActivity editor = Robolectric.buildActivity(AlarmEasyActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Taps the wake-up time and confirms the time picker. */
    public static void setTime(AlarmEasyActivity editor, int hour, int minute) {
        PreferenceFragment fragment = editor.settingsFragment;
        // performClick needs the screen the preference sits on; the time picker it opens exists
        // only after the looper has run.
        fragment.findPreference("wakeupTime").performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes a 24-hour hour, so 7 and 15 mean 07:15; it must be set before OK so
        // that the confirmed time is the one the editor saves.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps "remove" at the end of the editor and confirms. */
    public static void remove(AlarmEasyActivity editor) {
        PreferenceScreen screen = editor.settingsFragment.getPreferenceScreen();
        // Clicks the inner Button of every ButtonPreference on the screen; a preference has no
        // view until getView builds one, here under a throwaway ListView parent.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            if (p instanceof ButtonPreference) {
                findButton(p.getView(null, new ListView(editor))).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // The confirmation is the newest alert dialog, and its positive button carries out the
        // removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first Button under v, v itself included, or null when
     * there is none.
     */
    static Button findButton(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
