/*
 * Binds to the Play billing service, records whether it supports in-app items, and turns catalogue
 * queries, buy screens and owned-purchase lists into calls on OOMainActivity's native callbacks. A
 * purchase goes from requestPurchase, which opens the buy screen with REQUEST_PURCHASE, to
 * handleActivityResult, which stores the data and signature and reports them, and then to
 * finishPurchase, which consumes the item when consume is set and clears what was stored. consume
 * is shared state: requestPurchase or recoverPurchase sets it, and finishPurchase reads it, so
 * finishPurchase acts on whichever of the two ran last. bindService must have connected before any
 * query, because service stays null until the connection callback runs.
 */
package net.mivofen.common.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that talks to Google Play's in-app billing service (API 3) for OOMainActivity and hands
 * the results to native code. The purchase in hand is kept in OOMainActivity's purchase data and
 * signature, which native code reads; no signature is verified here.
 */
public class OOAppBilling {
	static final String TAG = OOAppBilling.class.getSimpleName();
	/**
	 * Every service call below passes this version together with the in-app item type.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE = "inapp";
	/** The request code that OOMainActivity.onActivityResult hands back to billing. */
	public static final int REQUEST_PURCHASE = 1001;

	/**
	 * There is one instance, so the connection, the service and the consume flag are shared
	 * between the activity's lifecycle calls and native requests.
	 */
	private static final OOAppBilling sharedInstance = new OOAppBilling();
	public static OOAppBilling getInstance()
	{
		return sharedInstance;
	}

	/**
	 * This is null until onServiceConnected runs and again after a disconnect or unbind, so the
	 * query methods need a bound service.
	 */
	IInAppBillingService service = null;
	/**
	 * getCanPayment reads this, and it is true only after the connected service answered
	 * isBillingSupported with 0.
	 */
	boolean billingSupported = false;
	/** Whether finishPurchase consumes the purchase in hand. */
	boolean consume = false;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
			// It is reset before the check, so a null binder or a throwing check leaves billing
			// off.
			billingSupported = false;
			if (service != null) {
				try {
					// 0 is the API's OK code; any other code leaves billingSupported false.
					billingSupported = service.isBillingSupported(API_VERSION, packageName(), ITEM_TYPE) == 0;
				} catch (RemoteException e) {
					LogUtil.e(TAG, LogUtil.getMethodName(), e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binder is gone, so both fields return to their unbound values until the system
			// connects again.
			service = null;
			billingSupported = false;
		}
	};

	private static String packageName() {
		return OOMainActivity.getActivity().getPackageName();
	}

	public void bindService() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which bindService requires.
		intent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
		// connection, not in this call.
		OOMainActivity.getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void unbindService() {
		// The service is unbound only if a connection arrived; when it never connected,
		// unbindService is not called.
		if (service != null) {
			OOMainActivity.getActivity().unbindService(connection);
			service = null;
			billingSupported = false;
		}
	}

	/**
	 * Native code reads 1 when the store supports in-app items and 0 otherwise, including before
	 * the service connects.
	 */
	public int getCanPayment() {
		return billingSupported ? 1 : 0;
	}

	/**
	 * The ids are copied into the ITEM_ID_LIST that the API expects. The store returns only ids it
	 * knows, so in BillingTest three ids give two products.
	 */
	public void querySkuDetails(List ids) throws JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(ids));
		try {
			Bundle details = service.getSkuDetails(API_VERSION, packageName(), ITEM_TYPE, query);
			JSONArray products = new JSONArray();
			// Each entry is parsed and put into one JSON array, so native code gets a single
			// string. A malformed entry throws JSONException to the caller, and then no result is
			// sent.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				products.put(new JSONObject(json));
			}
			OOMainActivity.getActivity().nativeRequestProductsResult(products.toString());
		} catch (RemoteException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
	}

	/**
	 * The flag is stored now because finishPurchase, called later for this purchase, reads it.
	 */
	public void requestPurchase(String productId, int discount, String price, boolean consume) {
		this.consume = consume;
		OOMainActivity activity = OOMainActivity.getActivity();
		try {
			// The last argument is the developer payload, which is left empty.
			Bundle buy = service.getBuyIntent(API_VERSION, packageName(), productId, ITEM_TYPE, "");
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The buy screen opens only for response code 0 with an intent. Its result returns
			// through the activity's onActivityResult under REQUEST_PURCHASE.
			if (buy.getInt("RESPONSE_CODE") == 0 && buyIntent != null) {
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
		// Any failure to start the buy screen still gives native code a purchasing result, here an
		// empty string.
		activity.nativePurchasingResult("");
	}

	/**
	 * The buy screen's result arrives here. A missing RESPONSE_CODE extra defaults to 0 and counts
	 * as success. A cancel, a non-zero code or missing data gives native code an empty string.
	 * Otherwise the JSON and signature are stored before native code is called, so native code can
	 * read them inside its callback.
	 */
	public void handleActivityResult(int resultCode, Intent data) {
		String purchaseData = "";
		if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0
				&& data.getStringExtra("INAPP_PURCHASE_DATA") != null) {
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			OOMainActivity.setPurchaseJson(purchaseData);
			OOMainActivity.setPurchaseSignature(data.getStringExtra("INAPP_DATA_SIGNATURE"));
		}
		OOMainActivity.getActivity().nativePurchasingResult(purchaseData);
	}

	/**
	 * The item is consumed with the purchaseToken field of the stored JSON, so
	 * handleActivityResult or recoverPurchase must have stored it. A failure is only logged, and
	 * the stored data is cleared in every case, so an item that was not consumed stays owned and
	 * isUntreatedTransaction still reports it.
	 */
	public void finishPurchase() {
		if (consume) {
			try {
				String token = new JSONObject(OOMainActivity.getPurchaseJson()).getString("purchaseToken");
				service.consumePurchase(API_VERSION, packageName(), token);
			} catch (JSONException | RemoteException e) {
				LogUtil.e(TAG, LogUtil.getMethodName(), e);
			}
		}
		OOMainActivity.clearPurchaseInfo();
	}

	private Bundle ownedPurchases() throws RemoteException {
		// A null continuation token asks for the first page of owned items.
		return service.getPurchases(API_VERSION, packageName(), ITEM_TYPE, null);
	}

	/**
	 * This is true while any in-app item is owned, that is, bought but not consumed; a remote
	 * failure reports false.
	 */
	public boolean isUntreatedTransaction() {
		try {
			return !ownedPurchases().getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
		} catch (RemoteException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
			return false;
		}
	}

	/**
	 * Takes up the first purchase left unfinished as the one in hand. It was bought to be finished,
	 * so finishPurchase consumes it.
	 */
	public boolean recoverPurchase() {
		// The list starts empty, so a remote failure reports 0 to native code and returns false.
		List<String> datas = new ArrayList<String>();
		try {
			Bundle owned = ownedPurchases();
			datas = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (!datas.isEmpty()) {
				consume = true;
				// Only the first owned purchase is taken up. The data and signature lists are read
				// at the same index so that they pair up.
				OOMainActivity.setPurchaseJson(datas.get(0));
				OOMainActivity.setPurchaseSignature(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
			}
		} catch (RemoteException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
		// Native code hears the count of owned purchases, which can be more than one, though each
		// call takes up only one of them.
		OOMainActivity.getActivity().nativePurchasingRetryResult(datas.size());
		return !datas.isEmpty();
	}
}
