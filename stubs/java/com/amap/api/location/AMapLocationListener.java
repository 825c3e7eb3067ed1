// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationListener: told each new
// fix of the phone's position.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
