// Stand-in for the AMap SDK's com.amap.api.maps.model.CameraPosition: the map centre and zoom (tilt
// and bearing are kept; the flat stand-in map does not use them).
package com.amap.api.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
