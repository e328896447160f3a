/*
 * Stand-in for the store app's in-app billing service, which the host binds for the action
 * com.android.vending.billing.InAppBillingService.BIND as the phone's store would. It answers
 * unpaid: it owns no purchase for anyone, and its buy intent leads to the store's purchase screen,
 * which is not rebuilt (there the user cancels: RESULT_CANCELED). Only a test's own call to pay()
 * makes a paid purchase result, signed with a key that the test makes, and records it as owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	private final Context context;
	/** purchase token -> {package name, purchase JSON, signature} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public StandInBillingService(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent storeScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, storeScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			if (purchase[0].equals(packageName)) {
				data.add(purchase[1]);
				signatures.add(purchase[2]);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/**
	 * A test's own payment: records the item as owned by this app and returns the purchase-result
	 * intent that the store's screen would hand back, signed with the given key.
	 */
	public synchronized Intent pay(String sku, String developerPayload, PrivateKey signingKey) throws Exception {
		String token = UUID.randomUUID().toString();
		String json = new JSONObject()
				.put("orderId", "order." + token)
				.put("packageName", context.getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", developerPayload)
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] { context.getPackageName(), json, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}
}
