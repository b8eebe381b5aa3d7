/*
 * Robolectric tests of the app's start and of the game activity's work, driven through Device as
 * the device would drive them. Each test starts with Device.reset. Most then launch through
 * startGame into the running game. They check the engine messages, dialogs, logs, started intents
 * and the process-killed flag that follow.
 */
package com.cylatra.seaofwar;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.IxteBex.C3GLSurfaceView;
import com.gltornado.hhgl.R;
import com.google.expansion.DownloaderActivity;
import com.media.VideoPlayerActivity;
import com.utils.ShadowEventSender;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The jobs of the game activity and its base, launched as the device does. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * A back press reused by the tests; as ACTION_DOWN it is the event onKeyDown handles.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		Device.reset();
	}

	private static String started() {
		// Throws when nothing was started; used only where a start is expected.
		return shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsTheSplashForTwoSecondsThenTheGameActivity() throws Exception {
		// The static flag is set by reflection so this launch takes the splash path.
		Field showSplash = SplashActivity.class.getDeclaredField("mShowSplashActivity");
		showSplash.setAccessible(true);
		showSplash.set(null, true);
		Device.mountStorage(Environment.MEDIA_MOUNTED);

		// TDMainActivity is expected to finish at once and start the splash instead.
		assertTrue(Robolectric.buildActivity(TDMainActivity.class).setup().get().isFinishing());
		assertEquals(SplashActivity.class.getName(), started());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(Device.find(splash.getWindow().getDecorView(), ImageView.class).getDrawable());
		// Nothing is started at 1999 ms and the game starts at 2000 ms, pinning the splash delay
		// to exactly 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(TDMainActivity.class.getName(), started());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutStorageTheDialogEndsTheProcessOnBackOrOk() throws Exception {
		Device.mountStorage(Environment.MEDIA_REMOVED);
		Device.follow(Device.launcherIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Device.app().getString(R.string.notsdcard), shadowOf(dialog).getMessage());

		// Back on the dialog already ends the process; the kill record is cleared to check that OK
		// does the same.
		dialog.dispatchKeyEvent(BACK);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		Device.click(dialog, BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void expansionFileIsUnzippedThenTheGameStartsWiredAndNextTimeGoesStraightOn() throws Exception {
		Device.mountStorage(Environment.MEDIA_MOUNTED);
		// Two entries, one inside a folder, so unzipping must also make folders.
		Device.deliverExpansionFile(Device.zip(tmp.getRoot(), "lib/libgame.so", "native code", "data.bin", "12345"));
		Activity game = Device.follow(Device.launcherIntent());

		File res = new File(Environment.getExternalStorageDirectory(), game.getPackageName());
		// The zip is expected under <res>/libso with its folders kept; readme.txt must also be
		// there, though it is not in the zip.
		assertEquals("native code", Files.readString(new File(res, "libso/lib/libgame.so").toPath()));
		assertTrue(new File(res, "readme.txt").isFile());
		assertFalse(game.isFinishing());
		assertNotNull(Device.find(game.getWindow().getDecorView(), C3GLSurfaceView.class));
		// The wired game is expected to send exactly one key message and one onResume to the
		// engine.
		assertEquals(1, Device.received("GameKey::InAppPublicKey").size());
		assertEquals(1, Device.received("CSystemInfo::onResume").size());
		assertEquals(1, ShadowLog.getLogsForTag("FacebookSdk").size());
		assertFalse(ShadowLog.getLogsForTag("PushAdapter").isEmpty());

		// A second launch with the files in place goes straight to the game and starts nothing.
		assertFalse(Robolectric.buildActivity(TDMainActivity.class).setup().get().isFinishing());
		assertNull(shadowOf(Device.app()).getNextStartedActivity());

		// data.bin shrinks from 5 bytes to 3, so the files no longer match the zip by size and the
		// launch goes back to DownloaderActivity.
		Files.writeString(new File(res, "libso/data.bin").toPath(), "123");
		assertTrue(Robolectric.buildActivity(TDMainActivity.class).setup().get().isFinishing());
		assertEquals(DownloaderActivity.class.getName(), started());
	}

	@Test
	public void downloaderSaysWhenTheDownloadIsRefusedOrTheFileBroken() throws Exception {
		Device.mountStorage(Environment.MEDIA_MOUNTED);
		// With no expansion file the launch ends in DownloaderActivity showing the licence
		// refusal; the first TextView found is its status view.
		Activity downloader = Device.follow(Device.launcherIntent());
		assertTrue(downloader instanceof DownloaderActivity);
		assertEquals(downloader.getString(R.string.download_refused),
				Device.find(downloader.getWindow().getDecorView(), TextView.class).getText().toString());

		File broken = tmp.newFile();
		try (FileWriter writer = new FileWriter(broken)) {
			writer.write("not a zip");
		}
		// A file that is not a zip still counts as delivered, so unzipping is tried, throws
		// IOException and shows the failure text.
		Device.deliverExpansionFile(broken);
		downloader = Device.follow(Device.launcherIntent());
		assertTrue(downloader instanceof DownloaderActivity);
		assertEquals(downloader.getString(R.string.download_failed),
				Device.find(downloader.getWindow().getDecorView(), TextView.class).getText().toString());
	}

	@Test
	public void systemInfoQueriesAreAnsweredAndUnknownOnesIgnored() throws Exception {
		Activity game = Device.startGame(tmp.getRoot());
		// Counted first, so only this test's answers are compared at the end.
		int before = ShadowEventSender.received.size();
		for (String query : new String[] {"getAndroidVersion", "getUUID", "getUUID", "getSomethingElse"}) {
			Device.fromEngine(game, Device.msg("SystemInfo", "SystemInfo::" + query, "{}"));
		}
		// Five messages give three answers; getSomethingElse and the Unknown class get none.
		Device.fromEngine(game, Device.msg("Unknown", "Unknown::getUUID", "{}"));

		assertEquals(Build.VERSION.RELEASE, Device.received("CSystemInfo::getAndroidVersionCallBack").get(0).getString("info"));
		List<JSONObject> uuids = Device.received("CSystemInfo::getUUIDCallBack");
		// A random UUID string is 36 characters, and both calls give the same stored one.
		assertEquals(36, uuids.get(0).getString("info").length());
		assertEquals(uuids.get(0).getString("info"), uuids.get(1).getString("info"));
		assertEquals(before + 3, ShadowEventSender.received.size());
	}

	@Test
	public void videoPlaysThePathReportsStartAndEndSwallowsBackAndKeepsItsPlaceOnRotation() throws Exception {
		Activity game = Device.startGame(tmp.getRoot());
		Device.fromEngine(game, Device.msg("CVideoMgr", "CVideoMgr::setNoSkip", "{\"customParams\":true}"));
		assertTrue(VideoPlayerActivity.mNoSkip);
		Device.fromEngine(game, Device.msg("CVideoMgr", "CVideoMgr::playMovieWithPath", "{\"customParams\":\"/sdcard/intro.mp4\"}"));
		// Following the started intent reaches the player; settling the game lets the start
		// callback reach the engine.
		VideoPlayerActivity video = (VideoPlayerActivity) Device.follow(Device.nextStarted());
		Device.settle(game);
		VideoView view = Device.find(video.getWindow().getDecorView(), VideoView.class);
		assertEquals("/sdcard/intro.mp4", shadowOf(view).getVideoPath());
		assertEquals(1, Device.received("CVideoMgr::MovieStartCallBack").size());
		// With no-skip set above, back is expected to be consumed while the player stays open.
		assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertFalse(video.isFinishing());

		// The position is set before recreate and checked after, so the player must restore both
		// path and place.
		view.seekTo(1234);
		Device.controller.recreate();
		video = (VideoPlayerActivity) Device.controller.get();
		view = Device.find(video.getWindow().getDecorView(), VideoView.class);
		assertEquals("/sdcard/intro.mp4", shadowOf(view).getVideoPath());
		assertEquals(1234, view.getCurrentPosition());

		// Completion, called directly, must finish the player and send MovieEndCallBack.
		video.onCompletion(null);
		Device.settle(game);
		assertTrue(video.isFinishing());
		assertEquals(1, Device.received("CVideoMgr::MovieEndCallBack").size());

		// a file the player can't play ends the video as completion does
		Device.fromEngine(game, Device.msg("CVideoMgr", "CVideoMgr::playMovieWithPath", "{\"customParams\":\"/sdcard/missing.mp4\"}"));
		video = (VideoPlayerActivity) Device.follow(Device.nextStarted());
		// True marks the error as handled.
		assertTrue(video.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		Device.settle(game);
		assertTrue(video.isFinishing());
		assertEquals(2, Device.received("CVideoMgr::MovieEndCallBack").size());
	}

	@Test
	public void pauseAndResumeReachTheEngineAndAppEvents() throws Exception {
		Activity game = Device.startGame(tmp.getRoot());
		// The controller kept by follow pauses the game, which must reach the engine and the
		// AppEventsLogger log.
		Device.controller.pause();
		Device.settle(game);
		assertEquals(1, Device.received("CSystemInfo::onPause").size());
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEventsLogger");
		// Only the last AppEventsLogger entry is checked, since earlier ones come from the launch.
		assertTrue(events.get(events.size() - 1).msg.startsWith("deactivated"));
		Device.controller.resume();
		Device.settle(game);
		assertEquals(2, Device.received("CSystemInfo::onResume").size());
		events = ShadowLog.getLogsForTag("AppEventsLogger");
		assertTrue(events.get(events.size() - 1).msg.startsWith("activated"));
	}

	@Test
	public void textDialogSendsTheTypedTextBack() throws Exception {
		Activity game = Device.startGame(tmp.getRoot());
		Device.fromEngine(game, Device.msg("EditTextDialog", "EditTextDialog::show", "{}"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = Device.find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals(game.getString(R.string.inputtip), edit.getHint().toString());
		assertEquals(game.getString(R.string.inputok), dialog.getButton(BUTTON_POSITIVE).getText().toString());

		// Quotes in the text check that the message carries them through and the engine gets the
		// text back unchanged.
		edit.setText("Captain \"Hook\"");
		Device.click(dialog, BUTTON_POSITIVE);
		Device.settle(game);
		assertEquals("Captain \"Hook\"", Device.received("CEditTextDialog::onTextCallBack").get(0).getString("info"));
	}

	@Test
	public void backInTheGameAsksThenEndsTheProcess() throws Exception {
		Activity game = Device.startGame(tmp.getRoot());
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.appexitcancel), confirm.getButton(BUTTON_NEGATIVE).getText().toString());
		// Cancel leaves the game running.
		Device.click(confirm, BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		Device.click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void networkDialogOpensWirelessSettingsOrEnds() throws Exception {
		Activity game = Device.startGame(tmp.getRoot());
		// A static call with the game as context shows the network dialog.
		TDMainActivity.setNetworkMethod(game);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.nettitle), shadowOf(dialog).getTitle().toString());
		// OK opens wireless settings but keeps the process; cancel then ends it.
		Device.click(dialog, BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		Device.click(dialog, BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void unlockingTheDeviceOpensPushAgain() throws Exception {
		Device.startGame(tmp.getRoot());
		// PushAdapter log count after the launch, so the unlock must add at least one more entry.
		int opened = ShadowLog.getLogsForTag("PushAdapter").size();
		Device.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Idling runs the broadcast delivery.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("PushAdapter").size() > opened);
	}
}
