/*
 * Plays a raw resource or a Uri and loops it without gaps by chaining two MediaPlayer instances
 * with setNextMediaPlayer. When one finishes, the completion listener makes the other current,
 * releases and rebuilds the finished one, and chains it after the new current player. A Uri whose
 * scheme SettingsHelper.isHttpUrl accepts is a radio stream: only one player is built, it prepares
 * asynchronously, startWhenReady defers the start until onPrepared or reports an error after a 20
 * s timeout, and its completion is reported as an error. The semaphore guards the player fields
 * across public calls and the completion callback, and errors from the players are forwarded to
 * one listener.
 */
package app.system;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import logging.AppLog;

public class PerfectLoopMediaPlayer implements MediaPlayer.OnErrorListener {
	private Context context=null;
	private MediaPlayer primaryPlayer=null;
	private MediaPlayer secondaryPlayer=null;
	private MediaPlayer currentPlayer=null;
	private boolean looping=false;
	private MediaPlayer.OnErrorListener errorListener;
	private boolean volumeSet=false;
	private float volumeLeft;
	private float volumeRight;

	/**
	 * Track the asynchronous preparation of a radio stream; resetState clears both and cancels the
	 * timeout.
	 */
	boolean prepared;
	boolean startPending;
	ProgressDialog waitDialog;
	Semaphore lock = new Semaphore(1);

	/**
	 * Default alarm stream; each constructor overwrites it before building players, because
	 * buildPlayer reads it.
	 */
	int streamType = AudioManager.STREAM_ALARM;

	/**
	 * Constructor for PerfectLoopMediaPlayer playing a raw resource
	 */
	private PerfectLoopMediaPlayer(Context context, int resId, int streamType) throws IOException {
		this.streamType = streamType;
		this.context = context;

		AppLog.instance.log("MediaPlayer", "PerfectLoopMediaPlayer resId: " + resId);

		// Must be set before createMediaPlayers, because buildPlayer picks the data source by
		// rawResId being non-zero.
		this.rawResId = resId;
		createMediaPlayers();
	}

	/**
	 * Returns null instead of throwing when the resource cannot be opened or prepared, so callers
	 * test for null to fall back.
	 */
	public static PerfectLoopMediaPlayer createFromResource(Context context, int resId, int streamType) {
		try {
			return new PerfectLoopMediaPlayer(context, resId, streamType);
		} catch(Exception ex) {
			AppLog.instance.log("MediaPlayer", "Error create: " + ex.getMessage());
			return null;
		}
	}

	public static PerfectLoopMediaPlayer createFromUri(Context context, Uri uri, int streamType) {
		try {
			return new PerfectLoopMediaPlayer(context, uri, streamType);
		} catch(Exception ex) {
			AppLog.instance.log("MediaPlayer", "Error create: " + ex.getMessage());
			return null;
		}
	}

	private Uri uri = null;

	/**
	 * Constructor for PerfectLoopMediaPlayer playing a uri
	 */
	private PerfectLoopMediaPlayer(Context context, Uri uri, int streamType) throws IOException {
		AppLog.instance.log("MediaPlayer", "PerfectLoopMediaPlayer uri");

		this.streamType = streamType;

		this.context = context;

		// Set before createMediaPlayers so isRadioStream already sees the Uri and only one
		// asynchronously prepared player is built.
		this.uri = uri;
		createMediaPlayers();

	}

