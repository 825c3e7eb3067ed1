// Stand-in for Android-ViewBadger's com.readystatesoftware.viewbadger.BadgeView (not served): a
// small round-cornered text label drawn over a corner of its target view (in the target's
// overlay, so the target's layout is left alone), shown and hidden by the caller.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;

    private View mTarget;
    private int mPosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        style();
    }

    public BadgeView(Context context, View target) {
        super(context);
        style();
        setVisibility(GONE);
        mTarget = target;
        target.getOverlay().add(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                if (getVisibility() != VISIBLE) return;
                measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int height = getMeasuredHeight();
                int width = Math.max(getMeasuredWidth(), height);
                layout(0, 0, width, height);
                canvas.save();
                canvas.translate(mPosition == POSITION_TOP_LEFT ? 0 : mTarget.getWidth() - width, 0);
                BadgeView.this.draw(canvas);
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        });
    }

    private void style() {
        int pad = (int) (5 * getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(pad * 4);
        setBackground(background);
        setPadding(pad, 0, pad, 0);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        refresh();
    }

    public void show() {
        setVisibility(VISIBLE);
        refresh();
    }

    public void hide() {
        setVisibility(GONE);
        refresh();
    }

    private void refresh() {
        if (mTarget != null) mTarget.invalidate();
    }
}
