/*
 * Forwards each new horizontal scroll position to one OverScrolledBack registered with
 * setOverScrolled, after the base class has applied it; with no listener set, nothing is reported.
 */
package com.zalvazo.childrenwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal twin of MyVerticalScrollView: reports scrollX to the listener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	OverScrolledBack icallBack = null;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (icallBack != null) {
			icallBack.onOverScrolled(scrollX);
		}
	}

	/**
	 * Only one listener is kept, and null stops the reports.
	 */
	public void setOverScrolled(OverScrolledBack iBack) {
		this.icallBack = iBack;
	}

}
