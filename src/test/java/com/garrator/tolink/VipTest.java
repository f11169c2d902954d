/*
 * Tests VIP purchase against a billing binder bound before each test. The binder forwards product
 * details to StandInBillingService, and forwards buy requests too, unless paid is set, in which
 * case it answers with its own buy intent. Either way it records each requested product in asked.
 * openVip reaches VIP_description from the profile and keeps the profile's controller so the paid
 * test can bring it back. A purchase ends by handing a result to the VIP screen's
 * onActivityResult, after which the app calls the server and the stored grade is checked.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** VIP (Config_user's VIP 購買): the store's products, buying the year or the month, the grade after. */
public class VipTest extends AppTestBase {
	/** Products the app asked the store to sell, in order, recorded after the store answered. */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Kept from openVip so the paid test can restart the profile after the VIP screen finishes.
	 */
	private ActivityController<Config_user> user;
	/** Whether the test's own store (bound below) sells, in place of the stand-in's unpaid answer. */
	private volatile boolean paid;

	/**
	 * Robolectric hands this binder to bindService calls made with the store's billing intent;
	 * asked is synchronized and paid volatile because the wrapper's methods and the test's polling
	 * need not run on one thread.
	 */
	@Before
	public void bindStore() {
		IInAppBillingService store = IInAppBillingService.Stub.asInterface(
				Robolectric.buildService(StandInBillingService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(app, StandInBillingService.class), new IInAppBillingService.Stub() {
					public Bundle getSkuDetails(int v, String p, String type, Bundle skus) throws RemoteException {
						return store.getSkuDetails(v, p, type, skus);
					}

					public Bundle getBuyIntent(int v, String p, String sku, String type, String payload) throws RemoteException {
						Bundle answer = paid ? buyIntent(sku) : store.getBuyIntent(v, p, sku, type, payload);
						asked.add(sku);
						return answer;
					}
				});
	}

	/** The paid answer: BUY_INTENT opens BuyActivity, which hands the purchase back. */
	private Bundle buyIntent(String sku) {
		// The purchase data names the requested product, so the test can check which one was
		// bought.
		Intent buy = new Intent(app, BuyActivity.class)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-1\",\"productId\":\"" + sku + "\"}");
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		// RESPONSE_CODE 0 is the billing OK code; FLAG_UPDATE_CURRENT replaces the extras of an
		// earlier pending intent with request code 1001, and FLAG_IMMUTABLE is required on recent
		// Android.
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 1001, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/** The store's purchase screen: confirms at once and hands the purchase back to the caller. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Copying the starting intent's extras into the result passes INAPP_PURCHASE_DATA back
			// unchanged.
			setResult(RESULT_OK, new Intent().putExtras(getIntent()));
			finish();
		}
	}

	/** Logs in, opens 設定 → 帳號資訊 (kept as a controller, to come back to) → VIP 購買 with the store's products shown. */
	private VIP_description openVip() throws Exception {
		Index index = login(USER, PASS);
		// Index row 5 opens the settings list, whose row 0 is the profile.
		tap(index, 5);
		Activity config = next(index);
		((ListView) config.findViewById(R.id.config_lv)).performItemClick(null, 0, 0);
		user = Robolectric.buildActivity(Config_user.class, shadowOf(config).getNextStartedActivity()).setup();
		user.get().findViewById(R.id.configuser_vip_bt).performClick();
		VIP_description vip = (VIP_description) next(user.get());
		// The profile is left stopped behind the VIP screen, and the half-second idle gives the
		// product titles time to fill.
		user.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return vip;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("user", 0);
	}

	@Test
	public void productsShownAndUnpaidStoreBuysNothing() throws Exception {
		VIP_description vip = openVip();
		assertEquals("VIP 會員一個月 NT$99", text(vip, R.id.proname1));
		assertEquals("VIP 會員一年 NT$999", text(vip, R.id.proname2));

		vip.findViewById(R.id.vip_year_bt).performClick();
		// Waiting on asked after each tap keeps the two requests in tap order.
		waitFor(() -> asked.size() == 1);
		vip.findViewById(R.id.vip_month_bt).performClick();
		waitFor(() -> asked.size() == 2);
		assertEquals("garrator_vip_yy", asked.get(0));
		assertEquals("garrator_vip_mm", asked.get(1));
		idle();
		assertNull(shadowOf(vip).getLastIntentSenderRequest());
		assertEquals("S", prefs().getString("grade", ""));
	}

	@Test
	public void paidYearMakesVipAndProfileShowsIt() throws Exception {
		VIP_description vip = openVip();
		paid = true;
		vip.findViewById(R.id.vip_year_bt).performClick();
		waitFor(() -> shadowOf(vip).getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest request = shadowOf(vip).getLastIntentSenderRequest();
		// The buy intent is sent as an intent sender, and the BuyActivity start is recorded on the
		// application, where it is picked up.
		Activity buy = start(BuyActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals("garrator_vip_yy", new JSONObject(shadowOf(buy).getResultIntent()
				.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"));
		// The request's own code and BuyActivity's result are handed back as on return from the
		// store.
		shadowOf(vip).callOnActivityResult(request.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		waitToast("訂購成功!");

		waitFor(() -> dialog().findViewById(R.id.Message01) != null);
		Dialog message = dialog();
		Calendar year = Calendar.getInstance();
		year.add(Calendar.YEAR, 1);
		// end is today plus one year as yyyy-MM-dd, the expiry the message, vip_date and the
		// profile must all show.
		String end = new SimpleDateFormat("yyyy-MM-dd").format(year.getTime());
		assertTrue(text(message.getWindow().getDecorView(), R.id.Message01).contains("VIP會員\n,到期日為:" + end));
		// Confirming the message leads to the profile reload that ends with the update toast.
		ok();
		waitToast("更新成功");
		assertEquals("V", prefs().getString("grade", ""));
		assertEquals(end, prefs().getString("vip_date", ""));

		vip.finish(); // back to the profile, rebuilt with the new grade
		user.restart().resume();
		idle();
		assertEquals("VIP會員\n到期日 " + end, text(user.get(), R.id.user_grade_tv));
	}

	/**
	 * A local server accepts the payment update but answers every other request with error -7, and
	 * the tolink.api property points the app at it, so the order succeeds but the next profile
	 * reload fails.
	 */
	@Test
	public void failedProfileAfterOrderTakesSpinnerDown() throws Exception {
		VIP_description vip = openVip();
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/api/", ex -> {
			byte[] b = (ex.getRequestURI().getPath().endsWith("updateUserPayment.php")
					? "{\"success_text\":\"ok\",\"status\":\"1\"}"
					: "{\"error_id\":\"-7\",\"error_text\":\"帳號或密碼錯誤,請重新登入\"}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		System.setProperty("tolink.api", "http://127.0.0.1:" + fake.getAddress().getPort() + "/api/");
		try {
			Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-1\",\"productId\":\"garrator_vip_mm\"}");
			vip.findViewById(R.id.vip_month_bt).performClick();
			// The result goes straight to onActivityResult with code 1001, so no store screen is
			// involved.
			shadowOf(vip).callOnActivityResult(1001, Activity.RESULT_OK, bought);
			waitToast("訂購成功!");
			// Passes once a progress dialog of this screen other than pdialog is found and no
			// longer showing; until one is found it keeps polling.
			waitFor(() -> {
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof ProgressDialog && ((ContextWrapper) d.getContext()).getBaseContext() == vip && d != vip.pdialog)
						return !d.isShowing();
				return false;
			});
		} finally {
			// The local server is stopped even when a wait fails.
			fake.stop(0);
		}
		// Because the reload failed, the stored grade stays S.
		assertEquals("S", prefs().getString("grade", ""));
	}
}
