/*
 * Turns an audio URL into a local file path. A lookup in the shared AudioCache answers at once;
 * otherwise an AsyncTask downloads the file into a separate "AudioTemp" disk cache and records the
 * resulting path in the AudioCache. Each view's tag holds an AsyncAudio wrapper that points weakly
 * to the view's running task. So a new request for a different URL on the same view cancels the
 * old task, while a repeat of the same URL leaves it running. setAudioCache should be called
 * before loading; without it no lookup or recording happens and every request goes down the
 * download path.
 */
package com.zalvazo.childrenwatch.AudioCache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.zalvazo.childrenwatch.bitmapCache.DiskLruCache;
import com.zalvazo.childrenwatch.bitmapCache.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @desc 音频worker
 */
public class AudioFileWorker {
    private static final boolean DEBUG = true;
    private static final String TAG = "AudioFileWorker";

    public static final String HTTP_CACHE_DIR = "AudioTemp";
    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    protected Context mContext;
    private AudioCache mAudioCache;
    /**
     * When true, background tasks skip both the cache lookup and the download.
     */
    private boolean mExitTasksEarly = false;


    protected AudioFileWorker(Context context) {
        mContext = context;
    }

    /**
     * On a miss this returns null, and the path reaches the cache only when the task finishes, so
     * callers must ask again later. audioView must be non-null on a miss because the task is
     * tagged onto it.
     */
    public String loadAudioPath(Object data, View audioView) {
        String audio = null;
        if (mAudioCache != null) {
            audio = mAudioCache.getAudioPathFromDiskCache(String.valueOf(data));
        }

        // Not cached yet: start a background download unless the same one is running
        if (audio == null && cancelPotentialWork(data, audioView)) {
            final AudioFileWorkerTask audioFileWorkerTask = new AudioFileWorkerTask(audioView);
            final AsyncAudio asyncAudio = new AsyncAudio(audioFileWorkerTask);
            // The tag is how cancelPotentialWork, cancelWork and getAttachedAudioView find this
            // task later.
            audioView.setTag(asyncAudio);
            // data becomes params[0] and is cast to String before the download, so it must be a
            // String URL.
            audioFileWorkerTask.execute(data);
        }

        return audio;
    }


    public void setAudioCache(AudioCache audioCache) {
        mAudioCache = audioCache;
    }

    public AudioCache getAudioCache() {
        return mAudioCache;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;

    }

    /**
     * Cancels, with interruption, whichever task the view's tag points to; the tag itself is left
     * on the view.
     */
    public static void cancelWork(View view) {
        final AudioFileWorkerTask audioWorkerTask = getAudioWorkerTask(view);
        if (audioWorkerTask != null) {
            audioWorkerTask.cancel(true);
            final Object audioData = audioWorkerTask.data;
            if (DEBUG) Log.d(TAG, "cancelWork - cancelled work for " + audioData);
        }
    }

    /**
     * Returns true when a new task should start. Example: if the view is loading "a", a request
     * for "b" cancels it and returns true, while a second request for "a" returns false. A task
     * that has not reached doInBackground still has null data, so it is always cancelled.
     */
    public static boolean cancelPotentialWork(Object data, View view) {
        final AudioFileWorkerTask audioWorkerTask = getAudioWorkerTask(view);

        if (audioWorkerTask != null) {
            final Object audioData = audioWorkerTask.data;
            if (audioData == null || !audioData.equals(data)) {
                audioWorkerTask.cancel(true);
                if (DEBUG) {
                    Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
                }
            } else {
                // The same work is already in progress.
                if (DEBUG) Log.d(TAG, "cancelPotentialWork -The same work is already in progress. ");
                return false;
            }
        }
        // No task associated with the view, or an existing task was cancelled
        return true;
    }

    /**
     * Treats any tag on the view as an AsyncAudio; returns null for a null view, for no tag, or
     * for a task that has already been collected.
     */
    private static AudioFileWorkerTask getAudioWorkerTask(View view) {
        if (view != null) {
            final AsyncAudio asyncAudio = (AsyncAudio) view.getTag();
            if (asyncAudio != null) {
                return asyncAudio.getAudioWorkerTask();
            }
        }
        return null;
    }

