/*
 * Lets the user set the SIM phone number of a watch passed in the launching Intent as a BabyInfo.
 * The save button is shown only while the text passes AppUtils.checkPhoneNum. Saving posts the
 * watch serial and the number to the server; on result code 0 it stores the number on the local
 * WatchInfo record, adds or updates the contact entry, saves the BabyInfo with the new phone and
 * closes. Failures show the server's message in a toast. The WatchInfo record is looked up by the
 * BabyInfo's serial and is dereferenced without a null check, so it must already exist in
 * SqliteHelper.
 */
package com.zalvazo.childrenwatch;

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
import android.widget.Toast;

import com.zalvazo.childrenwatch.common.ContactsManager;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class WatchSimSetActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private Button mToolbarActionButton;
    private EditText mTelephoneEdit;
    private SystemBarTintManager mTintManager;
    private ProgressWheel mLoadPb;

    /**
     * Read from the Intent and may be null; if so, no hint is set and saving is skipped.
     */
    private BabyInfo mWatchInfo;

    private static final int SAVE_PHONE = 1;
    /**
     * SAVE_PHONE writes the typed number to the local watch record and closes the screen without
     * contacting the server.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_PHONE:
                    WatchInfo watchInfo = SqliteHelper.getInstance(getApplicationContext())
                            .getConcernedWatchBySn(mWatchInfo.getSn());
                    watchInfo.setWatchTelephone(mTelephoneEdit.getText().toString());

                    SqliteHelper.getInstance(getApplicationContext()).insertWatch(watchInfo);
                    mLoadPb.setVisibility(View.INVISIBLE);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_sim_set_layout);
        // Must run before initViews, which reads mWatchInfo to fill in the hint.
        mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);

        initSystemBar();
        initViews();
        // Runs after initViews because the text watcher toggles the action button found there.
        initDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can track this screen's session.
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

    /**
     * *****************************
     * 初始化系统通知栏
     * *****************************
     */

    private void initSystemBar() {
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    /**
     * *****************************
     * 初始化views
     * *****************************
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

        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);

        mToolbarBack.setOnClickListener(this);
        mToolbarActionButton.setOnClickListener(this);

        mToolbarTitle.setText(R.string.watch_sim_set_title);
        mToolbarActionButton.setText(R.string.electronic_fence_save);
        mLoadPb.setBarColor(getResources().getColor(R.color.second_colorPrimary));
        // Stays hidden until a save request is in flight.
        mLoadPb.setVisibility(View.INVISIBLE);

        if (mWatchInfo != null) {
            WatchInfo watchInfo = SqliteHelper.getInstance(getApplicationContext())
                    .getConcernedWatchBySn(mWatchInfo.getSn());
            // The stored number appears only as a hint, so the field starts empty and the user has
            // to type a full number to save.
            mTelephoneEdit.setHint(watchInfo.getWatchTelephone());
        }
    }

    private void initDatas() {
        mTelephoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked on every edit, so the save button is visible only while the whole text
                // is a valid number.
                if (AppUtils.checkPhoneNum(s.toString())) {
                    mToolbarActionButton.setVisibility(View.VISIBLE);
                } else {
                    mToolbarActionButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * *****************************
     * 监听点击事件
     * *****************************
     */

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_left_view) {
            finish();
        } else if (v.getId() == R.id.toolbar_right_action) {
            // Saving also needs watch info and non-empty text; the number's format was already
            // enforced through the button's visibility.
            if (mWatchInfo != null && !StringUtils.isEmpty(mTelephoneEdit.getText().toString())) {
                updateWatchSim();
            }
        }
    }

    private void updateWatchSim() {
        AppApplication appApplication = (AppApplication) getApplication();
        AppServerManager appServerManager = AppServerManager.getInstance(appApplication);
        // Fetched before the request so the success callback updates this same record. The server
        // call uses this record's getWatchSn, while the lookup uses the BabyInfo's getSn.
        final WatchInfo watchInfo = SqliteHelper.getInstance(getApplicationContext())
                .getConcernedWatchBySn(mWatchInfo.getSn());
        // Shown until either callback hides it again.
        mLoadPb.setVisibility(View.VISIBLE);

        appServerManager.watchSimOperation(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                ServerResultInfo serverResultInfo = (ServerResultInfo) datas;
                // Only result code 0 counts as success; any other code shows the server's message
                // and keeps the screen open.
                if (serverResultInfo.getResultCode() == 0) {
                    watchInfo.setWatchTelephone(mTelephoneEdit.getText().toString());
                    SqliteHelper.getInstance(getApplicationContext()).insertWatch(watchInfo);
                    ContactsManager contactsManager = new ContactsManager(WatchSimSetActivity.this);
                    // Runs before setPhone below, so mWatchInfo still carries its previous phone.
                    // A BabyInfo without a phone gets a new contact entry; otherwise the existing
                    // entry is updated.
                    if (StringUtils.isEmpty(mWatchInfo.getPhone()) && !AppUtils.checkPhoneNum(mWatchInfo.getPhone())) {
                        mWatchInfo.setPhone(mTelephoneEdit.getText().toString());
                        contactsManager.addSupportIcon(mWatchInfo);
                    } else {
                        contactsManager.updateSupportIcon(mTelephoneEdit.getText().toString(), mWatchInfo);
                    }
                    // Set in both branches so that the BabyInfo saved next always holds the new
                    // number.
                    mWatchInfo.setPhone(mTelephoneEdit.getText().toString());
                    SqliteHelper.getInstance(getApplicationContext()).insertBabyInfo(mWatchInfo);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), serverResultInfo.getResultMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                // The error payload is cast to ServerResultInfo, so the server manager has to
                // deliver one to this callback.
                ServerResultInfo serverResultInfo = (ServerResultInfo) result;
                Toast.makeText(getApplicationContext(), serverResultInfo.getResultMessage(), Toast.LENGTH_SHORT).show();
            }
        }, watchInfo.getWatchSn(), mTelephoneEdit.getText().toString());
    }
}
