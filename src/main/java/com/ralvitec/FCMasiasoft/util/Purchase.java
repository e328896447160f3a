/*
 * Parses the fields the billing code needs out of the purchase JSON and keeps the JSON and
 * signature unchanged for verification.
 */
package com.ralvitec.FCMasiasoft.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	/**
	 * Kept verbatim, as the signature covers these exact characters.
	 */
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// getString throws JSONException when productId or purchaseToken is missing, while
		// optString gives an empty developer payload instead.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
