/*
 * Shows a watch's alarms in a pull-to-refresh list, loaded from the server in one request, and
 * lets the user open the editor to add an alarm or delete one by swiping. onCreate reads the baby,
 * watch and coordinate extras, then builds the views, the adapter and the list in that order,
 * because the list is given the adapter. mNextPagerUrl and the hidden placeholder row are shared
 * state: the initial address with a hidden placeholder means nothing is loaded yet, and an empty
 * address means the full list is shown and pulling is switched off. onStop restores the unloaded
 * state so the next onResume reloads, and each load or delete is passed on to AlarmTaskManager.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.childrenwatch.adapter.AlarmListAdapter;
import com.zalvazo.childrenwatch.adapter.ISwipeViewClick;
import com.zalvazo.childrenwatch.net.AlarmDatasList;
import com.zalvazo.childrenwatch.net.AlarmInfo;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.service.AlarmTaskManager;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟列表，可添加和删除闹钟
 */
public class BabyAlarmActivity extends AppCompatActivity implements View.OnClickListener, PullToRefreshBase.OnPullEventListener<ListView>, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, ISwipeViewClick {

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;//ActionBar返回按钮
    private FloatingActionButton mAlarmAddButton;//增加新闹钟按钮
    private SystemBarTintManager mTintManager;
    /**
     * Source of the serial number sent with the load request; when it is null, onRefresh ends the
     * refresh without asking the server.
     */
    private BabyInfo mWatchInfo;
    private WatchInfo mConcernWatchInfo;
    private AlarmListAdapter mAdapter;
    private List<AlarmInfo> mList;
    private PullToRefreshListView mListView;
    CoordinateInfo mWatchCoordinateInfo;
    private Button mReloadTipButton;//加载提示实体
    /**
     * Set when the list has been reset to its unloaded state; onResume consumes it once by
     * starting a refresh and clearing it.
     */
    private boolean mRefresh = false;
    /**
     * Used only as a state marker: it is compared with its initial value and emptied after a load,
     * but the request itself uses AppServerManager.UCLOUD_WATCH_GET_ALARM_PATH.
     */
    private String mNextPagerUrl = "http://watch.example/Ucloudwatch/colockController/getWatchColock";
    private ProgressWheel mLoadPb;
    private static final int REFRESH_ALARMS = 0x01;
    private static final int REFRESH_COMPLETE = 0x02;


