/*
 * Drives GCMNotification with its receiver and popup inside a Robolectric app and checks what
 * reaches the shadowed notification, alarm and toast services. Each test starts the launcher
 * activity afresh, and show posts one push and checks the fields every style shares before a test
 * looks at the style itself. The banner test serves an image from a local HTTP server so
 * downloadBitmap runs against a real connection.
 */
package com.ralvitec.FCMasiasoft.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitec.FCMasiasoft.R;
import com.ralvitec.FCMasiasoft.UnityPlayerNativeActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * LegacyToastShadow gives text toasts a view, which the local notification test reads the toast
 * text from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyToastShadow.class)
public class NotificationsTest {
	private UnityPlayerNativeActivity activity;
	private NotificationManager notifications;
	private AlarmManager alarms;

	@Before
	public void startApp() {
		activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	private Notification show(int type) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1)); // each push takes its own id from the clock
		GCMNotification.sharedGCM().ShowNotification(activity, UnityPlayerNativeActivity.class, "Title" + type, "Message" + type, type);
		Notification n = null;
		// Scans every posted notification and keeps the last one whose title matches; if none
		// does, n stays null and the next line fails.
		for (Notification posted : shadowOf(notifications).getAllNotifications()) {
			if (("Title" + type).equals(posted.extras.getString(Notification.EXTRA_TITLE))) n = posted;
		}
		assertEquals("Message" + type, n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, n.icon);
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		return n;
	}

	@Test
	public void pushStylesFollowTheType() {
		assertNull(show(0).extras.getString(Notification.EXTRA_TEMPLATE));
		assertNull(show(9).extras.getString(Notification.EXTRA_TEMPLATE)); // unknown type: default

		// Type 1 carries a custom RemoteViews content view; applying it into a parent inflates the
		// layout so its text views can be read.
		View custom = show(1).contentView.apply(activity, new FrameLayout(activity));
		assertEquals("Title1", ((TextView) custom.findViewById(R.id.app_push_title)).getText().toString());
		assertEquals("Message1", ((TextView) custom.findViewById(R.id.app_push_message)).getText().toString());

		Notification bigText = show(2);
		// Type 2 is expected to use big text, with the message as the expanded text and T3 as the
		// summary.
		assertEquals("T3", bigText.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals("Message2", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// the banner's host is a placeholder, so the big picture is posted without one
		assertTrue(show(3).extras.getString(Notification.EXTRA_TEMPLATE).endsWith("BigPictureStyle"));
		// Five shows with distinct titles must leave five notifications, none replacing another.
		assertEquals(5, shadowOf(notifications).size());
	}

	@Test
	public void bannerDownloadGivesBitmapOrNull() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/banner.png", exchange -> {
			InputStream png = activity.getResources().openRawResource(R.drawable.app_icon);
			byte[] body = png.readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertNotNull(GCMImageDownloader.downloadBitmap(base + "/banner.png"));
			// No context is registered for this path, so the server answers 404 and downloadBitmap
			// must give null.
			assertNull(GCMImageDownloader.downloadBitmap(base + "/missing.png"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void localNotificationFiresReplacesAndCancels() {
		// Setting a second local notification must replace the first, leaving one alarm, due on
		// the elapsed-realtime clock 30 seconds from now: 30 becomes 30000 ms.
		GCMNotification.sharedGCM().SetLocalNotification(60, "First", "first text");
		GCMNotification.sharedGCM().SetLocalNotification(30, "Local", "local text");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());

		// Fires the alarm and idles the main looper so the work it posts runs before the
		// notification is checked.
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Local", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("local text", n.extras.getString(Notification.EXTRA_TEXT));
		// Local notifications are expected to use app_icon2 and the whistle sound from the app's
		// raw resources.
		assertEquals(R.drawable.app_icon2, n.icon);
		assertEquals("android.resource://com.ralvitec.FCMasiasoft/raw/effect_whistle_twice", n.sound.toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), opens.getComponent().getClassName());
		// The toast's view, built by LegacyToastShadow, must show the notification text in
		// tVToast.
		TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.tVToast);
		assertEquals("local text", toastText.getText().toString());

		GCMNotification.sharedGCM().SetLocalNotification(10, "Again", "again");
		// Cancel right after a new set must leave no alarm pending.
		GCMNotification.sharedGCM().CancelLocalNotification();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void deleteClearsEveryNotification() {
		show(0);
		show(2);
		// Two pushes of different styles are posted, and one delete must remove both.
		new LocalNotificationReceiver().delete();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void imageToastPutsTheIconLeftOfTheText() {
		// The toast view is expected to be a horizontal LinearLayout with the image at index 0 and
		// the text at index 1.
		Toast toast = LocalNotificationReceiver.makeImageToast(activity, R.drawable.app_icon, "Hello", Toast.LENGTH_SHORT);
		LinearLayout layout = (LinearLayout) toast.getView();
		assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());
		assertTrue(layout.getChildAt(0) instanceof ImageView);
		assertEquals("Hello", ((TextView) layout.getChildAt(1)).getText().toString());
	}

	@Test
	public void popupShowsItsMessage() {
		// The message travels in the notiMsg extra and must appear in the popup's message view
		// after setup.
		Intent intent = new Intent(activity, LocalNotificationPopup.class).putExtra("notiMsg", "Come back!");
		LocalNotificationPopup popup = Robolectric.buildActivity(LocalNotificationPopup.class, intent).setup().get();
		assertEquals("Come back!", ((TextView) popup.findViewById(R.id.message)).getText().toString());
	}
}
