/*
 * Plays the app's raw ringtone on the ring stream at full volume, optionally with a vibration, and
 * puts the ring volume back when stopped. play() saves the current ring level in preStreamVolume
 * before raising it. stop() restores that level and resets preStreamVolume to -1, which means
 * nothing is saved. A single shared instance holds the Ringtone for the app's lifetime.
 */
package com.zalvazo.childrenwatch.audio.record;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.zalvazo.childrenwatch.R;

/**
 * 功能描述：手机声音管理
 */
public class LyRTManager {

	private static LyRTManager mInstance ;
	private Context mContext;
	private Ringtone mRingtone;
	/**
	 * A value of -1 means no level is saved; any other value is the ring volume that stop()
	 * restores.
	 */
	private int preStreamVolume = -1;

	/**
	 * Built once on the first call; contexts passed to later calls are ignored.
	 */
	public static LyRTManager getInstance(Context context){
	    if(mInstance == null)
	        mInstance = new LyRTManager(context);
	    return mInstance;
	}
	private LyRTManager(Context context){
	        mContext = context;
	        initRingtone();
	}
	private void initRingtone(){
	    // Points at R.raw.ringtone inside this app's package; getRingtone can return null, and
	    // play() then tries again.
	    Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.ringtone);
	    mRingtone = RingtoneManager.getRingtone(mContext.getApplicationContext(), uri);
	}
	/**设置手机的响铃音量最大
	 * 并 记录下之前的铃声音量
	 */
	private void setVolumeMax(){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
		int streamVolum = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	    // The current level is saved before raising it so stop() can put it back. A level saved
	    // and not yet put back (the tone ended by itself) is kept.
	    if (preStreamVolume < 0)
	        preStreamVolume = streamVolum;

		// Compares the saved level, not the current one, with the maximum; when it is already at
		// maximum, nothing is changed.
		if(preStreamVolume < streamMaxVolume){
			audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, AudioManager.FLAG_ALLOW_RINGER_MODES|
					AudioManager.FLAG_PLAY_SOUND);
		}
		
	}

	/** 恢复到之前的铃声音量*/
	private void setVolumeRecovery() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// Skips the call when the level already matches, so no extra volume-change sound plays.
		if(preStreamVolume != currentVolume){
			audioManager.setStreamVolume(AudioManager.STREAM_RING, preStreamVolume, AudioManager.FLAG_ALLOW_RINGER_MODES |
					AudioManager.FLAG_PLAY_SOUND);
		}
	}
	
	/**播放Ringtone*/
	public void play(){
	    if (mRingtone == null)
	    	initRingtone();
	    // The volume is raised only when the tone is not already playing, so a repeated play()
	    // cannot overwrite the saved level with the maximum. Without a Ringtone nothing plays.
	    if (mRingtone != null && !mRingtone.isPlaying()) {
	        setVolumeMax();
	        mRingtone.play();
	    }
	    
	}
	/** Alert for SOS and zone pushes: the tone at full ring volume, plus a vibration. */
	public void playBeepSoundAndVibrate(){
	    play();
	    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	    // Pattern: start at once, vibrate 500 ms, pause 300 ms, vibrate 500 ms; -1 plays it once
	    // without repeating.
	    if (vibrator != null)
	        vibrator.vibrate(new long[]{0, 500, 300, 500}, -1);
	}
	/**停止播放Ringtone*/
	public void stop(){
	    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	    if (vibrator != null)
	        vibrator.cancel();
	    if(mRingtone != null)
	        if (mRingtone.isPlaying()){
	        	mRingtone.stop();
	        }
	    // The volume is restored whenever play() raised it, also when the tone ended by itself.
	    if (preStreamVolume >= 0) {
	        setVolumeRecovery();
	        preStreamVolume = -1;
	    }
	}

}
