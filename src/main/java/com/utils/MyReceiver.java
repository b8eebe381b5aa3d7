/*
 * Broadcast receiver that calls PushAdapter.openPush with the application context when the device
 * is unlocked; every other action is ignored.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushAdapter;

/**
 * Opens push again when the user unlocks the device (ACTION_USER_PRESENT).
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			PushAdapter.openPush(context.getApplicationContext());
		}
	}
}
