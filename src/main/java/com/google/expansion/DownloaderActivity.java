/*
 * Activity shown while the main expansion file is not ready. When the file exists, onCreate unzips
 * it on a worker thread, and onUnzipFinished moves back to the UI thread to start MainClass or
 * show a failure text. When the file is missing, a licence check runs and a refusal is shown as
 * text. The static checks let other activities decide whether to come here: they test whether the
 * file exists and whether every zip entry sits in LIB_SO_PATH with a matching size.
 */
package com.google.expansion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.gltornado.hhgl.R;
import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Gets the app's main expansion file ready: a delivered file is unzipped into LIB_SO_PATH, then
 * MainClass is started again. A missing file must be fetched from Google Play, which first asks
 * its licence service.
 */
public class DownloaderActivity extends Activity {
	private static final String TAG = "DownloaderActivity";

	/**
	 * Where the expansion file is unzipped; set by the caller before the checks.
	 */
	public static String LIB_SO_PATH = "";
	/**
	 * The activity started once the files are unzipped.
	 */
	public static Class<?> MainClass = null;

	private TextView mStatusText;

	/**
	 * Google Play's main expansion file: <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb
	 */
	public static File getMainExpansionFile(Context context) {
		String packageName = context.getPackageName();
		// Stays 0 when the package info cannot be read, giving main.0.<package>.obb.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
		}
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb");
	}

	public static boolean expansionFilesDelivered(Context context) {
		return getMainExpansionFile(context).isFile();
	}

	/**
	 * True when every file of the expansion zip stands in LIB_SO_PATH with the same size.
	 */
	public static boolean expansionFilesUnzipPed(Context context) {
		// Any zip error, including a missing or broken file, counts as not unzipped.
		try (ZipFile zip = new ZipFile(getMainExpansionFile(context))) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(LIB_SO_PATH, entry.getName());
				// Only sizes are compared, not contents, and folder entries are skipped; e.g. an
				// entry of 5 bytes against a 3-byte file returns false.
				if (!entry.isDirectory() && (!file.isFile() || file.length() != entry.getSize())) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void unzip(File zipFile, File dest) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are used as given under dest, so a name with folders lands in
				// matching subfolders.
				File file = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A zip may list a file without its folder entry, so the parents are made for each
				// file.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					FileUtils.copy(in, out);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStatusText = new TextView(this);
		mStatusText.setGravity(Gravity.CENTER);
		setContentView(mStatusText);

		if (expansionFilesDelivered(this)) {
			mStatusText.setText(R.string.download_unzipping);
			final File zipFile = getMainExpansionFile(this);
			// Unzipping can take long, so it runs off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Set only when the whole zip was written; a failure part way leaves the files
					// written so far in place.
					boolean unzipped = false;
					try {
						unzip(zipFile, new File(LIB_SO_PATH));
						unzipped = true;
					} catch (IOException e) {
						Log.e(TAG, "unzip failed", e);
					}
					// Called on the worker thread; it posts the result to the UI thread, since
					// views may only change there.
					onUnzipFinished(unzipped);
				}
			}).start();
		} else {
			// Fetching the file needs Google Play's licence service.
			new LicenseChecker(this).checkAccess(new LicenseChecker.Callback() {
				@Override
				public void dontAllow(int reason) {
					Log.w(TAG, "licence refused: " + reason);
					mStatusText.setText(R.string.download_refused);
				}
			});
		}
	}

	private void onUnzipFinished(final boolean unzipped) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (unzipped) {
					// MainClass must be set before this point; finish takes this screen off the
					// back stack.
					startActivity(new Intent(DownloaderActivity.this, MainClass));
					finish();
				} else {
					mStatusText.setText(R.string.download_failed);
				}
			}
		});
	}
}
