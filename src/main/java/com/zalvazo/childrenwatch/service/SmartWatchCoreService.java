/*
 * Runs as a started and bound service whose binder is a Messenger over IncomingHandler, so clients
 * such as CoreServiceManager reach it by sending Message objects. onCreate builds the beep manager
 * and registers for the push action. The one handled message code, MSG_WL_CORE_SERVICE_EXIT, and
 * onDestroy both go through appExit, which unregisters the receiver, drops foreground state, stops
 * the service and ends the whole process.
 */
package com.zalvazo.childrenwatch.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.zalvazo.childrenwatch.MainActivity;
import com.zalvazo.childrenwatch.common.LyBeepManager;

public class SmartWatchCoreService extends Service {
	
    /**
     * Message code a client sends to make the service shut the app down; IncomingHandler ignores
     * any other code.
     */
    public static final int MSG_WL_CORE_SERVICE_EXIT = 1;
	private static final boolean DEBUG = true;
	private static final String TAG = "Test";
    /**
     * IncomingHandler uses the no-argument Handler constructor, so messages run on the looper of
     * the thread that creates the service, the main thread.
     */
    private final Messenger mMessager = new Messenger(new IncomingHandler());
	private MainActivity.PushBroadcastReceive mPushBroadcastReceive;
	private LyBeepManager mBeepManager;
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
		if (DEBUG) {
			Log.i(TAG, "SmartWatchCoreService onCreate");
		}
		init();
		registerPushBroadcast();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DEBUG) {
			Log.i(TAG, "SmartWatchCoreService onStartCommand");
		}
        
        return Service.START_STICKY; // 系统自动重启服务
    }
	
	@Override
	public IBinder onBind(Intent intent) {
	    if (DEBUG) {
	        Log.i(TAG, "SmartWatchCoreService onBind");
	    }
	    return mMessager.getBinder();
	}
	
	@Override
	public void onDestroy() {
		if (DEBUG) {
			Log.i(TAG, "SmartWatchCoreService onDestroy");
		}
		appExit();
		
		super.onDestroy();
	}
	
	private void init() {
	    mBeepManager = new LyBeepManager(SmartWatchCoreService.this);
	}
	
	class IncomingHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_WL_CORE_SERVICE_EXIT:
                appExit();
                break;
            default:
                break;
            }
        }
	}
	
	/**
	 * System.exit(0) ends the process right after stopSelf, so unregistering must come before it;
	 * anything placed after the exit call would never run.
	 */
	private void appExit(){
        unregisterPushBroadcast();
        stopServiceForeground();
        
        stopSelf();
        System.exit(0);
	}
	
	private void messageNotification(String action, String context) {
	}
	
	private void registerPushBroadcast(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvazo.childrenwatch.cmdpush.action");
        // Nothing assigns the receiver, so none is registered; MainActivity's own receiver handles
        // these pushes.
        registerReceiver(mPushBroadcastReceive, intentFilter);
    }
	
    /**
     * The null check makes this a no-op while no receiver has been assigned.
     */
    private void unregisterPushBroadcast(){
        if (mPushBroadcastReceive != null)
            unregisterReceiver(mPushBroadcastReceive);
    }
	
	private void stopServiceForeground() {
	    // Passing true also removes the foreground notification.
	    stopForeground(true);
	}
}
