/*
 * Builds the main settings screen: a preference fragment, hosted by the activity, shows or hides
 * entries by build type and by the in-app feature it was launched for, lists alarms as switches,
 * and routes taps to sub-screens. Taps that open feature screens go through runWithPendingAction,
 * which sets settingsState.inAppInfo to that feature's LaunchOptions for the duration of the
 * launch. Sub-screen results return through onActivityResult, keyed by request codes 0, 2, 3 and
 * 4, which update the shared settingsState and reload. onCreate also connects a billing client,
 * whose setup callback starts a chain of purchase queries that ends on the UI thread by
 * acknowledging purchases and reporting expired ones.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import billing.BillingListener;
import billing.BillingSetupListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.Action;
import logging.AppLog;
import app.util.LaunchOptions;

import base.AlarmSettingsHolder;

import java.util.List;

import app.prefs.AppSettings;
import prefs.BaseSettingsFragment;

import app.settings.ButtonPreference;
import app.settings.SettingsHelper;
import app.settings.SwitchPref;
import app.settings.UnlockListener;

import bedtime.FallSettingsHolder;

import talvobex.FilePicker;

/**
 * Activity shell whose only job here is to create the settings fragment and attach it, passing
 * along the saved state.
 */
public class AppSettingsActivity extends SettingsHostActivity {

    /**
     * Set in onCreate to the fragment instance handed to attachFragment.
     */
    SettingsFragment settingsFragment2;

