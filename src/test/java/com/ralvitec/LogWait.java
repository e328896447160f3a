package com.ralvitec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Waits for work on other threads and the main looper to log what a test expects. */
public class LogWait {

	/**
	 * Idles the main looper until {@code count} messages under the tag start with the prefix (five
	 * seconds at most), asserts that count, and returns the rest of each message.
	 */
	public static List<String> await(String tag, String prefix, int count) throws InterruptedException {
		List<String> messages = new ArrayList<String>();
		for (int tries = 0; tries < 500 && messages.size() < count; tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			messages.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
			}
		}
		assertEquals(count, messages.size());
		return messages;
	}
}
