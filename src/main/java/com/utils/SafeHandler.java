/*
 * Handler on the main looper that forwards messages to a weakly held callback. Once the callback
 * has been collected, its messages are dropped without notice.
 */
package com.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-looper handler that holds its callback weakly, so a pending message does not keep a
 * finished activity alive. Each message goes to the callback while it is still there.
 */
public class SafeHandler extends Handler {

	private final WeakReference<Handler.Callback> mCallback;

	public SafeHandler(Handler.Callback callback) {
		super(Looper.getMainLooper());
		// Only this weak reference holds the callback, so the caller must keep it reachable.
		mCallback = new WeakReference<Handler.Callback>(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		Handler.Callback callback = mCallback.get();
		if (callback != null) {
			callback.handleMessage(msg);
		}
	}
}
