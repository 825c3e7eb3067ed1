// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocation (an Android-native SDK
// that can't load on a JVM): a fix of the phone's position, taken from android.location.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }
}
