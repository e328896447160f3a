package net.daum.apps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	private static int errorCode(String response) {
		try {
			JSONUtil.parseJson(response);
			return AppsErrorCode.OK.code();
		} catch (DaumAppsException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void urlsAreBuiltWithEncodedParameters() {
		Bundle params = new Bundle();
		params.putString("name", "a b&c");
		assertEquals("http://h/p?name=a+b%26c", URLUtil.encodeUrl("http://h/p", params, "UTF-8"));
		assertEquals("http://h/p?x=1&name=a+b%26c", URLUtil.encodeUrl("http://h/p?x=1", params, "UTF-8"));
		assertEquals("http://h/p", URLUtil.encodeUrl("http://h/p", null, "UTF-8"));
	}

	@Test
	public void redirectUrlsParseIntoCategoryQueryAndFragment() throws Exception {
		Bundle values = URLUtil.parseUrl("daumgame://success/login?authKey=K%2B1&close=true#close=false");
		assertEquals("/login", values.getString("category"));
		assertEquals("K+1", values.getString("authKey"));
		assertEquals("false", values.getString("close"));
		try {
			URLUtil.parseUrl("daumgame://success/login?authKey");
			fail();
		} catch (DaumAppsException e) {
			assertEquals(AppsErrorCode.INTERNAL_ERROR.code(), e.getErrorCode());
		}
	}

	@Test
	public void responsesAreJudgedByTheirJsonStatus() {
		assertEquals(200, errorCode("{\"status\":200,\"result\":{}}"));
		assertEquals(403, errorCode("{\"status\":403,\"errorInfo\":\"FORBIDDEN\",\"errorMsg\":\"no\"}"));
		assertEquals(AppsErrorCode.SERVICE_UNAVAILABLE.code(), errorCode("{\"result\":{}}"));
		assertEquals(AppsErrorCode.INTERNAL_ERROR.code(), errorCode("<html>"));
	}

	@Test
	public void sessionIsSavedPerAppKeyAndExpires() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SessionData.initSessionData(context, "one");
		SessionData.saveSessionData(context, "one", "key1");
		assertEquals("key1", SessionData.getSessionData(context, "one").getAuthKey());
		SessionData.expireSessionData(context, "one");
		try {
			SessionData.getSessionData(context, "one");
			fail();
		} catch (DaumAppsException e) {
			assertEquals(AppsErrorCode.NOT_LOGIN.code(), e.getErrorCode());
		}
	}

	@Test
	public void encryptGivesTheCipherTextInDecimalBytes() throws Exception {
		assertTrue(SecureUtil.encrypt("user1").matches("D@4[-0-9]+"));
	}

	@Test
	public void stackTracesShowTheOriginalException() {
		StringWriter trace = new StringWriter();
		new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, new IOException("network down")).printStackTrace(new PrintWriter(trace));
		assertTrue(trace.toString().contains("Caused by: java.io.IOException: network down"));
	}
}