    /**
     * Holds the view weakly so that a pending download does not keep the view alive.
     */
    private class AudioFileWorkerTask extends AsyncTask<Object, Void, String> {
        private Object data;
        private final WeakReference<View> audioViewReference;

        public AudioFileWorkerTask(View view) {
            audioViewReference = new WeakReference<View>(view);
        }

        @Override
        protected String doInBackground(Object... params) {
            // data is set here on the background thread, so until the task starts running,
            // cancelPotentialWork sees it as null.
            data = params[0];
            final String dataString = String.valueOf(data);
            String audioPath = null;

            // Each step needs the task not to be cancelled, the view still tagged with this task,
            // and no early exit. The cache is checked again here because another task may have
            // stored the path in the meantime.
            if (mAudioCache != null && !isCancelled() && getAttachedAudioView() != null && !mExitTasksEarly) {
                audioPath = mAudioCache.getAudioPathFromDiskCache(dataString);
            }

            // If the audio wasn't found in the cache, download from file source URL.
            if (audioPath == null && !isCancelled() && getAttachedAudioView() != null && !mExitTasksEarly) {
                audioPath = downloadAudio(mContext, (String) params[0]);
            }

            // Add final audio path to caches
            if (audioPath != null && mAudioCache != null) {
                // addAudioPathToCache skips keys already present, so a path that came from the
                // cache is not written again.
                mAudioCache.addAudioPathToCache(dataString, new File(audioPath));
            }

            return audioPath;
        }

        @Override
        protected void onPostExecute(String audio) {
            if (isCancelled() || mExitTasksEarly) {
                audio = null;
            }

            getAttachedAudioView();
        }

        /**
         * Gives back the view only while its tag still points to this task. If another request has
         * retagged the view, or the view was collected, it returns null and the background work
         * stops.
         */
        private View getAttachedAudioView() {
            final View view = audioViewReference.get();
            final AudioFileWorkerTask audioWorkerTask = getAudioWorkerTask(view);

            if (this == audioWorkerTask) {
                return view;
            }

            return null;
        }
    }

    /**
     * @desc Temp - Disk LRU cache
     */
    public static String downloadAudio(Context context, String urlString) {
        // Opens the temporary HTTP cache on every call; the file name comes from the URL. A URL
        // already in that cache returns its file path with no network access.
        final DiskLruCache cache = DiskLruCache.openCache(context,
                DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
        final File cacheFile = new File(cache.createFilePath(urlString));

        if (cache.containsKey(urlString)) {
            if (DEBUG) Log.d(TAG, "downloadAudio - found in http cache - " + urlString);
            return cacheFile.getAbsolutePath();
        } else {
            if (DEBUG) Log.d(TAG, "downloadAudio - downloading - " + urlString);
        }


        // Otherwise the response is streamed into the cache file in 4 KB chunks through 8 KB
        // buffered streams.
        Utils.disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        BufferedOutputStream out = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(),
                    8192);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

            int b;
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, so any non-positive count ends the copy.
            while ((b = in.read(buffer)) > 0) {
                out.write(buffer, 0, b);
            }

            // This return value is computed before the finally block disconnects and closes both
            // streams.
            return cacheFile.getAbsolutePath();
        } catch (final IOException e) {
            // Any I/O failure is logged and falls through to return null, so the task caches
            // nothing.
            Log.e(TAG, "Error in downloadAudio - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
                Log.e(TAG, "Error in downloadAudio - " + e);
            }
        }
        return null;
    }

    /**
     * Weak reference, so a view's tag does not keep a finished task alive; once the task is
     * collected, the view counts as having no work.
     */
    private static class AsyncAudio {
        private final WeakReference<AudioFileWorkerTask> audioWorkerTaskReference;

        public AsyncAudio(AudioFileWorkerTask audioWorkerTask) {
            audioWorkerTaskReference = new WeakReference(audioWorkerTask);
        }

        public AudioFileWorkerTask getAudioWorkerTask() {
            return audioWorkerTaskReference.get();
        }
    }
}
