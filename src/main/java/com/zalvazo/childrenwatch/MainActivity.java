/*
 * Drives the main map screen for following a child's watch. It loads the bound watches and the
 * currently followed ("concerned") one from SQLite, refreshes their list, profile and state from
 * the server, and draws the watch as a round head-icon marker on an AMap map next to the phone's
 * own location. Push broadcasts carry real-time fixes, chat, SOS and command results into SQLite
 * and a main-thread Handler. Most callbacks read and overwrite shared fields such as
 * mConcernWatchInfo, mBabyInfo, mWatchUpdateValues, mMarker/mWatchMarker and mIsLocationRefresh.
 * onCreate must wire the views and the map before any loader draws into them.
 */
package com.zalvazo.childrenwatch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.de.hdodenhof.circleimageview.CircleImageView;
import com.zalvazo.childrenwatch.adapter.IChatViewClick;
import com.zalvazo.childrenwatch.adapter.WatchMemberAdapter;
import com.zalvazo.childrenwatch.audio.record.LyRTManager;
import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.clipImage.ClipImageActivity;
import com.zalvazo.childrenwatch.common.ContactsManager;
import com.zalvazo.childrenwatch.common.ZalvaZoCustomTimer;
import com.zalvazo.childrenwatch.common.ZalvaZoCustomTimerCallback;
import com.zalvazo.childrenwatch.common.LyBeepManager;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.groupface.GroupFaceUtil;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.UserInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchList;
import com.zalvazo.childrenwatch.net.WatchQuery;
import com.zalvazo.childrenwatch.net.WatchStatesInfo;
import com.zalvazo.childrenwatch.net.WatchUpdateValues;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.service.AlarmTaskManager;
import com.zalvazo.childrenwatch.service.CoreServiceManager;
import com.zalvazo.childrenwatch.service.Foreground;
import com.zalvazo.childrenwatch.upgrade.AppUpgrade;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.zalvazo.childrenwatch.view.CustomPrimaryDraweItem;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.recyclerview.animators.SlideInDownAnimator;

