/*
 * Tests how AppSettings decides if a paid feature is usable and how its settings survive a save
 * and load through the app preferences. Trials are set with SettingsHelper.setUnlockedUntil,
 * purchases are written through setFeatureUnlocked and committed, and the checks always take the
 * preferences explicitly. The round-trip test compares the whole toString of saved and loaded
 * settings, leaving out the current-time part.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.settings.SettingsHelper;
import location.ErrorInfo;

/**
 * The premium check and the general settings as kept in the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * 24 × 60 × 60 × 1000 milliseconds, used to bound a trial's end.
     */
    private static final long DAY = 86400000L;
    private Context context;
    private SharedPreferences prefs;
    private AppSettings settings;

    /**
     * Each test uses the preferences SettingsHelper returns and a new AppSettings over the same
     * context.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = SettingsHelper.getAppPreferences(context);
        settings = new AppSettings(context);
    }

    /**
     * Writes the purchase through AppSettings' own editor path and commits, so the checks that
     * follow read the stored flag.
     */
    private void unlock(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        settings.setFeatureUnlocked(id, editor, true);
        editor.commit();
    }

    @Test
    public void featureIsLockedUntilATrialRunsAndLockedAgainWhenItEnds() {
        String weather = settings.weatherFeature.featureId;
        assertFalse(settings.isAvailable(weather, prefs));

        // A 7-day trial makes the feature available and in test while isUnlocked stays false,
        // keeping trial and purchase apart.
        SettingsHelper.setUnlockedUntil(weather, 7, context, settings);
        assertTrue(settings.isTestActive(weather, prefs));
        assertTrue(settings.isAvailable(weather, prefs));
        assertFalse(settings.isUnlocked(weather, prefs));
        // the trial is per feature
        assertFalse(settings.isAvailable(settings.countdownsFeature.featureId, prefs));
        // a discounted product id shares its feature's trial
        assertTrue(settings.isAvailable(settings.withDiscountSuffix(weather), prefs));

        // -1 days puts the end in the past, which both checks treat as over.
        SettingsHelper.setUnlockedUntil(weather, -1, context, settings);
        assertFalse(settings.isTestActive(weather, prefs));
        assertFalse(settings.isAvailable(weather, prefs));
    }

    @Test
    public void trialEndIsCappedAtThirtyOneDays() {
        String nap = settings.powerNapFeature.featureId;
        // 400 days are asked for; the end lands in (now + 30 days, now + 31 days]. now is read
        // after the call, so the upper bound holds even if time passes between them.
        SettingsHelper.setUnlockedUntil(nap, 400, context, settings);
        long end = settings.getTestEndDate(nap, prefs);
        long now = System.currentTimeMillis();
        assertTrue(end <= now + 31 * DAY);
        assertTrue(end > now + 30 * DAY);
        assertTrue(settings.isAvailable(nap, prefs));
    }

    @Test
    public void bundleUnlocksItsOwnFeaturesAndSubscriptionUnlocksAll() {
        // The night bundle covers night mode and soft light but not the alarm; the subscription
        // later covers the alarm and themes too.
        unlock(settings.nightBundle.featureId);
        assertTrue(settings.isAvailable(settings.nightModeFeature.featureId, prefs));
        assertTrue(settings.isAvailable(settings.softLightFeature.featureId, prefs));
        assertFalse(settings.isAvailable(settings.alarmFeature.featureId, prefs));
        // an unlocked feature is not also reported as in trial
        SettingsHelper.setUnlockedUntil(settings.nightModeFeature.featureId, 7, context, settings);
        assertFalse(settings.isTestActive(settings.nightModeFeature.featureId, prefs));

        unlock(settings.subscriptionOnlyFeature.featureId);
        assertTrue(settings.isAvailable(settings.alarmFeature.featureId, prefs));
        assertTrue(settings.isAvailable(settings.themesFeature.featureId, prefs));
    }

    @Test
    public void legacyUnlockFlagCoversOnlyTheOriginalSixFeatures() {
        // The old single "unlocked" flag is written directly; sleep timer and weather count as
        // unlocked, countdowns and no-ads do not.
        prefs.edit().putBoolean("unlocked", true).commit();
        assertTrue(settings.isAvailable(settings.sleepTimerFeature.featureId, prefs));
        assertTrue(settings.isAvailable(settings.weatherFeature.featureId, prefs));
        assertFalse(settings.isAvailable(settings.countdownsFeature.featureId, prefs));
        assertFalse(settings.isAvailable(settings.noAdsFeature.featureId, prefs));
    }

    @Test
    public void settingsWithNestedOnesSurviveSaveAndLoad() {
        // Values are moved off their defaults, nested display, extra and alarm settings included,
        // so any field save or load skips shows as a difference.
        settings.use24HourFormat = false;
        settings.rampLampSpeed = 11;
        settings.skipTimeStamp = 1234567L;
        settings.shiftMinutes = -15;
        settings.snoozeBy = new HashSet<>(Arrays.asList("shake_device"));
        settings.displaySettings.showSeconds = true;
        settings.extraSettings.nightModeZoom = 0.5f;
        settings.extraSettings.nightModeSchedule = new ErrorInfo("Berlin");
        settings.extraSettings.nightModeSchedule.latitude = 52.52;
        settings.extraSettings.nightModeSchedule.longitude = 13.40;
        settings.alarmSettings.wakeUpHour = 5;
        settings.alarmSettings.snoozeLengthMinutes = 3;
        settings.sleepTimerWhenFinished = "stopMusic";
        SharedPreferences.Editor editor = prefs.edit();
        settings.save(editor);
        editor.commit();

        AppSettings loaded = new AppSettings(context);
        loaded.load(prefs);
        // The current-time part is cut from both strings, so it stays out of the comparison.
        String currentTime = ", currentTime='[0-9]*'";
        assertEquals(settings.toString().replaceAll(currentTime, ""), loaded.toString().replaceAll(currentTime, ""));
        // use24HourFormat false gives the 12-hour pattern.
        assertEquals("h:mm a", loaded.getTimeFormat());
        assertEquals(-15, loaded.shiftMinutes);
        assertEquals(52.52, loaded.extraSettings.nightModeSchedule.latitude, 0.0);
        assertEquals(5, loaded.alarmSettings.wakeUpHour);
        assertEquals(3, loaded.alarmSettings.snoozeLengthMinutes);
    }
}
