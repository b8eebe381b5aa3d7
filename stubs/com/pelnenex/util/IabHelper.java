/*
 * Stand-in for Google's in-app billing helper and the Play billing service behind it, which is
 * an app store that cannot be had here. It answers unpaid: it buys nothing by itself, and a
 * purchase is owned only when the store's purchase screen returns Google Play's documented
 * result whose signature verifies against the public key the helper was given.
 */
package com.pelnenex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONException;

public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final String mSignatureBase64;
	private final Inventory mInventory = new Inventory();
	private boolean mDebugLog = false;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Setup succeeds at once every time; Google's helper binds to the Play billing service and
		// reports an error when billing is unavailable.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Every call here answers at once, so none is ever in progress.
	 */
	public boolean getAsyncInProgress() {
		return false;
	}

	public void dispose() {
		mPurchaseListener = null;
	}

	/**
	 * Starts the store's purchase screen for result; the purchase is decided in handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
								   OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// A plain intent is started; Google's helper gets a buy intent from the billing service
		// and starts its IntentSender.
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getIntExtra(RESPONSE_CODE, -1) == BILLING_RESPONSE_RESULT_OK) {
			purchase = verifiedPurchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
					data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
		}
		// Every failure, a cancel included, reports IABHELPER_VERIFICATION_FAILED here; Google's
		// helper reports a cancel as -1005 and a bad response code as that code.
		if (purchase == null) {
			logDebug("purchase failed, result code " + resultCode);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Purchase failed or not verified (result code " + resultCode + ")"), null);
			return true;
		}
		mInventory.addPurchase(purchase);
		logDebug("purchased " + purchase.getSku());
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * The purchase, when its signature verifies (SHA1withRSA) against the base64 X.509 public key;
	 * else null.
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		if (purchaseData == null || signature == null || mSignatureBase64 == null || mSignatureBase64.isEmpty()) {
			return null;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(mSignatureBase64))));
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			if (!sig.verify(Base64.getDecoder().decode(signature))) {
				return null;
			}
			return new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
			logDebug("purchase not verified: " + e);
			return null;
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Answers at once with this helper's own inventory, only purchases it verified itself;
		// Google's helper queries the store on a background thread.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
	}

	/**
	 * An owned purchase (same sku and token) is removed; one not owned fails.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		Purchase owned = mInventory.getPurchase(purchase.getSku());
		if (owned == null || !owned.getToken().equals(purchase.getToken())) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
					"Error consuming sku " + purchase.getSku() + ": not owned"));
			return;
		}
		mInventory.erasePurchase(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Successful consume of sku " + purchase.getSku()));
	}
}
