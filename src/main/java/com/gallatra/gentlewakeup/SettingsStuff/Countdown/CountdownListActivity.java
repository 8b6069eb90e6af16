/*
 * Lists the stored countdowns and sends edits to other activities. Items come straight from
 * proSettings.countdowns. Each label is the countdown's text and time, marked inactive when the
 * countdown is missing from the cached activeCountdowns. Selecting an item starts the easy editor
 * with request code 1, and adding starts the chooser with code 9. onActivityResult applies what
 * comes back, and after a code 9 result it opens the editor on the new item at once. The two extra
 * buttons switch the mode and transfer countdowns as share URLs.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import app.countdown.Countdown;
import app.countdown.CountdownResult;
import app.list.ListEditorFragment;
import app.settings.SettingsHelper;
import logging.AppLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.weatherproof.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity to list existing countdowns
 */
public class CountdownListActivity extends SettingsHostActivity {

    CountdownListFragment listFragment;

    @Override
    public void onBackPressed() {
        // Calls reloadSettings on the list before the default back handling finishes the activity.
        listFragment.reloadSettings();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is configured with naming and shuffling off, and with both extra buttons and
        // sorting on.
        listFragment = new CountdownListFragment();
        listFragment.nameEnabled = false;
        listFragment.shuffleEnabled = false;
        listFragment.extraEnabled = true;
        listFragment.extra2Enabled = true;
        listFragment.sortEnabled = true;
        attachFragment(listFragment, savedInstanceState);
    }

    public static class CountdownListFragment extends ListEditorFragment {

        /**
         * Cached result of getActiveCountdowns, which getItemLabel checks. It is refreshed in
         * onCreate, onItemsChanged and after a mode change, so it must be refreshed after any
         * change to the list or the mode.
         */
        ArrayList<Countdown> activeCountdowns;

        boolean stopImport;

        final int addRequestCode = 9;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activeCountdowns = settingsState.appSettings.proSettings.getActiveCountdowns();
        }

        @Override
        public void onItemsChanged() {
            activeCountdowns = settingsState.appSettings.proSettings.getActiveCountdowns();
        }

        /**
         * The key holds the index, for example index 2 gives "countdownListIndex2".
         * onActivityResult uses this key to reload the edited countdown from app preferences.
         */
        @Override
        public void onSelectionChanged(int index, boolean changed) {
            CountdownResult result = new CountdownResult();
            result.countdown = settingsState.appSettings.proSettings.countdowns.get(index);
            result.key = "countdownListIndex" + String.valueOf(index);
            result.index = index;

            CountdownBaseFragment.startSettingsFragment(this, settingsState, result, 1, CountdownEasyActivity.class);
        }

        /**
         * Starts from a countdown with empty text and sends it to the chooser with request code 9.
         */
        @Override
        public void addNewItem() {
            CountdownResult result = new CountdownResult();
            result.countdown = new Countdown("");
            CountdownBaseFragment.startSettingsFragment(this, settingsState, result, 9,
                    CountdownChooseActivity.class);
        }

        @Override
        public List getItems() {
            return settingsState.appSettings.proSettings.countdowns;
        }

        @Override
        public String getListName() {
            return "Countdowns";
        }

        @Override
        public void setListName(String name) {

        }

        /**
         * Builds "text - time and date", for example "Trip - <formatted date>". An item not found
         * by contains in activeCountdowns gets " (<inactive>)" added.
         */
        @Override
        public String getItemLabel(int index) {
            Calendar now = Calendar.getInstance();
            Countdown countdown = settingsState.appSettings.proSettings.countdowns.get(index);
            String name = countdown.text + " - " + countdown.formatTimeAndDate(context, now, false);
            if (!activeCountdowns.contains(countdown)) {
                name += " (" + activity.getString(R.string.inactive) + ")";
            }
            return name;
        }

        /**
         * Orders countdowns by their next occurrence after now. Comparing the two values avoids
         * subtraction, so their long difference is never cut to an int. For example, 1000 against
         * 5000 gives -1.
         */
        @Override
        public int compareItems(Object item1, Object item2) {
            Calendar now = Calendar.getInstance();
            long time1 = ((Countdown)item1).getNextOccurrence(now).getTimeInMillis();
            long time2 = ((Countdown)item2).getNextOccurrence(now).getTimeInMillis();
            if (time1 < time2) {
                return -1;
            }
            if (time1 > time2) {
                return 1;
            }
            return 0;
        }

        @Override
        public String getExtra2Label() {
            return context.getString(R.string.transfer);
        }

