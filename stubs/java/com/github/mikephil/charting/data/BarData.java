// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.data.BarData: the x labels and
// the bar series of a BarChart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {

    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    public float getYMax() {
        float max = 0f;
        for (BarDataSet set : mDataSets) {
            for (BarEntry entry : set.getYVals()) max = Math.max(max, entry.getVal());
        }
        return max;
    }
}
