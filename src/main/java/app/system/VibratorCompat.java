/*
 * Vibrates through the platform Vibrator, using VibrationEffect with alarm audio attributes from
 * API 26 (O) and the older vibrate calls below it; fromContext is the public way to get an
 * instance.
 */
package app.system;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorCompat {
	Vibrator vibrator;

	VibratorCompat(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	private AudioAttributes vibrationAttributes()
	{
		// Vibrations are attributed as alarm sonification.
		return new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_ALARM)
				.build();
	}

	public void vibrate(long milliseconds)
	{
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			vibrator.vibrate(milliseconds);
		}
		else
		{
			// 255 is the largest amplitude createOneShot accepts.
			vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, 255), vibrationAttributes());
		}
	}

	/**
	 * repeat is the index in pattern to repeat from, or -1 to play it once, as in the platform
	 * API.
	 */
	public void vibratePattern(long[] pattern, int repeat)
	{
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			vibrator.vibrate(pattern, repeat);
		}
		else
		{
			vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat), vibrationAttributes());
		}
	}

	public static VibratorCompat fromContext(Context context)
	{
		return new VibratorCompat((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE));
	}

	public boolean hasVibrator()
	{
		return vibrator.hasVibrator();
	}
}
