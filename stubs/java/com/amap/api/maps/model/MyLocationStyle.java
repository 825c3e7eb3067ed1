// Stand-in for the AMap SDK's com.amap.api.maps.model.MyLocationStyle: how the map draws the
// phone's position, an icon inside an accuracy circle.
package com.amap.api.maps.model;

import android.graphics.Color;

/**
 * The SDK's style also sets an anchor, a location type and an interval; this stub keeps only the
 * icon, stroke and fill.
 */
public class MyLocationStyle {

    private BitmapDescriptor mIcon;
    private float mStrokeWidth = 1f;
    private int mStrokeColor = Color.BLUE;
    private int mRadiusFillColor = Color.argb(40, 0, 0, 255);

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        mRadiusFillColor = color;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return mIcon;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getRadiusFillColor() {
        return mRadiusFillColor;
    }
}
