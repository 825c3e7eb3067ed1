/*
 * Keeps one shared loader that wires an AudioCache, stored under the "AudioCache" directory name,
 * into an AudioFileWorker and passes every audio request on to that worker.
 */
package com.zalvazo.childrenwatch.AudioCache;

import android.content.Context;
import android.view.View;

/**
 * @desc 音频缓存加载类，全局只有一个实例
 */
public class AudioCacheLoader {
    private Context mContext;
    private static AudioCacheLoader mInstance;

    private AudioCache mAudioCache;
    private AudioFileWorker mAudioWorker;
    private static final String AUDIO_CACHE_DIR = "AudioCache";

    private AudioCacheLoader(Context context) {
        mContext = context;
        AudioCache.AudioCacheParams audioCacheParams = new AudioCache.AudioCacheParams(AUDIO_CACHE_DIR);

        mAudioCache = new AudioCache(mContext, audioCacheParams);
        mAudioWorker = new AudioFileWorker(mContext);
        mAudioWorker.setAudioCache(mAudioCache);
    }

    /**
     * The instance is created lazily and without synchronization, and only the first caller's
     * Context is kept; the Context passed on later calls is ignored.
     */
    public static AudioCacheLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AudioCacheLoader(context);
        }
        return mInstance;
    }

    /**
     * Returns the cached local path, or null while a background download is started for this view.
     */
    public String downloadAudio(String url, View audioView) {
        return mAudioWorker.loadAudioPath(url, audioView);
    }
}
