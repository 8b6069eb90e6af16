/*
 * Builds the countdown appearance settings screen, in which an activity hosts one preference
 * fragment that maps each switch or list onto a field of settings.countdown. When created, the
 * fragment loads the preference XML and removes each preference whose target view is missing from
 * the preview layout. It then seeds the remaining preferences from the current countdown settings
 * and attaches change handlers. Every handler writes the new value into settings.countdown and
 * calls refreshState, which recomputes enabled states and summaries before deferring to the base
 * class. The fragment's onCreate must look up all preferences before its final refreshState call,
 * because that method reads singleUnitPref, unitsPref and arrowUpPref.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import app.countdown.Countdown;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.util.Log;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import java.util.HashSet;
import java.util.Set;

public class CountdownAppearanceActivity extends CountdownBaseActivity {

    AppearanceFragment appearanceFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownAppearanceActivity");

        // The fragment is created here and handed to the base activity's setupFragment together
        // with the saved state.
        appearanceFragment = new AppearanceFragment();

        setupFragment(appearanceFragment, savedInstanceState);
    }


    public static class AppearanceFragment extends CountdownBaseFragment {


        MultiSelectListPreference unitsPref;
        ListPreference singleUnitPref;

        /**
         * These are kept as fields so the handlers and refreshState can reach them; onCreate may
         * remove several of them from the screen, depending on the preview layout.
         */
        SwitchPreference autoUnitPref, showZerosPref, arrowUpPref, arrowDownPref, showUnitsPref, showDatePref;

        /**
         * Each on…Changed handler follows one pattern: it casts the switch's new value to boolean,
         * stores it in the matching settings.countdown field, refreshes, and returns true so the
         * preference accepts the change.
         */
        private boolean onShowZerosChanged(Preference pref, Object newValue) {
            settings.countdown.showZeros = (boolean) newValue;
            refreshState();
            return true;
        }

        private boolean onShowDateChanged(Preference pref, Object newValue) {
            settings.countdown.showDate = (boolean) newValue;
            refreshState();
            return true;
        }

        private boolean onArrowUpChanged(Preference pref, Object newValue) {
            settings.countdown.arrowUp = (boolean) newValue;
            refreshState();
            return true;
        }

        private boolean onArrowDownChanged(Preference pref, Object newValue) {
            settings.countdown.arrowDown = (boolean) newValue;
            refreshState();
            return true;
        }

        private boolean onShowUnitsChanged(Preference pref, Object newValue) {
            settings.countdown.showUnits = (boolean) newValue;
            refreshState();
            return true;
        }

        private boolean onForwardChanged(Preference pref, Object newValue) {
            settings.countdown.forward = (boolean) newValue;
            refreshState();
            return true;
        }


        @Override
        public void refreshState() {
            // The single-unit list can be edited only when the preview has a single-value view and
            // automatic unit choice is off, so turning auto on greys out the manual choice.
            singleUnitPref.setEnabled(previewView.findViewById(R.id.countdownSingleValue) != null && !settings.countdown.autoUnit);
            // With widgetId 0 the suffix is empty and the summary shows just the unit text; with a
            // nonzero widgetId the no-seconds note follows after a blank line, matching onCreate's
            // removal of the "seconds" entries in that case.
            String secondsText = settings.widgetId != 0 ? "\n\n"+context.getString(R.string.no_seconds_note) : "";
            // Each call updates only one of the two unit summaries: the single-unit label while
            // that list is enabled, otherwise the multi-unit text.
            if (singleUnitPref.isEnabled()) {
                // Looks up the display label for the stored singleUnit value among the list's
                // entries and entry values.
                singleUnitPref.setSummary(SettingsHelper.findEntryForValue(settings.countdown.singleUnit, singleUnitPref.getEntries(), singleUnitPref.getEntryValues())+secondsText);
            }
            else
                unitsPref.setSummary(settings.countdown.getUnitsText(context)+secondsText);


            // The up-arrow switch is editable only while the countdown counts forward.
            arrowUpPref.setEnabled(settings.countdown.forward);

            super.refreshState();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any findPreference call below.
            addPreferencesFromResource(R.xml.pref_countdown_appearance);


            unitsPref = (MultiSelectListPreference)findPreference("countdownMultiUnit");
            // The multi-unit list depends on the preview having a years field, and the show-zeros
            // switch uses the same check.
            if (previewView.findViewById(R.id.years) == null)
                SettingsHelper.removePreference(this, unitsPref);
            else {
                // For a nonzero widgetId the seconds option is removed before the checked set is
                // applied.
                if (settings.widgetId != 0)
                    SettingsHelper.removeMultiSelectEntry(unitsPref, "seconds");
                // Rebuilds the checked set from the stored unit flags; for example, flags YEARS
                // and DAYS give {"years","days"}.
                Set<String> set = new HashSet<>();
                if (settings.countdown.hasUnitFlag(Countdown.YEARS)) set.add("years");
                if (settings.countdown.hasUnitFlag(Countdown.MONTHS)) set.add("months");
                if (settings.countdown.hasUnitFlag(Countdown.WEEKS)) set.add("weeks");
                if (settings.countdown.hasUnitFlag(Countdown.DAYS)) set.add("days");
                if (settings.countdown.hasUnitFlag(Countdown.HOURS)) set.add("hours");
                if (settings.countdown.hasUnitFlag(Countdown.MINUTES)) set.add("minutes");
                if (settings.countdown.hasUnitFlag(Countdown.SECONDS)) set.add("seconds");
                unitsPref.setValues(set);
                SettingsHelper.bindPreference(unitsPref, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Set<String> set = (HashSet) newValue;
                        // All flags are cleared first so that units unchecked in the new set are
                        // dropped; for example, {"hours","minutes"} leaves only the HOURS and
                        // MINUTES flags set. The strings must match those used when seeding the
                        // set above.
                        settings.countdown.multiUnitFlags = 0;
                        if (set.contains("years")) settings.countdown.addUnitFlag(Countdown.YEARS);
                        if (set.contains("months")) settings.countdown.addUnitFlag(Countdown.MONTHS);
                        if (set.contains("weeks")) settings.countdown.addUnitFlag(Countdown.WEEKS);
                        if (set.contains("days")) settings.countdown.addUnitFlag(Countdown.DAYS);
                        if (set.contains("hours")) settings.countdown.addUnitFlag(Countdown.HOURS);
                        if (set.contains("minutes")) settings.countdown.addUnitFlag(Countdown.MINUTES);
                        if (set.contains("seconds")) settings.countdown.addUnitFlag(Countdown.SECONDS);
                        refreshState();
                        return true;
                    }
                }, null);
            }

            autoUnitPref = (SwitchPreference)findPreference("countdownAutoUnit");
            // The automatic-unit switch is kept only when the preview has a single-value view, the
            // same check used for singleUnitPref.
            if (previewView.findViewById(R.id.countdownSingleValue) == null)
                SettingsHelper.removePreference(this, autoUnitPref);
            else {
                autoUnitPref.setChecked(settings.countdown.autoUnit);
                SettingsHelper.bindPreference(autoUnitPref, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        settings.countdown.autoUnit = (boolean) newValue;
                        refreshState();
                        return true;
                    }
                }, null);
            }

            showZerosPref = (SwitchPreference)findPreference("countdownShowZeros");
            if (previewView.findViewById(R.id.years) == null)
                SettingsHelper.removePreference(this, showZerosPref);
            else {
                showZerosPref.setChecked(settings.countdown.showZeros);
                SettingsHelper.setChangeListener(context, showZerosPref, (pref, newValue) -> onShowZerosChanged(pref, newValue));
            }

            showDatePref = (SwitchPreference)findPreference("countdownShowDate");
            // The date switch stays if either the short or the long target view exists.
            if (previewView.findViewById(R.id.countdownTargetShort) == null
                    && previewView.findViewById(R.id.countdownTargetLong) == null)
                SettingsHelper.removePreference(this, showDatePref);
            else {
                showDatePref.setChecked(settings.countdown.showDate);
                SettingsHelper.setChangeListener(context, showDatePref, (pref, newValue) -> onShowDateChanged(pref, newValue));
            }

            arrowUpPref = (SwitchPreference)findPreference("countdownArrowUp");
            // Both arrow switches depend on the same countdownArrow view, so they are removed or
            // kept together.
            if (previewView.findViewById(R.id.countdownArrow) == null)
                SettingsHelper.removePreference(this, arrowUpPref);
            else {
                arrowUpPref.setChecked(settings.countdown.arrowUp);
                SettingsHelper.setChangeListener(context, arrowUpPref, (pref, newValue) -> onArrowUpChanged(pref, newValue));
            }

            arrowDownPref = (SwitchPreference)findPreference("countdownArrowDown");
            if (previewView.findViewById(R.id.countdownArrow) == null)
                SettingsHelper.removePreference(this, arrowDownPref);
            else {
                arrowDownPref.setChecked(settings.countdown.arrowDown);
                SettingsHelper.setChangeListener(context, arrowDownPref, (pref, newValue) -> onArrowDownChanged(pref, newValue));
            }

            showUnitsPref = (SwitchPreference)findPreference("countdownShowUnits");
            // The units switch stays if any one of the three unit-label views exists.
            if (previewView.findViewById(R.id.yearsUnit) == null
                    && previewView.findViewById(R.id.countdownSingleUnitShort) == null
                    && previewView.findViewById(R.id.countdownSingleUnitLong) == null)
                SettingsHelper.removePreference(this, showUnitsPref);
            else {
                showUnitsPref.setChecked(settings.countdown.showUnits);
                SettingsHelper.setChangeListener(context, showUnitsPref, (pref, newValue) -> onShowUnitsChanged(pref, newValue));
            }

            // The forward switch has no preview check, so it is never removed, and its value also
            // governs whether arrowUpPref is enabled in refreshState.
            TwoStatePreference forwardPref = (SwitchPreference)findPreference("countdownForward");
            forwardPref.setChecked(settings.countdown.forward);
            SettingsHelper.setChangeListener(context, forwardPref, (pref, newValue) -> onForwardChanged(pref, newValue));

            singleUnitPref = (ListPreference)findPreference("countdownSingleUnit");
            if (previewView.findViewById(R.id.countdownSingleValue) == null)
                SettingsHelper.removePreference(this, singleUnitPref);
            else {
                // The seconds entry is removed before setValue, so on a widget the list no longer
                // offers seconds.
                if (settings.widgetId != 0)
                    SettingsHelper.removeListEntry(singleUnitPref, "seconds");
                singleUnitPref.setValue(settings.countdown.singleUnit);
                SettingsHelper.bindPreference(singleUnitPref, context, activity, settingsState, 901, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        settings.countdown.singleUnit = (String) newValue;
                        refreshState();
                        return true;
                    }
                }, null);
            }

            // Clicking the preview entry opens a dialog through SettingsHelper instead of changing
            // a setting.
            SettingsHelper.setClickListener(context, findPreference("preview"), pref -> onPreviewClicked(pref));
            // This runs last because refreshState dereferences fields assigned above; it sets the
            // initial summaries and enabled states.
            refreshState();
        }

        /**
         * Returning true marks the click as handled.
         */
        private boolean onPreviewClicked(Preference pref) {
            SettingsHelper.showPremiumDialog(activity, 1, settingsState, settings);
            return true;
        }
    }
}
