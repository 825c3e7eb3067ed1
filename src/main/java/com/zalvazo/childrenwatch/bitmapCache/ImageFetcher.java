/*
 * Runs each loadImage request as an AsyncTask on the shared thread pool. It checks the memory
 * cache first, then the decoded disk cache, and only then downloads or reads the source file and
 * decodes it. For each view, mPending remembers the key of the latest request, and a finished task
 * sets its bitmap only if that key still matches, so out-of-order results are dropped. Downloads
 * go through a temp file that is renamed into the http cache only once it is complete.
 */
package com.zalvazo.childrenwatch.bitmapCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvazo.childrenwatch.media.picker.util.BitmapDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures from a URL or a file path into ImageViews in the background, decoded at about
 * the current image size. Downloads are kept in the "http" disk cache; decoded bitmaps go to the
 * ImageCache. A view shows only the last picture asked for it.
 */
public class ImageFetcher {

	private static final String HTTP_CACHE_DIR = "http";
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;

	private final Context mContext;
	private final DiskLruCache mHttpCache;
	/**
	 * Weak keys let views be collected while their requests are pending; each value is the key of
	 * the newest request for that view.
	 */
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();
	private ImageCache mImageCache;
	private int mWidth;
	private int mHeight;
	private int mLoadingResId;
	private boolean mFadeIn = true;
	private volatile boolean mExitTasksEarly;

	public ImageFetcher(Context context, int width, int height) {
		mContext = context;
		mWidth = width;
		mHeight = height;
		mHttpCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
	}

	public void setLoadingImage(int resId) {
		mLoadingResId = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
	}

	/** While true, background loads give up and show nothing. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void setImageSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void loadImage(Object data, final ImageView imageView) {
		if (data == null || imageView == null) {
			return;
		}
		final String source = String.valueOf(data);
		// The size is captured now, so a later setImageSize() does not change a request that is
		// already running.
		final int width = mWidth, height = mHeight;
		// The key includes the size, so the same URL at 200x200 and at 100x100 is cached as two
		// separate bitmaps.
		final String key = source + "#" + width + "x" + height;
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			// Clearing the pending key stops an older task still running for this view from
			// replacing the bitmap set here.
			mPending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		mPending.put(imageView, key);
		if (mLoadingResId != 0) {
			imageView.setImageResource(mLoadingResId);
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (mExitTasksEarly) {
					return null;
				}
				Bitmap result = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(key);
				if (result == null) {
					// Any source starting with "http", https included, is downloaded; everything
					// else is read as a local path.
					File file = source.startsWith("http") ? download(source) : new File(source);
					result = file == null ? null : BitmapDecoder.decodeSampled(file.getPath(), width, height);
					if (result != null && mImageCache != null) {
						mImageCache.addBitmapToCache(key, result);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// mExitTasksEarly is read again because it may have been set while the task ran.
				if (result == null || mExitTasksEarly || !key.equals(mPending.get(imageView))) {
					return;
				}
				mPending.remove(imageView);
				imageView.setImageBitmap(result);
				if (mFadeIn) {
					imageView.setAlpha(0f);
					imageView.animate().alpha(1f).setDuration(200);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** The downloaded file for a URL, or a local file path's file; null if not on disk. */
	public File getBitmapFile(String data) {
		if (data == null) {
			return null;
		}
		if (data.startsWith("http")) {
			return mHttpCache.containsKey(data) ? new File(mHttpCache.createFilePath(data)) : null;
		}
		File file = new File(data);
		return file.isFile() ? file : null;
	}

	private File download(String url) {
		File file = new File(mHttpCache.createFilePath(url));
		if (mHttpCache.containsKey(url)) {
			return file;
		}
		Utils.disableConnectionReuseIfNecessary();
		// The temp name carries the thread id, so two tasks downloading the same URL at once write
		// separate files.
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			// The cache file appears only through the rename, so containsKey never sees a
			// half-written download; the finally block then deletes a temp file that no longer
			// exists.
			if (temp.renameTo(file)) {
				mHttpCache.trim();
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			temp.delete();
		}
		return null;
	}
}
