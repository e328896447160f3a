/*
 * Holds at most one purchase per SKU, in the order first added; IabHelper fills it while querying
 * owned purchases.
 */
package com.ralvitec.FCMasiasoft.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items the user owns, by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	void addPurchase(Purchase p) {
		// A second purchase with the same SKU replaces the first but keeps its place in the order.
		mPurchaseMap.put(p.getSku(), p);
	}
}
