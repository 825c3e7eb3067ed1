// Stand-in for the AMap SDK's com.amap.api.maps.Projection: converts between points on the earth
// and pixels on the stand-in map, a Web Mercator plane 256 dp wide at zoom 0 and twice as wide at
// each zoom level, with the camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {

    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;
    private final double mWorld;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorld = 256 * density * Math.pow(2, camera.zoom);
        mCenterX = worldX(camera.target.longitude, mWorld);
        mCenterY = worldY(camera.target.latitude, mWorld);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point.longitude, mWorld) - mCenterX + mWidth / 2.0),
                (int) Math.round(worldY(point.latitude, mWorld) - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(point.y - mHeight / 2.0 + mCenterY, mWorld),
                longitude(point.x - mWidth / 2.0 + mCenterX, mWorld));
    }

    /** Metres on the ground per pixel at the given latitude. */
    double metersPerPixel(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / mWorld;
    }

    static double worldX(double longitude, double world) {
        return (longitude + 180) / 360 * world;
    }

    static double worldY(double latitude, double world) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    static double longitude(double x, double world) {
        return x / world * 360 - 180;
    }

    static double latitude(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
