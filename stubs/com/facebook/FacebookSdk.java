/*
 * Stand-in for Facebook's SDK, a sign-in and app-events service that is not rebuilt here. It
 * only logs (tag FacebookSdk) that it was initialized.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
		Log.i("FacebookSdk", "initialized for " + context.getPackageName());
	}
}
