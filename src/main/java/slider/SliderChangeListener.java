package slider;

import android.view.View;
import android.widget.SeekBar;

/**
 * Follows a SliderPreference while its dialog is open.
 */
public interface SliderChangeListener {
    /**
     * The user moved the slider to value (in the preference's min..max range); view is the
     * dialog's view, for a live preview.
     */
    void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View view);

    /**
     * The dialog was cancelled; any preview applied while dragging should be undone.
     */
    void onCancel();
}
