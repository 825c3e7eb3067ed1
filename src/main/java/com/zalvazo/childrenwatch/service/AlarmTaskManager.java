/*
 * Keeps the stored table of watch alarms and reminders in step with the server and with the system
 * AlarmManager. Lists come from the server callbacks in getAlarmsBySn and getRemindBySn or, after
 * a reboot, from the stored rows, and each list goes to a fresh RemindTaskWorker that writes rows
 * and registers or cancels broadcasts on a background thread. Each row carries a status read by
 * getLunch: addAlarm sets it to 1 after registering, while deleteAlarm and a one-off time already
 * past set it to 2. addAlarm, deleteAlarm and checkAlarmBoot all build the same action and request
 * code, because that pair is what makes them refer to one PendingIntent.
 */
package com.zalvazo.childrenwatch.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AlarmDatasList;
import com.zalvazo.childrenwatch.net.AlarmInfo;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.RemindData;
import com.zalvazo.childrenwatch.net.RemindDatasList;
import com.zalvazo.childrenwatch.net.RemindTaskItem;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmTaskManager {

	private static final String TAG = AlarmTaskManager.class.getSimpleName();
	/**
	 * Used for database access, system services and PendingIntents; the fetch methods also cast it
	 * to AppApplication, so those paths need the application object here.
	 */
	private Context mContext;
	
	public AlarmTaskManager(Context context){
		mContext = context;
	}
	
	/**
	 * Starts both server requests without waiting; each reply is handled on its own, so the order
	 * in which alarms and reminders are written is not fixed.
	 */
	public void insertOrUpdateRemindItems(WatchInfo watchInfo) {
		getAlarmsBySn(watchInfo);
		getRemindBySn(watchInfo);
	}
	
	//system boot
	public void systemBootAlarmsReset(Context context) {
		// Rebuilds server-shaped lists from every stored row of each type so the reboot path
		// reuses the worker's logic instead of a separate one.
		List<RemindTaskItem> dbAlarmList = SqliteHelper.getInstance(mContext).getRemindItemsByType(RemindTaskItem.ALARM_TYPE);
		if (dbAlarmList != null) {
			AlarmDatasList alarmList = new AlarmDatasList();
			List<AlarmInfo> alarmInfos = new ArrayList<AlarmInfo>();
			for (RemindTaskItem taskItem : dbAlarmList) {
				AlarmInfo info = new AlarmInfo();
				info.setAlarmName(taskItem.getRemindName());
				info.setId(taskItem.getId());
				info.setMode(new AlarmRepeatMode(taskItem.getRepeatMode()));
				info.setSn(taskItem.getSn());
				info.setTime(taskItem.getTime());
				info.setUid(taskItem.getUid());
				alarmInfos.add(info);
			}
			alarmList.setAlarms(alarmInfos);
			// watchInfo is null here, so device names stay unset and no rows are pruned; when
			// compare reports no change, rows still marked 1 are checked with checkAlarmBoot and
			// registered again if their PendingIntent no longer exists, since system alarms do not
			// survive a restart.
			updateAlarmTasks(null,alarmList);
		}
		
		List<RemindTaskItem> dbRemindList = SqliteHelper.getInstance(mContext)
				.getRemindItemsByType(RemindTaskItem.REMIND_TYPE);
		if (dbRemindList != null) {
			RemindDatasList remindList = new RemindDatasList();
			List<RemindData> remindInfos = new ArrayList<RemindData>();
			for (RemindTaskItem taskItem : dbRemindList) {
				RemindData info = new RemindData();
				info.setDes(taskItem.getRemindName());
				info.setId(taskItem.getId());
				info.setRepeatMode(new RemindRepeatMode(taskItem.getRepeatMode()));
				// The remind topic travels in setMode and the repeat mode in setRepeatMode,
				// matching how the worker reads them back.
				info.setMode(taskItem.getRemindTopic());
				info.setSn(taskItem.getSn());
				info.setTime(taskItem.getTime());
				info.setUid(taskItem.getUid());
				remindInfos.add(info);
			}
			remindList.setReminds(remindInfos);
			updateRemindTasks(null,remindList);
		}
	}
	
	/**
	 * 更新闹钟内容,并添加闹钟至系统管理器
	 * @param alarmList
	 */
	public void updateAlarmTasks(WatchInfo watchInfo, AlarmDatasList alarmList ){
		// A new worker per call, since an AsyncTask instance can execute only once; a null
		// watchInfo skips pruning and device names.
		RemindTaskWorker worker = new RemindTaskWorker();
		worker.execute(alarmList,watchInfo);
	}
	/**
	 * 查询服务器新的闹钟内容
	 * @param watchInfo
	 */
	public void updateAlarmTasks(WatchInfo watchInfo){
		getAlarmsBySn(watchInfo);
	}
	
	/**
	 * 更新提醒内容,并添加闹钟至系统管理器
	 * @param remindList
	 */
	public void updateRemindTasks(WatchInfo watchInfo, RemindDatasList remindList){
		RemindTaskWorker worker = new RemindTaskWorker();
		worker.execute(remindList, watchInfo);
	}
	
	/**
	 * 查询服务器新的提醒内容
	 * @param watchInfo
	 */
	public void updateRemindTasks(WatchInfo watchInfo){
		getRemindBySn(watchInfo);
	}
	
	private void getAlarmsBySn(final WatchInfo watchInfo) {
		// The cast requires mContext to be the AppApplication instance, otherwise a
		// ClassCastException is thrown before any request is sent.
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication) mContext);
		String getAlarmsUrl = AppServerManager.UCLOUD_WATCH_GET_ALARM_PATH;
		// Only a non-null list reaches the worker; errors are dropped, so stored rows and system
		// alarms stay as they were.
		serverManager.getAlarms(getAlarmsUrl, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				AlarmDatasList alarmList = (AlarmDatasList) datas;
				if (alarmList != null) {
					RemindTaskWorker worker = new RemindTaskWorker();
					worker.execute(alarmList,watchInfo);
				}
			}
			
			@Override
			public void PostDataError(Object result) {
			}
		}, watchInfo.getWatchSn());
	}
	
	private void getRemindBySn(final WatchInfo watchInfo) {
		// Same precondition on mContext as getAlarmsBySn.
		final AppServerManager serverManager = AppServerManager.getInstance((AppApplication) mContext);
		String getRemindsUrl = AppServerManager.UCLOUD_WATCH_GET_REMINDS_PATH;
		serverManager.getReminds(getRemindsUrl, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				RemindDatasList remindList = (RemindDatasList) datas;
				if (remindList != null) {
					RemindTaskWorker worker = new RemindTaskWorker();
					worker.execute(remindList, watchInfo);
				}
			}
			
			@Override
			public void PostDataError(Object result) {
				
			}
		}, watchInfo.getWatchSn());
	}

	/**
	 * Removes stored alarm rows for this watch whose id is absent from the server list, cancelling
	 * their system alarm first when the status is 1. It runs only when a watch is given and the
	 * stored count exceeds the server count: rows A, B, C against server A, C gives 3 > 2, so B is
	 * cancelled and deleted; with equal counts nothing is removed.
	 */
	private void slimmingAlarmRemindTask(WatchInfo watchInfo, AlarmDatasList alarmList) {
		if (watchInfo != null) {
			List<RemindTaskItem> remindList = SqliteHelper.getInstance(mContext).getRemindItemsByType(
					watchInfo.getWatchSn(), RemindTaskItem.ALARM_TYPE);
			if (remindList != null) {
				if (remindList.size() > alarmList.getAlarms().size()) {
					for (RemindTaskItem remindItem : remindList) {
						boolean exist = false;
						for (AlarmInfo alarmInfo : alarmList.getAlarms()) {
							if (alarmInfo.getId().equals(remindItem.getId())) {
								exist = true;
							}
						}
						if (!exist) {
							if (remindItem.getLunch() == 1) {
								deleteAlarm(remindItem);
							}
							// deleteAlarm has just set status 2 on this row; the row is then
							// removed outright.
							SqliteHelper.getInstance(mContext).deleteRemindTask(remindItem.getId());
						}
					}
				}
			}
		}
	}

	/**
	 * Same pruning as slimmingAlarmRemindTask, applied to reminder rows and the server reminder
	 * list.
	 */
	private void slimmingRemindTask(WatchInfo watchInfo, RemindDatasList remindsList) {
		if (watchInfo != null) {
			List<RemindTaskItem> remindList = SqliteHelper.getInstance(mContext).getRemindItemsByType(
					watchInfo.getWatchSn(), RemindTaskItem.REMIND_TYPE);
			if (remindList != null) {
				if (remindList.size() > remindsList.getReminds().size()) {
					for (RemindTaskItem remindItem : remindList) {
						boolean exist = false;
						for (RemindData remindData : remindsList.getReminds()) {
							if (remindData.getId().equals(remindItem.getId())) {
								exist = true;
							}
						}
						if (!exist) {
							if (remindItem.getLunch() == 1) {
								deleteAlarm(remindItem);
							}
							SqliteHelper.getInstance(mContext).deleteRemindTask(remindItem.getId());
						}
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread; params[0] is an AlarmDatasList or RemindDatasList and picks the
	 * branch, params[1] is a WatchInfo or null. Any other first argument does nothing.
	 */
	private class RemindTaskWorker extends AsyncTask<Object, Void, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			if (params[0] instanceof AlarmDatasList) {
				AlarmDatasList alarmList = (AlarmDatasList)params[0];
				WatchInfo watchInfo = (WatchInfo)params[1];
				for (AlarmInfo info : alarmList.getAlarms()) {
					RemindTaskItem task = new RemindTaskItem();
					task.setSn(info.getSn());
					task.setUid(info.getUid());
					if (watchInfo != null) {
						task.setDeviceName(watchInfo.getWatchName());
					}
					task.setId(info.getId());
					task.setTime(info.getTime());
					task.setRemindName(info.getAlarmName());
					task.setRepeatMode(info.getMode().getRepeatMode());
					task.setType(RemindTaskItem.ALARM_TYPE);
					// The existing row, looked up by id, decides between first registration,
					// re-registration and leaving the alarm alone.
					RemindTaskItem taskItem = SqliteHelper.getInstance(mContext).getRemindTaskItemById(task.getId());
					// When compare returns true the row is rewritten; a previous status of null, 0
					// or 2 means nothing is registered, so the alarm is added, while status 1 is
					// cancelled first so the new time replaces the old broadcast.
					if (task.compare(taskItem)) {
						Log.i(TAG, "RemindTaskWorker --> updateAlarm");
						SqliteHelper.getInstance(mContext).insertRemindTask(task);
						if (taskItem == null || (taskItem != null && taskItem.getLunch() == 0) || (taskItem != null && taskItem.getLunch() == 2)) {
							addAlarm(task);
						}
						if (taskItem != null && taskItem.getLunch() == 1) {
							deleteAlarm(task);
							addAlarm(task);
						}
					} else {
						// Otherwise status 0 is registered, status 1 is registered again only if
						// its PendingIntent is gone, and status 2 is left alone.
						if (taskItem != null && taskItem.getLunch() == 0) {
							addAlarm(task);
						} else if (taskItem != null && taskItem.getLunch() == 1) {
							boolean isRunning = checkAlarmBoot(task);
							if (!isRunning) {
								deleteAlarm(task);
								addAlarm(task);
							}
						}
					}
				}
				// Pruning follows the loop so every server item is written before rows missing
				// from the list are deleted.
				slimmingAlarmRemindTask(watchInfo, alarmList);
			} else if (params[0] instanceof RemindDatasList) {
				RemindDatasList remindList = (RemindDatasList)params[0];
				WatchInfo watchInfo = (WatchInfo)params[1];
				for (RemindData info : remindList.getReminds()) {
					RemindTaskItem task = new RemindTaskItem();
					task.setSn(info.getSn());
					task.setUid(info.getUid());
					if (watchInfo != null) {
						task.setDeviceName(watchInfo.getWatchName());
					}
					task.setId(info.getId());
					task.setTime(info.getTime());
					task.setRemindName(info.getDes());
					task.setRemindTopic(info.getMode());
					task.setRepeatMode(info.getRepeatMode().getRepeatMode());
					task.setType(RemindTaskItem.REMIND_TYPE);
					RemindTaskItem taskItem = SqliteHelper.getInstance(mContext).getRemindTaskItemById(task.getId());
					// Same decision table as the alarm branch, keyed on compare and the stored
					// status.
					if (task.compare(taskItem)) {
						Log.i(TAG, "RemindTaskWorker --> updateRemind");
						SqliteHelper.getInstance(mContext).insertRemindTask(task);
						if (taskItem == null || (taskItem != null && taskItem.getLunch() == 0) || (taskItem != null && taskItem.getLunch() == 2)) {
							addAlarm(task);
						}
						if (taskItem != null && taskItem.getLunch() == 1) {
							deleteAlarm(task);
							addAlarm(task);
						}
					} else {
						if (taskItem != null && taskItem.getLunch() == 0) {
							addAlarm(task);
						} else if (taskItem != null && taskItem.getLunch() == 1) {
							boolean isRunning = checkAlarmBoot(task);
							if (!isRunning) {
								deleteAlarm(task);
								addAlarm(task);
							}
						}
					}
				}
				slimmingRemindTask(watchInfo, remindList);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
	 * PendingIntent with this action and request code still exists; extras play no part in that
	 * match.
	 */
	private boolean checkAlarmBoot(RemindTaskItem task) {
		Intent intent = new Intent(AlarmBradcastRecevier.ACTION);
		intent.putExtra(AlarmBradcastRecevier.MSG, task.getId());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, task.getId().hashCode(), intent,
				PendingIntent.FLAG_NO_CREATE);
		return pendingIntent != null;
	}


	/**
	 * Turns a row's stored time into the next trigger time, registers it with AlarmManager and
	 * marks the row 1. One-off items whose time has passed are marked 2 and return early, skipping
	 * both registration and the final status update.
	 */
	public void addAlarm(RemindTaskItem task) {
		Intent intent = new Intent(AlarmBradcastRecevier.ACTION);
		intent.putExtra(AlarmBradcastRecevier.MSG, task.getId());
		// Flags 0 returns the existing PendingIntent for this action and request code if there is
		// one, so re-adding replaces the earlier alarm rather than adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, task.getId().hashCode(), intent,0);
		
		if (task.getType() == RemindTaskItem.ALARM_TYPE) {
			if (task.getRepeatMode() == AlarmRepeatMode.NONE && task.getTime() < System.currentTimeMillis()) {
				Log.i(TAG,"repeatMode: None triggerTime --> " + TimeUtils.getDisplayTime(task.getTime() / 1000));
				SqliteHelper.getInstance(mContext).updateRemindTaskLunchStatu(task.getId(),2);
				return;
			}
				
			// Alarms keep only the hour and minute of the stored time: the current fields are read
			// first, then the stored time is moved onto today's date and year with seconds
			// cleared. Repeat modes other than NONE are not consulted further; each registration
			// is for the next occurrence of that time of day.
			Calendar calendar = Calendar.getInstance();
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMin = calendar.get(Calendar.MINUTE);
			int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
			int currentYear = calendar.get(Calendar.YEAR);
			calendar.setTime(new Date(task.getTime()));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.DAY_OF_YEAR, currentDay);
			calendar.set(Calendar.YEAR, currentYear);
			int tartHour = calendar.get(Calendar.HOUR_OF_DAY);
			int tartMin = calendar.get(Calendar.MINUTE);
			long triggerTime = calendar.getTimeInMillis();
			Log.i(TAG, "addAlarm --> " + "currentHour:" + currentHour + "  currentMin:" + currentMin + "  currentYear: "
					+ currentYear + "  tartHour:" + tartHour + "  tartMin:" + tartMin);
	
			Log.i(TAG, "addAlarm triggerTime --> " + TimeUtils.getDisplayTime(triggerTime / 1000));
			// If that time of day is not later than now, one day (86400000 ms) is added. Example:
			// at 14:30 an alarm stored for 09:15 gives 14 > 9, so it fires tomorrow at 09:15; one
			// stored for 14:30 hits the equal-minute case and also moves to tomorrow.
			if (currentHour < tartHour) {
			} else if (currentHour > tartHour) {
				triggerTime = calendar.getTimeInMillis() + 86400000L;
			} else if (currentHour == tartHour) {
				if (currentMin < tartMin) {
				} else {
					triggerTime = calendar.getTimeInMillis() + 86400000L;
				}
			}
			Log.i(TAG, "bradcast addAlarm triggerTime --> " + TimeUtils.getDisplayTime(task.getTime() / 1000));
			registerExactAlarm(triggerTime, pendingIntent);
		} else if(task.getType() == RemindTaskItem.REMIND_TYPE){
			long triggerTime = 0;
			if (task.getRepeatMode() == RemindRepeatMode.NEVER && task.getTime() < System.currentTimeMillis()) {
				Log.i(TAG,"remind repeatMode: None triggerTime --> " + TimeUtils.getDisplayTime(triggerTime / 1000));
				SqliteHelper.getInstance(mContext).updateRemindTaskLunchStatu(task.getId(),2);
				return;
			}
				
			Calendar calendar = Calendar.getInstance();
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMin = calendar.get(Calendar.MINUTE);
			int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
			int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
			int currentMonth = calendar.get(Calendar.MONTH);
			int currentYear = calendar.get(Calendar.YEAR);
			// The current fields are read before the calendar is moved, so both sets can be
			// compared branch by branch; seconds are cleared so the remind lands on the minute.
			calendar.setTime(new Date(task.getTime()));
			calendar.set(Calendar.SECOND, 0);
			int tartDay = calendar.get(Calendar.DAY_OF_YEAR);
			int tartHour = calendar.get(Calendar.HOUR_OF_DAY);
			int tartMin = calendar.get(Calendar.MINUTE);
			int tartWeek = calendar.get(Calendar.WEEK_OF_YEAR);
			int tartMonth = calendar.get(Calendar.MONTH);
			int tartYear = calendar.get(Calendar.YEAR);
			
			// For a one-off remind every branch uses the stored time itself, since a past one-off
			// time has already returned above.
			if (task.getRepeatMode() == RemindRepeatMode.NEVER) {
				if (currentDay < tartDay) {	//开始的那天
					triggerTime = calendar.getTimeInMillis();
				} else if (currentDay > tartDay) {	//明年的那天
					triggerTime = calendar.getTimeInMillis();
				} else if (currentDay == tartDay) {	//当天
					triggerTime = calendar.getTimeInMillis();
					if (currentHour < tartHour) {
					} else if (currentHour > tartHour) {	//明年的当天
						triggerTime = calendar.getTimeInMillis();
					} else if (currentHour == tartHour) {
						if (currentMin < tartMin) {	//当天的几点
						} else {	//明年的当天
							triggerTime = calendar.getTimeInMillis();
						}
					}
				}
			} else if (task.getRepeatMode() == RemindRepeatMode.EVERY_DAY) {
				// Unlike the alarm path only the day of year is replaced, so the stored year
				// remains; a time left in an earlier year is then brought forward a day at a time
				// by the loop below.
				calendar.set(Calendar.DAY_OF_YEAR, currentDay);
				triggerTime = calendar.getTimeInMillis();
				if (currentHour < tartHour) {
				} else if (currentHour > tartHour) {
					triggerTime = calendar.getTimeInMillis() + 86400000L;
				} else if (currentHour == tartHour) {
					if (currentMin < tartMin) {	//当天的几点
					} else {
						triggerTime = calendar.getTimeInMillis() + 86400000L;
					}
				}
			} else if (task.getRepeatMode() == RemindRepeatMode.EVERY_WEEK) {
				// Within the stored week the time is pushed one week on once its day, hour and
				// minute have passed; in any other week the stored time is kept and the loop below
				// advances it.
				if (currentWeek < tartWeek) {	//开始的那那天
					triggerTime = calendar.getTimeInMillis();
				} else if (currentWeek > tartWeek) {
					triggerTime = calendar.getTimeInMillis();
				} else if (currentWeek == tartWeek) {	//当周
					if (currentDay < tartDay) {
						triggerTime = calendar.getTimeInMillis();
					} else if (currentDay > tartDay) {
						calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) + 1);
						triggerTime = calendar.getTimeInMillis();
					} else if (currentDay == tartDay) {
						triggerTime = calendar.getTimeInMillis();
						if (currentHour < tartHour) {
						} else if (currentHour > tartHour) {
							calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) + 1);
							triggerTime = calendar.getTimeInMillis();
						} else if (currentHour == tartHour) {
							if (currentMin < tartMin) {	//当天的几点
							} else {
								calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR) + 1);
								triggerTime = calendar.getTimeInMillis();
							}
						}
					}
				}
			} else if (task.getRepeatMode() == RemindRepeatMode.EVERY_MONTH) {
				// An earlier stored month is moved one month on, a later one keeps the stored
				// time, and in the same month a passed day, hour or minute adds one month; only
				// the month is compared, not the year.
				if (currentMonth < tartMonth) {	//开始的那月
					triggerTime = calendar.getTimeInMillis();
				} else if (currentMonth > tartMonth) {	//第二月
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
					triggerTime = calendar.getTimeInMillis();
				} else if (currentMonth == tartMonth) {	//当月
					if (currentDay < tartDay) {
						triggerTime = calendar.getTimeInMillis();
					} else if (currentDay > tartDay) {
						calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
						triggerTime = calendar.getTimeInMillis();
					} else if (currentDay == tartDay) {
						triggerTime = calendar.getTimeInMillis();
						if (currentHour < tartHour) {
						} else if (currentHour > tartHour) {
							calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
							triggerTime = calendar.getTimeInMillis();
						} else if (currentHour == tartHour) {
							if (currentMin < tartMin) {	//当天的几点
							} else {
								calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
								triggerTime = calendar.getTimeInMillis();
							}
						}
					}
				}
			} else if (task.getRepeatMode() == RemindRepeatMode.EVERY_YEAR) {
				// Yearly reminds follow the same steps with years, comparing day of year, hour and
				// minute inside the stored year to decide whether one year is added.
				if (currentYear < tartYear) {	//开始的那年
					triggerTime = calendar.getTimeInMillis();
				} else if (currentYear > tartYear) {	//第二年的那天
					calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
					triggerTime = calendar.getTimeInMillis();
				} else if (currentYear == tartYear) {
					if (currentDay < tartDay) {
						triggerTime = calendar.getTimeInMillis();
					} else if (currentDay > tartDay) {
						calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
						triggerTime = calendar.getTimeInMillis();
					} else if (currentDay == tartDay) {
						triggerTime = calendar.getTimeInMillis();
						if (currentHour < tartHour) {
						} else if (currentHour > tartHour) {
							calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
							triggerTime = calendar.getTimeInMillis();
						} else if (currentHour == tartHour) {
							if (currentMin < tartMin) {	//当天的几点
							} else {
								calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
								triggerTime = calendar.getTimeInMillis();
							}
						}
					}
				}
			}
				
			// A repeating remind set in an earlier day, week, month or year can still lie in the past
			// here; it moves on by its period to its next turn, so that it does not ring at once.
			int[] periods = {Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
			// periods[mode - 1] ties the Calendar field to the repeat mode, which relies on
			// EVERY_DAY through EVERY_YEAR being consecutive values 1 to 4 in that order. Example:
			// a weekly remind stored for 08:00 three weeks ago on an earlier weekday keeps its
			// stored time above, then takes four passes here, landing on that weekday next week.
			while (task.getRepeatMode() >= RemindRepeatMode.EVERY_DAY && task.getRepeatMode() <= RemindRepeatMode.EVERY_YEAR && triggerTime <= System.currentTimeMillis()) {
				calendar.setTimeInMillis(triggerTime);
				calendar.add(periods[task.getRepeatMode() - 1], 1);
				triggerTime = calendar.getTimeInMillis();
			}
			Log.i(TAG, "addAlarm remind triggerTime --> " + TimeUtils.getDisplayTime(triggerTime / 1000));
			registerExactAlarm(triggerTime, pendingIntent);
		}
		// Reached only after registerExactAlarm, so this method sets status 1 only once a
		// broadcast is scheduled.
		SqliteHelper.getInstance(mContext).updateRemindTaskLunchStatu(task.getId(),1);
	}

	/**
	 * Below KitKat set is already exact; from KitKat on set may be batched, so setExact is used.
	 * RTC_WAKEUP takes wall-clock milliseconds and wakes the device, and the lint suppression
	 * covers setExact, which the runtime check keeps off older releases.
	 */
	@SuppressLint("NewApi")
	private void registerExactAlarm(long triggerTime, PendingIntent pendingIntent) {
		int SDK_INT = Build.VERSION.SDK_INT;
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		if (SDK_INT < Build.VERSION_CODES.KITKAT) {
			am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		}
	}

	/**
	 * Cancels the PendingIntent built from the same action and request code as addAlarm and marks
	 * the row 2, which the worker treats as not registered when the item next changes.
	 */
	public void deleteAlarm(RemindTaskItem task) {
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(AlarmBradcastRecevier.ACTION);
		intent.putExtra(AlarmBradcastRecevier.MSG, task.getId());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, task.getId().hashCode(), intent,0);
		am.cancel(pendingIntent);
		SqliteHelper.getInstance(mContext).updateRemindTaskLunchStatu(task.getId(),2);
	}

}