    /**
     * Implements both billing listener interfaces so the client it builds in onCreate can report
     * setup completion and purchase updates back to it.
     */
    public static class SettingsFragment extends BaseSettingsFragment
    implements BillingSetupListener, BillingListener
    {
        /**
         * Built and connected in onCreate; disconnected in onDestroy only if it reports itself
         * ready.
         */
        BillingClient billingClient;
        /**
         * Obtained in onCreate and passed to the acknowledge and purchase-update helpers.
         */
        FirebaseAnalytics analytics;

        /**
         * Category fields are looked up by key in onCreate and used later to remove children or
         * rebuild content.
         */
        PreferenceCategory aboutCategory;
        PreferenceCategory askLikeCategory;
        PreferenceCategory settingsCategory;
        PreferenceCategory alarmsCategory;
        Preference getGentleWakeupPreference;
        Preference weatherAlexaPreference;
        Preference votePreference;
        Preference unlockPreference;

        /**
         * Holds the inAppInfo value saved by runWithPendingAction so it can be put back after the
         * action; one field, so it covers a single swap at a time.
         */
        LaunchOptions pendingCallback;

        FilePicker bridge = new FilePicker();



        // Temporarily swaps the in-app info while the action runs, then restores it
        void runWithPendingAction(LaunchOptions callback, Action action) {
            // The action runs synchronously between the swap and the restore, so anything it reads
            // from settingsState.inAppInfo sees callback. For example onBuyPremiumClicked passes
            // null, so the premium screen launches with no feature selected, while
            // onActivityResult passes the current value, which leaves inAppInfo unchanged.
            pendingCallback = settingsState.inAppInfo;
            settingsState.inAppInfo = callback;
            action.run();
            settingsState.inAppInfo = pendingCallback;
        }

        /**
         * Rebuilds the alarm category from scratch: one SwitchPref per alarm in the order
         * getSortedAlarms returns, each with a title, repeat-based summary and checked state taken
         * from alarmActive. An add button goes last except in Google Play builds. Called from
         * onCreate and after the alarm editor returns with request code 2.
         */
        public void refreshAlarmList() {

            AppLog.logger.log("","updateAlarmList Begin, alarms!=null "+String.valueOf(alarmsCategory!=null));
            // Clearing first keeps repeated calls from stacking duplicate switches.
            alarmsCategory.removeAll();

            for(WakeupAlarm phase : settingsState.alarmManagement.getSortedAlarms()) {
                SwitchPref button = new SwitchPref(context);

                button.setTitle(SettingsHelper.describeAlarm(context, phase, settingsState.appSettings));
                String repeat = SettingsHelper.describeRepeat(context, phase);
                button.setSummary(
                        SettingsHelper.buildAlarmSummary(context, settingsState.appSettings, phase, repeat));
                // Keeps the alarm on the switch so the toggle and click handlers can find it
                // again, and find its position with indexOf.
                button.phase = phase;

                button.setChecked(phase.alarmActive);
                SettingsHelper.setChangeListener(context, button, (preference_, newValue) -> onAlarmToggled(preference_, newValue));
                button.clickCallback = preference -> onAlarmPreferenceClicked(preference);

                alarmsCategory.addPreference(button);
            }

            // The add button is always built but only attached outside Google Play builds, so
            // there users cannot create alarms from this list.
            ButtonPreference addButton = new ButtonPreference(context,"+",true,view -> onAddAlarmClicked(view));
            if(!SettingsHelper.isGooglePlayBuild()) {
                alarmsCategory.addPreference(addButton);
            }
            AppLog.logger.log("","updateAlarmList End");
        }

        /**
         * Hands the change to applyAlarmSettings, which calls back with a flag that
         * onAlarmPreferenceChanged uses to either revert or commit the switch. It always returns
         * true, so the outcome is decided in that callback.
         */
        private boolean onAlarmToggled(Preference preference, Object newValue) {

            SettingsHelper.applyAlarmSettings(
                    context, settingsState.alarmManagement,
                    settingsState.appSettings,
                    activity,
                    activity,
                    this::reloadSettings,
                    (alarmState) -> onAlarmPreferenceChanged(preference, newValue, alarmState));

            return true;
        }

        private void openEasyAlarm(AlarmSettingsHolder settings) {
            // Request code 2 brings the result back to the branch in onActivityResult that reloads
            // the whole settings state from the returned intent.
            AlarmSettingsFragment.startSettingsActivity(this, settingsState, settings, 2, AlarmEasyActivity.class);
        }

        /**
         * If alarmState is true the switch is reset to the alarm's stored alarmActive, discarding
         * the user's toggle. Otherwise the new value is written into the alarm, every alarm is
         * saved, and a holder with the alarm's list position goes to updateAlarmSettings. Example:
         * switching off the second alarm in alarmSettings sets its alarmActive to false and
         * holder.index to 1.
         */
        private void onAlarmPreferenceChanged(Preference preference, Object newValue, boolean alarmState) {

        if(alarmState) {
            SwitchPref button = (SwitchPref) preference;
            button.setChecked(button.phase.alarmActive);
        } else {
            SwitchPref button = (SwitchPref) preference;
            button.phase.alarmActive = (Boolean) newValue;

            SharedPreferences appPreferences = SettingsHelper.getAppPreferences(context);
            SharedPreferences.Editor editor = appPreferences.edit();
            settingsState.alarmManagement.save(editor);
            // apply() updates the in-memory preferences immediately and writes to disk in the
            // background.
            editor.apply();

            AlarmSettingsHolder holder = new AlarmSettingsHolder();
            holder.alarm = button.phase;
            holder.index = settingsState.alarmManagement.alarmSettings.indexOf(button.phase);
            SettingsHelper.updateAlarmSettings(context, settingsState, holder);
        }
        }

        /**
         * Opens the editor for an existing alarm, so isNew is false and the index comes from its
         * position in alarmSettings.
         */
        private void onAlarmPreferenceClicked(SwitchPref button) {
            WakeupAlarm alarm = button.phase;
            openAlarmEditor(alarm, settingsState.alarmManagement.alarmSettings.indexOf(alarm), false);
        }

/**
 * Packs the alarm, index and isNew flag into a holder and opens the alarm screen while inAppInfo
 * is temporarily alarmFeature.
 */
public void openAlarmEditor(WakeupAlarm alarm, int index, boolean isNew) {
    AlarmSettingsHolder settings = new AlarmSettingsHolder();
    settings.alarm = alarm;
    settings.index = index;
    settings.isNew = isNew;

    runWithPendingAction(settingsState.appSettings.alarmFeature, () -> openEasyAlarm(settings));
}


        /**
         * Opens general settings with inAppInfo temporarily set to noAdsFeature.
         */
        private boolean onGeneralClicked(Preference preference) {

            runWithPendingAction(settingsState.appSettings.noAdsFeature, () -> openGeneralSettings());
            return true;
        }

        /**
         * Request code 0 sends the result to the branch in onActivityResult that replaces
         * appSettings with the "appSettings" extra; the other feature openers below use the same
         * code.
         */
        private void openGeneralSettings() {
            startActivityOfClass(0, GeneralSettingsActivity.class);
        }

        private boolean onNightModeClicked(Preference preference) {

            runWithPendingAction(settingsState.appSettings.nightModeFeature, () -> openNightMode());
            return true;
        }

        private void openNightMode() {
            startActivityOfClass(0, NightModeEasyActivity.class);
        }

        private boolean onWeatherClicked(Preference preference) {

            runWithPendingAction(settingsState.appSettings.weatherFeature, () -> openWeather());
            return true;
        }

        private void openWeather() {
            startActivityOfClass(0, WeatherEasyActivity.class);
        }

        private boolean onWorkoutsClicked(Preference preference) {
            runWithPendingAction(settingsState.appSettings.workoutsFeature, () -> openWorkouts());
            return true;
        }

        private void openWorkouts() {
            startActivityOfClass(0, WorkoutsSettingsActivity.class);
        }

        private boolean onCountdownClicked(Preference preference) {
            runWithPendingAction(settingsState.appSettings.countdownsFeature, () -> openCountdown());
            return true;
        }

        private void openCountdown() {
            startActivityOfClass(0, CountdownListActivity.class);
        }

        private boolean onGetAppClicked(Preference preference) {
            SettingsHelper.openAppPage(context);
            return true;
        }

        private boolean onWeatherAlexaClicked(Preference preference) {
            SettingsHelper.openAmazonSkillsStore(context);
            return true;
        }

        private void openLampSettings() {
            startActivityOfClass(0, LampSettingsActivity.class);
        }

        private boolean onLampClicked(Preference preference) {
            runWithPendingAction(settingsState.appSettings.softLightFeature, () -> openLampSettings());
            return true;
        }

        private void openBackgroundChooser() {
            startActivityOfClass(0, BackgroundChooseActivity.class);
        }

        private boolean onFacebookClicked(Preference preference) {
            SettingsHelper.openWebsite(context,"http://facebook.com/appmaker.apps");
            return true;
        }

        private boolean onVideoDemoClicked(Preference preference) {
            SettingsHelper.initAnalytics(context);
            return true;
        }

        /**
         * Starts the premium screen through activity.settingsFragment with request code 901, which
         * no branch of onActivityResult handles, so nothing is done with its result here.
         */
        private void openPremium() {
            activity.settingsFragment.startActivityOfClass(901,
                    PremiumPreferenceActivity.class);
        }

        /**
         * The tap is logged before the launch, and inAppInfo is null while the premium screen
         * opens.
         */
        private boolean onBuyPremiumClicked(Preference preference) {

            SettingsHelper.logLockPreference(context,preference);
            runWithPendingAction(null, () -> openPremium());

            return true;
        }

        private boolean onMoreAppsClicked(Preference preference) {
            SettingsHelper.openDeveloperStore(context);
            return true;
        }

        private boolean onShareClicked(Preference preference) {
            SettingsHelper.shareApp(context);
            return true;
        }

        private boolean onRatingClicked(Preference preference) {
            SettingsHelper.openPlayStore(context);
            return true;
        }

        private boolean onVoteClicked(Preference preference) {
            SettingsHelper.openFeedbackForm(context);
            return true;
        }

        private boolean onBackgroundClicked(Preference preference) {
            runWithPendingAction(settingsState.appSettings.themesFeature, () -> openBackgroundChooser());
            return true;
        }

        private boolean onTroubleshootingClicked(Preference preference) {
            SettingsHelper.openWebsite(context,"http://appmaker.example/gentlewakeup/app-support");
            return true;
        }

        /**
         * Asks for confirmation before sending the log file. The dialog is not cancelable, so it
         * closes only through its buttons; the negative button has no listener and just dismisses.
         */
        private boolean onFeedbackClicked(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.feedback);
            builder.setMessage(context.getString(R.string.askSendFeedback)+"\n\n"
                    +context.getString(R.string.send_gmail));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.sendFeedback, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The log is sent along with the current alarm and app settings.
                    SettingsHelper.sendLogFile(context, settingsState.alarmManagement, settingsState.appSettings);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            return true;
        }

