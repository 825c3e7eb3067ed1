/*
 * A Serializable holder for one position report, set and read through plain accessors. The int
 * codes below are meant for the type and eventType fields.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

/**
 * One located position of a watch (WatchUpdateValues, CoordinateList, SqliteHelper).
 */
public class CoordinateInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Location types (type); the server sends them as ints. */
	public static final int LOCATION_GPS = 1;
	public static final int LOCATION_GSM = 2;
	public static final int LOCATION_WIFI = 3;

	/** Event type (eventType) of a position the watch reported on request. */
	public static final int LOCATION_REAL = 1;

	private String sn;
	/**
	 * Latitude and longitude default to 0.0 when unset, which is a real point, so an unset
	 * position cannot be told apart from a real one by the values alone.
	 */
	private double latitude;
	private double longitude;
	private int direction;
	/**
	 * Kept as text; this class does not parse it.
	 */
	private String updateTime;
	/**
	 * Compare against LOCATION_GPS, LOCATION_GSM or LOCATION_WIFI; the default of 0 matches none
	 * of them.
	 */
	private int type;
	/**
	 * Compared with LOCATION_REAL, which shares the value 1 with LOCATION_GPS, so the two fields
	 * and their constants must not be mixed up.
	 */
	private int eventType;
	private String addressDes;
	private int radius;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getAddressDes() {
		return addressDes;
	}

	public void setAddressDes(String addressDes) {
		this.addressDes = addressDes;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
