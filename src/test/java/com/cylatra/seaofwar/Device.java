/*
 * Test helper that plays the device's part. It sets the storage state, places the expansion zip
 * where DownloaderActivity looks, and builds activities with Robolectric, chasing each next
 * started intent. It also feeds engine messages in. Its static state lasts across a test, so reset
 * must run first. showChanges compares against lastDialog and engineSeen to print only what is
 * new, and engine traffic is read from ShadowEventSender.received.
 */
package com.cylatra.seaofwar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.expansion.DownloaderActivity;
import com.utils.EventFromCPP;
import com.utils.ShadowEventSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's and Google Play's part, for the start and the tests: storage, the expansion file,
 * starting and following activities as the system does, and the engine's messages.
 */
final class Device {
	/** Where each step is printed; null prints nothing. */
	static PrintStream out = null;
	/** The controller of the last activity that follow reached. */
	static ActivityController<? extends Activity> controller = null;
	/**
	 * The last dialog printed, so showChanges prints each dialog only once.
	 */
	private static Dialog lastDialog = null;
	/**
	 * How many entries of ShadowEventSender.received have already been printed.
	 */
	private static int engineSeen = 0;

	/** Forgets what earlier tests left: the engine's record and answers, the dialogs seen. */
	static void reset() {
		ShadowEventSender.received.clear();
		ShadowEventSender.answers.clear();
		out = null;
		lastDialog = null;
		engineSeen = 0;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void mountStorage(String state) {
		ShadowEnvironment.setExternalStorageState(state);
	}

	/** Puts the zip where Google Play delivers the app's main expansion file. */
	static void deliverExpansionFile(File zip) throws IOException {
		// This is the same path the app computes, so DownloaderActivity.expansionFilesDelivered
		// then returns true.
		File obb = DownloaderActivity.getMainExpansionFile(app());
		obb.getParentFile().mkdirs();
		Files.copy(zip.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A zip of the given entries: name, content, name, content... */
	static File zip(File dir, String... entries) throws IOException {
		File zip = new File(dir, "main.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries come in pairs, so an odd count throws on entries[i + 1]; names may hold
			// folders, e.g. lib/libgame.so.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		return zip;
	}

	static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** Storage mounted, an expansion file delivered, then the launcher followed into the game. */
	static Activity startGame(File dir) throws Exception {
		mountStorage(Environment.MEDIA_MOUNTED);
		deliverExpansionFile(zip(dir, "libgame.so", "native code"));
		return follow(launcherIntent());
	}

	/** Runs the main looper, giving other threads time, until an activity is started; null if none in 3 s. */
	static Intent nextStarted() throws InterruptedException {
		// 30 rounds of 100 ms of looper time plus a 5 ms real sleep, so a worker thread such as
		// the unzip can finish and post back; that is 3 s of looper time in all.
		for (int i = 0; i < 30; i++) {
			Intent intent = shadowOf(app()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			// idleFor moves the looper clock forward and runs the posts that fall due in that
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		return null;
	}

	/**
	 * Starts the intent's activity, then each activity of this app that is started in turn; other
	 * intents are only printed. Returns the last activity reached.
	 */
	static Activity follow(Intent intent) throws Exception {
		// Stays null when the intent is null or every intent reached was outside the app.
		Activity last = null;
		for (; intent != null; intent = nextStarted()) {
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			// Only app classes are built; an intent with no component, or with a class outside
			// com. or inside com.android., is printed and skipped.
			if (name == null || !name.startsWith("com.") || name.startsWith("com.android.")) {
				print("intent: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType() + " " + intent.getExtras());
				continue;
			}
			// setup runs create, start and resume; the controller is kept for tests that pause or
			// recreate.
			controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
			last = controller.get();
			print("activity: " + name + (last.isFinishing() ? " (finished)" : "") + texts(last.getWindow().getDecorView()));
			showChanges();
		}
		return last;
	}

	/** The engine sends a message; then the main looper and the game's GL thread run it through. */
	static void fromEngine(Activity game, String json) throws Exception {
		print("engine sent: " + json);
		EventFromCPP.handleEventFromCPP(json);
		settle(game);
	}

	static String msg(String cls, String function, String params) {
		return "{\"CLS\":\"" + cls + "\",\"FUNCTION\":\"" + function + "\",\"PARAMS\":" + params + "}";
	}

	/** The PARAMS of each message that the engine received for function, in order. */
	static List<JSONObject> received(String function) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();
		for (String message : ShadowEventSender.received) {
			// Messages that are not JSON are skipped; a JSON message without FUNCTION or PARAMS
			// throws JSONException.
			JSONObject json = message.startsWith("{") ? new JSONObject(message) : null;
			if (json != null && function.equals(json.getString("FUNCTION"))) {
				params.add(json.getJSONObject("PARAMS"));
			}
		}
		return params;
	}

	/** Clicks a dialog's button and runs what it posted. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The dialog's click handling is posted to the main looper, so idling runs the listener
		// and the dismissal.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the game view's GL thread until both are idle. */
	static void settle(Activity game) throws InterruptedException {
		// The first idle lets main-thread posts queue their GL work. The latch event, queued after
		// that work, runs only when the GL thread reaches it, so everything queued before it is
		// done. The second idle runs whatever the GL thread posted back.
		shadowOf(Looper.getMainLooper()).idle();
		GLSurfaceView view = find(game.getWindow().getDecorView(), GLSurfaceView.class);
		if (view != null) {
			CountDownLatch done = new CountDownLatch(1);
			view.queueEvent(done::countDown);
			// Waits at most 5 s; if the GL thread never runs the event, the helper goes on instead
			// of hanging.
			done.await(5, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
		showChanges();
	}

	/** Prints a dialog shown and the engine's messages since the last call. */
	static void showChanges() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog not printed before is printed; a dismissed one is skipped.
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			print("dialog:" + texts(dialog.getWindow().getDecorView()));
		}
		List<String> received = ShadowEventSender.received;
		for (; engineSeen < received.size(); engineSeen++) {
			print("engine received: " + received.get(engineSeen));
		}
	}

	/** The texts, hints and web page addresses shown under root, each behind " | ". */
	static String texts(View root) {
		StringBuilder text = new StringBuilder();
		for (View view : all(root, View.class)) {
			String shown = null;
			// An empty EditText shows its hint in brackets, e.g. [Name]; a filled one falls to the
			// TextView case; hidden TextViews are skipped; a WebView shows its last loaded URL in
			// angle brackets.
			if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
				shown = "[" + ((EditText) view).getHint() + "]";
			} else if (view instanceof TextView && view.isShown()) {
				shown = ((TextView) view).getText().toString();
			} else if (view instanceof WebView) {
				shown = "<" + shadowOf((WebView) view).getLastLoadedUrl() + ">";
			}
			if (shown != null && !shown.isEmpty()) {
				text.append(" | ").append(shown);
			}
		}
		return text.toString();
	}

	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first with parents before children, so find returns the outermost match.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	static <T extends View> T find(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	private static void print(String line) {
		if (out != null) {
			out.println(line);
		}
	}
}
