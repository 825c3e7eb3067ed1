/*
 * Lets the user create a new alarm for a child's watch or edit an existing one, by choosing a half
 * of day, an hour and a minute on three wheels plus a repeat mode and a remark. onCreate reads the
 * watch and an optional existing alarm from the intent, builds the wheel lists, then sets the
 * wheels from the alarm's stored time or from the current time. The repeat-mode and remark screens
 * are started for a result, and onActivityResult writes their answers into mAlarmRepeatMode and
 * mAlarmName. The submit button sends a new alarm when no alarm was passed in, or an updated one
 * otherwise. The progress wheel stays visible while the server call runs, and the screen closes on
 * success.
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

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.net.AlarmInfo;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.view.WheelView.LoopView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BabyAlarmEditActivity extends AppCompatActivity implements View.OnClickListener{
	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;
	private TextView mToolbarBack;
	private Button mToolbarActionButton;
	private TextView mToolbarTitle;
	//时间选择器
	private LoopView mDayLoopView,mHourLoopView,mMinLoopView;
	//闹钟重复模式选择界面
	private View mRepeatModeView;
	private TextView mRepeatModeTv;
	//闹钟备注设置
	private View mRemarkView;
	private TextView mRemarkTv;
	
	//闹钟重复模式
	private AlarmRepeatMode mAlarmRepeatMode;
	/**
	 * Supplies the serial number for a new alarm; when it is null, submitting in create mode does
	 * nothing.
	 */
	private BabyInfo mWatchInfo;
	private String mAlarmName;
	/**
	 * Null means create mode; otherwise this alarm is changed in place by modifyAlarm before it is
	 * sent.
	 */
	private AlarmInfo mAlarmInfo;//闹钟修改
	
	private ProgressWheel mLoadPb;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_alarm_edit_layout);
		// A missing alarm extra leaves mAlarmInfo null, which selects create mode for the whole
		// screen.
		mWatchInfo=(BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);		
		mAlarmInfo=(AlarmInfo) getIntent().getSerializableExtra(AppUtils.ALARM_INFO_KEY);
		initSystemBar();
		initViews();
		// The wheel lists are filled before initDatas calls initTimes, which replaces the
		// placeholder positions set here.
		initLoopViews();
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
	
	/** 初始化系统状态栏  **/
	private void initSystemBar() {
		mTintManager=new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}

	
	/**初始化布局 **/
	private void initViews() {
		mToolbar=(Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle=(TextView) findViewById(R.id.title);
		mToolbarBack=(TextView) findViewById(R.id.toolbar_left_view);
		mToolbarActionButton=(Button) findViewById(R.id.toolbar_right_action);
		
		mDayLoopView=(LoopView) findViewById(R.id.day_loopview);
		mHourLoopView=(LoopView) findViewById(R.id.hour_loopview);
		mMinLoopView=(LoopView) findViewById(R.id.min_loopview);
		mRepeatModeView=findViewById(R.id.alarm_repeat_mode_layout);
		mRemarkView=findViewById(R.id.alarm_remark_layout);
		mRepeatModeTv=(TextView) findViewById(R.id.alarm_repeate_mode_tv);
		mRemarkTv=(TextView) findViewById(R.id.alarm_remark_tv);
		
		mLoadPb=(ProgressWheel) findViewById(R.id.load_progressbar);
		
		//Toolbar
		mToolbarActionButton.setVisibility(View.VISIBLE);
		mToolbarActionButton.setText(R.string.remind_setting_submit);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);		
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarTitle.setText(R.string.baby_alarm_edit_title);
		mToolbarBack.setOnClickListener(this);		
		
		mRepeatModeView.setOnClickListener(this); 
		mRemarkView.setOnClickListener(this);
		mToolbarActionButton.setOnClickListener(this);
	}

	private void initDatas() {
		mAlarmRepeatMode=new AlarmRepeatMode();
		if(mAlarmInfo!=null){
			// Edit mode starts from the stored repeat mode and remark instead of the empty
			// default.
			mAlarmRepeatMode=mAlarmInfo.getMode();
			if(!StringUtils.isEmpty(mAlarmInfo.getAlarmName())){
				mRemarkTv.setText(mAlarmInfo.getAlarmName());
				mAlarmName=mAlarmInfo.getAlarmName();
			}
		}
		mRepeatModeTv.setText(getRepeateModeStrings());
		initTimes();
	}

	private void initTimes() {
		Calendar  mCalendar= Calendar.getInstance();
		if(mAlarmInfo==null){
			long time=System.currentTimeMillis();
			mCalendar.setTimeInMillis(time);
		}else{
			mCalendar.setTime(new Date(mAlarmInfo.getTime()));
		}
		// Calendar.HOUR runs 0–11, AM_PM is 0 or 1 to match the two entries of the half-of-day
		// wheel, and each minute equals its wheel index; 15:07 gives wheel positions 1, 2 and 7.
		int hour=mCalendar.get(Calendar.HOUR);
		int min=mCalendar.get(Calendar.MINUTE);
		int apm=mCalendar.get(Calendar.AM_PM);		
		mDayLoopView.setPosition(apm);
		// Entry i of the hour wheel shows i+1, so the wheel position is hour-1. Calendar.HOUR
		// gives 3 for 3 o'clock, so the position is 2, and 0 for 12 o'clock, the last entry.
		mHourLoopView.setPosition((hour+11)%12);
		mMinLoopView.setPosition(min);
	}
	
	private String getRepeateModeStrings(){
		String[] types=getResources().getStringArray(R.array.alarm_repeat_mode);
		StringBuilder str=new StringBuilder();
		// With no repeat set, the label shows a tip string instead of day names.
		if(mAlarmRepeatMode.getRepeatMode()==AlarmRepeatMode.NONE){
			str.append(getResources().getString(R.string.remind_setting_repeat_mode_set_tip));
		}else{
		// weekday bits: 1=Mon ... 32=Sat, 64=Sun
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.MONDAY)){
			// In the string array, index 0 is used for Sunday and indexes 1–6 for Monday to
			// Saturday, so Sunday is appended last.
			str.append(types[1]+",");
		}
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.TUESDAY)){
			str.append(types[2]+",");
		}
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.WEDNESDAY)){
			str.append(types[3]+",");
		}
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.THURSDAY)){
			str.append(types[4]+",");
		}
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.FRIDAY)){
			str.append(types[5]+",");
		}
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.SATURDAY)){
			str.append(types[6]+",");
		}
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.SUNDAY)){
			str.append(types[0]+",");
		}
		// Drops the comma after the last day; Monday and Friday give "types[1],types[5]".
		str.deleteCharAt(str.length()-1);		
		}
		return str.toString();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==(R.id.toolbar_left_view)){
			finish();
		}else if(v.getId()==(R.id.alarm_repeat_mode_layout)){
			Intent intent=new Intent(this, RepeatModeActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable(AppUtils.ALARM_REPEAT_MODE_KEY, mAlarmRepeatMode);
			intent.putExtras(bundle);
			// The request code routes the returned mode to the first branch of onActivityResult.
			startActivityForResult(intent, RepeatModeActivity.ALARM_REPEAT_MODE_SET);
		}else if(v.getId()==(R.id.toolbar_right_action)){
			if(mAlarmInfo==null){
				uploadAlarm();
			}else{
				modifyAlarm();
			}
		}else if(v.getId()==(R.id.alarm_remark_layout)){
			Intent intent=new Intent(this, AlarmRemarkSetActivity.class);
			Bundle bundle=new Bundle();
			// The current remark is passed only once one exists, so the remark screen gets no name
			// extra for a fresh alarm.
			if(mAlarmName!=null){
			   bundle.putSerializable(AppUtils.ALARM_NAME_KEY, mAlarmName);
			}
			intent.putExtras(bundle);
			// Request code 2 is matched by the second branch of onActivityResult.
			startActivityForResult(intent, 2);
		}	
	}
	
	private void initLoopViews() {
		ArrayList<String> dayList=new ArrayList<>();
		dayList.add("上午");
		dayList.add("下午");
		ArrayList<String> hourList=new ArrayList<>();
		for(int i=0;i<12;i++){
			hourList.add(""+(i+1));
		}
		ArrayList<String> minList=new ArrayList<>();
		for(int i=0;i<60;i++){
			minList.add(""+i);
		}
		// All three wheels share the same offset and text size and do not wrap around; the
		// position 1 set on each is overwritten by initTimes.
		mDayLoopView.setOffset(80);
        mDayLoopView.setArrayList(dayList);
        mDayLoopView.setTextSize(24.0f);
        mDayLoopView.setPosition(1);
        mDayLoopView.setNotLoop();
        
        mHourLoopView.setOffset(80);
        mHourLoopView.setArrayList(hourList);
        mHourLoopView.setTextSize(24.0f);
        mHourLoopView.setPosition(1);
        mHourLoopView.setNotLoop();
        
        mMinLoopView.setOffset(80);
        mMinLoopView.setArrayList(minList);
        mMinLoopView.setTextSize(24.0f);
        mMinLoopView.setPosition(1);
        mMinLoopView.setNotLoop();
	}
   /**上传闹钟数据**/
	private void uploadAlarm() {
		if(mWatchInfo!=null){
			Calendar calendar=Calendar.getInstance();
			// Only AM_PM, HOUR and MINUTE are set; the date, seconds and milliseconds stay at the
			// current moment. The hour wheel index is shifted back up by one, so index 2 gives
			// HOUR 3, and index 11 (12 o'clock) gives HOUR 0.
			calendar.set(Calendar.AM_PM, LoopView.getCurrentPosition(mDayLoopView));
			calendar.set(Calendar.HOUR, (LoopView.getCurrentPosition(mHourLoopView)+1)%12);
			calendar.set(Calendar.MINUTE, LoopView.getCurrentPosition(mMinLoopView));			
			AlarmInfo alarmInfo=new AlarmInfo();
			// The stored time includes today's date and the current seconds, because only three
			// fields were set above.
			alarmInfo.setTime(calendar.getTimeInMillis());
			alarmInfo.setMode(mAlarmRepeatMode);
			alarmInfo.setSn(mWatchInfo.getSn());
			alarmInfo.setAlarmName(mAlarmName);
			AppServerManager serverManager=AppServerManager.getInstance((AppApplication) getApplication());
			// The request body is built from the user id, the watch serial and the new alarm, then
			// posted to the add-alarm path.
			PushMessage pushMessage=new PushMessage();
			mLoadPb.setVisibility(View.VISIBLE);
			serverManager.sendPushMessage(new AppServerManager.PostDataCallback() {
				
				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					finish();
				}
				
				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					// On failure the screen stays open with the chosen values, so the user can
					// submit again.
					Toast.makeText(getApplicationContext(), R.string.baby_alarm_create_fail, Toast.LENGTH_SHORT).show();
				}
			}, AppServerManager.UCLOUD_WATCH_ADD_ALARM_PATH, pushMessage.getAlarmString(serverManager.getUserId(),mWatchInfo.getSn(), alarmInfo), null);
		}
	}

	private void modifyAlarm() {
		// Rebuilds the time from the wheels exactly as uploadAlarm does.
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.AM_PM, LoopView.getCurrentPosition(mDayLoopView));
		calendar.set(Calendar.HOUR, (LoopView.getCurrentPosition(mHourLoopView)+1)%12);
		calendar.set(Calendar.MINUTE, LoopView.getCurrentPosition(mMinLoopView));
		// The server call is skipped when both the millisecond time and the repeat bit value equal
		// the stored ones; the remark is not part of this comparison.
		if(mAlarmInfo.getTime()==calendar.getTimeInMillis()&&mAlarmInfo.getMode().getRepeatMode()==mAlarmRepeatMode.getRepeatMode()){
			finish();
		}else{
			mAlarmInfo.setTime(calendar.getTimeInMillis());
			mAlarmInfo.setMode(mAlarmRepeatMode);
			// An empty remark keeps the alarm's stored name rather than clearing it.
			if(!StringUtils.isEmpty(mAlarmName)){
				mAlarmInfo.setAlarmName(mAlarmName);
			}
			updateAlarm(mAlarmInfo);
		}
	}

	private void updateAlarm(AlarmInfo alarmInfo) {
		AppServerManager serverManager=AppServerManager.getInstance((AppApplication) getApplication());
		PushMessage pushMessage=new PushMessage();
		mLoadPb.setVisibility(View.VISIBLE);
		// Sends the edited alarm with its id so the server replaces that alarm; success shows a
		// toast and closes the screen.
		serverManager.updateAlarms(new AppServerManager.PostDataCallback() {
			
			@Override
			public void PostDataSucc(Object datas) {
				mLoadPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.baby_alarm_update_success, Toast.LENGTH_SHORT).show();
				finish();
			}
			
			@Override
			public void PostDataError(Object result) {
				mLoadPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.baby_alarm_update_fail, Toast.LENGTH_SHORT).show();
			}
		}, pushMessage.getAlarmString(serverManager.getUserId(), alarmInfo.getSn(), alarmInfo), mAlarmInfo.getId());
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK leaves the mode and remark unchanged.
		if(requestCode==RepeatModeActivity.ALARM_REPEAT_MODE_SET){
			if(resultCode==RESULT_OK){
				mAlarmRepeatMode=(AlarmRepeatMode) data.getExtras().getSerializable(AppUtils.ALARM_REPEAT_MODE_KEY);
				// Refreshes the label from the returned mode.
				mRepeatModeTv.setText(getRepeateModeStrings());
			}
		}else if(requestCode==2){
			if(resultCode==RESULT_OK){
				mAlarmName=(String) data.getExtras().getSerializable(AppUtils.ALARM_NAME_KEY);
				// An empty returned name is still stored in mAlarmName but does not overwrite the
				// visible remark.
				if(!StringUtils.isEmpty(mAlarmName)){
					mRemarkTv.setText(mAlarmName);
				}
			}
		}
	}

}
