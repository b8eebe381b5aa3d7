/*
 * Singleton that answers engine queries about the device and the app, each getter reading the
 * application context stored by setContext. setContext must run first, as EnterGame does. Before
 * that, every getter that uses mContext throws NullPointerException.
 */
package com.IxteBex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Answers the engine's SystemInfo queries with values read from the context that
 * IxteBexActivity.EnterGame hands over.
 */
public class SystemInfoMesage {

	private static SystemInfoMesage instance = new SystemInfoMesage();
	private Context mContext;

	private SystemInfoMesage() {

	}

	public static SystemInfoMesage sharedInstance() {
		return instance;
	}

	public void setContext(Context context) {
		// The application context is kept rather than the activity, so the singleton does not hold
		// a finished activity.
		mContext = context.getApplicationContext();
	}

	public String getAppIDFA() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getAppVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string when the package info cannot be read.
			return "";
		}
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAppmac() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public String getNetType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// An empty string when there is no network or it is not connected.
		return info != null && info.isConnected() ? info.getTypeName() : "";
	}

	public String getAppSysType() {
		return "android";
	}

	public String getAppDeviceType() {
		return Build.MODEL;
	}

	/**
	 * Made once and kept in the app's preferences, so it stays the same across starts.
	 */
	public String getUUID() {
		// Private preferences file SystemInfo; apply writes in the background, but later reads in
		// this process already see the value.
		SharedPreferences prefs = mContext.getSharedPreferences("SystemInfo", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}
}
