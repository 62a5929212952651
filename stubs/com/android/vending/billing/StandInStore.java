/*
 * Keeps a catalogue and owned purchases in memory: getBuyIntent records the pending item, pay()
 * turns it into an owned purchase, and consumePurchase removes it by token.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service: a product catalogue, buy screens, owned purchases
 * and their consumption, all in memory. It answers unpaid: a buy screen ends cancelled unless
 * pay() is called, as a user who pays would. The signature is a digest of the purchase data, not
 * Google's.
 */
public class StandInStore extends IInAppBillingService.Stub {
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by purchase token. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private JSONObject buying = null;
	private int orders = 0;

	public StandInStore(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String title, String price) throws JSONException {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("title", title).put("price", price));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Subscriptions always get 3 here, while Google Play can report them as supported.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku).toString());
			}
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(4);
		}
		try {
			buying = new JSONObject().put("packageName", packageName).put("productId", sku).put("developerPayload", developerPayload);
		} catch (JSONException e) {
			return response(6);
		}
		Bundle result = response(0);
		Intent screen = new Intent(ACTION_BUY).putExtra("sku", sku);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	/** What a user who pays on the open buy screen does: gives the screen's result data. */
	public Intent pay() throws JSONException {
		orders++;
		String token = buying.getString("packageName") + "." + buying.getString("productId") + "." + orders;
		JSONObject purchase = new JSONObject(buying.toString()).put("orderId", "GPA.STANDIN-" + orders)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token);
		owned.put(token, purchase);
		String data = purchase.toString();
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> datas = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			if (packageName.equals(purchase.optString("packageName"))) {
				datas.add(purchase.toString());
				signatures.add(sign(purchase.toString()));
			}
		}
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}

	private static String sign(String data) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes()), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
