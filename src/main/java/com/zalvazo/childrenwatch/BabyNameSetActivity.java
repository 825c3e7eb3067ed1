/*
 * Edits a child's name. The name from the passed profile is put in a text field, and tapping the
 * toolbar's back item returns the profile with the typed name to the caller as RESULT_OK. If the
 * field is left empty, the old name is returned. A Handler case can also write the field's text
 * into the stored watch record as its telephone and then close the screen.
 */
package com.zalvazo.childrenwatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class BabyNameSetActivity extends AppCompatActivity
		implements View.OnClickListener {
	/**
	 * Request code that BabyInfoEditActivity uses to start this screen and to match its result. It
	 * must differ from the other editors' codes checked there, or the result would update the
	 * wrong row.
	 */
	public static final int BABY_NAME_EDIT_REQUEST_CODE = 1;
	private BabyInfo mWatchInfo;

	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;

	private EditText mBabyNameEdit;

	private TextView mToolbarTitle;

	private TextView mToolbarBack;

	private ProgressWheel mLoadPb;
	private static final int SAVE_PHONE = 1;
	/**
	 * For SAVE_PHONE, looks up the stored watch by the profile's serial, sets its telephone to the
	 * edit field's text, saves it, hides the spinner and closes without setting a result.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAVE_PHONE:
				WatchInfo info = SqliteHelper.getInstance(getApplicationContext())
						.getConcernedWatchBySn(mWatchInfo.getSn());
				info.setWatchTelephone(mBabyNameEdit.getText().toString());
				SqliteHelper.getInstance(getApplicationContext()).insertWatch(info);
				mLoadPb.setVisibility(View.INVISIBLE);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_name_set_layout);
		// May be null when the caller passed no profile; initDatas checks for that before filling
		// the field.
		mWatchInfo = (BabyInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		initSystemBar();
		initViews();
		initDatas();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void initSystemBar() {
		// 显示状态栏
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(
				R.color.second_colorPrimary));
	}
	
	private void initViews() {
		// Toolbar部分
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mBabyNameEdit = (EditText)findViewById(R.id.telephone_edit);
		mLoadPb = (ProgressWheel)findViewById(R.id.load_progressbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mToolbarBack.setOnClickListener(this);
		mToolbarTitle.setText(R.string.baby_name_edit_title);
		mLoadPb.setBarColor(getResources().getColor(
			R.color.second_colorPrimary));
		mLoadPb.setVisibility(View.INVISIBLE);
	}

	private void initDatas() {
		if (mWatchInfo != null) {
			mBabyNameEdit.setText(mWatchInfo.getUserName());
		}
	}
	
	/**
	 * The toolbar back item is the only way to return a name, and it always reports RESULT_OK,
	 * even when nothing changed. The system back button goes through onBackPressed and finishes
	 * with the default RESULT_CANCELED, so the caller keeps its current values.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.toolbar_left_view) {
			// An empty field keeps the old name, so the name can't be cleared from here.
			if (!StringUtils.isEmpty(mBabyNameEdit.getText().toString()))
			{
				mWatchInfo.setUserName(mBabyNameEdit.getText().toString());
			}
			Intent intent = new Intent();
			intent.putExtra(AppUtils.WATCH_INFO_KEY, mWatchInfo);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}
