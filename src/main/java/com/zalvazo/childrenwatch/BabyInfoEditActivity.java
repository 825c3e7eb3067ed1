/*
 * Shows a child's profile (name, sex, birth date, height, weight) linked to a watch and lets an
 * admin edit each field on its own screen, then submits all changes at once. onCreate reads a
 * BabyInfo and a WatchInfo from the intent. If no BabyInfo was passed, it fetches one from the
 * server by the watch serial, saves it locally and then fills the rows. initDatas keeps a copy of
 * the first values shown. Each edit screen returns a replacement profile through onActivityResult,
 * and the submit button compares it against that copy so only a changed profile is sent. On
 * success the stored profile, the stored watch name and ContactsManager are updated before the
 * screen closes.
 */
package com.zalvazo.childrenwatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.common.ContactsManager;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class BabyInfoEditActivity extends AppCompatActivity
		implements View.OnClickListener {

	/**
	 * The profile being edited. It is null until it is passed in or fetched, it is replaced whole
	 * by each editor's result, and it is sent on submit.
	 */
	private BabyInfo mWatchInfo;
	/**
	 * Baseline that updateBabyInfo compares against. It stays null until initDatas runs with a
	 * profile, so submit does nothing while a fetch is pending or after it failed.
	 */
	private BabyInfo mPreWatchInfo;
	/**
	 * The watch this child belongs to. It supplies the serial for the fetch, the bind number and
	 * relative copied into a fetched profile, and the role checked by isAdminUser.
	 */
	private WatchInfo mConcernWatchInfo;

	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;

	private TextView mToolbarTitle;

	private TextView mToolbarBack;

	private Button mToolbarActionButton;


	private View mBabyInfoNameView;
	private TextView mBabyInfoNameValue;

	private View mBabyInfoSexView;
	private TextView mBabyInfoSexValue;

	private View mBabyInfoBornDateView;
	private TextView mBabyInfoBornDateValue;

	private View mBabyInfoHeightView;
	private TextView mBabyInfoHeightValue;

	private View mBabyInfoWeightView;
	private TextView mBabyInfoWeightValue;

	private ProgressWheel mLoadPb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_info_edit_layout);
		mWatchInfo = (BabyInfo)getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
		mConcernWatchInfo = (WatchInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		// Views must be looked up before initDatas writes to them, so initViews has to run first.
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
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);
		mLoadPb = (ProgressWheel)findViewById(R.id.load_progressbar);
		mBabyInfoNameView = findViewById(R.id.baby_info_name);
		mBabyInfoNameValue = (TextView)findViewById(R.id.baby_info_name_value);
		mBabyInfoSexView = findViewById(R.id.baby_info_sex);
		mBabyInfoSexValue = (TextView)findViewById(R.id.baby_info_sex_value);
		mBabyInfoBornDateView = findViewById(R.id.baby_info_born_date);
		mBabyInfoBornDateValue = (TextView)findViewById(R.id.baby_info_born_date_value);
		mBabyInfoHeightView = findViewById(R.id.baby_info_height);
		mBabyInfoHeightValue = (TextView)findViewById(R.id.baby_info_height_value);
		mBabyInfoWeightView = findViewById(R.id.baby_info_weight);
		mBabyInfoWeightValue = (TextView)findViewById(R.id.baby_info_weight_value);
		mToolbarActionButton.setVisibility(View.VISIBLE);
		mToolbarActionButton.setText(R.string.remind_setting_submit);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarTitle.setText(R.string.baby_info_activity_title);
		mToolbarBack.setOnClickListener(this);
		mToolbarActionButton.setOnClickListener(this);
		mBabyInfoNameView.setOnClickListener(this);
		mBabyInfoSexView.setOnClickListener(this);
		mBabyInfoBornDateView.setOnClickListener(this);
		mBabyInfoHeightView.setOnClickListener(this);
		mBabyInfoWeightView.setOnClickListener(this);
	}

	/**
	 * Fills every row from mWatchInfo and snapshots its values. With no profile it starts the
	 * server fetch instead, and that fetch's success handler calls back here once mWatchInfo is
	 * set, taking the first branch.
	 */
	private void initDatas() {
		if (mWatchInfo != null) {
			mBabyInfoNameValue.setText(mWatchInfo.getUserName());
			int sexResid = (mWatchInfo.getSex()== BabyInfo.SEX_BOY)?R.string.baby_space_sex_boy:R.string.baby_space_sex_girl;
			mBabyInfoSexValue.setText(sexResid);
			
			mBabyInfoBornDateValue.setText(mWatchInfo.getBornDate()+getResources().getString(R.string.baby_info_born_date_unit));
			// Height in metres shows as whole centimetres, rounded: 1.17 shows as 117.
			mBabyInfoHeightValue.setText(Math.round(mWatchInfo.getHeight()*100)+getResources().getString(R.string.baby_space_info_height_unit));
			// Weight is cast to int, so it is truncated rather than rounded: 12.8 shows as 12.
			mBabyInfoWeightValue.setText((int)(mWatchInfo.getWeight())+getResources().getString(R.string.baby_space_info_weight_unit));
			
			// A separate object is built field by field, so the baseline keeps the values first
			// shown while mWatchInfo is replaced by edits.
			mPreWatchInfo = new BabyInfo();
			mPreWatchInfo.setUserName(mWatchInfo.getUserName());
			mPreWatchInfo.setSex(mWatchInfo.getSex());
			mPreWatchInfo.setBornDate(mWatchInfo.getBornDate());
			mPreWatchInfo.setHeight(mWatchInfo.getHeight());
			mPreWatchInfo.setWeight(mWatchInfo.getWeight());
		}else
			getWatchBabyInfo();
	}

	/**
	 * Does nothing when no watch record was passed, which leaves every row empty. Otherwise it
	 * shows the spinner until the server answers.
	 */
	private void getWatchBabyInfo() {
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplicationContext());
		if (mConcernWatchInfo != null)
		{
			mLoadPb.setVisibility(View.VISIBLE);
			serverManager.getWatchBasicInfo(new AppServerManager.PostDataCallback(){

				@Override
				public void PostDataSucc(Object datas) {
					BabyInfo gotBabyInfo = (BabyInfo)datas;
					mLoadPb.setVisibility(View.INVISIBLE);
					if (gotBabyInfo != null)
					{
						// gotBabyInfo and mWatchInfo are the same object, so the bind number, user
						// id and relative set here are included in the local insert below.
						mWatchInfo = gotBabyInfo;
						mWatchInfo.setBindNumbers(mConcernWatchInfo.getBindNumber());
						mWatchInfo.setUid(serverManager.getUserId());
						mWatchInfo.setRelative(mConcernWatchInfo.getRelative());
						SqliteHelper.getInstance(getApplicationContext()).
								insertBabyInfo(gotBabyInfo);
						initDatas();
					}
				}

				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
				}
				
			},mConcernWatchInfo.getWatchSn());
		}
	}

	/**
	 * Role 1 counts as admin. Any other role shows a permission toast and returns false. With no
	 * watch record it returns false without a toast, so row taps silently do nothing.
	 */
	private boolean isAdminUser(){
		boolean isAdmin = false;
		if (mConcernWatchInfo != null)
		{
			if (mConcernWatchInfo.getRole() == 1)
				isAdmin = true;
			else {
				String text = getResources().getString(R.string.permission_denied);
				Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
			}
		}
		return isAdmin;
	}
	/**
	 * Each row opens its own editor with the current profile, for admins only. The four editors
	 * other than name also get start_mode 2. Results come back through onActivityResult, matched
	 * on each editor's request code.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.toolbar_left_view) {
			finish();
		}else if (view.getId() == R.id.toolbar_right_action)
		{
			updateBabyInfo();
		}else if (view.getId() == R.id.baby_info_name)
		{
			if (isAdminUser())
			{
				Intent intent = new Intent(this,BabyNameSetActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				intent.putExtras(bundle);
				startActivityForResult(intent,BabyNameSetActivity.BABY_NAME_EDIT_REQUEST_CODE);
			}
		}else if (view.getId() == R.id.baby_info_sex)
		{
			if (isAdminUser())
			{
				Intent intent = new Intent(this,ChildSexSeclectActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				bundle.putInt("start_mode", 2);
				intent.putExtras(bundle);
				startActivityForResult(intent,ChildSexSeclectActivity.BABY_SEX_EDIT_REQUEST_CODE);
			}
		}else if (view.getId() == R.id.baby_info_born_date)
		{
			if (isAdminUser())
			{
				Intent intent = new Intent(this,ChildBirthDateSet.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				bundle.putInt("start_mode", 2);
				intent.putExtras(bundle);
				startActivityForResult(intent,ChildBirthDateSet.BABY_BORN_DATE_EDIT_REQUEST_CODE);
			}
		}else if (view.getId() == R.id.baby_info_height)
		{
			if (isAdminUser())
			{
				Intent intent = new Intent(this,ChildHeightSet.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				bundle.putInt("start_mode", 2);
				intent.putExtras(bundle);
				startActivityForResult(intent,ChildHeightSet.BABY_HEIGHT_EDIT_REQUEST_CODE);
			}
		}else if (view.getId() == R.id.baby_info_weight)
		{
			if (isAdminUser())
			{
				Intent intent = new Intent(this,ChildWeightSet.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				bundle.putInt("start_mode", 2);
				intent.putExtras(bundle);
				startActivityForResult(intent,ChildWeightSet.BABY_WEIGHT_EDIT_REQUEST_CODE);
			}
		}
	}
	
	/**
	 * Compares every field with the baseline, including the floating-point height and weight,
	 * which are compared exactly with !=. An unchanged profile just closes the screen.
	 */
	private void updateBabyInfo() {
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication)getApplication());
		if (mPreWatchInfo != null)
		{
			if (!mPreWatchInfo.getUserName().equals(mWatchInfo.getUserName())
					||mPreWatchInfo.getSex()!=mWatchInfo.getSex()
					||!mPreWatchInfo.getBornDate().equals(mWatchInfo.getBornDate())
					||mPreWatchInfo.getHeight() != mWatchInfo.getHeight()
					||mPreWatchInfo.getWeight() != mWatchInfo.getWeight())
			{
				mLoadPb.setVisibility(View.VISIBLE);
				// The head icon is blanked so it is not sent with the update. It is put back on
				// success, before the local save, and on failure, so a later submit keeps it.
				final String headIcon = mWatchInfo.getHeadIcon();
				// The head icon is blanked so it is not sent with the update. It is put back on
				// success, before the local save, and on failure, so a later submit keeps it.
				mWatchInfo.setHeadIcon("");
				serverManager.bindUpdateWath(new AppServerManager.PostDataCallback(){

				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(),
							R.string.baby_info_update_success,Toast.LENGTH_SHORT).show();
					mWatchInfo.setHeadIcon(headIcon);
					SqliteHelper.getInstance(
							getApplicationContext()).insertBabyInfo(mWatchInfo);
					// Copies the child's name into the stored watch record as its watch name and
					// saves that record again.
					WatchInfo watchInfo = SqliteHelper.getInstance(
							getApplicationContext()).getConcernedWatchBySn(mWatchInfo.getSn());
					watchInfo.setWatchName(mWatchInfo.getUserName());
					SqliteHelper.getInstance(
							getApplicationContext()).insertWatch(watchInfo);
					ContactsManager manager = new ContactsManager(BabyInfoEditActivity.this);
					manager.updateSupportIcon(mWatchInfo.getPhone(), mWatchInfo);
					// The screen closes only on success. On failure it stays open with the edits
					// kept, so the user can submit again.
					finish();
				}

				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					mWatchInfo.setHeadIcon(headIcon);
					Toast.makeText(getApplicationContext(),
							R.string.baby_info_update_fail,Toast.LENGTH_SHORT).show();
				}
					
				},mWatchInfo);
				
				
			}else
				finish();
		}
	}

	/**
	 * An OK result replaces mWatchInfo with the object the editor returned and refreshes only that
	 * row. Any other result leaves the profile and the rows unchanged. BabyNameSetActivity returns
	 * the whole profile it was given, so earlier edits carry over.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if (requestCode == BabyNameSetActivity.BABY_NAME_EDIT_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK)
			{
				mWatchInfo = (BabyInfo)data.getExtras().getSerializable(AppUtils.WATCH_INFO_KEY);
				mBabyInfoNameValue.setText(mWatchInfo.getUserName());
			}
		}else if (requestCode == ChildSexSeclectActivity.BABY_SEX_EDIT_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				mWatchInfo = (BabyInfo)data.getExtras().getSerializable(AppUtils.WATCH_INFO_KEY);
				int sexResid = (mWatchInfo.getSex()== BabyInfo.SEX_BOY)?R.string.baby_space_sex_boy:R.string.baby_space_sex_girl;
				mBabyInfoSexValue.setText(sexResid);
			}
		}else if (requestCode == ChildBirthDateSet.BABY_BORN_DATE_EDIT_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				mWatchInfo = (BabyInfo)data.getExtras().getSerializable(AppUtils.WATCH_INFO_KEY);
				mBabyInfoBornDateValue.setText(mWatchInfo.getBornDate()+getResources().getString(R.string.baby_info_born_date_unit));
			}
		}else if (requestCode == ChildHeightSet.BABY_HEIGHT_EDIT_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				mWatchInfo = (BabyInfo)data.getExtras().getSerializable(AppUtils.WATCH_INFO_KEY);
				// Same metres-to-centimetres rounding as initDatas, so 1.17 shows as 117.
				mBabyInfoHeightValue.setText(Math.round(mWatchInfo.getHeight()*100)+getResources().getString(R.string.baby_space_info_height_unit));
			}
		}else if (requestCode == ChildWeightSet.BABY_WEIGHT_EDIT_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				mWatchInfo = (BabyInfo)data.getExtras().getSerializable(AppUtils.WATCH_INFO_KEY);
				mBabyInfoWeightValue.setText((int)(mWatchInfo.getWeight())+getResources().getString(R.string.baby_space_info_weight_unit));
			}
		}
	}
}
