/*
 * Keeps one shared ImageFetcher for the whole app, backed by a cache named BITMAP_CACHE. Settings
 * for size, fade-in and pausing go to that one fetcher, so they carry over to every later load.
 */
package com.zalvazo.childrenwatch.bitmapCache;

import android.content.Context;
import android.widget.ImageView;

import com.zalvazo.childrenwatch.R;

import java.io.File;

public class ImageCacheLoader
{
	private static final String IMAGE_CACHE_DIR = "BITMAP_CACHE";

	private Context mContext = null;

	private static ImageCacheLoader mInstance = null;

	private ImageFetcher mImageLoad = null;
	private int mDefaultWidth = 500;
	private int mDefaultHeight = 500;

	private ImageCacheLoader(Context context)
	{
		mContext = context;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		mImageLoad = new ImageFetcher(mContext, mDefaultWidth, mDefaultHeight);
		mImageLoad.setLoadingImage(R.drawable.empty_photo);
		mImageLoad.setImageCache(new ImageCache(mContext, cacheParams));
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The context is used
	 * only on that first call; later calls ignore it.
	 */
	public synchronized static ImageCacheLoader getInstance(Context context)
	{
		if (null == mInstance)
		{
			mInstance = new ImageCacheLoader(context);
		}
		return mInstance;
	}

	public void clearCahe()
	{
		ImageCache imageCache = mImageLoad.getImageCache();

		if (imageCache != null)
		{
			mImageLoad.getImageCache().clearCaches();
			DiskLruCache.clearCache(mContext, "http");
		}
	}

	public void setImageFadeIn(boolean flag)
	{
		mImageLoad.setImageFadeIn(flag);
	}

	public void controlDownloadThread(boolean pause)
	{
		mImageLoad.setExitTasksEarly(pause);
	}

	/**
	 * Loads an image into the given view.
	 * 
	 * @param data Image Url, file path or other
	 * @param imageView target view
	 */
	public void loadImage(Object data, ImageView imageView)
	{
		mImageLoad.loadImage(data, imageView);
	}

	/**
	 * The size stays set on the shared fetcher, so after a 100x100 load the next two-argument call
	 * still targets 100x100, not 500x500.
	 */
	public void loadImage(Object data, ImageView imageView, int width, int height)
	{
		setImageSize(width, height);
		mImageLoad.loadImage(data, imageView);
	}
	
	public void setImageSize(int width, int height)
	{
		mImageLoad.setImageSize(width, height);
	}

	public File getBitmapFile(Object data)
	{
		// data must be a String, or the cast throws ClassCastException.
		return mImageLoad.getBitmapFile((String) data);
	}

}
