/*
 * Stand-in for Facebook's SDK: the signed-in user's token, set by a successful login and dropped
 * by LoginManager.logOut.
 */
package com.facebook;

public class AccessToken {
	private static AccessToken sCurrent = null;
	private final String mUserId;

	public AccessToken(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}
}
