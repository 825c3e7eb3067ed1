// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.GeocodeSearch (a web service
// behind an Android-native SDK): no such service can be reached from here, so every reverse
// geocoding request is answered, on the main thread, as an unreachable service answers: with a
// non-zero error code and no result.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GeocodeSearch {

    /** Coordinates in the map's own system. */
    public static final String AMAP = "amap";

    private static final int CODE_SERVICE_UNREACHABLE = -1;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener mListener;

    /**
     * The context is ignored in this stub, while the AMap search SDK uses it for its network
     * requests.
     */
    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onRegeocodeSearched(null, CODE_SERVICE_UNREACHABLE);
            }
        });
    }
}
