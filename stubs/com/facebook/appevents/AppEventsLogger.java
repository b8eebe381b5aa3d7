/*
 * Stand-in for Facebook's app events: it only logs (tag AppEventsLogger) each activation.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.i(TAG, "activated " + context.getClass().getName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivated " + context.getClass().getName());
	}
}
