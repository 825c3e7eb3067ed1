/*
 * Lets the user pick their relation to the child from a parent group, a grandparent group and a
 * multi-line list of other relatives. Each pick clears the other two groups and schedules a
 * delayed SAVE_INFORMATION message. The handler then writes the relation into the BabyInfo, sets
 * it as the result, and either finishes (edit mode 2) or calls bindOrLogin. That method sends a
 * logged-out user to login, opens the main screen when there is no BabyInfo, or binds the watch on
 * the server. After a bind in watch_add_mode 2, getBindWatchs merges the server's watch list into
 * the local database and opens the watch manager.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchList;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.view.MultiLineRadioGroup;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;
import net.soulwolf.widget.materialradio.listener.OnCheckedChangeListener;

/**
 * 设置宝贝角色
 *
 */
public class ChildRoleSet extends AppCompatActivity implements View.OnClickListener , OnCheckedChangeListener ,MultiLineRadioGroup.OnCheckedChangedListener{

    /**
     * Request code a caller can use to start this screen for a result; nothing in this class reads
     * it.
     */
    public static final int BABY_ROLE_EDIT_REQUEST_CODE = 500;
    //0注册进入 1手表出入 2编辑宝贝信息
    public static final String START_MODE = "start_mode";

    /**
     * The only message code the handler acts on; removeMessages with this code cancels a save that
     * is still pending.
     */
    private static final int SAVE_INFORMATION = 1;

    private SystemBarTintManager mTintManager;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private MaterialRadioGroup mRoleFatherMotherGroup;
    private MaterialRadioGroup mRoleGrandFatherMotherGroup;
    private MultiLineRadioGroup mRoleRelativeGroup;
    private ProgressWheel mLoadPb;

    /**
     * Filled by initDatas from the childroles array. onItemChecked indexes it by the relative
     * group's item position, so those positions must follow this array's order.
     */
    private String[] mRoleRelatives;

    private BabyInfo mBabyInfo;

