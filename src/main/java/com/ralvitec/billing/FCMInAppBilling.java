/*
 * Connects Google Play in-app billing, through an IabHelper, to a Unity scene. Results go to Unity
 * as JSON strings through UnityPlayer.UnitySendMessage, sent to the "PurchaseFinished" method of
 * "GKUnityPluginController". Init must run first: it builds the shared helper, and once setup
 * succeeds it queries the inventory and consumes each owned "inapp" item. InAppBuyItem launches
 * the purchase flow on the UI thread, and the returned purchase is checked against the fixed
 * payload before it is consumed. The helper sits in a static field that Destroy disposes and
 * clears, and the host activity must forward onActivityResult so the helper can finish a purchase.
 */
package com.ralvitec.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvitec.FCMasiasoft.util.IabHelper;
import com.ralvitec.FCMasiasoft.util.IabResult;
import com.ralvitec.FCMasiasoft.util.Inventory;
import com.ralvitec.FCMasiasoft.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMInAppBilling {

	static final String TAG = "GKInAppBilling";
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult still claims results with this
	 * code when no helper exists.
	 */
	static final int RC_REQUEST = 10101101;
	static String SKU_ID = "IAB_item_ID";
	static String mTargetName = "Unity Game Object Name";
    /**
     * Developer payload attached to every purchase launch; verifyDeveloperPayload requires a
     * returned purchase to carry exactly this string.
     */
    static String mPayload = "대박기원퍼즐버블";
	private static FCMInAppBilling sSharedBilling = null;
	/**
	 * Static, so it is shared by every instance and read by all listeners; null before Init and
	 * after Destroy.
	 */
	private static IabHelper sHelper = null;

	static IabHelper.OnConsumeMultiFinishedListener mInitialConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		}
	};		
	
	/**
	 * A failed query goes to SendConsumeResult with a null purchase, which only logs, so Unity
	 * gets no message. On success each owned in-app SKU is consumed separately and each consume
	 * reports on its own, so two owned SKUs give two PurchaseFinished messages.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				// handle error here
                Log.d(TAG, "Failed to query inventory: " + result);
		        SendConsumeResult(null, result);
		        
			}
			else {
				List<String> inappList = inventory.getAllOwnedSkus("inapp");
				Log.d(TAG, "inapp List - " + inappList.size());
				for (String inappSku : inappList)
				{
					Purchase purchase = inventory.getPurchase(inappSku);
					Log.d(TAG, "Consumeing ... " + inappSku);				
					sHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		}
	};

	/**
	 * A purchase with a wrong payload is reported with signing-status "-2000" and is not consumed.
	 * A matching one is consumed, and Unity hears about it only when consumption finishes. With no
	 * purchase, the billing response code is sent as a string.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	if (purchase != null) {
    		    if (!verifyDeveloperPayload(purchase)) {
    		        Log.d(TAG, "Error purchasing. Authenticity verification failed.");
    		        JSONObject jsonObj = new JSONObject();
    		        try {
						jsonObj.put("signing-status", "-2000");	// Fake Signing status
					} catch (JSONException e) {
						e.printStackTrace();
					}
    		        UnityPlayer.UnitySendMessage("GKUnityPluginController", "PurchaseFinished", jsonObj.toString());					
    		        
    		        return;
    		    }
    		    sHelper.consumeAsync(purchase, mConsumeFinishedListener);                	        		
        	}
        	else {
        		JSONObject jsonObj = new JSONObject();
        		try {
        			jsonObj.put("signing-status", String.valueOf(result.getResponse()));
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        		UnityPlayer.UnitySendMessage("GKUnityPluginController", "PurchaseFinished", jsonObj.toString());
        		Log.d(TAG, "OnIabPurchaseFinishedListener : purchase null");        		
        	}
        }
    };	
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			SendConsumeResult(purchase, result);
		}
    };	

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static FCMInAppBilling sharedBilling()
	{
		if (sSharedBilling != null)
			return sSharedBilling;
		else {
			sSharedBilling = new FCMInAppBilling();
			return sSharedBilling;
		}
	}
	
    public IabHelper getHelper() 
	{ return sHelper; }
    
    public void setHelper(IabHelper helper)
    {
    	sHelper = helper;
    }
    
    /**
     * The activity argument is not used; the helper is bound to UnityPlayer.currentActivity. A
     * failed setup is not reported, and sHelper stays set.
     */
    public void Init(Activity activity, String base64EncodedPublicKey)
	{
    	Log.d(TAG, "Creating IAB helper.");
        sHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
        sHelper.enableDebugLogging(true, "IAB");
        Log.d(TAG, "Starting setup.");
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                	sHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });		
	}
    
    public void InAppBuyItem(final String productId, String target)
    {
    	// The flow is posted to the UI thread because it starts a purchase activity; sHelper must
    	// be non-null when the runnable runs.
    	FCMInAppBilling.runOnUiThread(new Runnable() {
    		public void run()
    		{
        		sHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId,
        				RC_REQUEST, mPurchaseFinishedListener, mPayload);       			
    		}
    	});

    }
    
	/**
	 * signing-status is the numeric response code here, unlike the string codes sent by the
	 * purchase listener. The raw purchase JSON and signature are sent alongside it. With a null
	 * purchase nothing reaches Unity.
	 */
	protected void SendConsumeResult(Purchase purchase, IabResult result) {
    	JSONObject jsonObj = new JSONObject();
    	if (purchase == null)
    		Log.d(TAG, "purchase null");
        
    	else {
    		try {
    			jsonObj.put("signing-status", result.getResponse());
    			jsonObj.put("purchase-info", purchase.getOriginalJson());
    			jsonObj.put("signature", purchase.getSignature());
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		UnityPlayer.UnitySendMessage("GKUnityPluginController", "PurchaseFinished", jsonObj.toString());
    	}
    }    
    
    /**
     * Exact, case-sensitive comparison against mPayload.
     */
    static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals( mPayload);
    }
	
    /**
     * With no helper it only clears the field; getHelper then returns null until Init runs again.
     */
    static public void Destroy()
	{
    	Log.d(TAG, "Destroying helper.");
        if (sharedBilling().getHelper() != null)
        	sharedBilling().getHelper().dispose();
        sharedBilling().setHelper(null);		
	}
    
    /**
     * Returns true when the helper took the result. With no helper, a result carrying RC_REQUEST
     * is still claimed, and any other code returns false so the host handles it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Pass on the activity result to the helper for handling
        if (getHelper() == null) {
            if (requestCode == RC_REQUEST) 
                return true;
            return false;
        }
        else if (!getHelper().handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }
        else {
            return true;
        }
    }   
    
    private static void runOnUiThread(Runnable runnable) {
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}    
    
	/**
	 * Lists installed packages with flags 0 and checks each package name for any substring from a
	 * fixed list of tool package names.
	 */
	public static boolean checkBadTool()
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		int nSize = appList.size();
    	String packageName = null;
		
		// the scan stops at the first match, but the result is always false
		for(int ix=0; ix<nSize; ix++)
		{        		
			packageName = appList.get(ix).packageName;
			if((packageName.indexOf("cc.cz.madkite.freedom")!=-1) ||
					(packageName.indexOf("cc.cz.madkite.freedom-2")!=-1) ||
					(packageName.indexOf("cc.madkite.freedom")!=-1) ||
					(packageName.indexOf("co.kr.fuckingdetect")!=-1) ||
					(packageName.indexOf("com.aqua.gameguardian")!=-1)||
					(packageName.indexOf("com.android.xxx5.5.1")!=-1))
					
			{
				break;
			}
		}
		return false;
	}	
	
    /**
     * Root is inferred only from an "su" file found by findBinary.
     */
    public static boolean isRooted() {
        return (findBinary("su"));
    }
    
    // checks the usual binary directories for a file with the given name
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        if (!found) {
            String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
                    "/data/local/xbin/", "/data/local/bin/",
                    "/system/sd/xbin/", "/system/bin/failsafe/",
                    "/data/local/" };
            for (String where : places) {
                // Only existence is tested, not whether the file is executable; the first
                // directory that holds it ends the search.
                if (new File(where + binaryName).exists()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }	
}