        @Override
        public void onExtra2Action() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.transfer_countdowns);
            builder.setMessage(R.string.transfer_desc);
            builder.setPositiveButton(R.string.export, (dialog, which) -> onExportClick(dialog, which));
            builder.setNeutralButton(R.string.import_string, (dialog, which) -> onImportClick(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
            builder.create().show();
        }

        /**
         * The message is the description and a blank line, then each URL followed by " & " and a
         * newline. Import strips the newlines, so "url1 & url2" still splits at the spaces.
         */
        private void onExportClick(DialogInterface dialog, int which) {
            String message = context.getString(R.string.transfer_desc) + "\n\n";
            for (int i = 0; i < settingsState.appSettings.proSettings.countdowns.size(); i++) {
                Countdown countdown = settingsState.appSettings.proSettings.countdowns.get(i);
                message += SettingsHelper.buildShareUrl(countdown) + " & \n";
            }
            SettingsHelper.shareText(context, message, context.getString(R.string.share), context.getString(R.string.transfer_countdowns));
        }

        /**
         * Does nothing when the clipboard is empty, and reads only the first clip item.
         */
        private void onImportClick(DialogInterface dialog, int which) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip()) {
                return;
            }
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            String clipText = item.coerceToText(context).toString();

            try {
                // Once the line breaks are gone, each \S* match stops at the space before "&", so
                // each URL is taken whole.
                String data = clipText.trim().replace("\n", "").replace("\r", "");

                // Each shared URL carries the countdown in its "link" query parameter
                Pattern urlPattern = Pattern.compile("\\bhttp\\S*");
                Matcher matcher = urlPattern.matcher(data);
                stopImport = false;
                int foundCount = 0;
                while (!stopImport && matcher.find()) {
                    String pageUrl = matcher.group();
                    Uri uri = Uri.parse(pageUrl);
                    // The "link" parameter is itself parsed as a URI. A countdown is added and
                    // counted only when parseCountdownLink returns true.
                    String link = uri.getQueryParameter("link");
                    if (link != null) {
                        Countdown countdown = new Countdown("");
                        if (SettingsHelper.parseCountdownLink(context, 0, countdown, Uri.parse(link), false)) {
                            addItem(countdown, false);
                            foundCount++;
                        }
                    }
                }

                // When something was imported and older items remain, the user is asked whether to
                // delete them. Otherwise the list's settings are just reloaded.
                if (foundCount > 0 && getItems().size() > foundCount) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.delete_previous_countdowns);
                    final int finalFoundCount = foundCount;
                    builder.setPositiveButton(R.string.yes, (d, which2) -> onDeleteOldConfirm(finalFoundCount, d, which2));
                    builder.setNegativeButton(R.string.no, (d, which2) -> onCancelDelete(d, which2));
                    builder.create().show();
                } else {
                    reloadSettings();
                }

            } catch (Exception ex) {
                AppLog.Logger.log("Error", ex.getMessage());
            }
        }

        /**
         * Removes index 0 until only foundCount items are left. For example, 3 old and 2 imported
         * items give a size of 5, so index 0 is removed three times.
         */
        private void onDeleteOldConfirm(int foundCount, DialogInterface dialog, int js) {
            while (getItems().size() > foundCount) {
                removeItem(0);
            }
            reloadSettings();
        }

        private void onCancelDelete(DialogInterface dialog, int js) {
            reloadSettings();
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
        }

        /**
         * The label is the mode string, a colon, and the short entry whose value matches
         * proSettings.mode.
         */
        @Override
        public String getExtraLabel() {
            String summary = context.getString(R.string.mode) + ": ";
            summary += SettingsHelper.findEntryForValue(settingsState.appSettings.proSettings.mode,
                    getResources().getStringArray(R.array.countdownModeShortEntries),
                    getResources().getStringArray(R.array.countdownModeValues));
            return summary;
        }

        @Override
        public void onExtraAction() {
            String[] entries = getResources().getStringArray(R.array.countdownModeEntries);
            CharSequence[] values = getResources().getStringArray(R.array.countdownModeValues);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.countdown_present);
            // Entries and values match by position. The chosen value becomes the mode, the active
            // set is recomputed, and the list, settings and buttons are refreshed.
            builder.setItems(entries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    settingsState.appSettings.proSettings.mode = values[which].toString();
                    activeCountdowns = settingsState.appSettings.proSettings.getActiveCountdowns();
                    reloadList();
                    reloadSettings();
                    updateButtons();
                }
            });
            builder.create().show();
        }

        /**
         * Only RESULT_OK is acted on. With code 1, the countdown at result.index is reloaded from
         * preferences under result.key, or removed when the result carries no countdown.
         * refreshState and updateButtons still run for every result, including cancelled ones.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1) {
                    CountdownResult result = new CountdownResult();
                    result.loadFromIntent(data, context);
                    if (result.countdown != null) {
                        settingsState.appSettings.proSettings.countdowns.get(result.index).loadFromPreferences(SettingsHelper.getAppPreferences(context), result.key);
                    } else {
                        settingsState.appSettings.proSettings.countdowns.remove(result.index);
                    }
                    onItemsChanged();
                    reloadList();
                    reloadSettings();
                } else if (requestCode == 9) {
                    CountdownResult result = new CountdownResult();
                    result.loadFromIntent(data, context);
                    // Adds the chosen countdown and opens it with onSelectionChanged, which starts
                    // the easy editor with code 1, so a new countdown goes straight into editing.
                    int index = addItem(result.countdown, false);
                    onSelectionChanged(index, true);
                }
            }

            refreshState();
            updateButtons();
        }
    }
}