    /**
     * Defaults to 1; the value 2 means editing, where the screen finishes after saving instead of
     * binding.
     */
    private int mStartMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_role_set_layout);

        // May be null. The save handler and bindOrLogin check for this, and the bind and
        // watch-list paths run only after bindOrLogin has found it non-null.
        mBabyInfo = (BabyInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        mStartMode = getIntent().getIntExtra(START_MODE,1);

        initSystemBar();
        initViews();
        initDatas();

        ActivityManager.getInstance().pushOneActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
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

    private void initSystemBar()
    {
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    private void initViews()
    {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle = (TextView)findViewById(R.id.title);
        mRoleFatherMotherGroup = (MaterialRadioGroup)findViewById(R.id.child_role_father_mother);
        mRoleGrandFatherMotherGroup = (MaterialRadioGroup)findViewById(R.id.child_role_grand_father_mother);
        mRoleRelativeGroup = (MultiLineRadioGroup)findViewById(R.id.child_role_relative);
        mLoadPb = (ProgressWheel)findViewById(R.id.load_progressbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mToolbarBack = (TextView)findViewById(R.id.toolbar_left_view);
        mToolbarBack.setOnClickListener(this);

        mToolbarTitle.setText(R.string.child_role_select_title);
        if(mBabyInfo != null)
        {

        }

        // All three groups report to this activity, and the callbacks tell them apart by group id.
        // Calls that report id -1 or an unchecked item are ignored, so clearing the other groups
        // cannot schedule a save.
        mRoleFatherMotherGroup.setOnCheckedChangeListener(this);
        mRoleGrandFatherMotherGroup.setOnCheckedChangeListener(this);
        mRoleRelativeGroup.setOnCheckChangedListener(this);
    }

    private void initDatas()
    {
        mRoleRelatives = getResources().getStringArray(R.array.childroles);
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_left_view)
        {
            // Back returns the BabyInfo as it stands, which holds only a relation the handler has
            // already saved; a pick still waiting out its delay is not in it.
            if(mStartMode == 2){
                Intent intent = new Intent();
                intent.putExtra(AppUtils.WATCH_INFO_KEY, mBabyInfo);
                setResult(RESULT_OK, intent);
            }
            ActivityManager.getInstance().popOneActivity(this);
        }
    }

    @Override
    public void onCheckedChanged(MaterialRadioGroup group, int checkedId, boolean isChecked) {
        if(group.getId() == R.id.child_role_father_mother)
        {
            if(checkedId != -1)
            {
                if(isChecked)
                {
                    // Only one relation may be chosen across all three groups, so the other two
                    // are cleared before the save is scheduled.
                    mRoleGrandFatherMotherGroup.clearCheck();
                    mRoleRelativeGroup.clearChecked();
                    int resId = 0;
                    if(checkedId == R.id.dad)
                    {resId = R.string.child_role_dad;}
                    else if(checkedId == R.id.mam)
                    {resId = R.string.child_role_mam;}
                    Message message = new Message();
                    message.what = SAVE_INFORMATION;
                    message.obj = getResources().getString(resId);
                    // The save is posted after a delay rather than run at once. A save still
                    // pending from an earlier pick is dropped, so only the last pick is saved.
                    mHandler.removeMessages(SAVE_INFORMATION);
                    mHandler.sendMessageDelayed(message, 500);
                }
            }
        }else if(group.getId() == R.id.child_role_grand_father_mother)
        {
            if(checkedId != -1)
            {
                if(isChecked)
                {
                    mRoleFatherMotherGroup.clearCheck();
                    mRoleRelativeGroup.clearChecked();
                    int resId = 0;
                    // Each button id maps to a string resource; what gets saved is the resolved
                    // text, not the id.
                    if(checkedId == R.id.nainai)
                    {resId = R.string.child_role_nainai;}
                    else if(checkedId == R.id.yeye)
                    {resId = R.string.child_role_yeye;}
                    else if(checkedId == R.id.waipo)
                    {resId = R.string.child_role_waipo;}
                    else if(checkedId == R.id.waigong)
                    {resId = R.string.child_role_waigong;}
                    Message message = new Message();
                    message.what = SAVE_INFORMATION;
                    message.obj = getResources().getString(resId);
                    mHandler.removeMessages(SAVE_INFORMATION);
                    mHandler.sendMessageDelayed(message, 500);
                }
            }
        }
    }

    @Override
    public void onItemChecked(MultiLineRadioGroup group, int position, boolean checked) {
        if(checked)
        {
            mRoleFatherMotherGroup.clearCheck();
            mRoleGrandFatherMotherGroup.clearCheck();

            Message message = new Message();
            message.what = SAVE_INFORMATION;
            message.obj = mRoleRelatives[position];
            mHandler.removeMessages(SAVE_INFORMATION);
            // Picks from the relative list wait 300 ms instead of 500 ms. Because all three groups
            // share the message code, a save pending from either radio group is cancelled here
            // too.
            mHandler.sendMessageDelayed(message, 300);
        }
    }

    /**
     * The handler is created with no Looper argument while the activity is being constructed on
     * the main thread, so saves run on the main thread and may update views and start activities.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case SAVE_INFORMATION:
                    // A result is set even when there is no BabyInfo; it then carries a null
                    // extra.
                    if(mBabyInfo != null)
                        mBabyInfo.setRelative((String)msg.obj);
                    Intent intent = new Intent();
                    intent.putExtra(AppUtils.WATCH_INFO_KEY,mBabyInfo);
                    setResult(RESULT_OK, intent);

                    // Editing ends here with the result set above; the setup flows go on to bind
                    // the watch or to log in.
                    if(mStartMode != 2)
                        bindOrLogin();
                    else
                        finish();
                    break;
            }
        }
    };

    private void bindOrLogin()
    {
        AppServerManager mAppServerManager =AppServerManager.getInstance((AppApplication) getApplication());
        // A non-empty user id counts as logged in.
        if(!StringUtils.isEmpty(mAppServerManager.getUserId()))
        {
            if(mBabyInfo != null)
            {
                // The watch is bound to the logged-in user, so the uid is set on the BabyInfo
                // before the request.
                mBabyInfo.setUid(mAppServerManager.getUserId());
                bindOrUpdateWatch();
            }
            else{
                mLoadPb.setVisibility(View.INVISIBLE);

                //已登录则跳转至主界面
                ActivityManager.getInstance().finishAllActivity();
                Intent intent = new Intent(this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            //未登录则进入登录界面
            Intent intent = new Intent(this,UserLoginActivity.class);
            // The BabyInfo, which may be null, goes along to the login screen in the intent's
            // extras.
            Bundle b = new Bundle();
            b.putSerializable(AppUtils.WATCH_INFO_KEY,mBabyInfo);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    private void bindOrUpdateWatch()
    {
        AppServerManager mAppServerManager = AppServerManager.getInstance((AppApplication)getApplicationContext());
        // A default name from resources is sent when none was entered.
        if(StringUtils.isEmpty(mBabyInfo.getUserName()))
            mBabyInfo.setUserName(getResources().getString(R.string.child_default_name));
        mAppServerManager.bindUpdateWath(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                ServerResultInfo mResultInfo = (ServerResultInfo)datas;
                // Code 0 is success, and 360 and 361 show the server's message; any other success
                // code only hides the progress wheel.
                switch (mResultInfo.getResultCode())
                {
                    case 0:
                        int addWatchMode = getIntent().getIntExtra("watch_add_mode", 1);
                        Toast.makeText(getApplicationContext(),R.string.watch_device_bind_success,Toast.LENGTH_SHORT).show();
                        // Add mode 2 (defaulting to 1 when absent) refreshes the bound-watch list
                        // and opens the watch manager; any other mode clears the stack and opens
                        // the main screen.
                        if(addWatchMode == 2){
                            getBindWatchs();
                        } else {
                            ActivityManager.getInstance().finishAllActivity();
                            Intent intent = new Intent(ChildRoleSet.this,MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        break;
                    case 360:
                    case 361:
                        Toast.makeText(getApplicationContext(),mResultInfo.getResultMessage(),Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                ServerResultInfo mResultInfo = (ServerResultInfo)result;
                // On 362 the server's own message is shown; any other failure shows the generic
                // bind-failure text.
                if(mResultInfo.getResultCode() == 362)
                {
                    Toast.makeText(getApplicationContext(),mResultInfo.getResultMessage(),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),R.string.watch_device_bind_fail,Toast.LENGTH_SHORT).show();
                }
            }
        },mBabyInfo);

    }


    /**
     * 手动插入关注手表
     */
    private void insertWatchMannual() {
        // Builds a local record from the child data just bound: its serial, relation and name.
        WatchInfo mWatchInfo = new WatchInfo();
        mWatchInfo.setWatchSn(mBabyInfo.getSn());
        mWatchInfo.setRelative(mBabyInfo.getRelative());
        mWatchInfo.setWatchName(mBabyInfo.getUserName());


        WatchList mBindWatch = SqliteHelper.getInstance(getApplicationContext()).getWatchByUid();
        // When the user has no stored watches yet, this first one is marked as concerned;
        // otherwise the flag is not set here.
        if(mBindWatch == null  || mBindWatch.getWatchs() == null || mBindWatch.getWatchs().isEmpty())
            mWatchInfo.setIsConcern(1);

        SqliteHelper.getInstance(getApplicationContext()).insertWatch(mWatchInfo);

    }

    /**
     * 返回关注手表界面
     */
    private void backToManagerActivity()
    {
        Intent intent = new Intent(this,WatchManagerActivity.class);
        Bundle b = new Bundle();
        // The BabyInfo is attached only when present. CLEAR_TOP makes an existing watch manager on
        // the stack come forward and closes the screens above it.
        if(mBabyInfo != null)
            b.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
        intent.putExtras(b);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void getBindWatchs()
    {
        final SqliteHelper dbHelper = SqliteHelper.getInstance(getApplicationContext());
        AppServerManager mAppServerManager = AppServerManager.getInstance((AppApplication)getApplicationContext());
        // The wheel is shown for the request and hidden in both callbacks.
        mLoadPb.setVisibility(View.VISIBLE);
        mAppServerManager.getBindWatch(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                WatchList watchList = (WatchList)datas;

                mLoadPb.setVisibility(View.INVISIBLE);

                // An empty server list falls back to storing the just-bound watch from the
                // BabyInfo.
                if(watchList != null && watchList.getWatchs().isEmpty())
                {
                    insertWatchMannual();
                }else if(watchList != null){
                    //判断是否有删除的关注手表
                    if(SqliteHelper.getInstance(getApplicationContext()).getBindWatchNumber() > watchList.getWatchs().size()){
                        WatchList sqliteWatchList = SqliteHelper.getInstance(getApplicationContext()).getWatchByUid();
                        boolean isContainsInBindWatch = false;
                        for(WatchInfo info : sqliteWatchList.getWatchs()){
                            // The flag is reset for each local watch before that watch is compared
                            // with every server serial.
                            isContainsInBindWatch = false;
                            for(WatchInfo serverInfo : watchList.getWatchs()){
                                if(info.getWatchSn().equals(serverInfo.getWatchSn())){
                                    isContainsInBindWatch = true;
                                }
                            }
                            if(!isContainsInBindWatch){
                                //进行删除
                                SqliteHelper.getInstance(getApplicationContext()).deleteWatch(info.getWatchSn());
                            }
                        }
                    }
                    //结果不为空的情况
                    int isCocern = 0;
                    // Each server watch is inserted and their concern flags are ORed together:
                    // flags 0, 0, 1 give 1, and nothing more is changed.
                    for(WatchInfo info : watchList.getWatchs())
                    {
                        isCocern |= info.getIsConcern();
                        dbHelper.insertWatch(info);
                    }
                    if(isCocern == 0 && watchList.getWatchs() != null && !watchList.getWatchs().isEmpty())
                    {
                        // With every flag 0, the first watch in server order is marked as
                        // concerned.
                        dbHelper.updateWatchConcernStatu(watchList.getWatchs().get(0).getWatchSn(), 1);
                    }
                }

                // The watch manager is opened whether the list was null, empty or filled.
                backToManagerActivity();
            }

            @Override
            public void PostDataError(final Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                //手动插入关注手表
                insertWatchMannual();
                // A failed fetch still stores the just-bound watch from the BabyInfo and opens the
                // watch manager.
                backToManagerActivity();
            }
        },mAppServerManager.getUserId());
    }
}
