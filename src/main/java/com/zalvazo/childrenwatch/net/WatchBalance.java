/*
 * A Serializable holder for the last balance report of one watch, set and read through plain
 * accessors.
 */
package com.zalvazo.childrenwatch.net;

import java.io.Serializable;

/**
 * The last SIM balance a watch reported (time in epoch ms), kept in the watch table.
 */
public class WatchBalance implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sn;
	/**
	 * Kept as text, so it must be parsed before any arithmetic.
	 */
	private String balanceValue;
	private long time;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getBalanceValue() {
		return balanceValue;
	}

	public void setBalanceValue(String balanceValue) {
		this.balanceValue = balanceValue;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
