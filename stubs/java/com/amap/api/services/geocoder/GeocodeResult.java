// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.GeocodeResult: the answer to a
// forward (address to point) search, which the stand-in GeocodeSearch never makes.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
