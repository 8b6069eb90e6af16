/*
 * Drives the whole wake-up path in Robolectric. An alarm is stored through the settings helper,
 * taken from AlarmManager's shadow once its wall-clock time has passed, and fired by hand so that
 * it opens the main screen in wakeup mode. Stopping it from the slider starts the morning show,
 * whose pager is then checked for its pages, dots, greeting and self-advancing. The shared
 * WeatherShowSupport field supplies the application, preferences, local server and idling helpers.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;

import androidx.viewpager.widget.ViewPager;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.settings.SettingsHelper;
import app.wakeup.AlarmState;
import app.wakeup.WakeupActivity;
import base.AlarmSettingsHolder;
import talvobex.WeatherShowSupport;

@RunWith(RobolectricTestRunner.class)
public class WakeupShowTest {
    /**
     * One support instance per test. Only tests that need weather data start its server, but
     * tearDown stops it either way.
     */
    final WeatherShowSupport s = new WeatherShowSupport();

    @After
    public void tearDown() {
        s.stopServer();
        // mode is a static field, so it is put back to IDLE here and the next test does not start
        // in wakeup mode.
        WakeupActivity.mode = WakeupActivity.Mode.IDLE;
    }

    /** Stores alarm 0 at the next whole minute with a morning show of greeting and weather, 4 s a page, advancing by itself. */
    long storeAlarmWithShow() {
        Context c = s.app;
        // A fresh settings state is built from the stored preferences and the default alarm list,
        // and then alarm 0 is overridden below.
        SettingsState state = new SettingsState();
        state.appSettings = new AppSettings(c);
        state.appSettings.load(s.prefs);
        state.fullscreenSettings = new AlarmState();
        state.alarmManagement = new AlarmManagement();
        state.alarmManagement.resetToDefault(c);
        AlarmSettingsHolder holder = new AlarmSettingsHolder();
        holder.alarm = state.alarmManagement.alarmSettings.get(0);
        holder.index = 0;
        // Rounds now plus 2 s down to a whole minute and adds one minute, so the alarm is 2 to 62
        // s ahead. For example, 10:00:58.5 becomes 10:01:00.5, is floored to 10:01:00 and gives
        // 10:02:00.
        long at = (System.currentTimeMillis() + 2000) / 60_000L * 60_000L + 60_000L;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(at);
        WakeupAlarm a = holder.alarm;
        a.wakeUpHour = cal.get(Calendar.HOUR_OF_DAY);
        a.wakeUpMinute = cal.get(Calendar.MINUTE);
        a.alarmActive = true;
        a.lightStartMinutes = 0; // light and sound start at the alarm time itself
        a.lightRampDurationMinutes = 1;
        a.soundStartMinutes = 0;
        a.soundRampDurationMinutes = 1;
        a.showGoodMorning = true;
        a.weatherAnimation = true;
        a.showCountdowns = false;
        a.showWorkout = false;
        a.autoSlide = true;
        // The 4 s page time is what the looper steps at the end of the test rely on.
        a.weatherPresentDuration = 4;
        // Stores the edited alarm; the test then expects AlarmManager's next alarm at exactly the
        // computed time.
        SettingsHelper.updateAlarmSettings(c, state, holder);
        return at;
    }

    @Test
    public void showOpensAfterTheAlarmWithItsPagesAndAdvancesByItself() throws Exception {
        s.startServer();
        s.placeDeviceAt(48.86, 2.35);
        // Placing the device and enabling live updates makes the show fetch weather for that
        // position, which the later served > 0 check confirms.
        s.prefs.edit().putBoolean("weatherLocationLiveUpdate", true).commit();
        s.startMainScreen();
        long at = storeAlarmWithShow();

        // the alarm goes off: AlarmManager fires the app's PendingIntent, which opens the main screen
        Thread.sleep(Math.max(0, at - System.currentTimeMillis()) + 100);
        // Robolectric keeps scheduled alarms in ShadowAlarmManager instead of firing them. The
        // next one is fetched, its trigger time is checked against the computed value, and its
        // PendingIntent is sent by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(at, next.triggerAtTime);
        next.operation.send();
        WeatherShowSupport.idle();
        // The PendingIntent's start is recorded on the application, and the recorded Intent is
        // built into a real WakeupActivity.
        Intent ringing = shadowOf(s.app).getNextStartedActivity();
        WakeupActivity main = Robolectric.buildActivity(WakeupActivity.class, ringing).setup().get();
        WeatherShowSupport.idle();
        assertEquals(WakeupActivity.Mode.WAKEUP, WakeupActivity.mode);

        // the user stops it with the slider: the morning show opens
        main.deactivateAlarmFromSlider();
        WeatherShowSupport.idle();
        // The show's pager gets its adapter only once its content is loaded, so the test waits for
        // it before reading pages.
        final WakeupShow show = s.openStarted(main, WakeupShow.class).get();
        final ViewPager pager = show.findViewById(R.id.viewPager);
        WeatherShowSupport.waitFor(() -> pager.getAdapter() != null);
        assertTrue(s.server.served > 0);

        // first the greeting, then the weather pages, one dot each
        int pages = pager.getAdapter().getCount();
        // The greeting plus at least two weather pages.
        assertTrue("pages: " + pages, pages > 2);
        // One dot per page in dotsLayout.
        assertEquals(pages, ((LinearLayout) show.findViewById(R.id.dotsLayout)).getChildCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(WeatherShowSupport.texts(pager).get(0).startsWith(show.getString(R.string.good_morning)));

        // it turns the pages by itself, 4 s each
        ShadowLooper.idleMainLooper(4500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // 4.5 s of looper time covers one 4 s period, so the pager stands on page 1, a weather
        // page that shows the feels-like label.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(WeatherShowSupport.texts(pager).contains(show.getString(R.string.feels_like)));
        // After a further 8 s of looper time, the pager is expected on page 2.
        ShadowLooper.idleMainLooper(8000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, pager.getCurrentItem());
    }
}
