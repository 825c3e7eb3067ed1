/*
 * Lets the user enter a verification code for a watch, then forwards that watch to the child role
 * setup screen. The watch details arrive as a serializable intent extra. The phone number from
 * those details is shown in the input hint. The toolbar submit button is visible only while the
 * typed text passes a length check. Submitting stores the code on the watch object, shows a
 * spinner, and posts a delayed handler message. That message hides the spinner and starts the next
 * screen with the watch and the add mode.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class IdentityVerificationSetActivity extends AppCompatActivity implements View.OnClickListener{
    private SystemBarTintManager mTintManager;
    private Toolbar mToolbar;
    private TextView mToolbarBack;
    private TextView mToolbarTitle;
    private Button mToolbarActionButton;
    private EditText mTelephoneEdit;
    /**
     * May be null if the launching intent lacks the extra; then no hint is set and submit does
     * nothing.
     */
    private BabyInfo mWatchInfo;
    private ProgressWheel mLoadPb;
    /**
     * The only message code the handler reacts to; it moves on to the next screen.
     */
    private static final int COMMIT_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identity_verification_layout);
        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(
                AppUtils.WATCH_INFO_KEY);
        // Registers with the shared activity stack so the toolbar back button can pop this screen
        // later.
        ActivityManager.getInstance().pushOneActivity(this);
        initSystemBar();
        initViews();
        initDatas();
    }
    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * 系统状态栏颜色
     */
    private void initSystemBar(){
        mTintManager = new SystemBarTintManager(this);// 透明状态栏
        mTintManager.setStatusBarTintEnabled(true);
        // 自定义颜色
        mTintManager.setStatusBarTintColor(getResources().getColor(
                R.color.second_colorPrimary));
    }
    /**
     * 初始化界面元素
     */
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.title);
        mTelephoneEdit = (EditText) findViewById(R.id.telephone_edit);
        mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // ToolBar上面顶部的左右按钮
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);
        mToolbarBack.setOnClickListener(this);
        mToolbarActionButton.setOnClickListener(this);
        mToolbarTitle.setText(R.string.identify_verification_title);
        mToolbarActionButton.setText(R.string.remind_setting_submit);
        mLoadPb.setBarColor(getResources().getColor(
                R.color.second_colorPrimary));
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        mLoadPb.setVisibility(View.INVISIBLE);
    }
    /**
     * 初始化输入提示和输入监听
     */
    private void initDatas(){
        if(mWatchInfo != null){
            // The phone number is wrapped in parentheses before being substituted into the hint
            // string resource.
            mTelephoneEdit.setHint(String.format(getResources().getString(
                                            R.string.identify_verification_edit_hit), "("+mWatchInfo.getPhone()+")"));
        }
        mTelephoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the submit button tracks the current text; GONE removes
                // it from the layout entirely.
                if(AppUtils.checkVertifiyFixedLength(s.toString())){
                    mToolbarActionButton.setVisibility(View.VISIBLE);
                }else{
                    mToolbarActionButton.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_left_view){//返回
            // Back goes through the shared activity stack instead of the default back handling.
            ActivityManager.getInstance().popOneActivity(this); 
        }else if(v.getId() == R.id.toolbar_right_action){//验证信息提交
            if(mWatchInfo != null){
                mLoadPb.setVisibility(View.VISIBLE);
                // The code is written into the same watch object that the handler later forwards.
                mWatchInfo.setVertifyCode(mTelephoneEdit.getText().toString());
                // Nothing is sent anywhere here; the 500 ms delay only keeps the spinner visible
                // briefly before moving on.
                mHandler.sendEmptyMessageDelayed(COMMIT_CODE, 500);
            }
        }
    }
    /**
     * Created without a Looper, so it binds to the thread building the activity (the main thread),
     * and view updates here run on the UI thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMIT_CODE:
                    mLoadPb.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(IdentityVerificationSetActivity.this, ChildRoleSet.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
                    // Passes on the add mode from the incoming intent, defaulting to 1 when it is
                    // absent.
                    bundle.putInt("watch_add_mode", getIntent().
                                        getIntExtra("watch_add_mode", 1));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                default:
                    break;
            } 
        };
    };
}