        /**
         * Starts adding an alarm with an empty holder; the chooser returns through request code 4,
         * which fills in and appends the new alarm.
         */
        private void onAddAlarmClicked(View view) {

            AlarmSettingsHolder holder = new AlarmSettingsHolder();
            runWithPendingAction(settingsState.appSettings.alarmFeature, () -> chooseAlarm(holder));
        }

        private void chooseAlarm(AlarmSettingsHolder holder) {
            AlarmSettingsFragment.startSettingsActivity(activity.settingsFragment, settingsState, holder, 4, AlarmChooseActivity.class);
        }

        /**
         * Shows the unlock dialog for the no-ads feature. On success it stores noShowTextExtension
         * as true, which onCreate reads as hiddenAds to drop the unlock entry next time, and then
         * reloads the settings.
         */
        private boolean onUnlockClicked(Preference preference) {
            SettingsHelper.showUnlockDialog(settingsState.appSettings.noAdsFeature.featureId,
                    context, settingsState.appSettings, new UnlockListener() {
                        @Override
                        public void onUnlocked() {
                            AppLog.logger.log("", "onUnlocked: "+settingsState.appSettings.toString());

                            SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("noShowTextExtension", true);
                            editor.apply();
                            reloadSettings();
                        }
                    });
            return true;
        }

