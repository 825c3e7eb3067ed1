/*
 * Lists the watches stored in the local database for the signed-in user and lets the user unbind
 * one, make one the followed watch, or edit its baby profile. Before loading, the list holds one
 * blank placeholder entry that the adapter hides. A delayed handler message starts a refresh,
 * onRefresh schedules getWatchs, and getWatchs swaps the placeholder for database rows, then turns
 * off further pulls by emptying mNextPagerUrl. onStop puts back the placeholder and the first-page
 * marker and sets mRefresh, so the next onResume loads again. Unbinding goes through the server,
 * and an admin of a watch that has other binders must first hand the admin role to a guardian
 * picked in a dialog.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrino.library.zxing.android.CaptureActivity;
import com.zalvazo.childrenwatch.adapter.ChangeAdminAdapter;
import com.zalvazo.childrenwatch.adapter.ISwipeViewClick;
import com.zalvazo.childrenwatch.adapter.WatchsListAdapter;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.AppServerManager.PostDataCallback;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.GuardianInfo;
import com.zalvazo.childrenwatch.net.GuardianList;
import com.zalvazo.childrenwatch.net.RemindTaskItem;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchList;
import com.zalvazo.childrenwatch.service.AlarmTaskManager;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnClickListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 手表管理页面
 *
 */
