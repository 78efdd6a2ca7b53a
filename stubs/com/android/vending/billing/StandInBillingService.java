package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the store app's in-app billing service, bound by the action
 * "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: billing is supported
 * and every item has a price, but nothing is owned, and the buy intent opens StandInBuyActivity,
 * which ends without a purchase. Only a test's own call to setPurchase makes an item owned.
 */
public class StandInBillingService extends Service {
	private static String purchaseData;
	private static String purchaseSignature;

	/** Makes one item owned, as INAPP_PURCHASE_DATA json with its signature; null data owns none. */
	public static synchronized void setPurchase(String data, String signature) {
		purchaseData = data;
		purchaseSignature = signature;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Always 0 (OK), whatever version or type is asked; the store answers 3 when billing
			// is unavailable.
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Every SKU gets the same fixed price; the store's details also carry type, title
				// and description, which are absent here.
				details.add("{\"productId\":\"" + sku + "\",\"price\":\"USD 0.99\"}");
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent buy = new Intent(StandInBillingService.this, StandInBuyActivity.class);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (StandInBillingService.class) {
				if (purchaseData != null) {
					data.add(purchaseData);
					signatures.add(purchaseSignature);
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			// No INAPP_PURCHASE_ITEM_LIST and no continuation token are returned, unlike the
			// store's answer.
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		/** 0 when the owned item had this token, else 8 (item not owned). */
		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (StandInBillingService.class) {
				try {
					if (purchaseData != null && new JSONObject(purchaseData).optString("purchaseToken").equals(purchaseToken)) {
						setPurchase(null, null);
						return 0;
					}
				} catch (JSONException e) {
				}
			}
			return 8;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