        private boolean onPowerNapClicked(Preference preference) {

            runWithPendingAction(settingsState.appSettings.powerNapFeature, () -> openPowerNap());
            return true;
        }

        private void openPowerNap() {
            startActivityOfClass(0, PowerNapEasyActivity.class);
        }

        private boolean onSleepTimerClicked(Preference preference) {

            runWithPendingAction(settingsState.appSettings.sleepTimerFeature, () -> openSleepTimer());
            return true;
        }

        private void openSleepTimer() {
            startActivityOfClass(0, SleepTimerEasyActivity.class);
        }

        /**
         * Sets the About category title to the localized "About" text followed by the version
         * label built from the current app settings.
         */
        @Override
        public void refreshState() {
            aboutCategory.setTitle(context.getString(R.string.About) + " " +
                    SettingsHelper.getVersionLabel(
                            context,
                            Boolean.TRUE,
                            settingsState.appSettings));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            AppLog.logger.log("", "SettingsFragment OnCreate Start");
            super.onCreate(savedInstanceState);

            analytics = FirebaseAnalytics.getInstance(context);

            // Every key passed to findPreference below must exist in this XML, since most results
            // are used without a null check.
            addPreferencesFromResource(R.xml.pref_settings);

            aboutCategory = (PreferenceCategory) findPreference("about");
            askLikeCategory = (PreferenceCategory) findPreference("askLike");
            settingsCategory = (PreferenceCategory) findPreference("settings");
            alarmsCategory = (PreferenceCategory) findPreference("alarms");

            Preference generalPreference = findPreference("generalSettings");
            // General settings are hidden only when the screen was opened for the countdowns
            // feature; feature ids are compared ignoring case.
            if(settingsState.inAppInfo!=null
                && settingsState.inAppInfo.featureId.equalsIgnoreCase(settingsState.appSettings.countdownsFeature.featureId)) {
                SettingsHelper.removePreference(this, generalPreference);
            } else {
                SettingsHelper.setClickListener(context, generalPreference, preference -> onGeneralClicked(preference));
            }

            Preference backgroundPreference = findPreference("backgroundSettings");
            // Background, power nap, sleep timer, lamp and night mode share one rule: they are
            // shown only in builds other than Google Play, and only when no in-app feature is
            // selected.
            if(SettingsHelper.isGooglePlayBuild() || settingsState.inAppInfo!=null) {
                SettingsHelper.removePreference(this, backgroundPreference);
            } else {
                SettingsHelper.setClickListener(context, backgroundPreference, (preference) -> onBackgroundClicked(preference));
            }

            Preference powerNapPreference = findPreference("powerNapSettings");
            if(SettingsHelper.isGooglePlayBuild() || settingsState.inAppInfo!=null) {
                settingsCategory.removePreference(powerNapPreference);
            } else {
                SettingsHelper.setClickListener(context, powerNapPreference, (preference) -> onPowerNapClicked(preference));
            }

            Preference sleepTimerPreference = findPreference("sleepTimerSettings");
            if(SettingsHelper.isGooglePlayBuild() || settingsState.inAppInfo!=null) {
                settingsCategory.removePreference(sleepTimerPreference);
            } else {
                SettingsHelper.setClickListener(context, sleepTimerPreference, (preference) -> onSleepTimerClicked(preference));
            }

            Preference lampPreferences = findPreference("lampSettings");
            if(SettingsHelper.isGooglePlayBuild() || settingsState.inAppInfo!=null) {
                settingsCategory.removePreference(lampPreferences);
            } else {
                SettingsHelper.setClickListener(context, lampPreferences, (preference) -> onLampClicked(preference));
            }

            Preference nightModePreference = findPreference("nightModeSettings");
            if(SettingsHelper.isGooglePlayBuild()  || settingsState.inAppInfo!=null) {
                settingsCategory.removePreference(nightModePreference);
            } else {
                SettingsHelper.setClickListener(context, nightModePreference, (preference) -> onNightModeClicked(preference));
            }

            Preference weatherPreference = findPreference("weatherSettings");
            // Weather, workouts and countdowns use the opposite rule: each is shown only when
            // inAppInfo names that exact feature, so with inAppInfo null all three are removed.
            if(settingsState.inAppInfo==null
                    || !settingsState.inAppInfo.featureId.equalsIgnoreCase(settingsState.appSettings.weatherFeature.featureId)) {
                settingsCategory.removePreference(weatherPreference);
            } else {
                SettingsHelper.setClickListener(context, weatherPreference, (preference) -> onWeatherClicked(preference));
    }

            Preference workoutsPreference = findPreference("workoutSettings");
            if(settingsState.inAppInfo==null
                    || !settingsState.inAppInfo.featureId.equalsIgnoreCase(settingsState.appSettings.workoutsFeature.featureId)) {
                settingsCategory.removePreference(workoutsPreference);
            } else {
                SettingsHelper.setClickListener(context, workoutsPreference, (preference) -> onWorkoutsClicked(preference));
            }

            Preference countdownPreference = findPreference("countdownSettings");
            if(settingsState.inAppInfo==null
                    || !settingsState.inAppInfo.featureId.equalsIgnoreCase(settingsState.appSettings.countdownsFeature.featureId)) {
                settingsCategory.removePreference(countdownPreference);
            } else {
                SettingsHelper.setClickListener(context, countdownPreference, (preference) -> onCountdownClicked(preference));
            }

            getGentleWakeupPreference = findPreference("getGentleWakeup");
            // The summary is set before the visibility check, so it is already present in Google
            // Play builds, the only builds that keep this entry.
            getGentleWakeupPreference.setSummary(SettingsHelper.getNeedMoreFeaturesMessage(context));
            if(!SettingsHelper.isGooglePlayBuild()) {
                SettingsHelper.removePreference(this, getGentleWakeupPreference);
            } else {
                SettingsHelper.setClickListener(context, getGentleWakeupPreference,(preference) -> onGetAppClicked(preference));
            }

            // The weather voice-skill entry follows the weather rule: it is kept only when the
            // screen was opened for the weather feature.
            weatherAlexaPreference = findPreference("weatherAlexa");
            if(settingsState.inAppInfo==null
                    ||!settingsState.inAppInfo.featureId.equalsIgnoreCase(settingsState.appSettings.weatherFeature.featureId)) {
                SettingsHelper.removePreference(this, weatherAlexaPreference);
            } else {
                SettingsHelper.setClickListener(context, weatherAlexaPreference, (preference) -> onWeatherAlexaClicked(preference));
            }

            SettingsHelper.setClickListener(context, findPreference("facebook"), (preference) -> onFacebookClicked(preference));

            Preference videoDemoPreference = findPreference("videoDemo");
            if(SettingsHelper.isGooglePlayBuild()) {
                aboutCategory.removePreference(videoDemoPreference);
            } else {
                SettingsHelper.setClickListener(context, videoDemoPreference, (preference) -> onVideoDemoClicked(preference));
            }

            Preference buyPremiumPreference=findPreference("buyPremium");
            if(SettingsHelper.isGooglePlayBuild()) {
                askLikeCategory.removePreference(buyPremiumPreference);
            } else {
                SettingsHelper.setClickListener(context, buyPremiumPreference, (preference) -> onBuyPremiumClicked(preference));
            }

            // Read before the unlock entry is set up; true once onUnlockClicked's success path has
            // stored it.
            boolean hiddenAds = SettingsHelper.getAppPreferences(context).getBoolean("noShowTextExtension", false);

            Preference moreAppsPreference = findPreference("moreApps");
            SettingsHelper.setClickListener(context, moreAppsPreference, (preference) -> onMoreAppsClicked(preference));

            SettingsHelper.setClickListener(context, findPreference("share"), (preference) -> onShareClicked(preference));

            Preference fiveStarPreference = findPreference("fiveStarRating");
            SettingsHelper.setClickListener(context, fiveStarPreference, (preference) -> onRatingClicked(preference));

            Preference articlePreference = findPreference("article");
            // The article entry is always removed.
            SettingsHelper.removePreference(this, articlePreference);

            Preference feedbackPreference = findPreference("feedback");
            // Feedback is hidden only in Google Play builds that are not the alternate store;
            // every other build keeps it.
            if(SettingsHelper.isGooglePlayBuild() && !SettingsHelper.isAlternateStore()) {
                SettingsHelper.removePreference(this, feedbackPreference);
            } else {
                SettingsHelper.setClickListener(context, feedbackPreference, (preference) -> onFeedbackClicked(preference));
            }

            votePreference = findPreference("vote");
            // The vote entry is wired only after the first start is done; before that it is
            // removed from its category.
            if(SettingsHelper.firstStartDone) {
                SettingsHelper.setClickListener(context, votePreference, (preference) -> onVoteClicked(preference));
            } else {
                askLikeCategory.removePreference(votePreference);
            }

            SettingsHelper.setupOptionalPreference(this,context,
                    "translation", (PreferenceGroup) findPreference("askLike"));

            SettingsHelper.setClickListener(context, findPreference("troubleshooting"),
                    (preference) -> onTroubleshootingClicked(preference));

            unlockPreference = findPreference("unlock");
            if(SettingsHelper.isGooglePlayBuild() && !hiddenAds) {
                SettingsHelper.setClickListener(context, unlockPreference,
                        (preference) -> onUnlockClicked(preference));
            } else {
                SettingsHelper.removePreference(this, unlockPreference);
            }

            // Settings are reloaded before the alarm list is built.
            reloadSettings();

            // The alarm list is built when the build is not Google Play and no feature is
            // selected; otherwise it is built only for the alternate store, and in every other
            // case the whole category is removed. Example: a Google Play build that is not the
            // alternate store removes it even with inAppInfo null.
            if(SettingsHelper.isGooglePlayBuild() || settingsState.inAppInfo!=null) {
                if(SettingsHelper.isAlternateStore()) {
                    refreshAlarmList();
                } else {
                    getPreferenceScreen().removePreference(alarmsCategory);
                }
            } else {
                refreshAlarmList();
            }

            // Passing this as listener routes purchase updates to onPurchasesUpdated, and
            // startConnection(this) later calls onBillingSetupFinished.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(this);

            // Runs once per fragment creation, after the billing connection has been started.
            SettingsHelper.migrateDynamicFeatures(context,
                    settingsState.alarmManagement,
                    settingsState.fullscreenSettings,
                    settingsState.appSettings, true, false);

            AppLog.logger.log("", "SettingsFragment OnCreate End");
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closing only a ready client skips the call when setup never completed or the
            // connection already dropped.
            if(billingClient!=null && billingClient.isReady()) { // If the billing service is currently connected...
                billingClient.endConnection(); // Disconnect from it.
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            AppLog.logger.log("", "SettingsFragment onActivityResult requestCode: " + requestCode +
                              " resultCode: " + resultCode +
                              " data != null " + String.valueOf(data != null));

            // Canceled or failed results are dropped here, so no branch below runs without a
            // RESULT_OK code.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // Code 4: the chooser's result fills a new holder, the alarm is appended, and its
            // index is set to the last slot before it is saved and opened in the editor as new.
            // Example: with three alarms the new one gets index 3, and the editor opens with isNew
            // true.
            if (requestCode == 4) {
                AlarmSettingsHolder holder = new AlarmSettingsHolder();
                runWithPendingAction(settingsState.inAppInfo, (() -> applyAlarmResult(holder, data)));
                settingsState.alarmManagement.alarmSettings.add(holder.alarm);
                holder.index = settingsState.alarmManagement.alarmSettings.size() -1;
                SettingsHelper.updateAlarmSettings(context, settingsState, holder);
                openAlarmEditor(holder.alarm, settingsState.alarmManagement.alarmSettings.size()-1, true);
            } else if (requestCode == 2) {
                // Code 2: the returned intent replaces the loaded settings state, then the alarm
                // list is rebuilt and settings reloaded.
                runWithPendingAction(settingsState.inAppInfo, (() -> applySettingsResult(data)));
                refreshAlarmList();
                reloadSettings();
            } else if (requestCode == 0) {
                // Code 0: the returned AppSettings object replaces the current one, so any unsaved
                // change to the old object is dropped.
                settingsState.appSettings = (AppSettings) data.getSerializableExtra("appSettings");
                reloadSettings();
            } else if (requestCode == 3) {
                // Code 3: only the sleep timer sound is taken from the returned holder's config.
                FallSettingsHolder holder2 = new FallSettingsHolder();
                runWithPendingAction(settingsState.inAppInfo, (() -> applyExtraResult(holder2, data)));
                settingsState.appSettings.sleepTimerSound = holder2.config;
                reloadSettings();
            }
        }

        private void applySettingsResult(Intent data) {
            settingsState.loadFromIntent(data, context);
        }

        private static void applyExtraResult(FallSettingsHolder holder, Intent data) {
            holder.loadFromIntent(data);
        }

        private static void applyAlarmResult(AlarmSettingsHolder holder, Intent data) {
            holder.loadFromIntent(data);
        }

        /**
         * First link of the purchase check chain: subscriptions, then in-app products, then active
         * subscriptions, then active in-app products, each step starting only after the previous
         * callback and carrying earlier results forward. It stops if the activity is already gone
         * or setup did not return response code 0 (OK).
         */
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            AppLog.logger.log("InApp","onBillingSetupFinished");

            if(SettingsHelper.isActivityGone(activity)) {
                return;
            }

            if (billingResult.getResponseCode() == 0) {
                SettingsHelper.querySubscriptions(
                        billingClient,
                        settingsState.appSettings,
                        (billingResult2, purchases2) -> queryInAppPurchases(billingResult2, purchases2));
            }
        }

