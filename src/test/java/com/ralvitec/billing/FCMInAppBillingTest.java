/*
 * Runs FCMInAppBilling against StandInBillingService, bound to the store's billing action, and
 * reads the plugin's results from the Unity log. Each test signs with a fresh RSA key pair whose
 * public half goes to Init, so a purchase signed by any other key must fail. Results are awaited
 * in the log because setup, queries and consumes finish on other threads and the main looper.
 * Destroy runs after each test so the shared billing instance carries no state into the next.
 */
package com.ralvitec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.ralvitec.LogWait;
import com.ralvitec.FCMasiasoft.UnityPlayerNativeActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FCMInAppBillingTest {
	private UnityPlayerNativeActivity activity;
	private StandInBillingService store;
	private KeyPair appKey;
	private String publicKey;

	@Before
	public void startApp() throws Exception {
		activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		store = new StandInBillingService(activity);
		appKey = newKeyPair();
		publicKey = Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@After
	public void destroy() {
		FCMInAppBilling.Destroy();
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Binds the store stand-in for the store's billing action, as the phone's store is bound. */
	public static void bindStore(Activity activity, StandInBillingService store) {
		// Robolectric routes a bindService call with this exact action and package to the given
		// object; without it binding fails, as the no-store test relies on.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	private static List<JSONObject> purchaseMessages(int count) throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		// Each matching Unity log line carries a JSON object after the prefix, parsed here one per
		// purchase.
		for (String message : LogWait.await("Unity", "GKUnityPluginController.PurchaseFinished ", count)) {
			messages.add(new JSONObject(message));
		}
		return messages;
	}

	@Test
	public void initConsumesEachOwnedItemWithAGoodSignature() throws Exception {
		bindStore(activity, store);
		store.pay("gem", "payload", appKey.getPrivate());
		store.pay("coin", "payload", appKey.getPrivate());
		// The third purchase is signed with an unrelated key, so only gem and coin should be
		// reported, each with status 0.
		store.pay("forged", "payload", newKeyPair().getPrivate());
		FCMInAppBilling.sharedBilling().Init(activity, publicKey);
		List<JSONObject> messages = purchaseMessages(2);
		for (JSONObject message : messages) {
			assertEquals(0, message.getInt("signing-status"));
			assertFalse(new JSONObject(message.getString("purchase-info")).getString("productId").equals("forged"));
			assertTrue(message.getString("signature").length() > 0);
		}
		// One owned item must remain out of three, as the two verified ones are consumed and the
		// forged one is left.
		assertEquals(1, store.getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void withoutAStoreSetupFailsAndNothingIsQueried() throws Exception {
		// No binding is set up, so setup must log response 3 under IAB.
		FCMInAppBilling.sharedBilling().Init(activity, publicKey);
		LogWait.await("IAB", "Setup finished with response 3", 1);
		// The pause and extra idle give a query started late the chance to log, so the zero-count
		// check below means none ran.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		LogWait.await("GKInAppBilling", "inapp List", 0);
	}

	private ShadowActivity.IntentSenderRequest buy() throws Exception {
		bindStore(activity, store);
		FCMInAppBilling.sharedBilling().Init(activity, publicKey);
		LogWait.await("GKInAppBilling", "inapp List - 0", 1);
		FCMInAppBilling.sharedBilling().InAppBuyItem("gem", "GameObject");
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	@Test
	public void canceledPurchaseSendsTheResponseCode() throws Exception {
		assertEquals(FCMInAppBilling.RC_REQUEST, buy().requestCode);
		// RESULT_CANCELED with no intent: handleActivityResult defaults the response to 1 and
		// reports it as the signing status.
		shadowOf(activity).callOnActivityResult(FCMInAppBilling.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("1", purchaseMessages(1).get(0).getString("signing-status"));
	}

	@Test
	public void paidPurchaseWithOurPayloadIsConsumed() throws Exception {
		buy();
		Intent paid = store.pay("gem", FCMInAppBilling.mPayload, appKey.getPrivate());
		shadowOf(activity).callOnActivityResult(FCMInAppBilling.RC_REQUEST, Activity.RESULT_OK, paid);
		JSONObject message = purchaseMessages(1).get(0);
		assertEquals(0, message.getInt("signing-status"));
		assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), message.getString("purchase-info"));
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), message.getString("signature"));
		// The plugin is expected to consume the purchase, so consuming its token again must get 8
		// from the store rather than 0.
		assertEquals(8, store.consumePurchase(3, activity.getPackageName(),
				new JSONObject(message.getString("purchase-info")).getString("purchaseToken")));
	}

	@Test
	public void purchaseWithAnotherPayloadOrABadSignatureIsRefused() throws Exception {
		buy();
		shadowOf(activity).callOnActivityResult(FCMInAppBilling.RC_REQUEST, Activity.RESULT_OK,
				store.pay("gem", "someone else's", appKey.getPrivate()));
		// A good signature with a foreign payload must be refused with -2000.
		assertEquals("-2000", purchaseMessages(1).get(0).getString("signing-status"));

		FCMInAppBilling.sharedBilling().InAppBuyItem("gem", "GameObject");
		shadowOf(activity).callOnActivityResult(FCMInAppBilling.RC_REQUEST, Activity.RESULT_OK,
				store.pay("gem", FCMInAppBilling.mPayload, newKeyPair().getPrivate()));
		// Our payload with a signature from another key must fail as -1003, IabHelper's
		// verification failure; the log still holds the first message, so two are awaited.
		assertEquals("-1003", purchaseMessages(2).get(1).getString("signing-status"));
	}

	@Test
	public void destroyUnbindsAndResultsWithoutHelperAnswerByRequestCode() throws Exception {
		buy();
		FCMInAppBilling.Destroy();
		// After Destroy the helper is gone and the one binding made by buy is unbound.
		assertNull(FCMInAppBilling.sharedBilling().getHelper());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		// Without a helper the plugin still claims its own request code and refuses others.
		assertTrue(FCMInAppBilling.sharedBilling().onActivityResult(FCMInAppBilling.RC_REQUEST, 0, null));
		assertFalse(FCMInAppBilling.sharedBilling().onActivityResult(1, 0, null));
	}

	@Test
	public void badToolScanAnswersFalseAndRootLooksInTheListedFolders() {
		PackageInfo tool = new PackageInfo();
		tool.packageName = "com.aqua.gameguardian";
		shadowOf(activity.getPackageManager()).installPackage(tool);
		// With that package installed, checkBadTool is still expected to answer false.
		assertFalse(FCMInAppBilling.checkBadTool());
		assertTrue(FCMInAppBilling.findBinary("ldconfig")); // /sbin/ldconfig on the build machine
		assertFalse(FCMInAppBilling.findBinary("no-such-binary"));
		assertFalse(FCMInAppBilling.isRooted());
	}
}
