// Stand-in for the Google Play store's billing service, which is not to be had here. It answers
// like a store whose user has not paid: product details for the asked SKUs, but getBuyIntent
// gives RESPONSE_CODE 3 (billing unavailable) and no BUY_INTENT. Only a test calls setPaid(true);
// then BUY_INTENT opens BuyActivity, which returns RESULT_OK with the purchase as Play does.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class StandInBillingService extends Service {
	private static volatile boolean paid = false;

	// For tests only: whether a purchase goes through
	public static void setPaid(boolean value) {
		paid = value;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Store(this);
	}

	static class Store extends IInAppBillingService.Stub {
		private final Context context;

		Store(Context context) {
			this.context = context;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus != null) {
				for (String sku : skus) {
					boolean year = sku.endsWith("yy");
					details.add(json("productId", sku, "type", type,
						"price", year ? "NT$999" : "NT$99",
						"price_amount_micros", year ? "999000000" : "99000000", "price_currency_code", "TWD",
						"title", (year ? "VIP 會員一年" : "VIP 會員一個月") + " (記帳)",
						"description", year ? "VIP 會員資格一年" : "VIP 會員資格一個月"));
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			if (!paid) {
				b.putInt("RESPONSE_CODE", 3);
				return b;
			}
			Intent buy = new Intent(context, BuyActivity.class)
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json("orderId", "GPA.STANDIN-" + UUID.randomUUID(),
					"packageName", packageName, "productId", sku, "purchaseTime", String.valueOf(System.currentTimeMillis()),
					"purchaseState", "0", "developerPayload", developerPayload, "purchaseToken", UUID.randomUUID().toString()))
				.putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature");
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 1001, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return b;
		}
	}

	private static String json(String... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put(kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	// The store's purchase screen: confirms at once and hands the purchase back to the caller
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_OK, new Intent().putExtras(getIntent()));
			finish();
		}
	}
}