        /**
         * Runs when the subscription query answers; on code 0 it queries in-app products and
         * carries this step's list forward as the purchase history.
         */
        private void queryInAppPurchases(BillingResult billingResult2, List purchases2) {

            if (billingResult2.getResponseCode() == 0) {
                SettingsHelper.queryInAppProducts(
                        billingClient,
                        settingsState.appSettings,
                        (billingResult3, purchases3)
                                -> queryOwnedSubscriptions(purchases2, billingResult3, purchases3));
            }
        }

        /**
         * On code 0 asks for currently owned subscriptions, still carrying the purchase history
         * along.
         */
        private void queryOwnedSubscriptions(List purchaseHistory, BillingResult billingResult3, List purchases3) {
            if (billingResult3.getResponseCode() == 0) {
                SettingsHelper.queryActiveSubscriptions(
                        billingClient,
                        (billingResult4, ownedSubscriptions)
                                -> queryPurchaseSubscriptions(purchaseHistory, billingResult4, ownedSubscriptions));
            }
        }

        /**
         * Queries owned in-app products and passes all gathered lists on; this step continues
         * without checking the result code it received.
         */
        private void queryPurchaseSubscriptions(List purchaseHistory, BillingResult ownedSubscriptionsResult, List ownedSubscriptions) {
            SettingsHelper.queryActiveInAppProducts(billingClient,
                    (billingResult5, ownedProducts)
                            -> showPurchaseResults(ownedSubscriptions, purchaseHistory, billingResult5, ownedProducts));
        }

