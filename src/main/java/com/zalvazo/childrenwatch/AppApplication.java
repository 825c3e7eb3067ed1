/*
 * The Application object sets up process-wide services in onCreate and offers two helpers to the
 * rest of the app. onCreate runs Foreground.init, loads the saved login info and the encryption
 * key, and registers with the push service, all before any activity starts. globalHandler runs on
 * the main looper and toasts server error messages posted from worker threads. getDeviceUniqueId
 * works out the client id once and then returns the cached value.
 */
package com.zalvazo.childrenwatch;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.service.Foreground;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.util.UUID;

public class AppApplication extends Application {

	/** This app's id and key at the push service. */
	private static final String MIPUSH_APP_ID = "childrenwatch";
	private static final String MIPUSH_APP_KEY = "childrenwatch-key";

	/** Config key of the generated client id used when the device has no ANDROID_ID. */
	private static final String CONF_DEVICE_ID = "device_id";

	/**
	 * HttpOperations sends every failed request here from its worker thread, with obj a
	 * ServerResultInfo; its message is shown to the user.
	 */
	public Handler globalHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages whose obj is anything else, and results with an empty message, are ignored.
			if (msg.obj instanceof ServerResultInfo) {
				String text = ((ServerResultInfo) msg.obj).getResultMessage();
				if (!StringUtils.isEmpty(text)) {
					Toast.makeText(AppApplication.this, text, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private String mDeviceId;

	@Override
	public void onCreate() {
		super.onCreate();
		Foreground.init(this);
		AppServerManager.getInstance(this).initLoginInfo();
		DataEncryption.getInstance(this).loadKey();
		MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// NameNotFoundException is not expected for the app's own package name, so it is
			// rethrown unchecked instead of returning null.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The client id sent as tk with every request; the server keeps this client's key under it,
	 * so it never changes: ANDROID_ID, or else a random id made once and kept in the config.
	 */
	public synchronized String getDeviceUniqueId() {
		// Synchronized so two threads cannot each generate and store a different random id.
		if (mDeviceId == null) {
			String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (StringUtils.isEmpty(id)) {
				AppConfig config = AppConfig.getInstance(this);
				id = config.getConfig(CONF_DEVICE_ID);
				if (StringUtils.isEmpty(id)) {
					// 32 hex characters: a random UUID with its four dashes removed.
					id = UUID.randomUUID().toString().replace("-", "");
					// Stored in the config so the same id comes back after a restart; mDeviceId
					// only caches it for this process.
					config.setConfig(CONF_DEVICE_ID, id);
				}
			}
			mDeviceId = id;
		}
		return mDeviceId;
	}
}
