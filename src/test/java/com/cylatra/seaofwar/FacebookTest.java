/*
 * Robolectric tests that launch the game through Device and have the engine send FacebookSDK
 * messages. The login screen is answered through onActivityResult. The tests then check the
 * callbacks the engine received and the current AccessToken. Each test starts from Device.reset
 * and a fresh launch in its own temporary folder.
 */
package com.cylatra.seaofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Facebook login and logout asked by the engine, in the game as launched. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TDMainActivity game;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		// The launch must end in TDMainActivity, or the cast fails.
		game = (TDMainActivity) Device.startGame(tmp.getRoot());
	}

	/** The engine asks for a login; the login screen answers resultCode with data. */
	private void login(int resultCode, Intent data) throws Exception {
		Device.fromEngine(game, Device.msg("FacebookSDK", "FacebookSDK::login", "{}"));
		// The login request starts an activity for result; its request code is passed back with
		// the answer.
		ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
		assertTrue(screen.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS).contains("public_profile"));
		game.onActivityResult(screen.requestCode, resultCode, data);
		// Settling runs the main looper and the GL thread, so the callback reaches
		// ShadowEventSender.received.
		Device.settle(game);
	}

	@Test
	public void loginSucceedsWithTheUserAndLogoutDropsTheToken() throws Exception {
		login(Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_USER_ID, "1001"));
		JSONObject success = Device.received("FacebookSDK::onLoginSuccess").get(0);
		assertEquals("1001", success.getString("channelUserId"));
		assertEquals("facebook", success.getString("channelLabel"));
		assertEquals("", success.getString("customParams"));
		assertEquals("1001", AccessToken.getCurrentAccessToken().getUserId());

		Device.fromEngine(game, Device.msg("FacebookSDK", "FacebookSDK::logout", "{}"));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void cancelledOrFailedLoginsReportTheReasonAndNoParamsDoNothing() throws Exception {
		// A cancel with no data is expected to give the reason "", and an OK carrying EXTRA_ERROR
		// that text, in this order.
		login(Activity.RESULT_CANCELED, null);
		login(Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_ERROR, "network down"));
		assertEquals("", Device.received("FacebookSDK::onLoginFailed").get(0).getString("reason"));
		assertEquals("network down", Device.received("FacebookSDK::onLoginFailed").get(1).getString("reason"));
		assertTrue(Device.received("FacebookSDK::onLoginSuccess").isEmpty());

		// The message has no PARAMS key; the test expects no new login screen.
		Device.fromEngine(game, "{\"CLS\":\"FacebookSDK\",\"FUNCTION\":\"FacebookSDK::login\"}");
		ShadowActivity.IntentForResult newest = shadowOf(game).getNextStartedActivityForResult();
		// Either nothing was started, or what was started is not a login.
		assertTrue(newest == null || !LoginManager.ACTION_LOGIN.equals(newest.intent.getAction()));
	}
}
