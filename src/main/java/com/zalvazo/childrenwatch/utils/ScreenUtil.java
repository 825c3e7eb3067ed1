/*
 * Holds the screen width read once by init; rotation or other changes show up only after init runs
 * again.
 */
package com.zalvazo.childrenwatch.utils;

import android.content.Context;

public class ScreenUtil {

	/** Screen width in pixels; 0 until init has run. */
	public static int screenWidth;

	public static void init(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}
}
