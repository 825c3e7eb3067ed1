/*
 * Routes the app's entry point to the first real screen and then closes itself, so it never stays
 * in the back stack. The choice rests on AppServerManager: a login in progress or a stored user id
 * leads to MainActivity, and anything else leads to AddDeviceActivity.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.utils.StringUtils;

/**
 * Launcher screen, also opened by the notifications: MainActivity for a logged-in user,
 * AddDeviceActivity otherwise, then it closes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A notification tapped while the app runs brings its task back; the screens already
        // there are shown as they were.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        AppServerManager serverManager = AppServerManager.getInstance((AppApplication) getApplication());
        // initLoginInfo runs only while no login is in progress, and isLogining() is read again
        // afterwards, so the choice below sees its effect.
        if (!serverManager.isLogining()) {
            serverManager.initLoginInfo();
        }
        boolean logined = serverManager.isLogining() || !StringUtils.isEmpty(serverManager.getUserId());
        startActivity(new Intent(this, logined ? MainActivity.class : AddDeviceActivity.class));
        finish();
    }
}
