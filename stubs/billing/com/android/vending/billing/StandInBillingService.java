// Stand-in for the app store's billing service, which is not to be had here. It answers like a
// store whose user has not paid: product details for the asked SKUs, but getBuyIntent gives
// RESPONSE_CODE 3 (billing unavailable) and no BUY_INTENT. It never answers paid.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new Store();
	}

	static class Store extends IInAppBillingService.Stub {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus != null) {
				for (String sku : skus) {
					boolean year = sku.endsWith("yy");
					details.add(json("productId", sku, "price", year ? "NT$999" : "NT$99",
						"title", (year ? "VIP 會員一年" : "VIP 會員一個月") + " (記帳)"));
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
			b.putInt("RESPONSE_CODE", 3);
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
}
