/*
 * Manages the saved list of locations in a settings screen, using a list editor with naming,
 * shuffling, extra actions and sorting all turned off. New entries come from a city-input dialog,
 * and each chosen result is appended to the settings' location list. Choosing a row stores the
 * selection as the current index and closes the screen. When edits leave the current index past
 * the end of the list, it is reset to 0.
 */
package com.gallatra.gentlewakeup.Weather;

import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

import app.settings.SettingsHelper;
import app.list.ListEditorFragment;
import location.ErrorInfo;
import talvobex.FilePicker;

import java.util.List;

public class LocationListActivity extends SettingsHostActivity {
    LocationPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four feature flags are set on the new fragment before attachFragment hands it to the
        // host.
        picker = new LocationPicker();
        picker.nameEnabled = false;
        picker.shuffleEnabled = false;
        picker.extraEnabled = false;
        picker.sortEnabled = false;
        attachFragment(picker, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static class LocationPicker extends ListEditorFragment {
        FilePicker locations = new FilePicker();

        /**
         * Result callback for the city dialog. A null result means no location could be
         * determined, so only the GPS error is shown; the two boolean flags are not used here.
         */
        private void onLocationChosen(ErrorInfo locationInfo, boolean background, boolean disableBackgroundUpdates) {
            if (locationInfo == null) {
                SettingsHelper.showGpsDetectionError(context);
            } else {
                // the demo location is replaced by the first real one
                if (getItems().size() == 1 && "Hawaii (Demo)".equalsIgnoreCase(((ErrorInfo) getItems().get(0)).name)) {
                    // With the single demo entry removed first, the new location becomes the only
                    // item rather than the second.
                    removeItem(0);
                }
                // reloadSettings runs after the list is changed so the screen reflects the new
                // entry.
                addItem(locationInfo, false);
                reloadSettings();
            }
        }

        @Override
        public void addNewItem() {
            ErrorInfo location = new ErrorInfo("");
            // Starts from an ErrorInfo with an empty name and passes onLocationChosen as the
            // callback that receives the dialog's outcome.
            SettingsHelper.showCityInputDialog(context, activity, this, activity, locations, location, this::onLocationChosen);
        }

        @Override
        public String getItemLabel(int i) {
            return ((ErrorInfo) getItems().get(i)).name;
        }

        @Override
        public int compareItems(Object a, Object b) {
            // Every pair compares as equal, so no order is imposed on the items.
            return 0;
        }

        @Override
        public void onExtraAction() {
        }

        @Override
        public String getExtraLabel() {
            return null;
        }

        @Override
        public String getExtra2Label() {
            return null;
        }

        @Override
        public void onExtra2Action() {

        }

        @Override
        public void onSelectionChanged(int selectedItems, boolean deleting) {
            // Values outside the list are ignored; with 3 locations, a value of 3 leaves the
            // current index unchanged and the screen stays open.
            if (selectedItems < settingsState.appSettings.feedbackSettings.locations.size()) {
                settingsState.appSettings.feedbackSettings.currentIndex = selectedItems;

                reloadSettings();
                // A valid choice closes the screen right after reloadSettings.
                activity.onBackPressed();
            }
        }

        @Override
        public List getItems() {
            // Returns the settings object's own list reference, so the editor's item operations
            // act on the stored locations.
            return settingsState.appSettings.feedbackSettings.locations;
        }

        @Override
        public String getListName() {
            return "";
        }

        @Override
        public void setListName(String name) {

        }

        @Override
        public void onItemsChanged() {
            // For example, a current index of 2 after deleting down to two locations is reset to
            // 0.
            if (settingsState.appSettings.feedbackSettings.currentIndex >= settingsState.appSettings.feedbackSettings.locations.size()) {
                settingsState.appSettings.feedbackSettings.currentIndex = 0;
            }
        }
    }
}
