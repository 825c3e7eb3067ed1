/*
 * Lays children out left to right and starts a new line when the next child would pass the right
 * edge, with an 8 dp gap between items and between lines. The buttons do not enforce single choice
 * themselves: addView gives every CompoundButton a click listener that unchecks the others and
 * reports the clicked index and state.
 */
package com.zalvazo.childrenwatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Single-choice group whose buttons wrap onto as many lines as they need. The buttons come from
 * android:entries (one RadioButton per entry) and/or from CompoundButton children in XML; a
 * button's position is its index among the children.
 */
public class MultiLineRadioGroup extends ViewGroup {

	public interface OnCheckedChangedListener {
		void onItemChecked(MultiLineRadioGroup group, int position, boolean checked);
	}

	private OnCheckedChangedListener mListener;
	private final int mGap;

	public MultiLineRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8 dp converted to pixels, used both between items and between lines.
		mGap = (int) (8 * getResources().getDisplayMetrics().density);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
		CharSequence[] entries = a.getTextArray(0);
		a.recycle();
		if (entries != null) {
			// Entry buttons are added here, before inflation adds the XML children, so with 3
			// entries the first XML button has position 3.
			for (CharSequence entry : entries) {
				RadioButton button = new RadioButton(context);
				button.setText(entry);
				addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// Every addView overload and XML inflation end up in this one, so all buttons get the
		// listener; it replaces any click listener set on the button before it was added.
		super.addView(child, index, params);
		if (child instanceof CompoundButton) {
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonClicked((CompoundButton) v);
				}
			});
		}
	}

	private void onButtonClicked(CompoundButton button) {
		// The click listener runs after the button has toggled itself, so this is the new state; a
		// RadioButton tapped while checked stays checked and reports true again.
		boolean checked = button.isChecked();
		if (checked) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child != button && child instanceof CompoundButton) {
					((CompoundButton) child).setChecked(false);
				}
			}
		}
		if (mListener != null) {
			mListener.onItemChecked(this, indexOfChild(button), checked);
		}
	}

	public void setOnCheckChangedListener(OnCheckedChangedListener listener) {
		mListener = listener;
	}

	/** Unchecks every button without calling the listener. */
	public void clearChecked() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof CompoundButton) {
				((CompoundButton) getChildAt(i)).setChecked(false);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width means no limit, so every child stays on one line.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no space and add no gap.
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// x > 0 puts a child wider than the line on a line of its own instead of leaving an
			// empty line. With gap 8 and 300 px: widths 120, 120, 120 end at 120 and 248, and the
			// third would reach 376, so it wraps.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += lineHeight + mGap;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth();
			// Taken before the gap is added, so the trailing gap does not count toward the width.
			usedWidth = Math.max(usedWidth, x);
			x += mGap;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(
				resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// Same wrapping rule as onMeasure, shifted by the padding; the two must stay in step
			// or children overflow the measured height.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + mGap;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mGap;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
