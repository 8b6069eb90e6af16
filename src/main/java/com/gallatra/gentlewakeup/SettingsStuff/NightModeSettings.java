/*
 * Groups the night-mode options: light and sound toggles, display alpha and zoom, sound volume, an
 * icon file name, a nested ClockDisplaySettings and SoundDescriptor, and an optional ErrorInfo
 * schedule whose latitude feeds the sun-angle checks. load and save mirror each other over one
 * SharedPreferences. The nested objects use the suffix "_nightMode" and the schedule the prefix
 * "nightMode", which keeps their keys apart from other instances of the same types. isNightAt and
 * isSundialNightAt read the schedule through SettingsHelper's sun-angle helpers.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;

import app.audio.SoundDescriptor;
import app.settings.SettingsHelper;

import location.ErrorInfo;

import java.io.Serializable;

public class NightModeSettings  implements Serializable {
	/**
	 * Null until set or loaded; while null, isNightAt returns false and save writes no schedule
	 * keys.
	 */
	public ErrorInfo nightModeSchedule;

	public boolean nightModeLightActive = true;
	public boolean nightModeSoundActive = true;
	public boolean chargingAdvices = true;
	public float infoAlphaNightMode = 0.25f;
	public float infoAlphaNightModeMoon = 0.5f;
	public boolean nightModeScreenSaver = true;
	public float nightModeZoom = 0.85f;
	public boolean nightModeWrapText = false;
	public float nightModeSoundVolume = 0.3f;
	public ClockDisplaySettings clockDisplay = new ClockDisplaySettings ();
	public SoundDescriptor soundSettings = new SoundDescriptor (SoundDescriptor.ProviderType.INTERN, "waves", "", "soundAll");
	/**
	 * Package-private unlike its neighbours; persisted as a string under "nightModeIconFile".
	 */
	String nightModeIconFile = "night_clock_only";
	public boolean sundialAdjust = false;
	/**
	 * Blinks the clock's separator about once per second while the night clock runs
	 * (WakeupActivity).
	 */
	public boolean blinkSeparator = false;

	/**
	 * Every read passes the current field as its default, so keys never saved keep the initializer
	 * values. The schedule is replaced only when ErrorInfo.load returns non-null, so a schedule
	 * that is already set survives when none is stored.
	 */
	public void load (SharedPreferences preferences) {
		chargingAdvices = preferences.getBoolean ("chargingAdvices", chargingAdvices);
		infoAlphaNightMode = preferences.getFloat ("infoAlphaNightMode", infoAlphaNightMode);
		infoAlphaNightModeMoon = preferences.getFloat ("infoAlphaNightModeMoon", infoAlphaNightModeMoon);
		nightModeScreenSaver = preferences.getBoolean ("nightModeScreenSaver", nightModeScreenSaver);
		nightModeZoom = preferences.getFloat ("nightModeZoom", nightModeZoom);
		nightModeWrapText = preferences.getBoolean ("nightModeWrapText", nightModeWrapText);
		nightModeSoundVolume = preferences.getFloat ("nightModeSoundVolume", nightModeSoundVolume);
		nightModeLightActive = preferences.getBoolean ("nightModeLightActive", nightModeLightActive);
		// The suffix gives these clock flags keys such as "showTime_nightMode", distinct from any
		// ClockDisplaySettings stored with another suffix.
		clockDisplay.load (preferences, "_nightMode");
		nightModeSoundActive = preferences.getBoolean ("nightModeSoundActive", nightModeSoundActive);
		soundSettings.readFromPreferences (preferences, "_nightMode");
		nightModeIconFile = preferences.getString ("nightModeIconFile", nightModeIconFile);
		sundialAdjust = preferences.getBoolean ("sundialAdjust", sundialAdjust);
		blinkSeparator = preferences.getBoolean ("blinkSeparator", blinkSeparator);
		ErrorInfo errorInfo = ErrorInfo.load(preferences, "nightMode");
		if (errorInfo != null)
			nightModeSchedule = errorInfo;
	}

	/**
	 * Writes the keys load reads; the order of the puts does not matter because the editor takes
	 * effect only when the caller commits or applies it. A null schedule writes nothing and
	 * removes nothing, so schedule keys stored earlier remain.
	 */
	public void save (SharedPreferences.Editor editor) {
		editor.putBoolean ("nightModeLightActive", nightModeLightActive);
		editor.putBoolean ("chargingAdvices", chargingAdvices);
		editor.putFloat ("infoAlphaNightMode", infoAlphaNightMode);
		editor.putFloat ("infoAlphaNightModeMoon", infoAlphaNightModeMoon);
		editor.putBoolean ("nightModeScreenSaver", nightModeScreenSaver);
		editor.putFloat ("nightModeZoom", nightModeZoom);
		editor.putBoolean ("nightModeWrapText", nightModeWrapText);
		editor.putBoolean ("nightModeSoundActive", nightModeSoundActive);
		soundSettings.writeToPreferences (editor, "_nightMode");
		editor.putFloat ("nightModeSoundVolume", nightModeSoundVolume);
		clockDisplay.save (editor, "_nightMode");
		editor.putString ("nightModeIconFile", nightModeIconFile);
		editor.putBoolean ("sundialAdjust", sundialAdjust);
		editor.putBoolean ("blinkSeparator", blinkSeparator);
		if (nightModeSchedule != null)
			nightModeSchedule.save(editor, "nightMode");
	}

	/**
	 * True only when isValidOffset accepts the sun angle computed for both the civil-twilight
	 * angle and the zero angle, at the given time and the schedule's latitude; with no schedule
	 * the answer is false.
	 */
	public boolean isNightAt (int secondsSinceEpoch) {
		if (nightModeSchedule == null)
			return false;
		return SettingsHelper.isValidOffset (SettingsHelper.calculateSunAngle (secondsSinceEpoch, nightModeSchedule.latitude, SettingsHelper.civilTwilightRad))
				&& SettingsHelper.isValidOffset (SettingsHelper.calculateSunAngle (secondsSinceEpoch, nightModeSchedule.latitude, SettingsHelper.zeroAngleRad));
	}

	@Override
	public String toString () {
		// Appends the nested objects' own fragments; like ClockDisplaySettings, the result begins
		// with ", ".
		return ", chargingAdvices=" + chargingAdvices +
				", infoAlphaNightMode=" + infoAlphaNightMode +
				", infoAlphaNightModeMoon=" + infoAlphaNightModeMoon +
				", nightModeScreenSaver=" + nightModeScreenSaver +
				", nightModeZoom=" + nightModeZoom +
				", nightModeWrapText=" + nightModeWrapText +
				", nightModeSoundVolume=" + nightModeSoundVolume +
				", nightModeSoundActive=" + nightModeSoundActive +
				", nightModeLightActive=" + nightModeLightActive +
				clockDisplay.toString () +
				soundSettings.toString () +
				", iconFile=" + nightModeIconFile +
				", sundialAdjust=" + sundialAdjust +
				", blinkSeparator=" + blinkSeparator +
				SettingsHelper.locationToString(nightModeSchedule);
	}

	/**
	 * sundialAdjust is checked first, so with it off no sun-angle calculation runs.
	 */
	public boolean isSundialNightAt (int secondsSinceEpoch) {
		return sundialAdjust && isNightAt (secondsSinceEpoch);
	}
}
