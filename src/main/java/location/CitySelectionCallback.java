/*
 * Single-method callback through which both city picking and location detection deliver their
 * result, success or failure.
 */
package location;

/**
 * Receives the place chosen in the city dialog or found by location detection. A null location
 * means the detection failed. found is true for a usable place; fromCityList is true when the
 * user picked it from the city list rather than by detection.
 */
public interface CitySelectionCallback {
    void onLocationSelected(ErrorInfo location, boolean found, boolean fromCityList);
}
