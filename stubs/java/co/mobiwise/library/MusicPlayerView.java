// Stand-in for iammert's co.mobiwise.library.MusicPlayerView (not served): a round player face
// with a play/pause mark and a progress ring that advances a second at a time while started,
// stopping by itself when it reaches the max.
package co.mobiwise.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's view, which spins a round cover picture, this stub draws only a plain grey
 * disc with a play or pause mark, and nothing turns.
 */
public class MusicPlayerView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMax;
    private int mProgress;
    private boolean mRotating;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mProgress++;
            if (mProgress >= mMax) stop();
            else postDelayed(this, 1000);
            invalidate();
        }
    };

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The length of the ring, in seconds. */
    public void setMax(int seconds) {
        mMax = seconds;
        invalidate();
    }

    public boolean isRotating() {
        return mRotating;
    }

    public void start() {
        if (mRotating) return;
        mRotating = true;
        postDelayed(mTick, 1000);
        invalidate();
    }

    public void stop() {
        mRotating = false;
        mProgress = 0;
        removeCallbacks(mTick);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.9f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(r * 0.08f);
        mPaint.setColor(Color.rgb(255, 152, 0));
        if (mMax > 0) canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90f, 360f * mProgress / mMax, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        float s = r * 0.3f;
        if (mRotating) {
            canvas.drawRect(cx - s, cy - s, cx - s / 3f, cy + s, mPaint);
            canvas.drawRect(cx + s / 3f, cy - s, cx + s, cy + s, mPaint);
        } else {
            Path play = new Path();
            play.moveTo(cx - s * 0.7f, cy - s);
            play.lineTo(cx + s, cy);
            play.lineTo(cx - s * 0.7f, cy + s);
            play.close();
            canvas.drawPath(play, mPaint);
        }
    }
}
