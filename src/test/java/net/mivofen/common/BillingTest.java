/*
 * Launches the activity with a StandInStore bound as the billing service and drives purchases
 * through the iap_ methods, as native code does. A shadow records what would reach the native
 * callbacks. Each test that buys calls launchWithStore first, which clears the records and adds
 * two products; the After method tears the activity down. buy plays the buy screen by answering
 * the recorded intent sender request through onActivityResult, with or without payment.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * In-app purchase through the activity's iap_* methods, as native code calls them, against the
 * stand-in store.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/** What reaches OOMainActivity's native iap callbacks. */
	@Implements(OOMainActivity.class)
	public static class ShadowNativeActivity extends ShadowActivity {
		/**
		 * The list is static, so it collects calls from every shadow instance. launchWithStore
		 * clears it; otherwise it would keep calls from earlier tests.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void nativeRequestProductsResult(String successJson) {
			// The products result is recorded as the raw JSON, while the two purchasing callbacks
			// get prefixes, so one list shows the order of all three.
			calls.add(successJson);
		}

		@Implementation
		protected void nativePurchasingResult(String successJson) {
			calls.add("purchased:" + successJson);
		}

		@Implementation
		protected void nativePurchasingRetryResult(int successNum) {
			calls.add("retried:" + successNum);
		}
	}

	private ActivityController<OOMainActivity> controller;
	private OOMainActivity activity;
	private StandInStore store;

	private void launchWithStore() throws Exception {
		ShadowNativeActivity.calls.clear();
		store = new StandInStore(RuntimeEnvironment.getApplication());
		store.addProduct("com.x.gem100", "100 gems", "$0.99");
		store.addProduct("com.x.gem500", "500 gems", "$3.99");
		// StartTest.launch binds store before setup, so the connection arrives during the launch
		// and iap_canPayment is already 1.
		controller = StartTest.launch(store);
		activity = controller.get();
	}

	@After
	public void destroy() {
		// Destroying the activity unbinds billing before the next test launches again.
		controller.pause().stop().destroy();
	}

	/** Buys productId on the buy screen; a user who pays gets the store's result data. */
	private Intent buy(String productId, boolean pay) throws Exception {
		activity.iap_requestPurchasing(productId, 0, 120, true);
		// 1001 is OOAppBilling.REQUEST_PURCHASE, the code the buy screen must be started with.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A user who pays gets the store's data. A cancel delivers RESULT_CANCELED with null data,
		// which handleActivityResult turns into an empty result.
		Intent data = pay ? store.pay() : null;
		shadowOf(activity).callOnActivityResult(1001, pay ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		return data;
	}

	@Test
	public void productsOfTheCatalogueReachNative() throws Exception {
		launchWithStore();
		assertEquals(1, activity.iap_canPayment());
		// The store drops the unknown id, so three ids give two products, in request order: gem100
		// first, and then gem500 at $3.99.
		activity.iap_requestProducts(new String[] {"com.x.gem100", "com.x.unknown", "com.x.gem500"});
		JSONArray products = new JSONArray(ShadowNativeActivity.calls.get(0));
		assertEquals(2, products.length());
		assertEquals("com.x.gem100", products.getJSONObject(0).getString("productId"));
		assertEquals("$3.99", products.getJSONObject(1).getString("price"));
	}

	@Test
	public void paidPurchaseReachesNativeAndFinishConsumesIt() throws Exception {
		launchWithStore();
		Intent paid = buy("com.x.gem100", true);
		String data = paid.getStringExtra("INAPP_PURCHASE_DATA");
		// There is exactly one callback, and it carries the same JSON the store returned.
		assertEquals("[purchased:" + data + "]", ShadowNativeActivity.calls.toString());
		assertEquals(data, OOMainActivity.getPurchaseJson());
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), OOMainActivity.getPurchaseSignature());
		// The item stays owned until it is finished, so it counts as an untreated transaction.
		assertTrue(activity.iap_isUntreatedTransaction());

		activity.iap_finishPurchase();
		// finishPurchase clears both values to empty strings, and the consumed item is no longer
		// owned.
		assertEquals("", OOMainActivity.getPurchaseJson());
		assertEquals("", OOMainActivity.getPurchaseSignature());
		assertFalse(activity.iap_isUntreatedTransaction());
	}

	@Test
	public void unfinishedPurchaseIsRecovered() throws Exception {
		launchWithStore();
		String data = buy("com.x.gem500", true).getStringExtra("INAPP_PURCHASE_DATA");
		// This drops the purchase in hand without consuming it, so only the store still knows of
		// it.
		OOMainActivity.clearPurchaseInfo();

		assertTrue(activity.iap_isUntreatedTransaction());
		// recoverPurchase reports 1 to native code and sets consume, so the finish that follows
		// consumes the item.
		assertTrue(activity.iap_recoverPurchase());
		assertEquals(data, OOMainActivity.getPurchaseJson());
		activity.iap_finishPurchase();
		// Nothing owned is left, so the second recovery reports 0 and returns false.
		assertFalse(activity.iap_recoverPurchase());
		assertEquals("[purchased:" + data + ", retried:1, retried:0]", ShadowNativeActivity.calls.toString());
	}

	@Test
	public void cancelledOrUnknownPurchaseGivesNativeAnEmptyResult() throws Exception {
		launchWithStore();
		buy("com.x.gem100", false);
		// The store gives no buy intent for an unknown product, so requestPurchase reports an
		// empty result without opening a screen.
		activity.iap_requestPurchasing("com.x.unknown", 0, 120, true);
		assertEquals("[purchased:, purchased:]", ShadowNativeActivity.calls.toString());
		assertEquals("", OOMainActivity.getPurchaseJson());
		assertFalse(activity.iap_isUntreatedTransaction());
	}

	@Test
	public void withoutAStoreNothingCanBePaid() {
		// With the bind action unbindable no connection arrives, so billing stays unsupported.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// controller is set so that the After method can destroy this activity as well.
		controller = Robolectric.buildActivity(OOMainActivity.class).setup();
		assertEquals(0, controller.get().iap_canPayment());
	}
}
