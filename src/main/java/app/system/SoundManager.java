/*
 * Plays one sound at a time through the static sharedPlayer, optionally setting the stream volume
 * and restoring the user's level afterwards. start records the settings, stops any current
 * playback, builds the player from a resource or Uri with a default resource as fallback, applies
 * the volume and begins playback; stopPlayback undoes this and drops the player. As the player's
 * error listener it stops playback and, when errors are not shown, retries once with the default
 * resource. A semaphore serialises calls to start.
 */
package app.system;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.gallatra.weatherproof.R;

import app.audio.Sound;
import app.settings.SettingsHelper;

import java.util.concurrent.Semaphore;

import logging.AppLog;

public class SoundManager implements MediaPlayer.OnErrorListener {
	Context context;
	/**
	 * Static, so every SoundManager shares one player; stopPlayback sets it to null, and start
	 * builds a new one only while it is null.
	 */
	public static PerfectLoopMediaPlayer sharedPlayer=null;
	float volume;
	float currentVolume;
	boolean looping;
	int maxVolume = 0;
	int storedUserVolume = 0;
	int defaultResId;
	boolean restoreUserVolume;
	boolean applyStreamVolume;
	public boolean showErrors = false;
	public boolean playing = false;
	AudioManager audioManager;
	int streamType = AudioManager.STREAM_ALARM;
	int errorCount = 0;
	Semaphore lock = new Semaphore(1);

	public String soundName = "";

	public SoundManager(Context context) {
		this.context = context;
		AppLog.instance.log("SoundManager", "SoundManager");
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		playing = false;
	}

	/**
	 * The player gets the same factor on both channels. With restoreUserVolume the stream volume
	 * is set too, scaled by maxVolume: maxVolume 7 and volume 0.5 give index (int)3.5 = 3.
	 * currentVolume is recorded even without a player, so the retry in onError reuses it.
	 */
	public void setVolume(float volume, boolean restoreUserVolume) {

		// if restoreUserVolume is set, we need to apply the stream volume

		AppLog.instance.log("SoundManager", "setVolume: " + volume);
		currentVolume = volume;

		if(sharedPlayer == null) return;

		sharedPlayer.setVolume(volume,volume);
		if(restoreUserVolume) {

			try {
				audioManager.setStreamVolume(streamType, (int) (volume * maxVolume), 0);
			} catch(SecurityException e) {
				AppLog.instance.log("SoundManager", "SecurityException setVolume " + e.getMessage());
			} catch(NullPointerException ex) {
				AppLog.instance.logException(ex);
			}
		}
	}

	public void start(float volume, boolean looping, boolean restoreUserVolume, boolean applyStreamVolume, int resIdForStream, Uri uriForStream, int defaultResId, int streamType, boolean showErrors) {

		try {
			lock.acquire();

			AppLog.instance.log("SoundManager", "start: entry");

			this.streamType = streamType;
			// Read before setVolume below, which scales the stream index by it.
			this.maxVolume = audioManager.getStreamMaxVolume(streamType);
			AppLog.instance.log("SoundManager", "SoundManager: maxVolume " + maxVolume);
			this.volume = volume;
			this.looping = looping;
			this.defaultResId = defaultResId;
			this.showErrors = showErrors;

			// Runs before the new restore flag is stored, so the old playback's stored user volume
			// is restored under its own setting.
			if(playing) {
				stopPlayback();
				AppLog.instance.log("SoundManager", "start: need to stop");
			}

			this.restoreUserVolume = restoreUserVolume;
			this.applyStreamVolume = applyStreamVolume;

			// Reset so each outside call to start allows one fallback attempt again.
			errorCount = 0;

			if (sharedPlayer == null) {
				AppLog.instance.log("SoundManager", "start: creating new mediaPlayer");

				if (resIdForStream != 0) {
					sharedPlayer = PerfectLoopMediaPlayer.createFromResource(context, resIdForStream, this.streamType);
				} else if(uriForStream != null) {
					sharedPlayer = PerfectLoopMediaPlayer.createFromUri(context, uriForStream, this.streamType);
				}

				// With showErrors the failure is reported and nothing else is tried; otherwise the
				// default resource is tried.
				if (sharedPlayer == null) {
					if(showErrors) {
						SettingsHelper.showMessageDialog(context.getString(R.string.error_playing), context);
						lock.release();
						return;
					}
					AppLog.instance.log("SoundManager", "failed to create mediaPlayer, trying default mediaPlayer");

					sharedPlayer = PerfectLoopMediaPlayer.createFromResource(context, defaultResId, this.streamType);
				}

				if(sharedPlayer == null) {
					AppLog.instance.log("SoundManager", "failed to create any mediaPlayer");
					lock.release();
					return;
				}

				sharedPlayer.setOnErrorListener(this);
				sharedPlayer.setLooping(this.looping);
			}

			// Stored before setVolume changes the stream, so stopPlayback can put back the user's
			// own level.
			if(this.restoreUserVolume) {
				storedUserVolume = audioManager.getStreamVolume(streamType);
				AppLog.instance.log("SoundManager", "getStreamVolume: storedUserVolume " + storedUserVolume);
			}

			setVolume(volume, restoreUserVolume);

			AppLog.instance.log("SoundManager", "start: starting playback");
			playing = true;
			// For radio streams showErrors also decides whether the wait dialog appears.
			sharedPlayer.startWhenReady(showErrors);

			AppLog.instance.log("SoundManager", "start: exit");

			lock.release();

		} catch(InterruptedException e) {
		} catch(RuntimeException e) {
			lock.release();
			throw e;
		}
	}

