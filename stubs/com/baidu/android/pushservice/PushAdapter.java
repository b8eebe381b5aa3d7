/*
 * Stand-in for the push SDK's client: push needs the SDK's server, which is not here. It only
 * logs (tag PushAdapter) that push was opened for the app.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushAdapter {

	public static void openPush(Context context) {
		Log.i("PushAdapter", "push opened for " + context.getPackageName());
	}
}
