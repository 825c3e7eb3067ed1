// Stand-in for the AMap SDK's com.amap.api.maps.model.BitmapDescriptor: a marker or location
// icon, from a bitmap or from a drawable resource read when the map first draws it.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The icon, decoding a resource icon with res on first use; null if it can't be had. */
    public Bitmap getBitmap(Resources res) {
        if (mBitmap == null && mResourceId != 0) mBitmap = BitmapFactory.decodeResource(res, mResourceId);
        return mBitmap;
    }

    public int getWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }
}
