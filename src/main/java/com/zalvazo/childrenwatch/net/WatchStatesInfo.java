/*
 * Holds one snapshot of a watch's status as a serializable bean.
 * WatchUpdateValues.parseWatchStates fills it through the setters from the "BASE" JSON object, and
 * callers read it back through the getters. toString prints all ten instance fields for logging.
 * No setter checks its value against the mode constants.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

public class WatchStatesInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values meant for gpsWorkMode; parseWatchStates copies the RUNMODE integer straight in, so an
	 * out-of-range number is stored as is.
	 */
	public static final int GPS_WORK_MODE_NORMAL = 0;
	public static final int GPS_WORK_MODE_POWER_SAVING = 1;
	public static final int GPS_WORK_MODE_TRACKING = 2;
	
	/**
	 * Values meant for workMode, which parseWatchStates takes from the CALLMODEL key without
	 * checking them.
	 */
	public static final int WORK_MODE_CALL = 0;
	public static final int WORK_MODE_VOICE = 1;
	
	private int gpsWorkMode; //1-省电模式，0-正常模式，2-追踪模式
	
	private int workMode; //0-呼叫模式，1-语音模式
	
	private int bluetoothState;
	

	/**
	 * Filled from the SENSOR key by parseWatchStates.
	 */
	private int distanceSensor;
	
	private int power; //手表电量
	
	private int rssi;
	
	/**
	 * Kept as the raw TIME string from the server; it is never parsed into a date here.
	 */
	private String updateTime; //数据更新时间
	
	/**
	 * parseWatchStates never sets this, so after parsing it stays null until setSn is called.
	 */
	private String sn;
	
	private int sportSensor;
	
	/**
	 * Filled from the JSON boolean "onLine"; it defaults to false when that key is absent.
	 */
	private boolean onOff;
	
	public int getGpsWorkMode() {
		return gpsWorkMode;
	}
	public void setGpsWorkMode(int gpsWorkMode) {
		this.gpsWorkMode = gpsWorkMode;
	}
	public int getWorkMode() {
		return workMode;
	}
	public void setWorkMode(int workMode) {
		this.workMode = workMode;
	}
	public int getBluetoothState() {
		return bluetoothState;
	}
	public void setBluetoothState(int bluetoothState) {
		this.bluetoothState = bluetoothState;
	}	
	public int getDistanceSensor() {
		return distanceSensor;
	}
	public void setDistanceSensor(int distanceSensor) {
		this.distanceSensor = distanceSensor;
	}

	public int getSportSensor() {
		return sportSensor;
	}
	public void setSportSensor(int sportSensor) {
		this.sportSensor = sportSensor;
	}
	public int getPower() {
		return power;
	}
	public void setPower(int power) {
		this.power = power;
	}
	
	public int getRssi() {
		return rssi;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}

	public boolean isOnOff() {
		return onOff;
	}
	public void setOnOff(boolean onOff) {
		this.onOff = onOff;
	}

	@Override
	public String toString() {
		return "WatchStatesInfo [gpsWorkMode=" + gpsWorkMode + ", workMode="
				+ workMode + ", bluetoothState=" + bluetoothState
				+ ", distanceSensor=" + distanceSensor + ", power=" + power
				+ ", rssi=" + rssi + ", updateTime=" + updateTime + ", sn="
				+ sn + ", sportSensor=" + sportSensor + ", onOff=" + onOff
				+ "]";
	}
}
