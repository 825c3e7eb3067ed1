/*
 * The load methods only store a content drawable and an optional mask, then request a redraw;
 * onDraw does the work. With a mask, the mask goes into an offscreen layer and the content into a
 * second layer whose SRC_IN paint, applied when the layers are popped, keeps content pixels only
 * where the mask has alpha.
 */
package com.zalvazo.childrenwatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalvazo.childrenwatch.media.picker.util.BitmapDecoder;

/**
 * Chat picture thumbnail: the picture, centre-cropped to the view, is drawn only where the mask
 * drawable (the bubble shape) is opaque.
 */
public class MsgThumbImageView extends ImageView {

	private Drawable mContent;
	private Drawable mMask;
	private final Paint mSrcInPaint = new Paint();

	public MsgThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSrcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	/** Loads a picture file, decoded at about width x height. */
	public void loadAsPath(String path, int width, int height, int maskResId) {
		// A null path or a failed decode leaves no content, so onDraw falls back to ImageView's
		// own drawing.
		Bitmap bitmap = path == null ? null : BitmapDecoder.decodeSampled(path, width, height);
		show(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap), maskResId);
	}

	public void loadAsResource(int resId, int width, int height, int maskResId) {
		show(getResources().getDrawable(resId), maskResId);
	}

	public void loadAsBitmap(Bitmap bitmap, int width, int height, int maskResId) {
		show(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap), maskResId);
	}

	private void show(Drawable content, int maskResId) {
		mContent = content;
		// 0 means no mask, and the content is then drawn unclipped at the view's size.
		mMask = maskResId == 0 ? null : getResources().getDrawable(maskResId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mContent == null) {
			super.onDraw(canvas);
			return;
		}
		int width = getWidth(), height = getHeight();
		// Drawing into layers means the compositing touches only this view's pixels, not what lies
		// behind it.
		int saved = canvas.saveLayer(0, 0, width, height, null);
		if (mMask != null) {
			mMask.setBounds(0, 0, width, height);
			mMask.draw(canvas);
			canvas.saveLayer(0, 0, width, height, mSrcInPaint);
		}
		if (mContent instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) mContent).getBitmap();
			canvas.drawBitmap(bitmap, centreCrop(bitmap.getWidth(), bitmap.getHeight(), width, height),
					new Rect(0, 0, width, height), null);
		} else {
			mContent.setBounds(0, 0, width, height);
			mContent.draw(canvas);
		}
		// Pops both layers in reverse order: the content layer merges into the mask with SRC_IN,
		// then the result lands on the canvas.
		canvas.restoreToCount(saved);
	}

	private static Rect centreCrop(int srcWidth, int srcHeight, int width, int height) {
		// A view not yet laid out has no aspect to match, so it gets the whole source.
		if (width <= 0 || height <= 0) {
			return new Rect(0, 0, srcWidth, srcHeight);
		}
		// The source is wider in aspect than the view: 400x300 into 100x100 gives w = 300 and the
		// middle strip (50,0,350,300). A taller source is trimmed at top and bottom instead.
		if (srcWidth * height > srcHeight * width) {
			int w = srcHeight * width / height;
			return new Rect((srcWidth - w) / 2, 0, (srcWidth + w) / 2, srcHeight);
		}
		int h = srcWidth * height / width;
		return new Rect(0, (srcHeight - h) / 2, srcWidth, (srcHeight + h) / 2);
	}
}
