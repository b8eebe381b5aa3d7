/*
 * Stand-in for Facebook's SDK: hands the login screen's result to the registered callback. An
 * error message → onError; a result OK with a user id → onSuccess; anything else → onCancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_ERROR = "error_message";

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private FacebookCallback<LoginResult> mLoginCallback = null;

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		mLoginCallback = callback;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request code is answered, unlike Facebook's CallbackManager, which passes
		// any registered request code to its callback.
		if (requestCode != LoginManager.REQUEST_CODE || mLoginCallback == null) {
			return false;
		}
		String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
		String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
		if (error != null) {
			mLoginCallback.onError(new FacebookException(error));
		} else if (resultCode == Activity.RESULT_OK && userId != null) {
			AccessToken token = new AccessToken(userId);
			AccessToken.setCurrentAccessToken(token);
			mLoginCallback.onSuccess(new LoginResult(token));
		} else {
			mLoginCallback.onCancel();
		}
		return true;
	}
}
