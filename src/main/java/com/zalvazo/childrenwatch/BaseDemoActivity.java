/*
 * Bare toolbar screen. onCreate sets the demo layout, tints the status bar with
 * second_colorPrimary and installs the toolbar as the action bar with its own title, logo and home
 * view hidden, so the layout's title and back text views take their place.
 */
package com.zalvazo.childrenwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class BaseDemoActivity extends AppCompatActivity implements View.OnClickListener {

    private SystemBarTintManager mTintManager;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity_demo_layout);
        initSystemBar();
        initViews();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    private void initSystemBar(){
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    private void initViews(){
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle = (TextView)findViewById(R.id.title);
        mToolbarBack = (TextView)findViewById(R.id.toolbar_left_view);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarBack.setOnClickListener(this);
    }

    /**
     * The back text view is the only view registered with this listener, and a click on it closes
     * the screen.
     */
    @Override public void onClick(View view) {
        if(view.getId() == R.id.toolbar_left_view){
            finish();
        }
    }

}
