/*
 * Shows a settings screen of countdown presets and lets the user pick one through an external
 * picker. Clicking a preset clears the shared entryHolder list and fills it with one Countdown per
 * display style. Each entry is tagged with the clicked preference's key and seeded from the
 * current countdown. The picker is then started with request code 1. When it returns OK,
 * onActivityResult takes the chosen index from the "selectAnswer" extra, makes that entry the
 * fragment's current countdown and calls selectValue, which stores the key as iconFile and saves
 * the settings into the activity's intent. A separate dialog reads a pasted share link, and a
 * nonzero settings.widgetId removes several presets instead of binding them.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import app.countdown.Countdown;
import app.countdown.CountdownDataList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.EditText;

import app.prefs.SettingsState;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity host for CountdownChooseFragment, which the base class installs through setupFragment;
 * it also receives the picker result, because the picker is started from the fragment's activity.
 */
public class CountdownChooseActivity extends CountdownBaseActivity {

    /**
     * Static so that the activity's onActivityResult can read the list the fragment filled. Each
     * picker launch clears and refills it, so it always holds the entries from the last group the
     * user opened. The fragment creates it once, and a recreated fragment keeps the existing list.
     */
    static CountdownDataList entryHolder;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the one launchPicker uses, is handled, and only with RESULT_OK; a
        // cancelled picker leaves the current countdown untouched.
        if ( resultCode == Activity.RESULT_OK && requestCode == 1 ) {
            // The index refers to entryHolder as it was filled just before the picker started, so
            // nothing may clear or refill the list between launch and result; a missing extra
            // falls back to index 0, the first style.
            int position = data.getIntExtra("selectAnswer", 0);
            Countdown r = entryHolder.entries.get(position);
            // The chosen entry object itself becomes the current countdown, carrying its style,
            // any unit or repeat flags and the copied text, wake-up time and start date.
            fragment.settings.countdown = r;
            // newEntry set iconFile to the clicked preference key, so this passes that key back
            // in; for example, picking the third style from "countdown_hours_only" stores
            // "countdown_hours_only" and saves the hours-only countdown.
            fragment.selectValue(fragment.settings.countdown.iconFile);
        }
        // The base class still sees every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownSettingsActivity");
        setupFragment(new CountdownChooseFragment(), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the base class's closeActivity rather than to Activity's default back
        // handling.
        super.closeActivity();
    }

    public static class CountdownChooseFragment extends CountdownBaseFragment {

        /**
         * Style names from the most recent click; the entries in entryHolder follow this array one
         * to one, so entry i is style choices[i].
         */
        CharSequence[] choices;

        /**
         * Year group: getYearStyles supplies the styles from the countdownStylesValues array. The
         * list is then rebuilt with one entry per style, all keyed with this preference's key, and
         * the picker is launched; with 4 styles the picker shows 4 entries, at positions 0 to 3.
         */
        private boolean onYearCountdownClicked(Preference newValue) {
            choices = settings.getYearStyles(context, R.array.countdownStylesValues, false);
            // Clearing first keeps picker positions equal to list indexes; without it, entries
            // from an earlier group would come first and onActivityResult would pick the wrong
            // entry.
            entryHolder.entries.clear();
            for (int i=0; i<choices.length; i++) {
                newEntry(newValue.getKey(),choices[i].toString());
            }
            return launchPicker();
        }

        /**
         * Same flow as the year group, but the styles come from getMonthStyles.
         */
        private boolean onMonthCountdownClicked(Preference pref) {
            choices = settings.getMonthStyles(context, R.array.countdownStylesValues, false);
            entryHolder.entries.clear();
            for (int i=0; i<choices.length; i++) {
                newEntry(pref.getKey(),choices[i].toString());
            }
            return launchPicker();
        }

        /**
         * Same flow again, with the styles from getDayStyles.
         */
        private boolean onDayCountdownClicked(Preference pref) {
            choices = settings.getDayStyles(context, R.array.countdownStylesValues, false);
            entryHolder.entries.clear();
            for (int i=0; i<choices.length; i++) {
                newEntry(pref.getKey(),choices[i].toString());
            }
            return launchPicker();
        }

