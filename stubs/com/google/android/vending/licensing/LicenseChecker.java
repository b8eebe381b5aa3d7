/*
 * Stand-in for Google Play's licence service, which cannot be reached here. It always refuses:
 * no key, setting or call makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
	private static final String TAG = "LicenseChecker";
	/** Google Play's answer for a copy that it does not license. */
	public static final int NOT_LICENSED = 561;

	/**
	 * Unlike Google's LicenseCheckerCallback, no allow or applicationError.
	 */
	public interface Callback {
		void dontAllow(int reason);
	}

	private final String mPackageName;

	public LicenseChecker(Context context) {
		mPackageName = context.getPackageName();
	}

	public void checkAccess(Callback callback) {
		Log.i(TAG, "licence check for " + mPackageName + ": refused");
		callback.dontAllow(NOT_LICENSED);
	}
}
