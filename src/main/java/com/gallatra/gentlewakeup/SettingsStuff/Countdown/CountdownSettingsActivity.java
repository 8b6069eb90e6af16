/*
 * The main countdown settings screen: the activity creates PreferencesFragment and hands it to
 * setupFragment. The fragment binds the time, style, repeat, anniversary and visible-period
 * preferences to settings.countdown. Every change edits the countdown and then calls refreshState,
 * which rewrites the summaries and lets the base class save and broadcast. The style picker shows
 * one copy of the countdown per style. When it returns a selectAnswer index under request code 1,
 * the activity applies that style, saves and logs an analytics event.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import app.countdown.Countdown;
import app.countdown.CountdownDataList;
import app.settings.SettingsHelper;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.TimePicker;

import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class CountdownSettingsActivity extends CountdownBaseActivity
{
    /**
     * Filled in PreferencesFragment.onCreate and read by the activity; selectAnswer is an index
     * into styleValues, matching the order of the example list built in showStylePicker.
     */
    static CharSequence[] styleLabels;
    static CharSequence[] styleValues;

    /**
     * Same object as the base class's fragment field, kept here with its concrete type.
     */
    PreferencesFragment fragment3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The extra check separates a style choice from other returns with code 1; for example
        // selectAnswer 2 applies styleValues[2] as the countdown style.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("selectAnswer"))
        {
            int selectAnswer = data.getIntExtra("selectAnswer", 0);
            fragment3.settings.countdown.setStyle(styleValues[selectAnswer].toString());
            // The preview layout is rebuilt for the new style before refreshState updates the
            // summaries and persists and broadcasts the change.
            fragment3.updateStyle();
            fragment3.refreshState();

            Bundle params = new Bundle();
            params.putString("countdownStyle", fragment3.settings.countdown.style);
            FirebaseAnalytics.getInstance(this).logEvent("my_select_countdown", params);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownSettingsActivity");

        fragment3 = new PreferencesFragment();
        setupFragment(fragment3, savedInstanceState);
    }

    /**
     * Preference screen that edits settings.countdown directly; every listener writes to it and
     * then calls refreshState.
     */
    public static class PreferencesFragment extends CountdownBaseFragment
    {
        Preference timePreference;
        Preference stylePreference;
        ListPreference repeatPreference;
        MultiSelectListPreference anniversaryPreference;
        MultiSelectListPreference visiblePreference;
        FirebaseAnalytics analytics;

        @Override
        public void refreshState()
        {
            stylePreference.setSummary(SettingsHelper.findEntryForValue(settings.countdown.style, styleLabels, styleValues));
            repeatPreference.setSummary(SettingsHelper.getEntryLabel(settings.countdown.repeat, repeatPreference));

            java.util.Calendar calendar = Calendar.getInstance();
            timePreference.setSummary(settings.countdown.formatTime(calendar));

            anniversaryPreference.setSummary(settings.countdown.getRepeatDescription(context));
            visiblePreference.setSummary(settings.countdown.getLastPeriodsText(context));

            // Called last so the saved and broadcast countdown is the one the summaries show;
            // every change on this screen is therefore saved immediately.
            super.refreshState();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Must run before findPreference, which finds nothing until the XML has been added.
            addPreferencesFromResource(R.xml.pref_countdown_settings);

            analytics = FirebaseAnalytics.getInstance(context);

            // Filled before the refreshState at the end of onCreate, which needs them for the
            // style summary.
            styleLabels = settings.getStyleLabels(context);
            styleValues = settings.getStyleValues(context);

            timePreference = findPreference("countdownTime");
            SettingsHelper.setClickListener(context, timePreference, (p) -> showTimePicker(p));

            stylePreference = findPreference("countdownStyle");
            SettingsHelper.setClickListener(context, stylePreference, (p)-> showStylePicker(p));

            repeatPreference = (ListPreference)findPreference("countdownRepeat");
            // Seeded from the countdown so the list opens on the current value and not on a stored
            // preference.
            repeatPreference.setValue(settings.countdown.repeat);
            Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Returning true lets the ListPreference keep the new value as its own
                    // selection.
                    settings.countdown.repeat = (String) newValue;
                    refreshState();
                    return true;
                }

            };
            // 901 is one of the request codes the base onActivityResult passes over.
            SettingsHelper.bindPreference(repeatPreference, context, activity, settingsState, 901, changeListener, null);


            Preference appearancePreference = findPreference("appearance");
            SettingsHelper.setClickListener(context, appearancePreference, (p) -> openAppearance(p));

            Preference previewPreference = findPreference("preview");
            SettingsHelper.setClickListener(context, previewPreference, (p) -> openPreview(p));


            anniversaryPreference = (MultiSelectListPreference)findPreference("countdownAnniversaries");
            // Loaded before the listener is bound so the checked boxes reflect the countdown's
            // current flags.
            loadAnniversaries();
            // Each of the 17 keys either sets or clears its flag, so unchecking a box removes it;
            // for example {"yearly", "every100day"} sets YEARLY and EVERY_100_DAYS and clears the
            // other 15.
            SettingsHelper.bindPreference(anniversaryPreference, context, activity, settingsState, 901, (preference1, newValue) -> {
                HashSet<String> values = (HashSet<String>)newValue;
                applyAnniversaryFlag(values, "yearly",     Countdown.YEARLY);
                applyAnniversaryFlag(values, "monthly",    Countdown.MONTHLY);
                applyAnniversaryFlag(values, "weekly",     Countdown.WEEKLY);
                applyAnniversaryFlag(values, "every25month", Countdown.EVERY_25_MONTHS);
                applyAnniversaryFlag(values, "every10month", Countdown.EVERY_10_MONTHS);
                applyAnniversaryFlag(values, "every5month", Countdown.EVERY_5_MONTHS);
                applyAnniversaryFlag(values, "every25week", Countdown.EVERY_25_WEEKS);
                applyAnniversaryFlag(values, "every10week", Countdown.EVERY_10_WEEKS);
                applyAnniversaryFlag(values, "every5week",  Countdown.EVERY_5_WEEKS);
                applyAnniversaryFlag(values, "every100day", Countdown.EVERY_100_DAYS);
                applyAnniversaryFlag(values, "every25day",  Countdown.EVERY_25_DAYS);
                applyAnniversaryFlag(values, "every10day",  Countdown.EVERY_10_DAYS);
                applyAnniversaryFlag(values, "every5day",   Countdown.EVERY_5_DAYS);
                applyAnniversaryFlag(values, "funnyDayNumbers",  Countdown.FUNNY_DAY_NUMBERS);
                applyAnniversaryFlag(values, "funnyWeekNumbers", Countdown.FUNNY_WEEK_NUMBERS);
                applyAnniversaryFlag(values, "funnyMonthNumbers", Countdown.FUNNY_MONTH_NUMBERS);
                applyAnniversaryFlag(values, "funnyFullNumbers",  Countdown.FUNNY_YEAR_MONTH_DAY_NUMBERS);

                refreshState();
                return true;
            }, null);

            visiblePreference = (MultiSelectListPreference)findPreference("countdownVisible");
            // A non-zero widget id removes this preference from the screen; refreshState still
            // sets a summary on the removed object.
            if(settings.widgetId != 0)
            {
                SettingsHelper.removePreference(this, visiblePreference);
            }
            else
            {
                loadVisibleItems();
                SettingsHelper.bindPreference(visiblePreference, context, activity, settingsState, 901, (p,newValue) -> {
                    HashSet<String> values = (HashSet<String>) newValue;
                    // The visible-period choices go through the same repeat-flag set as the
                    // anniversaries, using their own seven keys.
                    applyAnniversaryFlag(values, "lastMonth",     Countdown.LAST_MONTH);
                    applyAnniversaryFlag(values, "last4Weeks",   Countdown.LAST_4_WEEKS);
                    applyAnniversaryFlag(values, "last3Weeks",   Countdown.LAST_3_WEEKS);
                    applyAnniversaryFlag(values, "last2Weeks",   Countdown.LAST_2_WEEKS);
                    applyAnniversaryFlag(values, "lastWeek",     Countdown.LAST_WEEK);
                    applyAnniversaryFlag(values, "last10Days",   Countdown.LAST_10_DAYS);
                    applyAnniversaryFlag(values, "showAnniversary",   Countdown.ANNIVERSARIES);

                    refreshState();
                    return true;
                }, null);
            }



            // Fills every summary once; through the base class this also saves and broadcasts the
            // countdown each time the screen opens.
            refreshState();
        }

        private boolean openAppearance(Preference preference)
        {
            // Opened with request code 1, so on return the base onActivityResult reloads and saves
            // the settings.
            openScreen(CountdownAppearanceActivity.class);
            return true;
        }

        private boolean openPreview(Preference preference)
        {
            SettingsHelper.showPremiumDialog(activity, 1, settingsState, settings);
            return true;
        }

        private boolean showStylePicker(Preference preference)
        {
            // one copy of the countdown per available style
            CountdownDataList exampleList = new CountdownDataList();
            // Copies are added in styleValues order, so position i in the preview corresponds to
            // styleValues[i].
            for(int i = 0; i < styleValues.length; i++)
            {
                // clone returns a separate Countdown, so changing its style leaves the edited
                // countdown untouched.
                Countdown copyCountdown = settings.countdown.clone();
                copyCountdown.style = styleValues[i].toString();
                exampleList.entries.add(copyCountdown);
            }

            // get the alarm settings and start the wakeupShow
            boolean isAmoled = false;
            boolean limitTop = false;
            int minutesAwake = 0;
            boolean alarmActive = false;
            int firstDayOfWeek = settingsState.appSettings.regionSettings.forecastResolution;
            boolean scaleAlarmToScreen = false;
            boolean hideSwipeMessage = false;
            int timeoutMinutes = 0;
            // The alarm-related values are passed as false, zero or empty, so only the example
            // countdowns are put on show.
            boolean startAlarm = false;
            String ringtoneUriPrefs = "";
            int snoozeMinutes = 0;
            boolean useExpensiveAnimation = true;
            int initialDelaySeconds = 0;
            float infoAlpha = settingsState.appSettings.infoAlpha;
            int showMode = SettingsHelper.modeSecond;
            String style = this.settings.countdown.style;
            CountdownDataList baseCountdownData = exampleList;
            boolean showCalendarDialog = false;
            int vibrateSeconds = 0;
            boolean showSwipeRightAnimation = false;

            // Started with request code 1, the code the activity's onActivityResult checks for a
            // selectAnswer extra.
            SettingsHelper.startWakeupShow(activity, 1, settingsState.appSettings, SettingsHelper.buildAlarmSettings(
                    isAmoled,
                    limitTop,
                    minutesAwake,
                    alarmActive,
                    firstDayOfWeek,
                    scaleAlarmToScreen,
                    hideSwipeMessage,
                    timeoutMinutes,
                    startAlarm,
                    ringtoneUriPrefs,
                    snoozeMinutes,
                    useExpensiveAnimation,
                    initialDelaySeconds,
                    infoAlpha,
                    showMode,
                    style,
                    baseCountdownData,
                    showCalendarDialog,
                    vibrateSeconds,
                    showSwipeRightAnimation)
            );

            return true;
        }

        private boolean showTimePicker(Preference preference)
        {
            // Opens in 24-hour mode on the current wake-up time; the countdown changes only when
            // the listener runs.
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    settings.countdown.wakeUpHour = hourOfDay;
                    settings.countdown.wakeUpMinute = minute;
                    refreshState();
                }
            }, settings.countdown.wakeUpHour, settings.countdown.wakeUpMinute, true);
            // With setCancelable(false) the back key and outside taps do not dismiss the dialog.
            timePickerDialog.setCancelable(false);
            timePickerDialog.show();

            return true;
        }

        private void loadAnniversaries()
        {
            // Inverse of the anniversary change listener; both must keep the same key and flag
            // pairs, or a checked box would not match the flag it edits.
            HashSet<String> values = new HashSet<>();
            collectAnniversaryFlag(values, "yearly",     Countdown.YEARLY);
            collectAnniversaryFlag(values, "monthly",    Countdown.MONTHLY);
            collectAnniversaryFlag(values, "weekly",     Countdown.WEEKLY);
            collectAnniversaryFlag(values, "every25month", Countdown.EVERY_25_MONTHS);
            collectAnniversaryFlag(values, "every10month", Countdown.EVERY_10_MONTHS);
            collectAnniversaryFlag(values, "every5month", Countdown.EVERY_5_MONTHS);
            collectAnniversaryFlag(values, "every25week", Countdown.EVERY_25_WEEKS);
            collectAnniversaryFlag(values, "every10week", Countdown.EVERY_10_WEEKS);
            collectAnniversaryFlag(values, "every5week",  Countdown.EVERY_5_WEEKS);
            collectAnniversaryFlag(values, "every100day", Countdown.EVERY_100_DAYS);
            collectAnniversaryFlag(values, "every25day",  Countdown.EVERY_25_DAYS);
            collectAnniversaryFlag(values, "every10day",  Countdown.EVERY_10_DAYS);
            collectAnniversaryFlag(values, "every5day",   Countdown.EVERY_5_DAYS);
            collectAnniversaryFlag(values, "funnyDayNumbers",      Countdown.FUNNY_DAY_NUMBERS);
            collectAnniversaryFlag(values, "funnyWeekNumbers",     Countdown.FUNNY_WEEK_NUMBERS);
            collectAnniversaryFlag(values, "funnyMonthNumbers",    Countdown.FUNNY_MONTH_NUMBERS);
            collectAnniversaryFlag(values, "funnyFullNumbers",     Countdown.FUNNY_YEAR_MONTH_DAY_NUMBERS);
            anniversaryPreference.setValues(values);
        }

        /**
         * A key that is present sets the flag and an absent key clears it, so every flag passed in
         * ends up matching the selection.
         */
        private void applyAnniversaryFlag(HashSet values, String preferenceName, int flag)
        {
            if(values.contains(preferenceName))
                settings.countdown.addRepeatFlag(flag);
            else
                settings.countdown.clearRepeatFlag(flag);
        }

        private void collectAnniversaryFlag(Set<String> values, String preferenceName, int flag)
        {
            // Only adds keys for flags that are set; values is expected to start empty.
            if(settings.countdown.hasRepeatFlag(flag))
                values.add(preferenceName);
        }

        private void loadVisibleItems()
        {
            // Same scheme as loadAnniversaries, for the seven keys the visible-period listener
            // applies.
            HashSet<String> values = new HashSet<>();
            collectAnniversaryFlag(values, "lastMonth",     Countdown.LAST_MONTH);
            collectAnniversaryFlag(values, "last4Weeks",   Countdown.LAST_4_WEEKS);
            collectAnniversaryFlag(values, "last3Weeks",   Countdown.LAST_3_WEEKS);
            collectAnniversaryFlag(values, "last2Weeks",   Countdown.LAST_2_WEEKS);
            collectAnniversaryFlag(values, "lastWeek",     Countdown.LAST_WEEK);
            collectAnniversaryFlag(values, "last10Days",   Countdown.LAST_10_DAYS);
            collectAnniversaryFlag(values, "showAnniversary",   Countdown.ANNIVERSARIES);
            visiblePreference.setValues(values);
        }
    }
}
