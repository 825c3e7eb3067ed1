/*
 * Serializable record of one alarm or reminder task for a device, holding identity fields, a time,
 * a repeat code, a type and a lunch value. Besides plain accessors, compare reports whether
 * another item differs from this one, and toString lists every field.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

public class RemindTaskItem implements Serializable {

	private static final long serialVersionUID = -9007698616960644277L;

	/**
	 * Values meant for type; the setter accepts any int, and nothing in this class checks it.
	 */
	public static final int ALARM_TYPE = 1;
	public static final int REMIND_TYPE = 2;
	
	private String sn;
	private String deviceName;
	private String uid;
	private String id;
	private long time;
	private String remindName;
	private String remindTopic;
	private int repeatMode;
	private int type;
	private int lunch;

	public String getSn()
	{
		return sn;
	}

	public void setSn(String sn)
	{
		this.sn = sn;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getRemindName() {
		return remindName;
	}

	public void setRemindName(String remindName) {
		this.remindName = remindName;
	}

	public String getRemindTopic() {
		return remindTopic;
	}

	public void setRemindTopic(String remindTopic) {
		this.remindTopic = remindTopic;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLunch() {
		return lunch;
	}

	public void setLunch(int lunch) {
		this.lunch = lunch;
	}

	/**
	 * Returns true when the items differ, and a null argument counts as different. Only name, time
	 * and repeat mode are compared; either name may be null.
	 */
	public boolean compare(RemindTaskItem remindTaskItem){
		boolean ret = false;
		
		if(remindTaskItem != null){
			// Names are compared null-safely. Example: this item has name "Meds", time 1000 and
			// repeat 3. Another item with "Meds", 1000 and 3 gives false, while changing its time
			// to 2000, or its name to null, gives true.
			if( !(remindTaskItem.getRemindName() == null ? this.remindName == null : remindTaskItem.getRemindName().equals(this.remindName))
				|| remindTaskItem.getTime() != this.time
				|| remindTaskItem.getRepeatMode() != this.repeatMode)
			{
				ret = true;
			}
		}else{
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public String toString() {
		return "RemindTaskItem [sn=" + sn + ", deviceName=" + deviceName + ", uid=" + uid + ", id=" + id + ", time="
				+ time + ", remindName=" + remindName + ", remindTopic=" + remindTopic + ", repeatMode=" + repeatMode
				+ ", type=" + type + ", lunch=" + lunch + "]";
	}
	
	
}
