package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.gallatra.weatherproof.R;

import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.list.ListEditorFragment;
import app.settings.SettingsHelper;
import app.settings.EntryValues;
import app.system.SoundManager;

import java.util.ArrayList;
import java.util.List;

import logging.AppLog;

/**
 * Settings screen for one playlist. The playlist is rebuilt from the SoundDescriptor stored under
 * "soundProviderHandler" and is written to app preferences on back and on state save.
 */
public class PlayListActivity extends SettingsHostActivity {

    PlayListSettings state;

    /**
     * List editor fragment for the playlist. getItems hands out playList.sounds itself, so the
     * editor works on the playlist's own list.
     */
    public static class PlayListSettings extends ListEditorFragment {
        public SoundManager soundProvider;
        Playlist playList;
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
         * OK is enabled only while at least one row is checked. Call this only after show(),
         * because AlertDialog has no buttons before that.
         */
        public void updateOkButton(AlertDialog dialog) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(dialog.getListView().getCheckedItemCount()>0);
        }

        @Override
        public int compareItems(Object item1, Object item2) {
            return 0;
        }

        public Sound createSoundItem(ArrayList<String> labels, ArrayList<String> values, int index) {
            return SettingsHelper.createSelectionItem(context, values.get(index), labels.get(index));
        }
        @Override
        public void onItemsChanged() {
            soundProvider.stopPlayback();
        }

        /**
         * Playback is stopped on every selection change so that at most one preview plays. A newly
         * selected item then previews at volume 0.5.
         */
        @Override
        public void onSelectionChanged(int index, boolean selected) {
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
            String[] labels=context.getResources().getStringArray(R.array.soundCategoryEntries);
            String[] values=context.getResources().getStringArray(R.array.soundCategoryValues);
            EntryValues categories = SettingsHelper.createSoundOptions(values, labels);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.make_selection);
            PlayListActivity$PlayListSettings$CategoryClickListener clickListener=new PlayListActivity$PlayListSettings$CategoryClickListener(this, categories);
            builder.setItems(categories.values, clickListener);
            // showDialog
            builder.create().show();
        }

        @Override
        public String getItemLabel(int index) {
            Sound sound=playList.sounds.get(index);
            return SettingsHelper.describeWithError(this.context, sound);
        }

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
    }

    @Override
    public void onBackPressed() {
        // Stop the preview before leaving so it does not keep playing after the screen closes.
        state.soundProvider.stopPlayback();
        savePlaylist();
        super.onBackPressed();
    }

    /**
     * Writes the playlist to app preferences. apply() stores it asynchronously.
     */
    void savePlaylist()
    {
        SharedPreferences.Editor dest = SettingsHelper.getAppPreferences(this).edit();
        // An index equal to the size is also past the end: with 3 sounds, currentIndex 3 becomes
        // 0.
        if (state.playList.currentIndex >= state.playList.sounds.size())
            // Start over at the first item if the index is past the end of the list
            state.playList.currentIndex = 0;
        state.playList.saveToPreferences(dest);
        dest.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state=new PlayListSettings();
        this.attachFragment(state, savedInstanceState);

        state.soundProvider=new SoundManager(this);
        SoundDescriptor desc=null;
        // After recreation the saved bundle is used instead of the launching intent.
        if(savedInstanceState!=null) {
            desc=(SoundDescriptor)savedInstanceState.getSerializable("soundProviderHandler");
        }
        else {
            Intent intent = getIntent();
            desc = (SoundDescriptor) intent.getSerializableExtra("soundProviderHandler");
        }
        state.playList=(Playlist) desc.createSound(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bundle keeps the descriptor from the launching intent. The edited list itself
        // reaches preferences through savePlaylist just before.
        SoundDescriptor sd = (SoundDescriptor)getIntent().getSerializableExtra("soundProviderHandler");
        this.savePlaylist();
        outState.putSerializable("soundProviderHandler", sd);
        super.onSaveInstanceState(outState);
    }
}
