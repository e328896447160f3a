/*
 * Stand-in for Unity's engine player (com.unity3d.player.UnityPlayer), which the Unity host
 * provides at run time and is not rebuilt here. It keeps only what this library uses: the
 * current activity, the constructor the launcher activity calls, and UnitySendMessage, which
 * logs each message for Unity under the tag "Unity" instead of delivering it to a game object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
