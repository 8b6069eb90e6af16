/*
 * Lets the user browse internet radio stations from the radio-browser service, narrow and sort
 * them locally, preview one by playing it, and write the chosen stations into the activity's
 * intent. The activity builds the list fragment, sets which list-editor buttons it offers, and on
 * back stops playback and saves the fragment's choices under the "Radio" suffix. The fragment
 * fetches stations on a background thread into allStations, and sortItems derives
 * filteredStations, which getItems hands to the base list editor. Dialog flows chain callbacks: a
 * text or choice dialog leaves its answer in inputText, and an apply method copies it into
 * requestData or filterData before the next step runs.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.audio.ExternSound;
import app.audio.SoundDescriptor;
import app.settings.BooleanCallback;
import app.settings.SettingsHelper;
import app.system.SoundManager;

import com.gallatra.weatherproof.R;

import de.sfuhrm.radiobrowser4j.FieldName;
import de.sfuhrm.radiobrowser4j.Limit;
import de.sfuhrm.radiobrowser4j.ListParameter;
import de.sfuhrm.radiobrowser4j.Paging;
import de.sfuhrm.radiobrowser4j.RadioBrowser;
import de.sfuhrm.radiobrowser4j.SearchMode;
import de.sfuhrm.radiobrowser4j.Station;

import app.util.Action;
import app.list.ListEditorFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRadioActivity extends SettingsHostActivity {

    /**
     * Created in onCreate; onBackPressed dereferences it and its loadingHelper, so both must be
     * set before back is pressed.
     */
    RadioListFragment state;
    @Override
    public void onBackPressed() {
        // Playback is stopped first so a previewed stream does not keep playing after the screen
        // closes.
        state.loadingHelper.stopPlayback();
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // The "Radio" suffix matches the one the fragment's onCreate passes to loadPreferences, so
        // the saved request, filter and sort come back on the next visit.
        state.savePreferences(editor, "Radio");
        editor.apply();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags choose the list editor's controls: no name field or shuffle, two extra buttons
        // (server request and local filter), sorting, and selection without editing.
        this.state = new RadioListFragment();
        this.state.nameEnabled = false;
        this.state.shuffleEnabled = false;
        this.state.extraEnabled = true;
        this.state.extra2Enabled = true;
        this.state.sortEnabled = true;

        this.state.selectEnabled = true;
        this.state.editEnabled = false;

        final Intent startIntent = getIntent();
        // The extra "multiSelect" is read into multiSelection. When the extra is absent, the
        // fragment's existing value is kept.
        this.state.multiSelection = startIntent.getBooleanExtra("multiSelect", this.state.multiSelection);
        this.attachFragment(this.state, savedInstanceState);

        // Assigned after attaching; the fragment only touches loadingHelper in onItemsChanged and
        // onSelectionChanged, and the activity in onBackPressed.
        state.loadingHelper = new SoundManager(this);
    }

    public static class RadioListFragment extends ListEditorFragment {
        /** App setting: the radio-browser API address (default: the address RadioBrowser(int, String) uses). */
        public static final String SERVER_URL = "radioServerUrl";
        /**
         * App preferences, read in onCreate for the saved state and the server address.
         */
        SharedPreferences prefs;
        public SoundManager loadingHelper;


        /**
         * Built in onCreate; every station and category request goes through it, from background
         * threads.
         */
        RadioBrowser browser;
        /**
         * Written by loadCategoryEntries on the worker thread and read by showCategoryChoice,
         * which runs on the UI thread only after that load succeeds.
         */
        List<Map.Entry<String, Integer>> categoryEntries;
        /**
         * Caps both the top-voted/top-clicked lists and the search results, which queryStations
         * requests as one page of this size.
         */
        Limit limit = Limit.of(10000);
        /**
         * The last server result, replaced as a whole on each successful load; filtering never
         * removes from it.
         */
        ArrayList<Station> allStations = new ArrayList<>();
        /**
         * The subset of allStations that passes the local filter, rebuilt by every sortItems call;
         * positions used by getItemLabel, getStationItem and selections index into this list.
         */
        ArrayList<Station> filteredStations = new ArrayList<>();
        /**
         * String codes compared against the values arrays of the dialogs: requestCategory and
         * requestData decide what the server returns, filterCategory and filterData narrow that
         * result locally.
         */
        public String sortCategory = "VOTES";
        public String requestCategory = "mostVoted";
        public String requestData = "";
        public String filterCategory = "none";
        public String filterData = "";

        /**
         * For "tag", "language", "country" and "state", offers every value found in allStations
         * with its count; for example stations tagged [jazz, news] and [jazz] give "jazz (2)" and
         * "news (1)". Any other category yields an empty map and so a dialog without items.
         */
        private void chooseFilterValue(final Action callback) {
            if ("name".equals(filterCategory))
                askText(() -> applyFilterText(callback));
            else if ("none".equals(filterCategory)) {
                filterData = "";
                callback.run();
            }
            else {
                final Map<String, Integer> options = new HashMap<>();
                for (final Station station : allStations) {
                    if ("tag".equals(filterCategory)) {
                        for (final String value : station.getTagList())
                            countKey(options, value);
                    } else if ("language".equals(filterCategory)) {
                        for (final String value : station.getLanguageList())
                            countKey(options, value);
                    } else if ("country".equals(filterCategory)) {
                        countKey(options, station.getCountry());
                    } else if ("state".equals(filterCategory)) {
                        countKey(options, station.getState());
                    }
                }
                // Copying the entry set into a list lets showChoiceDialog sort it and index the
                // clicked row.
                showChoiceDialog(new ArrayList(options.entrySet()), () -> applyFilterChoice(callback));
            }
        }

        /**
         * inputText holds what the dialog just stored through onTextEntered or onEntryChosen; the
         * same holds for the other apply methods.
         */
        private void applyFilterText(final Action callback) {
            filterData = inputText;
            callback.run();
        }

        private void applyFilterChoice(final Action callback) {
            filterData = inputText;
            callback.run();
        }

        private void applyRequestText(final Action callback) {
            requestData = inputText;
            callback.run();
        }

        /**
         * Runs on the worker thread via runWithProgress. For a requestCategory other than tag,
         * country or language, result stays null, entrySet throws, and runTask's catch dismisses
         * the progress dialog without showing a choice.
         */
        private void loadCategoryEntries() {
            Map<String, Integer> result = null;
            if ("tag".equals(requestCategory))
                result = browser.listTags();
            else if ("country".equals(requestCategory))
                result = browser.listCountries();
            else if ("language".equals(requestCategory))
                result = browser.listLanguages();
            categoryEntries = new ArrayList<>(result.entrySet());
        }

        private void applyRequestChoice(final Action callback) {
            requestData = inputText;
            callback.run();
        }

        private void showCategoryChoice(final Action callback) {
            showChoiceDialog(categoryEntries, () -> applyRequestChoice(callback));
        }

        /**
         * Stores the entry's key, not its "key (count)" label, so requestData or filterData
         * receives the bare value.
         */
        private void onEntryChosen(final List<Map.Entry<String, Integer>> entries, final Action callback, final DialogInterface dialog, final int which) {
            inputText = entries.get(which).getKey();
            callback.run();
        }

        /**
         * Sorts the passed list in place, so categoryEntries keeps the sorted order. For ("", 5),
         * ("rock", 3), ("jazz", 7) the rows read "jazz (7)", "rock (3)", " (5)": empty keys go
         * last whatever their count.
         */
        private void showChoiceDialog(final List<Map.Entry<String, Integer>> entries, final Action callback) {
            // empty keys go last, the rest by descending count
            Collections.sort(entries, (a, b) -> {
                if ("".equals(a.getKey()) && "".equals(b.getKey()))
                    return 0;
                if ("".equals(a.getKey()))
                    return 1;
                if ("".equals(b.getKey()))
                    return -1;
                return b.getValue() - a.getValue();
            });
            final CharSequence[] list = new CharSequence[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                final Map.Entry<String, Integer> entry = entries.get(i);
                list[i] = entry.getKey() + " (" + entry.getValue() + ")";
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.make_selection);
            builder.setItems(list, (dialog, which) -> onEntryChosen(entries, callback, dialog, which));
            builder.create().show();
        }

        /**
         * Tallies occurrences; the first "jazz" stores 1, the second raises it to 2.
         */
        private void countKey(final Map<String, Integer> options, final String key) {
            Integer value = options.get(key);
            if (value == null) value = 0;
            options.put(key, value + 1);
        }

        /**
         * The OK button is disabled right after show and re-enabled whenever the text is
         * non-empty, so the callback only ever receives non-empty text; cancel ends the chain and
         * leaves all state unchanged.
         */
        private void askText(final Action callback) {
            final EditText input = new EditText(context);
            input.setMaxLines(6);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.name);
            builder.setView(input);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> onTextEntered(input, callback, dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> ignoreDialog(dialog, which));
            final AlertDialog alert = builder.create();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!input.getText().toString().isEmpty());
                }
            });

            // getButton only returns the button once the dialog is shown, so the initial disabling
            // has to follow show.
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Scratch value shared by every dialog flow; each flow overwrites it before its apply
         * method reads it.
         */
        String inputText="";

        private void onTextEntered(final EditText input, final Action callback, final DialogInterface dialog, final int which) {
            inputText = input.getText().toString();
            callback.run();
        }

        private static void ignoreDialog(final DialogInterface dialog, final int which) {
        }

        // keeps only the stations matching the current filter, then sorts them
        @Override
        public void sortItems() {
            // A fresh list is built rather than cleared, so a previous filteredStations reference
            // is not changed. Tag and language need an exact entry in the station's list; name and
            // state match case-insensitive substrings, so "jazz" keeps "Smooth JAZZ FM"; country
            // needs a case-insensitive full match. An unrecognized filterCategory drops every
            // station.
            filteredStations = new ArrayList<>();
            for (final Station station : allStations) {
                if ("none".equals(filterCategory)) {
                } else if ("tag".equals(filterCategory)) {
                    if (!station.getTagList().contains(filterData))
                        continue;
                } else if ("language".equals(filterCategory)) {
                    if (!station.getLanguageList().contains(filterData))
                        continue;
                } else if ("name".equals(filterCategory)) {
                    if (!station.getName().toLowerCase().contains(filterData.toLowerCase()))
                        continue;
                } else if ("country".equals(filterCategory)) {
                    if (!station.getCountry().equalsIgnoreCase(filterData))
                        continue;
                } else if ("state".equals(filterCategory)) {
                    if (!station.getState().toLowerCase().contains(filterData.toLowerCase()))
                        continue;
                } else
                    continue;
                filteredStations.add(station);
            }
            // Filtering has to finish first, since getItems hands filteredStations to the base
            // class.
            super.sortItems();
        }

        /**
         * The progress dialog is shown on the calling thread before the worker starts, and runTask
         * dismisses it from the UI thread once runA ends.
         */
        void runWithProgress(final Action runA, final Action runB) {
            final ProgressDialog waiter = new ProgressDialog(context);
            waiter.show();
            new Thread( () -> runTask(runA, runB, waiter)).start();
        }

        void reloadStations() {
            // Loads on the worker thread, then redraws on the UI thread.
            runWithProgress(() -> loadStations(), () -> refreshIfAdded());
        }

        private void refreshIfAdded() {
            // The load can outlast the fragment; the list is only redrawn while the fragment is
            // still added.
            if (this.isAdded())
                reloadList();
        }

        /**
         * Runs off the UI thread. An unrecognized requestCategory leaves allStations as it was.
         * Filtering and sorting are posted to the UI thread ahead of the redraw callback.
         */
        private void loadStations() {
            final RadioBrowser radioBrowser = this.browser;
            // The top-voted and top-clicked lists ignore requestData; every search mode uses
            // requestData as the query text.
            if ("mostVoted".equals(requestCategory))
                allStations = new ArrayList<>(radioBrowser.listTopVoteStations(limit));
            else if ("mostListened".equals(requestCategory))
                allStations = new ArrayList<>(radioBrowser.listTopClickStations(limit));
            else if ("name".equals(requestCategory))
                allStations = queryStations(SearchMode.BYNAME);
            else if ("tag".equals(requestCategory))
                allStations = queryStations(SearchMode.BYTAG);
            else if ("country".equals(requestCategory))
                allStations = queryStations(SearchMode.BYCOUNTRY);
            else if ("state".equals(requestCategory))
                allStations = queryStations(SearchMode.BYSTATE);
            else if ("language".equals(requestCategory))
                allStations = queryStations(SearchMode.BYLANGUAGE);

            activity.runOnUiThread(() -> sortItems());
        }

        /**
         * Runs on the UI thread, dismissing the dialog before the follow-up step so that step can
         * open its own dialog.
         */
        private static void dismissAndRun(final ProgressDialog waiter, final Action callback) {
            waiter.dismiss();
            callback.run();
        }

        private void runTask(final Action runOnThread, final Action runOnMainThread, final ProgressDialog waiter) {
            // If runOnThread throws, the stack trace is printed and the dialog is dismissed, but
            // runOnMainThread does not run. A null runOnMainThread skips the dismissal.
            try {
                runOnThread.run();
                if (runOnMainThread != null)
                    activity.runOnUiThread(() -> dismissAndRun(waiter, runOnMainThread));
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> waiter.dismiss());
            }
        }

        /**
         * Asks the server for the first page of up to limit.getSize() stations, ordered by name;
         * the local sort applies on top of this order.
         */
        ArrayList<Station> queryStations(final SearchMode searchMode) {
            return new ArrayList<Station>(this.browser.listStationsBy(Paging.at(0, limit.getSize()),
                    searchMode, requestData, ListParameter.create().order(FieldName.NAME)));
        }

        /**
         * The key names differ from the field names: requestCategory and requestData live under
         * "filterCategory" and "filterData", the local filter under the keys ending in "2".
         * savePreferences must keep this mapping, and a missing key keeps the field's current
         * value.
         */
        public void loadPreferences(final SharedPreferences prefs, final String postFix) {
            sortCategory = prefs.getString("sortCategory" + postFix, sortCategory);
            requestCategory = prefs.getString("filterCategory" + postFix, requestCategory);
            requestData = prefs.getString("filterData" + postFix, requestData);
            filterData = prefs.getString("filterData2" + postFix, filterData);
            filterCategory = prefs.getString("filterCategory2" + postFix, filterCategory);
        }

        public void savePreferences(final SharedPreferences.Editor editor, final String postFix) {
            editor.putString("sortCategory" + postFix, sortCategory);
            editor.putString("filterCategory" + postFix, requestCategory);
            editor.putString("filterData" + postFix, requestData);
            editor.putString("filterData2" + postFix, filterData);
            editor.putString("filterCategory2" + postFix, filterCategory);
        }

        @Override
        public void onItemsChanged() {
            this.loadingHelper.stopPlayback();
        }

        @Override
        public String getItemLabel(int position) {
            final Station station = filteredStations.get(position);
            String data = station.getName();
            String details = null;
            if (station.getCountry() != null && !"COUNTRY".equals(sortCategory))
                details = station.getCountry() + " - ";
            if (details == null) details = "";
            if ("VOTES".equals(sortCategory))
                details += station.getVotes();
            else if ("CLICKCOUNT".equals(sortCategory))
                details += station.getClickcount();
            else if ("TAG".equals(sortCategory))
                details += station.getTags();
            else if ("COUNTRY".equals(sortCategory))
                details = station.getCountry();
            else if ("STATE".equals(sortCategory))
                details += station.getState();
            else if ("LANGUAGE".equals(sortCategory))
                details += station.getLanguage();
            else if ("CLICKTREND".equals(sortCategory))
                details += station.getClicktrend();
            if (details != null) {
                data += " (" + details + ")";
            }

            return data;
        }

        /**
         * Empty strings sort after non-empty ones, so "" against "rock" gives 1 and "rock" comes
         * first; two non-empty values compare case-insensitively.
         */
        int compareNullable(final String a, final String b) {
            if (a.isEmpty() && b.isEmpty()) return 0;
            if (b.isEmpty()) return -1;
            if (a.isEmpty()) return 1;
            return a.compareToIgnoreCase(b);
        }


        @Override
        public int compareItems(Object o1, Object o2) {
            final Station a = ((Station) o1);
            final Station b = ((Station) o2);

            if ("VOTES".equals(sortCategory))
                return b.getVotes().compareTo(a.getVotes());
            if ("CLICKCOUNT".equals(sortCategory))
                return b.getClickcount().compareTo(a.getClickcount());
            if ("NAME".equals(sortCategory))
                return compareNullable(a.getName(), b.getName());
            if ("TAG".equals(sortCategory))
                return compareNullable(a.getTags(), b.getTags());
            if ("COUNTRY".equals(sortCategory))
                return compareNullable(a.getCountry(), b.getCountry());
            if ("STATE".equals(sortCategory))
                return compareNullable(a.getState(), b.getState());
            if ("LANGUAGE".equals(sortCategory))
                return compareNullable(a.getLanguage(), b.getLanguage());
            if ("CLICKTREND".equals(sortCategory))
                return b.getClicktrend().compareTo(a.getClicktrend());
            return 0;
        }

        /**
         * pos indexes filteredStations; the stream URL and station name go into the sound, with an
         * empty third argument.
         */
        public ExternSound getStationItem(final int pos) {
            final Station station = filteredStations.get(pos);
            return new ExternSound(filteredStations.get(pos).getUrl(), station.getName(), "");
        }

        @Override
        public void onSelectionConfirmed(final List<Integer> selection) {
            final Intent intent = activity.getIntent();
            final SoundDescriptor item = new SoundDescriptor();

            intent.putExtra("numList", selection.size());
            int index = 0;
            for (final int i : selection) {
                item.setFromSound(getStationItem(i));
                item.writeToIntent(intent, String.valueOf(index));
                index++;
            }
            // Ending through the activity's onBackPressed also stops playback and saves the
            // preferences.
            activity.onBackPressed();
        }

        /**
         * Looks up the display entry for the current filter code and appends the filter value only
         * when it is non-empty.
         */
        @Override
        public String getExtra2Label() {
            final String[] entries = getResources().getStringArray(R.array.radioFilter2Entries);
            final String[] values = getResources().getStringArray(R.array.radioFilter2Values);
            String text = context.getString(R.string.filter) + ": " + SettingsHelper.findEntryForValue(filterCategory, entries, values);
            if (filterData != null) if (!filterData.isEmpty()) text += " (" + filterData + ")";
            return text;
        }

        /**
         * Entries and values are parallel arrays, so the clicked index picks the code at the same
         * position.
         */
        @Override
        public void onExtra2Action() {
            final String[] entries = getResources().getStringArray(R.array.radioFilter2Entries);
            final CharSequence[] values = getResources().getStringArray(R.array.radioFilter2Values);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.make_selection);
            builder.setItems(entries, (dialog, which) -> onFilterSelected(values, dialog, which));
            builder.create().show();
        }

        private void onFilterSelected(final CharSequence[] values, final DialogInterface dialog, final int which) {
            filterCategory = values[which].toString();
            // Changing the filter re-filters the already loaded stations; it makes no server
            // request.
            chooseFilterValue(() -> refreshAll());
        }

        /**
         * Labels first, then filteredStations is rebuilt, then the list is redrawn from it.
         */
        private void refreshAll() {
            updateButtons();
            sortItems();
            reloadList();
        }

        @Override
        public List getItems() {
            return this.filteredStations;
        }

        /**
         * The entered link is used as both the stream URL and the display name.
         */
        private void addStation(ExternSound newSound) {
            final Station station = new Station();
            station.setUrl(newSound.soundName);
            station.setName(newSound.soundName);
            this.addItem(station, true);
        }

        @Override
        public void addNewItem() {
            // The dialog's callback receives the new sound built from the entered link.
            SettingsHelper.showStreamLinkDialog(context, c -> addStation(c));
        }

        /**
         * The callback from the base class runs only after sortCategory is updated.
         */
        @Override
        public void chooseAction(Action callback) {
            final String[] entries = getResources().getStringArray(R.array.radioSortEntries);
            final CharSequence[] values = getResources().getStringArray(R.array.radioSortValues);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.make_selection);
            builder.setItems(entries, (dialog, which) -> this.onSortSelected(values, callback, dialog, which));
            builder.create().show();
        }

        private void onSortSelected(final CharSequence[] values, final Action callback, final DialogInterface dialog, final int which) {
            // Stores the code, not the display entry, since compareItems and getItemLabel test
            // codes.
            sortCategory = values[which].toString();
            callback.run();
        }

        @Override
        public void confirm(BooleanCallback callback) {
        }

        /**
         * Shows the display entry matching the current sort code.
         */
        @Override
        public String getSortLabel() {
            final String[] entries = getResources().getStringArray(R.array.radioSortEntries);
            final String[] values = getResources().getStringArray(R.array.radioSortValues);
            return context.getString(R.string.sort) + ": " + SettingsHelper.findEntryForValue(sortCategory, entries, values);
        }

        /**
         * Same layout as getExtra2Label, for the server request category and its value.
         */
        @Override
        public String getExtraLabel() {
            final String[] entries = getResources().getStringArray(R.array.radioRequestEntries);
            final String[] values = getResources().getStringArray(R.array.radioRequestValues);
            String text = context.getString(R.string.list) + ": " + SettingsHelper.findEntryForValue(requestCategory, entries, values);
            if (requestData != null) if (!requestData.isEmpty()) text += " (" + requestData + ")";
            return text;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Preferences load before the browser is built and the first load starts, so the saved
            // request category and value drive that load.
            super.onCreate(savedInstanceState);
            this.prefs = SettingsHelper.getAppPreferences(this.context);
            this.loadPreferences(prefs, "Radio");
            // Names the Jersey client as the JAX-RS ClientBuilder implementation that the
            // radio-browser library's HTTP client is created from.
            System.setProperty("jakarta.ws.rs.client.ClientBuilder",
                    "org.glassfish.jersey.client.JerseyClientBuilder");
            // The server address comes from the SERVER_URL setting with a built-in default; the
            // other arguments are the timeout and the user agent sent to the service.
            browser = new RadioBrowser(prefs.getString(SERVER_URL, "https://at1.api.radio-browser.info/"), 5000, "radioapp.example/1.0");
            // The first load runs in the background behind a progress dialog.
            this.reloadStations();
        }

        @Override
        public String getListName() {
            return "";
        }

        @Override
        public void setListName(String name) {

        }

        /**
         * Same dialog pattern as onExtra2Action, but for what to fetch from the server.
         */
        @Override
        public void onExtraAction() {
            final String[] entries = getResources().getStringArray(R.array.radioRequestEntries);
            final CharSequence[] values = getResources().getStringArray(R.array.radioRequestValues);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.make_selection);
            builder.setItems(entries, (dialog, which) -> onRequestSelected(values, dialog, which));
            builder.create().show();
        }

        @Override
        public void onSelectionChanged(final int pos, final boolean check) {
            // Any running preview stops before another starts, so at most one stream plays;
            // unchecking only stops.
            loadingHelper.stopPlayback();
            // Plays the checked station at half volume on the music stream.
            if (check) loadingHelper.startSound(context, 0.5f, false, false,
                    false, this.getStationItem(pos), AudioManager.STREAM_MUSIC, true);
            super.onSelectionChanged(pos, check);
        }

        private void onRequestSelected(final CharSequence[] values, final DialogInterface dialog, final int which) {
            // A new request category triggers a value prompt, then a reload.
            requestCategory = values[which].toString();
            chooseRequestValue(() -> resetFilter());
        }

        /**
         * The local filter is cleared and the button labels refreshed before the new stations are
         * fetched, so the new result shows unfiltered.
         */
        private void resetFilter() {
            filterCategory = "none";
            filterData = "";
            updateButtons();

            reloadStations();
        }

        /**
         * Name and state take typed text, the top lists need no value, and the remaining
         * categories first fetch their value list with counts from the server on the worker
         * thread, then offer it as a choice.
         */
        private void chooseRequestValue(final Action callback) {
            if ("name".equals(requestCategory) || "state".equals(requestCategory))
                askText(() -> applyRequestText(callback));
            else if ("mostVoted".equals(requestCategory) || "mostListened".equals(requestCategory)) {
                requestData = "";
                callback.run();
            } else {
                runWithProgress(() -> loadCategoryEntries(), () -> showCategoryChoice(callback));
            }
        }

    }
}
