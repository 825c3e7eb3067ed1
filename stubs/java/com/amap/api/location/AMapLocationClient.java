// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClient (the GPS device
// behind an Android-native SDK that can't load on a JVM): hands on to android.location's
// LocationManager. Started, it reports the newest last known GPS or network fix (if any) and then,
// unless set to locate once, the updates those providers send, on the main thread. Without the
// location permission nothing is reported.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {

    private static final String TAG = "AMapLocationClient";
    private static final long INTERVAL_MS = 2000;

    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private boolean mStarted;
    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public AMapLocationClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    /** The option is read when locating, so later changes to it still count. */
    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void startLocation() {
        stopLocation();
        mStarted = true;
        try {
            Location newest = null;
            for (String provider : providers()) {
                Location last = mManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) newest = last;
            }
            if (newest != null) {
                final Location fix = newest;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(fix);
                    }
                });
                if (mOption.isOnceLocation()) return;
            }
            for (String provider : providers()) {
                mManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, mUpdates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stopLocation() {
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
        mManager.removeUpdates(mUpdates);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        for (String provider : mManager.getAllProviders()) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private void deliver(Location location) {
        if (!mStarted) return;
        if (mOption.isOnceLocation()) stopLocation();
        if (mListener != null) mListener.onLocationChanged(new AMapLocation(location));
    }
}
