/*
 * Edits a sound playlist in a settings screen and saves it to the app's shared preferences.
 * onCreate attaches a PlayListSettings fragment, then gives it a SoundManager and a Playlist built
 * from a SoundDescriptor taken from the saved state or the launching intent. Adding an item opens
 * a category dialog, and the chosen category leads to a radio stream picker, a single-tap custom
 * sound list that opens an editor, or a multi-choice list confirmed with OK. The fragment's
 * playList, soundProvider and currentDialog are shared by all these listeners, and the playlist is
 * written back on back press and when instance state is saved.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.gallatra.weatherproof.R;

import app.audio.ExternSound;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundCallback;
import app.audio.SoundDescriptor;
import app.list.ListEditorFragment;
import app.settings.SettingsHelper;
import app.settings.EntryValues;
import app.system.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.AppLog;

public class PlayListActivity extends SettingsHostActivity {

    /**
     * Fragment created in onCreate; onBackPressed, savePlaylist and onSaveInstanceState
     * dereference it, so they rely on onCreate having run first.
     */
    PlayListSettings state;

    /**
     * Adapts ListEditorFragment to a Playlist: getItems hands back playList.sounds itself, so
     * items the base class adds or removes change the playlist directly.
     */
    public static class PlayListSettings extends ListEditorFragment {
        /**
         * Assigned by the activity right after the fragment is attached; it plays previews and is
         * stopped whenever the list or selection changes.
         */
        public SoundManager soundProvider;
        Playlist playList;
        /**
         * Last sound-choice dialog built by CategoryClickListener; MultiChoiceListener refreshes
         * the OK button of this dialog, not of the one passed to it.
         */
        AlertDialog currentDialog;

        @Override
        public void setListName(String text) {
            playList.listName=text;
        }

        @Override
        public String getListName() {
            return playList.listName;
        }

        @Override
        public List getItems() {
            return playList.sounds;
        }

        @Override
        public void onCreate(Bundle save) {super.onCreate(save);}

        /**
         * Enables OK only while at least one row is checked, so checking one row enables it and
         * unchecking that row disables it again.
         */
        public void updateOkButton(AlertDialog dialog) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(dialog.getListView().getCheckedItemCount()>0);
        }

        @Override
        public int compareItems(Object item1, Object item2) {
            // Treats every pair of items as equal, so comparison never imposes an order on the
            // playlist.
            return 0;
        }

        /**
         * labels and values are parallel lists: the same index must refer to the same entry in
         * both.
         */
        public Sound createSoundItem(ArrayList<String> labels, ArrayList<String> values, int index) {
            return SettingsHelper.createSelectionItem(context, values.get(index), labels.get(index));
        }
        @Override
        public void onItemsChanged() {
            // Stops any running preview so a moved or removed item does not keep playing.
            soundProvider.stopPlayback();
        }

        @Override
        public void onSelectionChanged(int index, boolean selected) {
            // Any earlier preview is stopped before a newly selected item's sound is started, and
            // the base class is told of the change afterwards.
            soundProvider.stopPlayback();
            if(selected) {
                Sound currentSound=playList.sounds.get(index);
                soundProvider.startSound(context, 0.5F, false, false, false, currentSound, 3,true);
            }
            super.onSelectionChanged(index, selected);
        }

        @Override
        public void addNewItem() {
            AppLog.logger.log("","Playlist newItemRequested");
            // The two string arrays are passed to createSoundOptions as a pair, and the dialog
            // shows categories.values while the listener matches the clicked position against
            // categories.names, so both must stay in the same order.
            String[] labels=context.getResources().getStringArray(R.array.soundCategoryEntries);
            String[] values=context.getResources().getStringArray(R.array.soundCategoryValues);
            EntryValues categories = SettingsHelper.createSoundOptions(values, labels);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.make_selection);
            CategoryClickListener clickListener=new CategoryClickListener(this, categories);
            builder.setItems(categories.values, clickListener);
            // showDialog
            builder.create().show();
        }

        @Override
        public String getItemLabel(int index) {
            Sound sound=playList.sounds.get(index);
            // describeWithError builds the row text from the sound at that index.
            return SettingsHelper.describeWithError(this.context, sound);
        }

        /**
         * Neither extra action is offered: both labels are null and both handlers do nothing.
         */
        @Override
        public String getExtraLabel() {
            return null;
        }

        @Override
        public void onExtraAction() {
        }

        @Override
        public String getExtra2Label() {
            return null;
        }

        @Override
        public void onExtra2Action() {
        }

        /**
         * Handles a tap in the category dialog by comparing the category name: "soundRadio" opens
         * a stream picker, "soundCustom" a single-tap list, and any other name a multi-choice
         * list.
         */
        static class CategoryClickListener implements DialogInterface.OnClickListener {

            final PlayListActivity.PlayListSettings settings;
            final EntryValues options;

            CategoryClickListener(PlayListActivity.PlayListSettings settings, EntryValues options) {
                super();
                this.settings = settings;
                this.options = options;
            }

            /**
             * Runs only when the first argument equals Activity.RESULT_OK and "numList" is
             * positive. Sound i is read under the key String.valueOf(i); with numList 3 it reads
             * "0", "1" and "2", and passes true to addItem only for "2".
             */
            private void addRadioResults(int requestCode, Intent data) {
                if (requestCode == Activity.RESULT_OK) {
                    int soundCount = data.getIntExtra("numList", 0);
                    if (soundCount > 0) {
                        for (int i = 0; i < soundCount; i++) {
                            SoundDescriptor descr = new SoundDescriptor();
                            descr.readFromIntent(data, String.valueOf(i));
                            settings.addItem(descr.createSound(settings.context), i == soundCount - 1);
                        }
                    }
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int index) {
                AppLog.logger.log("", "category builder onClick");
                ArrayList<String> labels;
                ArrayList<String> values;
                if (options.names[index].toString().equalsIgnoreCase("soundRadio")) {
                    // Below API 24 a stream link dialog returns one sound to onRadioChosen; from
                    // API 24 on, SelectRadioActivity is launched with multiSelect set, and its
                    // result is handed to addRadioResults.
                    if (Build.VERSION.SDK_INT < 24) {
                        SettingsHelper.showStreamLinkDialog(settings.context, this::onRadioChosen);
                    } else {
                        Intent intent = settings.activity.settingsFragment.createIntent(SelectRadioActivity.class);
                        intent.putExtra("multiSelect", true);
                        settings.activity.settingsFragment.launchForResult(intent, this::addRadioResults);
                    }
                } else {
                    labels = new ArrayList<String>();
                    values = new ArrayList<String>();
                    // "soundAll" gathers its entries through collectSoundEntries; every other
                    // category name must have string arrays named after it plus "Values" and
                    // "Entries", since they are looked up by name.
                    if (options.names[index].toString().equalsIgnoreCase("soundAll")) {
                        SettingsHelper.collectSoundEntries(settings.context, settings.activity, false, options.names[index].toString(), labels, values);
                    } else {
                        values = new ArrayList<String>(Arrays.asList(settings.activity.getResources().getStringArray(settings.activity.getResources().getIdentifier(options.names[index].toString() + "Values", "array", settings.activity.getPackageName()))));
                        labels = new ArrayList<String>(Arrays.asList(settings.activity.getResources().getStringArray(settings.activity.getResources().getIdentifier(options.names[index].toString() + "Entries", "array", settings.activity.getPackageName()))));
                    }

                    // The raw entries are copied into arrays and the lists are cleared, so
                    // filterEntries can refill the same list objects with only the entries that
                    // pass the filter.
                    CharSequence[] choices = labels.toArray(new CharSequence[labels.size()]);
                    CharSequence[] values2 = values.toArray(new CharSequence[values.size()]);
                    labels.clear();
                    values.clear();
                    SettingsHelper.filterEntries(settings.settingsState, choices, values2, labels, values, false, settings.context);
                    // choices is rebuilt from the filtered labels so that dialog positions match
                    // indexes into the filtered lists that the listeners below keep.
                    choices = labels.toArray(new CharSequence[labels.size()]);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(settings.context);
                    builder.setTitle(R.string.make_selection);

                    // The custom category is a plain tap list with no OK button; the others are
                    // multi-choice lists that start with nothing checked, plus OK and Cancel.
                    if (options.names[index].toString().equalsIgnoreCase("soundCustom")) {
                        CustomSoundClickListener clickListener = new CustomSoundClickListener(this, labels, values);
                        builder.setItems(choices, clickListener);
                    } else {
                        builder.setMultiChoiceItems(choices, null, new MultiChoiceListener(this, labels, values, index));
                        builder.setPositiveButton(R.string.ok, new PositiveClickListener(this, labels, values));
                        builder.setNegativeButton(R.string.cancel, new NegativeClickListener(this));
                    }
                    // The dialog is kept in currentDialog for MultiChoiceListener, and
                    // updateOkButton runs only after show() because AlertDialog creates its
                    // buttons when it is shown; with nothing checked, OK starts disabled.
                    settings.currentDialog = builder.create();
                    settings.currentDialog.show();
                    settings.updateOkButton(settings.currentDialog);
                }
            }

            /**
             * A stream picked below API 24 is added as a single item.
             */
            private void onRadioChosen(ExternSound sound) {
                settings.addItem(sound, true);
            }

            /**
             * Handles a tap in the custom sound list: the chosen sound is added only after its
             * editor reports back.
             */
            static class CustomSoundClickListener implements DialogInterface.OnClickListener {

                final CategoryClickListener categoryListener;
                final ArrayList labels;
                final ArrayList values;

                CustomSoundClickListener(CategoryClickListener categoryListener, ArrayList labels, ArrayList values) {
                    super();
                    this.categoryListener = categoryListener;
                    this.labels = labels;
                    this.values = values;
                }

                @Override
                public void onClick(DialogInterface dialog, final int index) {
                    AppLog.logger.log("", "sound builder onClick");
                    // Stops any preview, builds the sound for the tapped row, and opens its editor
                    // with a callback that holds this row's index.
                    categoryListener.settings.soundProvider.stopPlayback();
                    Sound sound = categoryListener.settings.createSoundItem(labels, values, index);
                    sound.launchEditor(categoryListener.settings.activity, categoryListener.settings.context, categoryListener.settings.activity, new SoundMenuActionCallback(this, index, sound));
                }

                /**
                 * After the editor finishes, a premium sound is added only when the feature is
                 * unlocked; otherwise the premium screen opens with request code 901 and nothing
                 * is added.
                 */
                static class SoundMenuActionCallback implements SoundCallback {

                    final CustomSoundClickListener clickListener;
                    final int index;
                    final Sound sound;

                    @Override
                    public void onChanged() {
                        AppLog.logger.log("", "soundProvider onMenuActionFinished");
                        if ((!clickListener.categoryListener.settings.settingsState.appSettings.isUnlocked(clickListener.categoryListener.settings.settingsState.inAppInfo.featureId, SettingsHelper.getAppPreferences(clickListener.categoryListener.settings.context))) &&
                                SettingsHelper.isPremiumSound((String) clickListener.values.get(index), false)) {
                            clickListener.categoryListener.settings.activity.settingsFragment.startActivityOfClass(901, PremiumPreferenceActivity.class);
                        } else {
                            clickListener.categoryListener.settings.addItem(sound, true);
                        }
                    }

                    SoundMenuActionCallback(CustomSoundClickListener clickListener, int index, Sound sound) {
                        this.clickListener = clickListener;
                        this.index = index;
                        this.sound = sound;
                    }
                }
            }

            /**
             * Checking a row opens that sound's editor; unchecking only refreshes the OK button.
             * Sounds are added later, by PositiveClickListener.
             */
            static class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

                final CategoryClickListener categoryListener;
                final ArrayList labels;
                final ArrayList values;
                final int categoryIndex;

                MultiChoiceListener(CategoryClickListener categoryListener, ArrayList labels, ArrayList values, int categoryIndex) {
                    super();
                    this.categoryListener = categoryListener;
                    this.labels = labels;
                    this.values = values;
                    this.categoryIndex = categoryIndex;
                }

                @Override
                public void onClick(final DialogInterface dialog, final int index, boolean isChecked) {
                    if (isChecked) {
                        Sound sound = categoryListener.settings.createSoundItem(labels, values, index);
                        sound.launchEditor(categoryListener.settings.activity, categoryListener.settings.context, categoryListener.settings.activity, new MultiChoiceActionCallback(this, dialog, index));
                    }
                    categoryListener.settings.updateOkButton(categoryListener.settings.currentDialog);
                }

                static class MultiChoiceActionCallback implements SoundCallback {

                    final MultiChoiceListener listener;
                    final DialogInterface dialog;
                    final int index;

                    MultiChoiceActionCallback(MultiChoiceListener listener, DialogInterface dialog, int index) {
                        this.listener = listener;
                        this.dialog = dialog;
                        this.index = index;
                    }

                    /**
                     * The row is left checked unless it is a premium sound while the feature is
                     * locked, so an allowed sound is added only when OK is pressed.
                     */
                    @Override
                    public void onChanged() {
                        AppLog.logger.log("", "soundProvider onMenuActionFinished");
                        // Uncheck a premium sound when the premium version was not purchased
                        if ((!listener.categoryListener.settings.settingsState.appSettings.isUnlocked(listener.categoryListener.settings.settingsState.inAppInfo.featureId, SettingsHelper.getAppPreferences(listener.categoryListener.settings.context)))
                                && SettingsHelper.isPremiumSound((String) listener.values.get(index), false)) {
                            ((AlertDialog) dialog).getListView().setItemChecked(index, false);
                            listener.categoryListener.settings.activity.settingsFragment.startActivityOfClass(901, PremiumPreferenceActivity.class);
                        }
                    }
                }
            }

            /**
             * On OK, adds one sound for each row still checked, in the order of the positions
             * returned by getCheckedItemPositions.
             */
            static class PositiveClickListener implements DialogInterface.OnClickListener {

                final CategoryClickListener categoryListener;
                final ArrayList labels;
                final ArrayList values;

                PositiveClickListener(CategoryClickListener categoryListener, ArrayList labels, ArrayList values) {
                    super();
                    this.categoryListener = categoryListener;
                    this.labels = labels;
                    this.values = values;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    java.util.ArrayList<Sound> soundItems = new java.util.ArrayList<Sound>();
                    android.util.SparseBooleanArray selectedItem = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                    // getCheckedItemPositions can hold false entries for rows that were checked
                    // and then unchecked, so only entries whose value is true are added, using
                    // keyAt as the position in the filtered lists.
                    if (selectedItem != null) {
                        for (int index = 0; index < selectedItem.size(); index++) {
                            if (selectedItem.valueAt(index)) {
                                Sound sound = categoryListener.settings.createSoundItem(labels, values, selectedItem.keyAt(index));
                                categoryListener.settings.addItem(sound, false);
                            }
                        }
                    }
                }
            }

            /**
             * Cancel handler of the sound dialog: closes it and adds nothing.
             */
            static class NegativeClickListener implements DialogInterface.OnClickListener {

                final CategoryClickListener categoryListener;

                NegativeClickListener(CategoryClickListener categoryListener) {
                    super();
                    this.categoryListener = categoryListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Playback is stopped and the playlist saved before the base class handles the back press.
     */
    @Override
    public void onBackPressed() {
        state.soundProvider.stopPlayback();
        savePlaylist();
        super.onBackPressed();
    }

    void savePlaylist()
    {
        // All playlist fields are written through one editor and committed together by apply().
        SharedPreferences.Editor dest = SettingsHelper.getAppPreferences(this).edit();
        // Example: after deleting items so that two remain while currentIndex is 3, the index is
        // set to 0 before saving.
        if (state.playList.currentIndex >= state.playList.sounds.size())
            // Start over at the first item if the index is past the end of the list
            state.playList.currentIndex = 0;
        state.playList.saveToPreferences(dest);
        // apply() writes the preferences in the background and does not report failure.
        dest.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is attached first, and its soundProvider and playList are assigned right
        // afterwards in this method.
        state=new PlayListSettings();
        this.attachFragment(state, savedInstanceState);

        state.soundProvider=new SoundManager(this);
        SoundDescriptor desc=null;
        // On recreation the descriptor comes from the saved bundle, otherwise from the launching
        // intent; either source must hold a SoundDescriptor under "soundProviderHandler" whose
        // createSound returns a Playlist, or the cast at the end fails.
        if(savedInstanceState!=null) {
            desc=(SoundDescriptor)savedInstanceState.getSerializable("soundProviderHandler");
        }
        else {
            Intent intent = getIntent();
            desc = (SoundDescriptor) intent.getSerializableExtra("soundProviderHandler");
        }
        // The playlist is built anew from the descriptor; edits are kept by savePlaylist, which
        // writes them to preferences.
        state.playList=(Playlist) desc.createSound(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Edits are saved to preferences first, then the descriptor from the launching intent, not
        // one describing the edited list, is put into the bundle for onCreate to read.
        SoundDescriptor sd = (SoundDescriptor)getIntent().getSerializableExtra("soundProviderHandler");
        this.savePlaylist();
        outState.putSerializable("soundProviderHandler", sd);
        super.onSaveInstanceState(outState);
    }
}