        /**
         * Asks for pasted text holding a share link and applies it to the current countdown;
         * nothing changes unless parseCountdownLink reports success.
         */
        private boolean showSharedLinkDialog(final Preference pref) {
            final EditText input = new EditText(context);
            // Caps the input at six lines of height so long pasted messages still fit in the
            // dialog.
            input.setMaxLines(6);
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.enter_countdown_link)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (input.getText().toString() != null) {
                                try {
                                    // take the first URL of the pasted text and read its "link" parameter
                                    String theResult = input.getText().toString().trim().replace("\n"," ").replace("\r"," ");
                                    // Matches from a word boundary before "http" up to the next
                                    // whitespace, so the text "see httpXYZ?link=abc now" yields
                                    // "httpXYZ?link=abc"; only the first match is used.
                                    Pattern p = Pattern.compile("\\bhttp\\S*");
                                    Matcher m = p.matcher(theResult);
                                    if (m.find()) {
                                        Uri baseUri = Uri.parse(m.group());
                                        // The "link" query parameter comes back decoded and is
                                        // itself parsed as a Uri below; without it the paste is
                                        // ignored.
                                        String mb = baseUri.getQueryParameter("link");
                                        boolean didIt = false;
                                        if (mb != null) {
                                            // The current countdown object is handed over to be
                                            // filled, and the boolean result decides whether
                                            // anything is saved.
                                            didIt = SettingsHelper.parseCountdownLink(context, settings.widgetId, settings.countdown, Uri.parse(mb), false);
                                        }
                                        if (didIt) {
                                            // iconFile is passed back unchanged; the call is made
                                            // so that selectValue writes the updated countdown
                                            // into the intent.
                                            selectValue(settings.countdown.iconFile);
                                        }
                                    }
                                } catch (Exception ex) {}
                            }
                        }
                    })
                    .setNeutralButton(R.string.paste, null)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .create();
            alertDialog.show();
            // Called after show(), when the dialog's buttons exist, so setPasteButton can reach
            // the Paste button and the input field.
            SettingsHelper.setPasteButton(context, input, alertDialog);
            return true;
        }

        /**
         * Stores the value as the countdown's iconFile, saves all settings into the activity's
         * intent, and only then runs the base selection, so the intent already holds the new
         * value.
         */
        @Override
        public boolean selectValue(String value) {
            settings.countdown.iconFile = value;
            settings.saveToIntent(activity.getIntent());
            return super.selectValue(value);
        }

        /**
         * Builds a fresh Countdown with the given style and the preference key as iconFile, adds
         * it to entryHolder and returns it so click handlers can set unit or repeat flags. Only
         * text, wake-up hour and minute, and repeat start day, month and year are copied from the
         * current countdown; every other field keeps what new Countdown("") gives it.
         */
        Countdown newEntry(String key, String value) {
            Countdown ci = new Countdown("");
            ci.setStyle(value);
            ci.iconFile = key;
            ci.text = settings.countdown.text;
            ci.wakeUpHour = settings.countdown.wakeUpHour;
            ci.wakeUpMinute = settings.countdown.wakeUpMinute;
            ci.repeatStartDay = settings.countdown.repeatStartDay;
            ci.repeatStartMonth = settings.countdown.repeatStartMonth;
            ci.repeatStartYear = settings.countdown.repeatStartYear;
            entryHolder.entries.add(ci);
            return ci;
        }

        /**
         * Removes the preference when settings.widgetId is nonzero; otherwise it binds it with its
         * suffix and the given listeners. The pf argument plays no part here, since removal always
         * uses this fragment.
         */
        void setupPreference(Preference p, PreferenceFragment pf, final Context c, SettingsHostActivity h, SettingsState ss, int login, Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
            if (settings.widgetId != 0) {
                SettingsHelper.removePreference(this, p);
            } else {
                SettingsHelper.bindPreferenceWithSuffix(p, false, c, h, ss, login, changeListener, clickListener);
            }
        }

        public boolean launchPicker() {
            // Request code 1 matches the check in onActivityResult, and entryHolder plus the
            // current countdown style go into the built alarm settings, so the picker shows
            // exactly the entries just filled.
            SettingsHelper.startWakeupShow(activity, 1, settingsState.appSettings,
                    SettingsHelper.buildAlarmSettings(
                    false,
                    false,
                    0,
                    false,
                    settingsState.appSettings.regionSettings.forecastResolution,
                    false,
                    false,
                    0,
                    false,
                    "",
                    0,
                    true,
                    0,
                    settingsState.appSettings.infoAlpha,
                    SettingsHelper.modeSecond,
                    settings.countdown.style,
                    entryHolder,
                    false,
                    0,
                    false));
            // Every preset click handler returns this value, so the click is reported as not
            // consumed.
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_countdown);
            // The list must exist before any click handler clears it.
            if (entryHolder == null) {
                entryHolder = new CountdownDataList();
            }
            // Alias so the lambdas and anonymous listeners below call into this fragment.
            final CountdownChooseFragment bf = this;

            // The three style groups share one pattern, each sending the clicked Preference to its
            // handler.
            SettingsHelper.setClickListener(context, findPreference("year_countdown"), newValue -> bf.onYearCountdownClicked(newValue));
            SettingsHelper.setClickListener(context, findPreference("month_countdown"), newValue -> bf.onMonthCountdownClicked(newValue));
            SettingsHelper.setClickListener(context, findPreference("day_countdown"), newValue -> bf.onDayCountdownClicked(newValue));

            Preference p = findPreference("get_shared_countdown");
            SettingsHelper.setClickListener(
                    context,
                    p,
                    newValue -> bf.showSharedLinkDialog(newValue)
            );

            // The widget description entry is shown only when widgetId is 0.
            p = findPreference("widgets_countdown");
            if (settings.widgetId != 0) {
                SettingsHelper.removePreference(this,p);
            } else {
                SettingsHelper.setClickListener(context, p, newValue -> bf.showWidgetDescription(newValue));
            }

            // Seconds-only preset, removed in widget mode. Each entry has multiUnitFlags zeroed
            // before setOnlyUnit(Countdown.SECONDS), and singleUnit holds the matching unit name.
            p = findPreference("countdown_seconds_only");
            if (settings.widgetId != 0) {
                SettingsHelper.removePreference(this,p);
            } else {
                SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // Unit and repeat presets use getStyles(context), the general style list,
                        // instead of the group-specific lists used above.
                        choices = bf.settings.getStyles(context);
                        entryHolder.entries.clear();
                        for (int i=0; i<choices.length; i++) {
                            Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                            ci.multiUnitFlags = 0;
                            ci.setOnlyUnit(Countdown.SECONDS);
                            ci.singleUnit = "seconds";
                        }
                        return bf.launchPicker();
                    }
                });
            }

            // Minutes-only preset, built the same way as seconds-only but bound whether or not
            // widgetId is 0.
            p = findPreference("countdown_minutes_only");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.multiUnitFlags = 0;
                        ci.setOnlyUnit(Countdown.MINUTES);
                        ci.singleUnit = "minutes";
                    }
                    return bf.launchPicker();
                }
            });

            // Hours-only preset, using the same zero-then-set-unit pattern with Countdown.HOURS.
            p = findPreference("countdown_hours_only");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.multiUnitFlags = 0;
                        ci.setOnlyUnit(Countdown.HOURS);
                        ci.singleUnit = "hours";
                    }
                    return bf.launchPicker();
                }
            });

            // Weeks-only preset, using the same pattern with Countdown.WEEKS.
            p = findPreference("countdown_weeks_only");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.multiUnitFlags = 0;
                        ci.setOnlyUnit(Countdown.WEEKS);
                        ci.singleUnit = "weeks";
                    }
                    return bf.launchPicker();
                }
            });

            // Months-only preset, using the same pattern with Countdown.MONTHS.
            p = findPreference("countdown_months_only");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.multiUnitFlags = 0;
                        ci.setOnlyUnit(Countdown.MONTHS);
                        ci.singleUnit = "months";
                    }
                    return bf.launchPicker();
                }
            });

            // Repeat presets set the repeat string on every entry; yearly and monthly add no
            // flags.
            p = findPreference("auto_repeat_yearly");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.repeat = "yearly";
                    }
                    return bf.launchPicker();
                }
            });

            p = findPreference("auto_repeat_monthly");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.repeat = "monthly";
                    }
                    return bf.launchPicker();
                }
            });

            // Weekly repeat is the only repeat-string preset that also adds the ANNIVERSARIES
            // flag.
            p = findPreference("auto_repeat_weekly");
            SettingsHelper.bindPreferenceWithSuffix(p, false, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.repeat = "weekly";
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            // Anniversary presets go through setupPreference, so they are removed in widget mode;
            // each entry gets its interval flag plus ANNIVERSARIES.
            p = findPreference("monthly_anniversary");
            bf.setupPreference(p, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.MONTHLY);
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            p = findPreference("weekly_anniversary");
            bf.setupPreference(p, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.WEEKLY);
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            // Same anniversary pattern with an every-10-days interval.
            p = findPreference("anniversary_10_days");
            bf.setupPreference(p, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.EVERY_10_DAYS);
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            // Same anniversary pattern with an every-25-days interval.
            p = findPreference("anniversary_25_days");
            bf.setupPreference(p, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.EVERY_25_DAYS);
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            // Same anniversary pattern with an every-10-weeks interval.
            p = findPreference("anniversary_10_weeks");
            bf.setupPreference(p, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.EVERY_10_WEEKS);
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            // Same anniversary pattern with an every-5-months interval.
            p = findPreference("anniversary_5_months");
            bf.setupPreference(p, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.EVERY_5_MONTHS);
                        ci.addRepeatFlag(Countdown.ANNIVERSARIES);
                    }
                    return bf.launchPicker();
                }
            });

            final Preference q2 = findPreference("count_last_2_weeks");
            // The extra counter_not_whole_year note is appended to the summary before
            // setupPreference runs, so it is added even when the preference is then removed in
            // widget mode.
            q2.setSummary(q2.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            // Last-period presets add only their period flag, with no ANNIVERSARIES flag.
            bf.setupPreference(q2, this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.LAST_2_WEEKS);
                    }
                    return bf.launchPicker();
                }
            });

            final Preference q1 = findPreference("count_last_week");
            // The summary note is appended the same way as for the two-weeks preset.
            q1.setSummary(q1.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            bf.setupPreference(findPreference("count_last_week"), this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.LAST_WEEK);
                    }
                    return bf.launchPicker();
                }
            });

            final Preference q3 = findPreference("count_last_10_days");
            // Same summary note and flag pattern, with LAST_10_DAYS.
            q3.setSummary(q3.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            bf.setupPreference(findPreference("count_last_10_days"), this, context, activity, settingsState, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    choices = bf.settings.getStyles(context);
                    entryHolder.entries.clear();
                    for (int i=0; i<choices.length; i++) {
                        Countdown ci = newEntry(pref.getKey(),choices[i].toString());
                        ci.addRepeatFlag(Countdown.LAST_10_DAYS);
                    }
                    return bf.launchPicker();
                }
            });

            // Runs after all bindings, so it sees only the preferences that survived widget-mode
            // removal.
            SettingsHelper.updatePremiumTitle(this, context, settingsState);
            // Resolves to the empty override below, so it has no effect on this screen.
            refreshPreferences();
        }

        /**
         * Shows the add_widget_desc message and returns true, marking the click as handled.
         */
        private boolean showWidgetDescription(Preference p) {
            SettingsHelper.showMessageDialog(activity.getString(R.string.add_widget_desc), context);
            return true;
        }

        @Override
        public void refreshPreferences() {}
    }
}
