// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.charts.BarChart (not served in the
// 2.1 API the code calls): a plain view that holds a BarData, draws its bars in equal slots with the
// x labels below, and reports a tapped bar to its OnChartValueSelectedListener. It neither zooms
// nor draws grids, a legend or a value axis.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class BarChart extends View {

    /** The paint of the text shown while there is no data. */
    public static final int PAINT_INFO = 7;

    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private String mNoDataText = "";
    private String mDescription = "";
    private BarData mData;
    private Highlight mHighlight;
    private OnChartValueSelectedListener mListener;
    private float mPhaseY = 1f;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mInfoPaint.setColor(Color.DKGRAY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(12 * density);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(10 * density);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    /**
     * Any other code gives null in this stub, unlike MPAndroidChart, whose getPaint also hands out
     * the description paint (PAINT_DESCRIPTION) and, in bar charts, the grid background paint.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void setData(BarData data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    /** Grows the bars from the bottom over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhaseY = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Selects a bar without telling the listener. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        mHighlight = entryFor(new Highlight(xIndex, dataSetIndex)) == null
                ? null : new Highlight(xIndex, dataSetIndex);
        invalidate();
    }

    /** Selects a bar, or nothing when h is null or names no bar, and tells the listener. */
    public void highlightTouch(Highlight h) {
        Entry entry = entryFor(h);
        mHighlight = entry == null ? null : h;
        invalidate();
        if (mListener == null) return;
        if (entry == null) mListener.onNothingSelected();
        else mListener.onValueSelected(entry, h.getDataSetIndex(), h);
    }

    private Entry entryFor(Highlight h) {
        if (h == null || mData == null || h.getDataSetIndex() < 0
                || h.getDataSetIndex() >= mData.getDataSets().size()) return null;
        return mData.getDataSets().get(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mData != null && getWidth() > 0) {
            int slots = mData.getXVals().size();
            int xIndex = (int) (event.getX() / getWidth() * slots);
            // Only the x slot picks the bar, and the bar is always looked up in data set 0.
            // Tapping the selected bar again selects it anew, whereas MPAndroidChart clears the
            // selection and calls onNothingSelected.
            highlightTouch(xIndex >= 0 && xIndex < slots ? new Highlight(xIndex, 0) : null);
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int slots = mData == null ? 0 : mData.getXVals().size();
        if (slots == 0) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        float labelHeight = mXAxis.isEnabled() ? mTextPaint.getTextSize() * 1.5f : 0f;
        float baseline = getHeight() - labelHeight;
        float slot = getWidth() / (float) slots;
        float max = mData.getYMax();
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            BarDataSet set = mData.getDataSets().get(s);
            float space = slot * set.getBarSpacePercent() / 100f;
            for (BarEntry entry : set.getYVals()) {
                boolean selected = mHighlight != null && mHighlight.getDataSetIndex() == s
                        && mHighlight.getXIndex() == entry.getXIndex();
                mBarPaint.setColor(selected ? set.getHighLightColor() : set.getColor());
                if (selected) mBarPaint.setAlpha(set.getHighLightAlpha());
                float left = entry.getXIndex() * slot + space / 2f;
                float top = max <= 0f ? baseline : baseline - baseline * 0.95f * entry.getVal() / max * mPhaseY;
                canvas.drawRect(left, top, left + slot - space, baseline, mBarPaint);
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(String.valueOf((int) entry.getVal()), left, top - 2f, mTextPaint);
                }
            }
        }
        if (mXAxis.isEnabled()) {
            if (mXAxis.isDrawAxisLineEnabled()) canvas.drawLine(0f, baseline, getWidth(), baseline, mTextPaint);
            for (int i = 0; i < slots; i += mXAxis.getSpaceBetweenLabels() + 1) {
                String label = mData.getXVals().get(i);
                float width = mTextPaint.measureText(label);
                float x = i * slot + (slot - width) / 2f;
                if (mXAxis.isAvoidFirstLastClippingEnabled()) x = Math.max(0f, Math.min(x, getWidth() - width));
                canvas.drawText(label, x, getHeight() - mTextPaint.getTextSize() * 0.4f, mTextPaint);
            }
        }
        if (mDescription != null && !mDescription.isEmpty()) {
            // The description goes at the top right in this stub, while MPAndroidChart draws it at
            // the bottom right.
            canvas.drawText(mDescription, getWidth() - mTextPaint.measureText(mDescription), mTextPaint.getTextSize(), mTextPaint);
        }
    }
}
