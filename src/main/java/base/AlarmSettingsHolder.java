/*
 * The nine fields are mirrored to intent extras under keys that start with alarmHolder.
 * saveToIntent always writes all of them and loadFromIntent reads them back, so a save followed by
 * a load restores every field. BaseSettingsActivity uses this pair for the launching intent, the
 * saved instance state and the result.
 */
package base;

import android.content.Intent;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;

/**
 * The alarm being edited by the alarm settings screens, with its slot and the flags that shape
 * the screens. It travels between the screens in the launching and result intents.
 */
public class AlarmSettingsHolder {
    public WakeupAlarm alarm;
    /**
     * Position in AlarmManagement.alarmSettings; -1 for an alarm without a stored slot, such as
     * the power nap's wake-up.
     */
    public int index = -1;
    public boolean isNew;
    public boolean fromPowerNap;
    public boolean readOnly;
    /**
     * Plays the alarm sound when the screen opens.
     */
    public boolean ringOnOpen;
    public boolean expertHidden;
    /**
     * Makes the time shift screen edit a daylight saving time change instead of a time shift.
     */
    public boolean timeChangeMode;
    public boolean noShortcut;

    /**
     * Extras missing from the intent keep the current values.
     */
    public void loadFromIntent(Intent intent) {
        // A null intent leaves every field unchanged.
        if (intent == null)
            return;
        // alarm is replaced only when its extra is present, because it has no default to fall back
        // on.
        if (intent.hasExtra("alarmHolderAlarm"))
            alarm = (WakeupAlarm) intent.getSerializableExtra("alarmHolderAlarm");
        // Each current value serves as the default, so a missing extra keeps it. An intent holding
        // only alarmHolderIndex 3 changes index to 3 and nothing else.
        index = intent.getIntExtra("alarmHolderIndex", index);
        isNew = intent.getBooleanExtra("alarmHolderIsNew", isNew);
        fromPowerNap = intent.getBooleanExtra("alarmHolderFromPowerNap", fromPowerNap);
        readOnly = intent.getBooleanExtra("alarmHolderReadOnly", readOnly);
        ringOnOpen = intent.getBooleanExtra("alarmHolderRingOnOpen", ringOnOpen);
        expertHidden = intent.getBooleanExtra("alarmHolderExpertHidden", expertHidden);
        timeChangeMode = intent.getBooleanExtra("alarmHolderTimeChangeMode", timeChangeMode);
        noShortcut = intent.getBooleanExtra("alarmHolderNoShortcut", noShortcut);
    }

    public void saveToIntent(Intent intent) {
        // All fields are written, defaults included. A null alarm is stored under its key too, so
        // loading that intent later sets alarm back to null.
        intent.putExtra("alarmHolderAlarm", alarm);
        intent.putExtra("alarmHolderIndex", index);
        intent.putExtra("alarmHolderIsNew", isNew);
        intent.putExtra("alarmHolderFromPowerNap", fromPowerNap);
        intent.putExtra("alarmHolderReadOnly", readOnly);
        intent.putExtra("alarmHolderRingOnOpen", ringOnOpen);
        intent.putExtra("alarmHolderExpertHidden", expertHidden);
        intent.putExtra("alarmHolderTimeChangeMode", timeChangeMode);
        intent.putExtra("alarmHolderNoShortcut", noShortcut);
    }
}
