/*
 * Shows one message's time. When the message has a position, it marks that position on the map
 * with the child's name and zooms there. Without a position, only the time and the unknown-place
 * text are shown, and the map keeps its default view. The MapView gets each lifecycle call
 * forwarded from this activity.
 */
package com.zalvazo.childrenwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;

/**
 * The place of an SOS message (CHAT_MESSAGE_KEY) on the map, with its time; WATCH_INFO_KEY, a
 * BabyInfo, names the child on the marker.
 */
public class LocationViewActivity extends AppCompatActivity {
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_view);
        ChatMessage message = (ChatMessage) getIntent().getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY);
        BabyInfo babyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mMapView = (MapView) findViewById(R.id.location_view_map);
        // The map is created before the null check, so the lifecycle calls that still run after
        // finish or the early return reach a created MapView.
        mMapView.onCreate(savedInstanceState);
        TextView infoView = (TextView) findViewById(R.id.location_view_info);
        if (message == null) {
            finish();
            return;
        }
        // The same formatted time is used for the text line and the marker snippet.
        String time = TimeUtils.convertTimeFormat(message.getUpdateTime());
        // The server sends "null" for a message without a position, which leaves 0, 0.
        if (message.getLatitude() == 0 && message.getLongitude() == 0) {
            infoView.setText(time + "\n" + getResources().getString(R.string.location_view_unknown));
            // Returning here leaves the map without a marker.
            return;
        }
        infoView.setText(time);
        LatLng place = new LatLng(message.getLatitude(), message.getLongitude());
        AMap map = mMapView.getMap();
        MarkerOptions marker = new MarkerOptions();
        marker.position(place);
        // The title is empty when the child's name is unknown.
        marker.title(babyInfo != null && babyInfo.getUserName() != null ? babyInfo.getUserName() : "");
        marker.snippet(time);
        map.addMarker(marker);
        // Zoom 17 with no tilt or bearing, animated over 1000 ms.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(place, 17.0f, 0, 0)), 1000, null);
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
