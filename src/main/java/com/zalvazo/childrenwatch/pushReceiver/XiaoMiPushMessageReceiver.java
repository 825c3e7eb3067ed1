/*
 * Receives callbacks from the Xiaomi push SDK: pass-through messages, notification messages,
 * command results and registration results. Message content is parsed into a PushMessage and
 * passed to a handler chosen by the kind of callback. Both handlers store chat, MSG and SOS
 * messages and watch balances through SqliteHelper, but only the pass-through handler raises
 * system notifications and beeps. When a handler returns false, the PushMessage is rebroadcast
 * inside the app so screens that are running can handle it. On a successful registration the id is
 * handed to AppServerManager and bound to the user together with a foreground flag.
 */
package com.zalvazo.childrenwatch.pushReceiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.SplashActivity;
import com.zalvazo.childrenwatch.audio.record.LyRTManager;
import com.zalvazo.childrenwatch.common.LyBeepManager;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.net.WatchBalance;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchQuery;
import com.zalvazo.childrenwatch.service.Foreground;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.utils.TimeUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class XiaoMiPushMessageReceiver extends PushMessageReceiver {

	/**
	 * Created lazily on the first TALK or balance message that needs a beep, then reused by this
	 * receiver instance.
	 */
	private LyBeepManager mBeepManager;

	@Override
	public void onReceivePassThroughMessage(Context context,MiPushMessage message) {
		Log.d("ZalvaZo_Children_Watch", "透传消息 message=\"" + message + "\" customContentString="+ message.getContent());
		// A message with null content is dropped before parsing. A null result from
		// PushMessage.parse is also dropped, and no broadcast is sent for it.
		PushMessage pushMessage = message.getContent() == null ? null : PushMessage.parse(message.getContent());
		// The broadcast goes out only when the handler reports that it did not consume the
		// message.
		if (pushMessage != null && !handlePushMessageBackground(context, pushMessage)) {
			Intent intent = new Intent("com.zalvazo.childrenwatch.cmdpush.action");
			intent.putExtra("push", pushMessage);
			// setPackage limits delivery to receivers inside this app's own package.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onNotificationMessageClicked(Context context,MiPushMessage message) {
	}

	/**
	 * The broadcast on com.zalvazo.childrenwatch.cmdpush.action carries the PushMessage in the
	 * extra "push", to this app alone. It goes out only when the handler returns false: always for TALK and RTLS, and
	 * for the other types while the app is in the foreground.
	 */
	@Override
	public void onNotificationMessageArrived(Context context,MiPushMessage message) {
		Log.d("ZalvaZo_Children_Watch", "通知消息 message=\"" + message.getTitle()+ "\" customContentString="+ message.getContent());
		// Takes the same path as pass-through messages, but uses
		// handleNotifyPushMessageBackground, which stores data without posting notifications or
		// playing sounds.
		if (message.getContent() != null) {
			PushMessage pushMessage = PushMessage.parse(message.getContent());
			if (pushMessage != null) {
				if (!handleNotifyPushMessageBackground(context ,pushMessage)) {
					Intent intent = new Intent("com.zalvazo.childrenwatch.cmdpush.action");
					intent.putExtra("push", pushMessage);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		}
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		Log.d("ZalvaZo_Children_Watch", "onCommandResult=\"" + message.getCommand());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// The first and second command arguments, or null when the list is missing or too short.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		if ("register".equals(command)) {
			if (message.getResultCode() == 0L) {
				
			}
		} else {
			message.getReason();
		}
	}
	
	@Override
	public void onReceiveRegisterResult(Context context,MiPushCommandMessage message) {
		Log.d("ZalvaZo_Children_Watch", "onReceiveRegisterResult=\"" + message.getCommand());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = null;
		if (arguments != null && arguments.size() > 0) {
			cmdArg1 = arguments.get(0);
		}
		if ("register".equals(command)) {
			// A result code of 0 is treated as a successful registration.
			if (message.getResultCode() == 0L) {
				Log.i("ZalvaZo_Children_Watch","onReceiveRegisterResult regId: " + cmdArg1 + " \n Foreground: " + Foreground.get().isForeground());
				AppServerManager serverManager = AppServerManager.getInstance((AppApplication)context.getApplicationContext());
				// With no user id yet, login info is loaded and the registration id is saved
				// through setXiaoMiPushServer. The second check is not an else and reads getUserId
				// again, so if initLoginInfo yields a user id, binding happens in this same call.
				if (StringUtils.isEmpty(serverManager.getUserId())) {
					serverManager.initLoginInfo();
					serverManager.setXiaoMiPushServer(cmdArg1);
				} 
				if (!StringUtils.isEmpty(serverManager.getUserId())) {
					// The last argument is 1 when the app is in the foreground and 0 otherwise.
					serverManager.bindXiaoMiPushServer(null, cmdArg1, Foreground.get().isForeground()?1:0);
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
		return format.format(new Date());
	}
	
	/**
	 * Posts a plain notification that opens SplashActivity when tapped. FLAG_AUTO_CANCEL removes
	 * it after the tap.
	 */
	private void messageNotification(Context context, String title,String content) {
		 Random random = new Random();
		 NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 Intent notificationIntent = new Intent(context, SplashActivity.class); 
		 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		 // Request code 0 with the same intent means every notification built here shares one
		 // PendingIntent.
		 PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,0);
		 
		 Notification notificationTemp = new Notification.Builder(context)  
		    .setContentTitle(title)  
		    .setContentText(content)
		    .setSmallIcon(R.drawable.app_logo)  
		    .setContentIntent(intent)
		    .build();  
		 
		  notificationTemp.flags |= Notification.FLAG_AUTO_CANCEL;
		  // A random id in the range 0 to Integer.MAX_VALUE - 1 keeps each notification separate;
		  // a repeated id would replace the earlier one.
		  manger.notify(random.nextInt(Integer.MAX_VALUE), notificationTemp);  
	  }
	
	/**
	 * Like messageNotification, but posts at maximum priority and adds a mute button that
	 * broadcasts "LY.ChildrenWatch.Notification.Action". It does not set FLAG_AUTO_CANCEL.
	 */
	private void messageNotificationAddAction(Context context, String title,String content) {
		 Random random = new Random();
		 NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 Intent notificationIntent = new Intent(context, SplashActivity.class); 
		 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		 PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,0);
		 
		 Intent actionIntent = new Intent("LY.ChildrenWatch.Notification.Action");
		 // A random request code gives each mute action its own PendingIntent instead of reusing
		 // an earlier one.
		 PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, random.nextInt(Integer.MAX_VALUE), actionIntent, 0);
		 Notification notificationTemp = new Notification.Builder(context)  
		    .setContentTitle(title)  
		    .setContentText(content)
		    .setSmallIcon(R.drawable.app_logo)  
		    .setContentIntent(intent)
		    .setPriority(Notification.PRIORITY_MAX)
		    .addAction(R.drawable.ic_notification_mute, context.getResources().getString(R.string.message_audio_mute), actionPendingIntent)
		    .build();
		  manger.notify(random.nextInt(Integer.MAX_VALUE), notificationTemp);  
	  }
	
	/**
	 * Returns true when the message has been fully handled here, which suppresses the in-app
	 * broadcast. RTLS, TALK and unknown types always return false. MSG and SOS return true only
	 * when the app is backgrounded or MainActivity is not running, and MsgUpLoad returns true only
	 * when the app is backgrounded.
	 */
	private boolean handlePushMessageBackground(Context context, PushMessage pushMessage) {
		boolean result = false;
		if (pushMessage.getCmdType().equals("RTLS")) {
		} else if(pushMessage.getCmdType().equals("TALK")) {
			// TALK from a watch that is not stored locally is neither saved nor notified, but it
			// is still broadcast because result stays false.
			if (SqliteHelper.getInstance(context).hasWatch(pushMessage.getSn())) {
				// The user is treated as away when Foreground reports background or the main
				// activity is not running; only then are a notification and a beep produced.
				if (Foreground.get().isBackground() || !Foreground.get().isMainActivityRunning(context)) {
					if (mBeepManager == null) {mBeepManager = new LyBeepManager(context);}
					messageNotification(context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.message_audio_new));
					mBeepManager.playBeepSoundAndVibrate();
				}
				// getValue must return a ChatMessage for TALK, or the cast throws
				// ClassCastException.
				ChatMessage message = (ChatMessage)pushMessage.getValue();
				message.setSn(pushMessage.getSn());
				message.setIsNew(1);
				SqliteHelper.getInstance(context.getApplicationContext()).insertMessage(message);
			}
		} else if(pushMessage.getCmdType().equals("MSG")) {
			// When the user is on the main screen, MSG is neither stored nor notified here. It
			// returns false, so the broadcast delivers it instead.
			if (Foreground.get().isBackground() || !Foreground.get().isMainActivityRunning(context)) {
				result = true;
				if (SqliteHelper.getInstance(context).hasWatch(pushMessage.getSn())) {
					ChatMessage message = (ChatMessage)pushMessage.getValue();
					message.setSn(pushMessage.getSn());
					message.setIsNew(1);
					// A message with no update time is stamped with the current time before it is
					// stored.
					if (message.getUpdateTime() == null) {message.setUpdateTime(TimeUtils.getCurrentTime());}
					SqliteHelper.getInstance(context).getConcernedWatchByUid();
					// Uses the security-zone string as the title and the message text as the body,
					// and adds the mute action.
					messageNotificationAddAction(context, context.getResources().getString(R.string.alert_dialog_security_zones), message.getMessage());
					LyRTManager.getInstance(context.getApplicationContext()).playBeepSoundAndVibrate();
					SqliteHelper.getInstance(context.getApplicationContext()).insertMessage(message);
				}
			}
		} else if(pushMessage.getCmdType().equals("SOS")) {
			// SOS follows the same rules as MSG, but uses the SOS title and tip strings for the
			// notification.
			if (Foreground.get().isBackground() || !Foreground.get().isMainActivityRunning(context)) {
				result = true;
				if (SqliteHelper.getInstance(context).hasWatch(pushMessage.getSn())) {
					ChatMessage message = (ChatMessage)pushMessage.getValue();
					message.setSn(pushMessage.getSn());
					message.setIsNew(1);
					if (message.getUpdateTime() == null) {message.setUpdateTime(TimeUtils.getCurrentTime());}
					SqliteHelper.getInstance(context).getConcernedWatchByUid();
					messageNotificationAddAction(context, context.getResources().getString(R.string.message_audio_new_sos), context.getResources().getString(R.string.message_audio_new_sos_tip));
					LyRTManager.getInstance(context.getApplicationContext()).playBeepSoundAndVibrate();
					SqliteHelper.getInstance(context.getApplicationContext()).insertMessage(message);
				}
			}
		} else if(pushMessage.getCmdType().equals("MsgUpLoad")) {
			// The value must be a WatchQuery. Type 1 carries a balance, which is written to the
			// database whatever state the app is in.
			WatchQuery query = (WatchQuery)pushMessage.getValue();
			if (query.getType() == 1) {
				WatchBalance watchBalance = new WatchBalance();
				watchBalance.setSn(pushMessage.getSn());
				watchBalance.setBalanceValue(query.getValue());
				watchBalance.setTime(query.getTime());
				SqliteHelper.getInstance(context).updateWatchBalance(watchBalance);
			}
			// Only isBackground is checked here, unlike the other branches. When the app is in the
			// foreground this returns false and the update is broadcast.
			if (Foreground.get().isBackground()) {
				result = true;
				if (query.getType() == 1) {
					if (mBeepManager == null) {mBeepManager = new LyBeepManager(context);}
					mBeepManager.playBeepSoundAndVibrate();
					// The notification body is the display time, then the balance label, then the
					// raw value.
					messageNotification(context, context.getResources().getString(R.string.app_name), TimeUtils.getBalanceDisplayTime(query.getTime()) + context.getResources().getString(R.string.watch_balance) + query.getValue());
				}
			}
		}
		return result;
	}
	
	/**
	 * Makes the same per-type storage decisions and returns the same results as
	 * handlePushMessageBackground, but posts no notifications and plays no sounds of its own.
	 */
	private boolean handleNotifyPushMessageBackground(Context context, PushMessage pushMessage) {
		boolean result = false;
		if (pushMessage.getCmdType().equals("RTLS")) {
			
		} else if(pushMessage.getCmdType().equals("TALK")) {
			if (SqliteHelper.getInstance(context).hasWatch(pushMessage.getSn())) {
				if (Foreground.get().isBackground() || !Foreground.get().isMainActivityRunning(context)) {
					if (mBeepManager == null) {mBeepManager = new LyBeepManager(context);}
					WatchInfo watchInfo = SqliteHelper.getInstance(context).getConcernedWatchByUid();
					if (watchInfo != null && watchInfo.getWatchSn().equals(pushMessage.getSn())) { 
					}
				}
				// TALK from a known watch is stored as new whatever the app state is, and it is
				// still broadcast because result stays false.
				ChatMessage message = (ChatMessage)pushMessage.getValue();
				message.setSn(pushMessage.getSn());
				message.setIsNew(1);
				SqliteHelper.getInstance(context.getApplicationContext()).insertMessage(message);
			}
		} else if(pushMessage.getCmdType().equals("MSG")) {
			// MSG is stored and consumed only when the user is away from the main screen.
			// Otherwise nothing is stored, and it is broadcast.
			if (Foreground.get().isBackground() || !Foreground.get().isMainActivityRunning(context)) {
				result = true;
				if (SqliteHelper.getInstance(context).hasWatch(pushMessage.getSn())) {
					ChatMessage message = (ChatMessage)pushMessage.getValue();
					message.setSn(pushMessage.getSn());
					message.setIsNew(1);
					if (message.getUpdateTime() == null) {message.setUpdateTime(TimeUtils.getCurrentTime());}
					SqliteHelper.getInstance(context).getConcernedWatchByUid();
					SqliteHelper.getInstance(context.getApplicationContext()).insertMessage(message);
				}
			}
		} else if(pushMessage.getCmdType().equals("SOS")) {
			// SOS follows the same rule as MSG.
			if (Foreground.get().isBackground() || !Foreground.get().isMainActivityRunning(context)) {
				result = true;
				if (SqliteHelper.getInstance(context).hasWatch(pushMessage.getSn())) {
					ChatMessage message = (ChatMessage)pushMessage.getValue();
					message.setSn(pushMessage.getSn());
					message.setIsNew(1);
					if (message.getUpdateTime() == null) {message.setUpdateTime(TimeUtils.getCurrentTime());}
					SqliteHelper.getInstance(context).getConcernedWatchByUid();
					SqliteHelper.getInstance(context.getApplicationContext()).insertMessage(message);
				}
			}
		} else if(pushMessage.getCmdType().equals("MsgUpLoad")) {
			// A type-1 balance is stored at once, whatever the app state is.
			WatchQuery query = (WatchQuery)pushMessage.getValue();
			if (query.getType() == 1) {
				WatchBalance watchBalance = new WatchBalance();
				watchBalance.setSn(pushMessage.getSn());
				watchBalance.setBalanceValue(query.getValue());
				watchBalance.setTime(query.getTime());
				SqliteHelper.getInstance(context).updateWatchBalance(watchBalance);
			}
			// The update is consumed only while the app is backgrounded; in the foreground it is
			// broadcast.
			if (Foreground.get().isBackground()) {
				result = true;
				if (query.getType() == 1) {
				}
			}
		}
		return result;
	}
}
