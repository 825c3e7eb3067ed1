package com.zalvazo.childrenwatch.AudioCache;

import android.content.Context;

import java.io.File;

/**
 * @desc 缓存音频文件
 */
public class AudioCache {
    private static final String TAG = "ImageCache";

    // Default memory cache size in bytes
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5MB

    // Default disk cache size in bytes
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;

    // Constants to easily toggle various caches
    private static final boolean DEFAULT_CLEAR_DISK_CACHE_ON_START = false;

    private AudioDiskLruCache mDiskCache;


    private static final boolean DEBUG = true;

    /**
     * Creating a new AudioCache object using the specified parameters.
     *
     * @param context
     * @param cacheParams Reference cacheParams
     */
    public AudioCache(Context context, AudioCacheParams cacheParams) {
        init(context, cacheParams);
    }

    /**
     * Creating a new AudioCache object using the default parameters.
     *
     * @param context
     * @param uniqueName Unique identifier for the the disk cache.
     */
    public AudioCache(Context context, String uniqueName) {
        init(context, new AudioCacheParams(uniqueName));
    }

    /**
     * When disk caching is disabled, mDiskCache stays null. Lookups then return null and additions
     * do nothing.
     */
    private void init(Context context, AudioCacheParams cacheParams) {

        File diskCacheDir = AudioDiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName);
        if (cacheParams.diskCacheEnabled) {
            mDiskCache = AudioDiskLruCache.openCache(context, diskCacheDir, cacheParams.diskCacheSize);

            // Clearing runs right after opening, so nothing cached before this start can be
            // returned.
            if (cacheParams.clearDiskCacheOnStart) {
                mDiskCache.clearCache();
            }
        }
    }

    public void addAudioPathToCache(String data, File path) {
        if (data == null || path == null) {
            return;
        }

        // Add to disk cache
        if (mDiskCache != null && !mDiskCache.containsKey(data)) {
            mDiskCache.put(data, path);
        }
    }

    public String getAudioPathFromDiskCache(String data) {
        if (mDiskCache != null) {
            return mDiskCache.get(data);
        }

        return null;
    }

    /**
     * Clear all caches.
     */
    public void clearCaches() {
        mDiskCache.clearCache();
    }

    /**
     * The defaults are a 10MB disk cache that is enabled and not cleared on start. uniqueName
     * picks the cache directory.
     */
    public static class AudioCacheParams {
        public String uniqueName;
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
        public boolean clearDiskCacheOnStart = DEFAULT_CLEAR_DISK_CACHE_ON_START;

        /**
         * Create a set of audio cache parameters with the given unique name.
         */
        public AudioCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }
}
