/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (not served on Maven
 * Central). There is no push service behind it: registration gives this app install a regid of
 * its own, kept in the app's preferences, and reports it to the app's PushMessageReceiver as the
 * service would, through a broadcast (see PushMessageReceiver for the intents).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

	public static final String COMMAND_REGISTER = "register";

	private static final String PREFS = "mipush";

	/**
	 * Registers the app; the result (code 0, the regid as first argument) reaches the receiver's
	 * onReceiveRegisterResult and onCommandResult. The regid stays the same for one app id.
	 */
	public static void registerPush(Context context, String appID, String appToken) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String regId = prefs.getString("regid_" + appID, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("regid_" + appID, regId).apply();
		}
		MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER,
				Collections.singletonList(regId), 0L, null);
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
		context.sendBroadcast(intent);
	}
}
