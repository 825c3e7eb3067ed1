/*
 * Wraps one MediaRecorder and one MediaPlayer and turns their lifecycles into InterfaceAudioEvents
 * calls. Between startAudioRecording and stopAudioRecording, a main-thread task polls the
 * microphone level every 200 ms. Playback goes through play(), whose asynchronous prepare,
 * completion and error callbacks lead into stopPlay(), fail() and release(). The flags mPlaying,
 * mPreparing and mPaused describe the single current player, and release() clears them together.
 * Starting a new recording or clip always ends the previous one first.
 */
package com.zalvazo.childrenwatch.audio.record;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records voice clips (AMR, in the app's external files "audio" folder) and plays clips from a
 * file or URL, reporting progress through InterfaceAudioEvents. All callbacks come on the main
 * thread. A recording of one second or less is dropped: its file is deleted and getFileName()
 * returns null.
 */
public class HandleAudioPlayerRecorder {

	private static final int LEVEL_INTERVAL_MS = 200;

	private final Context mContext;
	private final InterfaceAudioEvents mListener;
	/**
	 * Bound to the main looper, so level updates reach the listener on the UI thread whatever
	 * thread started the recording.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private MediaRecorder mRecorder;
	private String mFileName;
	private long mRecordStart;
	private long mStartOffset;
	private int mRecordTime;
	private int mParam;

	private MediaPlayer mPlayer;
	private InterfaceAudioEvents mPlayListener;
	private boolean mPlaying, mPreparing, mPaused, mNotifyPrepare;
	private String mPreUrl = "";

	/** The listener may be null. */
	public HandleAudioPlayerRecorder(Context context, InterfaceAudioEvents listener) {
		// The application context is kept when there is one, so a long-lived instance does not
		// hold on to an Activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mListener = listener;
	}

	public void startAudioRecording(long startTime) {
		startAudioRecording(startTime, 0);
	}

	/**
	 * Starts recording a new file. startTime (ms) is counted as already recorded; param is handed
	 * back by getParam(). Throws when the recorder can't start.
	 */
	public void startAudioRecording(long startTime, int param) {
		// Stopping the running recording here may report audioRecordDone for it before the new one
		// starts.
		if (isRecording()) {
			stopAudioRecording();
		}
		File dir = mContext.getExternalFilesDir("audio");
		if (dir == null) {
			dir = new File(mContext.getFilesDir(), "audio");
		}
		dir.mkdirs();
		// Named by the current time in ms, so each recording gets its own file in the folder.
		mFileName = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
		mParam = param;
		mStartOffset = startTime;
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(mFileName);
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			// On failure the half-made file is removed and getFileName() returns null before the
			// exception leaves.
			recorder.release();
			new File(mFileName).delete();
			mFileName = null;
			throw new IllegalStateException("audio record start failed", e);
		}
		mRecorder = recorder;
		mRecordStart = SystemClock.elapsedRealtime();
		if (mListener != null) {
			mListener.audioRecordStarted();
		}
		mHandler.postDelayed(mLevelTask, LEVEL_INTERVAL_MS);
	}

	private final Runnable mLevelTask = new Runnable() {
		@Override
		public void run() {
			if (mRecorder == null) {
				return;
			}
			if (mListener != null) {
				mListener.updateMicVolume(level(mRecorder.getMaxAmplitude()));
			}
			// Checked again because the listener may have stopped the recording inside
			// updateMicVolume; the loop then ends at once.
			if (mRecorder != null) {
				mHandler.postDelayed(this, LEVEL_INTERVAL_MS);
			}
		}
	};

	/** Maps a peak amplitude (0..32767) to a level 0..9, 10 dB a step. */
	static int level(int amplitude) {
		if (amplitude <= 1) {
			return 0;
		}
		// Example: amplitude 1000 gives 20·log10(1000) = 60 dB, which is level 6; the full 32767
		// gives about 90.3 dB, which is level 9.
		return Math.min(9, (int) (20 * Math.log10(amplitude) / 10));
	}

	public void stopAudioRecording() {
		if (mRecorder == null) {
			return;
		}
		mHandler.removeCallbacks(mLevelTask);
		// mStartOffset is included: a startTime of 3000 plus 1200 ms of real recording gives 4200
		// ms, so getRecordTime() becomes 4.
		long elapsed = mStartOffset + SystemClock.elapsedRealtime() - mRecordStart;
		boolean ok = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			ok = false;
		}
		mRecorder.release();
		mRecorder = null;
		// Rounded to the nearest second: 1499 ms gives 1 and is dropped below, while 1500 ms gives
		// 2 and is kept.
		mRecordTime = (int) ((elapsed + 500) / 1000);
		// If stop() threw, the file may hold no valid audio, so it is deleted like a too-short
		// one, with no callback.
		if (!ok || mRecordTime <= 1) {
			new File(mFileName).delete();
			mFileName = null;
		} else if (mListener != null) {
			mListener.audioRecordDone(mFileName);
		}
	}

	public boolean isRecording() {
		return mRecorder != null;
	}

	/** Length of the last recording in seconds. */
	public int getRecordTime() {
		return mRecordTime;
	}

	/** Whole seconds recorded so far in the running recording. */
	public int getCurrentRecoreStartTime() {
		if (mRecorder == null) {
			return 0;
		}
		// Truncates, while getRecordTime() rounds: 2700 ms reads 2 here but is stored as 3 when
		// stopped.
		return (int) ((mStartOffset + SystemClock.elapsedRealtime() - mRecordStart) / 1000);
	}

	/** Path of the last kept recording, or null. */
	public String getFileName() {
		return mFileName;
	}

	public int getParam() {
		return mParam;
	}

	public void startAudioPlaying(String pathOrUrl) {
		startAudioPlaying(pathOrUrl, mListener);
	}

	/** Plays a file or URL; a clip paused by pause() resumes where it stopped. */
	public void startAudioPlaying(String pathOrUrl, InterfaceAudioEvents listener) {
		// Resuming applies only to the same path or URL that was paused; any other source builds a
		// new player.
		if (mPlayer != null && mPaused && mPreUrl.equals(pathOrUrl)) {
			mPlayer.start();
			mPaused = false;
			mPlaying = true;
			mPlayListener = listener;
			if (listener != null) {
				listener.audioPlayeStarted();
			}
			return;
		}
		play(pathOrUrl, listener, false);
	}

	/**
	 * Plays a clip, reporting audioPrepareStarted/audioPrepareStoped around the (network) prepare
	 * of a remote one.
	 */
	public void startAudioPlayingPrepare(boolean isLocal, String url, InterfaceAudioEvents listener) {
		play(url, listener, !isLocal);
	}

	private void play(String pathOrUrl, final InterfaceAudioEvents listener, final boolean notifyPrepare) {
		stopPlay();
		// A null source is stored as an empty string, so getPreUrl() and the equals() in
		// startAudioPlaying never see null.
		mPreUrl = pathOrUrl == null ? "" : pathOrUrl;
		mPlayListener = listener;
		mNotifyPrepare = notifyPrepare;
		final MediaPlayer player = new MediaPlayer();
		mPlayer = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Callbacks from a player that a later play() or stopPlay() has replaced are
				// ignored, so an old clip cannot start or stop the current one.
				if (mp != mPlayer) return;
				mPreparing = false;
				if (notifyPrepare && listener != null) listener.audioPrepareStoped();
				mp.start();
				mPlaying = true;
				if (listener != null) listener.audioPlayeStarted();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mPlayer) stopPlay();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == mPlayer) fail(what);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		try {
			player.setDataSource(mPreUrl);
			mPreparing = true;
			if (notifyPrepare && listener != null) listener.audioPrepareStarted();
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad source is reported as error -1 through the same path as errors from the player
			// itself.
			fail(-1);
		}
	}

	private void fail(int what) {
		// The listener and flags are read before release() clears them; the callbacks then go out
		// as prepare-stopped, error, and play-done if the clip had started.
		InterfaceAudioEvents listener = mPlayListener;
		boolean wasPlaying = mPlaying;
		boolean wasPreparing = mPreparing && mNotifyPrepare;
		release();
		if (listener != null) {
			if (wasPreparing) listener.audioPrepareStoped();
			listener.error(what);
			if (wasPlaying) listener.audioPlayeDone();
		}
	}

	/** Stops the clip; a clip that was playing, paused or preparing ends with audioPlayeDone. */
	public void stopPlay() {
		if (mPlayer == null) {
			return;
		}
		InterfaceAudioEvents listener = mPlayListener;
		// Prepare-stopped is sent only if prepare-started was, which happens only for a remote
		// clip from startAudioPlayingPrepare.
		boolean wasPreparing = mPreparing && mNotifyPrepare;
		release();
		if (listener != null) {
			if (wasPreparing) listener.audioPrepareStoped();
			listener.audioPlayeDone();
		}
	}

	private void release() {
		if (mPlayer != null) {
			try {
				// stop() is valid only on a started or paused player, and an IllegalStateException
				// is swallowed so that release() always runs.
				if (mPlaying || mPaused) mPlayer.stop();
			} catch (IllegalStateException ignored) {
			}
			mPlayer.release();
			mPlayer = null;
		}
		mPlaying = mPreparing = mPaused = false;
	}

	public void pause() {
		if (mPlayer != null && mPlaying) {
			mPlayer.pause();
			mPlaying = false;
			mPaused = true;
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public boolean isPreparing() {
		return mPreparing;
	}

	/** Path or URL of the last clip played. */
	public String getPreUrl() {
		return mPreUrl;
	}
}
