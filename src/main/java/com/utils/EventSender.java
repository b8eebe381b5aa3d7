/*
 * Builds JSON command strings and passes them to native code. Pairs from formatKeyVal are wrapped
 * by formatMsg, and sendEventToCPP hands the native call to the attached view's queueEvent;
 * getCPPInfo instead calls native code directly and returns its reply.
 */
package com.utils;

import android.util.Log;

import com.IxteBex.C3GLSurfaceView;

import org.json.JSONObject;

public class EventSender {
    private static final String TAG = "EventSender";

    private static final String mFmtMsg = "{\"FUNCTION\":\"%s\", \"PARAMS\":{%s}}";
    private static final String mFmtMsgWithNot = "{\"FUNCTION\":\"%s\", \"PARAMS\":%s}";

    private C3GLSurfaceView mGLSurfaceView;

    public void setmGLSurfaceView(C3GLSurfaceView mGLSurfaceView) {
        this.mGLSurfaceView = mGLSurfaceView;
    }

    public EventSender(C3GLSurfaceView GLSurfaceView) {
        this.mGLSurfaceView = GLSurfaceView;
    }

    public void sendEventToCPP(final String msg) {
        // With no view attached the message is dropped.
        if (mGLSurfaceView != null) {

            mGLSurfaceView.queueEvent(new Runnable() {

                @Override
                public void run() {
                    Log.v(TAG, msg);
                    EventSender.nativeEventToCPP(msg);
                }
            });
        }
    }

    public String getCPPInfo(String info) {
        return nativegetCPPInfo(info);
    }

    /**
     * Wraps params in braces, so it expects comma-joined formatKeyVal pairs; empty params gives
     * "PARAMS":{}.
     */
    public static String formatMsg(String functionName, String params) {
        return String.format(mFmtMsg, functionName, params);
    }

    /**
     * Inserts params as is, so the caller supplies a complete JSON value.
     */
    public static String formatMsgWithNot(String functionName, String params) {
        return String.format(mFmtMsgWithNot, functionName, params);
    }

    public static String formatKeyVal(String key, String Val) {
        // JSONObject.quote quotes and escapes the value; the key is inserted unescaped.
        return String.format("\"%s\":%s", key, JSONObject.quote(Val));
    }

    public static String formatKeyVal(String key, int Val) {

        // Numbers go unquoted: key "n" with 3 gives "n":3.
        return String.format("\"%s\":%s", key, String.valueOf(Val));
    }

    public static String formatKeyVal(String key, float Val) {

        return String.format("\"%s\":%s", key, String.valueOf(Val));
    }

    public static native void nativeEventToCPP(String jObj);

    public static native String nativegetCPPInfo(String jObj);
}
