/*
 * Draws up to nine avatar bitmaps, each scaled into an equal square cell, on a new ARGB bitmap
 * whose side is 96 dp converted to pixels.
 */
package com.zalvazo.childrenwatch.groupface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Builds one square "group face" from several avatars.
 */
public class GroupFaceUtil {

	private static final int SIZE_DP = 96;
	private static final int MAX_FACES = 9;

	/**
	 * Tiles up to nine avatars in a square grid (one column for one face, two up to four, three
	 * beyond); a short last row is centred. type is the grid style; the only caller passes 1,
	 * this plain grid. Null entries are skipped; returns null when there is nothing to draw.
	 */
	public static Bitmap createGroupFace(int type, Context context, Bitmap[] bitmaps) {
		int count = 0;
		// Null entries are compacted away, so a face past index eight can still fill one of the
		// nine slots.
		Bitmap[] faces = new Bitmap[Math.min(MAX_FACES, bitmaps == null ? 0 : bitmaps.length)];
		for (int i = 0; bitmaps != null && i < bitmaps.length && count < faces.length; i++) {
			if (bitmaps[i] != null) {
				faces[count++] = bitmaps[i];
			}
		}
		if (count == 0) {
			return null;
		}
		int size = (int) (SIZE_DP * context.getResources().getDisplayMetrics().density);
		// Example at density 2: size is 192. Five faces give 3 columns, 2 rows, cell 64 and top
		// (192 - 128) / 2 = 32. The second row holds 2 faces, so left starts at (192 - 128) / 2 =
		// 32, which puts them at x 32 and 96.
		int columns = count == 1 ? 1 : count <= 4 ? 2 : 3;
		int rows = (count + columns - 1) / columns;
		int cell = size / columns;
		int top = (size - rows * cell) / 2;
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		for (int i = 0; i < count; i++) {
			int row = i / columns;
			int inRow = Math.min(columns, count - row * columns);
			int left = (size - inRow * cell) / 2 + (i % columns) * cell;
			int y = top + row * cell;
			// A null source rect stretches the whole avatar into the cell without keeping its
			// ratio.
			canvas.drawBitmap(faces[i], null, new Rect(left, y, left + cell, y + cell), null);
		}
		return result;
	}
}
