package net.daum.apps.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.ralvitec.FCMasiasoft.GCM.GCMNotification;
import com.ralvitec.FCMasiasoft.UnityPlayerNativeActivity;
import com.ralvitec.LogWait;
import com.ralvitec.billing.FCMInAppBilling;
import com.ralvitec.billing.FCMInAppBillingTest;

import java.time.Duration;
import java.util.List;

import net.daum.apps.standin.GameServiceStandIn;
import net.daum.apps.unity.DaumAppsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the Unity host's part, and the phone's: starts the launcher activity, grants INTERNET,
 * binds the store's billing stand-in, starts the game-service stand-in, then calls the library
 * as Unity's scripts would and prints what it sends to Unity and the notifications it posts.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private int printed = 0;

	private void print(String step) {
		System.out.println("== " + step);
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; printed < messages.size(); printed++) {
			System.out.println("Unity: " + messages.get(printed).msg);
		}
	}

	@Test
	public void playUnitysPart() throws Exception {
		Activity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		StandInBillingService store = new StandInBillingService(activity);
		FCMInAppBillingTest.bindStore(activity, store);
		GameServiceStandIn service = new GameServiceStandIn();
		DaumApps.APPS_API_URL = service.url();

		String onDid = "DaumAppsPluginManager.onDid";
		DaumAppsPlugin plugin = new DaumAppsPlugin();
		plugin.init("example-app-key");
		plugin.authorized();
		LogWait.await("Unity", onDid + "AuthorizedFail", 1);
		print("init, authorized before login");
		plugin.dialog();
		DaumAppsPluginTest.followRedirect();
		LogWait.await("Unity", onDid + "DialogComplete", 1);
		print("dialog: login");
		plugin.authorized();
		LogWait.await("Unity", onDid + "AuthorizedComplete", 1);
		print("authorized");
		plugin.request(DaumAppsCode.GET_USER_URL);
		LogWait.await("Unity", onDid + "RequestComplete", 1);
		print("request " + DaumAppsCode.GET_USER_URL);
		plugin.logout();
		LogWait.await("Unity", onDid + "LogoutComplete", 1);
		print("logout");
		service.stop();

		for (int type = 0; type <= 3; type++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			GCMNotification.sharedGCM().ShowNotification(activity, UnityPlayerNativeActivity.class,
					"Push style " + type, "A message in style " + type, type);
		}
		GCMNotification.sharedGCM().SetLocalNotification(60, "Your energy is full", "Come back and play!");
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		GCMNotification.sharedGCM().SetLocalNotification(60, "Later", "Cancelled before it fires");
		GCMNotification.sharedGCM().CancelLocalNotification();
		System.out.println("== notifications (alarms still scheduled: " + shadowOf(alarms).getScheduledAlarms().size() + ")");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
					+ n.extras.getString(Notification.EXTRA_TEXT));
		}

		String publicKey = Base64.encodeToString(FCMInAppBillingTest.newKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		FCMInAppBilling.sharedBilling().Init(activity, publicKey);
		LogWait.await("GKInAppBilling", "inapp List - ", 1);
		FCMInAppBilling.sharedBilling().InAppBuyItem("gem_pack", "GameObject");
		// the store's purchase screen is not rebuilt: there the user cancels
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, null);
		LogWait.await("Unity", "GKUnityPluginController.PurchaseFinished", 1);
		FCMInAppBilling.Destroy();
		print("billing: Init, InAppBuyItem (canceled), Destroy");
	}
}
