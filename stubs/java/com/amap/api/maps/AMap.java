// Stand-in for the AMap SDK's com.amap.api.maps.AMap (a map renderer in an Android-native SDK that
// can't load on a JVM): the state behind a stand-in MapView, that is its camera, its markers, lines and
// the phone's position that its LocationSource reports, plus the listeners the view calls.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    /**
     * The stub accepts this type but does nothing with it, while in the SDK it also moves the
     * camera to the located position.
     */
    public static final int LOCATION_TYPE_LOCATE = 1;

    private static final float MAX_ZOOM = 19f;

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<>();
    final List<Polyline> mPolylines = new ArrayList<>();
    final Runnable mChanged;
    CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 3f, 0f, 0f);
    private LocationSource mLocationSource;
    boolean mMyLocationEnabled;
    MyLocationStyle mMyLocationStyle = new MyLocationStyle();
    Location mMyLocation;
    OnMapTouchListener mTouchListener;
    OnMarkerClickListener mMarkerClickListener;
    InfoWindowAdapter mInfoWindowAdapter;
    OnInfoWindowClickListener mInfoWindowClickListener;
    private Runnable mPendingFinish;
    private CancelableCallback mPendingCallback;
    private final LocationSource.OnLocationChangedListener mLocationSink =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                    mView.invalidate();
                }
            };

    AMap(MapView view) {
        mView = view;
        mChanged = view::sync;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
    }

    /** Switching on activates the location source (again, if already on); off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        if (mLocationSource != null) {
            if (enabled) mLocationSource.activate(mLocationSink);
            else mLocationSource.deactivate();
        }
        mView.invalidate();
    }

    /** The position is drawn where the source reports it; the camera is left to the caller. */
    public void setMyLocationType(int type) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        mMyLocationStyle = style;
        mView.invalidate();
    }

    /** The phone's last reported position, or null before the first. */
    public Location getMyLocation() {
        return mMyLocation;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mTouchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mChanged);
        mMarkers.add(marker);
        mView.sync();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        mPolylines.add(line);
        mView.invalidate();
        return line;
    }

    /** Removes every marker and line. */
    public void clear() {
        mPolylines.clear();
        for (Marker marker : new ArrayList<>(mMarkers)) marker.remove();
        mView.invalidate();
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    /**
     * Moves the camera at once; the callback's onFinish runs when the move's time is up, unless
     * another move comes first, which cancels it.
     */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        cancelPending();
        // The SDK glides the camera there over durationMs, whereas this stub jumps at once and
        // only waits out that time before calling onFinish.
        moveTo(resolve(update));
        if (callback == null) return;
        mPendingCallback = callback;
        mPendingFinish = new Runnable() {
            @Override
            public void run() {
                mPendingFinish = null;
                mPendingCallback = null;
                callback.onFinish();
            }
        };
        mHandler.postDelayed(mPendingFinish, durationMs);
    }

    void cancelPending() {
        if (mPendingFinish == null) return;
        mHandler.removeCallbacks(mPendingFinish);
        CancelableCallback callback = mPendingCallback;
        mPendingFinish = null;
        mPendingCallback = null;
        callback.onCancel();
    }

    void moveTo(CameraPosition camera) {
        mCamera = camera;
        mView.sync();
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null) return update.position;
        LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
        double west = Projection.worldX(sw.longitude, 1), east = Projection.worldX(ne.longitude, 1);
        double north = Projection.worldY(ne.latitude, 1), south = Projection.worldY(sw.latitude, 1);
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2, 1),
                Projection.longitude((west + east) / 2, 1));
        float zoom = mCamera.zoom;
        double tile = 256 * density();
        int width = mView.getWidth() - 2 * update.padding, height = mView.getHeight() - 2 * update.padding;
        if (width > 0 && height > 0) {
            double scale = Math.min(east > west ? width / ((east - west) * tile) : Double.MAX_VALUE,
                    south > north ? height / ((south - north) * tile) : Double.MAX_VALUE);
            zoom = (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
        }
        return new CameraPosition(centre, zoom, 0f, 0f);
    }
}