/**
 * The activity is its own map location source, location and touch listener, reverse-geocode
 * listener, marker info-window adapter and marker click handler, encryption-done listener and
 * member-row click handler, so all these callbacks share the same fields instead of passing data
 * to one another.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LocationSource,
        AMapLocationListener, AMap.OnMapTouchListener,GeocodeSearch.OnGeocodeSearchListener, AMap.InfoWindowAdapter,
        AMap.OnInfoWindowClickListener,AMap.OnMarkerClickListener, DataEncryption.OnEncryptionListener
        ,IChatViewClick{

    private static final String TAG = MainActivity.class.getName();

    /**
     * Null until initMapView fetches it from mMapView; every map method below (startLocation,
     * updateWatchLocationOnMap, jumpPoint) dereferences it, so it must be set in onCreate before
     * any data loader runs.
     */
    private AMap mAmap;
    private MapView mMapView;
    /**
     * Set by activate and cleared by deactivate; phone location results reach the map's
     * my-location layer only while it is non-null, which is why the camera callbacks check it
     * again after their animation.
     */
    private OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private ProgressWheel mLoadPb;
    /**
     * Live marker returned by addMarker, used to move the watch, swap its icon and show or hide
     * its info window; destroyed and nulled when the concerned watch goes away.
     */
    private Marker mMarker;
    /**
     * Options the marker was built from; it also keeps the watch's last position. Other methods
     * treat a non-null value as "the watch is drawn", and they read its position for camera
     * bounds, distance, reverse geocoding and the bounce animation.
     */
    private MarkerOptions mWatchMarker;
    /**
     * True from a manual refresh request until a newer location, an error, a device "no response"
     * result or the timer timeout arrives; requestNewLocation refuses to start another request
     * while it is set.
     */
    private boolean mIsLocationRefresh = false;
    private AnimationDrawable mRefreshAnimationDrawable;
    private Toolbar mToolbar;
    private CircleImageView mUserHeader;
    private CircleImageView mDrawerHeadicon;
    private ImageView mWatchViewNew;
    private View mWatchView;
    private View mRefreshView;
    private TextView mLocationView;
    private View mWeiLanView;
    private View mHistoryView;
    private View mUserInfoSetView;
    private View mUserArea;
    private Drawer mDrawer;
    private Button mExitButton;
    private Dialog mHeadPortraitEditDialog;
    private Dialog mListenDialog;
    private Dialog mWatchTelephoneSettingDialog;
    private BabyInfo mBabyInfo;
    private TextView mWatchRelativeName;
    private TextView mWatchName;
    private CircleImageView mInforWindowHeadiconView;
    private TextView mInforWindowSignalTv;
    private ImageView mInforWindowSignalIcon;
    private TextView mInforWindowPowerTv;
    private ImageView mInforWindowPowerIcon;
    private TextView mInforWindowTimeTv;
    private TextView mInforWindowAddressTv;
    private View mBottomActionStep;
    private View mBottomActionTelephone;
    private View mBottomActionVoice;
    private View mBottomActionListen;
    private PopupWindow mNavPopupWindow;
    private TextView mPopupWindowDistance;
    private TextView mPopupWindowWatchAddress;
    /**
     * Latest coordinate and device state of the concerned watch, from a push, the server or the
     * SQLite cache; the info window, address, drawer intents and chat-message coordinates all read
     * from it.
     */
    private WatchUpdateValues mWatchUpdateValues;
    /**
     * Tracks whether the navigation popup is open, so openPopupWindow can act as a toggle and
     * onTouch knows it has something to close.
     */
    private boolean mPopupWindowShown;
    /**
     * The watch the user currently follows, reloaded from SQLite at several points; most server
     * calls are keyed by its serial number and skip their work when it is null.
     */
    private WatchInfo mConcernWatchInfo;
    private Dialog mEncryptingDialog;
    private LyBeepManager mBeepManager;
    private PushBroadcastReceive mPushBroadcastReceive;
    private LyRTManager ringTone = null;
    private ContactsManager mContactsManager = null;
    private AlarmTaskManager taskManager = null;
    private GeocodeSearch mGeocoderSearch;
    /**
     * Address text shown in the popup and the info window; it starts as the default string and is
     * replaced by the server's description or by a reverse-geocode result.
     */
    private String mWatchAddress;
    private RecyclerView mMemberListView;
    private ImageView mMemberListIv;
    private WatchMemberAdapter mMemberWatchAdapter;
    /**
     * The same list instance is handed to WatchMemberAdapter, so clearing or filling it here
     * changes what the adapter shows once it is notified.
     */
    private List<WatchInfo> mBindWatchs;
    /**
     * Non-null only while a manual location request waits for an answer; every path that ends the
     * wait stops it and sets it to null.
     */
    private ZalvaZoCustomTimer mRequestTimer;

    /**
     * What codes for mHandler; work from push broadcasts, the timer and delayed tasks is funnelled
     * through these so UI updates run on the main thread.
     */
    private final int REFRESH_WATCH_LOCATION = 1;
    private final int INVISIBLE_LOADBAR = 2;
    private final int UPDATE_WATCH_STATUS = 3;
    private final int REFRESH_WATCH_INFO = 4;
    private final int SHOW_MEMEBERS = 5;
    private final int SYNC_SERVER_DATAS = 6;

    /**
     * Handler built on the thread that creates the activity (the main thread), so UI and map calls
     * inside handleMessage are run there whatever thread sent the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case REFRESH_WATCH_LOCATION:
                    WatchUpdateValues updateValues = (WatchUpdateValues)msg.obj;

                    /** Skip a repeated real-time report while the last fix is GPS. */
                    if (mWatchUpdateValues != null && mWatchUpdateValues.getCoordinateInfo().getEventType() == CoordinateInfo.LOCATION_REAL &&
                            updateValues.getCoordinateInfo().getEventType() == CoordinateInfo.LOCATION_REAL){
                        // Both reports must be real-time and the stored fix must be GPS; then an
                        // identical update time means the same fix came twice, and the whole
                        // message is dropped before anything is stored or redrawn.
                        if (mWatchUpdateValues.getCoordinateInfo().getUpdateTime().equals(
                                updateValues.getCoordinateInfo().getUpdateTime()) &&
                                mWatchUpdateValues.getCoordinateInfo().getType()
                                        == CoordinateInfo.LOCATION_GPS) {
                            break;
                        }
                    }

                    // A push with no update time keeps the previous coordinate, so only the state
                    // part is refreshed and the marker stays where it was instead of moving to an
                    // empty fix.
                    if (StringUtils.isEmpty(updateValues.getCoordinateInfo().getUpdateTime()) && mWatchUpdateValues != null) {
                        updateValues.setCoordinateInfo(mWatchUpdateValues.getCoordinateInfo());
                    }
                    mWatchUpdateValues = updateValues;
                    // A manual refresh is answered by this push, so the wait timer is stopped and
                    // the refresh animation is stopped.
                    if (mIsLocationRefresh){
                        if (mRequestTimer != null) {
                            mRequestTimer.stop();
                            mRequestTimer = null;
                        }
                        showRefreshProcessBar(mIsLocationRefresh ? false : true);
                    }

                    // Stores the new state and coordinate so initMapLocation and the
                    // updateWatchState error path can show them without network later.
                    if (mConcernWatchInfo != null && mWatchUpdateValues != null) {
                        SqliteHelper.getInstance(getApplicationContext()).insertWatchStatesInfo(
                                mWatchUpdateValues.getWatchStatesInfo()
                        );
                        SqliteHelper.getInstance(getApplicationContext()).insertCoordinateInfo(
                                mWatchUpdateValues.getCoordinateInfo()
                        );
                    }
                    // The address is looked up before the marker moves, so showWatchAddress still
                    // reads the marker's previous position when it has to reverse-geocode.
                    showWatchAddress();
                    updateInfoWindowInfos();
                    updateWatchLocationOnMap(mWatchUpdateValues.getCoordinateInfo());
                    break;

                case INVISIBLE_LOADBAR:
                    mLoadPb.setVisibility(View.INVISIBLE);
                    break;

                case UPDATE_WATCH_STATUS:
                    updateWatchStateActive();
                    break;

                case REFRESH_WATCH_INFO:
                    // Sent 300 ms after a member row switches the concerned watch: reloads the
                    // concern from SQLite, fetches the new watch's state and updates its unread
                    // indicator, without rebuilding the member list.
                    refreshDatas(false);
                    updateWatchState();
                    checkNewMessages(mConcernWatchInfo != null ? mConcernWatchInfo.getWatchSn() : null);
                    break;

                case SHOW_MEMEBERS:
                    addMemberList(true);
                    break;

                case SYNC_SERVER_DATAS:
                    // Runs three seconds after addMemberList(true) and fetches newer chat messages
                    // for every watch in the list it carries.
                    syncDatasFromServer((WatchList)msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: initViews finds mMapView, the map's lifecycle starts before
        // initMapView calls getMap, and the drawer, map and database exist before initMapLocation
        // and initDatas write into them.
        setContentView(R.layout.activity_main);
        initViews();
        initMemberRecyclerViews();
        // Forwards the saved state to the map view; it must run before mMapView.getMap() in
        // initMapView.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        ActivityManager.getInstance().pushOneActivity(this);

        // initDrawer also finds mWatchRelativeName and mWatchName, which initMapLocation,
        // getBindWatchs and the refresh paths set text on.
        initDrawer(savedInstanceState);
        initDb();
        // Creates mBeepManager, which the push receiver registered on the next line uses for TALK
        // messages.
        initCoreService();
        registerPushBroadcast();
        initImageLoader();
        initUmeng();
        initMapView();
        initMapLocation();
        // Creates taskManager and mContactsManager, which getWatchBasicInfo's success callback
        // uses, or defers all of this until key generation ends.
        initDatas();
        AppUpgrade.getInstance(this).versionCheckOnBoot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so OnEncryptionDone is only delivered while this
        // screen is in front.
        DataEncryption.getInstance(this).addEncryptionListener(this);
        // Messages may have arrived while another screen was on top, so the unread dot and any
        // pending alert are checked again on every return.
        checkNewMessages(mConcernWatchInfo != null ? mConcernWatchInfo.getWatchSn() : null);
        checkAlertMessage();
        MobclickAgent.onResume(this);
        mMapView.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The concerned watch may have been changed, unbound or renamed in a screen started from
        // here, so concern, badges and the member list are reloaded before the watch state is
        // fetched again.
        refreshDatas(true);
        updateWatchState();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Stops and destroys the location client while the screen is hidden; startLocation builds
        // a new one when needed.
        deactivate();
        MobclickAgent.onPause(this);
        DataEncryption.getInstance(this).removeEncryptionListener(this);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Balances registerPushBroadcast from onCreate, so the receiver does not outlive the
        // activity.
        unregisterPushBroadcast();
    }

    @Override
    public void onBackPressed() {
        //handle the back press :D close the drawer first and if the drawer is closed close the activity
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews()
    {
        mMapView = findViewById(R.id.map);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mUserHeader = findViewById(R.id.action_bar_user_header);
        mWatchView = findViewById(R.id.action_bar_watch);
        mWatchViewNew = findViewById(R.id.action_bar_watch_new);
        mLocationView = findViewById(R.id.location);
        mLoadPb = findViewById(R.id.load_progressbar);
        mRefreshView = findViewById(R.id.refresh);
        mHistoryView = findViewById(R.id.history_route);
        mWeiLanView = findViewById(R.id.weilan);
        mUserArea = findViewById(R.id.action_bar_user_area);
        mBottomActionStep = findViewById(R.id.bottom_action_step);
        mBottomActionTelephone = findViewById(R.id.bottom_action_telephone);
        mBottomActionVoice = findViewById(R.id.bottom_action_voice);
        mBottomActionListen = findViewById(R.id.bottom_action_listen);
        mMemberListIv = findViewById(R.id.member_list);
        mMemberListView = findViewById(R.id.memeber_recyclerview);

        // The navigation popup is built once here and reused; openPopupWindow only shows or
        // dismisses it.
        View layout = LayoutInflater.from(this).inflate(R.layout.location_nav_popwindow,null);
        mNavPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindowDistance = layout.findViewById(R.id.popup_window_distance);
        mPopupWindowWatchAddress = layout.findViewById(R.id.popup_window_watch_address);

        mUserHeader.setOnClickListener(this);
        mWatchView.setOnClickListener(this);
        mLocationView.setOnClickListener(this);
        mUserArea.setOnClickListener(this);
        mRefreshView.setOnClickListener(this);
        mBottomActionStep.setOnClickListener(this);
        mBottomActionTelephone.setOnClickListener(this);
        mBottomActionVoice.setOnClickListener(this);
        mBottomActionListen.setOnClickListener(this);
        mHistoryView.setOnClickListener(this);
        mMemberListIv.setOnClickListener(this);
        mWeiLanView.setOnClickListener(this);
        mBottomActionStep.setOnClickListener(this);
        mBottomActionTelephone.setOnClickListener(this);
        mBottomActionListen.setOnClickListener(this);

        mLoadPb.setBarColor(getResources().getColor(R.color.colorPrimary));

        // The refresh button's background is a frame animation; it is stopped here so the button
        // starts idle, and showRefreshProcessBar starts and resets it.
        mRefreshAnimationDrawable = (AnimationDrawable) mRefreshView.getBackground();
        mRefreshAnimationDrawable.stop();
    }

    private void initDrawer(Bundle savedInstanceState)
    {
        // The slider has two items separated by dividers; badges are addressed by position, so the
        // items sit at positions 0 and 2, while clicks are routed by the identifiers 1 and 2.
        mDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(mToolbar)
                .withHeader(R.layout.header)
                .withSavedInstance(savedInstanceState)
                .withActionBarDrawerToggleAnimated(true)
                .withActionBarDrawerToggle(false)
                .withFullscreen(true)
                .withHeaderDivider(true)
                .withFooterDivider(false)
                .withSliderBackgroundDrawableRes(R.drawable.drawer_bg)
                .addDrawerItems(
                        new CustomPrimaryDraweItem().withName(R.string.drawer_item_bind_watchs)
                                .withIcon(R.drawable.icon_baby_clock1).withIdentifier(1),
                        new DividerDrawerItem(),
                        new CustomPrimaryDraweItem().withName(R.string.drawer_item_watch_relatives)
                                .withIcon(R.drawable.icon_baby_people).withIdentifier(2),
                        new DividerDrawerItem()
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        if (drawerItem != null)
                        {
                            // Each item passes whatever is known about the watch; a null mBabyInfo
                            // or mWatchUpdateValues just leaves that key out of the bundle, and
                            // the next screen gets no value for it.
                            if (drawerItem.getIdentifier() == 1)
                            {
                                Intent intent = new Intent(MainActivity.this,WatchManagerActivity.class);
                                Bundle bundle = new Bundle();
                                if (mBabyInfo != null)
                                    bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                                if (mWatchUpdateValues != null)
                                    bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchUpdateValues.getCoordinateInfo());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else if (drawerItem.getIdentifier() == 2)
                            {
                                Intent intent = new Intent(MainActivity.this,GuardiansActivity.class);
                                Bundle bundle = new Bundle();
                                if (mBabyInfo != null)
                                    bundle.putSerializable(AppUtils.BABY_INFO_KEY, mBabyInfo);
                                if (mWatchUpdateValues != null)
                                    bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchUpdateValues.getCoordinateInfo());
                                if (mConcernWatchInfo != null)
                                    bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                        return false;
                    }
                })
                .withStickyFooter(R.layout.drawer_foot_layout)
                .build();

        // These header and footer views exist only after build() has attached the drawer, so they
        // are looked up here and not in initViews.
        mDrawerHeadicon = (CircleImageView)findViewById(R.id.drawer_user_headericon);
        mUserInfoSetView = findViewById(R.id.user_info_set_layout);
        mWatchRelativeName = (TextView)findViewById(R.id.watch_relative_tv);
        mWatchName = (TextView)findViewById(R.id.watch_name_tv);

        mDrawerHeadicon.setOnClickListener(this);
        mUserInfoSetView.setOnClickListener(this);
        findViewById(R.id.drawer_exit_login).setOnClickListener(this);

        // Both badges start at zero; the real counts replace them once the bound watches are
        // known.
        mDrawer.updateBadge(combineString("0", getString(R.string.drawer_bind_watches_unit)), 0);
        mDrawer.updateBadge(combineString("0", getString(R.string.drawer_relatives_unit)), 2);

        // The saved head-icon URL is set by updateHeadPortrait after an upload; without it both
        // avatars keep their layout images.
        if (!StringUtils.isEmpty(AppConfig.getInstance(this).getConfig("user.headicon")))
        {
            ImageCacheLoader.getInstance(this).setImageFadeIn(false);
            ImageCacheLoader.getInstance(this).loadImage(AppConfig.getInstance(this).getConfig("user.headicon")
                    ,mDrawerHeadicon,300,300);
            ImageCacheLoader.getInstance(this).loadImage(AppConfig.getInstance(this).getConfig("user.headicon")
                    ,mUserHeader,300,300);
        }
    }

    private void initMapView()
    {
        mLoadPb.setVisibility(View.VISIBLE);
        // Guards against building the map a second time; setupMap registers all map listeners and
        // the geocoder, so it must run exactly once per map.
        if(mAmap == null){
            mAmap = mMapView.getMap();
            setupMap();
        }
    }

    private void initMapLocation()
    {
        // Draws the last known state from SQLite straight away, with no network: cached coordinate
        // and device state move the marker, then the drawer labels, member list and marker icon
        // are filled from the cached profile.
        mConcernWatchInfo = SqliteHelper.getInstance(getApplicationContext()).getConcernedWatchByUid();
        if (mConcernWatchInfo != null)
        {
            CoordinateInfo coordinateInfo = SqliteHelper.getInstance(getApplicationContext()).getCoordinateInfoBySn(
                    mConcernWatchInfo.getWatchSn()
            );
            WatchStatesInfo watchStatesInfo = SqliteHelper.getInstance(getApplicationContext()).getWatchStatesBySn(
                    mConcernWatchInfo.getWatchSn()
            );
            if (coordinateInfo != null)
            {
                mWatchUpdateValues = new WatchUpdateValues();
                mWatchUpdateValues.setCoordinateInfo(coordinateInfo);
                mWatchUpdateValues.setWatchStatesInfo(watchStatesInfo);
                updateWatchLocationOnMap(coordinateInfo);
            }
            // Passing false fills the drawer labels and badges and starts no phone location; when
            // nothing is concerned it only shows the "no watch bound" toast.
            initWatchsNoNetwork(false);
            mBabyInfo = SqliteHelper.getInstance(getApplicationContext()).getBabyInfoBySn(
                    mConcernWatchInfo.getWatchSn()
            );
            if (mBabyInfo != null)
            {
                refreshMemberViews();
                updateWatchState();
                updateMarker();
            }
        }
    }

    private void initMemberRecyclerViews()
    {
        // The member list starts empty; addMemberList or refreshMemberViews fills it later.
        mMemberListView.setLayoutManager(new LinearLayoutManager(this));
        mBindWatchs = new ArrayList<>();
        mMemberWatchAdapter = new WatchMemberAdapter(this,mBindWatchs);
        mMemberListView.setAdapter(mMemberWatchAdapter);
        // Rows slide in from above with an overshoot; addMemberList and removeMemberList change
        // these durations per row to stagger the animation.
        mMemberListView.setItemAnimator(new SlideInDownAnimator(new OvershootInterpolator(1f)));
        mMemberListView.getItemAnimator().setAddDuration(300);
        mMemberListView.getItemAnimator().setRemoveDuration(1000);

        mMemberWatchAdapter.addItemClickListener(this);
        mMemberListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Rebuilds the list from SQLite in one step, without row animations, attaching each watch's
     * unread count, and resets the toggle icon to the plain list image; an empty database leaves
     * the list empty.
     */
    private void refreshMemberViews()
    {
        mBindWatchs.clear();
        final WatchList watchList = SqliteHelper.getInstance(getApplicationContext()).getWatchByUid();
        if (watchList.getWatchs() == null || watchList.getWatchs().isEmpty()) {
            //nothing to do
        } else {
            for (WatchInfo watchInfo:watchList.getWatchs())
            {
                watchInfo.setNewMessages(SqliteHelper.getInstance(getApplicationContext()).getNewMessagesCount(
                        watchInfo.getWatchSn()
                ));
                mBindWatchs.add(watchInfo);
            }
        }
        mMemberWatchAdapter.notifyDataSetChanged();
        mMemberListIv.setImageResource(R.drawable.member_list);
    }

    private void addMemberList(boolean syncMessages)
    {
        final WatchList watchList = SqliteHelper.getInstance(getApplicationContext()).getWatchByUid();
        if (watchList.getWatchs() == null || watchList.getWatchs().isEmpty()) {
            //nothing to do
        } else {
            // Rows already shown (hasInsert) are skipped, so calling this again only adds watches
            // that are new since the last call.
            for (int i=0;i<watchList.getWatchs().size();i++)
            {
                watchList.getWatchs().get(i).setNewMessages(SqliteHelper.getInstance(getApplicationContext()).getNewMessagesCount(
                        watchList.getWatchs().get(i).getWatchSn()
                ));
                if (!mMemberWatchAdapter.hasInsert(watchList.getWatchs().get(i))) {
                    mMemberWatchAdapter.add(watchList.getWatchs().get(i),i);
                    // Later rows get longer add animations: the first watch (i=0) takes 500 ms,
                    // the third (i=2) 700 ms, so the list appears to cascade.
                    mMemberListView.getItemAnimator().setAddDuration(i*100 + 500);
                }
            }
            mMemberListIv.setImageResource(R.drawable.member_list);
            // Only the SHOW_MEMEBERS path passes true; a manual toggle shows the list without
            // asking the server for messages.
            if (syncMessages) {
                lunchSyncDatasTask(watchList);
            }
        }
    }

    private void removeMemberList()
    {
        // The watches are copied before any removal so the group face can still be built from the
        // rows that were on screen.
        int length = mBindWatchs.size();
        List<WatchInfo> watchList = new ArrayList<>();
        for (WatchInfo watchInfo:mBindWatchs)
        {
            watchList.add(watchInfo);
        }
        for (int i=0;i<length;i++)
        {
            mMemberWatchAdapter.remove(0);
            // Always removes the current first row; with four rows the remove durations run 300,
            // 400, 500 and 600 ms.
            mMemberListView.getItemAnimator().setRemoveDuration(i*100 + 300);
        }

        //Create group face ,begin
        if (length > 0) {
            // When rows were hidden, the toggle button shows a combined face of their head icons,
            // cut round and laid on the member_edit background.
            Bitmap bitmaps[] = mMemberWatchAdapter.getWatchBitmaps(watchList);
            if (bitmaps != null && bitmaps.length > 0)
            {
                mMemberListIv.setImageBitmap(bitmapCompound(GroupFaceUtil.createGroupFace(
                        1, MainActivity.this, bitmaps
                ), R.drawable.member_edit));
            }
        }
        //end
    }

    private boolean isMemberViewShow()
    {
        // The list counts as shown whenever mBindWatchs has entries, so the member_list button
        // acts as a show/hide toggle based on that list.
        return !(mBindWatchs.size() == 0);
    }

    private void initDatas() {
        // While DataEncryption is generating or submitting a key, loading waits behind a dialog;
        // OnEncryptionDone dismisses it and calls initDatas again.
        if(DataEncryption.getInstance(getApplicationContext()).getGenKeyStatus() != DataEncryption.GEN_KEY_GENERATING
                && DataEncryption.getInstance(getApplicationContext()).getGenKeyStatus() != DataEncryption.GEN_KEY_SUBMITING )
        {
            mWatchAddress = getResources().getString(R.string.popup_window_navigation_address_default);
            getBindWatchs();
            taskManager = new AlarmTaskManager(getApplicationContext());
            mContactsManager = new ContactsManager(this);
        } else {
            showEncryptDialog(R.string.app_encryting);
        }
    }

    private void refreshDatas(boolean updateMemberList)
    {
        // Keeps the previous concern so the reload below can be compared with it and one of three
        // cases chosen: the concern disappeared, the same watch is still concerned, or another
        // watch took over.
        WatchInfo preConcernWatchInfo = mConcernWatchInfo;
        if (preConcernWatchInfo != null) {
            preConcernWatchInfo.setWatchSn(mConcernWatchInfo == null ?
                    "":mConcernWatchInfo.getWatchSn());
        }
        mConcernWatchInfo = SqliteHelper.getInstance(getApplicationContext()).getConcernedWatchByUid();
        // All watches were unbound: the profile, badges, labels and marker are cleared and the
        // phone's own location is shown instead.
        if (preConcernWatchInfo != null && mConcernWatchInfo == null){
            Toast.makeText(getApplicationContext(),R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
            mBabyInfo = null;
            mDrawer.updateBadge(combineString("0", getString(R.string.drawer_bind_watches_unit)), 0);
            mDrawer.updateBadge(combineString("0", getString(R.string.drawer_relatives_unit)), 2);
            mWatchRelativeName.setText(getResources().getString(R.string.drawer_user_name_default));
            mWatchName.setText(getResources().getString(R.string.drawer_user_name_des_default));
            if (mMarker != null) {
                mMarker.remove();
                mMarker.destroy();
            }
            mWatchMarker = null;
            mMarker = null;
            if (updateMemberList) {
                refreshMemberViews();
            }
            startLocation();
        } else if (preConcernWatchInfo != null && preConcernWatchInfo.getWatchSn().equals(mConcernWatchInfo.getWatchSn())) {
            updateMarker();
            mDrawer.updateBadge(combineString(SqliteHelper.getInstance(getApplicationContext()).getBindWatchNumber()+"", getString(R.string.drawer_bind_watches_unit)), 0);
            mDrawer.updateBadge(combineString(mConcernWatchInfo.getBindNumber()+"", getString(R.string.drawer_relatives_unit)), 2);
            if (updateMemberList) {
                refreshMemberViews();
            }
        } else if ((preConcernWatchInfo != null && !StringUtils.isEmpty(preConcernWatchInfo.getWatchSn())
                || (preConcernWatchInfo == null && mConcernWatchInfo != null))){
            // Nothing was concerned before, so the map is cleared of old drawings and the
            // my-location layer is turned off to keep the view on the new watch; the profile fetch
            // then redraws the marker.
            if (preConcernWatchInfo == null && mAmap != null) {
                mAmap.clear();
                mAmap.setMyLocationEnabled(false);
                if (mMarker != null) {
                    mMarker.destroy();
                    mMarker = null;
                }
                if (mWatchMarker != null) {
                    mWatchMarker = null;
                }
            }
            getWatchBasicInfo();
            mWatchRelativeName.setText(mConcernWatchInfo.getRelative());
            mWatchName.setText("\"" + mConcernWatchInfo.getWatchName() + "\"" +
                    mConcernWatchInfo.getRelative());
            mDrawer.updateBadge(combineString(SqliteHelper.getInstance(getApplicationContext()).getBindWatchNumber()+"", getString(R.string.drawer_bind_watches_unit)), 0);
            mDrawer.updateBadge(combineString(mConcernWatchInfo.getBindNumber()+"", getString(R.string.drawer_relatives_unit)), 2);
            if (updateMemberList) {
                refreshMemberViews();
            }
        }
    }

    private void setupMap()
    {
        // Makes the activity the map's location source, so the map calls activate and deactivate,
        // and registers the marker, info-window and touch callbacks used throughout.
        mAmap.setLocationSource(this);
        mAmap.getUiSettings().setMyLocationButtonEnabled(false);
        mAmap.getUiSettings().setCompassEnabled(false);
        mAmap.getUiSettings().setZoomControlsEnabled(false);
        mAmap.setOnMapTouchListener(this);
        mAmap.setMyLocationEnabled(true);
        mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        mAmap.setMyLocationStyle(getMyLocationStyle());

        mAmap.setOnMarkerClickListener(this);
        mAmap.setInfoWindowAdapter(this);
        mAmap.setOnInfoWindowClickListener(this);

        mGeocoderSearch = new GeocodeSearch(this);
        mGeocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Uses the ic_location image as the my-location icon with a one-pixel accuracy ring;
     * startLocation applies it again each time.
     */
    private MyLocationStyle getMyLocationStyle()
    {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location);
        myLocationStyle.myLocationIcon(bitmapDescriptor);
        myLocationStyle.strokeWidth(1);
        myLocationStyle.strokeColor(getResources().getColor(R.color.mapview_location_arrow_color));
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.mapview_location_arrow_stroke_color));
        return myLocationStyle;
    }

    private void lunchSyncDatasTask(WatchList watchList)
    {
        Message message = new Message();
        message.what = SYNC_SERVER_DATAS;
        message.obj = watchList;
        // Waits 3000 ms before syncing; the watches to sync travel in message.obj.
        mHandler.sendMessageDelayed(message, 3*1000);
    }

    private void syncDatasFromServer(WatchList watchList)
    {
        if (watchList != null) {
            // One server request per watch; each updates that watch's unread count on its own when
            // it returns.
            for (WatchInfo watchInfo:watchList.getWatchs())
            {
                loadLatestDatasFromServer(watchInfo);
            }
        }
    }

    private void loadLatestDatasFromServer(final WatchInfo watchInfo)
    {
        AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplicationContext()
        );

        // Requests messages newer than the latest stored id for this watch, so only messages not
        // yet in SQLite are downloaded.
        serverManager.syncDatasFromServer(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                List<ChatMessage> chatMessages = (List<ChatMessage>)datas;
                if (chatMessages != null) {
                    for (ChatMessage chatMessage:chatMessages)
                    {
                        // Guardian audio is skipped, and ids already stored are skipped too, so
                        // running the sync twice inserts nothing twice; every inserted message is
                        // marked new.
                        if (chatMessage.getMsgType() != ChatMessage.GUARDIAN_AUDIO &&
                                !SqliteHelper.getInstance(getApplicationContext()).hasMessage(
                                        chatMessage.getId()
                        )) {
                            chatMessage.setIsNew(1);
                            SqliteHelper.getInstance(getApplicationContext()).insertMessageDirect(chatMessage);
                        }
                    }
                    // New messages may include an alert, which opens AlertActivity; the phone
                    // vibrates only when this watch has unread messages after the insert.
                    checkAlertMessage();
                    final int newCounts = checkNewMessages(watchInfo.getWatchSn());
                    if (newCounts > 0)
                        AppUtils.playVibrate(getApplicationContext());
                }
            }

            @Override
            public void PostDataError(Object result) {

            }
        },watchInfo.getWatchSn(), SqliteHelper.getInstance(
                getApplicationContext()
        ).getLatestMessageId(watchInfo.getWatchSn()));
    }

    @Override
    public void onClick(View v) {
        // One handler for every clickable view, chosen by id; most branches start a detail screen
        // and pass whatever watch data is currently known.
        if (v.getId() == R.id.action_bar_user_header || v.getId() == R.id.action_bar_user_area) {
            if (mDrawer != null && !mDrawer.isDrawerOpen())
            {
                mDrawer.openDrawer();
            }
        } else if (v.getId() == R.id.action_bar_watch) {
            Intent intent = new Intent(this,BabySpaceActivity.class);
            Bundle bundle = new Bundle();
            if (mWatchUpdateValues != null)
                bundle.putSerializable(AppUtils.WATCH_STATUS_KEY, mWatchUpdateValues.getWatchStatesInfo());
            if (mBabyInfo != null)
                bundle.putSerializable(AppUtils.BABY_INFO_KEY, mBabyInfo);
            if (mWatchUpdateValues != null)
                bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchUpdateValues.getCoordinateInfo());
            if (mConcernWatchInfo != null)
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.getId() == R.id.location) {
            if (mMarker != null && mMarker.isInfoWindowShown()) {
                mMarker.hideInfoWindow();
            }
            mLoadPb.setVisibility(View.VISIBLE);
            startLocation();
        } else if (v.getId() == R.id.refresh) {
            requestNewLocation();
        } else if (v.getId() == R.id.drawer_user_headericon)
        {
            //update user header.
            showHeadPortraitEditDialog();
        } else if (v.getId() == R.id.drawer_exit_login) {
            // Signs out on the server, opens the login screen in mode 2 with CLEAR_TOP, then
            // closes every activity tracked by ActivityManager.
            AppServerManager.getInstance((AppApplication) getApplication()).loginOut();
            Intent intent = new Intent(this, UserLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(UserLoginActivity.START_MODE, 2);
            startActivity(intent);
            ActivityManager.getInstance().finishAllActivity();
            MobclickAgent.onProfileSignOff();
        } else if (v.getId() == R.id.bottom_action_step) {
            Intent intent = new Intent(this,BabySportActivity.class);
            Bundle bundle = new Bundle();
            if (mBabyInfo != null)
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.getId() == R.id.bottom_action_telephone) {
            callWatch();
        } else if (v.getId() == R.id.bottom_action_voice) {
            Intent intent = new Intent(this,RichMessageActivity.class);
            Bundle bundle = new Bundle();
            if (mBabyInfo != null)
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.getId() == R.id.bottom_action_listen) {
            showListenDialog();
        } else if (v.getId() == R.id.history_route) {
            Intent intent = new Intent(this,HistoryRouteActivity.class);
            Bundle bundle = new Bundle();
            if (mBabyInfo != null)
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
            if (mWatchUpdateValues != null)
                bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchUpdateValues.getCoordinateInfo());
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.getId() == R.id.user_info_set_layout) {
            mDrawer.closeDrawer();
            Intent intent = new Intent(this,UserInfoEditActivity.class);
            Bundle bundle = new Bundle();
            if (mBabyInfo != null)
                bundle.putSerializable(AppUtils.BABY_INFO_KEY, mBabyInfo);
            if (mConcernWatchInfo != null)
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.getId() == R.id.member_list) {
            // Toggles the member list: shown rows are animated out and replaced by a group face,
            // otherwise rows are animated in without a server sync.
            if (isMemberViewShow())
            {
                removeMemberList();
            } else {
                addMemberList(false);
            }
        } else if (v.getId() == R.id.weilan) {
            Intent intent = new Intent(this,SecurityZonesActivity.class);
            Bundle bundle = new Bundle();
            if (mBabyInfo != null)
                bundle.putSerializable(AppUtils.BABY_INFO_KEY, mBabyInfo);
            if (mWatchUpdateValues != null)
                bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchUpdateValues.getCoordinateInfo());
            if (mConcernWatchInfo != null)
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // Called by the map when the my-location layer is enabled; it only builds a single-shot
        // high-accuracy client and does not start it, which startLocation does.
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationOption.setOnceLocation(true);
            mlocationClient.setLocationOption(mLocationOption);
        }
    }

    @Override
    public void deactivate() {
        // Clears the listener and destroys the client; startLocation and activate both build a
        // fresh client when it is null.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }


    @Override
    public void onLocationChanged(AMapLocation location) {
        // Phone location results are ignored unless the map is still listening; the loading
        // spinner hides on the first result either way.
        if (mListener != null && location != null) {
            mLoadPb.setVisibility(View.INVISIBLE);
            if (mWatchMarker != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mWatchMarker.getPosition());
                builder.include(new LatLng(location.getLatitude(),location.getLongitude()));
                // With the watch drawn, the camera fits both the watch and the phone with 300 px
                // padding over 1000 ms; after it lands, the phone fix is handed to the map and the
                // navigation popup is toggled.
                mAmap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),300), 1000, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {

                        // Checked again because deactivate can run while the camera animates and
                        // clear mListener.
                        if (mListener != null )
                            mListener.onLocationChanged(location);

                        openPopupWindow();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                // With no watch drawn, the camera centres on the phone at zoom 17 over one second.
                mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
                        location.getLatitude(),location.getLongitude()),17.0f,0,0)),1000, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (mListener != null)
                            mListener.onLocationChanged(location);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Any touch on the map closes an open navigation popup (openPopupWindow toggles it) and
        // hides the watch's info window.
        if (mNavPopupWindow != null && mPopupWindowShown) {
            openPopupWindow();
        }
        if (mMarker != null) {
            mMarker.hideInfoWindow();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Only result code 0 with a formatted address is used; the unit suffix is appended, and
        // every other outcome falls back to the default address text.
        if (rCode == 0) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress() +
                        getResources().getString(R.string.popup_window_navigation_address_unit);
                mWatchAddress = addressName;
                mPopupWindowWatchAddress.setText(addressName);
            } else {
                mWatchAddress = getResources().getString(R.string.popup_window_navigation_address_default);
                mPopupWindowWatchAddress.setText(R.string.popup_window_navigation_address_default);
            }
        } else {
            mWatchAddress = getResources().getString(R.string.popup_window_navigation_address_default);
            mPopupWindowWatchAddress.setText(R.string.popup_window_navigation_address_default);
        }
        // The info window may not have been inflated yet, so its address is updated only when the
        // view exists.
        if (mInforWindowAddressTv != null)
            mInforWindowAddressTv.setText(mWatchAddress);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returns null because getInfoWindow supplies the whole window, frame included.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated every time the map asks, and the info-window fields are pointed
        // at it, so later updates from pushes and geocoding go to the most recently shown window.
        View infoWindow = getLayoutInflater().inflate(R.layout.map_marker_infowindow, null);
        mInforWindowHeadiconView = infoWindow.findViewById(R.id.inforwindow_headicon);
        mInforWindowSignalTv = infoWindow.findViewById(R.id.inforwindow_signal_tv);
        mInforWindowSignalIcon = infoWindow.findViewById(R.id.inforwindow_signal_icon);
        mInforWindowPowerTv = infoWindow.findViewById(R.id.inforwindow_power_tv);
        mInforWindowPowerIcon = infoWindow.findViewById(R.id.inforwindow_power_icon);
        mInforWindowTimeTv = infoWindow.findViewById(R.id.inforwindow_update_time_tv);
        mInforWindowAddressTv = infoWindow.findViewById(R.id.inforwindow_update_address);
        renderMarkers(marker);
        return infoWindow;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only the watch marker bounces; returning false lets the map go on with its default click
        // handling.
        if (marker.equals(mMarker) && mAmap != null)
        {
            jumpPoint(marker);
        }
        return false;
    }

    @Override
    public void OnEncryptionDone() {
        // Loading resumes only if this screen had actually deferred it behind the encryption
        // dialog.
        if (mEncryptingDialog != null && mEncryptingDialog.isShowing())
        {
            mEncryptingDialog.dismiss();
            initDatas();
        }
    }

    /**
     * Variant that passes a view holder; member rows here use the View variant below.
     */
    @Override
    public void OnChatViewClick(int viewType, Object object, Object viewHolder) {

    }

    @Override
    public void OnChatViewClick(int viewType, Object object, View v) {
        WatchInfo watchInfo = (WatchInfo)object;
        Log.i("Kids_Watch_App","OnChatViewClick: "+watchInfo.toString());
        // Clicking the watch already concerned does nothing; another watch becomes the concern and
        // its data is reloaded 300 ms later through REFRESH_WATCH_INFO.
        if (watchInfo.getIsConcern() == 0) {
            changeWatch(watchInfo);
            mLoadPb.setVisibility(View.VISIBLE);
            mMemberWatchAdapter.notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(REFRESH_WATCH_INFO,300);
        }
    }

    private void changeWatch(WatchInfo info)
    {
        // Guards against being called for the watch already concerned.
        if (info.getIsConcern() != 0)
            return;
        for (WatchInfo watchInfo:mBindWatchs)
        {
            if (watchInfo.getIsConcern() == 1) {
                watchInfo.setIsConcern(0);
            }
        }
        // Only the new concern is written to SQLite; in memory every row loses the flag first, so
        // exactly one row carries it afterwards.
        SqliteHelper.getInstance(getApplicationContext()).updateWatchConcernStatu(
                info.getWatchSn(),
                1
        );
        for (WatchInfo watchInfo:mBindWatchs)
        {
            if (watchInfo.getWatchSn().equals(info.getWatchSn())) {
                watchInfo.setIsConcern(1);
            }
        }
    }

    private void startLocation()
    {
        // Turns the my-location layer back on, because refreshDatas may have turned it off, then
        // builds the location client if deactivate or nothing else has built one yet.
        mAmap.setMyLocationEnabled(true);
        mAmap.setMyLocationStyle(getMyLocationStyle());

        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);

            mLocationOption.setOnceLocation(true);
        }
        // 启动定位
        mlocationClient.startLocation();
    }

    /**

     * @param flag true:show false:hide
     */
    public void showRefreshProcessBar(boolean flag)
    {
        // true starts the refresh animation and marks a request in progress; false stops it and
        // rewinds to frame 0 so the button looks idle again.
        if (flag) {
            mIsLocationRefresh = flag;
            mRefreshAnimationDrawable.start();
        } else if (mRefreshAnimationDrawable != null) {
            mIsLocationRefresh = flag;
            mRefreshAnimationDrawable.stop();
            mRefreshAnimationDrawable.selectDrawable(0);
        }
    }

    private void callWatch()
    {
        if (mConcernWatchInfo == null) {
            Toast.makeText(getApplicationContext(),R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.checkPhoneNum(mConcernWatchInfo.getWatchTelephone())) {
            showWatchTelephoneSettingDialog();
        } else {
            // ACTION_CALL dials straight away rather than opening the dialer, using the number
            // stored for the concerned watch.
            Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mConcernWatchInfo.getWatchTelephone()));

            startActivity(intent);
        }
    }

    private void renderMarkers(Marker marker)
    {
        // Picks the boy icon by default and the girl icon for any sex other than SEX_BOY; a stored
        // head-icon URL replaces both, then the state fields of the window are filled.
        int headiconResid = R.drawable.icon_baby_boy;
        if (mBabyInfo != null)
        {
            if (mBabyInfo.getSex() == BabyInfo.SEX_BOY)
                headiconResid = R.drawable.icon_baby_boy;
            else
                headiconResid = R.drawable.icon_baby_girl;
            if (!StringUtils.isEmpty(mBabyInfo.getHeadIcon()))
            {
                ImageCacheLoader.getInstance(this).setImageFadeIn(false);
                ImageCacheLoader.getInstance(this).loadImage(mBabyInfo.getHeadIcon()
                        ,mInforWindowHeadiconView,300,300);
            } else
                mInforWindowHeadiconView.setImageResource(headiconResid);
        } else {
            mInforWindowHeadiconView.setImageResource(headiconResid);
        }
        updateInfoWindowInfos();
    }

    /**
     * Returns the SHA-1 of the first signing certificate as uppercase hex pairs joined by colons,
     * or null when the package or digest is unavailable.
     */
    public static String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF turns a negative byte into 0–255 before hex conversion; single
                // digits get a leading zero, so byte 0x0A becomes "0A".
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the trailing colon: a 20-byte digest gives 40 hex characters plus 19 colons,
            // 59 in all.
            return result.substring(0, result.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    private void updateInfoWindowInfos()
    {
        if (mWatchUpdateValues != null) {
            updatePowerView(mWatchUpdateValues.getWatchStatesInfo().getPower());
            updateSignalView(mWatchUpdateValues.getWatchStatesInfo().getRssi());

            // GPS is the default label; only the GSM and WIFI types change it.
            int locationType =  R.string.infor_window_location_gps;
            if (mWatchUpdateValues.getCoordinateInfo().getType() ==
                    CoordinateInfo.LOCATION_GSM) {
                locationType = R.string.infor_window_location_gsm;
            } else if (mWatchUpdateValues.getCoordinateInfo().getType() ==
                    CoordinateInfo.LOCATION_WIFI) {
                locationType = R.string.infor_window_location_wifi;
            }
            // The coordinate's update time is preferred; the device-state time is used only when
            // the coordinate has none.
            String updateTime = null;
            if (mWatchUpdateValues.getCoordinateInfo().getUpdateTime() != null) {
                updateTime = mWatchUpdateValues.getCoordinateInfo().getUpdateTime();
            } else if(mWatchUpdateValues.getWatchStatesInfo().getUpdateTime() != null) {
                updateTime = mWatchUpdateValues.getWatchStatesInfo().getUpdateTime();
            }
            // The window views are null until getInfoWindow has inflated one, so the text is set
            // only once it exists.
            if (updateTime != null && mInforWindowTimeTv != null) {
                mInforWindowTimeTv.setText(TimeUtils.convertTimeFormat(
                        updateTime ) + "  " + getResources().getString(locationType)
                );
            }
            if (mInforWindowAddressTv != null) {
                mInforWindowAddressTv.setText(mWatchAddress);
            }
        }
    }

    private void updatePowerView(int power)
    {
        int resId = 0;
        // Levels map to four images: 0 → dian1, 1–33 → dian2, 34–66 → dian3, above 66 → dian4; for
        // example 50 shows dian3, and a negative value falls into dian2.
        if (power == 0)
        {//no power
            resId = R.drawable.icon_baby_dian1;
        } else if (power <= 33) {//minor power

            resId = R.drawable.icon_baby_dian2;
        } else if (power <= 66) {//half power

            resId = R.drawable.icon_baby_dian3;
        } else {//large power
            resId = R.drawable.icon_baby_dian4;
        }
        // Power text and icon are set only once an info window has been inflated.
        if (mInforWindowPowerTv != null) {
            mInforWindowPowerTv.setText(
                    mWatchUpdateValues.getWatchStatesInfo().getPower() +
                            getResources().getString(R.string.infor_window_power_tip)
            );
            mInforWindowPowerIcon.setImageResource(resId);
        }
    }

    private void updateSignalView(int rssi)
    {
        int resId = 0;
        int strId = 0;
        // Five bands: 0, 1–25, 26–50, 51–75 and above 75, each with its own icon and text; for
        // example rssi 60 gives xinhao4 with tip4.
        if (rssi == 0)
        {//no signal
            resId = R.drawable.icon_baby_xinhao1;
            strId = R.string.infor_window_signal_tip1;
        } else if (rssi <= 25) {//minor signal

            resId = R.drawable.icon_baby_xinhao2;
            strId = R.string.infor_window_signal_tip2;
        } else if (rssi <= 50) {//half signal

            resId = R.drawable.icon_baby_xinhao3;
            strId = R.string.infor_window_signal_tip3;
        } else if (rssi <= 75) {//quarter signal

            resId = R.drawable.icon_baby_xinhao4;
            strId = R.string.infor_window_signal_tip4;
        } else {//full signal

            resId = R.drawable.icon_baby_xinhao5;
            strId = R.string.infor_window_signal_tip5;
        }
        if (mInforWindowSignalTv != null) {
            mInforWindowSignalTv.setText(strId);
            mInforWindowSignalIcon.setImageResource(resId);
        }
    }

    private void getBindWatchs()
    {
        final SqliteHelper dbHelper = SqliteHelper.getInstance(getApplicationContext());
        // A network type of 0 skips the server and loads from SQLite only.
        if (AppUtils.getNetworkType(getApplicationContext()) != 0) {
            AppServerManager serverManager = AppServerManager.getInstance(
                    (AppApplication)getApplicationContext()
            );
            serverManager.getBindWatch(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    WatchList watchList = (WatchList)datas;
                    // An empty server list keeps whatever SQLite still marks as concerned; only
                    // when nothing is concerned is the phone's own location shown.
                    if (watchList != null && watchList.getWatchs().isEmpty()) {
                        mConcernWatchInfo = dbHelper.getConcernedWatchByUid();
                        if (mConcernWatchInfo == null)
                        {
                            Toast.makeText(getApplicationContext(),R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
                            startLocation();
                        } else {
                            getWatchBasicInfo();
                        }
                    } else if (watchList != null) {
                        WatchList dbWatchList = SqliteHelper.getInstance(getApplicationContext()).getWatchByUid();
                        // Watches stored locally but missing from the server list are deleted,
                        // then every server watch is inserted, so SQLite ends up with exactly the
                        // server's set.
                        if (dbWatchList != null) {
                            for (WatchInfo dbWatchInfo:dbWatchList.getWatchs())
                            {
                                boolean exist = false;
                                for (WatchInfo netWatchInfo:watchList.getWatchs())
                                {
                                    if (dbWatchInfo.getWatchSn().equals(netWatchInfo.getWatchSn()))
                                        exist = true;
                                }
                                if (!exist) {
                                    SqliteHelper.getInstance(getApplicationContext()).deleteWatch(dbWatchInfo.getWatchSn());
                                }
                            }
                        }

                        for (WatchInfo info:watchList.getWatchs())
                            dbHelper.insertWatch(info);

                        // The concern comes from SQLite first; when none is marked, the watch at
                        // the "concern_watch" config position is marked and used.
                        mConcernWatchInfo = dbHelper.getConcernedWatchByUid();
                        if (mConcernWatchInfo == null)
                        {
                            if (watchList.getWatchs() == null || watchList.getWatchs().isEmpty())
                            {
                                startLocation();
                                return;
                            }
                            int concernPosition = AppConfig.getInstance(MainActivity.this).getConfigInt("concern_watch");
                            dbHelper.updateWatchConcernStatu(
                                    watchList.getWatchs().get(concernPosition).getWatchSn(),
                                    1
                            );
                            mConcernWatchInfo = watchList.getWatchs().get(concernPosition);
                        }

                        mWatchRelativeName.setText(mConcernWatchInfo.getRelative());
                        mWatchName.setText("\"" + mConcernWatchInfo.getWatchName() + "\"" +
                                mConcernWatchInfo.getRelative());
                        mDrawer.updateBadge(combineString(watchList.getWatchs().size()+"", getString(R.string.drawer_bind_watches_unit)), 0);
                        mDrawer.updateBadge(combineString(mConcernWatchInfo.getBindNumber()+"", getString(R.string.drawer_relatives_unit)), 2);
                        // The member list is filled through the Handler, which also schedules the
                        // message sync three seconds later.
                        mHandler.sendEmptyMessage(SHOW_MEMEBERS);
                        getWatchBasicInfo();
                    }
                }

                @Override
                public void PostDataError(Object result) {
                    // On a server error the spinner stops and the cached watches are used, falling
                    // back to the phone's location when nothing is concerned.
                    mLoadPb.setVisibility(View.INVISIBLE);
                    initWatchsNoNetwork(true);
                }
            },serverManager.getUserId());
        } else {
            initWatchsNoNetwork(false);
        }
    }

    private void initWatchsNoNetwork(boolean showMobileLocation)
    {
        // Loads the concern from SQLite. With true (after a server error) the only extra action is
        // starting phone location when nothing is concerned; with false the drawer labels and
        // badges are filled from the cache.
        mConcernWatchInfo = SqliteHelper.getInstance(this).getConcernedWatchByUid();
        if (mConcernWatchInfo == null) {
            mLoadPb.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(),R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
            if (showMobileLocation)
                startLocation();
        } else if (!showMobileLocation) {
            mWatchRelativeName.setText(mConcernWatchInfo.getRelative());
            mWatchName.setText("\"" + mConcernWatchInfo.getWatchName() + "\"" +
                    mConcernWatchInfo.getRelative());
            mDrawer.updateBadge(combineString(SqliteHelper.getInstance(getApplicationContext()).getBindWatchNumber()+"", getString(R.string.drawer_bind_watches_unit)), 0);
            mDrawer.updateBadge(combineString(mConcernWatchInfo.getBindNumber()+"", getString(R.string.drawer_relatives_unit)), 2);
        }
    }

    private void updateWatchState()
    {
        AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplicationContext()
        );
        // Asks the server for the current state and coordinate; nothing is requested when no watch
        // is concerned.
        if (mConcernWatchInfo != null) {
            serverManager.updateWatchState(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    mLoadPb.setVisibility(View.INVISIBLE);
                    WatchUpdateValues values = (WatchUpdateValues)datas;
                    if (values != null) {
                        mWatchUpdateValues = values;
                        if (mIsLocationRefresh){
                            if (mRequestTimer != null) {
                                mRequestTimer.stop();
                                mRequestTimer = null;
                            }
                            showRefreshProcessBar(mIsLocationRefresh ? false : true);
                        }

                        updateWatchLocationOnMap(values.getCoordinateInfo());

                        if (mConcernWatchInfo == null) {
                            mConcernWatchInfo = SqliteHelper.getInstance(getApplicationContext()).
                                    getConcernedWatchByUid();
                            if (mConcernWatchInfo == null)
                                return;
                        }

                        // Server values carry no serial, so the concerned watch's serial is
                        // stamped on them before they are stored.
                        mWatchUpdateValues.getWatchStatesInfo().setSn(mConcernWatchInfo.getWatchSn());
                        mWatchUpdateValues.getCoordinateInfo().setSn(mConcernWatchInfo.getWatchSn());

                        SqliteHelper.getInstance(getApplicationContext()).insertWatchStatesInfo(
                                mWatchUpdateValues.getWatchStatesInfo()
                        );

                        SqliteHelper.getInstance(getApplicationContext()).insertCoordinateInfo(
                                mWatchUpdateValues.getCoordinateInfo()
                        );

                        // When the on/off flag differs from the stored watch row, the row is
                        // rewritten and the member list rebuilt so the row shows the new status.
                        if (values.getWatchStatesInfo().isOnOff() != mConcernWatchInfo.isOnOff()
                                ) {
                            mConcernWatchInfo.setOnOff(values.getWatchStatesInfo().isOnOff());
                            SqliteHelper.getInstance(getApplicationContext()).insertWatch(mConcernWatchInfo);
                            refreshMemberViews();
                        }
                    }
                }

                @Override
                public void PostDataError(Object result) {
                    if (mIsLocationRefresh){
                        if (mRequestTimer != null) {
                            mRequestTimer.stop();
                            mRequestTimer = null;
                        }
                        showRefreshProcessBar(mIsLocationRefresh ? false : true);
                    }
                    mLoadPb.setVisibility(View.INVISIBLE);
                    // On failure the last cached state and coordinate are shown; when either is
                    // missing a toast is shown and the map falls back to the phone's location.
                    WatchStatesInfo statesInfo = SqliteHelper.getInstance(getApplicationContext()).
                            getWatchStatesBySn(mConcernWatchInfo.getWatchSn());
                    CoordinateInfo coordinateInfo = SqliteHelper.getInstance(getApplicationContext()).
                            getCoordinateInfoBySn(mConcernWatchInfo.getWatchSn());

                    if (statesInfo != null && coordinateInfo != null) {
                        mWatchUpdateValues = new WatchUpdateValues();
                        mWatchUpdateValues.setCoordinateInfo(coordinateInfo);
                        mWatchUpdateValues.setWatchStatesInfo(statesInfo);
                        updateWatchLocationOnMap(mWatchUpdateValues.getCoordinateInfo());
                    } else {
                        Toast.makeText(getApplicationContext(),R.string.get_device_status_error,Toast.LENGTH_SHORT).show();
                        startLocation();
                    }
                }
            },mConcernWatchInfo.getWatchSn());
        }
    }

    private void updateWatchStateActive()
    {
        AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplicationContext()
        );
        if (mConcernWatchInfo != null) {
            serverManager.updateWatchState(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    WatchUpdateValues values = (WatchUpdateValues)datas;
                    // Used for timer-driven polling: a result is accepted only when its coordinate
                    // time is strictly newer, so 10:00:30 replaces 10:00:00 but an equal time
                    // changes nothing; with no current values everything is ignored.
                    if (values != null && (mWatchUpdateValues != null) && (TimeUtils.getTimeStamp(mWatchUpdateValues.getCoordinateInfo().getUpdateTime())
                            < TimeUtils.getTimeStamp(values.getCoordinateInfo().getUpdateTime()))){
                        if (mIsLocationRefresh){
                            if (mRequestTimer != null) {
                                mRequestTimer.stop();
                                mRequestTimer = null;
                            }
                            showRefreshProcessBar(mIsLocationRefresh ? false : true);
                        }
                        mWatchUpdateValues = values;
                        updateWatchLocationOnMap(values.getCoordinateInfo());
                        updateInfoWindowInfos();

                        if (mConcernWatchInfo == null) {
                            mConcernWatchInfo = SqliteHelper.getInstance(getApplicationContext()).
                                    getConcernedWatchByUid();
                            if (mConcernWatchInfo == null)
                                return;
                        }

                        mWatchUpdateValues.getWatchStatesInfo().setSn(mConcernWatchInfo.getWatchSn());
                        mWatchUpdateValues.getCoordinateInfo().setSn(mConcernWatchInfo.getWatchSn());

                        SqliteHelper.getInstance(getApplicationContext()).insertWatchStatesInfo(
                                mWatchUpdateValues.getWatchStatesInfo()
                        );

                        SqliteHelper.getInstance(getApplicationContext()).insertCoordinateInfo(
                                mWatchUpdateValues.getCoordinateInfo()
                        );
                    }
                }

                @Override
                public void PostDataError(Object result) {

                }
            },mConcernWatchInfo.getWatchSn());
        }
    }

    private void getWatchBasicInfo()
    {
        AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplicationContext()
        );
        // Fetches the watch profile (sex, head icon, names) used by the marker, the labels and the
        // drawer screens.
        if (mConcernWatchInfo != null) {
            serverManager.getWatchBasicInfo(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    BabyInfo babyInfo = (BabyInfo)datas;
                    // A null profile falls back to the cached one and fetches state only if a
                    // cached profile exists.
                    if (babyInfo == null)
                    {
                        mBabyInfo = SqliteHelper.getInstance(getApplicationContext()).getBabyInfoBySn(
                                mConcernWatchInfo.getWatchSn()
                        );
                        if (mBabyInfo != null) {
                            updateWatchState();
                        }
                    } else {
                        mBabyInfo = babyInfo;
                        // Bind count, user id and relative come from the concern and the signed-in
                        // user, so the stored profile carries them along.
                        mBabyInfo.setBindNumbers(mConcernWatchInfo.getBindNumber());
                        mBabyInfo.setUid(serverManager.getUserId());
                        mBabyInfo.setRelative(mConcernWatchInfo.getRelative());
                        boolean insert = SqliteHelper.getInstance(getApplicationContext()).insertBabyInfoReturn(babyInfo);
                        updateMarker();
                        updateWatchState();
                        insertWatchToContacts(babyInfo);
                        taskManager.insertOrUpdateRemindItems(mConcernWatchInfo);
                        // The member list is rebuilt only when the insert reports true; the
                        // contacts entry and the reminder items are refreshed on every successful
                        // fetch.
                        if (insert)
                            refreshMemberViews();
                    }
                }

                @Override
                public void PostDataError(Object result) {
                    mBabyInfo = SqliteHelper.getInstance(getApplicationContext()).getBabyInfoBySn(
                            mConcernWatchInfo.getWatchSn()
                    );
                    if (mBabyInfo != null) {
                        updateMarker();
                    }
                }
            },mConcernWatchInfo.getWatchSn());
        }
    }

    private void updateWatchLocationOnMap(final CoordinateInfo coordinate)
    {
        // Centres on the coordinate at zoom 17 over one second; the marker is moved or built only
        // in onFinish, so a cancelled animation leaves it unchanged.
        mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new LatLng(coordinate.getLatitude(),coordinate.getLongitude()), 17.0f, 0 , 0)), 1000, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                int headiconResid = R.drawable.icon_baby_boy;
                if (mBabyInfo != null)
                {
                    if (mBabyInfo.getSex() == BabyInfo.SEX_BOY)
                        headiconResid = R.drawable.icon_baby_boy;
                    else
                        headiconResid = R.drawable.icon_baby_girl;
                }
                // An existing marker is moved, and the options copy is kept in step because other
                // methods read the position from it.
                if (mWatchMarker != null && mMarker != null) {
                    mMarker.setPosition(new LatLng(coordinate.getLatitude(),coordinate.getLongitude()));
                    mWatchMarker.position(new LatLng(coordinate.getLatitude(),coordinate.getLongitude()));
                } else {
                    mWatchMarker = new MarkerOptions();
                    // Anchored at the bottom centre so the point of the marker_bg shape sits on
                    // the coordinate.
                    mWatchMarker.anchor(0.5f, 1.0f);
                    mWatchMarker.perspective(true);
                    mWatchMarker.draggable(true);
                    mWatchMarker.title("test");
                    mWatchMarker.snippet("test2");
                    mWatchMarker.position(new LatLng(coordinate.getLatitude(),coordinate.getLongitude()));
                    // The marker starts with the default boy or girl image scaled to the map
                    // head-icon size and cut round onto marker_bg; the real head icon replaces it
                    // when it loads.
                    Bitmap map = BitmapFactory.decodeResource(getResources(), headiconResid);
                    map = Bitmap.createScaledBitmap(map, (int)getResources().getDimension(R.dimen.headicon_size_on_map_width),
                            (int)getResources().getDimension(R.dimen.headicon_size_on_map_height), true);
                    mWatchMarker.icon(BitmapDescriptorFactory.fromBitmap(
                            bitmapCompound(map ,R.drawable.marker_bg
                            )));
                    // Moves the info window by the icon's height plus a dimension resource, so it
                    // opens above the marker image rather than over it.
                    mWatchMarker.setInfoWindowOffset(0,mWatchMarker.getIcon().getHeight() + (int)getResources().getDimension(R.dimen.map_info_window_height_offset));

                    mMarker = mAmap.addMarker(mWatchMarker);
                    if (mBabyInfo != null && !StringUtils.isEmpty(mBabyInfo.getHeadIcon()))
                        getBigmapFromCache(mBabyInfo.getHeadIcon());
                }
                // Listeners are registered again after each update, in case mAmap.clear in
                // refreshDatas has run.
                mAmap.setOnMarkerClickListener(MainActivity.this);
                mAmap.setInfoWindowAdapter(MainActivity.this);
                mAmap.setOnInfoWindowClickListener(MainActivity.this);

                showWatchAddress();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void requestNewLocation()
    {
        AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplicationContext()
        );
        // Needs a profile, since its serial addresses the request, and no request already running;
        // the refresh animation starts before the server call.
        if (mBabyInfo != null && mIsLocationRefresh == false) {
            showRefreshProcessBar(mIsLocationRefresh ? false : true);
            serverManager.requestLocation(
                    new AppServerManager.PostDataCallback() {
                        @Override
                        public void PostDataSucc(Object datas) {
                            // The server accepting the request starts a 120-tick timer; its ticks
                            // poll for a newer state and its timeout ends the wait. Any running
                            // timer is stopped and replaced.
                            if (mRequestTimer == null) {
                                mRequestTimer = new ZalvaZoCustomTimer(null,
                                        null, 120, mRequestTimerCallback);
                            } else {
                                mRequestTimer.stop();
                                mRequestTimer = new ZalvaZoCustomTimer(null,
                                        null, 120, mRequestTimerCallback);
                            }
                        }

                        @Override
                        public void PostDataError(Object result) {
                            if (mIsLocationRefresh){
                                showRefreshProcessBar(false);
                            }
                        }
                    },
                    mBabyInfo != null ?
                            mBabyInfo.getSn():""
            );
        }
    }

    private String combineString(String number, String unit)
    {
        // Builds number followed by unit and marks the number's characters larger and bold; for
        // ("3", unit) the spans cover only the first character, and a String is returned.
        SpannableStringBuilder builder = new SpannableStringBuilder(number+unit);
        builder.setSpan(new RelativeSizeSpan(2.25f), 0, number.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD),0,number.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder.toString();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        // Scales the bitmap to a square of twice the radius when its size differs, so radius 40
        // gives an 80×80 bitmap.
        int diameter = radius * 2;
        Bitmap sbmp;
        if(bmp.getWidth() != diameter || bmp.getHeight() != diameter)
            sbmp = Bitmap.createScaledBitmap(bmp, diameter, diameter, false);
        else
            sbmp = bmp;
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth()/2, sbmp.getHeight()/2,
                sbmp.getWidth()/2, paint);
        // After the circle is drawn, SRC_IN keeps source pixels only where the circle is, which
        // cuts the picture to a disc with transparent corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);
        return output;
    }

    /**
     * Lays a round head icon on a copy of the background: for a 100 px wide background the radius
     * is 46, so a 92 px disc is drawn from (4,4), leaving a 4 px rim on the left and right.
     */
    public Bitmap bitmapCompound(Bitmap bitmap,int bgId)
    {
        //create bg bitmap
        Bitmap bg = BitmapFactory.decodeResource(getResources(), bgId).copy(Bitmap.Config.ARGB_8888, true);
        //create head icon bitmap
        bitmap = getCroppedBitmap(bitmap, bg.getWidth()/2 - 4);
        if (!bg.isMutable()) {
            bg = bg.copy(Bitmap.Config.ARGB_8888, true);
        }
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bg);
        canvas.drawBitmap(bitmap, 4, 4, paint);
        // The resulting bitmap is bg itself, now carrying the drawn head icon.
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bg;
    }

    private void openPopupWindow()
    {
        // Acts as a toggle on mPopupWindowShown: opening refreshes address and distance and fades
        // the location button out, closing fades it back in.
        if (!mPopupWindowShown)
        {
            showWatchAddress();
            showWatchDistance();
            mNavPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            mNavPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            mNavPopupWindow.setOutsideTouchable(false);
            // A negative y-offset of the anchor's height places the popup over the location button
            // rather than below it.
            mNavPopupWindow.showAsDropDown(mLocationView,0,-mLocationView.getHeight());
            mPopupWindowShown = true;
            showLoctionView(View.GONE);
        } else {
            mNavPopupWindow.dismiss();
            mPopupWindowShown = false;
            showLoctionView(View.VISIBLE);
        }
    }

    private void showWatchDistance()
    {
        if (mWatchMarker != null) {
            // Straight-line metres between the phone's current my-location point and the watch
            // marker, formatted by AppUtils for display.
            float distance = AMapUtils.calculateLineDistance(new LatLng(
                    mAmap.getMyLocation().getLatitude(), mAmap.getMyLocation().getLongitude()), mWatchMarker.getPosition());
            mPopupWindowDistance.setText(AppUtils.getDisplayDistance(this, distance));
        }
    }

    private void showWatchAddress()
    {
        // Only when the watch is drawn: the server's address description is preferred, otherwise
        // an asynchronous reverse geocode is started and its answer arrives in
        // onRegeocodeSearched.
        if (mWatchMarker != null) {
            if (mWatchUpdateValues != null && mWatchUpdateValues.getCoordinateInfo() != null
                    && !StringUtils.isEmpty(mWatchUpdateValues.getCoordinateInfo().getAddressDes())) {
                mWatchAddress = mWatchUpdateValues.getCoordinateInfo().getAddressDes();
                if (mPopupWindowWatchAddress != null) {
                    mPopupWindowWatchAddress.setText(mWatchUpdateValues.getCoordinateInfo().getAddressDes());
                }
            } else {
                // Searches within 200 m of the marker using AMap coordinates.
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mWatchMarker.getPosition().latitude,
                        mWatchMarker.getPosition().longitude), 200,
                        GeocodeSearch.AMAP);
                mGeocoderSearch.getFromLocationAsyn(query);
            }
        }
    }

    private void showLoctionView(int visibility)
    {
        // Fades over 300 ms; View.GONE is applied only after the fade ends, so the button
        // disappears smoothly.
        if (visibility == View.GONE) {
            mLocationView.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLocationView.setVisibility(View.GONE);
                }
            });
        } else {
            mLocationView.setAlpha(0.0f);
            mLocationView.setVisibility(View.VISIBLE);
            // Clearing the listener keeps a pending hide-on-end from an earlier fade from hiding
            // the button again right after it is shown.
            mLocationView.animate().alpha(1.0f).setDuration(300).setListener(null);
        }

    }

    public void jumpPoint(final Marker marker)
    {
        // Drops the marker from 100 px above its spot back onto it: a Runnable on a main-thread
        // Handler recomputes the position about every 16 ms.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mAmap.getProjection();
        final Point startPoint = proj.toScreenLocation(
                mWatchMarker.getPosition());
        // The start point is worked out on screen and converted back to LatLng, so the jump height
        // is the same at every zoom level.
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Elapsed time over 1000 ms is the input to the bounce curve; at 500 ms the input
                // is 0.5, and frames stop once the curve reaches 1.
                float t = interpolator.getInterpolation((float) elapsed / 1000);
                double lng = t * mWatchMarker.getPosition().longitude + (1 - t) * startLatLng.longitude;
                double lat = t * mWatchMarker.getPosition().latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    private void initDb()
    {
        SqliteHelper.getInstance(getApplicationContext());
    }

    private void initCoreService()
    {
        // Clears every notification the app has posted as the main screen starts.
        NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manger.cancelAll();
        mBeepManager = new LyBeepManager(this);
        CoreServiceManager.getInstance(getApplicationContext());
    }

    private void registerPushBroadcast()
    {
        mPushBroadcastReceive = new PushBroadcastReceive();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvazo.childrenwatch.cmdpush.action");
        // Registered with a permission, so only senders holding MIPUSH_RECEIVE can deliver to this
        // receiver.
        this.registerReceiver(mPushBroadcastReceive, intentFilter, Manifest.permission.MIPUSH_RECEIVE, null);
    }

    public class PushBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each push carries a command type; every branch handles one type and ignores pushes
            // for watches that are not bound or not concerned, as noted per branch.
            if (intent.getAction().equals("com.zalvazo.childrenwatch.cmdpush.action")) {
                PushMessage pushMessage = (PushMessage) intent.getSerializableExtra("push");
                Log.i(TAG,"---- PushBroadcastReceive ---- "+pushMessage);
                if (pushMessage.getCmdType().equals("RTLS")) {

                    // Real-time fixes count only for the concerned watch; the serial is stamped on
                    // both parts and the Handler deduplicates, stores and draws them.
                    if ((mConcernWatchInfo != null) && mConcernWatchInfo.getWatchSn().equals(pushMessage.getSn()))
                    {
                        WatchUpdateValues updateValues = (WatchUpdateValues)pushMessage.getValue();
                        updateValues.getCoordinateInfo().setSn(pushMessage.getSn());
                        updateValues.getWatchStatesInfo().setSn(pushMessage.getSn());
                        Message message = new Message();
                        message.what = REFRESH_WATCH_LOCATION;
                        message.obj = updateValues;
                        mHandler.sendMessage(message);
                    }
                } else if (pushMessage.getCmdType().equals("TALK")) {

                    // Chat from a watch not bound here is dropped.
                    if (!SqliteHelper.getInstance(
                            context).hasWatch(pushMessage.getSn())) {
                        return;
                    }

                    ChatMessage value = (ChatMessage)pushMessage.getValue();

                    // Vibrates and refreshes unread counts only while the app is in front and the
                    // chat screen is not on top, since that screen shows new chat itself.
                    if(Foreground.get().isForeground()) {
                        //不在当前被监护人聊天界面
                        if(!isActivityForeground(getApplicationContext(),"com.zalvazo.childrenwatch.RichMessageActivity")) {
                            mBeepManager.playVibrate();
                            checkNewMessages(mConcernWatchInfo != null ? mConcernWatchInfo.getWatchSn()
                                    : null);
                            refreshMemberViews();
                        }
                    }

                } else if (pushMessage.getCmdType().equals("Listen")) {
                    // A listen result matters only while the listen dialog is open: result 0
                    // dismisses it and calls the watch, anything else dismisses it with a failure
                    // toast.
                    if (mListenDialog != null && mListenDialog.isShowing()) {
                        ServerResultInfo result = (ServerResultInfo)pushMessage.getValue();
                        if (result.getResultCode() == 0) {
                            mListenDialog.dismiss();
                            Toast.makeText(getApplicationContext(),R.string.action_listen_cmd_send_succ,Toast.LENGTH_SHORT).show();
                            callWatch();
                        } else {
                            mListenDialog.dismiss();
                            Toast.makeText(getApplicationContext(),R.string.action_listen_cmd_send_fail,Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (pushMessage.getCmdType().equals("MSG")) {
                    if (!SqliteHelper.getInstance(
                            context).hasWatch(pushMessage.getSn())) {
                        return;
                    }

                    // Fills what the push leaves out: serial, new flag, the current time when none
                    // is given and, when a coordinate is 0, the last known watch coordinate, then
                    // stores it and beeps.
                    ChatMessage chatMessage = (ChatMessage)pushMessage.getValue();
                    chatMessage.setSn(pushMessage.getSn());
                    chatMessage.setIsNew(1);
                    if (chatMessage.getUpdateTime() == null)
                        chatMessage.setUpdateTime(TimeUtils.getCurrentTime());
                    if (chatMessage.getLatitude() == 0.0f && mWatchUpdateValues != null)
                        chatMessage.setLatitude(mWatchUpdateValues.getCoordinateInfo().getLatitude());
                    if (chatMessage.getLongitude() == 0.0f && mWatchUpdateValues != null)
                        chatMessage.setLongitude(mWatchUpdateValues.getCoordinateInfo().getLongitude());
                    SqliteHelper.getInstance(getApplicationContext()).insertMessage(chatMessage);
                    LyRTManager.getInstance(context.getApplicationContext()).playBeepSoundAndVibrate();
                    checkAlertMessage();
                } else if (pushMessage.getCmdType().equals("SOS")) {
                    /** watch SOS command. */
                    if (!SqliteHelper.getInstance(
                            context).hasWatch(pushMessage.getSn())) {
                        return;
                    }

                    // Handled the same way as MSG; checkAlertMessage afterwards can open
                    // AlertActivity for the stored message.
                    ChatMessage chatMessage = (ChatMessage)pushMessage.getValue();
                    chatMessage.setSn(pushMessage.getSn());
                    chatMessage.setIsNew(1);
                    if (chatMessage.getUpdateTime() == null)
                        chatMessage.setUpdateTime(TimeUtils.getCurrentTime());
                    if (chatMessage.getLatitude() == 0.0f && mWatchUpdateValues != null)
                        chatMessage.setLatitude(mWatchUpdateValues.getCoordinateInfo().getLatitude());
                    if (chatMessage.getLongitude() == 0.0f && mWatchUpdateValues != null)
                        chatMessage.setLongitude(mWatchUpdateValues.getCoordinateInfo().getLongitude());
                    SqliteHelper.getInstance(getApplicationContext()).insertMessage(chatMessage);
                    LyRTManager.getInstance(context.getApplicationContext()).playBeepSoundAndVibrate();
                    checkAlertMessage();
                } else if (pushMessage.getCmdType().equals("MQTTCMD")) {
                    if ((mConcernWatchInfo != null) && mConcernWatchInfo.getWatchSn().equals(pushMessage.getSn()))
                    {
                        // Command results apply only to the concerned watch and need a message
                        // naming the command.
                        ServerResultInfo result = (ServerResultInfo)pushMessage.getValue();
                        if (result.getResultMessage() == null)
                            return;

                        if(result.getResultMessage().equals("RTLS")) {
                            // Code -1 for RTLS means the device did not answer: the pending
                            // request is ended and the user is told, but only if a refresh is
                            // still in progress.
                            if (result.getResultCode() == -1 ) {
                                if (mIsLocationRefresh) {
                                    if (mRequestTimer != null) {
                                        mRequestTimer.stop();
                                        mRequestTimer = null;
                                    }
                                    showRefreshProcessBar(mIsLocationRefresh ? false : true);
                                    Toast.makeText(getApplicationContext(), R.string.map_request_device_no_response,Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if(result.getResultMessage().equals("LISTEN")){
                            // When listening fails, the dialer is opened with the watch's number
                            // (ACTION_DIAL, the user must press call), or the number setup dialog
                            // appears if none is valid.
                            if (result.getResultCode() == -1 ) {
                                if (mListenDialog != null && mListenDialog.isShowing()) {
                                    mListenDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), R.string.call_watch_phone,
                                            Toast.LENGTH_LONG).show();

                                    if (mConcernWatchInfo == null) {
                                        Toast.makeText(getApplicationContext(),R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
                                    } else if (!AppUtils.checkPhoneNum(mConcernWatchInfo.getWatchTelephone())) {
                                        showWatchTelephoneSettingDialog();
                                    } else {
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mConcernWatchInfo.getWatchTelephone()));
                                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(callIntent);
                                    }
                                }
                            }
                        }
                    }
                } else if (pushMessage.getCmdType().equals("MsgUpLoad")) {
                    WatchQuery watchQuery = (WatchQuery)pushMessage.getValue();
                    // Only query type 1 is shown: the formatted time, the balance label and the
                    // value in a toast.
                    if (watchQuery.getType() == 1) {
                        Toast.makeText(context, TimeUtils.getBalanceDisplayTime(watchQuery.getTime()) +
                                context.getResources().getString(R.string.watch_balance) +
                                watchQuery.getValue(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void unregisterPushBroadcast() {
        this.unregisterReceiver(mPushBroadcastReceive);
    }

    /**
     * Timer callbacks for a manual location request; the ticks poll for a newer state and the
     * timeout gives up.
     */
    private ZalvaZoCustomTimerCallback mRequestTimerCallback = new ZalvaZoCustomTimerCallback() {
        @Override
        protected void onTimeout(String address) {
            // Posted to the UI thread so the animation and toast changes run there whatever thread
            // the timer calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsLocationRefresh){
                        showRefreshProcessBar(false);
                    }
                    Toast.makeText(getApplicationContext(), R.string.map_request_location_timeout,Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected void onTick(String address, int times) {
            // Every tenth tick triggers one poll through the Handler; with 120 ticks the request
            // is polled up to twelve times before the timeout.
            if (times % 10 == 0) {
                Log.i(TAG,"Active Positioning times: "+times/10);
                mHandler.sendEmptyMessage(UPDATE_WATCH_STATUS);
            }

        }
    };

    private void sendListenCmd()
    {
        AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplication()
        );

        // Needs a concerned watch with a valid phone number; the server call only sends the
        // command, and the outcome arrives later as a Listen or MQTTCMD push.
        if (mConcernWatchInfo == null) {
            Toast.makeText(getApplicationContext(),R.string.no_watch_bind,Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.checkPhoneNum(mConcernWatchInfo.getWatchTelephone())) {
            Toast.makeText(getApplicationContext(),R.string.watch_telephone_number_format_err,Toast.LENGTH_SHORT).show();
        } else {
            PushMessage pushMessage = new PushMessage();
            if (mListenDialog != null) {
                ProgressWheel progressWheel = (ProgressWheel) mListenDialog.
                        getWindow().findViewById(R.id.dialog_load_progressbar);
                progressWheel.setVisibility(View.VISIBLE);
            }
            // Success only means the command was sent; the progress wheel is hidden only on error,
            // and the push handlers close the dialog.
            serverManager.sendPushMessage(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    Toast.makeText(getApplicationContext(),R.string.action_listen_cmd_send_succ,Toast.LENGTH_SHORT).show();
                }

                @Override
                public void PostDataError(Object result) {
                    if (mListenDialog != null) {
                        ProgressWheel progressWheel = (ProgressWheel) mListenDialog.
                                getWindow().findViewById(R.id.dialog_load_progressbar);
                        progressWheel.setVisibility(View.GONE);
                    }
                }
            },AppServerManager.UCLOUD_WATCH_LISTEN_PATH,
                    pushMessage.getWatchListenString(serverManager.getUserId(),
                            mConcernWatchInfo.getWatchSn()),null);
        }
    }

    private boolean isActivityForeground(Context context, String className){
        boolean isForeground = false;
        if(context == null || StringUtils.isEmpty(className)) return isForeground;
        {
            // Reads the most recent task's top activity and compares its class name; a null
            // context or empty class name gives false.
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // get the info from the currently running task
            List<android.app.ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(3);

            String activityClassName = taskInfo.get(0).topActivity.getClassName();
            isForeground = className.equals(activityClassName);
        }
        return isForeground;
    }

    private void checkAlertMessage()
    {
        // Opens AlertActivity for the alert that SQLite returns for the concerned watch, then
        // marks it not new so it is not shown again.
        if (mConcernWatchInfo != null) {
            ChatMessage message = SqliteHelper.getInstance(getApplicationContext()).getAlertCount(
                    mConcernWatchInfo.getWatchSn()
            );
            if (message != null) {
                Intent intent = new Intent(this,AlertActivity.class);
                Bundle bundle = new Bundle();
                if (message != null)
                    bundle.putSerializable(AppUtils.CHAT_MESSAGE_KEY, message);
                if (mBabyInfo != null)
                    bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                intent.putExtras(bundle);
                startActivity(intent);

                message.setIsNew(0);
                SqliteHelper.getInstance(getApplicationContext()).updateMessage(message);
            }
        }
    }

    private void showNewMessageNumbers(boolean show)
    {
        // Shows the unread dot on the watch button only when it is hidden now; false hides it.
        if (show)
        {
            if (mWatchViewNew.getVisibility() == View.INVISIBLE)
                mWatchViewNew.setVisibility(View.VISIBLE);
        } else {
            mWatchViewNew.setVisibility(View.INVISIBLE);
        }
    }

    private int checkNewMessages(String sn)
    {
        int counts = 0;
        // Returns the unread count for the given serial, or 0 when nothing is concerned; the
        // member row is always updated, but the toolbar dot only for the concerned watch.
        if (mConcernWatchInfo != null) {
            int newCounts = SqliteHelper.getInstance(getApplicationContext()).getNewMessagesCount(
                    sn
            );
            updateMemberNewMessages(newCounts, sn);
            if (sn.equals(mConcernWatchInfo.getWatchSn())) {
                if (newCounts > 0) {
                    showNewMessageNumbers(true);
                } else {
                    showNewMessageNumbers(false);
                }
            }
            counts = newCounts;
        }

        return counts;
    }

    private void updateMemberNewMessages(int newCounts, String sn)
    {
        // Only rows that are laid out on screen get the new count; others pick it up the next time
        // the list is rebuilt.
        if (isMemberViewShow()) {
            int position = mMemberWatchAdapter.getItemPositionBySn(sn);
            if (position != -1) {
                WatchMemberAdapter.MemberViewHolder viewHolder = (WatchMemberAdapter.MemberViewHolder)
                        mMemberListView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    viewHolder.updateNewMessages(newCounts);
                }
            }
        }
    }

    //update use's headicon
    private void startCapture()
    {
        // The camera writes to clip_temp.jpg in external storage; request code 2 tells
        // onActivityResult to crop that file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.
                getExternalStorageDirectory(), "clip_temp.jpg")));
        startActivityForResult(intent, 2);
    }

    /**
     * Tries the content picker first and falls back to the gallery pick action; both use request
     * code 1.
     */
    private void startAlbum()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 1);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    private String getFilePathByUri(Uri uri) throws FileNotFoundException {
        String path = null;
        // Reads the DATA column of the first row returned for the content URI, which gives a file
        // path for media-store images.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        return path;
    }

    public String getFilePath(Uri uri) {
        String path = null;
        try {
            String scheme = uri.getScheme();
            // A "file" URI already holds the path; any other scheme goes through the content
            // resolver.
            if (scheme.equals("file")) {
                path = uri.getPath();
            } else {
                path = getFilePathByUri(uri);
            }
        } catch (FileNotFoundException e) {
        }
        return path;
    }

    //start to crop image
    private void startCropImageActivity(String path) {
        ClipImageActivity.startActivity(this, path, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            // Request codes chain together: 1 (album) and 2 (camera) both lead to the cropper, and
            // 3 returns the cropped file, which is shown in both avatars and uploaded.
            switch (requestCode) {
                // 如果是直接从相册获取
                case 1:
                    startCropImageActivity(getFilePath(data.getData()));
                    break;
                // 如果是调用相机拍照时
                case 2:
                    startCropImageActivity(Environment.getExternalStorageDirectory() + "/clip_temp.jpg");
                    break;
                // 取得裁剪后的图片
                case 3:
                    String path = data.getStringExtra("crop_image");
                    Bitmap photo = BitmapFactory.decodeFile(path);
                    mDrawerHeadicon.setImageBitmap(photo);
                    mUserHeader.setImageBitmap(photo);
                    updateHeadPortrait(path);
                    break;
            }
        }
    }

    private void updateHeadPortrait(String file)
    {
        final AppServerManager serverManager = AppServerManager.getInstance(
                (AppApplication)getApplicationContext()
        );

        mLoadPb.setVisibility(View.VISIBLE);
        // Uploads the cropped image and saves the returned URL under "user.headicon", which
        // initDrawer loads on the next start.
        serverManager.updateUserHeadPortrait(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                UserInfo userInfo = (UserInfo)datas;
                AppConfig.getInstance(getApplicationContext()).setConfig("user.headicon", userInfo.getHeadIcon());
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
            }
        },file);
    }

    private void initImageLoader()
    {
        // Configures the global image loader before anything calls
        // ImageLoader.getInstance().loadImage: memory and disk caching, a 50 MB disk cache of at
        // most 100 files and five threads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo) // 解码失败
                .cacheInMemory(true)
                .cacheOnDisc(true).build();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(options)
                .discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
                .writeDebugLogs().threadPoolSize(5)
                .memoryCache(new WeakMemoryCache()).build();
        ImageLoader.getInstance().init(configuration);
    }

    private void initUmeng()
    {
    }

    private void updateMarker()
    {
        // Reloads the profile from SQLite by serial so edits made elsewhere show; if it is gone
        // the profile becomes null and nothing is redrawn.
        if (mBabyInfo != null) {
            mBabyInfo  = SqliteHelper.getInstance(
                    getApplicationContext()).getBabyInfoBySn(mBabyInfo.getSn()
            );

            if (mBabyInfo == null)
                return;

            if (mMarker != null) {
                int headiconResid = R.drawable.icon_baby_boy;

                if (mBabyInfo.getSex() == BabyInfo.SEX_BOY)
                    headiconResid = R.drawable.icon_baby_boy;
                else
                    headiconResid = R.drawable.icon_baby_girl;

                // A stored URL loads the real head icon asynchronously; otherwise the sex-based
                // default image is scaled and composited onto marker_bg.
                if (mBabyInfo != null && !StringUtils.isEmpty(mBabyInfo.getHeadIcon()))
                    getBigmapFromCache(mBabyInfo.getHeadIcon());
                else {
                    Bitmap map = BitmapFactory.decodeResource(getResources(), headiconResid);
                    mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                            bitmapCompound(Bitmap.createScaledBitmap(map, (int)getResources().getDimension(
                                    R.dimen.headicon_size_on_map_width), (int)getResources().getDimension(R.dimen.headicon_size_on_map_height),
                                    true), R.drawable.marker_bg)
                    ));
                }
            }

            if (mWatchRelativeName != null && mBabyInfo.getRelative() != null
                    && mBabyInfo.getUserName() != null) {
                mWatchRelativeName.setText(mBabyInfo.getRelative());
                mWatchName.setText("\"" + mBabyInfo.getUserName() + "\"" +
                        mBabyInfo.getRelative());
            }
        }
    }

    private Bitmap getBigmapFromCache(String iconUrl)
    {
        // Returns the default boy or girl image when the URL is null; with no profile it returns
        // null.
        if (mBabyInfo == null)
            return null;

        int headiconResid = R.drawable.icon_baby_boy;

        if (mBabyInfo.getSex() == BabyInfo.SEX_BOY)
            headiconResid = R.drawable.icon_baby_boy;
        else
            headiconResid = R.drawable.icon_baby_girl;

        Bitmap icon = BitmapFactory.decodeResource(getResources(), headiconResid);
        if (iconUrl == null)
            return icon;

        File iconCacheFile = ImageCacheLoader.getInstance(this).getBitmapFile(iconUrl);

        // No cached file: the image is downloaded and applied to the marker when loading
        // completes, and the default image is returned meanwhile.
        if (iconCacheFile == null) {
            ImageLoader.getInstance().loadImage(iconUrl,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (mMarker == null) return;
                            mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                                    bitmapCompound(Bitmap.createScaledBitmap(loadedImage, (int)getResources().getDimension(
                                            R.dimen.headicon_size_on_map_width), (int)getResources().getDimension(R.dimen.headicon_size_on_map_height),
                                            true), R.drawable.marker_bg)
                            ));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        } else {
            // A cached file is decoded at once and applied to the marker, and the decoded bitmap
            // is returned.
            Bitmap newHeadIcon = getImageFile(iconCacheFile);
            if (mMarker != null) {
                mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        bitmapCompound(Bitmap.createScaledBitmap(newHeadIcon, (int) getResources().getDimension(
                                R.dimen.headicon_size_on_map_width), (int) getResources().getDimension(R.dimen.headicon_size_on_map_height),
                                true), R.drawable.marker_bg)
                ));
            }
            return newHeadIcon;
        }
        return icon;
    }

    private Bitmap getImageFile(File fileName)
    {
        // Decodes the whole file; an I/O error yields null.
        Bitmap image = null;
        try {
            InputStream is = new FileInputStream(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }


    private void insertWatchToContacts(final BabyInfo babyInfo)
    {
        // Contacts work runs on a new thread so the profile callback does not block the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mContactsManager.addSupportIcon(babyInfo);
            }
        }).start();
    }

    private void showHeadPortraitEditDialog()
    {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.head_portrait_edit_dialog_layout, null);
        // Built on each call and anchored to the bottom of the screen; every button dismisses it
        // after acting.
        mHeadPortraitEditDialog = new AlertDialog.Builder(this).create();
        mHeadPortraitEditDialog.show();
        mHeadPortraitEditDialog.getWindow().setContentView(layout);
        mHeadPortraitEditDialog.getWindow().setGravity(Gravity.BOTTOM);
        Button capture = (Button)layout.findViewById(R.id.head_portrait_dialog_capture);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture();
                mHeadPortraitEditDialog.dismiss();
            }
        });
        Button album = (Button)layout.findViewById(R.id.head_portrait_dialog_album);
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlbum();
                mHeadPortraitEditDialog.dismiss();
            }
        });
        Button cancel = (Button)layout.findViewById(R.id.head_portrait_dialog_cancel);
        cancel .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadPortraitEditDialog.dismiss();
            }
        });
    }

    private void showListenDialog()
    {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listen_dialog_layout, null);
        // The title names the concerned watch when there is one; confirm only sends the command,
        // and the dialog stays open until a push or cancel closes it.
        mListenDialog = new AlertDialog.Builder(this,R.style.listener_dialog_background_style).create();
        mListenDialog.show();
        mListenDialog.getWindow().setContentView(layout);
        Button confirm = (Button)layout.findViewById(R.id.dialog_confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show dialog progress bar
                sendListenCmd();
            }
        });
        Button cancel = (Button)layout.findViewById(R.id.dialog_cancle_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListenDialog.dismiss();
            }
        });

        if (mConcernWatchInfo != null)
            ((TextView)layout.findViewById(R.id.dialog_header_title)).setText(
                    getResources().getString(R.string.action_listen_dialog_title)+"\""+
                            mConcernWatchInfo.getWatchName() + "\""
            );
        else
            ((TextView)layout.findViewById(R.id.dialog_header_title)).setText(
                    R.string.action_listen_dialog_title
            );
        ((TextView)layout.findViewById(R.id.dialog_header_subtitle)).setText(
                R.string.action_listen_dialog_subtitle
        );
    }

    private void showWatchTelephoneSettingDialog()
    {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listen_dialog_layout, null);
        // Reuses the listen dialog layout with the "number not set" texts; confirm opens SIM setup
        // only for an admin, otherwise the dialog stays open after the denial toast.
        mWatchTelephoneSettingDialog = new AlertDialog.Builder(this,R.style.listener_dialog_background_style).create();
        mWatchTelephoneSettingDialog.show();
        mWatchTelephoneSettingDialog.getWindow().setContentView(layout);
        Button confirm = (Button)layout.findViewById(R.id.dialog_confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminUser()) {
                    Intent intent = new Intent(MainActivity.this, WatchSimSetActivity.class);
                    Bundle bundle = new Bundle();
                    if (mBabyInfo != null)
                        bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    mWatchTelephoneSettingDialog.dismiss();
                }
            }
        });
        Button cancel = (Button)layout.findViewById(R.id.dialog_cancle_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWatchTelephoneSettingDialog.dismiss();
            }
        });

        if (mConcernWatchInfo != null)
            ((TextView)layout.findViewById(R.id.dialog_header_title)).setText(
                    "\"" + mConcernWatchInfo.getWatchName() + "\"" +
                            getResources().getString(R.string.main_layout_watch_telephone_notset)
            );
        else
            ((TextView)layout.findViewById(R.id.dialog_header_title)).setText(
                    R.string.main_layout_watch_telephone_notset
            );
        ((TextView)layout.findViewById(R.id.dialog_header_subtitle)).setText(
                R.string.main_layout_watch_telephone_notset_tip
        );
        ((TextView)layout.findViewById(R.id.dialog_confirm_button)).setText(
                R.string.main_layout_watch_telephone_set_confirm
        );
    }

    private void showEncryptDialog(int resId)
    {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
                this).inflate(R.layout.loading_dialog_layout, null);
        // Cannot be closed by touching outside; OnEncryptionDone dismisses it and restarts
        // loading.
        mEncryptingDialog = new AlertDialog.Builder(this).create();
        mEncryptingDialog.setCanceledOnTouchOutside(false);
        mEncryptingDialog.show();
        mEncryptingDialog.getWindow().setContentView(layout);
        ((TextView)layout.findViewById(R.id.loading_tv)).setText(resId);

        Window window = mEncryptingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int)getResources().getDimension(R.dimen.loading_dialog_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mEncryptingDialog.getWindow().setAttributes(lp);
    }

    private boolean isAdminUser()
    {
        boolean ret = false;

        if (mConcernWatchInfo != null)
        {
            // Role 1 is admin; other roles get a permission-denied toast, and with no concerned
            // watch the result is false with no toast.
            if (mConcernWatchInfo.getRole() == 1) {
                ret = true;
            } else {
                Toast.makeText(this, R.string.permission_denied,
                        Toast.LENGTH_SHORT).show();
            }
        }

        return ret;
    }
}
