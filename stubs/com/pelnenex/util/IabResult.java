/*
 * Stand-in for Google's in-app billing helper (see IabHelper): the result of a billing call.
 * Success is response 0.
 */
package com.pelnenex.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// Stores the message as given, whereas IabHelper's IabResult appends the response
		// description to it.
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
