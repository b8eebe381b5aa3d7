/*
 * Passes JSON events from native code to Android: the text is logged, parsed into a JSONObject and
 * posted with what MSG_FROM_CPP to mHandler, which must be set first.
 */
package com.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFromCPP {

	private final static String TAG = "EventFromCPP";
	public static Handler mHandler = null;
    public final static int MSG_FROM_CPP = 2000;
	public static String KEY_CLASS = "CLS";
	public static String KEY_FUNCTION = "FUNCTION";
	public static String KEY_PARAMS = "PARAMS";

	public static void handleEventFromCPP(String jObjStr) throws JSONException
    {

        Log.v(TAG, jObjStr);

		// Without a handler the event is dropped unparsed.
		if (mHandler != null)
		{

			JSONObject jObj = new JSONObject(jObjStr);
			Message msg = Message.obtain(mHandler);
			msg.what = MSG_FROM_CPP;
		    msg.obj = jObj;

			mHandler.sendMessage(msg);
		}
    }
}
