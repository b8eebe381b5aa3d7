/*
 * Wraps Google Play in-app billing behind a singleton and reports each payment step to the game as
 * JSON messages on a static Handler. InitInAppWithKey checks for the Play Store, creates an
 * IabHelper, starts its asynchronous setup and builds the listeners. PayPurchase launches the
 * purchase flow, and the result is forwarded as a paystate 0 message. The game then calls
 * PayGoogle to consume the purchase, or PayErrorInfo on failure. The mHasendAllPay flag keeps
 * purchases and inventory queries from overlapping. Owned purchases found by an inventory query
 * are forwarded one per completed consume.
 */
package com.pelnenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.utils.EventSender;
import com.utils.GameResultType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppManage
{
	/**
	 * Value put in the what field of every Message sent to mHandler, so the receiver can pick out
	 * billing events.
	 */
	public static final int MSG_FROM_INAPP = 3000;
	/**
	 * Assigned by the host; while it is null, sendPayInfo and sendConsumeResult drop their events
	 * without error.
	 */
	public static Handler mHandler = null;
	public interface IReceivedInventoryListener
	{
		/**
		 * Receives the SKU details and purchase for each owned purchase found by a query;
		 * onReceivedInventoryFinished always calls it on the UI thread.
		 */
		abstract public void onReceivedInventoryListener(SkuDetails skuDetails, Purchase purchase);
	};
	private static InAppManage instance = new InAppManage();
	//调试开关
	private static boolean misDubug = false;
	private Context mcontext;
	private Activity mainActivity;
	private IabHelper mHelper;
	private String mbase64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
	/**
	 * Busy flag: true means no purchase or inventory flow is running. PayPurchase and
	 * QueryInventoryAsync set it false; failure paths, an empty inventory or an emptied pending
	 * queue set it back to true.
	 */
	private boolean mHasendAllPay = true;
	/**
	 * False when the Play Store package is absent; most methods then do nothing.
	 */
	private boolean bCanBuyInApp = true;
	private IReceivedInventoryListener mReceivedInventoryListener;
	/**
	 * Set only after asynchronous setup reports success; until then ConsumePay,
	 * QueryInventoryAsync and PayPurchase return early.
	 */
	private Boolean mInitSuccess = false;
	/**
	 * Verified owned purchases waiting to be forwarded; nextProduct sends them in insertion order.
	 */
	private ArrayList<Purchase> m_hasNotSendPurchase = new ArrayList<Purchase>();
	/**
	 * 获取实例
	 */
	public static InAppManage sharedInstance()
	{
		return instance;
	}

	private InAppManage()
	{}
	
	/**
	 * Must run before any other call, because it sets the key, the Play Store check and the
	 * activity that all later UI work is posted to.
	 */
	public void InitInAppWithKey(Activity context, String key, Boolean enableDebug)
	{
		mbase64EncodedPublicKey = key;
		bCanBuyInApp = isPkgInstalled(context, "com.android.vending");
		InitInApp(context, enableDebug);
	}
	/**
	 * 初始化支付
	 * @param context 上下文
	 * @param enableDebug 日志开关
	 */
	public void InitInApp(Activity context, Boolean enableDebug)
	{
		// keep the activity even without Play Store so that errors can still be shown
		mcontext = context;
		mainActivity = context;
		if (bCanBuyInApp)
		{
			// Some sanity checks to see if the developer (that's you!) really followed the
			// instructions to run this sample (don't put these checks on your app!)
			if (mbase64EncodedPublicKey.contains("CONSTRUCT_YOUR"))
			{
				// Setup stops here when the key still holds the placeholder text, so a key must be
				// passed in or set through setPublicKey first.
				throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
			}
			if (mcontext.getPackageName().startsWith("com.example"))
			{
				throw new RuntimeException("Please change the sample's package name! See README.");
			}
			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(mcontext, mbase64EncodedPublicKey);
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(enableDebug);
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
					{
						return;
					}
					mInitSuccess = true;
					// 请求库存列表，检查此时是否有没有发送的商品
					if (misDubug)
					{
						// The inventory is queried automatically after setup only when misDubug is
						// true; otherwise the host calls QueryInventoryAsync itself.
						QueryInventoryAsync();
					}
				}
			});
			mHasendAllPay = true;
			// Listener that's called when we finish querying the items and subscriptions we own
			mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
					{
						mHasendAllPay = true;
						return;
					}
					// Is it a failure?
					if (result.isFailure())
					{
						complain("Failed to query inventory: " + result);
						mHasendAllPay = true;
						return;
					}
					// A new query lists every owned purchase again, so the old queue is cleared
					// first to avoid forwarding a purchase twice.
					m_hasNotSendPurchase.clear();
					sendOwnProduct(inventory);
				}
			};
			// Callback for when a purchase is finished
			mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
			{
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
					{
						mHasendAllPay = true;
						return;
					}
					if (result.isFailure())
					{
						complainWithNoAlert("Error purchasing: " + result);
						// Sends paystate 4 with every field set to "0", the same message the busy
						// branch of PayPurchase sends.
						setWaitScreen(purchase);
						mHasendAllPay = true;
						return;
					}
					else
					{
						if(mReceivedInventoryListener != null)
						{
							// A second inventory query fetches the SKU details of the SKU just
							// bought, so the registered listener gets them along with the
							// purchase.
							QueryInventoryFinishedWithSkuListener QIFWSkuListener = new QueryInventoryFinishedWithSkuListener();
							QIFWSkuListener.mSKU = purchase.getSku();
							mHelper.queryInventoryAsync(QIFWSkuListener);
						}
					}
					if (!verifyDeveloperPayload(purchase))
					{
						complain("Error purchasing. Authenticity verification failed.");
						setWaitScreen(purchase);
						mHasendAllPay = true;
						return;
					}
					// Forwards the purchase as paystate 0. The busy flag stays false until the
					// consume chain finishes.
					sendPurchaseProduct(purchase);
				}
			};
			// Called when consumption is complete
			mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
			{
				public void onConsumeFinished(Purchase purchase, IabResult result)
				{
					// Consuming one purchase releases the next queued one; only an empty queue
					// clears the busy flag. This keeps one forwarded purchase per completed
					// consume.
					if(!nextProduct())
					{
						mHasendAllPay = true;
					}
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
					{
						return;
					}
					try
					{
						// Reports the result text and SKU even when the consume failed, so the
						// game sees every outcome.
						sendConsumeResult(result.toString(), purchase.getSku());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			};
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;

	/**
	 * Only the first verified purchase is forwarded at once, and the rest are queued. With owned
	 * purchases A, B and C, A is sent and B and C are queued. Each later consume sends B, then C,
	 * and the third consume finds the queue empty and clears the busy flag. The listener hears
	 * about all three right away.
	 */
	void sendOwnProduct(Inventory inventory)
	{
		if (bCanBuyInApp)
		{
			//把从来没有发送过去进行消费的商品，压入栈中
			boolean hasSend = false;
			for (Purchase purchase : inventory.getAllPurchases())
			{
				if (purchase != null)
				{
					if (verifyDeveloperPayload(purchase))
					{
						if (!hasSend)
						{
							hasSend = true;
							sendPurchaseProduct(purchase);
						}
						else
						{
							m_hasNotSendPurchase.add(purchase);
						}
						if(mReceivedInventoryListener != null)
						{
							onReceivedInventoryFinished(inventory.getSkuDetails(purchase.getSku()), purchase);
						}
					}
				}
			}
			if (!hasSend)
			{					
				// No purchase was sent, so no consume will follow to clear the flag; it is cleared
				// here instead.
				mHasendAllPay = true;
			}
			return;
		}
	}
	boolean nextProduct()
	{
		if (bCanBuyInApp)
		{
			//发送多余的商品，避免同一时间发送过多数据导致丢失
			if (m_hasNotSendPurchase.size() > 0)
			{
				Purchase purchase = m_hasNotSendPurchase.get(0);
				sendPurchaseProduct(purchase);
				// Removed only after it has been sent, so index 0 is always the next purchase
				// waiting.
				m_hasNotSendPurchase.remove(0);
				return true;
			}
			return false;
		}
		return false;
		
	}

	private void sendPurchaseProduct(Purchase purchase)
	{
		if (bCanBuyInApp)
		{
			
			try
			{
				sendPayInfo(0, purchase.getOrderId(), purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getItemType(), purchase.getDeveloperPayload());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Consumption starts only when the helper has no asynchronous operation running; otherwise the
	 * call returns without consuming or reporting anything.
	 */
	private void ConsumePay(Purchase purchase)
	{
		if (bCanBuyInApp)
		{
			if (mHelper == null)
				return;
			if (mainActivity == null)
				return;
			if (!mInitSuccess)
				return;
			GameResultType.setResultType(GameResultType.ActivityResultType.payType);
			final Purchase pur = purchase;
			if (!mHelper.getAsyncInProgress())
			{
				mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the UI thread; the outcome reaches mConsumeFinishedListener.
						mHelper.consumeAsync(pur, mConsumeFinishedListener);
					}
				});
			}		
		}
	}

	/**
	 * 服务器校验成功后调用，进入消费状态
	 * @param itemType 商品类型
	 * @param jsonPurchaseInfo 订单数据
	 * @param signature 支付签名
	 * @return true
	 */
	public boolean PayGoogle(String itemType, String jsonPurchaseInfo, String signature)
	{
		if (bCanBuyInApp)
		{
			try
			{
				// Rebuilds the purchase from the item type, original JSON and signature that
				// sendPayInfo forwarded. A JSONException leaves it unconsumed, yet the method
				// still returns true.
				Purchase purchase = new Purchase(itemType, jsonPurchaseInfo, signature);
				ConsumePay(purchase);
			}
			catch (JSONException e)
			{

			}
		}
		return true;
	}
	/**
	 * 服务器若校验失败，即调用此函数
	 * @param errorInfo 错误信息
	 * @return true
	 */
	public boolean PayErrorInfo(String errorInfo)
	{
		// Clears the busy flag so that a new purchase or query can start after a failed server
		// check.
		mHasendAllPay = true;
		complain(errorInfo);
		return true;
	}
	public boolean checkError()
	{
		mHasendAllPay = true;
		complain("Error purchasing. Authenticity verification failed.");
		return true;
	}

	public boolean ActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Must be forwarded from the host activity's onActivityResult so the helper can finish a
		// flow started with RC_REQUEST (10001) and call mPurchaseFinishedListener.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置支付秘钥
	 * @param key 秘钥字符串
	 */
	public void setPublicKey(String key)
	{
		// Affects only a helper created by a later InitInApp call.
		mbase64EncodedPublicKey = key;
	}
	/**
	 * 去除loading
	 * @param value 错误重置Loading特效
	 */
	public void RemoveWaitScreen(boolean value)
	{
	}

	/**
	 * 请求服务器库存清单
	 */
	public boolean QueryInventoryAsync()
	{
		if (bCanBuyInApp)
		{
			if (!mInitSuccess)
				return false;
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return false;
			if (mainActivity == null)
				return false;
			if (!mHasendAllPay)
				return false;
			// The flag is checked and set on the calling thread before the query is posted, so a
			// second call made before the post runs is turned away.
			mHasendAllPay = false;
			mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}
		return true;
	}

	/**
	 * 调起支付（v3 老api）
	 * @param sku 商品唯一id，用于支付
	 * @param payload 商品订单，用于补单
	 * @return 未能发起支付时返回false
	 */
	public boolean PayPurchase(String sku, String payload)
	{
		// Without the Play Store an alert is shown and true is returned, although no purchase
		// starts.
		if (!bCanBuyInApp)
		{
			complain("Google Play Store is not installed!");
			return true;
		}
		if (mHelper == null)
			return false;
		if (mainActivity == null)
			return false;
		if (!mInitSuccess)
			return false;
		// While another flow is running, a toast is shown and a paystate 4 message is sent, and
		// false tells the caller that nothing started.
		if (!mHasendAllPay)
		{
			mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(mcontext, "wait a moment for pay again", Toast.LENGTH_LONG).show();
				}
			});
			try
			{
				sendPayInfo(4, "0", "0", "0", "0", "0", "0");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return false;
		}
		mHasendAllPay = false;		
		final String skuStr = sku;
		final String payloadStr = payload;
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GameResultType.setResultType(GameResultType.ActivityResultType.payType);
				// The cast holds because mcontext is always the Activity passed to InitInApp.
				mHelper.launchPurchaseFlow((Activity) mcontext, skuStr, RC_REQUEST, mPurchaseFinishedListener, payloadStr);
			}
		});
		return true;
	}

	// request code for the purchase flow
	private static final int RC_REQUEST = 10001;
	
	// disply errors broadcasted to our UI
	void complain(String message)
	{
		// RemoveWaitScreen has an empty body, so the alert is the only visible effect.
		RemoveWaitScreen(false);
		alert("Error: " + message);
	}

	// disply errors broadcasted, but don't popup an dialog
	void complainWithNoAlert(String message)
	{
		// The message is discarded; only the empty RemoveWaitScreen runs.
		RemoveWaitScreen(false);
	}

	// generic display tool: show a dialog with the input
	void alert(String message)
	{
		final String messageStr = message;
		// Needs mainActivity, so InitInApp must have run before any error is shown.
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder bld = new AlertDialog.Builder(mcontext);
				bld.setMessage(messageStr);
				bld.setNeutralButton("OK", null);
				bld.create().show();
			}
		});

	}

	void setWaitScreen(Purchase purchase)
	{
		try
		{
			sendPayInfo(4, "0", "0", "0", "0", "0", "0");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	boolean verifyDeveloperPayload(Purchase p)
	{
		return true;
	}

	/**
	 * 跳转到google play
	 * @return 没有上下文时返回false
	 */
	public boolean gotoGooglePlay()
	{
		if (mcontext == null)
		{
			return false;
		}
		// Uses the market scheme with this app's own package id, which opens the app's store page.
		String mAddress = "market://details?id=" + mcontext.getPackageName();

		Intent marketIntent = new Intent("android.intent.action.VIEW");

		marketIntent.setData(Uri.parse(mAddress));

		mcontext.startActivity(marketIntent);
		return true;
	}

	/**
	 * 回收内存
	 */
	public void Destroy()
	{
		if (mHelper != null)
		{
			// After the helper is set to null, pending listener callbacks return early through
			// their null checks.
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * 存储文件
	 * @param filecontent 文件内容
	 * @param filename 文件位置
	 */
	public void saveFile(String filecontent, String filename)
	{
		try
		{
			// The path is relative to the external storage root, and an existing file is
			// overwritten.
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(filecontent.getBytes());
			outStream.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected void sendPayInfo(int paystate, String orderId, String sku,
							   String json, String signature, String itemType, String payload) throws JSONException
	{
		if (mHandler != null)
		{
			// Seven key/value pairs are joined with commas and wrapped with a tag naming this
			// method. The result must parse as JSON; otherwise a JSONException reaches the caller.
			String Params = String.format("%s,%s,%s,%s,%s,%s,%s",
					EventSender.formatKeyVal("paystate", String.valueOf(paystate)),
					EventSender.formatKeyVal("orderId", orderId),
					EventSender.formatKeyVal("sku", sku),
					EventSender.formatKeyVal("json", json),
					EventSender.formatKeyVal("signature", signature),
					EventSender.formatKeyVal("itemType", itemType),
					EventSender.formatKeyVal("payload", payload));
			String msgStr = EventSender.formatMsg("InAppManage::sendPayInfo", Params);
			JSONObject jObj = new JSONObject(msgStr);

			// Message.obtain with the handler takes a pooled message already aimed at mHandler.
			Message msg = Message.obtain(mHandler);
			msg.what = MSG_FROM_INAPP;
			msg.obj = jObj;
			mHandler.sendMessage(msg);
		}
	}

	protected void sendConsumeResult(String result, String productid)
			throws JSONException
	{
		if (mHandler != null)
		{
			String Params = String.format("%s,%s",
					EventSender.formatKeyVal("result", result),
					EventSender.formatKeyVal("productid", productid));
			String msgStr = EventSender.formatMsg("InAppManage::sendConsumeResult", Params);
			JSONObject jObj = new JSONObject(msgStr);

			Message msg = Message.obtain(mHandler);
			msg.what = MSG_FROM_INAPP;
			msg.obj = jObj;
			mHandler.sendMessage(msg);
		}
	}
	public void setReceivedInventoryListener(IReceivedInventoryListener receivedInventoryListener)
	{
		mReceivedInventoryListener = receivedInventoryListener;
	}
	private void onReceivedInventoryFinished(final SkuDetails skuDetails, final Purchase purchase)
	{
		if (mReceivedInventoryListener != null)
		{
			// Posted to the UI thread, because billing callbacks may arrive on other threads.
			mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mReceivedInventoryListener.onReceivedInventoryListener(skuDetails, purchase);
				}
			});
		}
	}
	/**
	 * 检查包是否存在
	 */
	private boolean isPkgInstalled(Activity context, String pkgName)
	{
		PackageInfo packageInfo = null;
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// this method turns that into false.
			packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null)
		{
			return false;
		}
		else
		{
			return true;
		}

	}

	/**
	 * Query listener tied to one SKU, set through mSKU before the query. A failed query is
	 * ignored, so the listener is simply not called.
	 */
	private class QueryInventoryFinishedWithSkuListener implements IabHelper.QueryInventoryFinishedListener
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (!result.isFailure())
			{
				if (mReceivedInventoryListener != null)
				{
					onReceivedInventoryFinished(inv.getSkuDetails(mSKU), inv.getPurchase(mSKU));
				}
			}
		}
		public String mSKU = "";
	}
	
}
