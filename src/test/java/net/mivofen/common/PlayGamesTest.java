/*
 * Walks one Play Games session through OOMainActivity's static entry points. Unlocks made before
 * sign-in are dropped, unlocks made after it reach the service, and they still do after an
 * activity restart. GoogleApiClient.signInOnScreen sets the account the sign-in screen yields, and
 * the messages logged under Games show which unlocks arrived.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Google Play Games sign-in and achievements through the activity's own code, against the
 * stand-in sign-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	@Test
	public void signInUnlockAndSignOutFromTheAchievementScreen() {
		GoogleApiClient.signInOnScreen(null);
		ActivityController<OOMainActivity> controller = StartTest.launch();
		OOMainActivity activity = controller.get();

		// Before sign-in, the async check opens no sign-in screen, and the unlock of first is not
		// logged.
		OOMainActivity.requestIsSignInAsync();
		OOMainActivity.achievementsUnlock("first");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		OOMainActivity.trySignIn();
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// 100 is the request code of the sign-in screen.
		assertEquals(100, signIn.requestCode);
		GoogleApiClient.signInOnScreen("Mio");
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		assertTrue(OOMainActivity.isSigneIn());
		OOMainActivity.achievementsUnlock("zero");

		// A restart keeps the sign-in, so later unlocks still arrive.
		controller.pause().stop().restart().start().resume();
		OOMainActivity.achievementsUnlock("first");
		// The levels are split at commas and empty parts are skipped, so a,b,, unlocks a and b.
		OOMainActivity.sendNowPlayerLevel("a,b,,");
		assertEquals("[unlock zero for Mio, unlock first for Mio, unlock a for Mio, unlock b for Mio]", StartTest.logged("Games").toString());

		OOMainActivity.achievementShow();
		IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Games.Achievements.ACTION_SHOW, list.intent.getAction());
		assertEquals(10004, list.requestCode);
		// Returning from the achievement screen with result code 10001 leaves the user signed out.
		shadowOf(activity).receiveResult(list.intent, 10001, null);
		assertFalse(OOMainActivity.isSigneIn());
		// Signed in again only when the client was disconnected.
		OOMainActivity.requestIsSignInAsync();
		assertTrue(OOMainActivity.isSigneIn());
		// After stop, the unlock for third is not logged, so the count stays at 4.
		controller.pause().stop();
		OOMainActivity.sendNowPlayerLevel("third");
		assertEquals(4, StartTest.logged("Games").size());
		controller.destroy();
	}
}
