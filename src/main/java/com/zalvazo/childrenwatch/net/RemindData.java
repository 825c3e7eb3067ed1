/*
 * A Serializable holder for one reminder, set and read through plain accessors with no validation.
 */
package com.zalvazo.childrenwatch.net;

import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import java.io.Serializable;

/**
 * One reminder sent to a watch (RemindDatasList): des is its text, mode its topic, audio a URL or local path of a voice clip.
 */
public class RemindData implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String sn;
	private String uid;
	private String des;
	/**
	 * A plain String, not to be confused with repeatMode, which holds the RemindRepeatMode.
	 */
	private String mode;
	/**
	 * No flag here records which form audio holds, so readers must decide between URL and path
	 * from the text itself.
	 */
	private String audio;
	private long time;
	/**
	 * Null until setRepeatMode is called.
	 */
	private RemindRepeatMode repeatMode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public RemindRepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RemindRepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}
}
