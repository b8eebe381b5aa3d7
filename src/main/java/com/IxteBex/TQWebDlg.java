/*
 * Full-screen dialog built in code: a vertical layout with a title bar over a WebView that takes
 * the remaining height. The title text fills the width the close button leaves. loadURL sets the
 * title and starts loading; the close button only dismisses.
 */
package com.IxteBex;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen in-app web page: a title line with a close button over a WebView that keeps links
 * inside it.
 */
public class TQWebDlg extends Dialog {

	private TextView mTitleView;
	private WebView mWebView;

	public TQWebDlg(Activity activity) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		// Needed on top of the theme so no title area is kept; it must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleBar = new LinearLayout(activity);
		mTitleView = new TextView(activity);
		// Width 0 with weight 1 lets the title fill what the button leaves.
		titleBar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button closeButton = new Button(activity);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		titleBar.addView(closeButton);
		layout.addView(titleBar);

		mWebView = new WebView(activity);
		// With a client set, links open inside the WebView instead of the system browser.
		mWebView.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 gives the page all the height below the title bar.
		layout.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(layout);
	}

	public void loadURL(String strURL, String strTitle) {
		mTitleView.setText(strTitle);
		mWebView.loadUrl(strURL);
	}
}
