/*
 * Keeps one process-wide handle to SmartWatchCoreService. The first getInstance call stores the
 * given context, then starts and binds the service. The connection callback records the service's
 * Messenger and a bound flag. The sendMsgToService overloads wrap an int code, and optionally an
 * object or two int arguments, into a Message whose replyTo is the messenger set by
 * setReplyMessenger, and post it to the service. Sends rely on onServiceConnected having run
 * first, since that callback is the only place the service messenger is set; isCoreServiceRun
 * reports that state.
 */
package com.zalvazo.childrenwatch.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class CoreServiceManager {
    private boolean mIsBound = false;
    private Messenger mServiceMessenger;
    private Messenger mRelyMessenger;
    /**
     * Created lazily by getInstance; it keeps the context from the first call, and later calls get
     * the same object whatever context they pass.
     */
    private static CoreServiceManager mInstance;
    private Context mContext;
    
    
    private CoreServiceManager(Context context) {
        mContext = context;
        if (!mIsBound) {
            startCoreService();
        }
    }
    
    public static CoreServiceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CoreServiceManager(context);
        }
        return mInstance;
    }
    
    public void startCoreService() {
        bindWLService();
    }
    
    /**
     * Starting the service before binding keeps it alive after unbindService, because a started
     * service ends only through stopService or stopSelf; BIND_AUTO_CREATE creates it if it is not
     * running.
     */
    private void bindWLService() {
        Intent intent = new Intent(mContext, SmartWatchCoreService.class);
        mContext.startService(intent);
        mContext.bindService(intent, 
                mWirelessLoseCoreServiceConnection, 
                android.content.Context.BIND_AUTO_CREATE);
    }
    
    /**
     * True only between onServiceConnected and onServiceDisconnected, not merely after bindService
     * was called.
     */
    public boolean isCoreServiceRun() {
        return mIsBound;
    }
    
    /**
     * Exceptions are logged and swallowed, such as the IllegalArgumentException Android throws
     * when this connection is not bound.
     */
    public void unbindService() {
        try {
            mContext.unbindService(mWirelessLoseCoreServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copied into every Message built by the three field-taking overloads; the Message overload
     * sends its argument as given, so its replyTo is whatever the caller set.
     */
    public void setReplyMessenger(Messenger messenger) {
        mRelyMessenger = messenger;
    }
    
    public void sendMsgToService(int msgWhat){
        try {
            Message msg = Message.obtain(null, msgWhat);
            msg.replyTo = mRelyMessenger;
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void sendMsgToService(int msgWhat, Object obj){
        try {
            Message msg = Message.obtain(null, msgWhat);
            msg.replyTo = mRelyMessenger;
            msg.obj = obj;
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void sendMsgToService(int msgWhat, int arg1, int arg2) {
        try {
            Message msg = Message.obtain(null, msgWhat);
            msg.replyTo = mRelyMessenger;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the caller's Message untouched, without adding the stored reply messenger.
     */
    public void sendMsgToService(Message msg) {
        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    private ServiceConnection mWirelessLoseCoreServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceMessenger = null;
            mIsBound = false;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceMessenger = new Messenger(service);
            mIsBound = true;
        }
    };
}
