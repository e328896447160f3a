package net.daum.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvitec.FCMasiasoft.UnityPlayerNativeActivity;
import com.ralvitec.LogWait;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;
import net.daum.apps.android.utils.DebugLogger;
import net.daum.apps.standin.GameServiceStandIn;
import net.daum.apps.unity.DaumAppsEvents;
import net.daum.apps.unity.DaumAppsPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DaumAppsPluginTest {
	private UnityPlayerNativeActivity activity;
	private GameServiceStandIn service;
	private final DaumAppsPlugin plugin = new DaumAppsPlugin();

	@Before
	public void startApp() throws Exception {
		activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		service = new GameServiceStandIn();
		DaumApps.APPS_API_URL = service.url();
		plugin.init("app-key");
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Waits for the count-th message with this method name to Unity's plugin manager, and returns it. */
	static JSONObject unity(String method, int count) throws Exception {
		return new JSONObject(LogWait.await("Unity", "DaumAppsPluginManager." + method + " ", count).get(count - 1));
	}

	/** The open dialog's layout: its title bar, then its web view. */
	static ViewGroup dialogLayout() {
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Follows the dialog's current page the way the web view would: fetches it and hands the redirect to its client. */
	static void followRedirect() throws Exception {
		WebView webView = (WebView) dialogLayout().getChildAt(1);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		redirect(location);
	}

	static void redirect(String url) {
		WebView webView = (WebView) dialogLayout().getChildAt(1);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}

	/**
	 * Answers every request with JSON in two parts: the first line at once, the rest once the gate
	 * opens or a second has passed, with whether the gate opened. Points DaumApps.APPS_API_URL at it.
	 */
	static HttpServer slowServer(final CountDownLatch gate) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write("{\"status\":200,\n".getBytes());
			out.flush();
			boolean opened = false;
			try {
				opened = gate.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(("\"result\":{\"gateOpened\":" + opened + "}}").getBytes());
			out.close();
		});
		server.start();
		DaumApps.APPS_API_URL = "http://127.0.0.1:" + server.getAddress().getPort();
		return server;
	}

	@Test
	public void initRefusesAnEmptyKey() throws Exception {
		try {
			plugin.init("");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void loginThroughTheDialogAuthorizes() throws Exception {
		plugin.authorized();
		assertEquals(AppsErrorCode.NOT_LOGIN.code(), unity("onDidAuthorizedFail", 1).getInt("status"));

		plugin.dialog();
		assertTrue(shadowOf(((WebView) dialogLayout().getChildAt(1))).getLastLoadedUrl().endsWith("/mobile/login.daum"));
		followRedirect();
		LogWait.await("Unity", "DaumAppsPluginManager.onDidDialogComplete daumgame://success/login?authKey=", 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		plugin.authorized();
		assertTrue(unity("onDidAuthorizedComplete", 1).getJSONObject("result").getBoolean("isValid"));
	}

	@Test
	public void dialogCloseCancelAndErrorRedirectFail() throws Exception {
		// the title-bar images can't be fetched: each dialog also sends two INTERNAL_ERROR fails
		plugin.dialog();
		assertEquals(AppsErrorCode.INTERNAL_ERROR.code(), unity("onDidDialogFail", 2).getInt("status"));
		((ViewGroup) dialogLayout().getChildAt(0)).getChildAt(1).performClick(); // the close button
		JSONObject close = unity("onDidDialogFail", 3);
		assertEquals(AppsErrorCode.DIALOG_CLOSE.code(), close.getInt("status"));
		assertEquals("DIALOG_CLOSE", close.getString("errorInfo"));

		plugin.dialog(DaumAppsCode.START_FORM_URL);
		unity("onDidDialogFail", 5);
		redirect("daumgame://cancel");
		assertEquals(AppsErrorCode.DIALOG_CLOSE.code(), unity("onDidDialogFail", 6).getInt("status"));

		plugin.dialog(DaumAppsCode.START_FORM_URL, new Bundle());
		unity("onDidDialogFail", 8);
		redirect("daumgame://success/error?code=4001&errorMsg=say+%22no%22&errorInfo=DENIED");
		JSONObject error = unity("onDidDialogFail", 9);
		assertEquals(4001, error.getInt("status"));
		assertEquals("say \"no\"", error.getString("errorMsg"));
		assertEquals("DENIED", error.getString("errorInfo"));

		// a success redirect that doesn't parse fails and closes the dialog
		plugin.dialog();
		unity("onDidDialogFail", 11);
		redirect("daumgame://success/login?authKey=");
		assertEquals(AppsErrorCode.INVALID_CATEGORY.code(), unity("onDidDialogFail", 13).getInt("status"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aSlowRequestDoesNotHoldUpTheDialog() throws Exception {
		CountDownLatch dialogShown = new CountDownLatch(1);
		HttpServer slow = slowServer(dialogShown);
		SessionData.saveSessionData(activity, "app-key", "key");
		plugin.request(DaumAppsCode.GET_USER_URL);
		plugin.dialog();
		dialogShown.countDown();
		assertTrue(unity("onDidRequestComplete", 1).getJSONObject("result").getBoolean("gateOpened"));
		slow.stop(0);
	}

	@Test
	public void repliesThatArriveInPartsComeBackWhole() throws Exception {
		HttpServer slow = slowServer(new CountDownLatch(1));
		SessionData.saveSessionData(activity, "app-key", "key");
		plugin.request(DaumAppsCode.GET_USER_URL);
		assertFalse(unity("onDidRequestComplete", 1).getJSONObject("result").getBoolean("gateOpened"));
		assertEquals(200, new JSONObject(URLUtil.getUrlConnection(DaumApps.APPS_API_URL, null, "UTF-8")).getInt("status"));
		slow.stop(0);
	}

	@Test
	public void authorizedFailsForAKeyTheServiceNeverIssued() throws Exception {
		SessionData.saveSessionData(activity, "app-key", "never-issued");
		plugin.authorized();
		assertFalse(unity("onDidAuthorizedFail", 1).getJSONObject("result").getBoolean("isValid"));
		// an answer without result.isValid goes to the fail handler as it came
		new DaumAppsEvents.AuthorizedListener().onComplete("{\"status\":200}");
		assertEquals(200, unity("onDidAuthorizedFail", 2).getInt("status"));
	}

	@Test
	public void requestAndLogoutUseTheSession() throws Exception {
		plugin.request(DaumAppsCode.GET_USER_URL);
		assertEquals(AppsErrorCode.NOT_LOGIN.code(), unity("onDidRequestFail", 1).getInt("status"));

		plugin.dialog();
		followRedirect();
		plugin.request(DaumAppsCode.GET_USER_URL);
		assertEquals("user1", unity("onDidRequestComplete", 1).getJSONObject("result").getString("userid"));
		plugin.request("/mobile/nothing.daum", new Bundle());
		assertEquals(404, unity("onDidRequestFail", 2).getInt("status"));

		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		plugin.request(DaumAppsCode.GET_USER_URL);
		assertEquals(AppsErrorCode.NO_INTERNET_PERMISSION_ERROR.code(), unity("onDidRequestFail", 3).getInt("status"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);

		plugin.logout();
		assertTrue(unity("onDidLogoutComplete", 1).getBoolean("success"));
		plugin.authorized();
		assertEquals(AppsErrorCode.NOT_LOGIN.code(), unity("onDidAuthorizedFail", 1).getInt("status"));
	}

	@Test
	public void configurationChangeLaysTheDialogOutAgain() throws Exception {
		plugin.dialog();
		float density = activity.getResources().getDisplayMetrics().density;
		Display display = activity.getWindowManager().getDefaultDisplay();
		shadowOf(display).setRotation(Surface.ROTATION_90);
		DaumAppsPlugin.onConfigurationChanged();
		assertEquals((int) (440 * density), dialogLayout().getLayoutParams().width);
		shadowOf(display).setRotation(Surface.ROTATION_0);
		DaumAppsPlugin.onConfigurationChanged();
		assertEquals((int) (300 * density), dialogLayout().getLayoutParams().width);
		assertEquals("com.ralvitec.FCMasiasoft", plugin.getPackageName());
	}

	@Test
	public void multipartRequestPostsFieldsAndFiles() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		Bundle fields = new Bundle();
		fields.putString("title", "hello");
		Bundle files = new Bundle();
		files.putString("photo", photo.getPath());
		final AtomicReference<String> answer = new AtomicReference<String>();
		CallbackListener listener = new CallbackListener() {
			public void onComplete(String value) {
				answer.set(value);
				DebugLogger.log("multipart " + value);
			}

			public void onFail(DaumAppsException e) {
				DebugLogger.logError(e);
			}
		};
		new DaumApps(DaumAppsCode.MODE_DEV).multipartRequest("/mobile/upload.daum", fields, files, listener);
		LogWait.await("[SNG_APP]", "multipart ", 1);
		JSONObject result = new JSONObject(answer.get()).getJSONObject("result");
		assertEquals("[\"title\"]", result.getJSONArray("fields").toString());
		assertEquals(5, result.getJSONObject("files").getInt("photo"));

		HttpServer slow = slowServer(new CountDownLatch(1));
		new DaumApps(DaumAppsCode.MODE_DEV).multipartRequest("/mobile/upload.daum", fields, files, listener);
		LogWait.await("[SNG_APP]", "multipart ", 2);
		assertFalse(new JSONObject(answer.get()).getJSONObject("result").getBoolean("gateOpened"));
		slow.stop(0);
	}

	@Test
	public void debugLoggerLogsUnderItsTag() throws Exception {
		DebugLogger.logError("broken");
		DebugLogger.logError(new DaumAppsException(AppsErrorCode.NOT_LOGIN, "no session"));
		assertEquals("broken", ShadowLog.getLogsForTag("[SNG_APP]").get(0).msg);
		assertEquals("10001", ShadowLog.getLogsForTag("[SNG_APP] ErrorCode").get(0).msg);
		assertEquals("no session", ShadowLog.getLogsForTag("[SNG_APP] Additional").get(0).msg);
	}
}
