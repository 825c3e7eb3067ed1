/*
 * Screen for creating or editing a watch's do-not-disturb time window. onCreate reads the watch
 * (BabyInfo) and an optional existing window (DisturbInfo) from the intent, then sets up the
 * toolbar and four hour/minute wheel pickers. The wheels start at the existing window's times or
 * at the current time. The repeat days are edited in RepeatModeActivity and come back through
 * onActivityResult. On submit, a null mDisturbInfo means a new window posted by uploadDisturb;
 * otherwise modifyDisturb rebuilds the times and sends them through updateDisturb. A successful
 * server callback closes the screen.
 */
package com.zalvazo.childrenwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.DisturbInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.zalvazo.childrenwatch.view.WheelView.LoopView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 小孩手表免打扰编辑类
 *
 */
public class BabyDisturbEditActivity extends AppCompatActivity implements View.OnClickListener{

	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	private Button mToolbarActionButton;
	private LoopView mStartHourLoopView;
	private LoopView mStartMinLoopView;
	private LoopView mEndHourLoopView;
	private LoopView mEndMinLoopView;

	/**
	 * Watch whose serial number goes into a new window; when it is null, uploadDisturb returns
	 * without doing anything.
	 */
	private BabyInfo mWatchInfo;
	/**
	 * Window being edited; null puts the screen in create mode. modifyDisturb overwrites its times
	 * and mode in place before sending it.
	 */
	private DisturbInfo mDisturbInfo;
	private ProgressWheel mLoadPb;

