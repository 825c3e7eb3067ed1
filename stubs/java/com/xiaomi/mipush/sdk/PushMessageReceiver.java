/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver (not served on
 * Maven Central): the base class of the app's push receiver, declared in the manifest for the two
 * actions below. It turns the push service's broadcasts into the callbacks:
 *  - ACTION_RECEIVE_MESSAGE with EXTRA_COMMAND (a MiPushCommandMessage): onReceiveRegisterResult
 *    for the "register" command, then onCommandResult;
 *  - ACTION_RECEIVE_MESSAGE with EXTRA_MESSAGE (a MiPushMessage): onReceivePassThroughMessage for a
 *    pass-through message (passThrough 1), else onNotificationMessageClicked;
 *  - ACTION_MESSAGE_ARRIVED with EXTRA_MESSAGE: onNotificationMessageArrived.
 * A test hands a push to the app by sending such a broadcast to the app's package.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
	public static final String EXTRA_MESSAGE = "mipush_payload";
	public static final String EXTRA_COMMAND = "mipush_command";

	@Override
	public final void onReceive(Context context, Intent intent) {
		MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
		if (command != null) {
			if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
				onReceiveRegisterResult(context, command);
			}
			onCommandResult(context, command);
			return;
		}
		MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
		if (message == null) {
			return;
		}
		if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
			onNotificationMessageArrived(context, message);
		} else if (message.getPassThrough() == 1) {
			onReceivePassThroughMessage(context, message);
		} else {
			onNotificationMessageClicked(context, message);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
