/*
 * Adds the underline flag at construction, ORed into the existing paint flags so the flags already
 * set stay in place.
 */
package com.zalvazo.childrenwatch.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is always underlined, used as a link.
 */
public class UnderlineTextView extends TextView {

	public UnderlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}
