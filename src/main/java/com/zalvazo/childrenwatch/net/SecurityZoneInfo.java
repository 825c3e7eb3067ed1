/*
 * A Serializable holder for one geofence, set and read through plain accessors.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

/**
 * One geofence of a watch (SecurityZonesList): centre, radius in metres and onOf (1 on, 0 off).
 */
public class SecurityZoneInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String sn;
	private String name;
	/**
	 * Latitude, longitude and radius all default to 0 until set, and no ranges are checked.
	 */
	private double latitude;
	private double longitude;
	private int radius;
	/**
	 * An int, not a boolean: test onOf == 1 for on. The default 0 reads as off, and any other
	 * value is stored unchanged.
	 */
	private int onOf;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getOnOf() {
		return onOf;
	}

	public void setOnOf(int onOf) {
		this.onOf = onOf;
	}

	@Override
	public String toString() {
		// Prints all seven fields.
		return "SecurityZoneInfo [id=" + id + ", sn=" + sn + ", name=" + name + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", radius=" + radius + ", onOf=" + onOf + "]";
	}
}
