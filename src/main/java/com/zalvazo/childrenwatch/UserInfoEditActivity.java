/*
 * Lets the user change the relative field of the baby record handed in by the intent, then sends
 * that change to the server. initDatas keeps a copy of the starting relative in mPreWatchInfo.
 * Tapping the name row opens ChildRoleSet with request code 500, and its result replaces mBabyInfo
 * and refreshes the label. On submit, the copy is compared with the current record: an unchanged
 * value just closes the screen, while a changed one is posted through bindUpdateWath. On success
 * the record is written to SQLite as both a baby record and a watch record before the screen
 * finishes.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class UserInfoEditActivity extends AppCompatActivity implements
		View.OnClickListener {

	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	private View mBabyInfoNameView;
	private TextView mBabyInfoNameValue;
	private Button mToolbarActionButton;
	private ProgressWheel mLoadPb;
	private BabyInfo mBabyInfo;
	/**
	 * Holds only the relative captured at start. It stays null when no baby record arrived, and
	 * then submit does nothing.
	 */
	private BabyInfo mPreWatchInfo;
	/**
	 * Watch record from the intent; after a successful post its relative is overwritten with the
	 * baby's new one and it is saved.
	 */
	private WatchInfo mWatchInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_edit_layout);
		mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(
				AppUtils.BABY_INFO_KEY);
		mWatchInfo = (WatchInfo) getIntent().getSerializableExtra(
				AppUtils.WATCH_INFO_KEY);
		initSystemBar();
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initSystemBar() {
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(
				R.color.second_colorPrimary));
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);
		mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
		mBabyInfoNameView = findViewById(R.id.user_info_name);
		mBabyInfoNameValue = (TextView) findViewById(R.id.user_info_name_value);

		mToolbarActionButton.setVisibility(View.VISIBLE);
		mToolbarActionButton.setText(R.string.remind_setting_submit);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarTitle.setText(R.string.user_info_activity_title);
		mToolbarBack.setOnClickListener(this);
		mToolbarActionButton.setOnClickListener(this);
		mBabyInfoNameView.setOnClickListener(this);
	}

	private void initDatas() {
		if (mBabyInfo != null) {
			mBabyInfoNameValue.setText(mBabyInfo.getRelative());
			// The copy is a separate object, not a reference to mBabyInfo, so the record that
			// onActivityResult puts in mBabyInfo later does not change the value compared at
			// submit.
			mPreWatchInfo = new BabyInfo();
			mPreWatchInfo.setRelative(mBabyInfo.getRelative());
		}
	}

	private void updateBabyInfo() {
		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getApplication());
		if (mPreWatchInfo != null) {
			// Example: a starting relative "Dad" with ChildRoleSet returning "Mom" posts the
			// update; if ChildRoleSet returns "Dad" again, the screen just finishes.
			if (!mPreWatchInfo.getRelative().equals(mBabyInfo.getRelative())) {
				mLoadPb.setVisibility(View.VISIBLE);
				// The head icon is sent as an empty string. The saved value is put back in both
				// callbacks, so the in-memory record and its SQLite copy keep it.
				final String headIcon = mBabyInfo.getHeadIcon();
				mBabyInfo.setHeadIcon("");
				serverManager.bindUpdateWath(new AppServerManager.PostDataCallback() {
					@Override
					public void PostDataSucc(Object datas) {
						mLoadPb.setVisibility(View.INVISIBLE);
						Toast.makeText(getApplicationContext(),
								R.string.user_info_update_success,
								Toast.LENGTH_SHORT).show();
						// Restored before insertBabyInfo so the local database row keeps the head
						// icon that was blanked for the request.
						mBabyInfo.setHeadIcon(headIcon);
						SqliteHelper.getInstance(getApplicationContext())
								.insertBabyInfo(mBabyInfo);
						mWatchInfo.setRelative(mBabyInfo.getRelative());
						SqliteHelper.getInstance(getApplicationContext())
								.insertWatch(mWatchInfo);
						// Finishes only on success; on error the screen stays open with the new
						// value, so submit can be tried again.
						UserInfoEditActivity.this.finish();
					}

					@Override
					public void PostDataError(Object result) {
						mLoadPb.setVisibility(View.INVISIBLE);
						mBabyInfo.setHeadIcon(headIcon);
						Toast.makeText(getApplicationContext(),
								R.string.user_info_update_fail,
								Toast.LENGTH_SHORT).show();
					}

				}, mBabyInfo);
			} else {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_left_view) {
			UserInfoEditActivity.this.finish();
		} else if (v.getId() == R.id.toolbar_right_action) {
			updateBabyInfo();
		} else if (v.getId() == R.id.user_info_name) {
			if (mBabyInfo != null) {
				Intent intent = new Intent(this, ChildRoleSet.class);
				Bundle bundle = new Bundle();
				// ChildRoleSet receives the baby record under WATCH_INFO_KEY with start mode 2,
				// and onActivityResult reads it back under the same key.
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mBabyInfo);
				bundle.putInt(UserLoginActivity.START_MODE, 2);
				intent.putExtras(bundle);
				startActivityForResult(intent, 500);
			} else {
				Toast.makeText(this, R.string.invalid_baby_info,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 500 replaces mBabyInfo; a cancelled ChildRoleSet
		// leaves the record and the label as they were.
		if (requestCode == 500 && resultCode == RESULT_OK) {
			mBabyInfo = (BabyInfo) data.getExtras().getSerializable(
					AppUtils.WATCH_INFO_KEY);
			mBabyInfoNameValue.setText(mBabyInfo.getRelative());
		}
	}
}
