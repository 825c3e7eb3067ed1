// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.data.BarDataSet: the bars of one
// series with their colours, highlight colour and alpha, and the gap between bars.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> mYVals;
    private final String mLabel;
    private boolean mDrawValues = true;
    private float mBarSpacePercent = 10f;
    private int mColor = Color.GRAY;
    private int mHighLightColor = Color.BLACK;
    private int mHighLightAlpha = 255;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public BarEntry getEntryForXIndex(int xIndex) {
        for (BarEntry entry : mYVals) {
            if (entry.getXIndex() == xIndex) return entry;
        }
        return null;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return mBarSpacePercent;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setHighLightAlpha(int alpha) {
        mHighLightAlpha = alpha;
    }

    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }
}
