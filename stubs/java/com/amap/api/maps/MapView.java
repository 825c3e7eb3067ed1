// Stand-in for the AMap SDK's com.amap.api.maps.MapView (a map renderer in an Android-native SDK
// that can't load on a JVM): a plain view with no map tiles. It draws its AMap's lines, markers and the
// phone's position on a blank ground, pans when dragged, reports touches, opens a marker's info
// window when a tap on the marker isn't consumed, and keeps its camera across saved state.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;

public class MapView extends FrameLayout {

    private static final String KEY_CAMERA = "com.amap.api.maps.MapView.camera";

    private final AMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSlop;
    private Marker mInfoMarker;
    private View mInfoWindow;
    private float mLastX, mLastY;
    private boolean mDragged;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMap = new AMap(this);
    }

    public AMap getMap() {
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(KEY_CAMERA);
        if (camera != null) mMap.moveTo(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], 0f, 0f));
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.mCamera;
        outState.putDoubleArray(KEY_CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
    }

    /**
     * Empty in this stub, which has no map rendering to resume; the AMap SDK's MapView resumes its
     * map here.
     */
    public void onResume() {
    }

    /**
     * Empty here as well; the AMap SDK's MapView pauses its map rendering in onPause.
     */
    public void onPause() {
    }

    public void onDestroy() {
        mMap.cancelPending();
        mMap.clear();
    }

    /** Brings the info window in line with the markers, then lays out and redraws. */
    void sync() {
        Marker shown = null;
        for (Marker marker : mMap.mMarkers) {
            if (marker.isInfoWindowShown()) shown = marker;
        }
        if (shown != mInfoMarker) {
            if (mInfoWindow != null) removeView(mInfoWindow);
            mInfoWindow = shown == null ? null : infoWindowFor(shown);
            mInfoMarker = shown;
            if (mInfoWindow != null) addView(mInfoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
        invalidate();
    }

    private View infoWindowFor(final Marker marker) {
        View window = null;
        if (mMap.mInfoWindowAdapter != null) {
            window = mMap.mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = mMap.mInfoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(getContext());
            MarkerOptions options = marker.getOptions();
            text.setText(options.getSnippet() == null ? options.getTitle() : options.getTitle() + "\n" + options.getSnippet());
            text.setBackgroundColor(Color.WHITE);
            text.setTextColor(Color.BLACK);
            window = text;
        }
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.mInfoWindowClickListener != null) mMap.mInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        return window;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mInfoWindow == null) return;
        MarkerOptions options = mInfoMarker.getOptions();
        Point at = mMap.getProjection().toScreenLocation(options.getPosition());
        int width = mInfoWindow.getMeasuredWidth(), height = mInfoWindow.getMeasuredHeight();
        int x = at.x + options.getInfoWindowOffsetX() - width / 2, y = at.y - options.getInfoWindowOffsetY() - height;
        mInfoWindow.layout(x, y, x + width, y + height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 232, 220));
        Projection projection = mMap.getProjection();
        mPaint.setStyle(Paint.Style.STROKE);
        for (Polyline line : mMap.mPolylines) {
            mPaint.setStrokeWidth(line.getWidth());
            mPaint.setColor(line.getColor());
            Point last = null;
            for (LatLng point : line.getPoints()) {
                Point at = projection.toScreenLocation(point);
                if (last != null) canvas.drawLine(last.x, last.y, at.x, at.y, mPaint);
                last = at;
            }
        }
        Location location = mMap.mMyLocation;
        if (mMap.mMyLocationEnabled && location != null) {
            MyLocationStyle style = mMap.mMyLocationStyle;
            Point at = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            float radius = (float) (location.getAccuracy() / projection.metersPerPixel(location.getLatitude()));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(style.getRadiusFillColor());
            canvas.drawCircle(at.x, at.y, radius, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(style.getStrokeWidth());
            mPaint.setColor(style.getStrokeColor());
            canvas.drawCircle(at.x, at.y, radius, mPaint);
            drawIcon(canvas, style.getMyLocationIcon(), at, 0.5f, 0.5f, Color.BLUE);
        }
        for (Marker marker : mMap.mMarkers) {
            MarkerOptions options = marker.getOptions();
            drawIcon(canvas, options.getIcon(), projection.toScreenLocation(options.getPosition()),
                    options.getAnchorU(), options.getAnchorV(), Color.RED);
        }
    }

    private void drawIcon(Canvas canvas, BitmapDescriptor icon, Point at, float u, float v, int fallbackColour) {
        Rect box = iconBox(icon, at, u, v);
        Bitmap bitmap = icon == null ? null : icon.getBitmap(getResources());
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, box.left, box.top, null);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(fallbackColour);
            canvas.drawCircle(box.exactCenterX(), box.exactCenterY(), box.width() / 2f, mPaint);
        }
    }

    private Rect iconBox(BitmapDescriptor icon, Point at, float u, float v) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap(getResources());
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        int width = bitmap == null ? size : bitmap.getWidth(), height = bitmap == null ? size : bitmap.getHeight();
        int left = Math.round(at.x - u * width), top = Math.round(at.y - v * height);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap.mTouchListener != null) mMap.mTouchListener.onTouch(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = false;
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragged && Math.hypot(x - mLastX, y - mLastY) < mSlop) break;
                mDragged = true;
                CameraPosition camera = mMap.mCamera;
                Point centre = new Point(Math.round(getWidth() / 2f - (x - mLastX)), Math.round(getHeight() / 2f - (y - mLastY)));
                mMap.moveTo(new CameraPosition(mMap.getProjection().fromScreenLocation(centre), camera.zoom, camera.tilt, camera.bearing));
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragged) tap(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection projection = mMap.getProjection();
        for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMap.mMarkers.get(i);
            MarkerOptions options = marker.getOptions();
            Rect box = iconBox(options.getIcon(), projection.toScreenLocation(options.getPosition()),
                    options.getAnchorU(), options.getAnchorV());
            if (box.contains((int) x, (int) y)) {
                boolean consumed = mMap.mMarkerClickListener != null && mMap.mMarkerClickListener.onMarkerClick(marker);
                if (!consumed) marker.showInfoWindow();
                return;
            }
        }
    }
}
