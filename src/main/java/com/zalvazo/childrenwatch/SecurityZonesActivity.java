/*
 * Shows a watch's security zones in a pull-to-refresh list, loading them page by page from the
 * server and letting admin users add, delete and switch zones on or off. mList is shared with
 * SecurityZonesListAdapter: until data arrives it holds one placeholder row that the adapter
 * hides, and the first non-empty page replaces it. mNextPagerUrl drives paging: it starts at the
 * zones path, follows each reply's next-page link, and once it is empty the refresh listener is
 * detached. onStop restores the placeholder state and sets mRefresh so onResume reloads from the
 * first page.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.childrenwatch.adapter.ISwipeViewClick;
import com.zalvazo.childrenwatch.adapter.SecurityZonesListAdapter;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.SecurityZoneInfo;
import com.zalvazo.childrenwatch.net.SecurityZonesList;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class SecurityZonesActivity extends AppCompatActivity implements View.OnClickListener,
        PullToRefreshBase.OnPullEventListener<ListView>, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, ISwipeViewClick{
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private Button mReloadTipButton;
    private FloatingActionButton mElectronicFenceAddButton;
    private SystemBarTintManager mTintManager;
    private ProgressWheel mLoadPb;
    /**
     * Set by onStop and by deleting the last zone; onResume then starts one refresh and clears it.
     */
    private boolean mRefresh = false;

    private PullToRefreshListView mListView;
    private SecurityZonesListAdapter mAdapter;
    private List<SecurityZoneInfo> mList;

    /**
     * Path of the next page to fetch. It is reset to the first-page path on stop or when the list
     * empties, and it becomes empty once the server gives no further page.
     */
    private String mNextPagerUrl = AppServerManager.UCLOUD_WATCH_GET_SECURITY_ZONES_PATH;

    private BabyInfo mWatchInfo;
    private WatchInfo mConcernWatchInfo;
    CoordinateInfo mWatchCoordinateInfo;
    private static final int REFRESH_SECURITY_ZONES = 1;
    private static final int REFRESH_COMPLETE = 2;
    private static final String TAG = SecurityZonesActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_zones_layout);
        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
        mWatchCoordinateInfo = (CoordinateInfo)getIntent().getSerializableExtra(AppUtils.WATCH_COORDINATE_KEY);
        mConcernWatchInfo = (WatchInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        initSystemBar();
        initViews();
        // initDatas must run before initPullRefreshList, which attaches mAdapter to the list and
        // reads its hidden flag; in the reverse order mAdapter would still be null.
        initDatas();
        initPullRefreshList();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // With pages left, the refresh listener is attached and, if a reload is pending, started
        // at once. With none left, the listener is removed and all three labels show the
        // no-more-data text.
        if (!StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener(this);
            if (mRefresh) {
                mListView.setRefreshing();
                mRefresh = false;
            }
        } else {
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));

        }
        // Posted on every resume, and on the first resume after onCreate (where mRefresh is false)
        // this is what starts the initial load. After 500 ms it refreshes only if mNextPagerUrl is
        // still the first-page path, so a list that has already loaded pages is not reloaded.
        mHandler.sendEmptyMessageDelayed(REFRESH_SECURITY_ZONES, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Returns to the placeholder state: the list holds only the hidden row, the adapter flag
        // is set, the paging path is reset and mRefresh is set so the next onResume reloads page
        // one.
        clearSecurityZoneList();
        mAdapter.hideFirstItem(true);
        mAdapter.notifyDataSetChanged();
        mNextPagerUrl = AppServerManager.UCLOUD_WATCH_GET_SECURITY_ZONES_PATH;
        mRefresh = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initSystemBar() {
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.title);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mElectronicFenceAddButton = (FloatingActionButton) findViewById(R.id.electronic_fence_add_button);
        mLoadPb = (ProgressWheel)findViewById(R.id.load_progressbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mToolbarTitle.setText(R.string.electronic_fence_title);

        mToolbarBack.setOnClickListener(this);
        mElectronicFenceAddButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_left_view) {
            finish();
        } else if (v.getId() == R.id.electronic_fence_add_button) {
            // Non-admins get no response from the add button.
            if (isAdminUser()) {
                Intent intent = new Intent(this, SecurityZonesEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(AppUtils.BABY_INFO_KEY, mWatchInfo);
                bundle.putSerializable(AppUtils.WATCH_COORDINATE_KEY, mWatchCoordinateInfo);
                if (mConcernWatchInfo != null) {
                    bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.load_tip) {
            mListView.setRefreshing();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
        // Any pull hides the reload tip; a failed or empty load shows it again while the
        // placeholder is still in place.
        if (mReloadTipButton.getVisibility() != View.GONE) {
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // With no page left, the refresh animation ends at once. Without a BabyInfo there is no
        // serial number to request with, so REFRESH_COMPLETE is posted to end the refresh and show
        // the reload tip.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.onRefreshComplete();
        } else {
            if (mWatchInfo != null) {
                getSecurityZones(mNextPagerUrl);
            } else {
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE,10);
            }
        }
    }

    /**
     * id 0 is the delete action; other ids and non-admin users are ignored.
     */
    @Override
    public void OnSwipeViewClick(int id, Object object) {
        final SecurityZoneInfo info = (SecurityZoneInfo)object;
        if (isAdminUser()) {
            if (id == 0) {
                deleteSecurityZone(info);
            }
        }
    }

    @Override
    public void OnSwipeViewClick(int id, Object object, final Object v) {
        final SecurityZoneInfo info = (SecurityZoneInfo)object;
        if (id == 1) {
            final ToggleButton view = (ToggleButton) v;
            if (isAdminUser()) {
                int onOF = view.getToggleOn()? 1 : 0;
                Log.i(TAG, "OnSwipeViewClick: " + info.toString() +"  " + onOF );

                if (info.getOnOf() != onOF) {
                    info.setOnOf(onOF);
                    updateSecurityZone(info, view);
                }
            } else {
                view.toggleWithNoListener();
            }
        }
    }

    private void initPullRefreshList() {
        mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.setOnPullEventListener(this);
        mListView.setOnItemClickListener(this);
        // Pulls from the top while only the placeholder is present; the first loaded page switches
        // it to pulling from the bottom for further pages.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // List dividers are turned off while the adapter hides its first row.
        if (mAdapter.isFirstItemHide()) {
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }

        mReloadTipButton = (Button) findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);
    }

    private void initDatas() {
        mList = new ArrayList<>();
        clearSecurityZoneList();
        mAdapter = new SecurityZonesListAdapter(this,
                mList, mWatchInfo, mConcernWatchInfo);
        mAdapter.hideFirstItem(true);
        mAdapter.setISwipeViewClick(this);
    }


    /**
     * Created as a field while the activity is built on the UI thread, so its messages run there
     * and may touch the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_SECURITY_ZONES:
                    if (mNextPagerUrl.equals(AppServerManager.UCLOUD_WATCH_GET_SECURITY_ZONES_PATH)) {
                        mListView.setRefreshing();
                    }
                    break;
                case REFRESH_COMPLETE:
                    mListView.onRefreshComplete();
                    // The reload tip is shown only when nothing has been loaded yet.
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches one page for the watch's serial number and the user id. On a non-empty page while
     * the placeholder shows, the placeholder is cleared, the adapter unhides its first row and
     * pulling moves to the bottom; the zones are then appended and mNextPagerUrl advances. For
     * example, a first page of three zones with a next link leaves mList at size 3, and the next
     * pull fetches that link. A page with no next link switches the labels to no-more-data and
     * detaches the refresh listener.
     */
    private void getSecurityZones(final String url) {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
        serverManager.getSecurityZonesInfo(url, new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                SecurityZonesList fenceList = (SecurityZonesList)datas;
                // The refresh animation ends before the reply is examined, for empty and non-empty
                // pages alike.
                mListView.onRefreshComplete();
                if (fenceList.getSecurityZones() != null &&
                        !fenceList.getSecurityZones().isEmpty()) {
                    if (mAdapter.isFirstItemHide()) {
                        mAdapter.hideFirstItem(false);
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

                        mList.clear();
                    }
                    for (SecurityZoneInfo info : fenceList.getSecurityZones()) {
                        mList.add(info);
                    }
                    mNextPagerUrl = fenceList.getNextPager();
                    mAdapter.notifyDataSetChanged();
                    if (StringUtils.isEmpty(mNextPagerUrl)) {
                        mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
                    }
                } else {
                    // An empty page keeps the existing rows and leaves mNextPagerUrl unchanged; a
                    // reload is offered only if the placeholder is still showing.
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void PostDataError(Object result) {
                // A failed request leaves mNextPagerUrl unchanged, so the next pull retries the
                // same page.
                mListView.onRefreshComplete();
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        }, mWatchInfo.getSn(), serverManager.getUserId());
    }

    /**
     * info already holds the new on/off value when this is called. The progress wheel shows until
     * either callback runs. On failure, both the zone's value and the toggle are flipped back, so
     * a failed switch from 0 to 1 ends with info at 0 and the toggle off again.
     */
    private void updateSecurityZone(final SecurityZoneInfo info, final ToggleButton view) {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplicationContext());
        mLoadPb.setVisibility(View.VISIBLE);
        Log.i(TAG, "--> updateSecurityZone <-- " + info.toString());
        serverManager.updateSecurityZonesInfo(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.electronic_fence_update_success,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                info.setOnOf(info.getOnOf() == 1? 0:1);
                view.toggleWithNoListener();
                Toast.makeText(getApplicationContext(), R.string.electronic_fence_update_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }, info);
    }

    private void deleteSecurityZone(final SecurityZoneInfo info) {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
        mLoadPb.setVisibility(View.VISIBLE);
        serverManager.deleteSecurityZonesInfo(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.electronic_fence_delete_success,
                        Toast.LENGTH_SHORT).show();
                // When the last zone goes, the screen returns to its first-page state: the adapter
                // flag is set, paging is reset, pulling is from the top with this activity as
                // refresh listener again, the reload tip is visible, and mRefresh is set for the
                // next onResume.
                mList.remove(info);
                if (mList.isEmpty()) {
                    mAdapter.hideFirstItem(true);
                    mNextPagerUrl = AppServerManager.UCLOUD_WATCH_GET_SECURITY_ZONES_PATH;
                    mRefresh = true;
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    mListView.setOnRefreshListener(SecurityZonesActivity.this);

                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.electronic_fence_delete_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }, mWatchInfo.getSn(), info.getId());
    }

    /**
     * Role 1 on the watch info marks an admin. Without watch info the user is treated as a
     * non-admin, which blocks adding, deleting and toggling zones.
     */
    private boolean isAdminUser() {
        boolean ret = false;
        if (mConcernWatchInfo != null) {
            ret = mConcernWatchInfo.getRole() == 1? true: false;
        }
        return ret;
    }

    /**
     * Used by initDatas and onStop; leaves mList with exactly one entry, the row that the adapter
     * hides.
     */
    private void clearSecurityZoneList() {
        mList.clear();
        // Placeholder row kept hidden while no zones are loaded
        SecurityZoneInfo firstHidenItem = new SecurityZoneInfo();
        firstHidenItem.setName("test");
        firstHidenItem.setRadius(0);
        mList.add(firstHidenItem);
    }
}
