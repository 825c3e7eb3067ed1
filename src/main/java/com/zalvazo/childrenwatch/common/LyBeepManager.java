/*
 * Plays the default notification sound and a 200 ms vibration through system services that are
 * looked up on each call. Each step is skipped quietly when its service or sound is missing.
 */
package com.zalvazo.childrenwatch.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * Short notice for a new chat or balance message: the phone's notification sound (only in normal
 * ringer mode) and a short vibration.
 */
public class LyBeepManager {

	private static final long VIBRATE_MS = 200L;

	private final Context mContext;

	public LyBeepManager(Context context) {
		// Keeps the application context when there is one, so a manager that is held for a long
		// time does not keep an Activity alive.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void playBeepSoundAndVibrate() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate ringer modes get no sound, but the vibration below still runs.
		if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			Ringtone ringtone = RingtoneManager.getRingtone(mContext,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		playVibrate();
	}

	public void playVibrate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// Needs the VIBRATE permission.
			vibrator.vibrate(VIBRATE_MS);
		}
	}
}
