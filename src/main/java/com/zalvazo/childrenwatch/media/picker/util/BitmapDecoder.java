/*
 * Decodes picture files in two passes. decodeBound reads only the header to get the size, and
 * decodeSampled uses that size to pick a power-of-two sample factor before the real decode.
 */
package com.zalvazo.childrenwatch.media.picker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapDecoder {

	/**
	 * Returns {width, height} of the picture in the file, or null when it can't be decoded.
	 */
	public static int[] decodeBound(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		// BitmapFactory leaves these at -1 or 0 when the file is missing or is not a picture.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new int[]{options.outWidth, options.outHeight};
	}

	/**
	 * Decodes the file, halving it while both sides stay at least width x height; null on failure.
	 */
	public static Bitmap decodeSampled(String path, int width, int height) {
		int[] bounds = decodeBound(new File(path));
		if (bounds == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Example: a 4000 x 3000 file with a 1000 x 1000 request. At factor 2 both sides (2000 x
		// 1500) still pass, so the factor becomes 2. At factor 4 the height of 750 falls short, so
		// the decode gives about 2000 x 1500.
		while (bounds[0] / (options.inSampleSize * 2) >= width && bounds[1] / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
