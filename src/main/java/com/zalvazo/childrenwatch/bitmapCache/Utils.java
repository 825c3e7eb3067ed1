/*
 * Holds a single network helper, which ImageFetcher calls before opening each download connection.
 */
package com.zalvazo.childrenwatch.bitmapCache;

import android.os.Build;

public class Utils {

	/** Turns off HTTP keep-alive on releases before Froyo, whose connection reuse is broken. */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}