        /**
         * Moves the final step onto the UI thread, since it shows a dialog, whatever thread
         * delivered the billing callback.
         */
        private void showPurchaseResults(List ownedSubscriptions, List purchaseHistory, BillingResult billingResult5, List ownedProducts) {
            activity.runOnUiThread(() -> showExpiredPurchases(ownedProducts, ownedSubscriptions, purchaseHistory));
        }

        /**
         * Acknowledges both owned lists, then consumePurchases compares owned subscription SKUs
         * with the subscription features and purchase history. It returns text for expired
         * purchases, empty when none. Non-empty text is wrapped between the expired and renew
         * messages and shown. Finally all purchases are queried again.
         */
        private void showExpiredPurchases(List ownedProducts, List ownedSubscriptions, List purchaseHistory) {

            acknowledgePurchases(ownedProducts, billingClient, analytics);
            acknowledgePurchases(ownedSubscriptions, billingClient, analytics);

            AppLog.logger.log("InApp","ownedSubscriptions: "+SettingsHelper.getPurchasedSkus(ownedSubscriptions));
            AppLog.logger.log("InApp","ownedProducts: "+SettingsHelper.getPurchasedSkus(ownedProducts));
            SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
            String expiredText = SettingsHelper.consumePurchases(settingsState,
                    prefs, settingsState.appSettings.subscriptionFeatures,
                    SettingsHelper.getPurchasedSkus(ownedSubscriptions),
                    purchaseHistory);
            if (!expiredText.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                expiredText = context.getString(R.string.expired_purchase) + "\n"
                        + expiredText + "\n"
                        + context.getString(R.string.renew_purchase);
                AppLog.logger.log("InApp",expiredText);
                builder.setMessage(expiredText);
                // The OK button only dismisses the dialog.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }

            SettingsHelper.queryAllPurchases(billingClient, settingsState.appSettings, context, activity, null);
        }

        /**
         * Purchase updates are forwarded to the overload that also takes the client and analytics,
         * but only while the fragment is resumed; updates arriving at other times are not handled
         * here.
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            if(isResumed()) {
                onPurchasesUpdated(billingResult, purchases, billingClient, analytics);
            }
        }

        @Override
        public void onSettingsLoaded() {

        }
    }

    /**
     * Creates a new fragment and lets attachFragment decide, given savedInstanceState, how to
     * attach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logger.log("", "AppSettingsActivity OnCreate Start");
        super.onCreate(savedInstanceState);

        settingsFragment2 = new SettingsFragment();
        attachFragment(settingsFragment2, savedInstanceState);

        AppLog.logger.log("", "AppSettingsActivity OnCreate End");
    }
}
