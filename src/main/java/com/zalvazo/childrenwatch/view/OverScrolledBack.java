package com.zalvazo.childrenwatch.view;

public interface OverScrolledBack {
	/**
	 * Receives the vertical scroll position on each overscroll event.
	 */
	void onClickButton(int scrollY);
}
