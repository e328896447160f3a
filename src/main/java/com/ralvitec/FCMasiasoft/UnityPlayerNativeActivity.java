package com.ralvitec.FCMasiasoft;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvitec.billing.FCMInAppBilling;
import com.unity3d.player.UnityPlayer;

/**
 * The app's launcher activity: it creates the Unity player, which makes this activity
 * UnityPlayer.currentActivity, and hands activity results on to the in-app billing.
 */
public class UnityPlayerNativeActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!FCMInAppBilling.sharedBilling().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
