/*
 * Test screen for exercising server calls. The token register button sends a fixed token through
 * AppServerManager and logs the reply, and the toolbar back view closes the screen. onCreate tints
 * the status bar, then wires the toolbar and both buttons to the single onClick dispatcher, which
 * picks the action from the clicked view's id.
 */
package com.zalvazo.childrenwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Test activity for demo of the security and data request.
 */

public class SecurityDemoActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private Button mTokenRegister;
    private Button mDataRequest;

    private SystemBarTintManager mTintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_activity_demo_layout);
        initSystemBar();
        initViews();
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
    /**
     * The action bar's own title, logo and home icon are hidden so the toolbar shows only its
     * custom views. All three clickable views share this activity as their listener.
     */
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.title);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
        mTokenRegister = (Button) findViewById(R.id.token_register_button);
        mDataRequest = (Button) findViewById(R.id.request_button);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mToolbarBack.setOnClickListener(this);
        mTokenRegister.setOnClickListener(this);
        mDataRequest.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_left_view) {
            finish();
        } else if (v.getId() == R.id.token_register_button) {
            tokenRegister();
        } else if (v.getId() == R.id.request_button) {

        }
    }

    /**
     * Uses the application-wide AppServerManager instance. Both callbacks only log the reply under
     * the Children_Watch tag, so nothing on screen changes whether the call succeeds or fails.
     */
    private void tokenRegister() {
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
        serverManager.tokenRegister(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                // The reply object is cast to ServerResultInfo, so a reply of any other type
                // throws ClassCastException inside the callback.
                ServerResultInfo result = (ServerResultInfo)datas;
                Log.i("Children_Watch", "PostDataSucc : " + result.toString());
            }

            @Override
            public void PostDataError(Object result) {
                ServerResultInfo info = (ServerResultInfo)result;
                Log.i("Children_Watch", "PostDataError : " + info.toString());
            }
        }, "123");
    }
}