    /**
     * Runs on the main thread, so both messages may touch the list views directly.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case REFRESH_ALARMS:
                    // Starts the automatic refresh only while the marker still holds its initial
                    // value, that is, while no load has yet emptied it.
                    if (mNextPagerUrl.equals("http://watch.example/Ucloudwatch/colockController/getWatchColock")) {
                        mListView.setRefreshing();
                    }

                    break;

                case REFRESH_COMPLETE:
                    mListView.onRefreshComplete();
                    // While the placeholder row is still hidden, nothing was loaded, so the reload
                    // button is offered instead of an empty list.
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
     * Receives every loaded or changed alarm list, so that it can be brought into line with what
     * the server returned.
     */
    public AlarmTaskManager taskManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_alarm_layout);
        // getSerializableExtra gives null when the key is missing, and onRefresh checks for that
        // before getAlarms dereferences it.
        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
        mConcernWatchInfo = (WatchInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mWatchCoordinateInfo = (CoordinateInfo) getIntent().getSerializableExtra(AppUtils.WATCH_COORDINATE_KEY);
        // The application context is used so that the manager does not hold on to this activity.
        taskManager = new AlarmTaskManager(this.getApplicationContext());
        initSystemBar();
        initViews();
        // initDatas must run before initPullRefreshList, since that method attaches mAdapter and
        // reads its first-item flag.
        initDatas();
        initPullRefreshList();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // An empty marker means everything is already shown, so pulling is disabled and all three
        // labels show the no-more-data text; otherwise the listener is attached again.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
        }  else {
            mListView.setOnRefreshListener(this);
            if (mRefresh) {
                mListView.setRefreshing();
                mRefresh = false;
            }

        }
        // Delayed by 500 ms so the pull-to-refresh view is laid out before the handler starts the
        // refresh.
        mHandler.sendEmptyMessageDelayed(REFRESH_ALARMS, 500);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resetting on stop makes the list reload on return, for example after
        // BabyAlarmEditActivity has added an alarm.
        resetPullRefresh();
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
        mAlarmAddButton = (FloatingActionButton) findViewById(R.id.electronic_fence_add_button);
        mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mToolbarTitle.setText(R.string.baby_alarm_title);
        mToolbarBack.setOnClickListener(this);
        mAlarmAddButton.setOnClickListener(this);
    }

    /**
     * Puts back the unloaded state: a single hidden placeholder row, the initial marker, the
     * pending-refresh flag, the refreshing labels and pulling from the top.
     */
    private void resetPullRefresh() {
        clearAlarmsList();
        mAdapter.hideFirstItem(true);
        mNextPagerUrl = "http://watch.example/Ucloudwatch/colockController/getWatchColock";
        mRefresh = true;
        mAdapter.notifyDataSetChanged();
        mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_to_refresh_refreshing_label));
        mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_refreshing_label));
        mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_to_refresh_refreshing_label));
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Returns true whenever mConcernWatchInfo is non-null, whatever its role, and false only when
     * it is null.
     */
    private boolean isAdminUser() {
        boolean ret = false;
        if (mConcernWatchInfo != null) {
            if (mConcernWatchInfo.getRole() == 1) {
                ret = true;
            } else {
                //简单设置为管理员
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_left_view) {
            finish();
        } else if (v.getId() == R.id.electronic_fence_add_button) {
            if (isAdminUser()) {
                Intent intent = new Intent(this, BabyAlarmEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.load_tip) {
            // The reload tip retries by starting the same refresh that a pull would start.
            mListView.setRefreshing();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
        // Any pull hides the reload tip, so it does not stay over the list while a load runs.
        if (mReloadTipButton.getVisibility() != View.GONE) {
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // With an empty marker there is nothing more to fetch, so the refresh is closed at once.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.onRefreshComplete();
        } else {
            if (mWatchInfo != null) {
                getAlarms(AppServerManager.UCLOUD_WATCH_GET_ALARM_PATH);
            } else {
                // Without watch info no request is made, and REFRESH_COMPLETE closes the refresh
                // after 10 ms and may show the reload tip.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 10);
            }
        }
    }

    @Override
    public void OnSwipeViewClick(int type, Object object) {
        // The adapter passes the swiped AlarmInfo as the object.
        AlarmInfo info = (AlarmInfo) object;
        if (isAdminUser()) {
            //删除闹钟
            deleteAlarm(info);
        }
    }

    @Override
    public void OnSwipeViewClick(int type, Object object, Object v) {

    }

    private void initPullRefreshList() {
        mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.setOnPullEventListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // While only the hidden placeholder is present, header and footer dividers are turned off
        // so that no lines appear.
        if (mAdapter.isFirstItemHide()) {
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }
        mReloadTipButton = (Button) findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);

    }

    private void initDatas() {
        mList = new ArrayList<>();
        // Puts one empty AlarmInfo at index 0, which the adapter is told to hide until real data
        // arrives.
        clearAlarmsList();
        mAdapter = new AlarmListAdapter(this, mList, mWatchInfo, mConcernWatchInfo);
        mAdapter.hideFirstItem(true);
        mAdapter.setISwipeViewClick(this);

    }

    private void getAlarms(String url) {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
        serverManager.getAlarms(url, new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                AlarmDatasList alarms = (AlarmDatasList) datas;

                // The refresh is closed first on every successful reply, whether or not it holds
                // any alarms.
                mListView.onRefreshComplete();
                if (alarms != null && alarms.getAlarms() != null && !alarms.getAlarms().isEmpty()) {
                    // On the first non-empty reply the placeholder is dropped and the flag is
                    // cleared; for example, three returned alarms leave mList with exactly those
                    // three rows and the mode set to PULL_FROM_END.
                    if (mAdapter.isFirstItemHide()) {
                        mAdapter.hideFirstItem(false);
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mList.clear();
                    }

                    for (AlarmInfo info : alarms.getAlarms()) {
                        mList.add(info);
                    }

                    //不分页处理
                    mNextPagerUrl = "";
                    mAdapter.notifyDataSetChanged();
                    if (StringUtils.isEmpty(mNextPagerUrl)) {
                        mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                        mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
                    }
                } else {
                    // An empty reply on an unloaded list keeps the placeholder hidden and offers
                    // the reload tip.
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                }

                // The task manager is updated even when the reply list is empty, so alarms deleted
                // on the server are also passed on.
                if (alarms != null && alarms.getAlarms() != null) {
                    taskManager.updateAlarmTasks(mConcernWatchInfo, alarms);
                }
            }

            @Override
            public void PostDataError(Object result) {
                mListView.onRefreshComplete();
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        }, mWatchInfo.getSn());
    }

    private void deleteAlarm(final AlarmInfo info) {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
        // The progress wheel is hidden again in both callbacks, whether the delete succeeds or
        // fails.
        mLoadPb.setVisibility(View.VISIBLE);
        serverManager.deleteAlarms(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.baby_alarm_delete_success, Toast.LENGTH_SHORT).show();
                mList.remove(info);
                // When the last alarm is gone, the list returns to its unloaded state and the
                // refresh listener is attached again, so a pull or the reload tip can fetch the
                // list anew.
                if (mList.isEmpty()) {
                    mAdapter.hideFirstItem(true);
                    mNextPagerUrl = "http://watch.example/Ucloudwatch/colockController/getWatchColock";
                    mRefresh = true;
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    mListView.setOnRefreshListener(BabyAlarmActivity.this);
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                // Called with only the watch info, without a reply list, after a delete has
                // succeeded.
                taskManager.updateAlarmTasks(mConcernWatchInfo);
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.baby_alarm_delete_fail, Toast.LENGTH_SHORT).show();
            }
        }, info.getSn(), info.getId());
    }

    private void clearAlarmsList() {
        mList.clear();
        // The placeholder is a fresh empty AlarmInfo, so index 0 never holds a real alarm before
        // the first load.
        AlarmInfo firstHidenItem = new AlarmInfo();
        mList.add(firstHidenItem);

    }
}