public class WatchManagerActivity extends AppCompatActivity implements
        View.OnClickListener, OnPullEventListener<ListView>,
        OnItemClickListener, OnRefreshListener<ListView>, ISwipeViewClick{

    // Initial value of mNextPagerUrl; an empty value means no more data
    private static final String WATCHS_FIRST_PAGE_URL = "http://watch.example/watch/gpsController/getFence";

    //系统状态栏控制
    private SystemBarTintManager mTintManager;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;

    private ImageButton mToolbarActionButton;

    private ProgressWheel mLoadPb;

    private WatchsListAdapter mAdapter;
    private PullToRefreshListView mListView;
    /**
     * Backing list shared with mAdapter. While the adapter hides its first row, this list holds
     * only the blank placeholder added by clearWatchsList.
     */
    private List<WatchInfo> mList;
    /**
     * Used only as a state marker. Equal to WATCHS_FIRST_PAGE_URL means the list still needs
     * loading, and REFRESH_WATCHES only starts a refresh in that state. getWatchs empties it after
     * a successful read, after which onRefresh just ends the spinner.
     */
    private String mNextPagerUrl = WATCHS_FIRST_PAGE_URL;

    /**
     * Baby info from the launching intent, also handed to the adapter. When it is null, onRefresh
     * never reads the database and only ends the refresh.
     */
    private BabyInfo mWatchInfo;

    /**
     * Shown when a refresh ends with nothing but the placeholder in the list. Tapping it starts a
     * refresh again, and any pull gesture hides it.
     */
    private Button mReloadTipButton;

    private DialogPlus mChangeAdminDialog;
    private ChangeAdminAdapter mChangeAdminAdapter;
    /**
     * Candidate new admins for the transfer dialog. getGuardians fills it, the dialog's selection
     * listener marks one entry, and changeAdmin reads it. The same list object is kept across
     * dialogs and cleared on each fetch.
     */
    List<GuardianInfo> mChangeAdminGuardians;

    private static final int REFRESH_WATCHES = 1;
    private static final int REFRESH_COMPLETE = 2;
    private static final int GET_WATCHS = 3;

    /**
     * Set in onStop so that the following onResume calls setRefreshing once; cleared right after.
     */
    private boolean mRefresh = false;

    /**
     * Built without a looper argument while the activity is created, so the delayed load steps run
     * on the UI thread that owns the list and adapter.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_WATCHES:
                    // Starts a refresh only while the list still needs loading. After getWatchs
                    // empties the marker, the 500 ms message from onResume or refreshWatchs does
                    // nothing.
                    if(mNextPagerUrl.equals(WATCHS_FIRST_PAGE_URL)){
                        mListView.setRefreshing();
                    }
                    break;
                case REFRESH_COMPLETE:
                    // Reached when there is no baby info. It ends the spinner and, if only the
                    // hidden placeholder is left, offers the reload button.
                    mListView.onRefreshComplete();
                    if(mAdapter.isFirstItemHide()){
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case GET_WATCHS:
                    getWatchs();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_device_manager_layout);
        // Read before initDatas because the adapter is constructed with this value.
        mWatchInfo = (BabyInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        initSystemBar();
        initViews();
        // initDatas must run before initPullRefreshList. The latter attaches mAdapter to the list
        // and calls isFirstItemHide on it, which needs the adapter to exist.
        initDatas();
        initPullRefreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // With no more data, pulling is turned off and every label shows the no-more-data text.
        // Otherwise the listener is attached again and, after an onStop, a refresh starts at once.
        if(StringUtils.isEmpty(mNextPagerUrl)){
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
        }else{
            mListView.setOnRefreshListener(this);
            if(mRefresh){
                mListView.setRefreshing();
                mRefresh = false;
            }
        }
        // Second trigger: after 500 ms, REFRESH_WATCHES starts a refresh if the marker is still at
        // the first page.
        mHandler.sendEmptyMessageDelayed(REFRESH_WATCHES, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Returns the screen to its unloaded state: placeholder only, first row hidden, first-page
        // marker. The database is then read again when the activity comes back, and mRefresh makes
        // onResume start that read.
        clearWatchsList();
        mAdapter.hideFirstItem(true);
        mAdapter.notifyDataSetChanged();
        mNextPagerUrl = WATCHS_FIRST_PAGE_URL;
        mRefresh = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    private void initSystemBar(){
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    private void initViews(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.title);
        mToolbarBack = (TextView)findViewById(R.id.toolbar_left_view);
        mToolbarActionButton = (ImageButton)findViewById(R.id.toolbar_right_action);
        mLoadPb = (ProgressWheel)findViewById(R.id.load_progressbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarTitle.setText(R.string.watch_device_manager_title);

        mToolbarActionButton.setImageResource(R.drawable.icon_baby_addwatch);
        mToolbarActionButton.setVisibility(View.VISIBLE);

        mToolbarBack.setOnClickListener(this);
        mToolbarActionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_left_view){
            finish();
        }else if(v.getId() == R.id.load_tip){
            mListView.setRefreshing();
        }else if(v.getId() == R.id.toolbar_right_action){
            Intent addWatchIntent = new Intent(this, CaptureActivity.class);
            Bundle bundle = new Bundle();
            // Opens the QR scanner with watch_add_mode 2 in its extras. What that value selects is
            // decided by the scanner activity.
            bundle.putInt("watch_add_mode", 2);
            addWatchIntent.putExtras(bundle);
            startActivity(addWatchIntent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * A pull of any kind hides the reload button. REFRESH_COMPLETE or getWatchs shows it again if
     * the load still finds nothing.
     */
    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                            State state, Mode direction) {
        //隐藏提示
        if(mReloadTipButton.getVisibility() != View.GONE){
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The list calls this when a refresh starts, whether from a pull or from setRefreshing.
        // With an empty marker there is nothing left to load. Otherwise the database read is put
        // off 300 ms through GET_WATCHS, or, without baby info, the refresh is ended after 10 ms.
        if(StringUtils.isEmpty(mNextPagerUrl)){
            mListView.onRefreshComplete();
        }else{
            if(mWatchInfo != null){
                mHandler.sendEmptyMessageDelayed(GET_WATCHS, 300);
            }else{
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 10);
            }
        }
    }


    @Override
    public void OnSwipeViewClick(int type, Object object) {
        WatchInfo watchInfo = (WatchInfo)object;
        // type 0 removes the watch. An admin (role 1) of a watch with more than one binder must
        // pass the admin role on first, so the transfer dialog opens; anyone else unbinds
        // directly. For example, role 1 with bindNumber 3 opens the dialog, while role 1 with
        // bindNumber 1 unbinds at once.
        if(type == 0){
            if(watchInfo.getRole() == 1 && watchInfo.getBindNumber() > 1){
                showTransferGuardianDialog(watchInfo);
            }else{
                deleteWatchBind(watchInfo);
            }
        }else if(type == 1){
            // type 1 makes this the followed watch and redraws the list.
            changeWatch(watchInfo, true);
        }else if(type == 2){
            Intent intent = new Intent(this, BabyInfoEditActivity.class);
            Bundle bundle = new Bundle();
            // type 2 opens the editor with the baby record found by the watch's serial number,
            // together with the watch itself.
            bundle.putSerializable(AppUtils.BABY_INFO_KEY, SqliteHelper.getInstance(getApplicationContext()).getBabyInfoBySn(watchInfo.getWatchSn()));
            bundle.putSerializable(AppUtils.WATCH_INFO_KEY, (WatchInfo)object);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void OnSwipeViewClick(int type, Object object, Object v) {

    }

    private void initPullRefreshList(){
        mListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.setOnPullEventListener(this);
        mListView.setOnItemClickListener(this);
        // Starts in pull-from-start mode; getWatchs switches to pull-from-end once real rows
        // replace the placeholder.
        mListView.setMode(Mode.PULL_FROM_START);
        // Dividers are turned off while the list holds only the hidden placeholder row.
        if(mAdapter.isFirstItemHide()){
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }
        mReloadTipButton = (Button)findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);
    }

    private void initDatas(){
        mList = new ArrayList<>();
        // The list gets its placeholder before the adapter sees it, and the adapter is then told
        // to hide that first row.
        clearWatchsList();
        mAdapter = new WatchsListAdapter(this, mList, mWatchInfo);
        mAdapter.hideFirstItem(true);
        mAdapter.setISwipeViewClick(this);
    }

    private void getWatchs(){
        // Reads the watches from the local database, not the server, and ends the running refresh
        // before looking at the result.
        WatchList watchs  = SqliteHelper.getInstance(this).getWatchByUid();
        mListView.onRefreshComplete();
        if(watchs.getWatchs() != null && !watchs.getWatchs().isEmpty()){
            // First successful load: unhide the first row, switch to pull-from-end, and drop the
            // placeholder so only real rows remain. On a reload started by deleteWatchBind, the
            // list has already been emptied there.
            if(mAdapter.isFirstItemHide()){
                mAdapter.hideFirstItem(false);
                mListView.setMode(Mode.PULL_FROM_END);
                mList.clear();
            }
            // Keeps at most one followed watch. The first row with isConcern 1 stays followed, and
            // each later row with 1 is reset to 0 both in memory and in the database. For flags
            // 0,1,1,0 the result is 0,1,0,0.
            boolean isConcern = false;
            for(WatchInfo info : watchs.getWatchs()){
                if(isConcern){
                    if(info.getIsConcern() == 1){
                        info.setIsConcern(0);
                        SqliteHelper.getInstance(getApplicationContext()).updateWatchConcernStatu(info.getWatchSn(), 0);
                    }
                }
                if(info.getIsConcern() == 1){
                    isConcern = true;
                }
                mList.add(info);
            }
            // All watches arrive in one read, so the marker is emptied. The block below then turns
            // off further pulls and shows the no-more-data labels.
            mNextPagerUrl = "";
            mAdapter.notifyDataSetChanged();
            if(StringUtils.isEmpty(mNextPagerUrl)){
                mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
                mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
                mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
                mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            }
        }else{
            // Nothing is stored: the placeholder stays and, while it is hidden, the reload button
            // appears.
            if(mAdapter.isFirstItemHide()){
                mReloadTipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves exactly one blank WatchInfo in the list. The adapter hides it while isFirstItemHide
     * is true, so an unloaded list still has an entry to hold that hidden row.
     */
    private void clearWatchsList(){
        mList.clear();
        WatchInfo firstHidenItem = new WatchInfo();
        mList.add(firstHidenItem);
    }

    /**
     * Same listener and label handling as onResume, used after an unbind. deleteWatchBind resets
     * the marker first, so the else branch runs and the 500 ms REFRESH_WATCHES message reloads
     * from the database.
     */
    private void refreshWatchs(){
        if(StringUtils.isEmpty(mNextPagerUrl)){
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_no_more_datas));
        }else{
            mListView.setOnRefreshListener(this);
            if(mRefresh){
                mListView.setRefreshing();
                mRefresh = false;
            }
        }
        mHandler.sendEmptyMessageDelayed(REFRESH_WATCHES, 500);
    }

    private void changeWatch(WatchInfo info, boolean refresh){
        // Does nothing if the watch is already followed. Otherwise every in-memory flag is
        // cleared, the database records this serial number as followed, and each list entry with
        // that serial number gets flag 1. Passing refresh as false skips the redraw when the
        // caller redraws the list itself.
        if(info.getIsConcern() == 0){
            for(WatchInfo tWatch : mList){
                if(tWatch.getIsConcern() == 1){
                    tWatch.setIsConcern(0);
                }
            }
            SqliteHelper.getInstance(getApplicationContext()).updateWatchConcernStatu(info.getWatchSn(), 1);
            for(WatchInfo wInfo : mList){
                if(wInfo.getWatchSn().equals(info.getWatchSn())){
                    wInfo.setIsConcern(1);
                }
            }
            if(refresh){
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels every reminder stored for the watch's serial number through AlarmTaskManager. A null
     * watch or an empty reminder list does nothing.
     */
    private void deleteAlarms(WatchInfo watchInfo){
        if(watchInfo != null){
            List<RemindTaskItem> tasks = SqliteHelper.getInstance(getApplicationContext()).getRemindItemsBySn(watchInfo.getWatchSn());
            if(tasks != null && tasks.size() > 0){
                AlarmTaskManager manager = new AlarmTaskManager(getApplicationContext());
                for(RemindTaskItem taskItem : tasks){
                    manager.deleteAlarm(taskItem);
                }
            }
        }
    }

    private void deleteWatchBind(final WatchInfo watchInfo){
        // Asks the server to unbind the current user from the watch. The progress wheel stays
        // visible until one of the two callbacks runs.
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplicationContext());
        mLoadPb.setVisibility(View.VISIBLE);
        serverManager.unbindWatch(new PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.watch_device_manager_unbind_succ, Toast.LENGTH_SHORT).show();
                // Resetting to the first-page URL lets refreshWatchs re-attach the pull listener.
                // The delayed REFRESH_WATCHES message then reloads the list.
                mNextPagerUrl = WATCHS_FIRST_PAGE_URL;
                //删除闹钟
                deleteAlarms(watchInfo);
                // Local cleanup runs only after the server agrees: reminders are cancelled and the
                // watch row is deleted.
                SqliteHelper.getInstance(getApplicationContext()).deleteWatch(watchInfo.getWatchSn());
                // If the removed watch was followed and the list holds another entry, the first
                // other watch becomes followed. The size still counts the removed watch, so 2
                // means one other. There is no redraw here because the list is cleared below.
                if(watchInfo.getIsConcern() == 1 && mList.size() >= 2){
                    for(WatchInfo tWatch : mList){
                        if(!tWatch.getWatchSn().equals(watchInfo.getWatchSn())){
                            changeWatch(tWatch, false);
                            break;
                        }
                    }
                }
                // Removes the same WatchInfo object that the swipe callback took from the list.
                mList.remove(watchInfo);
                // If no watch is left, the screen closes. Otherwise the list is emptied, the
                // adapter told so, and the list rebuilt by the scheduled refresh.
                if(mList.isEmpty()){
                    finish();
                }else{
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                    refreshWatchs();
                }
                // Closes the transfer dialog when this unbind followed an admin change.
                if(mChangeAdminDialog != null && mChangeAdminDialog.isShowing()){
                    mChangeAdminDialog.dismiss();
                }
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                // On failure the list stays as it was and the server's message is shown.
                ServerResultInfo resultInfo = (ServerResultInfo)result;
                Toast.makeText(getApplicationContext(), resultInfo.getResultMessage(), Toast.LENGTH_SHORT).show();
            }
        }, watchInfo.getWatchSn());
    }

    private void showTransferGuardianDialog(final WatchInfo watchInfo){
        // The candidate list is created once and reused, while a new adapter and dialog are built
        // on every call.
        if(mChangeAdminGuardians == null){
            mChangeAdminGuardians = new ArrayList<>();
        }
        mChangeAdminAdapter = new ChangeAdminAdapter(this, mChangeAdminGuardians);
        mChangeAdminDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ListHolder())
                .setFooter(R.layout.change_admin_dialog_foot)
                .setHeader(R.layout.transfer_guardian_dialog_header)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setAdapter(mChangeAdminAdapter)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        // Confirm passes the admin role to the chosen guardian. Cancel only closes
                        // the dialog and leaves the watch bound.
                        if(view.getId() == R.id.dialog_confirm_button){
                            changeAdmin(watchInfo);
                        }else if(view.getId() == R.id.dialog_cancle_button){
                            mChangeAdminDialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(null)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setExpanded(false)
                .create();
        mChangeAdminDialog.getHolderView().setBackgroundColor(Color.TRANSPARENT);
        mChangeAdminDialog.show();

        // Tapping a guardian makes it the only selected one: the entry with the same phone number
        // is marked, and every other entry is unmarked.
        mChangeAdminAdapter.setISwipeViewClick(new ISwipeViewClick() {
            @Override
            public void OnSwipeViewClick(int type, Object object) {
                GuardianInfo guardianInfo = (GuardianInfo)object;
                for(GuardianInfo info : mChangeAdminGuardians){
                    if(guardianInfo.getPhone().equals(info.getPhone())){
                        info.setSelect(true);
                    }else{
                        info.setSelect(false);
                    }
                }
                mChangeAdminAdapter.notifyDataSetChanged();
            }

            @Override
            public void OnSwipeViewClick(int type, Object object, Object v) {

            }
        });
        // Fetched after the dialog is built and shown, so the dialog exists when the fetch
        // callbacks dismiss it.
        getGuardians(watchInfo);
    }

    private void changeAdmin(final WatchInfo watchInfo){
        // Takes the first selected candidate; with none selected, only a hint is shown.
        GuardianInfo guardianInfo = null;
        for(GuardianInfo info : mChangeAdminGuardians){
            if(info.isSelect()){
                guardianInfo = info;
                break;
            }
        }
        if(guardianInfo == null){
            Toast.makeText(getApplicationContext(), R.string.watch_device_manager_change_admin_no_choice, Toast.LENGTH_SHORT).show();
        }else{
            final AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
            mLoadPb.setVisibility(View.VISIBLE);
            // On success the chosen guardian holds the admin role, so the current user can now be
            // unbound through deleteWatchBind, which also closes the dialog.
            serverManager.changeAdmin(new PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    mLoadPb.setVisibility(View.INVISIBLE);
                    deleteWatchBind(watchInfo);
                }

                @Override
                public void PostDataError(Object result) {
                    mLoadPb.setVisibility(View.INVISIBLE);
                    ServerResultInfo resultInfo = (ServerResultInfo)result;
                    Toast.makeText(getApplicationContext(), resultInfo.getResultMessage(), Toast.LENGTH_SHORT).show();
                }
            }, watchInfo.getWatchSn(), guardianInfo.getUid());
        }
    }

    private void getGuardians(final WatchInfo watchInfo){
        final AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
        mLoadPb.setVisibility(View.VISIBLE);
        // Loads the watch's guardians from the server, passing the serial number and the fixed
        // argument "2".
        serverManager.getGuardians(new PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                GuardianList guardianList = (GuardianList)datas;
                // Rebuilds the candidates from scratch, with every entry unselected.
                mChangeAdminGuardians.clear();
                for(GuardianInfo info : guardianList.getGuardians()){
                    info.setSelect(false);
                    // only non-admin guardians other than the current user
                    if(info.getRole() == 0){
                        if(!info.getUid().equals(serverManager.getUserId())){
                            mChangeAdminGuardians.add(info);
                        }
                    }
                }
                // If no one can take the admin role, the dialog closes and the watch is unbound
                // without a transfer.
                if(mChangeAdminGuardians.isEmpty()){
                    if(mChangeAdminDialog.isShowing()){
                        mChangeAdminDialog.dismiss();
                    }
                    deleteWatchBind(watchInfo);
                }else{
                    mChangeAdminAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                ServerResultInfo resultInfo = (ServerResultInfo)result;
                Toast.makeText(getApplicationContext(), resultInfo.getResultMessage(), Toast.LENGTH_SHORT).show();
                // On failure the dialog closes and no unbind takes place.
                if(mChangeAdminDialog.isShowing()){
                    mChangeAdminDialog.dismiss();
                }
            }
        }, watchInfo.getWatchSn(), "2");
    }
}
