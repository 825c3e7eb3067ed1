// Stand-in for the AMap SDK's com.amap.api.maps.model.Marker: a marker on the stand-in map, made by
// AMap.addMarker from a copy of its options. Each change is reported to the map so it redraws.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {

    private final MarkerOptions mOptions;
    private final List<Marker> mOwner;
    private final Runnable mChanged;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner, Runnable changed) {
        mOptions = new MarkerOptions().position(options.getPosition()).icon(options.getIcon())
                .anchor(options.getAnchorU(), options.getAnchorV()).title(options.getTitle())
                .snippet(options.getSnippet())
                .setInfoWindowOffset(options.getInfoWindowOffsetX(), options.getInfoWindowOffsetY());
        mOwner = owner;
        mChanged = changed;
    }

    /** The marker's current look and place, read by the map when it draws. */
    public MarkerOptions getOptions() {
        return mOptions;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public void setPosition(LatLng position) {
        mOptions.position(position);
        mChanged.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        mOptions.icon(icon);
        mChanged.run();
    }

    public void remove() {
        mInfoWindowShown = false;
        mOwner.remove(this);
        mChanged.run();
    }

    public void destroy() {
        remove();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void showInfoWindow() {
        if (!mOwner.contains(this)) return;
        for (Marker other : mOwner) other.mInfoWindowShown = false;
        mInfoWindowShown = true;
        mChanged.run();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mChanged.run();
    }
}
