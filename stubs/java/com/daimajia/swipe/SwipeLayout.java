// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout (not served for this build): a
// FrameLayout whose surface child slides left to pull out the bottom view given to addDrag, by a
// sideways drag or by toggle().
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { PullOut }

    public enum DragEdge { Right }

    private View mBottom;
    private boolean mOpen;
    private boolean mSwipeEnabled = true;
    private float mDownX;
    private final int mSlop;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Pull-out is the only mode: the bottom view moves in with the surface. */
    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge edge, View bottom) {
        mBottom = bottom;
        place();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
        if (!enabled) close();
    }

    /**
     * Opens or closes at once with no slide, while the library's toggle() animates the surface
     * into place.
     */
    public void toggle() {
        if (mOpen) close();
        else open();
    }

    public void close() {
        mOpen = false;
        place();
    }

    private void open() {
        if (mSwipeEnabled && mBottom != null) {
            mOpen = true;
            place();
        }
    }

    private void place() {
        if (mBottom == null) return;
        int width = mBottom.getWidth();
        mBottom.setVisibility(mOpen ? VISIBLE : INVISIBLE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(child == mBottom ? (mOpen ? 0 : width) : (mOpen ? -width : 0));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) mDownX = ev.getX();
        return mSwipeEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > mSlop;
    }

    /**
     * The surface does not follow the finger: once the drag passes the touch slop it snaps fully
     * open (leftward) or shut (rightward), while the library's SwipeLayout moves it with the
     * finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        float dx = ev.getX() - mDownX;
        if (dx < -mSlop) open();
        else if (dx > mSlop) close();
        return true;
    }
}
