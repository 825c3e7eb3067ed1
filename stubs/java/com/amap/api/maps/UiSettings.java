// Stand-in for the AMap SDK's com.amap.api.maps.UiSettings: the stand-in map draws none of these
// controls, so switching them has nothing to show or hide.
package com.amap.api.maps;

public class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
