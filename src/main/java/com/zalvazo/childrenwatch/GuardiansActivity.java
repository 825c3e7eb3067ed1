/*
 * Manages the guardians bound to one watch: it lists them in a pull-to-refresh list and lets the
 * user add, edit, delete, hand over the admin role, or set a guardian's head portrait. onCreate
 * reads the watch extras, builds the list with one hidden placeholder item, and binds the adapter.
 * The activity then schedules an automatic refresh whose server result replaces the placeholder.
 * mNextPagerUrl is the shared load flag: the fixed start URL means "not loaded yet" and an empty
 * string means "loaded, pulls disabled". Every add, edit or delete goes through
 * watchWhiteListOperation, and on success refreshGuardiansList resets that state and reloads.
 */
package com.zalvazo.childrenwatch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.childrenwatch.adapter.GuardiansListAdapter;
import com.zalvazo.childrenwatch.adapter.ISwipeViewClick;
import com.zalvazo.childrenwatch.clipImage.ClipImageActivity;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.GuardianInfo;
import com.zalvazo.childrenwatch.net.GuardianList;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles everything on this screen: toolbar and add-button clicks, pull gestures,
 * refresh requests, and the swipe-row actions the adapter reports through ISwipeViewClick.
 */
public class GuardiansActivity extends AppCompatActivity implements
        View.OnClickListener, PullToRefreshBase.OnPullEventListener<ListView>, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, ISwipeViewClick {

    private SystemBarTintManager mTintManager;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;

    private FloatingActionButton mGuardianAddButton;
    private PullToRefreshListView mListView;
    private GuardiansListAdapter mAdapter;
    /**
     * REFRESH_GUARDIANS starts the delayed auto-refresh. REFRESH_COMPLETE ends a pull that
     * had nothing to load.
     */
    private static final int REFRESH_GUARDIANS = 1;
    private static final int REFRESH_COMPLETE = 2;

    /**
     * The same list object is passed to GuardiansListAdapter, so changes here only appear after
     * notifyDataSetChanged. When nothing is loaded, it holds a single empty GuardianInfo at index
     * 0.
     */
    private List<GuardianInfo> mList;
    /**
     * Set to true by onStop and refreshGuardiansList. The next onResume or refreshGuardians call
     * then starts one visible refresh and clears it again.
     */
    private boolean mRefresh = false;
    /**
     * Used only as a state flag and never sent to the server. It equals the start URL until a
     * non-empty guardian list arrives, then becomes empty, which detaches the refresh listener.
     */
    private String mNextPagerUrl = "http://watch.example/Ucloudwatch/gpsController/getFence";
    /**
     * The row whose portrait is being replaced. It is set by the swipe type 1 action and read when
     * the crop result returns.
     */
    private GuardianInfo mCurrentEditGuardian;

    /**
     * Taken from the launching intent and may be null. Its sn identifies the watch in every
     * guardian request, so without it no list load or whitelist request is sent.
     */
    private BabyInfo mWatchInfo;
    /**
     * Supplies the current user's role for this watch, which isAdminUser checks.
     */
    private WatchInfo mConcernWatchInfo;

    private Button mReloadTipButton;
    private ProgressWheel mLoadPb;
    /**
     * Dialog references are kept in fields so the asynchronous callbacks can toggle their progress
     * wheels and dismiss them. Each show method replaces the previous instance.
     */
    private DialogPlus mAddDialog;
    private DialogPlus mEditDialog;
    private DialogPlus mDeleteDialog;
    private DialogPlus mTransferDialog;
    private DialogPlus mHeadPortraitDialog;

    /**
     * Created on the main thread during construction, so its messages run on the UI thread and may
     * touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_GUARDIANS:
                    // The automatic refresh only fires while the flag still holds the start URL.
                    // Once a load has emptied it, the 500 ms message posted on every resume does
                    // nothing.
                    if (mNextPagerUrl.equals("http://watch.example/Ucloudwatch/gpsController/getFence")) {
                        mListView.setRefreshing();
                    }
                    break;
                case REFRESH_COMPLETE:
                    // Ends a refresh that had no watch to query. If the placeholder is still
                    // hidden (nothing loaded), the reload tip is offered.
                    mListView.onRefreshComplete();
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guardian_manager_layout);

        // Missing extras leave these fields null. onRefresh then completes immediately instead of
        // calling getGuardians.
        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
        mConcernWatchInfo = (WatchInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        initSystemBar();
        initViews();
        // initDatas must run before initPullRefreshList, because the latter sets mAdapter on the
        // list view and reads its hidden-first-item state.
        initDatas();
        initPullRefreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // With the flag empty the list is already loaded. The refresh listener is removed and all
        // three labels show the no-more-data text, so a pull only animates.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().
                    getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().
                    getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().
                    getString(R.string.refresh_no_more_datas));
        } else {
            mListView.setOnRefreshListener(this);
            // mRefresh is true after onStop, so returning to the screen shows the spinner and
            // reloads from scratch once.
            if (mRefresh) {
                mListView.setRefreshing();
                mRefresh = false;
            }
        }
        // Posted on every resume. The handler decides whether it actually starts a refresh.
        mHandler.sendEmptyMessageDelayed(REFRESH_GUARDIANS, 500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the screen to its unloaded state (placeholder only, start URL, pending refresh),
        // so the list is fetched again after the activity becomes visible.
        clearGuardiansList();
        mAdapter.hideFirstItem(true);
        mAdapter.notifyDataSetChanged();
        mNextPagerUrl = "http://watch.example/Ucloudwatch/gpsController/getFence";
        mRefresh = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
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
        mGuardianAddButton = (FloatingActionButton) findViewById(R.id.electronic_fence_add_button);
        mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarTitle.setText(R.string.guardian_manager_title);

        mToolbarBack.setOnClickListener(this);
        mGuardianAddButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_left_view) {
            finish();
        } else if (v.getId() == R.id.electronic_fence_add_button) {
            showGuardiansAddDialog();
        } else if (v.getId() == R.id.load_tip){
            mListView.setRefreshing();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
        // Any pull gesture hides the reload tip so it does not overlap the refresh header.
        if (mReloadTipButton.getVisibility() != View.GONE) {
            mReloadTipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Three outcomes: already loaded, so just stop the spinner; a watch is known, so fetch
        // from the server; no watch, so finish via REFRESH_COMPLETE 10 ms later, which may show
        // the reload tip.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.onRefreshComplete();
        } else {
            if (mWatchInfo != null) {
                getGuardians();
            } else {
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 10);
            }
        }
    }

    @Override
    public void OnSwipeViewClick(int type, Object object) {
        // The adapter is expected to pass the GuardianInfo of the swiped row. Type 0 deletes, 2
        // edits, 3 transfers the admin role; other codes are ignored.
        GuardianInfo info = (GuardianInfo) object;
        if (type == 0) {
            showDeleteDialog(info);
        } else if (type == 2) {
            showGuardiansEditDialog(info);
        } else if (type == 3) {
            showTransferDialog(info);
        }
    }

    @Override
    public void OnSwipeViewClick(int type, Object object, Object v) {
        GuardianInfo info = (GuardianInfo) object;
        // Type 1 arrives through this three-argument overload. The row is remembered so the
        // cropped image can be matched back to it by uid in onActivityResult.
        if (type == 1) {
            mCurrentEditGuardian = info;
            showHeadPortraitDialog();
        }
    }

    private void initPullRefreshList() {
        mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.setOnPullEventListener(this);
        mListView.setOnItemClickListener(this);
        // The list starts in PULL_FROM_START and is switched to PULL_FROM_END by getGuardians
        // after the first non-empty load.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Header and footer dividers are disabled while only the hidden placeholder is present.
        if (mAdapter.isFirstItemHide()) {
            mListView.getRefreshableView().setHeaderDividersEnabled(false);
            mListView.getRefreshableView().setFooterDividersEnabled(false);
        }
        mReloadTipButton = (Button) findViewById(R.id.load_tip);
        mReloadTipButton.setOnClickListener(this);
    }

    private void initDatas() {
        mList = new ArrayList<>();
        // Inserts the placeholder before the adapter is built, so the adapter never sees an empty
        // list.
        clearGuardiansList();
        mAdapter = new GuardiansListAdapter(this, mList, mWatchInfo);
        // Hides the placeholder row. getGuardians reveals the first item once real guardians
        // replace it.
        mAdapter.hideFirstItem(true);
        mAdapter.setISwipeViewClick(this);
    }

    /**
     * Returns true only for role 1. Any other role shows a permission-denied toast and returns
     * false; a null WatchInfo returns false without a toast.
     */
    private boolean isAdminUser() {
        boolean ret = false;
        if (mConcernWatchInfo != null) {
            if (mConcernWatchInfo.getRole() == 1) {
                ret = true;
            }
            else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    private void getGuardians() {
        final AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
        // Requests the guardian list for mWatchInfo's sn, passing the fixed argument "2" along
        // with it. The callbacks run the list updates below.
        serverManager.getGuardians(new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
                GuardianList guardians = (GuardianList) datas;
                mListView.onRefreshComplete();
                // The owner flag is cleared first, then set again only if some returned guardian
                // has role 1 and the current user's id.
                mAdapter.setOwner(false);
                if (guardians.getGuardians() != null && !guardians.getGuardians().isEmpty()) {
                    // On the first non-empty result, the placeholder is dropped by clearing the
                    // list, the first row is made visible, and the pull direction changes. If the
                    // placeholder is already visible, new items are appended to the existing list
                    // instead.
                    if (mAdapter.isFirstItemHide()) {
                        mAdapter.hideFirstItem(false);
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mList.clear();
                    }
                    for (GuardianInfo info : guardians.getGuardians()) {
                        mList.add(info);
                        if (info.getRole() == 1 && info.getUid().equals(serverManager.getUserId())) {
                            mAdapter.setOwner(true);
                        }
                    }
                    // Marks the list as loaded. The following branch therefore detaches the
                    // refresh listener and shows the no-more-data labels until the state is reset.
                    mNextPagerUrl = "";
                    mAdapter.notifyDataSetChanged();
                    if (StringUtils.isEmpty(mNextPagerUrl)) {
                        mListView.getLoadingLayoutProxy().setPullLabel(getResources().
                                getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().
                                getString(R.string.refresh_no_more_datas));
                        mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().
                                getString(R.string.refresh_no_more_datas));
                        mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
                    }
                } else {
                    // An empty or null result leaves only the placeholder, so the reload tip is
                    // offered instead.
                    if (mAdapter.isFirstItemHide()) {
                        mReloadTipButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void PostDataError(Object result) {
                // On error the spinner stops, and the reload tip appears only if nothing has been
                // loaded yet.
                mListView.onRefreshComplete();
                if (mAdapter.isFirstItemHide()) {
                    mReloadTipButton.setVisibility(View.VISIBLE);
                }
            }
        }, mWatchInfo.getSn(), "2");

    }

    /**
     * 清空监护人列表，只保留隐藏的首项
     */
    private void clearGuardiansList() {
        // Afterwards the list has size 1. The placeholder is a default GuardianInfo with no uid,
        // so the uid match in onActivityResult skips it.
        mList.clear();
        GuardianInfo firstHidenItem = new GuardianInfo();
        mList.add(firstHidenItem);
    }

    /**
     * 刷新监护人列表
     */
    private void refreshGuardiansList() {
        // Runs the same reset as onStop, then refreshGuardians. Because mRefresh is now true, that
        // call starts a visible refresh immediately.
        clearGuardiansList();
        mAdapter.hideFirstItem(true);
        mAdapter.notifyDataSetChanged();
        mNextPagerUrl = "http://watch.example/Ucloudwatch/gpsController/getFence";
        mRefresh = true;
        refreshGuardians();
    }

    /**
     * 显示添加监护人Dialog
     */
    private void showGuardiansAddDialog() {
        mAddDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.guardian_add_dialog_content))
                .setHeader(R.layout.guardian_add_dialog_header)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        EditText userNameEt = (EditText) dialog.getHolderView().findViewById(R.id.name_edit);
                        EditText userTelephoneEt = (EditText) dialog.getHolderView().findViewById(R.id.telephone_edit);
                        // The contacts picker uses request code 100, handled in onActivityResult,
                        // which fills this dialog's fields only while it is still showing.
                        if (view.getId() == R.id.from_contacts) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, 100);
                        } else if (view.getId() == R.id.dialog_confirm_button) {
                            // Validation keeps the dialog open on failure. A name is required, and
                            // the phone must pass either the mobile or the fixed-line check. On
                            // success, type 1 with no file adds the guardian, and the success
                            // callback dismisses the dialog.
                            if (StringUtils.isEmpty(userNameEt.getText().toString())) {
                                Toast.makeText(getApplicationContext(), R.string.guardian_manager_dialog_add_username_null,
                                        Toast.LENGTH_SHORT).show();
                            } else if (!(AppUtils.checkPhoneNum(userTelephoneEt.getText().toString())
                                    || AppUtils.checkFixedNumbers(userTelephoneEt.getText().toString()))){
                                Toast.makeText(getApplicationContext(), R.string.guardian_manager_dialog_add_telephone_invaild,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                watchWhiteListOperation(userTelephoneEt.getText().toString(), userNameEt.getText().toString(), 1, null);
                            }
                        } else if (view.getId() == R.id.dialog_cancle_button) {
                            mAddDialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(null)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setExpanded(false)
                .create();
        mAddDialog.show();
    }

    /**
     * 显示删除确认Dialog
     */
    private void showDeleteDialog(final GuardianInfo info) {
        mDeleteDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.guardian_delete_dialog_content))
                .setHeader(R.layout.guardian_add_dialog_header)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_confirm_button) {
                            // Deletes by sending type 0 with the row's own phone and name; the
                            // dialog is dismissed by the success callback.
                            watchWhiteListOperation(info.getPhone(),info.getName(), 0, null);
                        } else if (view.getId() == R.id.dialog_cancle_button) {
                            mDeleteDialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(null)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setExpanded(false)
                .create();

        ((TextView)mDeleteDialog.getHeaderView().findViewById(R.id.dialog_header_title)).
                setText(getResources().getString(R.string.guardian_manager_delete_title) + "\"" + info.getName() + "\"");
        ((TextView)mDeleteDialog.getHeaderView().findViewById(R.id.dialog_header_subtitle)).
                setText(R.string.guardian_manager_delete_subtitle);
        mDeleteDialog.show();
    }

    /**
     * 显示转让确认Dialog
     */
    private void showTransferDialog(final GuardianInfo info) {
        mTransferDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.guardian_delete_dialog_content))
                .setHeader(R.layout.guardian_add_dialog_header)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_confirm_button) {
                            // Confirming hands the admin role to this guardian via changeAdmin.
                            changeAdmin(info);
                        } else if (view.getId() == R.id.dialog_cancle_button) {
                            mTransferDialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(null)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setExpanded(false)
                .create();

        ((TextView)mTransferDialog.getHeaderView().findViewById(R.id.dialog_header_title)).
                setText(getResources().getString(R.string.guardian_manager_transfer_title) + "\"" + info.getName() + "\"");
        ((TextView)mTransferDialog.getHeaderView().findViewById(R.id.dialog_header_subtitle)).
                setText(R.string.guardian_manager_transfer_subtitle);
        mTransferDialog.show();
    }

    /**
     * 显示编辑Dialog
     * @param info
     */
    private void showGuardiansEditDialog(final GuardianInfo info) {
        mEditDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.guardian_add_dialog_content))
                .setHeader(R.layout.guardian_add_dialog_header)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        EditText userNameEt = (EditText) dialog.getHolderView().findViewById(R.id.name_edit);
                        EditText userTelephoneEt = (EditText) dialog.getHolderView().findViewById(R.id.telephone_edit);
                        if (view.getId() == R.id.dialog_confirm_button) {
                            if (StringUtils.isEmpty(userNameEt.getText().toString())) {
                                Toast.makeText(getApplicationContext(), R.string.guardian_manager_dialog_add_username_null,
                                        Toast.LENGTH_SHORT).show();
                            } else if (!AppUtils.checkPhoneNum(userTelephoneEt.getText().toString())) {
                                Toast.makeText(getApplicationContext(), R.string.guardian_manager_dialog_add_telephone_invaild,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // If both name and phone are unchanged, the dialog just closes and
                                // no request is sent. Otherwise type 2 is sent with the edited
                                // values and no file.
                                if (info.getName().equals(userNameEt.getText().toString())
                                        && info.getPhone().equals(userTelephoneEt.getText().toString())) {
                                    mEditDialog.dismiss();
                                } else {
                                    watchWhiteListOperation(userTelephoneEt.getText().toString(), userNameEt.getText().toString(), 2, null);
                                }
                            }
                        } else if (view.getId() == R.id.dialog_cancle_button) {
                            mEditDialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(null)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setExpanded(false)
                .create();

        ((EditText)mEditDialog.getHolderView().findViewById(R.id.name_edit)).setText(info.getName());
        ((EditText)mEditDialog.getHolderView().findViewById(R.id.telephone_edit)).setText(info.getPhone());
        ((TextView)mEditDialog.getHeaderView().findViewById(R.id.dialog_header_title)).
                setText(getResources().getString(R.string.guardian_manager_edit_title) + "\"" + info.getName() + "\"");
        ((TextView)mEditDialog.getHeaderView().findViewById(R.id.dialog_header_subtitle)).
                setText(R.string.guardian_manager_edit_subtitle);
        // INVISIBLE keeps the contacts button's layout space, so the edit dialog keeps the add
        // dialog's geometry.
        mEditDialog.getHolderView().findViewById(R.id.from_contacts).setVisibility(View.INVISIBLE);
        mEditDialog.show();
    }

    /**
     * 刷新监护人信息
     */
    private void refreshGuardians() {
        // Applies the same listener and label rules as onResume. It also posts the delayed
        // auto-refresh, which reloads only while the flag holds the start URL.
        if (StringUtils.isEmpty(mNextPagerUrl)) {
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView.getLoadingLayoutProxy().setPullLabel(getResources().
                    getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().
                    getString(R.string.refresh_no_more_datas));
            mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().
                    getString(R.string.refresh_no_more_datas));
        } else {
            mListView.setOnRefreshListener(this);
            if (mRefresh) {
                mListView.setRefreshing();
                mRefresh = false;
            }
        }
        mHandler.sendEmptyMessageDelayed(REFRESH_GUARDIANS, 500);
    }

    /**
     * 转让管理员
     * @param guardianInfo
     */
    private void changeAdmin(final GuardianInfo guardianInfo) {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());

        // The transfer progress wheel lives in the dialog header, not in the content holder.
        if (mTransferDialog != null) {
            ((ProgressWheel) mTransferDialog.getHeaderView().findViewById(R.id.dialog_load_progressbar)).
                    setVisibility(View.VISIBLE);
        }
        serverManager.changeAdmin(new AppServerManager.PostDataCallback() {

            @Override
            public void PostDataSucc(Object datas) {
                if (mTransferDialog != null) {
                    mTransferDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), R.string.guardian_manager_transfer_success,
                        Toast.LENGTH_SHORT).show();
                WatchInfo watchInfo = SqliteHelper.getInstance(getApplicationContext()).getConcernedWatchByUid();
                // After a successful transfer the current user is stored locally with role 0, so
                // later role checks see them as no longer admin.
                watchInfo.setRole(0);
                SqliteHelper.getInstance(getApplicationContext()).insertWatch(watchInfo);
                mNextPagerUrl = "http://watch.example/Ucloudwatch/gpsController/getFence";
                // The list is emptied without a placeholder and mRefresh is not set. The reload
                // therefore comes from the delayed REFRESH_GUARDIANS message, which fires because
                // the flag was just restored to the start URL.
                mList.clear();
                mAdapter.notifyDataSetChanged();
                refreshGuardians();
            }

            @Override
            public void PostDataError(Object result) {
                if (mTransferDialog != null) {
                    mTransferDialog.dismiss();
                }
                // Error results are expected to be ServerResultInfo; their message is shown as-is.
                ServerResultInfo info = (ServerResultInfo) result;
                Toast.makeText(getApplicationContext(), info.getResultMessage(), Toast.LENGTH_SHORT).show();
            }
        }, guardianInfo.getSn(), guardianInfo.getUid());
    }

    /**
     * 监护人白名单操作：0 删除，1 添加，2 编辑
     *
     * @param phone
     */
    private void watchWhiteListOperation(final String phone, final String name, final int type, final String file) {
        // file is null for dialog actions and holds the cropped image path when a portrait is
        // uploaded with type 2.
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplicationContext());

        // Add and edit keep their progress wheel in the content holder, while delete keeps it in
        // the header. That is why each type looks it up in a different view.
        if (type == 1) {
            if (mAddDialog != null) {
                ((ProgressWheel) mAddDialog.getHolderView().findViewById(R.id.dialog_load_progressbar)).
                        setVisibility(View.VISIBLE);
            }
        } else if (type == 0) {
            if (mDeleteDialog != null) {
                ((ProgressWheel) mDeleteDialog.getHeaderView().findViewById(R.id.dialog_load_progressbar)).
                        setVisibility(View.VISIBLE);
            }
        } else if (type == 2) {
            if (mEditDialog != null) {
                ((ProgressWheel) mEditDialog.getHolderView().findViewById(R.id.dialog_load_progressbar)).
                        setVisibility(View.VISIBLE);
            }
        }

        // Without watch info, no request is sent and the user is told the watch data is still
        // downloading.
        if (mWatchInfo == null) {
            Toast.makeText(this, R.string.watch_information_downloading, Toast.LENGTH_SHORT).show();
        } else {
            serverManager.watchWhiteListOperation(new AppServerManager.PostDataCallback() {

                @Override
                public void PostDataSucc(Object datas) {
                    ServerResultInfo info = (ServerResultInfo) datas;
                    if (type == 1) {
                        if (mAddDialog != null) {
                            ((ProgressWheel) mAddDialog.getHolderView().findViewById(R.id.dialog_load_progressbar)).
                                    setVisibility(View.INVISIBLE);
                        }
                    } else if (type == 0) {
                        if (mDeleteDialog != null) {
                            ((ProgressWheel) mDeleteDialog.getHeaderView().findViewById(R.id.dialog_load_progressbar)).
                                    setVisibility(View.INVISIBLE);
                        }
                    } else if (type == 2) {
                        if (mEditDialog != null) {
                            ((ProgressWheel) mEditDialog.getHolderView().findViewById(R.id.dialog_load_progressbar)).
                                    setVisibility(View.INVISIBLE);
                        }
                    }
                    // A non-zero result code is a server-side rejection. Its message is shown and
                    // the dialog stays open, so the user can retry.
                    if (info.getResultCode() != 0) {
                        Toast.makeText(getApplicationContext(), info.getResultMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        if (type == 1) {
                            Toast.makeText(getApplicationContext(), R.string.guardian_manager_dialog_add_success,
                                    Toast.LENGTH_SHORT).show();
                            if (mAddDialog != null && mAddDialog.isShowing()) {
                                mAddDialog.dismiss();
                            }
                            WatchInfo watchInfo = SqliteHelper.getInstance(getApplicationContext()).getConcernedWatchByUid();
                            if (watchInfo != null) {
                                // Keeps the locally stored bind count in step with the server:
                                // plus one on add. A delete lowers it by one when the stored count
                                // is at least 0.
                                watchInfo.setBindNumber(watchInfo.getBindNumber() + 1);
                                SqliteHelper.getInstance(getApplicationContext()).insertWatch(watchInfo);
                            }
                        } else if (type == 0) {
                            Toast.makeText(getApplicationContext(), R.string.guardian_manager_delete_success,
                                    Toast.LENGTH_SHORT).show();
                            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                                mDeleteDialog.dismiss();
                            }
                            WatchInfo watchInfo = SqliteHelper.getInstance(getApplicationContext()).getConcernedWatchByUid();
                            if (watchInfo != null && watchInfo.getBindNumber() >= 0) {
                                watchInfo.setBindNumber(watchInfo.getBindNumber() - 1);
                                SqliteHelper.getInstance(getApplicationContext()).insertWatch(watchInfo);
                            }
                        } else if (type == 2) {
                            Toast.makeText(getApplicationContext(), R.string.guardian_manager_edit_sucess,
                                    Toast.LENGTH_SHORT).show();
                            if (mEditDialog != null && mEditDialog.isShowing()) {
                                mEditDialog.dismiss();
                            }
                        }
                        // Every successful operation reloads the whole list from scratch rather
                        // than patching single rows.
                        refreshGuardiansList();
                    }
                }

                @Override
                public void PostDataError(Object result) {
                    // The error result is cast to ServerResultInfo before its message is shown.
                    ServerResultInfo info = (ServerResultInfo) result;
                    Toast.makeText(getApplicationContext(), info.getResultMessage(), Toast.LENGTH_SHORT).show();
                    if (type == 1) {
                        if (mAddDialog != null) {
                            ((ProgressWheel) mAddDialog.getHolderView().findViewById(R.id.dialog_load_progressbar)).
                                    setVisibility(View.INVISIBLE);
                        }
                    } else if (type == 0) {
                        if (mDeleteDialog != null) {
                            ((ProgressWheel) mDeleteDialog.getHeaderView().findViewById(R.id.dialog_load_progressbar)).
                                    setVisibility(View.INVISIBLE);
                        }
                    } else if (type == 2) {
                        if (mEditDialog != null) {
                            ((ProgressWheel) mEditDialog.getHolderView().findViewById(R.id.dialog_load_progressbar)).
                                    setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }, mWatchInfo.getSn(), phone, name, type, file);
        }
    }

    /**
     * Request codes for startActivityForResult. The contacts picker separately uses the literal
     * 100.
     */
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
    private static final int PHOTO_REQUEST_GALLERY = 1;// 从相册中选择
    private static final int PHOTO_REQUEST_CAREMA = 2;// 从相机中选择

    // 拍照
    private void startCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 下面这句指定调用相机拍照后的照片存储的路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"clip_temp.jpg")));
        startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
    }

    // 本地图库选择
    private void startAlbum() {
        try {
            // If no app handles ACTION_GET_CONTENT, the ActivityNotFoundException triggers a retry
            // with ACTION_PICK on the external images collection. Any error from that retry is
            // swallowed.
            Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT,null);
            pictureIntent.setType("image/*");
            startActivityForResult(pictureIntent, PHOTO_REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            try {
                Intent pictureIntent = new Intent(Intent.ACTION_PICK,null);
                pictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                startActivityForResult(pictureIntent, PHOTO_REQUEST_GALLERY);

            } catch (Exception e2) {
                e.printStackTrace();

            }

        }

    }

    // 从相册中选择照片获取url
    private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
        // Reads the DATA column of the first row the content resolver returns.
        // getColumnIndexOrThrow throws IllegalArgumentException when that column is absent, and
        // getFilePath does not catch it.
        Cursor c = getContentResolver().query(mUri, null, null, null, null);
        c.moveToFirst();
        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        c.close();
        return path;
    }

    public String getFilePath(Uri mUri) {
        String filePath = null;
        try {
            // A file: URI already carries the path, so it is used directly. Any other scheme goes
            // through the content resolver, and a FileNotFoundException there yields null.
            if (mUri.getScheme().equals("file")) {
                filePath = mUri.getPath();
            } else
                filePath = getFilePathByUri(mUri);
        } catch (FileNotFoundException e) {
        }
        return filePath;
    }

    private void startCropImageActivity(String filePath) {
        // Opens the crop screen with PHOTO_REQUEST_CUT, so its result comes back to
        // onActivityResult as the cropped image path.
        ClipImageActivity.startActivity(this, filePath, PHOTO_REQUEST_CUT);
    }

    private void showHeadPortraitDialog() {
        mHeadPortraitDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.head_portrait_dialog_content))
                .setHeader(R.layout.head_portrait_dialog_header)
                .setCancelable(true)
                .setGravity(Gravity.BOTTOM)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.head_portrait_dialog_capture) {
                            startCapture();
                            mHeadPortraitDialog.dismiss();
                        } else if (view.getId() == R.id.head_portrait_dialog_album) {
                            startAlbum();
                            mHeadPortraitDialog.dismiss();
                        } else if (view.getId() == R.id.head_portrait_dialog_cancel) {
                            mHeadPortraitDialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(null)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setExpanded(false)
                .create();

        mHeadPortraitDialog.show();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Portrait flow: gallery or camera, then crop, then upload. The contacts pick (code 100)
        // fills the add dialog.
        switch (reqCode) {
            case PHOTO_REQUEST_GALLERY:
                // 从相册返回的数据
                if (data != null) {
                    // 得到图片的全路径
                    Uri uri = data.getData();
                    // The gallery result is turned into a filesystem path before cropping. A null
                    // path is passed on to the crop activity unchanged.
                    String filePath = getFilePath(uri);
                    startCropImageActivity(filePath);
                }

                break;
            case PHOTO_REQUEST_CAREMA:
                // 从相机返回的数据
                String path = Environment.getExternalStorageDirectory() + "/clip_temp.jpg";
                // Only a confirmed capture is cropped; a cancelled camera leaves the temporary
                // file unused.
                if (resultCode == RESULT_OK) {
                    startCropImageActivity(path);
                }

                break;

            case PHOTO_REQUEST_CUT:
                // 从剪切图片返回的数据
                if (data != null) {
                    String cropImagePath = data.getStringExtra("crop_image");
                    if (mCurrentEditGuardian != null) {
                        // Every row whose uid matches the edited guardian shows the local cropped
                        // file at once. The upload below then sends the same path to the server as
                        // an edit.
                        for (GuardianInfo info : mList) {
                            if (!StringUtils.isEmpty(info.getUid()) && info.getUid().equals(mCurrentEditGuardian.getUid())) {
                                info.setIcon(cropImagePath);
                                info.setLocalHeadIcon(true);
                            }
                        }

                        mAdapter.notifyDataSetChanged();

                        watchWhiteListOperation(mCurrentEditGuardian.getPhone(), mCurrentEditGuardian.getName(), 2, cropImagePath);
                    }
                }

                break;

            case 100:
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    // The picked contact row gives its _ID and HAS_PHONE_NUMBER flag. A flag of
                    // "1" triggers a second query on the phone table filtered by that contact id.
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        // 查询联系人的电话号码
                        String hasPhone = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                    + " = ?", new String[] { id }, null);

                            // Only the first phone row is used; its data1 column holds the number.
                            phones.moveToFirst();
                            String cNumber = phones
                                    .getString(phones.getColumnIndex("data1"));
                            // Fields are filled only while the add dialog is still showing and the
                            // value is non-empty, so a dismissed dialog is left untouched.
                            if (mAddDialog.isShowing() && !StringUtils.isEmpty(cNumber)) {
                                ((EditText) mAddDialog.getHolderView().findViewById(R.id.telephone_edit)).setText(cNumber);
                            }
                        }
                        String name = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        if (mAddDialog.isShowing() && !StringUtils.isEmpty(name)) {
                            ((EditText) mAddDialog.getHolderView().findViewById(R.id.name_edit)).setText(name);
                        }

                }
            }
            break;
        default:
            break;
        }
    }

}
