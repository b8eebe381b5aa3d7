/*
 * Opens web pages for the game, either in an external viewer through an ACTION_VIEW intent on the
 * static mcontext or in the TQWebAdapter view. mcontext must be set first; otherwise the intent
 * paths do nothing.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.IxteBex.TQWebAdapter;

import java.io.File;

public class WebManage {
	private final static String TAG = "WebManage";
	public static Context mcontext = null;

	public static void openWeb(String strUrl) {
		if (mcontext != null) {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			mcontext.startActivity(urlIntent);
			
			Log.d(TAG, "open url: " + strUrl);
		}
	}
	
	public static void openLocalWeb(String sFilePath, String sTitle, boolean bSysWebBrowser) {
		
		// The system path needs mcontext; the other path skips that check and passes the full path
		// and title on.
		if (bSysWebBrowser) {
			if (mcontext != null) {
				Intent it = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(sFilePath));
				it.setDataAndType(uri, "text/html");
				
				mcontext.startActivity(it);
				
				Log.d(TAG, "open local web: " + sFilePath);
			}
		} else {
			Log.d(TAG, "open local web: " + sFilePath);
			TQWebAdapter.sharedInstance().openLocalWebWithFullPath(sFilePath, sTitle);
		}
	}
	
	public static void openGameWeb(String strUrl, String strTitle) {
		if (mcontext != null) {
			TQWebAdapter.sharedInstance().openWeb(strUrl, strTitle);
		}
	}
}
