/*
 * Keeps an ordered list of ErrorInfo entries and the index of the selected one, persisted in
 * SharedPreferences as a size, a selected index, a marker name and one entry per numbered key.
 */
package app.weather;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import location.ErrorInfo;

public class LocationList implements Serializable {
  public ArrayList<ErrorInfo> locations = new ArrayList<ErrorInfo>();
  public int currentIndex;

  public LocationList() {
  }

  /**
   * Returns null when the list is empty; otherwise currentIndex must be below the size, or get
   * throws.
   */
  public ErrorInfo getCurrentLocation() {
    if(locations.size() == 0) {
      return null;
    } else {
      return locations.get(currentIndex);
    }
  }

  /**
   * Does nothing until save has written the locationListName marker; entries come back from
   * locationListIndex0, locationListIndex1 and so on.
   */
  public void load(SharedPreferences preferences) {
    String listName = preferences.getString("locationListName", null);
    if(listName != null) {
      locations.clear();
      int size = preferences.getInt("locationListSize", 0);
      currentIndex = preferences.getInt("locationListCurrentIndex", 0);
      for(int i = 0; i < size; i++) {
        ErrorInfo locError = ErrorInfo.load(preferences, "locationListIndex" + String.valueOf(i));
        locations.add(locError);
      }
    }
  }

  public void save(SharedPreferences.Editor editor) {
    editor.putInt("locationListSize", locations.size());
    editor.putString("locationListName", "locationList");
    editor.putInt("locationListCurrentIndex", currentIndex);
    for(int i = 0; i < locations.size(); i++) {
      ErrorInfo locError = locations.get(i);
      locError.save(editor, "locationListIndex" + String.valueOf(i));
    }
  }

  /**
   * Replaces the entry at currentIndex, or appends when currentIndex equals the size, as happens
   * for the first entry of an empty list.
   */
  public void setCurrentLocation(ErrorInfo locError) {
    if(currentIndex < locations.size()) {
      locations.remove(currentIndex);
    }
    locations.add(currentIndex, locError);
  }

  public String toString() {
    return ", locationListSize=" + locations.size();
  }
}
