/*
 * Receives downward-fling, confirmed single-tap and long-press gestures on an image.
 */
package com.zalvazo.childrenwatch.view;

public interface ImageGestureListener {
	public void onImageGestureFlingDown();
	public void onImageGestureSingleTapConfirmed();
	public void onImageGestureLongPress();
}
