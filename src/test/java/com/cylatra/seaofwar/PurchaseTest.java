/*
 * Drives the game's purchase path from the engine's side: a test starts the game with Device,
 * sends InAppManage calls through fromEngine, plays the store's purchase screen itself by calling
 * onActivityResult, and reads what the game sent to CPayAdapter through Device.received.
 * startWithStore must come before buy, because buy expects a purchase screen, and the first test
 * shows that none starts without the store package. The key pair from setUp is shared by both, so
 * the stubbed IabHelper verifies only purchases signed with its private half.
 */
package com.cylatra.seaofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.pelnenex.util.IabHelper;
import com.utils.ShadowEventSender;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Purchases asked by the engine, in the game as launched. The store answers unpaid: only these
 * tests install it, give the engine a key they made, and sign what its purchase screen returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * JUnit makes a new empty folder for each test and removes it afterwards; its root is what
	 * each test passes to Device.startGame.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private KeyPair keys;
	private TDMainActivity game;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		keys = newKeys();
	}

	/**
	 * Each call gives an unrelated RSA pair, so a second call yields a private key the game was
	 * never told about, which the forged purchase relies on.
	 */
	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private void startWithStore() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(Device.app().getPackageManager()).installPackage(store);
		// The answer is the base64 of the public key's X.509 encoding, the form
		// IabHelper.verifiedPurchase decodes with X509EncodedKeySpec.
		ShadowEventSender.answers.put("GameKey::InAppPublicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		game = (TDMainActivity) Device.startGame(tmp.getRoot());
	}

	/**
	 * Builds the message as the engine sends it: type InAppManage, function name prefixed with
	 * InAppManage::, params as a JSON string.
	 */
	private void fromEngine(String function, String params) throws Exception {
		Device.fromEngine(game, Device.msg("InAppManage", "InAppManage::" + function, params));
	}

	/** The engine asks to buy sku; the store's purchase screen returns resultCode and the purchase signed with key. */
	private void buy(String sku, int resultCode, PrivateKey key) throws Exception {
		// The payload p-<sku> set here comes back as developerPayload in the signed data and as
		// payload in the pay info.
		fromEngine("PayPurchase", "{\"sku\":\"" + sku + "\",\"payload\":\"p-" + sku + "\"}");
		// Null when the game started no screen for result, which makes the next line fail.
		ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(sku, screen.intent.getStringExtra(IabHelper.EXTRA_SKU));
		// Every value is made from sku, e.g. gems gives order-gems, token-gems and p-gems.
		String json = new JSONObject().put("orderId", "order-" + sku).put("productId", sku)
				.put("purchaseToken", "token-" + sku).put("developerPayload", "p-" + sku).toString();
		// The signature covers the exact UTF-8 bytes of json, the same bytes IabHelper verifies,
		// so json must not change after signing.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(json.getBytes(StandardCharsets.UTF_8));
		// RESPONSE_CODE is fixed at 0, so only resultCode and the signing key decide whether
		// IabHelper accepts the purchase.
		game.onActivityResult(screen.requestCode, resultCode, new Intent()
				.putExtra(IabHelper.RESPONSE_CODE, 0)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signature.sign())));
		Device.settle(game);
	}

	private static JSONObject lastPayInfo() throws Exception {
		// Throws IndexOutOfBoundsException when nothing has been sent yet.
		List<JSONObject> sent = Device.received("CPayAdapter::sendPayInfo");
		return sent.get(sent.size() - 1);
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void withoutPlayStoreAPurchaseSaysNotInstalled() throws Exception {
		// Started without startWithStore, so there is no store package and no key answer.
		game = (TDMainActivity) Device.startGame(tmp.getRoot());
		fromEngine("PayPurchase", "{\"sku\":\"gems\",\"payload\":\"p\"}");
		assertEquals("Error: Google Play Store is not installed!", alert());
		assertTrue(Device.received("CPayAdapter::sendPayInfo").isEmpty());
	}

	@Test
	public void aSignedPurchaseIsPaidAndAPendingCancelledOrForgedOneIsNot() throws Exception {
		startWithStore();
		buy("gems", Activity.RESULT_OK, keys.getPrivate());
		JSONObject paid = lastPayInfo();
		assertEquals("0", paid.getString("paystate"));
		assertEquals("order-gems", paid.getString("orderId"));
		assertEquals("gems", paid.getString("sku"));
		assertEquals("p-gems", paid.getString("payload"));

		// Gems is still unconsumed when coins is asked for; the game answers with this toast and a
		// paystate 4 pay info.
		fromEngine("PayPurchase", "{\"sku\":\"coins\",\"payload\":\"p\"}");
		assertEquals("wait a moment for pay again", ShadowToast.getTextOfLatestToast());
		assertEquals("4", lastPayInfo().getString("paystate"));

		fromEngine("PayErrorInfo", "{\"errorInfo\":\"server says no\"}");
		assertEquals("Error: server says no", alert());
		// Cancelled although correctly signed, and the latest pay info still shows paystate 4.
		buy("coins", Activity.RESULT_CANCELED, keys.getPrivate());
		assertEquals("4", lastPayInfo().getString("paystate"));
		// Signed by a key the game does not know, so verification fails and the latest pay info
		// again shows 4.
		buy("coins", Activity.RESULT_OK, newKeys().getPrivate());
		assertEquals("4", lastPayInfo().getString("paystate"));
	}

	@Test
	public void ownedPurchasesAreSentAgainThenConsumedOneByOne() throws Exception {
		startWithStore();
		buy("gems", Activity.RESULT_OK, keys.getPrivate());
		// After the verified gems purchase, checkError still raises the authenticity alert; coins
		// is bought next, again followed by checkError.
		fromEngine("checkError", "{}");
		assertEquals("Error: Error purchasing. Authenticity verification failed.", alert());
		buy("coins", Activity.RESULT_OK, keys.getPrivate());
		fromEngine("checkError", "{}");

		// Counting first lets the next check prove the inventory query sent exactly one pay info,
		// for gems, though gems and coins are both owned.
		int sent = Device.received("CPayAdapter::sendPayInfo").size();
		fromEngine("QueryInventoryAsync", "{}");
		JSONObject gems = lastPayInfo();
		assertEquals(sent + 1, Device.received("CPayAdapter::sendPayInfo").size());
		assertEquals("gems", gems.getString("sku"));

		// The consume request reuses the pay info's fields: itemType as is, json as purchaseInfo,
		// and signature.
		String consume = new JSONObject().put("itemType", gems.getString("itemType"))
				.put("purchaseInfo", gems.getString("json")).put("signature", gems.getString("signature")).toString();
		fromEngine("PayGoogle", consume);
		// "(response: 0)" in the result text is what the test takes as a successful consume of
		// gems.
		JSONObject consumed = Device.received("CPayAdapter::sendConsumeResult").get(0);
		assertEquals("gems", consumed.getString("productid"));
		assertTrue(consumed.getString("result").contains("(response: 0)"));
		// Once gems is consumed the next owned purchase, coins, is sent, so owned purchases go out
		// one at a time.
		assertEquals("coins", lastPayInfo().getString("sku"));

		// The same request again finds gems gone from the stubbed inventory, so consumeAsync
		// reports it not owned.
		fromEngine("PayGoogle", consume);
		assertTrue(Device.received("CPayAdapter::sendConsumeResult").get(1).getString("result").contains("not owned"));
	}

	@Test
	public void gotoGooglePlayOpensTheMarket() throws Exception {
		game = (TDMainActivity) Device.startGame(tmp.getRoot());
		fromEngine("gotoGooglePlay", "{}");
		Intent market = shadowOf(Device.app()).getNextStartedActivity();
		// The link names the game's own package, and opens with no store package installed.
		assertEquals("market://details?id=" + game.getPackageName(), market.getDataString());
	}
}
