/*
 * Manages the client's RSA key pair and the server's public key, stored per device token. loadKey
 * compares the stored app version code with the installed one. If they match, it reuses the stored
 * SecurityItem; otherwise, or when the client keys are missing, it starts KeyLoaderTask if a
 * network is present. The task generates a pair on a worker thread, then on the main thread
 * encrypts the client public key and sends it through tokenRegister. The server's reply is
 * decrypted into the server public key and saved. Progress lives in mKeyGenerateStatus, and
 * registered listeners are told when the server exchange ends, stored or failed.
 */
package com.zalvazo.childrenwatch.security;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.SecurityItem;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataEncryption {
	private final static String TAG = DataEncryption.class.getName();
	
	/**
	 * Status values stored by setGenKeyStatus; GEN_KEY_INVALID (0) is also the field's default
	 * before any loadKey call.
	 */
	public final static int GEN_KEY_INVALID = 0;
	public final static int GEN_KEY_GENERATING = 1;
	public final static int GEN_KEY_SUBMITING = 2;
	public final static int GEN_KEY_GENERATE_FAIL = 3;
	public final static int GEN_KEY_SUBMIT_FAIL = 4;
	public final static int GEN_KEY_SUCCESS = 5;
	
	// Server RSA public key used to exchange the client key
	private final static String SERVER_PUBLIC_KEY = System.getProperty("childrenwatch.server.key", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOnCnybwCbHAvJKIwKW6fPaYA2zbrUXLerKva0\rAFN4f/cT0TNMum7EI0/Q3nv2J9DD0491QKUsZSyGywx17XF2IUEP+B3WTSrvnxjdX4+ATRBgfx6w\riQsh96x+tswexpCb7yMQaHoWzAmhlqTcgMTIbXeNZ9uJBsKsjMYYo93aiwIDAQAB\r");
		
	/**
	 * Listeners notified by notifyEncryptyDone; addEncryptionListener skips duplicates, so each
	 * listener is called at most once per notification.
	 */
	private List<OnEncryptionListener> mOnEncryptionListener = new ArrayList<DataEncryption.OnEncryptionListener>();
	private int mKeyGenerateStatus;
	private SecurityItem mSecurityItem;
	private Context mContext;
	
	private static DataEncryption mInstance;
	
	public interface OnEncryptionListener
	{
		void OnEncryptionDone();
	}
	
	/**
	 * Lazily created; the context from the first call is kept for the life of the instance, and
	 * contexts passed later are ignored.
	 */
	public static DataEncryption getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DataEncryption(context);
		}
		return mInstance;
	}
	
	private DataEncryption(Context context) {
		mContext = context;
	}
	
	/**
	 * The value read here is both stored with a new item and used by loadKey to look it up, so
	 * lookups only find items saved under the same value.
	 */
	private String getToken() {
		return Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private void setGenKeyStatus(int status) {
		mKeyGenerateStatus = status;
		Log.i(TAG, "setGenKeyStatus : " + mKeyGenerateStatus);
	}
	
	/**
	 * A null item is ignored; otherwise it is persisted, cached for getSecurityItem, marked
	 * GEN_KEY_SUCCESS and announced to listeners, in that order.
	 */
	private void insertKeyToDb(SecurityItem securityItem) {
		if (securityItem != null) {
			SqliteHelper sqliteHelper = SqliteHelper.getInstance(mContext);
			sqliteHelper.insertSecurityItem(securityItem);
			mSecurityItem = securityItem;
			setGenKeyStatus(GEN_KEY_SUCCESS);
			notifyEncryptyDone();
		}
		
	}
	
	/**
	 * Reached after a fresh key has been generated and stored, or after the server's answer to it
	 * failed (status SUBMIT_FAIL); loadKey finding a stored key does not notify listeners.
	 */
	private void notifyEncryptyDone() {
		for (OnEncryptionListener listener : mOnEncryptionListener) {
			listener.OnEncryptionDone();
		}
	}
	
	
	/**
	 * keys must be the same pair whose public half was sent as clientPlKey, because both halves
	 * are stored alongside the server's reply.
	 */
	private void tokenRegister(String clientPlKey, Map<String, Object> keys) {
		AppServerManager manager = AppServerManager.getInstance((AppApplication) mContext.getApplicationContext());
		AppServerManager.PostDataCallback callback = new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataSucc(Object result) {
				ServerResultInfo serverResultInfo = (ServerResultInfo) result;
				try {
					SecurityItem securityItem = new SecurityItem();
					securityItem.setToken(getToken());					
					securityItem.setClientPlKey(RSAUtils.getPublicKey(keys));
					securityItem.setClientPvKey(RSAUtils.getPrivateKey(keys));
					// The result object is Base64 text, decrypted with the server key; the bytes
					// become a string in the platform charset. Any exception here, including a
					// null result, ends as GEN_KEY_SUBMIT_FAIL.
					byte[] temp = RSAUtils.decryptByPublicKey(
							Base64Utils.decode(serverResultInfo.getResultObj()), 
							SERVER_PUBLIC_KEY);
					String decryptData = new String(temp);
					securityItem.setServerPlKey(decryptData);
					insertKeyToDb(securityItem);
				} catch (Exception e) {
					e.printStackTrace();
					setGenKeyStatus(GEN_KEY_SUBMIT_FAIL);
					notifyEncryptyDone();
				}
			}

			@Override
			public void PostDataError(Object result) {
				ServerResultInfo serverResultInfo = (ServerResultInfo) result;
				// Status is set before notifying so listeners calling getGenKeyStatus see
				// GEN_KEY_SUBMIT_FAIL.
				setGenKeyStatus(GEN_KEY_SUBMIT_FAIL);
				Log.i(TAG, "tokenRegister PostDataError : " + serverResultInfo.toString());
				notifyEncryptyDone();
			}
			
		};
		manager.tokenRegister(callback, clientPlKey);
	}
	
	/**
	 * doInBackground runs on a worker thread and returns the next status; onPostExecute receives
	 * it on the main thread.
	 */
	private class KeyLoaderTask extends AsyncTask<Void, Integer, Integer>{
		Map<String, Object> keys = null;

		@Override
		protected Integer doInBackground(Void... params) {
			setGenKeyStatus(GEN_KEY_GENERATING);
			try {
				keys = RSAUtils.genKeyPair();
			} catch (Exception e) {
				e.printStackTrace();
				// keys stays null here, and onPostExecute skips submission because the status is
				// not GEN_KEY_SUBMITING.
				return GEN_KEY_GENERATE_FAIL;
			}
			return GEN_KEY_SUBMITING;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setGenKeyStatus(result);
			if (getGenKeyStatus() == GEN_KEY_SUBMITING) {
				try {
					// The client public key string's bytes are encrypted with the server key and
					// Base64-encoded before sending.
					byte[] encryptData = RSAUtils.encryptByPublicKey(
							RSAUtils.getPublicKey(keys).getBytes(),
							SERVER_PUBLIC_KEY);
					tokenRegister(Base64Utils.encode(encryptData), keys);
				} catch (Exception e) {
					e.printStackTrace();
					setGenKeyStatus(GEN_KEY_SUBMIT_FAIL);
				}
			}
		}
	}	
	
	/**
	 * Returns true when the stored version is missing or differs, storing the installed
	 * versionCode either way. For example, stored "12" with installed 13 stores "13" and returns
	 * true; the next call returns false. Integer.parseInt throws on a non-numeric stored value.
	 */
	private boolean reloadKey() {
		boolean isReload = true;
		AppConfig config = AppConfig.getInstance(mContext);
		config.getConfig("app_version");
		
		AppApplication application = (AppApplication)mContext.getApplicationContext();
		String version = config.getConfig("app_version");
		if (StringUtils.isEmpty(version)) {
			config.setConfig("app_version", String.valueOf(application.getPackageInfo().versionCode));
		} else {
			if (application.getPackageInfo().versionCode == Integer.parseInt(version)) {
				isReload = false;
			} else {
				config.setConfig("app_version", String.valueOf(application.getPackageInfo().versionCode));
			}
		}
		return isReload;
	}
	
	public void loadKey() {
		SecurityItem securityItem = null;		
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(mContext);
		boolean isreloadKey = reloadKey();
		Log.i(TAG, "loadkey isreloadkey: " + isreloadKey);
		if (!isreloadKey) {
			securityItem = sqliteHelper.getSecurityItemByToken(getToken());
		}
		
		// Only the two client keys are required; an item with an empty server key is still
		// accepted.
		if (securityItem != null && 
			!StringUtils.isEmpty(securityItem.getClientPlKey()) &&
			!StringUtils.isEmpty(securityItem.getClientPvKey())) {
			mSecurityItem = securityItem;
			setGenKeyStatus(GEN_KEY_SUCCESS);
		} else {
			Log.i(TAG, "-- no key found --");
			// Network type 0 counts as offline; then nothing is started and the status stays
			// unchanged.
			if(AppUtils.getNetworkType(mContext) != 0) {
				KeyLoaderTask task = new KeyLoaderTask();
				task.execute();
			} else {
				Log.i(TAG, "-- no network found --");
			}
		}
	}
	
	public SecurityItem getSecurityItem() {
		return mSecurityItem;
	}
	
	public int getGenKeyStatus() {
		return mKeyGenerateStatus;
	}

	public void addEncryptionListener(OnEncryptionListener listener) {
		if(!mOnEncryptionListener.contains(listener)) {
			mOnEncryptionListener.add(listener);
		}
	}
	
	public void removeEncryptionListener(OnEncryptionListener listener) {
		mOnEncryptionListener.remove(listener);
	}
}
