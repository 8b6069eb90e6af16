/*
 * Holds the app's user settings together with a catalog of purchasable features and bundles, and
 * answers whether a feature is unlocked, on trial or discounted today. The constructor creates the
 * feature objects, groups them into lists and bundles, and fills defaults that need a Context.
 * load then overwrites fields from SharedPreferences, using the current values as fallbacks, and
 * save puts them back through an Editor under the same keys. Unlock, trial and discount state is
 * never held in fields; it is read and written in the preferences, keyed by feature id with the
 * auto-discount suffix removed.
 */
package app.prefs;

import app.countdown.CountdownDataList;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.ClockDisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutSettings;
import com.gallatra.weatherproof.R;

import app.settings.ParentItem;
import app.settings.SettingsHelper;

import app.weather.LocationList;
import app.weather.WeatherSettings;

import alarm.AlarmConfig;
import workout.WorkoutEntry;
import app.util.LaunchOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppSettings implements Serializable {
    /**
     * Each of these two values is a subscription feature's base id with discountSuffix appended,
     * so stripDiscountSuffix maps it back to that feature's id.
     */
    public final String subscriptionDiscountKey = "gentlewakeup.subscription.auto_discount";
    public final String subscriptionOnlyDiscountKey = "gentlewakeup.subscription_only.auto_discount";
    /**
     * Every per-feature preference key built below drops this suffix first, so a suffixed id and
     * its base id share the same unlock, trial and discount entries.
     */
    final String discountSuffix = ".auto_discount";

    // ------------ launch features

    public LaunchOptions alarmFeature;
    public LaunchOptions sleepTimerFeature;
    public LaunchOptions nightModeFeature;
    public LaunchOptions powerNapFeature;
    public LaunchOptions weatherFeature;
    public LaunchOptions countdownsFeature;
    public LaunchOptions workoutsFeature;
    public LaunchOptions noAdsFeature;
    public LaunchOptions softLightFeature;
    public LaunchOptions themesFeature;

    /**
     * The ten individual features, without the subscription ones; their order here is the order of
     * getUnlockedFeatureList's lines.
     */
    public ArrayList<LaunchOptions> features;

    public ParentItem alarmsNoAdsBundle;
    public ParentItem goodMorningBundle;
    public ParentItem sleepBundle;
    public ParentItem nightBundle;
    public ParentItem nightDayBundle;

    /**
     * isInUnlockedBundle walks this list: an unlocked bundle id unlocks each feature among that
     * bundle's children.
     */
    public ArrayList<ParentItem> bundles;

    /**
     * Features granted by isUnlocked to installs whose stored initial version is below 270.
     */
    ArrayList<LaunchOptions> weatherAndSoftLight;
    /**
     * Features that the single "unlocked" preference grants; countdowns, workouts, no-ads and
     * themes are not among these six.
     */
    ArrayList<LaunchOptions> unlockableFeatures;

    // ------------ subscription

    public LaunchOptions subscriptionFeature;
    public LaunchOptions subscriptionOnlyFeature;

    public ArrayList<LaunchOptions> subscriptionFeatures;

    //-------------------------, general settings

    public ClockDisplaySettings displaySettings = new ClockDisplaySettings();
    public boolean use24HourFormat = true;
    public boolean osNotification = true;
    public boolean osNotificationSticky = false;
    public boolean autoHideButtons = true;

    public float infoAlpha = 1f;
    public int rampLampSpeed = 6;
    public int lightMaxChangeSpeed = 8;
    public float soundMaxChangeSpeed = 3f;

    public float lightAlpha = 1f;
    public float sliderMinAlpha = 0.2f;

    public boolean lightUseBrightness = !SettingsHelper.isGooglePlayBuild();
    public int lightBrightness = 255;
    public int offBrightness = 10;
    public String flashLightCameraId = "";

    public boolean testExtensionTaken = false;

    public int batteryLowPercentage = 5;

    public WeatherSettings regionSettings;

    /**
     * Starts at 0, the value resetSkipTimeStamp restores; this field and shiftMinutes have their
     * own save methods, so either can be written without saving everything.
     */
    public long skipTimeStamp = 0;
    public int shiftMinutes;

    public NightModeSettings extraSettings = new NightModeSettings();
    public WorkoutSettings workoutSettings = new WorkoutSettings();
    public boolean nightModeSoundUseSystemVolume = true;
    public boolean soundUseSystemVolume = true;

    public WakeupAlarm alarmSettings = new WakeupAlarm();

    //------------- sleep timer
    public AlarmConfig sleepTimerSound;
    public String sleepTimerWhenFinished = "displayOff";

    //------------- power nap
    public AlarmConfig powerNapSound;

    //------------- timer events

    public Set<String> alarmOffBy = new HashSet<>(Arrays.asList("slider_on_screen"));
    public Set<String> snoozeBy = new HashSet<>(Arrays.asList("screen_touch", "screen_off_button", "shake_device", "volume_button"));

    public CountdownDataList proSettings = new CountdownDataList();

    public LocationList feedbackSettings = new LocationList();

    public ThemeSettings tutorialSettings = new ThemeSettings();

    /**
     * Needs a Context for strings, resource arrays, preferences and the system time format. Bundle
     * contents depend on preferences read here, so they reflect the stored install state at the
     * moment of construction.
     */
    public AppSettings(Context context) {
        SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
        boolean preferenceSet = SettingsHelper.isPreferenceSet(prefs);
        // Read before any bundle is built, because it decides whether themesFeature is added.
        // Example: preferences set with initial version 800 put themes into four of the five
        // bundles; 784, or unset preferences, add it to none.
        int initialVersion = SettingsHelper.getInitialVersion(prefs);
        // users who started on a version above 784 also get themes in the bundles
        boolean userIsExpert = preferenceSet && initialVersion > 784;

        alarmFeature = new LaunchOptions("gentlewakeup.alarm", context.getString(R.string.alarms));
        sleepTimerFeature = new LaunchOptions("gentlewakeup.sleeptimer", context.getString(R.string.sleep_timer));
        nightModeFeature = new LaunchOptions("gentlewakeup.nightmode", context.getString(R.string.night_clock));
        powerNapFeature = new LaunchOptions("gentlewakeup.powernap", context.getString(R.string.power_nap));
        weatherFeature = new LaunchOptions("gentlewakeup.weather", context.getString(R.string.weather_forecast));
        countdownsFeature = new LaunchOptions("gentlewakeup.countdowns", context.getString(R.string.countdowns));
        workoutsFeature = new LaunchOptions("gentlewakeup.workouts", context.getString(R.string.workouts));
        noAdsFeature = new LaunchOptions("gentlewakeup.noads", context.getString(R.string.remove_ads));
        softLightFeature = new LaunchOptions("gentlewakeup.softlight", context.getString(R.string.soft_light));
        themesFeature = new LaunchOptions("gentlewakeup.themes", context.getString(R.string.themes));

        // ----- features

        features = new ArrayList<>(0);
        features.add(alarmFeature);
        features.add(sleepTimerFeature);
        features.add(nightModeFeature);
        features.add(powerNapFeature);
        features.add(weatherFeature);
        features.add(noAdsFeature);
        features.add(softLightFeature);
        features.add(countdownsFeature);
        features.add(workoutsFeature);
        features.add(themesFeature);

        // Bundles share the same LaunchOptions instances as the features list; membership is later
        // tested by comparing featureId strings.
        alarmsNoAdsBundle = new ParentItem("gentlewakeup.bundle_alarms_noads", context.getString(R.string.wakeup_bundle));
        alarmsNoAdsBundle.children.add(alarmFeature);
        alarmsNoAdsBundle.children.add(noAdsFeature);

        goodMorningBundle = new ParentItem("gentlewakeup.bundle_alarms_noads_weather", context.getString(R.string.good_morning_bundle));
        goodMorningBundle.children.add(alarmFeature);
        goodMorningBundle.children.add(weatherFeature);
        goodMorningBundle.children.add(noAdsFeature);
        goodMorningBundle.children.add(countdownsFeature);
        goodMorningBundle.children.add(workoutsFeature);
        if (userIsExpert) {
            goodMorningBundle.children.add(themesFeature);
        }

        sleepBundle = new ParentItem("gentlewakeup.bundle_sleep", context.getString(R.string.sleep_bundle));
        sleepBundle.children.add(sleepTimerFeature);
        sleepBundle.children.add(powerNapFeature);
        sleepBundle.children.add(noAdsFeature);
        if (userIsExpert) {
            sleepBundle.children.add(themesFeature);
        }

        nightBundle = new ParentItem("gentlewakeup.bundle_night", context.getString(R.string.night_bundle));
        nightBundle.children.add(nightModeFeature);
        nightBundle.children.add(softLightFeature);
        nightBundle.children.add(noAdsFeature);
        if (userIsExpert) {
            nightBundle.children.add(themesFeature);
        }

        // Covers all nine features other than themes, which joins only when userIsExpert.
        nightDayBundle = new ParentItem("gentlewakeup.features_bundle_1", context.getString(R.string.night_day_bundle));
        nightDayBundle.children.add(alarmFeature);
        nightDayBundle.children.add(sleepTimerFeature);
        nightDayBundle.children.add(nightModeFeature);
        nightDayBundle.children.add(powerNapFeature);
        nightDayBundle.children.add(weatherFeature);
        nightDayBundle.children.add(softLightFeature);
        nightDayBundle.children.add(noAdsFeature);
        nightDayBundle.children.add(countdownsFeature);
        nightDayBundle.children.add(workoutsFeature);
        if (userIsExpert) {
            nightDayBundle.children.add(themesFeature);
        }

        bundles = new ArrayList<>(0);
        bundles.add(alarmsNoAdsBundle);
        bundles.add(goodMorningBundle);
        bundles.add(sleepBundle);
        bundles.add(nightBundle);
        bundles.add(nightDayBundle);

        weatherAndSoftLight = new ArrayList<>(0);
        weatherAndSoftLight.add(weatherFeature);
        weatherAndSoftLight.add(softLightFeature);

        unlockableFeatures = new ArrayList<>(0);
        unlockableFeatures.add(alarmFeature);
        unlockableFeatures.add(sleepTimerFeature);
        unlockableFeatures.add(nightModeFeature);
        unlockableFeatures.add(powerNapFeature);
        unlockableFeatures.add(weatherFeature);
        unlockableFeatures.add(softLightFeature);

        // ----- subscription

        subscriptionFeature = new LaunchOptions("gentlewakeup.subscription", context.getString(R.string.updates_included));
        subscriptionOnlyFeature = new LaunchOptions("gentlewakeup.subscription_only", context.getString(R.string.unlock_all_features));

        subscriptionFeatures = new ArrayList<>(0);
        subscriptionFeatures.add(subscriptionFeature);
        subscriptionFeatures.add(subscriptionOnlyFeature);

        // ------ sounds

        powerNapSound = new AlarmConfig("waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "power_nap_birds");

        sleepTimerSound = new AlarmConfig("owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "sleep_timer_nature");

        // ----- workouts

        workoutSettings.quickStartWorkout = new WorkoutEntry(context.getResources().getStringArray(R.array.workout_stretch_bedValues)[0], context.getResources().getStringArray(R.array.workoutCategoryValues)[20], context.getResources().getStringArray(R.array.workoutCategoryEntries)[20], 0);

        // Replaces the field default with the system 24-hour setting; a later load still overrides
        // it when the show24hours key is stored.
        use24HourFormat = DateFormat.is24HourFormat(context);

        regionSettings = new WeatherSettings(context, Locale.getDefault().getCountry());

        sleepTimerSound.title = context.getString(R.string.sleep_timer);
        powerNapSound.title = context.getString(R.string.power_nap);
        alarmSettings.applyQuickDefaults(context);

        proSettings.applyDefaults(context);
    }

    /**
     * Checks in order, returning true at the first match: the feature's own flag, either
     * subscription, any unlocked bundle containing it, the early-install grant, and finally the
     * shared "unlocked" flag for unlockableFeatures. Example: with only "unlocked" set, an alarm
     * id returns true, but a countdowns id returns false because countdowns is not in
     * unlockableFeatures. Suffixed ids work throughout, since each check strips the suffix.
     */
    public boolean isUnlocked(String featureId, SharedPreferences prefs) {
        if (isFeatureUnlocked(featureId, prefs)) {
            return true;
        }

        if (isFeatureUnlocked(subscriptionFeature.featureId, prefs)) {
            return true;
        }

        if (isFeatureUnlocked(subscriptionOnlyFeature.featureId, prefs)) {
            return true;
        }

        if (isInUnlockedBundle(featureId, prefs)) {
            return true;
        }

        // early installs keep weather and soft light
        if (SettingsHelper.isPreferenceSet(prefs) && SettingsHelper.getInitialVersion(prefs) < 270) {
            if (containsFeatureId(weatherAndSoftLight, featureId)) {
                return true;
            }
        }

        // The "unlocked" key is not per feature: one true value unlocks all six entries of
        // unlockableFeatures at once.
        return containsFeatureId(unlockableFeatures, featureId) && prefs.getBoolean("unlocked", false);
    }


    /**
     * Stripping twice turns x.auto_discount.auto_discount into x. The stored date is capped at 31
     * days from now, i.e. now plus 2,678,400,000 ms; the L suffix keeps that product from
     * overflowing int. A missing key reads as 0, which lies in the past, so no test is active.
     */
    public long getTestEndDate(String featureId, SharedPreferences prefs) {
        long testEndDate = prefs.getLong("testEndDate_" + stripDiscountSuffix(stripDiscountSuffix(featureId)), 0);
        return Math.min(System.currentTimeMillis() + 31 * (24 * 3600000L), testEndDate); // test period ends at most 31 days from now
    }

    public long getDiscountDate(String featureId, SharedPreferences prefs) {
        return prefs.getLong("discountDate_" + stripDiscountSuffix(featureId), 0);
    }


    /**
     * Reads only the feature's own flag, ignoring subscriptions, bundles and the shared flag;
     * isInUnlockedBundle calls it with bundle ids.
     */
    public boolean isFeatureUnlocked(String featureId, SharedPreferences prefs) {
        return prefs.getBoolean("unlocked_" + stripDiscountSuffix(featureId), false);
    }

    /**
     * An unlocked feature never reports an active test, even when its test end date is still
     * ahead.
     */
    public boolean isTestActive(String featureId, SharedPreferences prefs) {
        if (isUnlocked(featureId, prefs)) {
            return false;
        }
        return System.currentTimeMillis() < getTestEndDate(featureId, prefs);
    }

    public boolean isAvailable(String featureId, SharedPreferences prefs) {
        return isUnlocked(featureId, prefs) || isTestActive(featureId, prefs);
    }

    /**
     * Only the searched id is stripped; list entries are compared as stored, and every list built
     * in the constructor holds base ids.
     */
    public boolean containsFeatureId(ArrayList<LaunchOptions> arrayList, String featureId) {
        featureId = stripDiscountSuffix(featureId);
        for (LaunchOptions item : arrayList) {
            if (item.featureId.equals(featureId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each bundle's own id is checked with isFeatureUnlocked, so an unlocked bundle unlocks its
     * children but never another bundle.
     */
    public boolean isInUnlockedBundle(String featureId, SharedPreferences prefs) {
        for (ParentItem item : bundles) {
            if (isFeatureUnlocked(item.featureId, prefs) && isInBundle(item, featureId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only puts the value into the editor; nothing is persisted until the caller applies or
     * commits it.
     */
    public void resetShiftMinutes(SharedPreferences.Editor prefs) {
        shiftMinutes = 0;
        saveShiftMinutes(prefs);
    }

    public void setDiscountDate(String featureId, SharedPreferences.Editor prefs, long date) {
        prefs.putLong("discountDate_" + stripDiscountSuffix(featureId), date);
    }

    /**
     * Like the other setters, this only writes to the editor, and its key drops the suffix so it
     * matches what isFeatureUnlocked reads.
     */
    public void setFeatureUnlocked(String featureId, SharedPreferences.Editor prefs, boolean unlocked) {
        prefs.putBoolean("unlocked_" + stripDiscountSuffix(featureId), unlocked);
    }

    /**
     * The timestamp is stored uncapped; the 31-day limit is applied only when getTestEndDate reads
     * it.
     */
    public void setTestEndDate(String featureId, SharedPreferences.Editor prefs, long timeStamp) {
        prefs.putLong("testEndDate_" + stripDiscountSuffix(featureId), timeStamp);
    }

    public void resetSkipTimeStamp(SharedPreferences.Editor prefs) {
        skipTimeStamp = 0;
        saveSkipTimeStamp(prefs);
    }

    /**
     * Example: x becomes x.auto_discount. Calling this on an id that already has the suffix
     * doubles it, and stripDiscountSuffix removes only one copy.
     */
    public String withDiscountSuffix(String featureId) {
        return featureId + discountSuffix;
    }

    /**
     * Removes one trailing suffix at most; ids without it are returned unchanged, and a null id
     * throws in endsWith.
     */
    public String stripDiscountSuffix(String featureId) {
        if (isAutoDiscountKey(featureId)) {
            return featureId.substring(0, featureId.length() - discountSuffix.length());
        }
        return featureId;
    }

    public boolean isAutoDiscountKey(String key) {
        return key.endsWith(discountSuffix);
    }

    /**
     * Counts elapsed whole 24-hour days rather than calendar dates: a date stored 23 hours ago is
     * today, one stored 25 hours ago is not. A future date gives a negative diff that toDays
     * truncates toward zero, so anything less than a day ahead also counts as today. A stored 0 or
     * negative value means no discount.
     */
    public boolean isDiscountedToday(String featureId, SharedPreferences prefs) {
        long date = getDiscountDate(featureId, prefs);
        if (date <= 0) {
            return false;
        }
        long diff = System.currentTimeMillis() - date;
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        return days == 0;
    }

    public boolean isInBundle(ParentItem parent, String featureId) {
        return containsFeatureId(parent.children, featureId);
    }

    /**
     * Unlike containsFeatureId, this strips the list entries and compares id as given. Example:
     * [x.auto_discount] contains x but not x.auto_discount.
     */
    public boolean containsDiscountedId(List<String> ids, String id) {
        for (String anId : ids) {
            if (stripDiscountSuffix(anId).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces HH:mm in 24-hour mode and h:mm a otherwise, so the same time shows as 13:05 or 1:05
     * PM.
     */
    public String getTimeFormat() {
        String format = "";

        if (use24HourFormat) {
            format += "HH";
        } else {
            format += "h";
        }

        format += ":mm";

        if (!use24HourFormat) {
            format += " a";
        }

        return format;
    }

    /**
     * Returns null, not an empty string, when nothing is unlocked; otherwise each unlocked feature
     * adds "+ ", its title and a newline. Preferences are fetched again for every feature.
     */
    public String getUnlockedFeatureList(Context context) {
        String result = null;
        for (LaunchOptions feature : features) {
            if (isUnlocked(feature.featureId, SettingsHelper.getAppPreferences(context))) {
                if (result == null) {
                    result = "";
                }
                result += "+ " + feature.title + "\n";
            }
        }
        return result;
    }

    /**
     * Every read falls back to the current field value, so keys that were never written keep the
     * constructor defaults. The constructor must have created regionSettings and both sound
     * configs, because load delegates to them.
     */
    public void load(SharedPreferences prefs) {
        use24HourFormat = prefs.getBoolean("show24hours", use24HourFormat);
        displaySettings.load(prefs, "");

        autoHideButtons = prefs.getBoolean("autoHideButtons", autoHideButtons);
        osNotification = prefs.getBoolean("osNotification", osNotification);
        osNotificationSticky = prefs.getBoolean("osNotificationSticky", osNotificationSticky);

        infoAlpha = prefs.getFloat("infoAlphaWakeupShow", infoAlpha);
        rampLampSpeed = prefs.getInt("rampLampSpeed", rampLampSpeed);
        lightMaxChangeSpeed = prefs.getInt("lightMaxChangeSpeed", lightMaxChangeSpeed);
        soundMaxChangeSpeed = prefs.getFloat("soundMaxChangeSpeed", soundMaxChangeSpeed);
        lightAlpha = prefs.getFloat("lightAlpha", lightAlpha);
        sliderMinAlpha = prefs.getFloat("sliderMinAlpha", sliderMinAlpha);
        lightUseBrightness = prefs.getBoolean("lightUseBrightness", lightUseBrightness);
        lightBrightness = prefs.getInt("lightBrightness", lightBrightness);
        offBrightness = prefs.getInt("offBrightness", offBrightness);
        flashLightCameraId = prefs.getString("flashLightCameraId", flashLightCameraId);
        testExtensionTaken = prefs.getBoolean("testExtensionTaken", testExtensionTaken);

        batteryLowPercentage = prefs.getInt("batteryLowPercentage", batteryLowPercentage);

        regionSettings.load(prefs);

        skipTimeStamp = prefs.getLong("skipTimeStamp", skipTimeStamp);
        shiftMinutes = prefs.getInt("shiftMinutes", shiftMinutes);
        nightModeSoundUseSystemVolume = prefs.getBoolean("nightModeSoundUseSystemVolume", nightModeSoundUseSystemVolume);
        soundUseSystemVolume = prefs.getBoolean("soundUseSystemVolume", soundUseSystemVolume);
        extraSettings.load(prefs);
        workoutSettings.load(prefs);

        sleepTimerSound.load(prefs, "_sleepTimer");
        sleepTimerWhenFinished = prefs.getString("sleepTimerWhenFinished", sleepTimerWhenFinished);

        powerNapSound.load(prefs, "_powerNap");
        // Uses the _powerNapWakeup suffix, the same one save writes; changing it on only one side
        // would stop stored values from being found.
        alarmSettings.loadFromPreferences(prefs, "_powerNapWakeup");

        proSettings.load(prefs);
        feedbackSettings.load(prefs);

        alarmOffBy = prefs.getStringSet("alarmOffBy", alarmOffBy);
        snoozeBy = prefs.getStringSet("snoozeBy", snoozeBy);

        tutorialSettings.load(prefs);
    }

    /**
     * Puts each field that load reads under the same key, without applying or committing the
     * editor.
     */
    public void save(SharedPreferences.Editor prefs) {
        prefs.putBoolean("show24hours", use24HourFormat);
        displaySettings.save(prefs, "");

        prefs.putBoolean("osNotification", osNotification);
        prefs.putBoolean("osNotificationSticky", osNotificationSticky);
        prefs.putBoolean("autoHideButtons", autoHideButtons);

        prefs.putFloat("infoAlphaWakeupShow", infoAlpha);
        prefs.putInt("rampLampSpeed", rampLampSpeed);
        prefs.putInt("lightMaxChangeSpeed", lightMaxChangeSpeed);
        prefs.putFloat("soundMaxChangeSpeed", soundMaxChangeSpeed);
        prefs.putFloat("lightAlpha", lightAlpha);
        prefs.putFloat("sliderMinAlpha", sliderMinAlpha);

        prefs.putBoolean("lightUseBrightness", lightUseBrightness);
        prefs.putInt("lightBrightness", lightBrightness);
        prefs.putInt("offBrightness", offBrightness);
        prefs.putString("flashLightCameraId", flashLightCameraId);
        prefs.putBoolean("testExtensionTaken", testExtensionTaken);

        prefs.putInt("batteryLowPercentage", batteryLowPercentage);

        regionSettings.save(prefs);

        // Uses the single-field savers, so the keys match the ones written by resetSkipTimeStamp
        // and resetShiftMinutes.
        saveSkipTimeStamp(prefs);
        saveShiftMinutes(prefs);
        prefs.putBoolean("nightModeSoundUseSystemVolume", nightModeSoundUseSystemVolume);
        prefs.putBoolean("soundUseSystemVolume", soundUseSystemVolume);
        extraSettings.save(prefs);
        workoutSettings.save(prefs);

        sleepTimerSound.save(prefs, "_sleepTimer");
        prefs.putString("sleepTimerWhenFinished", sleepTimerWhenFinished);

        powerNapSound.save(prefs, "_powerNap");
        alarmSettings.saveToPreferences(prefs, "_powerNapWakeup");

        proSettings.save(prefs);
        feedbackSettings.save(prefs);

        prefs.putStringSet("alarmOffBy", alarmOffBy);
        prefs.putStringSet("snoozeBy", snoozeBy);

        tutorialSettings.save(prefs);
    }

    public void saveShiftMinutes(SharedPreferences.Editor prefs) {
        prefs.putInt("shiftMinutes", shiftMinutes);
    }

    public void saveSkipTimeStamp(SharedPreferences.Editor prefs) {
        prefs.putLong("skipTimeStamp", skipTimeStamp);
    }

    @Override
    public String toString() {
        // Includes the current time, so two calls on unchanged settings still give different
        // strings.
        return "AppSettings{" +
                displaySettings.toString() +
                ", show24hours=" + use24HourFormat +
                ", osNotification=" + osNotification +
                ", osNotificationSticky=" + osNotificationSticky +
                ", autoHideButtons=" + autoHideButtons +
                ", infoAlphaWakeupShow=" + infoAlpha +
                ", rampLampSpeed=" + rampLampSpeed +
                ", lightMaxChangeSpeed=" + lightMaxChangeSpeed +
                ", soundMaxChangeSpeed=" + soundMaxChangeSpeed +
                ", lightAlpha=" + lightAlpha +
                ", sliderMinAlpha=" + sliderMinAlpha +
                ", lightUseBrightness=" + lightUseBrightness +
                ", lightBrightness=" + lightBrightness +
                ", offBrightness=" + offBrightness +
                ", flashLightCameraId='" + flashLightCameraId + '\'' +
                ", batteryLowPercentage=" + batteryLowPercentage +
                regionSettings.toString() +
                ", skipTimeStamp='" + skipTimeStamp + '\'' +
                ", shiftMinutes='" + shiftMinutes + '\'' +
                ", currentTime='" + System.currentTimeMillis() + '\'' +
                ", nightModeSoundUseSystemVolume=" + nightModeSoundUseSystemVolume +
                ", soundUseSystemVolume=" + soundUseSystemVolume +
                extraSettings.toString() +
                workoutSettings.toString() +
                sleepTimerSound.toString() +
                ", sleepTimerWhenFinished=" + sleepTimerWhenFinished +
                powerNapSound.toString() +
                alarmSettings.toString() +
                ", alarmOffBy=" + alarmOffBy.toString() +
                ", snoozeBy=" + snoozeBy.toString() +
                proSettings.toString() +
                feedbackSettings.toString() +
                tutorialSettings.toString();
    }


}
