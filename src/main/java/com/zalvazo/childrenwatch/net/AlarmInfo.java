/*
 * A plain Serializable holder for one alarm, filled and read through getters and setters with no
 * checks on any value.
 */
package com.zalvazo.childrenwatch.net;

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import java.io.Serializable;

/**
 * One watch alarm clock: time of day in epoch ms and the weekdays it repeats on (AlarmDatasList).
 */
public class AlarmInfo implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize after compatible field changes;
	 * changing this value makes old data unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String sn;
	private String uid;
	private String alarmName;
	private long time;
	/**
	 * Null until setMode is called, so readers must handle a missing repeat pattern.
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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public AlarmRepeatMode getMode() {
		return mode;
	}

	public void setMode(AlarmRepeatMode mode) {
		this.mode = mode;
	}
}
