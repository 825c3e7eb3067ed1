// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.components.XAxis: labels along
// the bottom, every (space + 1)th one drawn, optionally kept inside the chart's edges.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private int mSpaceBetweenLabels;
    private boolean mAvoidFirstLastClipping;

    /** Labels are drawn at the bottom, the one position there is. */
    public void setPosition(XAxisPosition position) {
    }

    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = Math.max(0, characters);
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
