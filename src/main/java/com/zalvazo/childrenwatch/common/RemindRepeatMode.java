/*
 * Holds a single reminder repeat mode, one of NEVER through EVERY_YEAR. Unlike AlarmRepeatMode's
 * mask, setRepeatMode replaces the value, and no range is checked.
 */
package com.zalvazo.childrenwatch.common;

import java.io.Serializable;

public class RemindRepeatMode implements Serializable
{

	private static final long serialVersionUID = 1L;

	public static final int NEVER = 0;
	public static final int EVERY_DAY = 1;
	public static final int EVERY_WEEK = 2;
	public static final int EVERY_MONTH = 3;
	public static final int EVERY_YEAR = 4;
	
	private int mRepeatMode = NEVER;

	public void setRepeatMode(int mode)
	{
		mRepeatMode = mode;
	}

	public int getRepeatMode()
	{
		return mRepeatMode;
	}
	
	public RemindRepeatMode(int mode)
	{
		mRepeatMode = mode;
	}
	
	public RemindRepeatMode()
	{
		
	}

}
