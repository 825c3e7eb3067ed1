/*
 * Receives alarm broadcasts whose intent carries a reminder task id. It loads the task from SQLite
 * and dispatches by type. Repeating alarm-type tasks are rearmed for the next day, then notify
 * only on weekdays set in their repeat mask; one-shot ones are deleted. Remind-type tasks always
 * notify, then are deleted or rearmed for the next period. Rearming uses the same action, extra
 * and request code (the id's hashCode), so a new alarm for a task replaces its pending one instead
 * of adding another.
 */
package com.zalvazo.childrenwatch.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.SplashActivity;
import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.RemindTaskItem;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AlarmBradcastRecevier extends BroadcastReceiver {
	
	/**
	 * ACTION and MSG must match the intent used when the alarm was first scheduled, or the task id
	 * is not found.
	 */
	public static final String ACTION = "LY.ChildrenWatch.Remind.Almarm";
	public final static String MSG = "COMPETITON_TIME";
	
	/**
	 * Recreated on every onReceive; used only to delete one-shot tasks.
	 */
	public AlarmTaskManager taskManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		RemindTaskItem task = null;
		String id = intent.getStringExtra(MSG);
		// A missing or empty id, or no matching row, logs and returns without a notification or a
		// rearm.
		if(!StringUtils.isEmpty(id)){
			task = SqliteHelper.getInstance(((AppApplication) context.getApplicationContext())).getRemindTaskItemById(id);
		}
		if(task == null){
			Log.e("AlarmTask","AlarmBradcastRecevier -- > RemindTaskItem is null");
			return;
		}		
		taskManager = new AlarmTaskManager(context);
		Log.i("AlarmTask","AlarmBradcastRecevier -- > " + task.toString());
		// Task types other than ALARM_TYPE and REMIND_TYPE are ignored.
		if(task.getType() == RemindTaskItem.ALARM_TYPE){
			handleAlarmEvent(context, task);
		} else if(task.getType() == RemindTaskItem.REMIND_TYPE){
			handleRemindEvent(context, task);
		}
	}

	private void handleAlarmEvent(Context context, RemindTaskItem task) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis()); 
		// The weekday is taken from the current time, before any rescheduling.
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		if (task.getRepeatMode() != AlarmRepeatMode.NONE) {
			RemindTaskItem remindItem = SqliteHelper.getInstance(context).getRemindTaskItemById(task.getId());
			if (remindItem != null) {
				task.setTime(remindItem.getTime());
				task.setRemindName(remindItem.getRemindName());
				task.setRemindTopic(remindItem.getRemindTopic());
			}
			
			Intent intent = new Intent(AlarmBradcastRecevier.ACTION);
			intent.putExtra(AlarmBradcastRecevier.MSG, task.getId());
			PendingIntent sender = PendingIntent.getBroadcast(context, task.getId().hashCode(),
					intent, 0);
			Log.i("AlarmTask","bradcast addAlarm triggerTime --> " + TimeUtils.getDisplayTime(task.getTime()/1000));
			// Hour, minute and milliseconds come from the task's stored time, but the day and year
			// come from now. For example, a task stored at 07:30 that fires on day 100 is rearmed
			// for 07:30:00 on day 101 of the current year. A lenient Calendar rolls a day past the
			// year's end into the next year.
			Calendar triggerCalendar = Calendar.getInstance();
			int hours = triggerCalendar.get(Calendar.HOUR_OF_DAY);
			int mins = triggerCalendar.get(Calendar.MINUTE);
			int nowDay = triggerCalendar.get(Calendar.DAY_OF_YEAR);
			int year = triggerCalendar.get(Calendar.YEAR);
			triggerCalendar.setTime(new Date(task.getTime()));
			triggerCalendar.set(Calendar.SECOND, 0);
			// Next occurrence is always scheduled for tomorrow at the task's time
			triggerCalendar.set(Calendar.DAY_OF_YEAR, nowDay + 1);
			triggerCalendar.set(Calendar.YEAR, year);
			long triggerTime = triggerCalendar.getTimeInMillis();
			
			registerExactAlarm(context, triggerTime, sender);
		} 
		
		// A repeating task is rearmed above before this weekday check, so days that return without
		// notifying still schedule the following day.
		if(task.getRepeatMode() == AlarmRepeatMode.NONE){//simplest remind
			taskManager.deleteAlarm(task);
		}else if(weekDay == Calendar.MONDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.MONDAY)){
			return;
		}else if(weekDay == Calendar.TUESDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.TUESDAY)){
			return;
		}else if(weekDay == Calendar.WEDNESDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.WEDNESDAY)){
			return;
		}else if(weekDay == Calendar.THURSDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.THURSDAY)){
			return;
		}else if(weekDay == Calendar.FRIDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.FRIDAY)){
			return;
		}else if(weekDay == Calendar.SATURDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.SATURDAY)){
			return;
		}else if(weekDay == Calendar.SUNDAY && !AlarmRepeatMode.isSetting(task.getRepeatMode(), AlarmRepeatMode.SUNDAY)){
			return;
		}
		showNotification(context, task);
	}
	
	private void handleRemindEvent(Context context, RemindTaskItem task){
		Calendar calendar = Calendar.getInstance();
		// The calendar starts at the receive time, not the task's time, so any delivery delay
		// carries into the next trigger.
		calendar.setTime(new Date(System.currentTimeMillis()));
		RemindTaskItem remindItem = SqliteHelper.getInstance(context).getRemindTaskItemById(task.getId());
		if (remindItem != null) {
			task.setTime(remindItem.getTime());
			task.setRemindName(remindItem.getRemindName());
			task.setRemindTopic(remindItem.getRemindTopic());
		}
		Intent intent = new Intent(AlarmBradcastRecevier.ACTION);
		intent.putExtra(AlarmBradcastRecevier.MSG, task.getId());
		PendingIntent sender = PendingIntent.getBroadcast(context, task.getId().hashCode(), intent, 0);
		
		// The notification is shown before deletion or rearm, whatever the repeat mode.
		showNotification(context, task);
		
		if(task.getRepeatMode() == RemindRepeatMode.NEVER){//simplest remind
			taskManager.deleteAlarm(task);
		}else{
			if(task.getRepeatMode() == RemindRepeatMode.EVERY_DAY){
				// Set with DAY_OF_YEAR+1, MONTH+1 or YEAR+1 relies on lenient rollover; for
				// example, MONTH 11 + 1 becomes January of the next year. Any other repeat mode
				// leaves the calendar at now, so the alarm is set for the current time.
				calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+1);
			}else if(task.getRepeatMode() == RemindRepeatMode.EVERY_WEEK){
				calendar.add(Calendar.WEEK_OF_YEAR, 1);
			}else if(task.getRepeatMode() == RemindRepeatMode.EVERY_MONTH){
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+1);
			}else if(task.getRepeatMode() == RemindRepeatMode.EVERY_YEAR){
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+1);
			}
			long triggerTime = calendar.getTimeInMillis();
			registerExactAlarm(context, triggerTime, sender);
		}
	}
	
	@SuppressLint("NewApi")
	private void registerExactAlarm(Context context, long triggerTime, PendingIntent sender){
		int sdkVer = Build.VERSION.SDK_INT;
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Log.i("AlarmTask","bradcast addAlarm triggerTime --> " + TimeUtils.getDisplayTime(triggerTime/1000));
		if(sdkVer < Build.VERSION_CODES.KITKAT){
			alarmManager.set(AlarmManager.RTC_WAKEUP,triggerTime, sender);
		}else{
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,triggerTime, sender);
		}	
	}
	
	private void showNotification(Context context, RemindTaskItem task){
		// The text is the quoted device name plus a tip (or the alarm title when there is no
		// name), then the quoted remind name if present, then the time-up suffix.
		StringBuilder contentText = new StringBuilder();
		if(!StringUtils.isEmpty(task.getDeviceName()))
			contentText.append("\"" + task.getDeviceName() + "\"" + context.getString(R.string.baby_alarm_time_up_tip));
		else
			contentText.append(context.getString(R.string.baby_alarm_title));
		if(!StringUtils.isEmpty(task.getRemindName()))
			contentText.append("\"" + task.getRemindName() + "\"");
		contentText.append(context.getString(R.string.baby_alarm_time_up));
		AlarmBradcastRecevier.this.messageNotification(
				context, 
				context.getResources().getString(R.string.baby_alarm_title), 
				contentText.toString());
	}
	
	private void messageNotification(
			Context context, 
			String tickerText,
			String contentText){
		
		// A random notification id keeps each alarm as a separate entry rather than replacing the
		// previous one.
		Random random = new Random();
		NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 with flags 0 means every notification reuses one PendingIntent that opens
		// SplashActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification notification = new Notification.Builder(context).setContentTitle(tickerText).setContentText(
				contentText).setSmallIcon(R.drawable.app_logo).setContentIntent(pendingIntent).build();
			
		// The notification is dismissed on tap, plays the raw alarm sound on the alarm stream,
		// vibrates by default and alerts only once.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
		notification.audioStreamType= android.media.AudioManager.STREAM_ALARM;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		manger.notify(random.nextInt(Integer.MAX_VALUE), notification);
	}
}
