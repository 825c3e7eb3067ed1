// Stand-in for the AMap SDK's com.amap.api.maps.model.MarkerOptions: what a new marker looks like
// and where it sits. The flat, fixed stand-in map has no perspective and no marker dragging.
package com.amap.api.maps.model;

public class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;
    private String mTitle;
    private String mSnippet;
    private int mInfoWindowOffsetX;
    private int mInfoWindowOffsetY;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions perspective(boolean perspective) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    /** The info window's bottom centre sits x right of and y above the marker's anchor point. */
    public MarkerOptions setInfoWindowOffset(int x, int y) {
        mInfoWindowOffsetX = x;
        mInfoWindowOffsetY = y;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public int getInfoWindowOffsetX() {
        return mInfoWindowOffsetX;
    }

    public int getInfoWindowOffsetY() {
        return mInfoWindowOffsetY;
    }
}
