/*
 * Routes in-app purchase messages between the C++ side and the Java billing code through one
 * shared instance. Results from the billing code arrive as JSON with a function name and params,
 * and the two recognised results are re-sent to C++ through the EventSender. Requests from C++ are
 * turned into calls on InAppManage. setEventSender must run before getInAppPublicKey, sendPayInfo
 * or sendConsumeResult, because each of those dereferences the sender.
 */
package com.cylatra.gamehelp;

import com.pelnenex.util.InAppManage;
import com.utils.EventFromCPP;
import com.utils.EventSender;

import org.json.JSONException;
import org.json.JSONObject;

public class TDMessageHandle {
	
	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static TDMessageHandle instance = new TDMessageHandle();
	
	private TDMessageHandle() {
		
	}
	
	private EventSender mEventSender = null;

	public void setEventSender(EventSender mEventSender) {
		this.mEventSender = mEventSender;
	}

	public static TDMessageHandle sharedInstance()
	{
		return instance;
	}
	
	//handle messages forwarded from native Java.
	public void HandleMsgFromNativeJava(JSONObject jObj) {
		if (jObj != null) {
			try {
				// getString and getJSONObject throw JSONException when a key is missing or has the
				// wrong type, so such a message is printed and dropped.
				String function = jObj.getString(EventFromCPP.KEY_FUNCTION);
				JSONObject jObjParams = jObj.getJSONObject(EventFromCPP.KEY_PARAMS);
				switch (function) {
				case "InAppManage::sendConsumeResult":
					sendConsumeResult(jObjParams.toString());
					break;
				case "InAppManage::sendPayInfo":
					sendPayInfo(jObjParams.toString());			
					break;					
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses opt accessors, so a missing key becomes an empty string. A null params object or an
	 * unknown function does nothing.
	 */
	public void handleInAppManageMessage(String function, JSONObject jObjParams) {
		if (jObjParams != null) {
			switch (function) {
			case "InAppManage::PayGoogle":
				InAppManage.sharedInstance().PayGoogle(jObjParams.optString("itemType"), jObjParams.optString("purchaseInfo"), jObjParams.optString("signature"));
				break;
			case "InAppManage::PayPurchase":
				InAppManage.sharedInstance().PayPurchase(jObjParams.optString("sku"), jObjParams.optString("payload"));
				break;
			case "InAppManage::gotoGooglePlay":
				InAppManage.sharedInstance().gotoGooglePlay();
				break;
			case "InAppManage::PayErrorInfo":
				InAppManage.sharedInstance().PayErrorInfo(jObjParams.optString("errorInfo"));
				break;
			case "InAppManage::QueryInventoryAsync":
				InAppManage.sharedInstance().QueryInventoryAsync();
				break;
			case "InAppManage::checkError":
				InAppManage.sharedInstance().checkError();
				break;
			default:
				break;
			}
	    }

	}
	
	public String getInAppPublicKey()
	{
		String function = "GameKey::InAppPublicKey";
		String Params = "";
		String sMsg = EventSender.formatMsg(function, Params);
		// A synchronous query to C++ with empty params. Its reply is returned as the billing
		// public key.
		return mEventSender.getCPPInfo(sMsg);
	}
	
	
//forward payment results to C++
	public void sendPayInfo(String Params) {	
		String sMsg = EventSender.formatMsgWithNot("CPayAdapter::sendPayInfo", Params);
		mEventSender.sendEventToCPP(sMsg);
	}
	
	public void sendConsumeResult(String Params) {	
		String sMsg = EventSender.formatMsgWithNot("CPayAdapter::sendConsumeResult", Params);
		mEventSender.sendEventToCPP(sMsg);
	}
}
