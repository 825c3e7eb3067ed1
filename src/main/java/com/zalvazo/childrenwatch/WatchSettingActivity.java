/*
 * Shows and edits the settings of one bound watch (GPS mode, work mode, sport sensor, SIM number,
 * balance) and offers account actions such as logout, version check, binding, help and feedback.
 * The baby, watch and state records arrive in the launching intent. onCreate builds the
 * pull-to-zoom layout and sets the controls from the state, and onResume rereads the SIM number
 * and balance from the local database. Mode and sensor changes are written to the shared state
 * object first and pushed to the server through updateWatchStatus. On success the state is saved
 * locally; on failure both the object and the control are rolled back.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.obrino.library.zxing.android.CaptureActivity;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.WatchBalance;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchStatesInfo;
import com.zalvazo.childrenwatch.upgrade.AppUpgrade;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.zcw.togglebutton.ToggleButton;

import info.hoang8f.android.segmented.SegmentedGroup;

public class WatchSettingActivity extends AppCompatActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, ToggleButton.OnToggleChanged {
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	/**
	 * Baby record from the intent. Its serial number keys the database lookups and push messages
	 * here, and the SIM row's click handler may replace it with a fresh copy from the database.
	 */
	private BabyInfo mWatchInfo;
	/**
	 * Watch record from the intent. Its role decides admin rights in isAdminUser, and its watch
	 * serial number is used for the balance query.
	 */
	private WatchInfo mConcernWatchInfo;
	private SystemBarTintManager mTintManager;
	private SegmentedGroup mGpsModeGroup;
	private SegmentedGroup mWorkModeGroup;
	private ProgressWheel mLoadPb;
	private View mWatchSimView;
	private View mBabyAlarmSet;
	private View mBabyAntiDisturbSet;
	private TextView mWatchSimTv;
	private Button mExitButton;
	private TextView mVersionTv;
	private View mVersionLayout;
	private View mAddWatchLayout;
	private View mHelpLayout;
	private View mFeedBackLayout;
	private ToggleButton mSportToggleButton;
	private TextView mBalanceInquiryButton;
	/**
	 * Mode and sensor state. The change handlers modify it before the server answers, and
	 * updateWatchStatus then either persists it or restores the previous value.
	 */
	private WatchStatesInfo mWatchStatesInfo;
	private PullToZoomScrollViewEx mPullToZoomScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_setting_layout);
		
		// Any of these three extras may be absent, so later code tests each for null before most
		// uses.
		mWatchInfo=(BabyInfo) getIntent().getSerializableExtra(AppUtils.BABY_INFO_KEY);
		mConcernWatchInfo =(WatchInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		mWatchStatesInfo=(WatchStatesInfo) getIntent().getSerializableExtra(AppUtils.WATCH_STATUS_KEY);
		
		// Registering here lets the toolbar back button pop this screen and lets logout's
		// finishAllActivity close it.
		ActivityManager.getInstance().pushOneActivity(this);
		
		initSystemBar();
		initViews();
		initDatas();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing in onResume rather than onCreate makes a SIM number edited in
		// WatchSimSetActivity appear when the user comes back.
		refreshDatas();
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
	
	private void initSystemBar(){
		mTintManager=new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}
	
	private void initViews() {
		mPullToZoomScrollView=(PullToZoomScrollViewEx)findViewById(R.id.scroll_view);
		
		//设置下拉框和滑动内容.
		View contentView = LayoutInflater.from(this).inflate(R.layout.watch_setting_header_layout, null, false);
		View zoomView = LayoutInflater.from(this).inflate(R.layout.baby_space_zoomview_layout, null, false);
		View infoView = LayoutInflater.from(this).inflate(R.layout.watch_setting_content_layout, null, false);
		// The inflated layouts are attached before the findViewById calls below, so targets that
		// live inside them can be found.
		mPullToZoomScrollView.setHeaderView(contentView);
		mPullToZoomScrollView.setZoomView(zoomView);
		mPullToZoomScrollView.setScrollContentView(infoView);
		mPullToZoomScrollView.setParallax(true);
		
		mToolbar=(Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle=(TextView) findViewById(R.id.title);
		mToolbarBack=(TextView) findViewById(R.id.toolbar_left_view);
		mGpsModeGroup=(SegmentedGroup) findViewById(R.id.gps_mode_group);
		mWorkModeGroup=(SegmentedGroup) findViewById(R.id.work_mode_group);
		mLoadPb=(ProgressWheel) findViewById(R.id.load_progressbar);
		mWatchSimView=findViewById(R.id.watch_sim_view);
		mWatchSimTv=(TextView) findViewById(R.id.watch_sim_textview);
		mBabyAlarmSet=findViewById(R.id.baby_alarm_set_layout);
		mBabyAntiDisturbSet=findViewById(R.id.baby_anti_disturb_layout);
		
		mExitButton=(Button) findViewById(R.id.exit_button);
		mVersionTv=(TextView) findViewById(R.id.softversion_tv);
		mVersionLayout=findViewById(R.id.version_layout);
		mAddWatchLayout=findViewById(R.id.bind_watch_layout);
		mHelpLayout=findViewById(R.id.app_help_layout);
		mFeedBackLayout=findViewById(R.id.feedback_layout);
		mSportToggleButton=(ToggleButton) findViewById(R.id.sport_toggle_button);
		mBalanceInquiryButton=(TextView) findViewById(R.id.recharge_button);
		
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarTitle.setText(R.string.watch_setting_title);

		mToolbarBack.setOnClickListener(this);
		mWatchSimView.setOnClickListener(this);
		mBabyAlarmSet.setOnClickListener(this);
		mBabyAntiDisturbSet.setOnClickListener(this);
		mExitButton.setOnClickListener(this);
		mVersionLayout.setOnClickListener(this);
		mAddWatchLayout.setOnClickListener(this);
		mHelpLayout.setOnClickListener(this);
		mFeedBackLayout.setOnClickListener(this);

		AppApplication appApplication=(AppApplication) getApplicationContext();
		// The version name must contain a V or v followed by text, or index 1 does not exist. For
		// example "v2.0.1" splits into "" and "2.0.1" and is shown as "V2.0.1".
		mVersionTv.setText("V"+appApplication.getPackageInfo().versionName.split("[Vv]")[1]);
		
		mSportToggleButton.setOnToggleChanged(this);
		mBalanceInquiryButton.setOnClickListener(this);
	}

	private void initDatas() {
		// Without a state record the toggle is disabled and neither radio group gets a listener,
		// so nothing can be pushed from this screen.
		if(mWatchStatesInfo==null){
			mSportToggleButton.setEnabled(false);
		}else{
			// A GPS or work mode value outside the listed constants leaves that group with nothing
			// checked.
			if(mWatchStatesInfo.getGpsWorkMode()==WatchStatesInfo.GPS_WORK_MODE_NORMAL)
				mGpsModeGroup.check(R.id.gps_mode_normal);
			else if(mWatchStatesInfo.getGpsWorkMode()==WatchStatesInfo.GPS_WORK_MODE_POWER_SAVING)
				mGpsModeGroup.check(R.id.gps_mode_power_save);
			else if(mWatchStatesInfo.getGpsWorkMode()==WatchStatesInfo.GPS_WORK_MODE_TRACKING)
				mGpsModeGroup.check(R.id.gps_mode_tracking);
			if(mWatchStatesInfo.getWorkMode()==WatchStatesInfo.WORK_MODE_CALL)
				mWorkModeGroup.check(R.id.work_mode_call);
			else if(mWatchStatesInfo.getWorkMode()==WatchStatesInfo.WORK_MODE_VOICE)
				mWorkModeGroup.check(R.id.work_mode_voice);
			// Listeners are attached only after the initial check calls, so reflecting the stored
			// state does not fire onCheckedChanged and send a push.
			mGpsModeGroup.setOnCheckedChangeListener(this);
			mWorkModeGroup.setOnCheckedChangeListener(this);
			
			// Sensor values other than 0 and 1 leave the toggle in its layout default.
			if(mWatchStatesInfo.getSportSensor()==0)
				mSportToggleButton.setToggleOff();
			else if(mWatchStatesInfo.getSportSensor()==1)
				mSportToggleButton.setToggleOn();
		}
	}
	
	/**
	 * 判断当前用户是否为管理员身份, 否则提示无权限
	 */
	private boolean isAdminUser(){
		// With no watch record the result is false and no toast appears. Role 1 gives true, and
		// any other role shows the permission toast and gives false.
		boolean ret=false;
		if(mConcernWatchInfo !=null){
			if(mConcernWatchInfo.getRole()==1)
				ret=true;
			else
				Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
		}
		return ret;
	}
	
	/**
	 * 刷新sim卡及余额信息
	 */
	private void refreshDatas(){
		if(mWatchInfo !=null){
			WatchInfo watchInfo= SqliteHelper.getInstance(getApplicationContext()).getConcernedWatchBySn(mWatchInfo.getSn());
			if(watchInfo !=null)
				mWatchSimTv.setText(watchInfo.getWatchTelephone());
		
			WatchBalance watchBalance=SqliteHelper.getInstance(getApplicationContext()).getWatchBalance(mWatchInfo.getSn());
			// The balance is shown only when it has a nonzero time and a non-empty value.
			// Otherwise the button keeps whatever text it already had.
			if(watchBalance !=null && watchBalance.getTime()!=0 && !StringUtils.isEmpty(watchBalance.getBalanceValue())){
				// The result is two lines: the recharge label, then the formatted time followed by
				// the balance, with the second line drawn smaller by combineString.
				mBalanceInquiryButton.setText(combineString(getResources().getString(R.string.watch_setting_recharge)+"\n", 
						TimeUtils.getBalanceDisplayTime(watchBalance.getTime())+watchBalance.getBalanceValue()));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.toolbar_left_view){
			ActivityManager.getInstance().popOneActivity(this);
		}else if(v.getId()==R.id.watch_sim_view){
			// Only admin users can open SIM setup. Others get the toast from isAdminUser and
			// nothing else happens.
			if(isAdminUser()){
				Intent intent=new Intent(this,WatchSimSetActivity.class);
				Bundle bundle=new Bundle();
				if(mWatchInfo !=null){
					// The baby record is reloaded from the database before being passed on, and
					// the field keeps the reloaded copy. If the lookup gives null, later refreshes
					// skip their work.
					mWatchInfo= SqliteHelper.getInstance(getApplicationContext()).getBabyInfoBySn(mWatchInfo.getSn());
					bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mWatchInfo);
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}else if(v.getId()==R.id.baby_alarm_set_layout){
				// The alarm and anti-disturb screens are not gated by isAdminUser. They receive
				// whichever of the two records are present.
				Intent intent=new Intent(this,BabyAlarmActivity.class);
				Bundle bundle=new Bundle();
				if(mWatchInfo !=null)
					bundle.putSerializable(AppUtils.BABY_INFO_KEY, mWatchInfo);
				if(mConcernWatchInfo !=null)
					bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
				intent.putExtras(bundle);
				startActivity(intent);
		}else if(v.getId()==R.id.baby_anti_disturb_layout){
				Intent intent=new Intent(this,BabyDisturbActivity.class);
				Bundle bundle=new Bundle();
				if(mWatchInfo !=null)
					bundle.putSerializable(AppUtils.BABY_INFO_KEY, mWatchInfo);
				if(mConcernWatchInfo !=null)
					bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
				intent.putExtras(bundle);
				startActivity(intent);
		}else if(v.getId()==R.id.exit_button){
			// Logout runs first, then the login screen starts with start_mode 2. CLEAR_TOP
			// together with finishAllActivity closes the tracked screens.
			AppServerManager serverManager=AppServerManager.getInstance((AppApplication) getApplication());
			serverManager.loginOut();
			Intent intent=new Intent(this,UserLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle=new Bundle();
			bundle.putInt("start_mode", 2);
			intent.putExtras(bundle);
			startActivity(intent);
			ActivityManager.getInstance().finishAllActivity();
			MobclickAgent.onProfileSignOff();
		}else if(v.getId()==R.id.version_layout){
			// The version check reuses this screen's progress wheel as its busy indicator.
			AppUpgrade.getInstance(this).versionCheck(mLoadPb);
		}else if(v.getId()==R.id.bind_watch_layout){
			startActivity(new Intent(this,CaptureActivity.class));
		}else if(v.getId()==R.id.app_help_layout){
			startActivity(new Intent(this,HelpActivity.class));
		}else if(v.getId()==R.id.recharge_button){
			BalanceInquiry();
		}else if(v.getId()==R.id.feedback_layout){
			Intent intent=new Intent(this,FeedbackActivity.class);
			Bundle bundle=new Bundle();
			if(mConcernWatchInfo !=null)
				bundle.putSerializable(AppUtils.WATCH_INFO_KEY, mConcernWatchInfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(mGpsModeGroup ==group){
			if(mWatchStatesInfo !=null){
				// The old mode is captured before the switch changes it, so a failed push can
				// restore it.
				int preGpsMode=mWatchStatesInfo.getGpsWorkMode();
				switch (checkedId) {
					case R.id.gps_mode_normal:
						if(mWatchStatesInfo !=null)
							mWatchStatesInfo.setGpsWorkMode(WatchStatesInfo.GPS_WORK_MODE_NORMAL);
						break;
					case R.id.gps_mode_power_save:
						if(mWatchStatesInfo !=null)
							mWatchStatesInfo.setGpsWorkMode(WatchStatesInfo.GPS_WORK_MODE_POWER_SAVING);
						break;
					case R.id.gps_mode_tracking:
						if(mWatchStatesInfo !=null)
							mWatchStatesInfo.setGpsWorkMode(WatchStatesInfo.GPS_WORK_MODE_TRACKING);
						break;
	
					// An unknown id leaves the mode unchanged, but a push is still sent below.
					default:
						break;
				}
					// The whole state object goes into the message, not only the changed field.
					// The mWatchInfo serial number is read here without a null test.
					PushMessage pushMessage=new PushMessage();
					updateWatchStatus("gpsMode", preGpsMode, AppServerManager.UCLOUD_WATCH_WORKMODEL_SETTING_PATH,
							pushMessage.getWatchPushString(AppServerManager.getInstance((AppApplication) getApplication()).getUserId(), 
									mWatchInfo.getSn(), mWatchStatesInfo));
			}
		}else if(group ==mWorkModeGroup ){
			if(mWatchStatesInfo !=null){
				// The old work mode is kept for the same rollback as the GPS branch.
				int preWorkMode=mWatchStatesInfo.getWorkMode();
				switch (checkedId) {
					case R.id.work_mode_call:
						mWatchStatesInfo.setWorkMode(WatchStatesInfo.WORK_MODE_CALL);
						break;
					case R.id.work_mode_voice:
						mWatchStatesInfo.setWorkMode(WatchStatesInfo.WORK_MODE_VOICE);
						break;

					default:
						break;
				}
					// The work mode travels the same settings path as the GPS mode, again with the
					// full state object.
					PushMessage pushMessage=new PushMessage();
					updateWatchStatus("workMode", preWorkMode, AppServerManager.UCLOUD_WATCH_WORKMODEL_SETTING_PATH,
							pushMessage.getWatchPushString(AppServerManager.getInstance((AppApplication) getApplication()).getUserId(), 
									mWatchInfo.getSn(), mWatchStatesInfo));
			}
		}
	}
	
	/**
	 * 通过短信查询账户余额.
	 */
	private void BalanceInquiry() {
		final AppServerManager serverManager=AppServerManager.getInstance((AppApplication) getApplicationContext());
		// With no bound watch only a toast appears and no request is made.
		if(mConcernWatchInfo ==null){
			Toast.makeText(getApplicationContext(), R.string.no_watch_bind, Toast.LENGTH_SHORT).show();
		}else{
			// The wheel stays visible until one of the two callbacks hides it.
			mLoadPb.setVisibility(View.VISIBLE);
			serverManager.queryBySms(new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), R.string.watch_balance_enquiry_success, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					// The error object is cast to ServerResultInfo, so any other type would throw
					// here.
					ServerResultInfo resultInfo=(ServerResultInfo) result;
					Toast.makeText(getApplicationContext(), resultInfo.getResultMessage(), Toast.LENGTH_SHORT).show();
				}}, mConcernWatchInfo.getWatchSn(), 1);
		}
	}
	
	/**
	 * Sends content to path and waits for the result. type picks the rollback branch, and
	 * preStatus is the value that branch uses to restore the state.
	 */
	private void updateWatchStatus(final String type,final int preStatus,final String path,final String content){
		final AppServerManager serverManager=AppServerManager.getInstance((AppApplication) getApplicationContext());

			// The wheel blocks no input, so the user can change another setting while a push is
			// pending.
			mLoadPb.setVisibility(View.VISIBLE);
			serverManager.sendPushMessage(new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), R.string.watch_update_commit_success, 
							Toast.LENGTH_SHORT).show();
					// Success saves the already-modified state object, so local storage matches
					// what was pushed.
					SqliteHelper.getInstance(getApplicationContext()).insertWatchStatesInfo(mWatchStatesInfo);
				}

				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), ((ServerResultInfo)result).getResultMessage(),
							Toast.LENGTH_SHORT).show();
						if(type.equals("gpsMode")){
							mWatchStatesInfo.setGpsWorkMode(preStatus);
							// Detaching the listener stops the programmatic check from reentering
							// onCheckedChanged and sending a second push. It is reattached right
							// after.
							mGpsModeGroup.setOnCheckedChangeListener(null);
							if(preStatus==WatchStatesInfo.GPS_WORK_MODE_NORMAL)
								mGpsModeGroup.check(R.id.gps_mode_normal);
							else if(preStatus==WatchStatesInfo.GPS_WORK_MODE_POWER_SAVING)
								mGpsModeGroup.check(R.id.gps_mode_power_save);
							else if(preStatus==WatchStatesInfo.GPS_WORK_MODE_TRACKING)
								mGpsModeGroup.check(R.id.gps_mode_tracking);
							mGpsModeGroup.setOnCheckedChangeListener(WatchSettingActivity.this);
						} else if(type.equals("workMode")){
							mWatchStatesInfo.setWorkMode(preStatus);
							// Same detach-check-reattach order as the GPS branch, restoring the
							// old work mode without a new push.
							mWorkModeGroup.setOnCheckedChangeListener(null);
							if(preStatus==WatchStatesInfo.WORK_MODE_CALL)
								mWorkModeGroup.check(R.id.work_mode_call);
							else if(preStatus==WatchStatesInfo.WORK_MODE_VOICE)
								mWorkModeGroup.check(R.id.work_mode_voice);
							mWorkModeGroup.setOnCheckedChangeListener(WatchSettingActivity.this);
						} else if(type.equals("sport")){
							// For sport, preStatus holds the new value, not the old one. For
							// example, switching on gives preStatus 1, and a failure sets the
							// sensor back to 1-1=0.
							mWatchStatesInfo.setSportSensor(1-preStatus);
							// The no-listener toggle calls move the switch back without firing
							// onToggle, which would otherwise push again.
							if(preStatus==1)
								mSportToggleButton.toggleOffWithNoListener();
							else if(preStatus==0)
								mSportToggleButton.toggleOnWithNoListener();
						}
				}}, path, content, null);
	}
	
	/**
	 * 拼接两段文字, 第二段缩小显示.
	 */
	private SpannableStringBuilder combineString(String text,String smallText) {
		// Only the second part is scaled to 60%. For example, text "Top\n" (4 chars) and smallText
		// "5.00" (4 chars) give a span over 4..8. EXCLUSIVE_INCLUSIVE means text later appended at
		// the end is scaled too.
		SpannableStringBuilder builder = new SpannableStringBuilder(text+ smallText);
		RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.6f);
		builder.setSpan(relativeSizeSpan, text.length(),text.length() + smallText.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return builder;
	}

	
	@Override
	public void onToggle(View v, boolean on) {
		if(v.getId()==R.id.sport_toggle_button){
			if(mWatchStatesInfo !=null){
				// The new value is passed as preStatus, which the sport rollback branch inverts.
				int sportSensor=on?1:0;
				mWatchStatesInfo.setSportSensor(sportSensor);
				PushMessage pushMessage=new PushMessage();
				updateWatchStatus("sport", sportSensor, AppServerManager.UCLOUD_WATCH_WORKMODEL_SETTING_PATH,
						pushMessage.getWatchPushString(AppServerManager.getInstance((AppApplication) getApplication()).getUserId(), 
								mWatchInfo.getSn(), mWatchStatesInfo));
			}
		}
	}
	
}
