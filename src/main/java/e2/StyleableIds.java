/*
 * Holds attribute id arrays for obtainStyledAttributes; the private constructor keeps the class
 * from being instantiated.
 */
package e2;

/**
 * Attribute sets read with obtainStyledAttributes, each sorted by attribute id as that call
 * requires.
 */
public final class StyleableIds {

    /**
     * SliderPreference: index 0 is android:entries, an optional text array shown as the summary
     * for the slider's position.
     */
    public static final int[] SliderPreference = { android.R.attr.entries };

    private StyleableIds() {
    }
}
