/*
 * Lets the user pick a time range, asks the server for the watch's positions in it, and draws them
 * on the map. mStartTime and mEndTime hold the range in milliseconds. pickTime changes them,
 * showTimes displays them, and loadRoute sends them to getHistoryRoutes as display strings. A pick
 * alone loads nothing; only the query button reloads. showRoute clears the map, draws a line,
 * marks both ends and fits the camera to all points.
 */
package com.zalvazo.childrenwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.umeng.analytics.MobclickAgent;
import com.zalvazo.childrenwatch.common.DateTimePickerDialog;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.CoordinateList;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The watch's track between two chosen times (today so far at first), drawn as a line with its
 * first and last points marked. Extras: WATCH_INFO_KEY, a BabyInfo (the watch's sn), and
 * WATCH_COORDINATE_KEY, the watch's last position, where the map starts.
 */
public class HistoryRouteActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * ARGB colour of the route line, passed to PolylineOptions.color.
     */
    private static final int ROUTE_COLOR = 0xFF2196F3;

    private MapView mMapView;
    private AMap mAmap;
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    private ProgressBar mLoadPb;
    /**
     * Null when the extra is missing; loadRoute then returns without a request.
     */
    private BabyInfo mBabyInfo;
    /**
     * Milliseconds since the epoch; both ends are divided by 1000 before TimeUtils.getDisplayTime.
     */
    private long mStartTime;
    private long mEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_route);
        mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        CoordinateInfo coordinate = (CoordinateInfo) getIntent().getSerializableExtra(AppUtils.WATCH_COORDINATE_KEY);
        mStartTimeView = (TextView) findViewById(R.id.history_route_start);
        mEndTimeView = (TextView) findViewById(R.id.history_route_end);
        mLoadPb = (ProgressBar) findViewById(R.id.history_route_progress);
        mMapView = (MapView) findViewById(R.id.history_route_map);
        mMapView.onCreate(savedInstanceState);
        mAmap = mMapView.getMap();
        mStartTimeView.setOnClickListener(this);
        mEndTimeView.setOnClickListener(this);
        findViewById(R.id.history_route_query).setOnClickListener(this);
        // Without a last position, the map keeps its default view until a route is drawn.
        if (coordinate != null) {
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), 15.0f, 0, 0)), 1000, null);
        }
        // Start of today in local time: at 15:42, for example, the range runs from 00:00:00.000
        // today to now.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        mStartTime = today.getTimeInMillis();
        mEndTime = System.currentTimeMillis();
        showTimes();
        // Loads the default range at once, without waiting for the query button.
        loadRoute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.history_route_start) {
            pickTime(true);
        } else if (v.getId() == R.id.history_route_end) {
            pickTime(false);
        } else if (v.getId() == R.id.history_route_query) {
            loadRoute();
        }
    }

    private void showTimes() {
        // getDisplayTime is given seconds, hence the division by 1000.
        mStartTimeView.setText(TimeUtils.getDisplayTime(mStartTime / 1000));
        mEndTimeView.setText(TimeUtils.getDisplayTime(mEndTime / 1000));
    }

    private void pickTime(final boolean start) {
        DateTimePickerDialog dialog = new DateTimePickerDialog(this, new DateTimePickerDialog.ICustomDateTimeListener() {
            @Override
            public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
                              String monthShortName, int monthNumber, int date, String weekDayFullName,
                              String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM) {
                // The picked time replaces one end of the range, but nothing loads until the query
                // button is pressed.
                if (start) {
                    mStartTime = dateSelected.getTime();
                } else {
                    mEndTime = dateSelected.getTime();
                }
                showTimes();
            }

            @Override
            public void onCancel() {
            }
        });
        // The dialog opens at the end being changed.
        dialog.setDate(new Date(start ? mStartTime : mEndTime));
        dialog.set24HourFormat(true);
        dialog.showDialog();
    }

    private void loadRoute() {
        if (mBabyInfo == null) {
            return;
        }
        // Equal or reversed times are rejected before any request is sent.
        if (mEndTime <= mStartTime) {
            Toast.makeText(getApplicationContext(), R.string.history_route_endtime_less_than_starttime, Toast.LENGTH_SHORT).show();
            return;
        }
        mLoadPb.setVisibility(View.VISIBLE);
        AppServerManager.getInstance((AppApplication) getApplicationContext()).getHistoryRoutes(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                CoordinateList list = (CoordinateList) datas;
                // A null list goes to showRoute as null, which treats it like an empty one.
                showRoute(list == null ? null : list.getCoordinates());
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.history_route_load_fail, Toast.LENGTH_SHORT).show();
            }
        }, mBabyInfo.getSn(), TimeUtils.getDisplayTime(mStartTime / 1000), TimeUtils.getDisplayTime(mEndTime / 1000));
    }

    private void showRoute(List<CoordinateInfo> coordinates) {
        // The previous route is cleared first, so an empty result also leaves a blank map.
        mAmap.clear();
        if (coordinates == null || coordinates.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.history_route_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Points are joined in list order, so the line follows the order the server returns.
        for (CoordinateInfo coordinate : coordinates) {
            LatLng point = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
            points.add(point);
            bounds.include(point);
        }
        PolylineOptions line = new PolylineOptions();
        line.addAll(points);
        line.width(8);
        line.color(ROUTE_COLOR);
        mAmap.addPolyline(line);
        // The first and last entries mark the two ends; with a single point, both markers sit on
        // it.
        addMarker(points.get(0), R.string.history_route_first, coordinates.get(0));
        addMarker(points.get(points.size() - 1), R.string.history_route_last, coordinates.get(coordinates.size() - 1));
        // Fits all points with 100 pixels of padding, animated over 1000 ms.
        mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100), 1000, null);
    }

    private void addMarker(LatLng point, int titleId, CoordinateInfo coordinate) {
        MarkerOptions marker = new MarkerOptions();
        marker.position(point);
        marker.title(getResources().getString(titleId));
        // The title says first or last, and the snippet gives that point's recorded time.
        marker.snippet(TimeUtils.convertTimeFormat(coordinate.getUpdateTime()));
        mAmap.addMarker(marker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
