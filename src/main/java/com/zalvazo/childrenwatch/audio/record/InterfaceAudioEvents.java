/*
 * Callbacks for audio preparation, recording start and finished file, microphone level, playback
 * start and end, and error codes.
 */
package com.zalvazo.childrenwatch.audio.record;

/**
 * 功能描述：音频录制接口
 */
public interface InterfaceAudioEvents {

	    void audioRecordStarted();

	    void audioRecordDone(String audioFileFullname);

	    void audioPrepareStarted();

	    void audioPrepareStoped();

	    void updateMicVolume(int denibel);

	    void error(int errorCode);

	    void audioPlayeStarted();

	    void audioPlayeDone();

}
