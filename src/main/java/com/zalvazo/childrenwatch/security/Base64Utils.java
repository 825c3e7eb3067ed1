/*
 * Gives the security code one pair of calls for converting between bytes and Base64 text through
 * android.util.Base64.
 */
package com.zalvazo.childrenwatch.security;

import android.util.Base64;

/**
 * Base64 text for keys and ciphertext. Decoding skips characters outside the alphabet, such as
 * the '\r' in DataEncryption's server key; encoding writes one line without breaks.
 */
public class Base64Utils {

	public static byte[] decode(String base64) {
		// Throws IllegalArgumentException when the padding is wrong.
		return Base64.decode(base64, Base64.DEFAULT);
	}

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
