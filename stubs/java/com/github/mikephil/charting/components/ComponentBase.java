// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.components.ComponentBase (not
// served in the 2.1 API the code calls): the enabled flag shared by legend and axes.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
