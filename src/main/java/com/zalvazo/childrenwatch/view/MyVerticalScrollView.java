/*
 * Vertical ScrollView that reports each overscroll to an optional OverScrolledBack listener,
 * passing only the vertical scroll position.
 */
package com.zalvazo.childrenwatch.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyVerticalScrollView extends ScrollView {
	OverScrolledBack icallBack = null;

	public MyVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// With no listener set, overscrolls are handled by ScrollView alone; scrollX and the clamp
		// flags are never forwarded.
		if (icallBack != null) {
			icallBack.onOverScrolled(scrollY);
		}
	}

	public void setOverScrolled(OverScrolledBack iBack) {
		this.icallBack = iBack;
	}

}
