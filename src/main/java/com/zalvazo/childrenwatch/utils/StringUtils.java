/*
 * A null-safe emptiness check that TimeUtils and other callers share.
 */
package com.zalvazo.childrenwatch.utils;

public class StringUtils {

	/**
	 * True for null and for "". Whitespace is not trimmed.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
