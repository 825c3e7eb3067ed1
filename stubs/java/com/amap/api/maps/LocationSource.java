// Stand-in for the AMap SDK's com.amap.api.maps.LocationSource (an Android-native SDK that can't
// load on a JVM): where the map gets the phone's position. The map activates it when its
// my-location layer is switched on and deactivates it when switched off.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
