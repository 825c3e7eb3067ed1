/*
 * The scroll position is a float count of items in mPosition. Drags change it directly, while
 * flings and the snap after a release run an OverScroller in pixels (position times item height),
 * which computeScroll converts back on every frame. onDraw paints the rows around the rounded
 * position, shifted by its fractional part, and getCurrentPosition wraps that position into the
 * list.
 */
package com.zalvazo.childrenwatch.view.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Wheel picker: a vertical list of texts that scrolls by dragging or flinging and always comes to
 * rest with one item on the centre line, which is the selected item. It wraps around unless
 * setNotLoop() is called.
 */
public class LoopView extends View {

	/**
	 * Number of rows the measured height is sized for.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private ArrayList<String> mItems = new ArrayList<String>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final OverScroller mScroller;
	private final GestureDetector mDetector;
	private int mOffset;
	private boolean mLoop = true;
	/** Scroll position in items; the item at round(mPosition) sits on the centre line. */
	private float mPosition;

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		setTextSize(16f);
		mScroller = new OverScroller(context);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the distance moved since the last event and is positive when the finger
				// goes up, so later items rise toward the centre: with h 40, dy 20 adds 0.5.
				mPosition = clamp(mPosition + dy / itemHeight());
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				int h = itemHeight();
				// Half the int range keeps a looping fling practically unbounded without
				// overflowing when the scroller adds its travel.
				int min = mLoop ? Integer.MIN_VALUE / 2 : 0;
				int max = mLoop ? Integer.MAX_VALUE / 2 : (mItems.size() - 1) * h;
				// vy is negated so that an upward fling, which has negative vy, raises the
				// position as a drag does.
				mScroller.fling(0, Math.round(mPosition * h), 0, (int) -vy, 0, 0, min, max);
				invalidate();
				return true;
			}
		});
	}

	/** Extra height in pixels given to each item row, on top of the text height. */
	public void setOffset(int offset) {
		mOffset = offset;
		requestLayout();
		invalidate();
	}

	public void setArrayList(ArrayList<String> items) {
		mItems = items == null ? new ArrayList<String>() : items;
		// Re-clamped because the old position may lie past the end of the new list.
		mPosition = clamp(mPosition);
		invalidate();
	}

	/** Text size in sp. */
	public void setTextSize(float size) {
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		requestLayout();
		invalidate();
	}

	public void setPosition(int position) {
		// Any running animation stops first, or computeScroll would overwrite the new position on
		// the next frame.
		mScroller.forceFinished(true);
		mPosition = clamp(position);
		invalidate();
	}

	public void setNotLoop() {
		mLoop = false;
		// Clamps rather than wraps: position 7 with 5 items becomes 4, not 2.
		mPosition = clamp(mPosition);
		invalidate();
	}

	/** Index of the selected item. */
	public static int getCurrentPosition(LoopView view) {
		return view.selectedIndex();
	}

	private int selectedIndex() {
		if (mItems.isEmpty()) {
			return 0;
		}
		return wrap(Math.round(mPosition));
	}

	private int wrap(int index) {
		// Java's % keeps the sign, hence the second step: -1 with 5 items gives -1 first, then 4.
		return (index % mItems.size() + mItems.size()) % mItems.size();
	}

	private float clamp(float position) {
		if (mLoop || mItems.isEmpty()) {
			return position;
		}
		return Math.max(0, Math.min(mItems.size() - 1, position));
	}

	private int itemHeight() {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// At least 1, because onScroll, computeScroll and onDraw divide by it.
		return Math.max(1, (int) Math.ceil(fm.descent - fm.ascent) + mOffset);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Checked after the detector, so a fling started by this UP is already running and no snap
		// happens here; instead, the fling's last frame in computeScroll rounds the position.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			settle();
		}
		return handled || super.onTouchEvent(event);
	}

	/** Scrolls the nearest item onto the centre line. */
	private void settle() {
		int h = itemHeight();
		int from = Math.round(mPosition * h);
		// Example: at position 2.4 with h 40, the snap moves from 96 px to 80 px over 200 ms.
		mScroller.startScroll(0, from, 0, Math.round(clamp(Math.round(mPosition))) * h - from, 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mPosition = clamp(mScroller.getCurrY() / (float) itemHeight());
			if (mScroller.isFinished()) {
				// Snaps to a whole item when the scroller ends, so a fling never comes to rest
				// between rows.
				mPosition = clamp(Math.round(mPosition));
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (String item : mItems) {
			textWidth = Math.max(textWidth, mPaint.measureText(item));
		}
		setMeasuredDimension(
				resolveSize((int) textWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mItems.isEmpty()) {
			return;
		}
		int h = itemHeight();
		float centreY = getHeight() / 2f;
		float centreX = getWidth() / 2f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Shifts the baseline so the text's vertical middle lands on the row centre.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		mPaint.setColor(0xFFDDDDDD);
		canvas.drawLine(0, centreY - h / 2f, getWidth(), centreY - h / 2f, mPaint);
		canvas.drawLine(0, centreY + h / 2f, getWidth(), centreY + h / 2f, mPaint);
		int centre = Math.round(mPosition);
		// One row more than half the visible rows, so partly visible rows at the edges are drawn
		// too: height 200 with h 40 gives 3.
		int half = getHeight() / h / 2 + 1;
		for (int i = centre - half; i <= centre + half; i++) {
			if (!mLoop && (i < 0 || i >= mItems.size())) {
				continue;
			}
			String text = mItems.get(wrap(i));
			mPaint.setColor(i == centre ? 0xFF333333 : 0xFFAAAAAA);
			// Row i sits (i - mPosition) rows from the centre: at position 2.25 with h 40, item 2
			// is drawn 10 px above it.
			canvas.drawText(text, centreX, centreY + (i - mPosition) * h + baseline, mPaint);
		}
	}
}
