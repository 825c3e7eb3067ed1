/*
 * Helpers for showing picked pictures. One computes a thumbnail size that keeps the ratio. The
 * other finds the file path behind a Uri from a gallery or document picker, using string parsing
 * and MediaStore queries.
 */
package com.zalvazo.childrenwatch.media.picker.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ImageUtil {

	public static class ImageSize {
		public int width;
		public int height;

		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Scales a width x height picture, keeping its ratio, so its longer side is at most maxEdge
	 * or its shorter side at least minEdge; each side then ends up between minEdge and maxEdge.
	 */
	public static ImageSize getThumbnailDisplaySize(int width, int height, int maxEdge, int minEdge) {
		if (width <= 0 || height <= 0) {
			return new ImageSize(minEdge, minEdge);
		}
		float scale = 1f;
		// Shrinking is tried before growing. For example, with maxEdge 200 and minEdge 100, 4000 x
		// 3000 scales by 0.05 to 200 x 150, and 50 x 80 grows by 2 to 100 x 160. A thin 1000 x 100
		// shrinks to 200 x 20, and the clamp lifts it to 200 x 100, so the ratio is lost.
		if (Math.max(width, height) > maxEdge) {
			scale = maxEdge / (float) Math.max(width, height);
		} else if (Math.min(width, height) < minEdge) {
			scale = minEdge / (float) Math.min(width, height);
		}
		return new ImageSize(clamp((int) (width * scale), minEdge, maxEdge),
				clamp((int) (height * scale), minEdge, maxEdge));
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The file path behind a picked picture's Uri (file, media store or document Uri), or null.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			// Ids are split at colons. split[1], the text after the first colon, is the relative
			// path for external storage and the row id for media documents.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && split.length > 1) {
				// The volume name before the colon is ignored, so every id maps under the primary
				// external storage directory.
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
			}
		}
		// Any other Uri, including document Uris from other authorities, is asked directly for its
		// DATA column.
		return queryData(context, uri, null, null);
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
					selection, args, null);
			// Only the first row counts, and the finally block closes the cursor even on this
			// return.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
