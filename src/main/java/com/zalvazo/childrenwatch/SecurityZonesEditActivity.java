/*
 * Edits a safety zone's name, radius and centre, then saves it through AppServerManager. mCentre
 * holds the chosen centre and mCentreMarker shows it; setCentre sets both, from the zone, the
 * watch's last position or a tap on the map. onTouch tells a tap from a drag by comparing the down
 * and up points against the touch slop. onClick checks the fields, and saveZone either creates a
 * zone for mBabyInfo's sn or updates the zone that was passed in.
 */
package com.zalvazo.childrenwatch;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.SecurityZoneInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.util.Locale;

/**
 * Adds a safety zone to the watch (BABY_INFO_KEY, a BabyInfo, gives its sn), or edits the one
 * passed as WATCH_SECURITY_ZONE_KEY: name, radius in metres and centre, set by tapping the map.
 * A new zone starts at the watch's last position (WATCH_COORDINATE_KEY) and is switched on.
 * On success it returns RESULT_OK and closes; the zone list reloads when shown again.
 */
public class SecurityZonesEditActivity extends AppCompatActivity implements View.OnClickListener,
        AMap.OnMapTouchListener {
    private MapView mMapView;
    private AMap mAmap;
    private Marker mCentreMarker;
    private EditText mNameEdit;
    private EditText mRadiusEdit;
    private TextView mCentreText;
    private ProgressBar mLoadPb;
    /**
     * Null when adding a zone; when editing, this same object is changed and sent on save.
     */
    private SecurityZoneInfo mZone;
    private BabyInfo mBabyInfo;
    /**
     * Null until a centre is set; saving is refused while it is null.
     */
    private LatLng mCentre;
    /**
     * Screen position of the last ACTION_DOWN, compared with the ACTION_UP position.
     */
    private float mDownX;
    private float mDownY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_zones_edit);
        mZone = (SecurityZoneInfo) getIntent().getSerializableExtra(AppUtils.WATCH_SECURITY_ZONE_KEY);
        mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
        CoordinateInfo coordinate = (CoordinateInfo) getIntent().getSerializableExtra(AppUtils.WATCH_COORDINATE_KEY);
        mNameEdit = (EditText) findViewById(R.id.zone_edit_name);
        mRadiusEdit = (EditText) findViewById(R.id.zone_edit_radius);
        mCentreText = (TextView) findViewById(R.id.zone_edit_centre);
        mLoadPb = (ProgressBar) findViewById(R.id.zone_edit_progress);
        findViewById(R.id.zone_edit_save).setOnClickListener(this);
        ((TextView) findViewById(R.id.zone_edit_title)).setText(mZone == null
                ? R.string.zone_edit_add_title : R.string.zone_edit_edit_title);
        mMapView = (MapView) findViewById(R.id.zone_edit_map);
        mMapView.onCreate(savedInstanceState);
        mAmap = mMapView.getMap();
        mAmap.setOnMapTouchListener(this);
        if (mZone != null) {
            mNameEdit.setText(mZone.getName());
            // The radius field is filled with the stored radius in metres, as an integer string.
            mRadiusEdit.setText(String.valueOf(mZone.getRadius()));
            setCentre(new LatLng(mZone.getLatitude(), mZone.getLongitude()));
        } else if (coordinate != null) {
            setCentre(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
        }
        // Without a zone or a last position there is no centre yet, and the camera keeps its
        // default view.
        if (mCentre != null) {
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mCentre, 16.0f, 0, 0)), 1000, null);
        }
    }

    /** A tap on the map, not a drag, moves the centre there. */
    @Override
    public void onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A move smaller than the slop in both axes between down and up counts as a tap. With
            // a slop of 24 pixels, for example, a move of 10 and 5 is a tap, while a move of 30
            // and 0 is a drag and leaves the centre alone.
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                // fromScreenLocation converts the touched pixel to a LatLng using the map's
                // current projection.
                setCentre(mAmap.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
            }
        }
    }

    private void setCentre(LatLng centre) {
        mCentre = centre;
        // The marker is created once and then only moved, so the map shows at most one centre
        // marker.
        if (mCentreMarker == null) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(centre);
            mCentreMarker = mAmap.addMarker(marker);
        } else {
            mCentreMarker.setPosition(centre);
        }
        // Same six-decimal format with Locale.US as elsewhere, so a dot is always the decimal
        // separator.
        mCentreText.setText(String.format(Locale.US, "%.6f, %.6f", centre.latitude, centre.longitude));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.zone_edit_save) {
            return;
        }
        String name = mNameEdit.getText().toString().trim();
        int radius;
        try {
            // Empty text, decimals such as 1.5, or numbers beyond the int range all become 0.
            // Negative values do parse, but the radius check below rejects them as well.
            radius = Integer.parseInt(mRadiusEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            radius = 0;
        }
        // Checks run in order, and only the first problem found is reported.
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(getApplicationContext(), R.string.zone_edit_no_name, Toast.LENGTH_SHORT).show();
        } else if (radius <= 0) {
            Toast.makeText(getApplicationContext(), R.string.zone_edit_no_radius, Toast.LENGTH_SHORT).show();
        } else if (mCentre == null) {
            Toast.makeText(getApplicationContext(), R.string.zone_edit_no_centre, Toast.LENGTH_SHORT).show();
        } else if (mZone == null && mBabyInfo == null) {
            Toast.makeText(getApplicationContext(), R.string.zone_edit_save_fail, Toast.LENGTH_SHORT).show();
        } else {
            saveZone(name, radius);
        }
    }

    private void saveZone(String name, int radius) {
        // When editing, mZone itself receives the new values before the request is sent.
        SecurityZoneInfo zone = mZone != null ? mZone : new SecurityZoneInfo();
        zone.setName(name);
        zone.setRadius(radius);
        zone.setLatitude(mCentre.latitude);
        zone.setLongitude(mCentre.longitude);
        AppServerManager.PostDataCallback callback = new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.zone_edit_saved, Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the calling screen that a zone was saved.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.zone_edit_save_fail, Toast.LENGTH_SHORT).show();
            }
        };
        // Shown before the request; both callbacks hide it again.
        mLoadPb.setVisibility(View.VISIBLE);
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplicationContext());
        if (mZone == null) {
            zone.setSn(mBabyInfo.getSn());
            // Only new zones are switched on here; an edited zone keeps its own on/off value.
            zone.setOnOf(1);
            serverManager.setSecurityZonesInfo(callback, zone);
        } else {
            serverManager.updateSecurityZonesInfo(callback, zone);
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
    }
}
