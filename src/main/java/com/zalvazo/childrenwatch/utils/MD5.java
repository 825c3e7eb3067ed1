/*
 * Computes MD5 digests and returns them as hex text from HexDump. The input can be a string's
 * UTF-8 bytes, a byte array, or a file's contents read as a stream.
 */
package com.zalvazo.childrenwatch.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MD5 {

	public static String getStringMD5(final String str) {
		String ret = null;

		// Null, empty or whitespace-only input returns null without hashing; any other string is
		// hashed as is, surrounding spaces included.
		if (str != null && str.trim().length() >= 1) {
			try {
				byte[] strBytes = str.getBytes("UTF-8");
				ret = getMD5(strBytes);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		return ret;
	}

	public static String getMD5(final byte[] bytes) {
		String ret;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			ret = HexDump.toHex(digest.digest(bytes));
		} catch (Exception e) {
			// Failures are rethrown unchecked here, whereas getStreamMD5 logs them and returns
			// null.
			throw new RuntimeException(e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * The file is read in 4096-byte chunks. Returns null if the file cannot be opened or
	 * read.
	 */
	public static String getStreamMD5(String filePath) {
		String strOut = null;
		byte[] buffer = new byte[4096];
		int numRead = 0;
		MessageDigest md5;
		BufferedInputStream bis = null; 
		try {
			md5 = MessageDigest.getInstance("MD5");
			bis = new BufferedInputStream(new FileInputStream(filePath));
			// read returns -1 at end of file, which ends the loop; only the numRead bytes actually
			// filled are fed to the digest.
			while ((numRead = bis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			bis.close();
			strOut = HexDump.toHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return strOut;
	}
}
