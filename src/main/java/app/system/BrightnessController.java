/*
 * Takes over the system screen brightness and later puts the user's setting back.
 * storeAndControlBrightness records the current brightness mode and level, then controlBrightness
 * forces manual mode and writes its own level; uncontrolBrightness writes the recorded values
 * back. The brightnessControlled flag keeps each of these from running twice in a row. saveState
 * and restoreState carry the recorded values and the flag through a Bundle, so a recreated owner
 * can still restore them. Every write depends on the static writeSettingsAllowed flag, which
 * checkWriteSettings refreshes from the platform.
 */
package app.system;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import logging.AppLog;

public class BrightnessController {
	Context context;
	private int savedBrightnessMode=0;
	private int savedBrightness;
	private int reserved=0;
	boolean brightnessControlled=false;
	private ContentResolver resolver;

	/**
	 * Shared by all instances and set only by checkWriteSettings, which the constructor calls, so
	 * a permission granted later counts only after checkWriteSettings runs again.
	 */
	protected static boolean writeSettingsAllowed;

	public BrightnessController(ContentResolver resolver, Context context, Bundle savedState) {
		this.resolver=resolver;
		this.context=context;
		checkWriteSettings(context);
		if(savedState != null) {
			restoreState(savedState);
		}
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so the flag is simply set
	 * to true there.
	 */
	public static boolean checkWriteSettings(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check if the correct permission is set
			writeSettingsAllowed = Settings.System.canWrite(context);
		} else
			writeSettingsAllowed = true;
		return writeSettingsAllowed;
	}

	private void restoreState(Bundle savedState) {
		savedBrightness=savedState.getInt("m_brightness");
		savedBrightnessMode=savedState.getInt("m_brightnessMode");
		brightnessControlled=savedState.getBoolean("mBrightnessIsControlled");
	}

	/**
	 * Writes the level held in reserved, which stays 0 in the code shown, and switches to manual
	 * mode only when the recorded mode was not already manual. The flag is set only when the
	 * permission check passes, so a denied write leaves the controller free to try again.
	 */
	public void controlBrightness() {
		if(brightnessControlled) return;
		AppLog.instance.log("Brightness", "controlBrightness");
		if(writeSettingsAllowed) {
			setSystemBrightness(reserved);
			if(savedBrightnessMode!=Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			brightnessControlled = true;
		} else {
			AppLog.instance.log("Error", "Not allowed to write settings (system brightness mode)");
		}
	}

	/**
	 * -1 marks a level that could not be read.
	 */
	public int readSystemBrightness() {
		int brightLevel=-1;
		try {
			brightLevel=Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			AppLog.instance.log("Error", "Cannot access system brightness");			
		}
		return brightLevel;
	}

	public void saveState(Bundle outState) {
		outState.putInt("m_brightness",savedBrightness);
		outState.putInt("m_brightnessMode",savedBrightnessMode);
		outState.putBoolean("mBrightnessIsControlled",brightnessControlled);
	}

	public void setSystemBrightness(int value) {
		if(writeSettingsAllowed) {
			boolean ok=false;
			try {
				// A false result from putInt and any exception both end as ok=false, so a failed
				// write is only logged and never thrown.
				ok=Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
			} catch(Exception ex) {
			}
			if(!ok) {
				AppLog.instance.log("Error", "Cannot set system brightness");
			}
		} else {
			AppLog.instance.log("Error", "Not allowed to write settings (system brightness)");			
		}
	}

	/**
	 * Records only when not already controlling, so a second call cannot overwrite the user's
	 * values with the app's own level. If the mode cannot be read, nothing is recorded and
	 * brightness is not taken over.
	 */
	public void storeAndControlBrightness() {
		if(brightnessControlled) return;
		AppLog.instance.log("Brightness", "storeAndControlBrightness");
		try {
			savedBrightnessMode=Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			savedBrightness=readSystemBrightness();
			AppLog.instance.log("Brightness","m_brightnessMode:"+savedBrightnessMode+" Brightness value stored: "+savedBrightness);
			controlBrightness();
		} catch (Settings.SettingNotFoundException e) {
			AppLog.instance.log("Error", "Cannot access system brightness mode");			
		}
	}

	public void uncontrolBrightness() {
		if(!brightnessControlled) return;
		AppLog.instance.log("Brightness", "uncontrolBrightness");
		// In automatic mode the mode is written back first and the level is written 500 ms later
		// on the main looper; the log line below reads the values before that delayed write has
		// run.
		if(savedBrightnessMode==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			if(writeSettingsAllowed) {
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);						
				AppLog.instance.log("Brightness","BrightnessMode Automatic restored");
				AppLog.instance.log("Brightness","Brightness value before restore:"+readSystemBrightness());
				final Handler handler=new Handler(Looper.getMainLooper());
				final Runnable runnable=new Runnable() {
					@Override
					public void run() {
						setSystemBrightness(savedBrightness);	
					}
				};
				handler.postDelayed(runnable, 500);
				try {
					AppLog.instance.log("Brightness","Brightness Value restored:"+savedBrightness+" read back:"+readSystemBrightness()+" automatic: "+Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));	
				} catch (Settings.SettingNotFoundException e) {
					AppLog.instance.log("Error", "Cannot access system brightness mode");			
				}
			} else {
				AppLog.instance.log("Error", "Not allowed to write settings (system brightness mode)");			
			}
		} else {
			setSystemBrightness(savedBrightness);
			AppLog.instance.log("Brightness","Brightness Value restored:"+savedBrightness+" read back:"+readSystemBrightness());
		}
		// Cleared even when the mode write was not permitted, so a later storeAndControlBrightness
		// records afresh.
		brightnessControlled=false;						
	}

	public boolean isControlled() {
		return brightnessControlled;
	}

	public int getStoredBrightness() {
		return savedBrightness;
	}

}