	private View mRepeatModeView;
	private TextView mRepeatModeTv;
	/**
	 * Selected repeat days; RepeatModeActivity's result replaces it, and it is written into the
	 * window on submit.
	 */
	private AlarmRepeatMode mAlarmRepeatMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_disturb_edit_layout);
		mWatchInfo = (BabyInfo) getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
		mDisturbInfo = (DisturbInfo) getIntent().getSerializableExtra(AppUtils.DISTURB_INFO_KEY);

		// initViews must run before the wheel setup so the LoopView fields are found, and
		// initLoopViews before initDatas so initTimes can overwrite the placeholder wheel
		// positions.
		initSystemBar ();
		initViews ();
		initLoopViews ();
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

	/*初始化系统顶部状态栏样式*/
	private void initSystemBar () {
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
		mToolbarActionButton = (Button) findViewById(R.id.toolbar_right_action);
		mStartHourLoopView = (LoopView) findViewById(R.id.start_hour_loopview);
		mStartMinLoopView = (LoopView) findViewById(R.id.start_min_loopview);
		mEndHourLoopView = (LoopView) findViewById(R.id.end_hour_loopview);
		mEndMinLoopView = (LoopView) findViewById(R.id.end_min_loopview);
		mRepeatModeView = findViewById(R.id.alarm_repeat_mode_layout);
		mRepeatModeTv = (TextView) findViewById(R.id.alarm_repeate_mode_tv);

		mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);

		mToolbarActionButton.setVisibility(View.VISIBLE);
		mToolbarActionButton.setText(R.string.remind_setting_submit);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarTitle.setText(R.string.baby_disturb_edit_title);

		mToolbarBack.setOnClickListener(this);
		mRepeatModeView.setOnClickListener(this);
		mToolbarActionButton.setOnClickListener(this);
	}

	private void initDatas() {
		mAlarmRepeatMode = new AlarmRepeatMode();
		if(mDisturbInfo != null) {
			mAlarmRepeatMode = mDisturbInfo.getMode();
		}
		// The label is built after the mode is chosen, so an existing window shows its stored
		// days.
		mRepeatModeTv.setText(getRepeateModeStrings());
		initTimes();
	}

	private void initTimes() {
		long time = System.currentTimeMillis();
		Calendar mCalendar = Calendar.getInstance();
		if(mDisturbInfo == null) {
			mCalendar.setTimeInMillis(time);
			int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			int min = mCalendar.get(Calendar.MINUTE);
			mStartHourLoopView.setPosition(hour);
			mStartMinLoopView.setPosition(min);
			// The end defaults to one hour after the start. At hour 23 the end hour stays 23, so
			// 23:10 gives 23:10–23:10 until a wheel is moved. uploadDisturb rejects that window as
			// empty.
			mEndHourLoopView.setPosition(hour == 23 ? hour : hour+1);
			mEndMinLoopView.setPosition(min);
		} else {
			// Only hour and minute are read back from the stored timestamps, so their dates do not
			// affect the wheels.
			mCalendar.setTimeInMillis(mDisturbInfo.getStartTime());
			int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			int min = mCalendar.get(Calendar.MINUTE);
			mStartHourLoopView.setPosition(hour);
			mStartMinLoopView.setPosition(min);
			mCalendar.setTimeInMillis(mDisturbInfo.getEndTime());
			hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			min = mCalendar.get(Calendar.MINUTE);
			mEndHourLoopView.setPosition(hour);
			mEndMinLoopView.setPosition(min);
		}
	}

	private String getRepeateModeStrings() {
		String [] types = getResources().getStringArray(R.array.alarm_repeat_mode);
		StringBuilder builder = new StringBuilder();
		// With no repeat mode set, a prompt string is shown instead of day names.
		if(mAlarmRepeatMode.getRepeatMode() == AlarmRepeatMode.NONE) {
			builder.append(getResources().getString(R.string.remind_setting_repeat_mode_set_tip));
			return builder.toString();
		}
		// Monday..Saturday bits map to types[1..6], the Sunday bit to types[0]
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.MONDAY)) builder.append(types[1]+",");
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.TUESDAY)) builder.append(types[2]+",");
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.WEDNESDAY)) builder.append(types[3]+",");
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.THURSDAY)) builder.append(types[4]+",");
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.FRIDAY)) builder.append(types[5]+",");
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.SATURDAY)) builder.append(types[6]+",");
		if(mAlarmRepeatMode.isSetting(AlarmRepeatMode.SUNDAY)) builder.append(types[0]+",");
		// Drops the comma after the last day. For example, Monday and Friday give types[1] and
		// types[5] joined by a single comma.
		builder.deleteCharAt(builder.length()-1);
		return builder.toString();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.toolbar_left_view) {
			finish();
		} else if(v.getId() == R.id.alarm_repeat_mode_layout) {
			Intent intent = new Intent(this,RepeatModeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(AppUtils.ALARM_REPEAT_MODE_KEY, mAlarmRepeatMode);
			intent.putExtras(bundle);
			// The same request code is checked in onActivityResult to accept the returned mode.
			startActivityForResult(intent,RepeatModeActivity.ALARM_REPEAT_MODE_SET);
		} else if(v.getId() == R.id.toolbar_right_action) {
			if(mDisturbInfo == null) {
				uploadDisturb();
			} else {
				modifyDisturb();
			}
		}
	}

	private void initLoopViews () {
		ArrayList<String> hours = new ArrayList<String>();
		for(int i=0; i<24; i++) {
			// Labels run from "0" upward, so a wheel's position index equals the hour or minute it
			// shows. The submit code relies on this when it calls getCurrentPosition.
			hours.add(""+i);
		}
		ArrayList<String> mins = new ArrayList<String>();
		for(int i=0; i<60; i++) {
			mins.add(""+i);
		}

		mStartHourLoopView.setOffset(2*20);
		mStartHourLoopView.setArrayList(hours);
		mStartHourLoopView.setTextSize(24f);
		// Placeholder position; initTimes always overwrites it afterwards.
		mStartHourLoopView.setPosition(1);
		mStartHourLoopView.setNotLoop();

		mStartMinLoopView.setOffset(2*20);
		mStartMinLoopView.setArrayList(mins);
		mStartMinLoopView.setTextSize(24f);
		mStartMinLoopView.setPosition(1);
		mStartMinLoopView.setNotLoop();

		mEndHourLoopView.setOffset(2*20);
		mEndHourLoopView.setArrayList(hours);
		mEndHourLoopView.setTextSize(24f);
		mEndHourLoopView.setPosition(1);
		mEndHourLoopView.setNotLoop();

		mEndMinLoopView.setOffset(2*20);
		mEndMinLoopView.setArrayList(mins);
		mEndMinLoopView.setTextSize(24f);
		mEndMinLoopView.setPosition(1);
		mEndMinLoopView.setNotLoop();
	}

	private void uploadDisturb () {

		if(mWatchInfo ==  null) return;
		final AppServerManager mServerManager = AppServerManager.getInstance((AppApplication)getApplication());
		DisturbInfo disturbInfo = new DisturbInfo();
		// The calendar keeps today's date and the current seconds and milliseconds; only hour and
		// minute are replaced. The start is read before the same calendar is reused for the end.
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.set(Calendar.HOUR_OF_DAY, LoopView.getCurrentPosition(mStartHourLoopView));
		tmpCal.set(Calendar.MINUTE, LoopView.getCurrentPosition(mStartMinLoopView));
		disturbInfo.setStartTime(tmpCal.getTimeInMillis());
		tmpCal.set(Calendar.HOUR_OF_DAY, LoopView.getCurrentPosition(mEndHourLoopView));
		tmpCal.set(Calendar.MINUTE, LoopView.getCurrentPosition(mEndMinLoopView));

		// an end time earlier than the start time falls on the next day
		if(LoopView.getCurrentPosition(mStartHourLoopView) > LoopView.getCurrentPosition(mEndHourLoopView)
				|| (LoopView.getCurrentPosition(mStartHourLoopView) == LoopView.getCurrentPosition(mEndHourLoopView) && LoopView.getCurrentPosition(mStartMinLoopView) > LoopView.getCurrentPosition(mEndMinLoopView))) {
			Log.i("BabyDisturbEditActivity","START TIME greater than END TIME");
			// An end earlier than the start is moved one day later. For example, 22:00–06:00
			// becomes 22:00 today to 06:00 tomorrow. Calendar's lenient normalisation carries the
			// day into the next year on the last day of a year.
			tmpCal.set(Calendar.DAY_OF_YEAR, tmpCal.get(Calendar.DAY_OF_YEAR)+1);
		}
		disturbInfo.setEndTime(tmpCal.getTimeInMillis());
		Log.i("BabyDisturbEditActivity","START TIME : "+TimeUtils.getDisplayTime(disturbInfo.getStartTime()/1000)+"  END TIME : "+TimeUtils.getDisplayTime(disturbInfo.getEndTime()/1000));
		// Equal times only happen when both wheel pairs show the same time. The user sees an error
		// toast and the screen stays open.
		if(disturbInfo.getStartTime() == disturbInfo.getEndTime()) {
			Toast.makeText(this, R.string.history_route_endtime_less_than_starttime, Toast.LENGTH_SHORT).show();
		} else {
			disturbInfo.setMode(mAlarmRepeatMode);
			disturbInfo.setSn(mWatchInfo.getSn());
			disturbInfo.setUid(mServerManager.getUserId());

			PushMessage mPushMessage = new PushMessage();
			// The progress wheel stays visible until a callback. Success closes the screen;
			// failure hides the wheel, shows a toast and keeps the edits.
			mLoadPb.setVisibility(View.VISIBLE);
			mServerManager.sendPushMessage(new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					BabyDisturbEditActivity.this.finish();
				}
				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), R.string.baby_disturb_create_fail, Toast.LENGTH_SHORT).show();
				}
			}, AppServerManager.UCLOUD_WATCH_ADD_DISTURB_PATH, mPushMessage.getDisturbString(mServerManager.getUserId(),mWatchInfo.getSn(), disturbInfo), null);
		}
	}

	private void updateDisturb(DisturbInfo disturbInfo) {

		final AppServerManager mServerManager = AppServerManager.getInstance((AppApplication)getApplication());
		// Same empty-window check as in uploadDisturb, since modifyDisturb passes the window here
		// without checking it.
		if(disturbInfo.getStartTime() == disturbInfo.getEndTime()) {
			Toast.makeText(this, R.string.history_route_endtime_less_than_starttime, Toast.LENGTH_SHORT).show();
		}
		else {
			PushMessage mPushMessage = new PushMessage();
			mLoadPb.setVisibility(View.VISIBLE);
			// The request body is built from the current user id, the window's own serial number
			// and its new values.
			String body = mPushMessage.getDisturbString(mServerManager.getUserId(),disturbInfo.getSn(),disturbInfo);
			mServerManager.updateDisturbs(new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object datas) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), R.string.baby_disturb_update_success, Toast.LENGTH_SHORT).show();
					BabyDisturbEditActivity.this.finish();
				}
				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
					Toast.makeText(getApplicationContext(), R.string.baby_disturb_update_fail, Toast.LENGTH_SHORT).show();
				}
			}, body, disturbInfo.getId());
		}
	}

	private void modifyDisturb() {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.set(Calendar.HOUR_OF_DAY, LoopView.getCurrentPosition(mStartHourLoopView));
		tmpCal.set(Calendar.MINUTE, LoopView.getCurrentPosition(mStartMinLoopView));
		// The end calendar is cloned from the start, so both share the same date, seconds and
		// milliseconds before the next-day adjustment.
		Calendar endTmpCal = (Calendar) tmpCal.clone();
		endTmpCal.set(Calendar.HOUR_OF_DAY, LoopView.getCurrentPosition(mEndHourLoopView));
		endTmpCal.set(Calendar.MINUTE, LoopView.getCurrentPosition(mEndMinLoopView));
		if(LoopView.getCurrentPosition(mStartHourLoopView) > LoopView.getCurrentPosition(mEndHourLoopView)
				|| (LoopView.getCurrentPosition(mStartHourLoopView) == LoopView.getCurrentPosition(mEndHourLoopView) && LoopView.getCurrentPosition(mStartMinLoopView) > LoopView.getCurrentPosition(mEndMinLoopView))) {
			Log.i("BabyDisturbEditActivity","START TIME greater than END TIME");
			// Adds one day to the start's day of year. For example, 23:30–01:00 puts the end on
			// the day after the start.
			endTmpCal.set(Calendar.DAY_OF_YEAR, tmpCal.get(Calendar.DAY_OF_YEAR)+1);
		}
		// When the start, end and repeat mode all match the stored values, the screen closes
		// without a network call. Times match only if the stored milliseconds equal the rebuilt
		// ones exactly.
		if(mDisturbInfo.getStartTime() == tmpCal.getTimeInMillis() && mDisturbInfo.getMode().getRepeatMode() == mAlarmRepeatMode.getRepeatMode() && mDisturbInfo.getEndTime() == endTmpCal.getTimeInMillis()) {
			finish();
		} else {
			// The stored window is changed before the request is sent, so after a failed update
			// this object already holds the new values.
			mDisturbInfo.setStartTime(tmpCal.getTimeInMillis());
			mDisturbInfo.setEndTime(endTmpCal.getTimeInMillis());
			mDisturbInfo.setMode(mAlarmRepeatMode);
			Log.i("BabyDisturbEditActivity","START TIME : "+TimeUtils.getDisplayTime(mDisturbInfo.getStartTime()/1000)+"  END TIME : "+TimeUtils.getDisplayTime(mDisturbInfo.getEndTime()/1000));
			updateDisturb(mDisturbInfo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RepeatModeActivity.ALARM_REPEAT_MODE_SET && resultCode == RESULT_OK){
			// Only an OK result replaces the mode; a cancelled RepeatModeActivity leaves the
			// previous days and label unchanged.
			mAlarmRepeatMode = (AlarmRepeatMode) data.getExtras().getSerializable(AppUtils.ALARM_REPEAT_MODE_KEY);
			mRepeatModeTv.setText(getRepeateModeStrings());
		}
	}
}
