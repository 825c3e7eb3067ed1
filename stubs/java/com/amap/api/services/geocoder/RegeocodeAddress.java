// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.RegeocodeAddress: the address
// found for a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private String mFormatAddress;

    public String getFormatAddress() {
        return mFormatAddress;
    }

    public void setFormatAddress(String formatAddress) {
        mFormatAddress = formatAddress;
    }
}
