/*
 * Lets the user pick which weekdays an alarm repeats on and hands the choice back to the calling
 * screen. onCreate reads the current AlarmRepeatMode from the intent, builds a multiple-choice
 * list from the alarm_repeat_mode string array and pre-checks one row per day set in that mode.
 * Leaving by either the back key or the toolbar back view goes through returnToBack, which builds
 * a fresh AlarmRepeatMode from the checked rows and returns it with RESULT_OK. Both directions use
 * the same row-to-day mapping, so the string array order must match it.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class RepeatModeActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int ALARM_REPEAT_MODE_SET = 1;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mToolbarBack;
    private SystemBarTintManager mTintManager;
    private ListView mListView;

    private String[] mRepeatTypes;

    private AlarmRepeatMode mRepeatMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeat_mode_layout);
        // Null when the caller puts no mode under ALARM_REPEAT_MODE_KEY; initDatas then leaves
        // every row unchecked.
        mRepeatMode = (AlarmRepeatMode)getIntent().getSerializableExtra(AppUtils.ALARM_REPEAT_MODE_KEY);
        initSystemBar();
        // initViews must run before initDatas, because initDatas fills mListView, which is only
        // looked up in initViews.
        initViews();
        initDatas();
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

    /**
     * Replaces the default finish, which would return no data, so the system back key also hands
     * back the edited mode with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        returnToBack();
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
        mListView = (ListView) findViewById(R.id.list);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mToolbarTitle.setText(R.string.repeat_mode_set_title);

        mToolbarBack.setOnClickListener(this);
    }

    private void initDatas() {
        // Row positions in this array must line up with the day mapping used here and in getMode.
        mRepeatTypes = getResources().getStringArray(R.array.alarm_repeat_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, mRepeatTypes);
        mListView.setAdapter(adapter);
        // Repeat mode bits 1..32 map to list rows 1..6, bit 64 maps to row 0
        if (mRepeatMode != null) {
            // A mode equal to NONE gets no checked rows, the same as a null mode.
            if (mRepeatMode.getRepeatMode() != AlarmRepeatMode.NONE) {
                if (mRepeatMode.isSetting(AlarmRepeatMode.MONDAY)) {
                    mListView.setItemChecked(1, true);
                }

                if (mRepeatMode.isSetting(AlarmRepeatMode.TUESDAY)) {
                    mListView.setItemChecked(2, true);
                }

                if (mRepeatMode.isSetting(AlarmRepeatMode.WEDNESDAY)) {
                    mListView.setItemChecked(3, true);
                }

                if (mRepeatMode.isSetting(AlarmRepeatMode.THURSDAY)) {
                    mListView.setItemChecked(4, true);
                }

                if (mRepeatMode.isSetting(AlarmRepeatMode.FRIDAY)) {
                    mListView.setItemChecked(5, true);
                }

                if (mRepeatMode.isSetting(AlarmRepeatMode.SATURDAY)) {
                    mListView.setItemChecked(6, true);
                }

                if (mRepeatMode.isSetting(AlarmRepeatMode.SUNDAY)) {
                    mListView.setItemChecked(0, true);
                }
            }
        }
    }

    /**
     * The result is set before finish so the caller's onActivityResult receives the mode under
     * ALARM_REPEAT_MODE_KEY.
     */
    private void returnToBack() {
        Intent intent = new Intent();
        intent.putExtra(AppUtils.ALARM_REPEAT_MODE_KEY, getMode());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a new mode rather than editing mRepeatMode, so unchecked days drop out. ArrayAdapter
     * has no stable ids, so getCheckItemIds yields checked row positions, and each becomes its day
     * constant passed to setRepeatMode. For example, rows 0 and 3 checked give
     * setRepeatMode(SUNDAY), then setRepeatMode(WEDNESDAY). With nothing checked, the loop does
     * nothing and the mode keeps its constructor state.
     */
    private AlarmRepeatMode getMode(){
        AlarmRepeatMode mode = new AlarmRepeatMode();
        long[] checkedPositions = mListView.getCheckItemIds();
        for (int i = 0; i < checkedPositions.length; i++) {
            if (checkedPositions[i] == 0) {
                mode.setRepeatMode(AlarmRepeatMode.SUNDAY);
            } else if (checkedPositions[i] == 1) {
                mode.setRepeatMode(AlarmRepeatMode.MONDAY);
            } else if (checkedPositions[i] == 2) {
                mode.setRepeatMode(AlarmRepeatMode.TUESDAY);
            } else if (checkedPositions[i] == 3) {
                mode.setRepeatMode(AlarmRepeatMode.WEDNESDAY);
            } else if (checkedPositions[i] == 4) {
                mode.setRepeatMode(AlarmRepeatMode.THURSDAY);
            } else if (checkedPositions[i] == 5) {
                mode.setRepeatMode(AlarmRepeatMode.FRIDAY);
            } else if (checkedPositions[i] == 6) {
                mode.setRepeatMode(AlarmRepeatMode.SATURDAY);
            }
        }

        return mode;
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar back view is registered with this listener in initViews.
        if (v.getId() == R.id.toolbar_left_view) {
            returnToBack();
        }
    }
}
