/*
 * Extends a list preference so its dialog shows the configured entries plus one extra item that
 * opens a second dialog for typing a number. Picking a preset stores its entry value, and the
 * typed text is stored as is; both paths call the change listener after setValue. When the stored
 * value matches no entry and no summary is configured, the summary becomes the value followed by a
 * unit, which the constructor sets from a string resource.
 */
package com.gallatra.gentlewakeup.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.gallatra.weatherproof.R;

    public class ListPreferenceCustomInt extends ListPreference {

        /*
        This is a special preference class.  In the settings preferences screen,
        selecting this item give the user a choice of pre-set values or the option to enter it.
         */

        public ListPreferenceCustomInt(Context context, AttributeSet attrs) {
            super(context, attrs);

            setUnit(context.getString(R.string.min));
        }


        /**
         * The text is stored without parsing, so an empty field stores an empty string; the value
         * is already saved when the change listener runs.
         */
        private void applyEnteredValue(EditText numberEntry, DialogInterface dialog, int which) {
            String value = numberEntry.getText().toString();
            setValue(value);
            dialog.dismiss();
            callChangeListener(value);
        }


        /**
         * Read each time the number dialog is built; true adds the minus-sign flag to the input
         * type.
         */
        public boolean signed = false;

        private void showNumberDialog() {
            Context context = getContext();
            EditText numberEntry = new EditText(context);
            numberEntry.setInputType(InputType.TYPE_CLASS_NUMBER | (signed? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
            new AlertDialog.Builder(getContext())
                    .setTitle(context.getString(R.string.enter_number)+" "+unit)
                    .setView(numberEntry)
                    .setPositiveButton(R.string.ok, (dialog, which) -> applyEnteredValue(numberEntry, dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                    .show();
        }


        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }


        String unit = "";
        public void setUnit(String string) {
            this.unit = string;
        }


        public String buildSummary() {
            String output = getValue() + " " + unit;
            return output;
        }

        @Override
        public CharSequence getSummary() {
            // getEntry is null when the value is not among the entry values, as after typing a
            // number. For example, a typed 7 with entries 5 and 10 shows 7, a space and the unit.
            if (getValue() != null && getEntry() == null && super.getSummary() == null) {
                return buildSummary();
            }
            return super.getSummary();
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            final CharSequence[] entries = getEntries();
            final CharSequence[] values = getEntryValues();
            // Entries and entry values must both be set, with at least as many values as entries,
            // for the copies below to work.
            final int count = entries.length;
            final CharSequence[] new_entries = new CharSequence[count+1]; // repeat all, and add the "enter number" option
            final CharSequence[] new_values = new CharSequence[count+1]; // repeat all, and add the "enter number" option
            System.arraycopy(entries, 0, new_entries, 0, count);
            System.arraycopy(values, 0, new_values, 0, count);
            new_entries[count] = getContext().getString(R.string.enter_number); // add entry
            new_values[count] = -1+""; // value for "enter number" is never stored
            // Items are shown with setItems rather than as a single-choice list, so one tap is the
            // whole choice and no confirm button is needed.
            builder.setPositiveButton(null, null);

            builder.setItems(new_entries, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == count) {
                        showNumberDialog();
                    } else  {
                        setValue(new_values[which].toString());
                        dialog.dismiss();
                        callChangeListener(new_values[which].toString());
                    }
                }
            });
        }
    }
