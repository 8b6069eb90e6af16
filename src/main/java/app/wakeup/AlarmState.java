/*
 * A plain serializable holder with no behaviour and public mutable fields. Every value defaults to
 * false or 0, except alarmIndex, which is -1. Example: an alarm at 7:30 with a maximum of 30
 * minutes has the 7:30 time in wakeUpStartTime and the 7:00 time in wakeUpTime, both in
 * milliseconds.
 */
package app.wakeup;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;

import java.io.Serializable;

/**
 * The main screen's state of the scheduled alarm or power nap. SettingsHelper stores and reads
 * the scheduled part (index, both times, power nap flag) in the app preferences, and SettingsState
 * carries the whole object between screens as "fullscreenSettings".
 */
public class AlarmState implements Serializable {
    /**
     * The alarm that is scheduled or ringing; null when none is scheduled.
     */
    public WakeupAlarm alarm;
    /**
     * Position of alarm in AlarmManagement.alarmSettings. -1 means the alarm has no stored slot,
     * as for a power nap or when nothing is scheduled.
     */
    public int alarmIndex = -1;
    /**
     * The alarm time in milliseconds. For a power nap it is the time the nap alarm rings.
     */
    public long wakeUpStartTime;
    /**
     * The start of the wake-up window in milliseconds (the alarm time less its maximum minutes).
     * For a sleep timer or power nap it is the end of the timer.
     */
    public long wakeUpTime;
    /**
     * When true, the two times describe the nap and alarmIndex stays -1.
     */
    public boolean powerNapAlarm;

    public boolean wasSnoozed;
    /**
     * Set once the on-time start of this alarm was reported.
     */
    public boolean wakeLogged;
    public boolean startedOnTime;
    public boolean rescheduleRequested;
    public long lastCheckMillis;
}
