/*
 * Edits one countdown through a preferences screen whose entries show its text, date and icon.
 * Most clicks, and the text change, run their work only through the ad helper's interstitial
 * callback. For a non-zero widgetId the activity loads app settings, and the fragment may prepare
 * ads and offer a remove-ads purchase. For widgetId 0 a delete button is added instead. Every edit
 * writes straight into settings.countdown and then calls refreshState to redraw the summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import app.prefs.AppSettings;
import app.settings.AdManager;
import app.settings.ButtonPreference;
import app.settings.FrameCallback;
import app.settings.SettingsHelper;
import app.util.Action;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * Activity to edit a single countdown
 */
public class CountdownEasyActivity extends CountdownBaseActivity {

    /**
     * Kept as a field so onCreate can fill this fragment's settingsState after setupFragment has
     * been handed the fragment.
     */
    CountdownEasyFragment fragment2;

    /**
     * Mode 0 skips loading app settings here. In any other mode the fragment's onCreate reads
     * settingsState.appSettings for the no-ads check and the purchase entry, so it is filled here for that
     * mode.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownEasyActivity");

        fragment2 = new CountdownEasyFragment();
        setupFragment(fragment2, savedInstanceState);

        // Outside mode 0 the app settings are loaded here and the countdowns feature is used
        if (fragment2.settings.widgetId != 0) {
            SharedPreferences preferences = SettingsHelper.getAppPreferences(this);
            fragment2.settingsState.appSettings = new AppSettings(this);
            fragment2.settingsState.appSettings.load(preferences);
            // Reads from the AppSettings loaded just above, so the load must come before this
            // assignment.
            fragment2.settingsState.inAppInfo = fragment2.settingsState.appSettings.countdownsFeature;
        }
    }

    /**
     * Fragment with Easy settings dialog
     */
    public static class CountdownEasyFragment extends CountdownBaseFragment {

        EditTextPreference countdownTextPreference;
        Preference countdownDatePreference;
        Preference changePreference;

        Preference shareLinkPreference;
        Preference shareCountdownPreference;

        FirebaseAnalytics analytics;
        SharedPreferences preferences;

        AdManager adHelper = new AdManager();

        boolean dialogShown;

        /**
         * Rebuilds every summary from settings.countdown, and runs after each edit. Text editing
         * is enabled only when a preview view exists and contains a countdownText view; a null
         * previewView disables it.
         */
        @Override
        public void refreshState() {
            countdownTextPreference.setEnabled(previewView != null && previewView.findViewById(R.id.countdownText) != null);
            countdownTextPreference.setSummary(settings.countdown.text);

            Calendar calendar = Calendar.getInstance();
            // The date summary is formatted against the current time taken just above.
            countdownDatePreference.setSummary(settings.countdown.formatDate(context, calendar));

            changePreference.setIcon(SettingsHelper.getResourceId(context, settings.countdown.iconFile));
            super.refreshState();
        }

        /**
         * Connects each preference key from pref_countdown_easy to its handler, then calls
         * refreshState once so the summaries show the starting values. Needs
         * settingsState.appSettings to be loaded whenever widgetId is non-zero.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_countdown_easy);

            preferences = SettingsHelper.getAppPreferences(context);

            // Ads are prepared only for a non-zero widgetId when the no-ads feature is not
            // available. dialogShown records that preInitialize returned true, and runWithAd later
            // passes it on.
            if (settings.widgetId != 0) {
                if (!settingsState.appSettings.isAvailable(settingsState.appSettings.noAdsFeature.featureId, preferences)) {
                    if (adHelper.preInitialize(activity, preferences, true)) {
                        dialogShown = true;
                        adHelper.onResume();
                    }
                }
            }

            analytics = FirebaseAnalytics.getInstance(context);

            countdownTextPreference = (EditTextPreference) findPreference("countdownText");
            countdownTextPreference.setText(settings.countdown.text);
            // The listener's result comes from onCountdownTextChanged, which always returns true;
            // the actual write waits for the ad callback.
            SettingsHelper.setChangeListener(context, countdownTextPreference, (preference, newValue) -> onCountdownTextChanged(preference, newValue));

            countdownDatePreference = findPreference("countdownDate");
            SettingsHelper.setClickListener(context, countdownDatePreference, preference -> onDateClick(preference));

            changePreference = findPreference("change");
            SettingsHelper.setClickListener(context, changePreference, preference -> onChangeClick(preference));

            SettingsHelper.setClickListener(context, findPreference("settings"), preference -> onSettingsClick(preference));
            SettingsHelper.setClickListener(context, findPreference("preview"), preference -> onPreviewClick(preference));

            Preference removeAdsPreference = findPreference("removeAds");
            // Uses the same condition as the ad setup above, so the remove-ads entry appears
            // exactly when ads may be shown. In every other case it is taken off the screen.
            if (settings.widgetId != 0
                    && !settingsState.appSettings.isAvailable(settingsState.appSettings.noAdsFeature.featureId, SettingsHelper.getAppPreferences(context))) {
                SettingsHelper.setupPremiumPreference(removeAdsPreference, false, context, activity, settingsState,
                        settingsState.appSettings.noAdsFeature, 901, null, null);
            } else {
                SettingsHelper.removePreference(this, removeAdsPreference);
            }

            shareLinkPreference = findPreference("shareCountdownLink");
            SettingsHelper.setClickListener(context, shareLinkPreference, preference -> onShareLinkClick(preference));

            shareCountdownPreference = findPreference("shareCountdown");
            SettingsHelper.setClickListener(context, shareCountdownPreference, preference -> onShareImageClick(preference));

            SettingsHelper.setClickListener(context, findPreference("article"), preference -> onArticleClick(preference));

            // Only widgetId 0 gets a delete button. Confirming it sets settings.countdown to null
            // and leaves through back navigation; "no" just closes the dialog.
            if (settings.widgetId == 0) {
                ButtonPreference deleteButton = new ButtonPreference(context, context.getString(R.string.remove), false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(R.string.sureDelete);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int buttonId) {
                                        dialog.cancel();
                                        settings.countdown = null;
                                        activity.onBackPressed();
                                    }
                                });
                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int buttonId) {
                                        dialog.cancel();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                getPreferenceScreen().addPreference(deleteButton);
            }

            if (SettingsHelper.isWidgetAvailable(context, settings.countdown)) {
                SettingsHelper.showDownloadDialog(context);
            }
            refreshState();
        }

        /**
         * enableAds here and disableAds in onStop form a pair, so ads are switched on only between
         * start and stop.
         */
        @Override
        public void onStart() {
            super.onStart();
            adHelper.enableAds();
        }

