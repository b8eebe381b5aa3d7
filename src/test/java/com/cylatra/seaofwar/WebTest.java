/*
 * Checks how the launched game shows web pages and passes web events on. WebManage and
 * TQWebAdapter calls either open the in-app TQWebDlg, read back through Robolectric's record of
 * the URL its WebView last loaded, or start an ACTION_VIEW intent for the browser. Web events are
 * queued on the game's C3GLSurfaceView and land, through ShadowTQWebAdapter, in
 * ShadowEventSender.received.
 */
package com.cylatra.seaofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.IxteBex.C3GLSurfaceView;
import com.IxteBex.TQWebAdapter;
import com.IxteBex.TQWebDlg;
import com.utils.ShadowEventSender;
import com.utils.WebManage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Web pages in the app's dialog or the browser, and web events to the engine, in the game as launched. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		game = Device.startGame(tmp.getRoot());
	}

	private static Dialog shown() {
		// Drains the main looper first, so a dialog shown from a posted task is already the latest
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String url(Dialog dialog) {
		// Robolectric's WebView shadow records each loaded URL without fetching anything; this
		// reads the last one in the dialog's WebView.
		return shadowOf(Device.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void gameWebShowsThePageUnderItsTitleAndCloseAndShowAgain() {
		WebManage.openGameWeb("https://example.org/news", "News");
		Dialog dialog = shown();
		assertTrue(dialog instanceof TQWebDlg);
		View root = dialog.getWindow().getDecorView();
		assertEquals("https://example.org/news", url(dialog));
		assertEquals("News", Device.find(root, TextView.class).getText().toString());

		// The dialog's Button closes it; showWeb then shows that same dialog object again instead
		// of a new one.
		Device.find(root, Button.class).performClick();
		assertFalse(dialog.isShowing());
		TQWebAdapter.sharedInstance().showWeb();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void localPagesOpenUnderTheResPathOrTheirFullPathAndEmptyOnesNot() {
		TQWebAdapter.sharedInstance().openLocalWeb("help/index.html", "Help");
		Dialog dialog = shown();
		String resPath = Environment.getExternalStorageDirectory().getPath() + "/" + game.getPackageName();
		assertEquals("file://" + resPath + "/help/index.html", url(dialog));

		WebManage.openLocalWeb("/sdcard/page.html", "Page", false);
		dialog = shown();
		assertEquals("file:///sdcard/page.html", url(dialog));

		// Empty addresses open nothing, so the latest dialog afterwards is still the one from
		// before.
		TQWebAdapter.sharedInstance().openWeb("", "Empty");
		TQWebAdapter.sharedInstance().openLocalWeb("", "Empty");
		assertSame(dialog, shown());
	}

	@Test
	public void browserOpensWebAndLocalPages() {
		WebManage.openWeb("https://example.org/");
		Intent web = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.org/", web.getDataString());

		// With true the local page goes to the browser instead, with the type text/html set beside
		// the file URI.
		WebManage.openLocalWeb("/sdcard/page.html", "Page", true);
		Intent local = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, local.getAction());
		assertEquals("file:///sdcard/page.html", local.getDataString());
		assertEquals("text/html", local.getType());
	}

	@Test
	public void webEventsReachTheEngine() throws Exception {
		// the GL thread is held so both events are queued before the first runs
		CountDownLatch hold = new CountDownLatch(1);
		Device.find(game.getWindow().getDecorView(), C3GLSurfaceView.class).queueEvent(() -> {
			try {
				// The wait is bounded at five seconds, so the GL thread is released even if the
				// test fails before countDown.
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		});
		// The call returns 0 while the GL thread is still held, so it does not wait for the event
		// to run.
		assertEquals(0, TQWebAdapter.sharedInstance().TQWebEvent2JniCall(7, 8, 9));
		TQWebAdapter.sharedInstance().TQWebEvent2JniCall(1, 2, 3);
		hold.countDown();
		Device.settle(game);
		// Only presence is checked, not order; each string is what ShadowTQWebAdapter records for
		// one event.
		assertTrue(ShadowEventSender.received.contains("TQWebEvent(7,8,9)"));
		assertTrue(ShadowEventSender.received.contains("TQWebEvent(1,2,3)"));
	}
}
