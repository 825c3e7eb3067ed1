/*
 * Lets the user edit the remark for an alarm and hands the chosen name back to the calling
 * activity. onCreate reads the current name from the intent under ALARM_NAME_KEY and shows it as
 * the edit box hint. The toolbar back view then calls returnToBack, which sends the result and
 * finishes. The progress wheel is colored but kept invisible.
 */
package com.zalvazo.childrenwatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class AlarmRemarkSetActivity extends AppCompatActivity implements View.OnClickListener {

	private Toolbar mToolbar;

	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	private EditText mRemarkEdit;
	private SystemBarTintManager mTintManager;
	private ProgressWheel mLoadPb;

	private String mAlarmName;

	/**
	 * =============================================================================
	 * 生命周期管理
	 * ==============================================================================
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_remark_set_layout);

		// The caller passes the current alarm name, which may be absent; it is also the fallback
		// result when nothing is typed.
		mAlarmName = (String) getIntent().getSerializableExtra(AppUtils.ALARM_NAME_KEY);

		initSystemBar();
		initViews();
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

	/**
	 * =============================================================================
	 * 初始化Systembar,以及其他相关的UI控件
	 * ==============================================================================
	 */

	private void initSystemBar() {
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}

	private void initViews() {

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mRemarkEdit = (EditText) findViewById(R.id.telephone_edit);
		mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mToolbarBack.setOnClickListener(this);

		mToolbarTitle.setText(R.string.baby_alarm_remark);

		mLoadPb.setBarColor(getResources().getColor(R.color.second_colorPrimary));
		// INVISIBLE rather than GONE keeps the wheel's space in the layout.
		mLoadPb.setVisibility(View.INVISIBLE);

		if (!StringUtils.isEmpty(mAlarmName)) {
			// Shown as a hint rather than text, so the field starts empty and an untouched field
			// returns the old name.
			mRemarkEdit.setHint(mAlarmName);
		}

	}

	private void returnToBack() {
		Intent intent = new Intent();
		// Typed text wins over the old name; for example, hint "Morning" with nothing typed
		// returns "Morning", while typing "School" returns "School".
		if (!StringUtils.isEmpty(mRemarkEdit.getText().toString())) {
			mAlarmName = mRemarkEdit.getText().toString();
		}
		intent.putExtra(AppUtils.ALARM_NAME_KEY, mAlarmName);
		// Always RESULT_OK on this path; the system back key goes through onBackPressed, which
		// finishes without setting a result, so the caller then gets RESULT_CANCELED.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * =============================================================================
	 * 按钮点击事件管理
	 * ==============================================================================
	 */

	@Override
	public void onClick(View v) {
		// Only the toolbar back view is registered with this listener in initViews.
		if (v.getId() == R.id.toolbar_left_view) {
			returnToBack();
		}
	}
}
