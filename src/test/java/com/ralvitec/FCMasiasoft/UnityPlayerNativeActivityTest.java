/*
 * Checks that starting the launcher activity leaves that very instance in
 * UnityPlayer.currentActivity.
 */
package com.ralvitec.FCMasiasoft;

import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

	@Test
	public void launcherBecomesUnitysCurrentActivity() {
		UnityPlayerNativeActivity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		// assertSame compares identity, so an equal but different activity would fail.
		assertSame(activity, UnityPlayer.currentActivity);
	}
}
