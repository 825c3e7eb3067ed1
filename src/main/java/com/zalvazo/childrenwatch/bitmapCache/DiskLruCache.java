/*
 * Gives each string key a fixed file path in one folder and keeps the folder's total size under a
 * byte limit. Callers write and read the files themselves: createFilePath names them, containsKey
 * tests and touches them, and trim() deletes the oldest by last-modified time. Every file in the
 * folder counts toward the limit, whatever wrote it.
 */
package com.zalvazo.childrenwatch.bitmapCache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of cached files, one per key (the file name is the key's MD5). Files are dropped
 * least-recently-used first (by last-modified time, which a hit refreshes) whenever the folder
 * grows past its size limit; this happens when the cache is opened and after each trim().
 */
public class DiskLruCache {

	private static final String FILE_PREFIX = "cache_";

	private final File mDirectory;
	private final long mMaxBytes;

	protected DiskLruCache(File directory, long maxBytes) {
		mDirectory = directory;
		mMaxBytes = maxBytes;
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxBytes) {
		cacheDir.mkdirs();
		DiskLruCache cache = new DiskLruCache(cacheDir, maxBytes);
		cache.trim();
		return cache;
	}

	/** The folder uniqueName in external cache storage when mounted, else in internal cache. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	public static void clearCache(Context context, String uniqueName) {
		// Works on the folder path alone, so no opened cache is needed; only the entries directly
		// inside the folder are deleted.
		deleteFiles(getDiskCacheDir(context, uniqueName));
	}

	/** Path of the file that holds (or will hold) key's data. */
	public String createFilePath(String key) {
		return new File(mDirectory, FILE_PREFIX + md5(key)).getAbsolutePath();
	}

	/** Whether key's file exists; a hit marks it as recently used. */
	public boolean containsKey(String key) {
		File file = new File(createFilePath(key));
		if (file.isFile()) {
			file.setLastModified(System.currentTimeMillis());
			return true;
		}
		return false;
	}

	/** Deletes the least recently used files until the folder fits its size limit. */
	protected void trim() {
		File[] files = mDirectory.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Oldest first until the sum fits: with a 10 MB limit and three 4 MB files, the 12 MB
		// total loses the oldest file and stops at 8 MB.
		for (int i = 0; i < files.length && total > mMaxBytes; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	protected void clear() {
		deleteFiles(mDirectory);
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private static String md5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			// %032x keeps leading zeros, so every name is FILE_PREFIX plus exactly 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Without MD5, the name falls back to the key's hashCode in hex, so different keys can
			// share a file.
			return Integer.toHexString(key.hashCode());
		}
	}
}
