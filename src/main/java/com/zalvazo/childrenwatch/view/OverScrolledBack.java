package com.zalvazo.childrenwatch.view;

public interface OverScrolledBack {
	/**
	 * Receives the scroll position along the view's axis (scrollX or scrollY) on each overscroll
	 * event.
	 */
	void onOverScrolled(int position);
}