	public void startSound(Context context, float volume, boolean looping, boolean restoreUserVolume, boolean applyStreamVolume, Sound sound, int streamType, boolean showErrors) {
		AppLog.instance.log("SoundManager", "startSound");

		// R.raw.birds is passed as the default resource for the fallback.
		start(volume, looping, restoreUserVolume, applyStreamVolume, sound.getResourceId(context), sound.getUri(), R.raw.birds, streamType, showErrors);
	}

	/**
	 * Returns -1 only when playing was set but no player existed, otherwise 0. The player is
	 * stopped if playing, then reset, released and dropped, so the next start builds a fresh one.
	 */
	public int stopPlayback() {
		AppLog.instance.log("SoundManager", "stop: playing " + playing);

		int result = 0;

		if(playing) {

			if(restoreUserVolume) {
				AppLog.instance.log("SoundManager", "stop: setStreamVolume " + storedUserVolume);
				try {
					audioManager.setStreamVolume(streamType, storedUserVolume, 0);
				} catch(SecurityException e) {
					AppLog.instance.log("SoundManager", "SecurityException setVolume " + e.getMessage());
				}
			}

			AppLog.instance.log("SoundManager", "stop: stopping and releasing mediaPlayer!=null" + (sharedPlayer != null));

			if(sharedPlayer != null) {
				AppLog.instance.log("SoundManager", "stop: mediaPlayer isPlaying " + sharedPlayer.isPlaying());

				if(sharedPlayer.isPlaying()) {
					sharedPlayer.stop();
				}
				sharedPlayer.reset();
			} else {
				result = -1;
			}
			if(sharedPlayer != null) {
				sharedPlayer.release();
				sharedPlayer = null;
			}
			playing = false;
		}
		AppLog.instance.log("SoundManager", "stop: exit");
		return result;
	}

	public void pausePlayback()
	{
		// Stops without clearing playing or dropping the player, so a later stopPlayback still
		// restores the volume and releases it.
		if(playing && sharedPlayer != null) sharedPlayer.stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stopPlayback();
		errorCount++;
		if(showErrors) {
			try {
				SettingsHelper.showMessageDialog(context.getString(R.string.error_playing), context);
			} catch(Exception e) {
				if(SettingsHelper.canWriteSystemSettings()) {
					SettingsHelper.showErrorDialog(context, new Exception(""), "SoundManager onError", true);
				}
			}
		} else if(errorCount == 1) {
			// try once to start the default sound, if it also fails, stop all attempts
			start(currentVolume, looping, restoreUserVolume, applyStreamVolume, defaultResId, null, defaultResId, streamType, showErrors);
			// The retry resets errorCount to 0 inside start; setting it back to 1 means a failure
			// of the default sound ends the attempts.
			errorCount = 1;
		}
		return false;
	}

	public boolean isActive() {
		// True only while playing sound that was started with showErrors false.
		return playing && !showErrors;
	}

	public void setPlayerVolume(float volume) {
		// Uses applyStreamVolume, not restoreUserVolume, to decide whether the stream volume
		// changes too.
		setVolume(volume, applyStreamVolume);
	}

}
