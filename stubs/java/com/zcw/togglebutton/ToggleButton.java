// Stand-in for the project's variant of com.zcw.togglebutton.ToggleButton (not served in this
// form): a drawn on/off switch. A tap on an enabled switch flips it and calls onToggle(view, on);
// the set... and ...WithNoListener calls change the state without calling it.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(View v, boolean on);
    }

    private static final int ON_COLOR = Color.rgb(76, 175, 80);
    private static final int OFF_COLOR = Color.rgb(200, 200, 200);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mOn;
    private OnToggleChanged mListener;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        mListener = listener;
    }

    public boolean getToggleOn() {
        return mOn;
    }

    public void setToggleOn() {
        set(true);
    }

    public void setToggleOff() {
        set(false);
    }

    public void toggleOnWithNoListener() {
        set(true);
    }

    public void toggleOffWithNoListener() {
        set(false);
    }

    public void toggleWithNoListener() {
        set(!mOn);
    }

    private void set(boolean on) {
        mOn = on;
        invalidate();
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            set(!mOn);
            if (mListener != null) mListener.onToggle(this, mOn);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float r = h / 2f;
        mPaint.setColor(mOn ? ON_COLOR : OFF_COLOR);
        mPaint.setAlpha(isEnabled() ? 255 : 110);
        canvas.drawRoundRect(0f, 0f, getWidth(), h, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mOn ? getWidth() - r : r, r, r * 0.8f, mPaint);
    }
}
