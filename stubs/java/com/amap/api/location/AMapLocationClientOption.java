// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClientOption: how the
// client locates. High accuracy (GPS and network together) is the one mode the client has.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode { Hight_Accuracy }

    private boolean mOnceLocation;

    /**
     * Ignores the mode in this stub, unlike the AMap SDK, which keeps it.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    /** With true the client stops after the first fix. */
    public AMapLocationClientOption setOnceLocation(boolean once) {
        mOnceLocation = once;
        return this;
    }

    public boolean isOnceLocation() {
        return mOnceLocation;
    }
}