        @Override
        public void onStop() {
            adHelper.disableAds();
            super.onStop();
        }

        private boolean onPreviewClick(Preference preference) {
            runWithAd(() -> openPreview());
            return true;
        }

        /**
         * Every click handler and the text change go through this method. The action is passed to
         * showInterstitial as its closed callback, together with the dialogShown flag from
         * onCreate.
         */
        private void runWithAd(Action closedAction) {
            adHelper.showInterstitial(dialogShown, closedAction);
        }

        private void openPreview() {
            SettingsHelper.showPremiumDialog(activity, 1,
                    settingsState, settings);
        }

        /**
         * The share message followed by the countdown's share URL. Both text sharing and image
         * sharing use it.
         */
        private String buildShareLink() {
            return SettingsHelper.getShareMessage(context)
                    + SettingsHelper.buildShareUrl(settings.countdown);
        }

        /**
         * Returns true at once, but settings.countdown.text changes only when the deferred action
         * runs. refreshState then re-reads the text into the summary.
         */
        private boolean onCountdownTextChanged(Preference preference, final Object newValue) {
            runWithAd(new Action() {
                @Override
                public void run() {
                    CountdownEasyFragment.this.settings.countdown.text = ((String)newValue);
                    refreshState();
                }
            });
            return true;
        }

        private boolean onShareLinkClick(Preference preference) {
            runWithAd(() -> shareCountdownText());
            return true;
        }

        private void shareCountdownText() {
            SettingsHelper.shareText(context, buildShareLink(), context.getString(R.string.share), "Shared countdown for you");
            logShareEvent();
        }

        /**
         * The analytics event carries only the countdown's style.
         */
        private void logShareEvent() {
            Bundle bundle = new Bundle();
            bundle.putString("countdownStyle", settings.countdown.style);
            analytics.logEvent("my_share_countdown", bundle);
        }

        private boolean onShareImageClick(Preference preference) {
            runWithAd(() -> shareCountdownImage());
            return true;
        }

        private boolean onArticleClick(Preference preference) {
            runWithAd(new Action() {
                @Override
                public void run() {
                    SettingsHelper.logArticleView(context, "countdown");
                    SettingsHelper.openWebsite(context, "http://www.example-app.example/articles/improve-your-morning-with-beautiful-countdowns-for-your-special-days/");
                }
            });
            return true;
        }

        /**
         * The frame callbacks are empty, so only the returned bitmap is used. When rendering
         * yields null, nothing is shared and no event is logged.
         */
        private void shareCountdownImage() {
            Calendar calendar = Calendar.getInstance();
            Bitmap bitmap = SettingsHelper.renderCountdown(context, calendar, settings.countdown, settings.widgetId, settings.widgetId == 0, SettingsHelper.lastPageIndex,
                    new FrameCallback() {
                        @Override
                        public void onFrame(int requiredDelay, Bitmap bitmap) {
                        }

                        @Override
                        public void onTimestamp(long time) {
                        }
                    });
            if (bitmap != null) {
                SettingsHelper.shareBitmap(context, buildShareLink(), bitmap, context.getString(R.string.share), "Shared countdown for you");
                logShareEvent();
            }
        }

        private boolean onDateClick(Preference preference) {
            runWithAd(() -> showDatePicker());
            return true;
        }

        /**
         * The picker opens on the stored repeat-start fields. setCancelable(false) stops back
         * presses and outside touches from dismissing it.
         */
        private void showDatePicker() {
            Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar selected = Calendar.getInstance();
                    selected.set(year, month, day, 0, 0, 0);
                    // The month comes from DatePicker with a zero base, for example 11 for
                    // December, and is stored as is; refreshState then shows the new date.
                    settings.countdown.repeatStartYear = year;
                    settings.countdown.repeatStartMonth = month;
                    settings.countdown.repeatStartDay = day;
                    refreshState();
                }
            }, settings.countdown.repeatStartYear, settings.countdown.repeatStartMonth, settings.countdown.repeatStartDay);
            dialog.setCancelable(false);
            dialog.show();
        }

        private boolean onChangeClick(Preference preference) {
            runWithAd(() -> openChooser());
            return true;
        }

        /**
         * Request code 9 opens the chooser, the same code the list screen uses when adding a
         * countdown. The settings screen below uses code 0.
         */
        private void openChooser() {
            startSettingsFragment(activity.settingsFragment, settingsState, settings,
                    9, CountdownChooseActivity.class);
        }

        private boolean onSettingsClick(Preference preference) {
            runWithAd(() -> openSettings());
            return true;
        }

        private void openSettings() {
            startSettingsFragment(activity.settingsFragment, settingsState, settings,
                    0, CountdownSettingsActivity.class);
        }
    }
}
