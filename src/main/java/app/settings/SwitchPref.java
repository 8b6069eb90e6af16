/*
 * A switch row for one alarm that keeps the switch apart from the rest of the row. onBindView
 * finds the CompoundButton inside the widget frame and makes it take its own clicks, while onClick
 * sends row taps to clickCallback. Without a callback the row toggles like a normal
 * SwitchPreference.
 */
package app.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;

/**
 * A switch row for one alarm. The switch itself turns the alarm on or off; a tap on the rest of
 * the row goes to clickCallback (when set) instead of toggling.
 */
public class SwitchPref extends SwitchPreference {
    /**
     * Stored for the callback, which receives this preference.
     */
    public WakeupAlarm phase;
    public ClickCallback clickCallback;

    public interface ClickCallback {
        void onClick(SwitchPref preference);
    }

    public SwitchPref(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The framework switch only mirrors row clicks; it has to take its own clicks so that the
        // row click can open the alarm instead.
        CompoundButton toggle = findToggle(view.findViewById(android.R.id.widget_frame));
        if (toggle != null) {
            toggle.setClickable(true);
            // Not focusable, so the list row can still take focus and row clicks.
            toggle.setFocusable(false);
        }
    }

    @Override
    protected void onClick() {
        if (clickCallback != null) {
            clickCallback.onClick(this);
        } else {
            // The default toggles the checked state and stores it.
            super.onClick();
        }
    }

    /**
     * Depth-first search that returns the first CompoundButton found, or null when the frame has
     * none.
     */
    private static CompoundButton findToggle(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CompoundButton found = findToggle(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