	/**
	 * Each new player gets this object as error listener and the last volume passed to setVolume,
	 * so a player rebuilt during looping keeps the same volume.
	 */
	private MediaPlayer createPlayer() throws IOException {
		MediaPlayer ret = buildPlayer();
		ret.setOnErrorListener(this);
		if(volumeSet) {
			ret.setVolume(volumeLeft,volumeRight);
		}
		return ret;
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player)
		{
			try {
				AppLog.instance.log("MediaPlayer", "onCompletion First:" + (player == primaryPlayer) + " Second:" + (player == secondaryPlayer));
			lock.acquire();

			// Completion of a radio stream is not looped; it is reported through onError with
			// codes 99 and 99.
			if(isRadioStream()) {
				AppLog.instance.log("MediaPlayer", "Is radio stream, calling OnError");
				// the error listener may call back into this player, so the lock is released first
				lock.release();
				onError(primaryPlayer, 99, 99);
			} else {
				try {
				// The player that just ended hands over to the other; if it matches neither field,
				// getOtherPlayer picks relative to currentPlayer.
				if (player == primaryPlayer) {
					currentPlayer = secondaryPlayer;
				} else if (player == secondaryPlayer) {
					currentPlayer = primaryPlayer;
				} else {
					currentPlayer = getOtherPlayer();
				}
				// Example: primary ends and secondary, already started through the chain, becomes
				// current; primary is released and rebuilt, then chained after secondary, and
				// secondary gets this listener so its own end repeats the cycle. Without looping
				// nothing is chained and playback ends.
				if (looping) {
					if (currentPlayer == secondaryPlayer) {
						primaryPlayer.release();
						primaryPlayer = createPlayer();
					} else {
						secondaryPlayer.release();
						secondaryPlayer = createPlayer();
					}
					currentPlayer.setNextMediaPlayer(getOtherPlayer());
					currentPlayer.setOnCompletionListener(this);
				}
				} finally {
					lock.release();
				}
			}
        	} catch (InterruptedException e) {
			} catch (Exception e) {
				// Exceptions are shown in a dialog only when SettingsHelper.canWriteSystemSettings
				// returns true; otherwise they are dropped.
				if(SettingsHelper.canWriteSystemSettings()) {
					SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
				}
			}
			AppLog.instance.log("MediaPlayer", "onCompletion end");
        }
	};

	/**
	 * Non-radio sources get a second prepared player for the chain, while radio streams leave
	 * secondaryPlayer null, which is why other methods check isRadioStream before touching it.
	 * Only the first player gets the completion listener here; the swap hands it on.
	 */
	private void createMediaPlayers() throws IOException {
		AppLog.instance.log("MediaPlayer", "createMediaPlayers");
		primaryPlayer = createPlayer();
		if(!isRadioStream()) {
			secondaryPlayer = createPlayer();
		}
		currentPlayer = primaryPlayer;
		currentPlayer.setOnCompletionListener(completionListener);

	}

	/**
	 * Set the left and right volume of the players
	 */
	public void setVolume(float left, float right) {
		AppLog.instance.log("MediaPlayer", "setVolume");
		try	{
			lock.acquire();
			// Stored so createPlayer can apply the same volume to players built later.
			volumeSet = true;
			volumeLeft=left; volumeRight=right;
			primaryPlayer.setVolume(left,right);
			if(!isRadioStream()) {
				secondaryPlayer.setVolume(left, right);
			}
			lock.release();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
	}


	/**
	 * For a radio stream not yet prepared, the start is recorded as pending for onPrepared to
	 * carry out, and a 20 s timeout on the main handler reports an error if preparation never
	 * finishes. The wait dialog is shown only when showDialog is true. Any other source starts at
	 * once.
	 */
	public void startWhenReady(boolean showDialog) {
		if(isRadioStream() && !prepared) {
			startPending = true;
			if(showDialog) {
				waitDialog = new ProgressDialog(context);
				waitDialog.setMessage(context.getString(R.string.waiting_connection));
				waitDialog.show();
			}
			handler.postDelayed(prepareTimeout, 20000L);
		} else {
			start();
		}
	}

	/**
	 * Start playing the MediaPlayer
	 */
	public void start() {
		AppLog.instance.log("MediaPlayer","start");
		try	{
			lock.acquire();
			try {
				// Only the current player is started; the other one starts through the
				// setNextMediaPlayer chain.
				currentPlayer.start();
			} finally {
				lock.release();
			}
		} catch (InterruptedException e) {
		} catch (Exception e)	{
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
	}
	
	/**
	 * Stop playing the MediaPlayer
	 */
	public void stop() {
		AppLog.instance.log("MediaPlayer","stop");
		try	{
			lock.acquire();
			currentPlayer.stop();
			// Cancels a pending prepare timeout and clears a pending start, so a stream still
			// preparing does not start after stop.
			resetState();
			lock.release();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
	}
	
	/**
	 * Forwards errors of both players to the registered error listener
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		AppLog.instance.log("MediaPlayer","onError "+what+"  "+extra);
		boolean ret=false;
		try
		{
			// A listener that was never set gives a NullPointerException here, which is logged and
			// leaves the result false.
			ret=errorListener.onError(player, what, extra);
		}	catch(NullPointerException ex)	{
			AppLog.instance.logException(ex);
		}
		return ret;
	}	
	
	/**
	 * Are we playing?
	 */
	public boolean isPlaying() {
		boolean playing=false;
		try	{
			lock.acquire();
			playing=currentPlayer.isPlaying();
			lock.release();
		} catch(InterruptedException e) {
		} catch(Exception e) {
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
		return playing;
	}

	/**
	 * Release resources from MediaPlayer
	 */
	public void release() {
		AppLog.instance.log("MediaPlayer","release");
		try {
			lock.acquire();
			primaryPlayer.release();
			if(!isRadioStream()) {
				secondaryPlayer.release();
			}
			resetState();
			lock.release();
		} catch(InterruptedException e) {
		} catch(Exception e) {
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
	}

	/**
	 * Reset the MediaPlayer to bottom-of-barrel like state
	 */
	public void reset() {
		AppLog.instance.log("MediaPlayer", "reset");
		try {
			lock.acquire();
			primaryPlayer.reset();
			if(!isRadioStream()) {
				secondaryPlayer.reset();
			}
			lock.release();
			resetState();
		} catch(InterruptedException e) {
		} catch(Exception e) {
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
	}

	/**
	 * Chains only primary to secondary, which fits the state right after createMediaPlayers, where
	 * primary is current; later links are made by the completion listener while looping is true.
	 * For a radio stream secondaryPlayer is null, so the flag is set but nothing is chained.
	 */
	public void setLooping(boolean value) {
		try	{
			lock.acquire();
			looping=value;
			if(looping) {
				primaryPlayer.setNextMediaPlayer(secondaryPlayer);
			} else {
				primaryPlayer.setNextMediaPlayer(null);
			}
			lock.release();
		} catch(InterruptedException e) {
		} catch(Exception e) {
			if(SettingsHelper.canWriteSystemSettings()) {
				SettingsHelper.showErrorDialog(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
		}
	}
	
	/**
	 * Build a MediaPlayer for the raw resource or the uri
	 */
	private MediaPlayer buildPlayer() throws IOException {
		MediaPlayer mp = new MediaPlayer();

		// A non-zero rawResId selects the resource path; a Uri player keeps rawResId at 0.
		if(rawResId != 0) {
			AssetFileDescriptor fd = SettingsHelper.openRawResourceFd2(context, rawResId);
			mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		} else {
			mp.setDataSource(context, uri);
		}

		// From API 21 the stream type is mapped onto audio attributes: STREAM_MUSIC gives media
		// usage, every other stream type alarm usage; older versions set the stream type directly.
		if (Build.VERSION.SDK_INT >= 21) {
			mp.setAudioAttributes(
					new AudioAttributes.Builder()
							.setUsage(streamType == AudioManager.STREAM_MUSIC ?
										AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build()
			);
		} else {
			mp.setAudioStreamType((streamType));
		}

		// resetState clears prepared before the asynchronous prepare, so onPrepared is the only
		// place that marks the stream ready.
		if(isRadioStream()) {
			resetState();
			mp.setOnPreparedListener(mediaPlayer -> onPrepared(mediaPlayer));
			mp.prepareAsync();
		} else {
			// prepare blocks until a local source is ready, so the constructors return players
			// that can start at once.
			mp.prepare();
		}

		return mp;
	}
	/**
	 * Gets the other MediaPlayer
	 */
	private MediaPlayer getOtherPlayer() {
		// Returns null when currentPlayer is neither field.
		if(currentPlayer==primaryPlayer) {
			return secondaryPlayer;
		} else if(currentPlayer==secondaryPlayer) {
			return primaryPlayer;
		}
		return null;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener)
	{
		this.errorListener=errorListener;
	}

	/**
	 * Decided on each call from the Uri scheme; a resource player has a null Uri and is never a
	 * stream.
	 */
	boolean isRadioStream() {
		return uri != null && SettingsHelper.isHttpUrl(uri.getScheme());
	}

	private int rawResId = 0;

	final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Runs on the main looper 20 s after a deferred start; if the stream is still unprepared it
	 * reports error 99 and 98 with the primary player, the only player a stream has.
	 */
	private final Runnable prepareTimeout = new Runnable() {
		@Override
		@SuppressLint("InlinedApi")
		public void run() {
			dismissDialog();
			if(!prepared) {
				AppLog.instance.log("MediaPlayer", "Could not prepare radio stream in time, calling OnError");
				PerfectLoopMediaPlayer.this.onError(primaryPlayer, 99, 98);
			}
		}
	};

	private void dismissDialog() {
		if(waitDialog != null) waitDialog.dismiss();
	}

	/**
	 * Called from the prepared listener set in buildPlayer. When preparation finishes before
	 * startWhenReady, it only marks the stream ready, and startWhenReady then starts at once.
	 */
	private void onPrepared(MediaPlayer mp) {
		prepared = true;
		if(startPending) {
			dismissDialog();
			handler.removeCallbacks(prepareTimeout);
			start();
		}
	}

	/**
	 * Removing the timeout keeps an old timer from reporting an error for a source that was
	 * stopped, reset or rebuilt.
	 */
	private void resetState() {
		handler.removeCallbacks(prepareTimeout);
		prepared = false;
		startPending = false;
	}
}
