/*
 * Stand-in for the native game engine (the library hdqb, not part of this project), as a
 * Robolectric shadow of EventSender's natives. It records and logs every message it receives
 * and answers nativegetCPPInfo only with what a caller set in answers for that FUNCTION.
 */
package com.utils;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EventSender.class)
public class ShadowEventSender {
	private static final String TAG = "Engine";

	/** Every message and query the engine received, in order. */
	public static final List<String> received = new CopyOnWriteArrayList<String>();
	/** The engine's answers to nativegetCPPInfo, by FUNCTION; none unless a caller sets one. */
	public static final Map<String, String> answers = new ConcurrentHashMap<String, String>();

	public static void receive(String msg) {
		received.add(msg);
		Log.i(TAG, "received " + msg);
	}

	@Implementation
	protected static void nativeEventToCPP(String jObj) {
		receive(jObj);
	}

	@Implementation
	protected static String nativegetCPPInfo(String jObj) {
		receive(jObj);
		try {
			String answer = answers.get(new JSONObject(jObj).optString("FUNCTION"));
			return answer == null ? "" : answer;
		} catch (JSONException e) {
			return "";
		}
	}
}
