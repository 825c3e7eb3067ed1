/*
 * A Serializable holder for one do-not-disturb period, set and read through plain accessors.
 */
package com.zalvazo.childrenwatch.net;

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import java.io.Serializable;

/**
 * One do-not-disturb period of a watch: start and end in epoch ms and the weekdays it repeats on (DisturbList).
 */
public class DisturbInfo implements Serializable {

	/**
	 * Fixed so that stored or passed instances stay readable across compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String sn;
	private String uid;
	/**
	 * startTime and endTime are stored exactly as given; nothing here orders or compares them.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Null until setMode is called.
	 */
	private AlarmRepeatMode mode;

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

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public AlarmRepeatMode getMode() {
		return mode;
	}

	public void setMode(AlarmRepeatMode mode) {
		this.mode = mode;
	}
}
