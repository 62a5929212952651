/*
 * Launches OOMainActivity under Robolectric and checks what the launch sets up, the events
 * AppsFlyer logs, the progress dialog and how voice follows the lifecycle. launch and logged also
 * serve BillingTest, PlayGamesTest and WebViewTest. launch registers a StandInStore for the
 * billing bind intent before setup, so billing connects during the launch. Events and unlocks are
 * checked through ShadowLog messages under their tags, and native voice calls through ShadowVoice.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.StandInStore;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start (the README's start command runs launchSetsUpEveryPart), AppsFlyer events, the
 * progress dialog and voice with the activity's lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<OOMainActivity> controller;

	/** Destroyed as the user leaves, so billing is unbound before the next launch. */
	@After
	public void destroy() {
		// launchSetsUpEveryPart has already destroyed its activity, so only the other tests are
		// destroyed here.
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	/** Launches as a user does, on a device whose billing service is store. */
	static ActivityController<OOMainActivity> launch(StandInStore store) {
		// The action and package match those OOAppBilling.bindService sends, so Robolectric hands
		// store to that bind.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "StandInStore"), store);
		// setup runs create, start, resume and makes the activity visible, in that order.
		return Robolectric.buildActivity(OOMainActivity.class).setup();
	}

	static ActivityController<OOMainActivity> launch() {
		// A fresh store with no products, for tests that need billing bound but buy nothing.
		return launch(new StandInStore(RuntimeEnvironment.getApplication()));
	}

	/** The messages logged under tag, oldest first. */
	static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps the items in logging order, and this loop keeps that order.
		for (LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launchSetsUpEveryPart() {
		controller = launch();
		OOMainActivity activity = controller.get();
		Application application = activity.getApplication();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Prints a summary for the README's start command; the asserts below check the same
		// values.
		System.out.println("Started " + application.getClass().getName() + " and " + activity.getClass().getName()
				+ "\n  views: " + content.getChildAt(0).getClass().getSimpleName() + " with " + content.getChildAt(1).getClass().getSimpleName() + " over it"
				+ "\n  billing can pay: " + activity.iap_canPayment() + ", volume stream: " + activity.getVolumeControlStream()
				+ "\n  app version: " + OOMainActivity.getAppVersion() + ", free disk MiB: " + OOMainActivity.getDiscFreeSize());

		assertSame(application, OOMainApplication.getInstance());
		assertSame(activity, OOMainActivity.getActivity());
		// The engine's GL view comes first in the content, and the overlay container sits over it.
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(content.getChildAt(1) instanceof LinearLayout);
		assertEquals(1, activity.iap_canPayment());
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertEquals("1.0.0", OOMainActivity.getAppVersion());
		// Free space is in MiB by integer division, for example 5368709120 bytes / 1024 / 1024 =
		// 5120. A delta of 0 makes the comparison exact.
		assertEquals(activity.getFilesDir().getFreeSpace() / 1024 / 1024, OOMainActivity.getDiscFreeSize(), 0);

		// The overlay takes focus first, so the test can see requestFocus on the activity move it
		// back to the GL view.
		content.getChildAt(1).setFocusable(true);
		assertTrue(content.getChildAt(1).requestFocus());
		activity.requestFocus();
		assertTrue(content.getChildAt(0).isFocused());

		// Finishing and then destroying unbinds billing once, which sets getCanPayment to 0, and
		// kills the process.
		OOMainActivity.callFinishActivity();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
		assertEquals(0, activity.iap_canPayment());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void appsFlyerEventsReachTheServiceWithTheirValues() {
		controller = launch();
		OOMainActivity activity = controller.get();
		activity.Appsflayer_sendTutorialClear();
		activity.Appsflayer_sendDownloadStart();
		activity.Appsflayer_sendDownloadEnd();
		// The gacha event name is built from its three arguments: gold, 5 and 10 give
		// gacha_gold_5_10.
		activity.Appsflayer_sendGacha("gold", 5, 10);
		activity.Appsflayer_sendLevel(12);
		activity.Appsflayer_sendDuel();
		activity.Appsflayer_sendRaid();
		activity.Appsflayer_sendSiege();
		activity.Appsflayer_sendPurchase("com.x.gem100", 1.5f);

		List<String> events = logged("AppsFlyer");
		// sendPurchase logs two events: af_ plus the product's last name part, here af_gem100, and
		// then purchase_user. Index 8 removes the first of the two, which is checked by its parts,
		// while the rest compare as one string.
		String purchase = events.remove(8);
		assertEquals("[af_tutorial_completion {}, download_start {}, download_end {}, gacha_gold_5_10 {}, level_12 {},"
				+ " duel {}, raid {}, siege {}, purchase_user {}]", events.toString());
		assertTrue(purchase, purchase.startsWith("af_gem100 {"));
		assertTrue(purchase, purchase.contains("af_revenue=1.5") && purchase.contains("af_currency=USD")
				&& purchase.contains("af_content_id=com.x.gem100"));
	}

	@Test
	public void progressDialogShowsAndDismisses() {
		controller = launch();
		OOMainActivity activity = controller.get();
		// Dismissing before any dialog has been shown must not throw.
		activity.dismissProgressDialog();
		activity.showProgressDialog();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.dismissProgressDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Implements(OOVoiceManager.class)
	public static class ShadowVoice {
		/**
		 * This collects the native voice calls across tests, so the voice test clears it first.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void nativePause() {
			calls.add("pause");
		}

		@Implementation
		protected void nativeResume() {
			calls.add("resume");
		}
	}

	@Test
	public void voicePausesWithTheActivityButNotWhileSigningIn() {
		ShadowVoice.calls.clear();
		GoogleApiClient.signInOnScreen(null);
		controller = launch();
		// One round of leaving and returning gives exactly one pause and one resume.
		controller.pause().stop().restart().start().resume();
		assertEquals("[pause, resume]", ShadowVoice.calls.toString());

		OOMainActivity.trySignIn();
		// While sign-in is under way, a pause leaves voice running, so the list does not change.
		controller.pause();
		assertEquals("[pause, resume]", ShadowVoice.calls.toString());
	}
}
