// Stand-in for the AMap SDK's com.amap.api.maps.model.LatLng (an Android-native SDK that can't
// load on a JVM): a latitude/longitude pair in degrees.
package com.amap.api.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
