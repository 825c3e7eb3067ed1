/*
 * Combines a memory LRU and a DiskLruCache into a two-level store for decoded bitmaps, which
 * ImageFetcher uses from background threads. Disk reads refill memory, and every disk access is
 * serialized on mDiskCache.
 */
package com.zalvazo.childrenwatch.bitmapCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoded bitmaps kept in memory (LRU by byte size) and as PNG files in the disk cache folder
 * named by ImageCacheParams.uniqueName.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in bytes, so memCacheSize is a byte budget, 4 MB by default.
				return bitmap.getByteCount();
			}
		};
		mDiskCache = DiskLruCache.openCache(context,
				DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName), cacheParams.diskCacheSize);
	}

	void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		// Parallel background loads share the folder; holding the lock keeps a single writer per
		// key and stops trim() from running during a write.
		synchronized (mDiskCache) {
			File file = new File(mDiskCache.createFilePath(key));
			if (!file.exists()) {
				try (FileOutputStream out = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					// A failed write leaves no partial PNG behind that a later read would take as
					// a hit.
					file.delete();
				}
				mDiskCache.trim();
			}
		}
	}

	Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	Bitmap getBitmapFromDiskCache(String key) {
		synchronized (mDiskCache) {
			if (!mDiskCache.containsKey(key)) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(mDiskCache.createFilePath(key));
			if (bitmap != null) {
				// A disk hit is copied into memory so the next lookup skips decoding.
				mMemoryCache.put(key, bitmap);
			}
			return bitmap;
		}
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
		synchronized (mDiskCache) {
			mDiskCache.clear();
		}
	}

	public static class ImageCacheParams {
		public String uniqueName;
		public int memCacheSize = 4 * 1024 * 1024;
		public int diskCacheSize = 10 * 1024 * 1024;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
