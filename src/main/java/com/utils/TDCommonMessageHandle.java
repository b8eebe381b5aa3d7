/*
 * Answers system-info queries and reports lifecycle and video events to native code through one
 * shared EventSender. handleSystemInfo maps a query name to a SystemInfoMesage getter, and the
 * matching callback wraps the result as {"info": value} under a CSystemInfo function name before
 * sending it. Video start/end and pause/resume send the same message shape with empty params.
 * setEventSender must be called before any of these, since each callback dereferences
 * mEventSender.
 */
package com.utils;

import com.IxteBex.SystemInfoMesage;

public class TDCommonMessageHandle {

	/**
	 * Created eagerly at class load; the private constructor leaves sharedInstance as the only way
	 * to reach it.
	 */
	private static TDCommonMessageHandle tdCommonMessageHandle = new TDCommonMessageHandle();
	private EventSender mEventSender = null;

	 /**
	  * Replaces any earlier sender; every later reply goes through the new one.
	  */
	 public void setEventSender(EventSender eventSender) {

	 mEventSender = eventSender;

	 }

	private TDCommonMessageHandle() {

	}

	public static TDCommonMessageHandle sharedInstance() {

		return tdCommonMessageHandle;
	}

	public void handleSystemInfo(String func) {
		// Names not listed here fall through without sending any reply; for a listed name, the
		// value is fetched before the callback builds the message.
		switch(func)
		{
		// Case labels must match the query strings exactly, including the SystemInfo:: prefix;
		// switching on a null string throws NullPointerException.
		case "SystemInfo::getAppIDFA":
			getAppIDFACallBack(SystemInfoMesage.sharedInstance().getAppIDFA());
			break;
		case "SystemInfo::getAppVersion":
			getAppVersionCallBack(SystemInfoMesage.sharedInstance().getAppVersion());
			break;
		case "SystemInfo::getAndroidVersion":
			getAndroidVersionCallBack(SystemInfoMesage.sharedInstance().getAndroidVersion());
			break;
		case "SystemInfo::getAppmac":
			getAppmacCallBack(SystemInfoMesage.sharedInstance().getAppmac());
			break;
		case "SystemInfo::getNetType":
			getNetTypeCallBack(SystemInfoMesage.sharedInstance().getNetType());
			break;
		case "SystemInfo::getAppSysType":
			getAppSysTypeCallBack(SystemInfoMesage.sharedInstance().getAppSysType());
			break;
		case "SystemInfo::getAppDeviceType":
			getAppDeviceTypeCallBack(SystemInfoMesage.sharedInstance().getAppDeviceType());
			break;
		case "SystemInfo::getUUID":
			getUUIDCallBack(SystemInfoMesage.sharedInstance().getUUID());
			break;
		}

	}

	void getAppVersionCallBack(String value) {

		// For value "1.2" the message is
		// {"FUNCTION":"CSystemInfo::getAppVersionCallBack", "PARAMS":{"info":"1.2"}}.
		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getAppVersionCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}


	/**
	 * Same shape as the app-version reply; only the function name differs.
	 */
	void getAppDeviceTypeCallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getAppDeviceTypeCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	void getAppSysTypeCallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getAppSysTypeCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	void getAndroidVersionCallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getAndroidVersionCallBack",
				Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	void getNetTypeCallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getNetTypeCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	void getAppmacCallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getAppmacCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	void getAppIDFACallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getAppIDFACallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	void getUUIDCallBack(String value) {

		String Params = EventSender.formatKeyVal("info", value);
		String msg = EventSender.formatMsg("CSystemInfo::getUUIDCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	public void MovieStartCallBack() {

		// Empty params yields {"FUNCTION":"CVideoMgr::MovieStartCallBack", "PARAMS":{}}.
		String Params = "";
		String msg = EventSender.formatMsg("CVideoMgr::MovieStartCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	public void MovieEndCallBack() {

		String Params = "";
		String msg = EventSender.formatMsg("CVideoMgr::MovieEndCallBack", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	/**
	 * Forwards the pause notice; the send only happens if the sender still has a view attached.
	 */
	public void onPause() {

		String Params = "";
		String msg = EventSender.formatMsg("CSystemInfo::onPause", Params);
		mEventSender.sendEventToCPP(msg);
	}
	
	public void onResume() {

		String Params = "";
		String msg = EventSender.formatMsg("CSystemInfo::onResume", Params);
		mEventSender.sendEventToCPP(msg);
	}

}
