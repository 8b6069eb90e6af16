/*
 * Builds a preference row that is only a button: onCreateView wraps one Button in a centred
 * horizontal LinearLayout, and clicks go straight to the listener given to the constructor.
 */
package app.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A preference row that holds one button, e.g. "+" below the alarm list or "remove" at the end
 * of an editor. The row itself is not selectable; only the button reacts.
 */
public class ButtonPreference extends Preference {
    final String text;
    final boolean fullWidth;
    final View.OnClickListener clickListener;

    /**
     * @param fullWidth the button spans the row; otherwise it keeps its own width, centred.
     */
    public ButtonPreference(Context context, String text, boolean fullWidth, View.OnClickListener clickListener) {
        super(context);
        this.text = text;
        this.fullWidth = fullWidth;
        this.clickListener = clickListener;
        // Not selectable, so a tap beside the button does nothing; not persistent, so the row
        // never writes a value under its key.
        setSelectable(false);
        setPersistent(false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // 8 dp turned into pixels, e.g. 16 px at density 2.0.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        Button button = new Button(context);
        button.setText(text);
        // Set on each view creation; a null listener leaves the button without a click handler.
        button.setOnClickListener(clickListener);
        // Width follows fullWidth; height always wraps the button's text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(button, params);
        return layout;
    }
}
