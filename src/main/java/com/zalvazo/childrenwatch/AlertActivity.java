/*
 * Builds one text block from the alert and the child's name. When the alert carries a position, it
 * marks that position on the map and zooms to it. The MapView gets each activity lifecycle call
 * forwarded to it, as the map view requires. onDestroy stops the LyRTManager ring only when the
 * activity is really finishing.
 */
package com.zalvazo.childrenwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;
import com.zalvazo.childrenwatch.audio.record.LyRTManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;

import java.util.Locale;

/**
 * An unread SOS (msgType 6) or safety-zone (7) alert, CHAT_MESSAGE_KEY, with the child's name from
 * WATCH_INFO_KEY (a BabyInfo), its time, its text and its place on the map. Closing it stops the
 * alarm ring MainActivity started.
 */
public class AlertActivity extends AppCompatActivity implements View.OnClickListener {
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        ChatMessage message = (ChatMessage) getIntent().getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY);
        BabyInfo babyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mMapView = (MapView) findViewById(R.id.alert_map);
        // The map is created before the null check below, so the lifecycle calls that still run
        // after finish reach a created MapView.
        mMapView.onCreate(savedInstanceState);
        findViewById(R.id.alert_close).setOnClickListener(this);
        if (message == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.alert_title)).setText(message.getMsgType() == ChatMessage.SOS
                ? R.string.alert_sos_title : R.string.alert_security_zone_title);
        // Lines in order: the name if known, the time, the alert text if any, then the position or
        // the unknown-place text.
        StringBuilder text = new StringBuilder();
        if (babyInfo != null && !StringUtils.isEmpty(babyInfo.getUserName())) {
            text.append(babyInfo.getUserName()).append('\n');
        }
        text.append(TimeUtils.convertTimeFormat(message.getUpdateTime()));
        if (!StringUtils.isEmpty(message.getMessage())) {
            text.append('\n').append(message.getMessage());
        }
        text.append('\n');
        // A message without a position carries 0, 0.
        if (message.getLatitude() == 0 && message.getLongitude() == 0) {
            text.append(getResources().getString(R.string.location_view_unknown));
        } else {
            // Six decimals, about a tenth of a metre; Locale.US keeps a dot as the decimal
            // separator whatever the device language.
            text.append(String.format(Locale.US, "%.6f, %.6f", message.getLatitude(), message.getLongitude()));
            LatLng place = new LatLng(message.getLatitude(), message.getLongitude());
            MarkerOptions marker = new MarkerOptions();
            marker.position(place);
            mMapView.getMap().addMarker(marker);
            // Zoom 17 with no tilt or bearing, animated over 1000 ms.
            mMapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(place, 17.0f, 0, 0)), 1000, null);
        }
        ((TextView) findViewById(R.id.alert_text)).setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.alert_close) {
            finish();
        }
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
        // isFinishing is false when the activity is destroyed for a configuration change such as
        // rotation, so the ring keeps going until the alert is really closed.
        if (isFinishing()) {
            LyRTManager.getInstance(getApplicationContext()).stop();
        }
    }
}
