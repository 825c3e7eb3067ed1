/*
 * Reacts to two system broadcasts: after boot it has AlarmTaskManager register stored alarms and
 * reminds again, and on a connectivity change it either warns that the network is unavailable or
 * reloads the encryption key.
 */
package com.zalvazo.childrenwatch.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.utils.AppUtils;

public class BootBroadcastRecevier extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("Children_Watch", "system reboot...");
			AlarmTaskManager taskManager = new AlarmTaskManager(context);
			taskManager.systemBootAlarmsReset(context);
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			int networkStatus = AppUtils.getNetworkType(context);
			Log.d("Children_Watch", "CONNECTIVITY_ACTION --> " + networkStatus);
			// A network type of 0 shows the unavailable toast; any other value reloads the key
			// through DataEncryption.
			if (networkStatus == 0){
				Toast.makeText(context, R.string.http_network_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				DataEncryption.getInstance(context).loadKey();
			}
		}
	}

}
