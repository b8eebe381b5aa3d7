/*
 * Stand-in for Google's in-app billing helper (see IabHelper): the purchases owned, by sku.
 */
package com.pelnenex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/**
	 * The stand-in store has no catalogue, so there are no details.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
