/*
 * Holds alarm repeat days as a bit mask, one bit per weekday from MONDAY 0x01 to SUNDAY 0x40, plus
 * a REPEAT flag 0x80.
 */
package com.zalvazo.childrenwatch.common;

import java.io.Serializable;

/**
 * 闹钟提醒重复模式
 */
public class AlarmRepeatMode implements Serializable
{

	private static final long serialVersionUID = 1L;
	public static final int NONE = 0x00;
	public static final int MONDAY = 0x01;
	public static final int TUESDAY = 0x02;
	public static final int WEDNESDAY = 0x04;
	public static final int THURSDAY = 0x08;
	public static final int FRIDAY = 0x10;
	public static final int SATURDAY = 0x20;
	public static final int SUNDAY = 0x40;
	public static final int REPEAT = 0x80;

	public AlarmRepeatMode()
	{

	}

	public AlarmRepeatMode(int mode)
	{
		mRepeatMode = mode;
	}

	private int mRepeatMode = NONE;

	public void setRepeatMode(int mode)
	{
		// Bits are added with OR and never cleared, so setRepeatMode(MONDAY) followed by
		// setRepeatMode(FRIDAY) leaves 0x11.
		mRepeatMode = mRepeatMode | mode;
	}

	public int getRepeatMode()
	{
		return mRepeatMode;
	}

	public boolean isSetting(int mode)
	{
		// True only when every bit of mode is set, so NONE always tests true.
		return ((mRepeatMode & mode) == mode) ? true : false;
	}

	public static boolean isSetting(int value, int mode)
	{
		return ((value & mode) == mode) ? true : false;
	}

}
