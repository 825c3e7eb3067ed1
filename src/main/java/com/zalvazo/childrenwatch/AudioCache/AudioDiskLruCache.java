/*
 * DiskLruCache for audio files. openCache creates the directory and trims to the size limit. put
 * copies a file in through a temporary file and then trims again, and get returns the cached path
 * only when the key is present.
 */
package com.zalvazo.childrenwatch.AudioCache;

import android.content.Context;

import com.zalvazo.childrenwatch.bitmapCache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache from a clip's URL to a local copy of the downloaded file, dropped least recently
 * used first past its size limit.
 */
public class AudioDiskLruCache extends DiskLruCache {

	private AudioDiskLruCache(File directory, long maxBytes) {
		super(directory, maxBytes);
	}

	public static AudioDiskLruCache openCache(Context context, File cacheDir, long maxBytes) {
		cacheDir.mkdirs();
		AudioDiskLruCache cache = new AudioDiskLruCache(cacheDir, maxBytes);
		cache.trim();
		return cache;
	}

	/** Copies file into the cache under key. */
	public void put(String key, File file) {
		File target = new File(createFilePath(key));
		// Copying to a .tmp file first and renaming it afterwards means the key's path only ever
		// holds a complete copy.
		File temp = new File(target.getPath() + ".tmp");
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(temp)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A failed copy leaves no temporary file behind and the cache unchanged.
			temp.delete();
			return;
		}
		// If the rename fails, the copy is dropped and the cache keeps whatever it held before for
		// this key.
		if (!temp.renameTo(target)) {
			temp.delete();
		}
		trim();
	}

	/** Path of the cached copy for key, or null. */
	public String get(String key) {
		return containsKey(key) ? createFilePath(key) : null;
	}

	public void clearCache() {
		clear();
	}
}
