/*
 * Base activity that brings the game up in steps. onCreate asks the subclass for the resource
 * path, and ExtractRes can then copy bundled assets there. EnterGame builds the GL view, wraps it
 * in an EventSender and hands both to the shared singletons. Engine messages the subclass passes
 * on are routed by class name to system info, video or the text dialog. Pause, resume and the back
 * key act only after EnterGame, because they test mGLView for null. Quitting ends the whole
 * process.
 */
package com.IxteBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.FileUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.gltornado.hhgl.R;
import com.media.VideoPlayerActivity;
import com.utils.EventSender;
import com.utils.TDCommonMessageHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Base of the game activity: resource path and copy, the game view, and the engine messages that
 * the subclass leaves to it. The subclass fills the hooks.
 */
public abstract class IxteBexActivity extends Activity {
	private static final String TAG = "IxteBexActivity";

	/**
	 * Made by EnterGame on the game view; null until the game is entered.
	 */
	protected EventSender mEventSender = null;
	/**
	 * Null until EnterGame; onPause, onResume and onKeyDown use it as the sign that the game is
	 * running.
	 */
	private C3GLSurfaceView mGLView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every creation asks the subclass to set the path; nothing else is built here.
		onInitResPath();
	}

	public abstract void onInitResPath();

	public abstract void onSetEditTextDialog();

	protected abstract void handleSDKMessage(String function, JSONObject jObjParams);

	public void SetResPath(String path) {
		TQWebAdapter.sharedInstance().setDestResPath(path);
	}

	/**
	 * Copies every file under assets/assetsDir into destPath, folders kept.
	 * @return true when the copy failed
	 */
	public boolean ExtractRes(String assetsDir, String destPath) {
		try {
			copyAssets(assetsDir, new File(destPath));
			return false;
		} catch (IOException e) {
			Log.e(TAG, "ExtractRes failed", e);
			return true;
		}
	}

	private void copyAssets(String assetPath, File dest) throws IOException {
		// list gives no names for a plain file, so an empty result means assetPath is copied as
		// one file; a folder recurses into each child under the same name, e.g. ExtractRes("res",
		// d) with res/a/b.png ends as d/a/b.png.
		String[] names = getAssets().list(assetPath);
		if (names == null || names.length == 0) {
			// Parent folders are made first, since FileOutputStream does not create them.
			dest.getParentFile().mkdirs();
			try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(dest)) {
				FileUtils.copy(in, out);
			}
			return;
		}
		for (String name : names) {
			copyAssets(assetPath + "/" + name, new File(dest, name));
		}
	}

	/**
	 * Each call makes a new view and EventSender and gives them to the singletons, replacing what
	 * an earlier call set.
	 */
	public void EnterGame(String resPath) {
		mGLView = new C3GLSurfaceView(this);
		setContentView(mGLView);
		// setEditTextDialog's OK button sends through this sender, so that dialog needs EnterGame
		// first.
		mEventSender = new EventSender(mGLView);
		TQWebAdapter.sharedInstance().SetGLSurfaceView(this, mGLView);
		TDCommonMessageHandle.sharedInstance().setEventSender(mEventSender);
		SystemInfoMesage.sharedInstance().setContext(this);
	}

	/**
	 * The engine messages that the subclass does not handle. Unknown classes are ignored.
	 */
	protected void HandleMsgFromCPP(String sClass, String function, JSONObject jObjParams) {
		// A null class name throws NullPointerException from the switch; within EditTextDialog
		// only the show function acts, and other functions are ignored too.
		switch (sClass) {
			case "SystemInfo":
				TDCommonMessageHandle.sharedInstance().handleSystemInfo(function);
				break;
			case "CVideoMgr":
				VideoPlayerActivity.HandleMsgFromCPP(this, function, jObjParams);
				break;
			case "EditTextDialog":
				if ("EditTextDialog::show".equals(function)) {
					onSetEditTextDialog();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * One text field; OK sends its text to the engine as CEditTextDialog::onTextCallBack.
	 */
	public void setEditTextDialog(String okText, String tipText) {
		final EditText editText = new EditText(this);
		editText.setHint(tipText);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(editText);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed text is sent under the key info; an empty field sends an empty string.
				String Params = EventSender.formatKeyVal("info", editText.getText().toString());
				mEventSender.sendEventToCPP(EventSender.formatMsg("CEditTextDialog::onTextCallBack", Params));
			}
		});
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Before EnterGame there is no view, so nothing is passed on.
		if (mGLView != null) {
			mGLView.onPause();
			TDCommonMessageHandle.sharedInstance().onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGLView != null) {
			mGLView.onResume();
			TDCommonMessageHandle.sharedInstance().onResume();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the game, back asks before quitting.
		if (keyCode == KeyEvent.KEYCODE_BACK && mGLView != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.appexitmessage));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onExit();
				}
			});
			builder.setNegativeButton(getString(R.string.appexitcancel), null);
			builder.create().show();
			// True consumes the key, so the default back handling does not finish the activity;
			// the dialog decides.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ends the game: finishes and ends the process, native state included.
	 */
	public void onExit() {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
