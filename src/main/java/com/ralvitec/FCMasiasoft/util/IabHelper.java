/*
 * Binds the store's billing service and uses the bound stub for every later call, so startSetup
 * must report success before purchases, queries or consumes are made. A purchase spans two calls:
 * launchPurchaseFlow saves a request code and listener, and handleActivityResult matches that
 * code, clears the listener and reports once. Queries and consumes run on new threads and hand
 * results to the main thread through mHandler. dispose unbinds and clears this shared state.
 */
package com.ralvitec.FCMasiasoft.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the store's in-app billing (v3) service: binds the service, queries the
 * owned items, starts the purchase flow, reads its result and consumes purchases. Every purchase
 * is checked against the app's public key before it is handed on. Async calls run off the main
 * thread and post their listeners to the main looper.
 */
public class IabHelper {
	/**
	 * Codes zero and up come from the store; the negative ones are made by this class when a call
	 * itself fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * Item type sent on every call, and the keys the store's Bundle and Intent answers are read
	 * with.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so listeners of the async calls run on the main thread whatever
	 * thread finished the work.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; a non-null listener marks a flow
	 * still waiting for its result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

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

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * @param base64PublicKey the app's X.509 public key, in base64, that the store signs with
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so bindService here and unbindService in dispose use
		// the same context whichever activity the caller passes.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable, so a null stub reports 3 to the listener.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						// Asks for API version 3 with the inapp type; 0 means supported, and any
						// other code is passed on as it is.
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Setup finished with response " + response);
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService answers false when no service matches; the connection is dropped so dispose
		// will not unbind it, and the listener gets 3 at once on the calling thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * After one call mServiceConn is null, so a second call skips the unbind; the cleared purchase
	 * listener makes handleActivityResult return false from then on.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Needs a finished setup: with a null stub the call throws, and the catch turns that into
	 * IABHELPER_REMOTE_EXCEPTION for the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before the store's screen opens so its result, which arrives in the activity's
			// onActivityResult, can be matched in handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(mDebugTag, "Failed to launch the purchase flow", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
		}
	}

	/**
	 * Reads the result of the purchase flow; false when the request code is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A null listener means no flow is waiting or its result was already handled, so the same
		// request code arriving twice is claimed only once.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// Taken and cleared before any callback, so each flow reports one result and a new flow
		// started from the listener is not wiped.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// The result code gives the default and the intent's RESPONSE_CODE extra overrides it:
		// RESULT_CANCELED with no intent gives 1, RESULT_OK with an extra of 0 gives 0.
		int response = resultCode == Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED;
		if (data != null) {
			response = data.getIntExtra(RESPONSE_CODE, response);
		}
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			logDebug("Purchase canceled or failed, response " + response);
			// A store code of 0 under a non-OK result code is reported as 1, user canceled; any
			// other failing code is passed on unchanged.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
					? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "User canceled."), null);
			return true;
		}

		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase = null;
		try {
			// Fails with IABHELPER_BAD_RESPONSE when the JSON is null, malformed or lacks
			// productId or purchaseToken.
			purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		// Parsed first so the failure message can name the SKU; only a purchase signed by the
		// app's key reaches the listener with OK.
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku()), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * The listener gets the inventory even on failure; if an exception stops the loop midway, it
	 * holds the purchases added before that point.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (Exception e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory refresh");
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes by the purchase's token; the store's code, 0 on success, reaches the listener on
	 * the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Consumed " + purchase.getSku() + ", response " + response);
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inv) throws Exception {
		// A single getPurchases call of the inapp type; a non-zero store code is returned before
		// the lists are read, leaving the inventory empty.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		// The lists are parallel: the signature at index i belongs to the data at index i.
		// Unverified entries are skipped while the result stays OK.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
			} else {
				logDebug("Purchase signature verification failed, skipped: " + purchaseDataList.get(i));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True when the signature is the app key's SHA1withRSA signature of the purchase data.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		// The key is rebuilt from base64 on each call; a bad key, a null or undecodable signature,
		// or any other exception gives false instead of throwing.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the JSON string exactly as received, so it must not be
			// re-serialized before checking.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(mDebugTag, "Signature verification failed", e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
