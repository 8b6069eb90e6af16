package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.gallatra.weatherproof.R;

import app.audio.ExternSound;
import app.audio.SoundDescriptor;
import app.settings.SettingsHelper;
import app.settings.EntryValues;

import java.util.ArrayList;
import java.util.Arrays;

import logging.AppLog;

/**
 * Handles the choice of a category in the first dialog. Radio goes to a radio picker; every other
 * category opens a second dialog listing its sounds.
 */
class PlayListActivity$PlayListSettings$CategoryClickListener implements DialogInterface.OnClickListener {

    final PlayListActivity.PlayListSettings settings;
    final EntryValues options;

    PlayListActivity$PlayListSettings$CategoryClickListener(PlayListActivity.PlayListSettings settings, EntryValues options) {
        super();
        this.settings = settings;
        this.options = options;
    }

    /**
     * Reads numList sounds keyed "0", "1", … from the result. For numList 3, keys "0" to "2" are
     * read, and only the "2" add passes true.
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
            // Below API 24 a stream link dialog adds a single sound. From API 24 on, the radio
            // picker is launched with multiSelect.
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
            // "soundAll" is gathered by collectSoundEntries. Any other category X reads the arrays
            // XValues and XEntries, paired by index, so both must exist with matching order; a
            // missing one makes getStringArray throw.
            if (options.names[index].toString().equalsIgnoreCase("soundAll")) {
                SettingsHelper.collectSoundEntries(settings.context, settings.activity, false, options.names[index].toString(), labels, values);
            } else {
                values = new ArrayList<String>(Arrays.asList(settings.activity.getResources().getStringArray(settings.activity.getResources().getIdentifier(options.names[index].toString() + "Values", "array", settings.activity.getPackageName()))));
                labels = new ArrayList<String>(Arrays.asList(settings.activity.getResources().getStringArray(settings.activity.getResources().getIdentifier(options.names[index].toString() + "Entries", "array", settings.activity.getPackageName()))));
            }

            // The lists are copied out and cleared so filterEntries can refill them with only the
            // kept entries. labels and values stay index-aligned, which every listener relies on.
            CharSequence[] choices = labels.toArray(new CharSequence[labels.size()]);
            CharSequence[] values2 = values.toArray(new CharSequence[values.size()]);
            labels.clear();
            values.clear();
            SettingsHelper.filterEntries(settings.settingsState, choices, values2, labels, values, false, settings.context);
            // Dialog rows come from the filtered labels, so row positions index the filtered
            // values.
            choices = labels.toArray(new CharSequence[labels.size()]);

            final AlertDialog.Builder builder = new AlertDialog.Builder(settings.context);
            builder.setTitle(R.string.make_selection);

            // The custom category gets a plain list where a tap opens the editor. Other categories
            // get checkboxes with OK and Cancel.
            if (options.names[index].toString().equalsIgnoreCase("soundCustom")) {
                PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener clickListener = new PlayListActivity$PlayListSettings$CategoryClickListener$CustomSoundClickListener(this, labels, values);
                builder.setItems(choices, clickListener);
            } else {
                builder.setMultiChoiceItems(choices, null, new PlayListActivity$PlayListSettings$CategoryClickListener$MultiChoiceListener(this, labels, values, index));
                builder.setPositiveButton(R.string.ok, new PlayListActivity$PlayListSettings$CategoryClickListener$PositiveClickListener(this, labels, values));
                builder.setNegativeButton(R.string.cancel, new PlayListActivity$PlayListSettings$CategoryClickListener$NegativeClickListener(this));
            }
            // Kept in currentDialog so MultiChoiceListener can update OK. The update follows
            // show(), which leaves OK disabled until something is checked.
            settings.currentDialog = builder.create();
            settings.currentDialog.show();
            settings.updateOkButton(settings.currentDialog);
        }
    }

    /**
     * Sound from the stream link dialog.
     */
    private void onRadioChosen(ExternSound sound) {
        settings.addItem(sound, true);
    }
}
