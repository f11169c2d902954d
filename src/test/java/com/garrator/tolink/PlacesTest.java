/*
 * Checks the saved-places screens: the list, the map screen for adding a place, and the detail
 * screen with delete. places() goes from Index through the settings list to the places list and
 * keeps its ActivityController, so tests can pause and resume it to reload rows after changing the
 * database. The map page never runs; tests read the javascript: URLs loaded into the WebView and
 * call the bridge methods the page would call. Rows written by localPlace carry uid 9999 and stand
 * for places kept only on the phone.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** 設定 → 常用地點: the list, adding from the map, detail and delete. */
public class PlacesTest extends AppTestBase {
	/**
	 * Held so pause().resume() can rerun the list's lifecycle and pick up rows inserted directly
	 * into the table.
	 */
	private ActivityController<Config_locs> listCtl;

	/** Logs in, then Index 設定 → Config 常用地點, as a user does. */
	private Config_locs places(String name, String pass) throws Exception {
		Index index = login(name, pass);
		click(index.findViewById(R.id.index_lv), 5);
		Activity config = next(index);
		ListView rows = config.findViewById(R.id.config_lv);
		// The settings list must have six rows with saved places at position 5, or the click below
		// would open some other screen.
		assertEquals(6, rows.getCount());
		assertEquals("常用地點", ((Map<?, ?>) rows.getItemAtPosition(5)).get("title"));
		click(rows, 5);
		waitFor(() -> shadowOf(config).peekNextStartedActivity() != null);
		// Robolectric only records the intent Config sends, so the list activity is built from
		// that intent and set up by hand.
		listCtl = Robolectric.buildActivity(Config_locs.class, shadowOf(config).getNextStartedActivity()).setup();
		return listCtl.get();
	}

	private static void click(ListView lv, int pos) {
		// The row view is built from the adapter, and its position is passed as the id too, so the
		// listener sees a click as if it came from the screen.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	private static String row(Config_locs locs, int pos, int view) {
		ListView lv = locs.findViewById(R.id.locs_lv);
		// Reads from a row view the adapter builds anew, so it works for rows that are not laid
		// out on screen.
		return text(lv.getAdapter().getView(pos, null, lv), view);
	}

	/** Opens 新增 and lets the map page finish loading. */
	private Config_locs_add addScreen(Config_locs locs) throws Exception {
		locs.findViewById(R.id.locs_add_bt).performClick();
		Config_locs_add add = (Config_locs_add) next(locs);
		WebView map = add.findViewById(R.id.locs_webView);
		// The add screen loads the map page first and calls map_initialize only after the page
		// reports it has finished.
		assertEquals("file:///android_asset/googleMap.html", url(add));
		pageLoaded(map);
		assertEquals("javascript:map_initialize();", url(add));
		return add;
	}

	/** The map page calls a bridge method, which the page can reach only when marked @JavascriptInterface. */
	private void page(Config_locs_add add, String method, String... args) throws Exception {
		Object demo = shadowOf((WebView) add.findViewById(R.id.locs_webView)).getJavascriptInterface("demo");
		// Every bridge method takes only Strings, so the signature is args.length String
		// parameters; the method name is the assertion message when the annotation is missing.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		assertTrue(method, demo.getClass().getMethod(method, types).isAnnotationPresent(JavascriptInterface.class));
		bridge(add, R.id.locs_webView, method, args);
	}

	/** The map page has loaded. */
	private static void pageLoaded(WebView map) {
		// Replays the finished-load callback for whatever URL the WebView loaded last.
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
	}

	private static String url(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.locs_webView)).getLastLoadedUrl();
	}

	private AlertDialog alert() {
		return (AlertDialog) dialog();
	}

	private String alertTitle() {
		return shadowOf(alert()).getTitle().toString();
	}

	/** A place kept on the phone only (uid 9999), with no address, tel or tags. */
	private void localPlace(String ifuse, String name) {
		// Only uid, ifuse and name vary; the other columns hold fixed coordinates and empty text.
		db().insert("locs", new String[] { "uid", "location", "ifuse", "name", "tags", "lat", "lng", "zoom", "address", "tel", "city", "city_string" },
				new String[] { "9999", "1", ifuse, name, "", "25", "121", "16", "", "", "", "" });
	}

	@Test
	public void listShowsPlacesAndUpdates() throws Exception {
		Config_locs locs = places(USER, PASS);
		assertEquals(1, ((ListView) locs.findViewById(R.id.locs_lv)).getCount());
		assertEquals("青松車站", row(locs, 0, R.id.about_versionText));
		assertEquals("常用", row(locs, 0, R.id.TextView02));
		assertEquals("台北市", row(locs, 0, R.id.TextView03));
		assertEquals("02-1234-5678", row(locs, 0, R.id.TextView04));

		// A local row the server lacks goes away on 更新; one marked N reads 不常用.
		localPlace("N", "舊地點");
		// Pausing and resuming reloads the list, which now shows the local row as well.
		listCtl.pause().resume();
		assertEquals(2, ((ListView) locs.findViewById(R.id.locs_lv)).getCount());
		assertEquals("不常用", row(locs, 1, R.id.TextView02));
		locs.findViewById(R.id.locs_update_bt).performClick();
		waitToast("更新成功");
		// After the update only the server's row is left; the loading dialog must also close
		// before the next step.
		waitFor(() -> ((ListView) locs.findViewById(R.id.locs_lv)).getCount() == 1);
		waitFor(() -> !dialog().isShowing());

		// With the server stopped the update fails, and the local table keeps its single row.
		server.stop();
		locs.findViewById(R.id.locs_update_bt).performClick();
		waitToast("更新失敗，請稍候再試");
		assertEquals(1, count("locs"));
	}

	@Test
	public void updateAfterLastPlaceRemovedElsewhere() throws Exception {
		Config_locs locs = places(USER, PASS);
		// The first place is removed on the server with that place's uid, so the next update
		// leaves both the list and the table empty.
		String uid = new JSONArray(call("getUserLocs")).getJSONObject(0).getString("uid");
		call("updateUserLoc", "urAction", "REMOVE", "records", "{\"uid\":\"" + uid + "\"}");
		locs.findViewById(R.id.locs_update_bt).performClick();
		waitToast("更新成功");
		waitFor(() -> ((ListView) locs.findViewById(R.id.locs_lv)).getCount() == 0);
		assertEquals(0, count("locs"));
	}

	@Test
	public void searchPickAndAddSystemPlace() throws Exception {
		Config_locs locs = places(USER, PASS);
		Config_locs_add add = addScreen(locs);
		Button main = add.findViewById(R.id.locs_main_bt);
		Object loading = dialog();
		// Before any pick the main button opens no dialog, so the latest dialog is still the
		// loading one.
		main.performClick(); // nothing picked yet: no question
		assertSame(loading, dialog());

		// The page's bounds hold nothing.
		add.findViewById(R.id.locs_search_bt).performClick();
		assertEquals("javascript:return_map_Bounds();", url(add));
		// A tiny box far from every place gives the empty-area toast.
		page(add, "OnAndroid_return_map_Bounds", "1.01", "1.01", "0.99", "0.99");
		waitToast("地圖之區域內並無已存在的地點,建議您自行新增");

		// Around 星河大樓: the page is given the places inside, on the UI thread.
		page(add, "OnAndroid_return_map_Bounds", "25.043", "121.575", "25.023", "121.555");
		idle();
		// Sleeps in 20 ms steps, for at most 500 of them, until a task is queued on the main
		// looper, which shows the reply is posted there and not loaded at once.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
		assertEquals("javascript:return_map_Bounds();", url(add)); // the answer waits for the UI thread
		idle();
		assertTrue(url(add).startsWith("javascript:get_sysMarker("));
		assertTrue(url(add).contains("星河大樓"));
		assertFalse(url(add).contains("青松車站"));

		// The greedy leading .* makes the regex keep the digits of the last "uid" in the URL.
		String uid = url(add).replaceAll(".*\"uid\":\"(\\d+)\".*", "$1");
		page(add, "OnAndroid_return_select_marker", "星河大樓", uid, "25.031587", "121.568423");
		idle();
		// Picking a marker in select mode puts its name on the main button, which then asks
		// whether to add it.
		assertEquals("星河大樓", main.getText().toString());
		main.performClick();
		assertEquals("是否要新增此地點", alertTitle());
		ok();
		waitToast("新增成功");
		assertEquals(1, count("locs", "location=? AND name=?", uid, "星河大樓"));
		listCtl.pause().resume();
		assertEquals(2, ((ListView) locs.findViewById(R.id.locs_lv)).getCount());
	}

	@Test
	public void addOwnPlaceChecksName() throws Exception {
		Config_locs_add add = addScreen(places(USER, PASS));
		Button main = add.findViewById(R.id.locs_main_bt);
		add.findViewById(R.id.locs_addpoint_bt).performClick();
		// Add mode relabels the main button and disables search.
		assertEquals("點此新增", main.getText().toString());
		assertFalse(add.findViewById(R.id.locs_search_bt).isEnabled());
		// A pick in add mode is kept but leaves the button alone.
		page(add, "OnAndroid_return_select_marker", "星河大樓", "1001", "25.03", "121.56");
		idle();
		assertEquals("點此新增", main.getText().toString());

		// The empty name (0 characters) and the 11-character name are refused; the 10-character
		// one passes, and the loop breaks before waiting for another error toast.
		for (String name : new String[] { "", "一二三四五六七八九十一", "我的辦公室十個字啊!" }) {
			main.performClick();
			assertEquals("javascript:return_marker_LatLng();", url(add));
			page(add, "OnAndroid_return_marker_LatLng", "25.04", "121.55", "15");
			idle();
			assertEquals("新增常用點", alertTitle());
			((EditText) alert().findViewById(R.id.edittext)).setText(name);
			ok();
			if (name.length() == 10) break;
			waitToast("文字長度需大於0小於10");
			// Resetting toasts makes the next waitToast see only a toast raised after this point.
			ShadowToast.reset();
		}
		waitToast("新增成功");
		assertEquals(1, count("locs", "name=? AND lat=? AND lng=?", "我的辦公室十個字啊!", "25.04", "121.55"));

		// Back in select mode the earlier pick shows again.
		add.findViewById(R.id.locs_selectpoint_bt).performClick();
		assertEquals("星河大樓", main.getText().toString());
		assertTrue(add.findViewById(R.id.locs_search_bt).isEnabled());
	}

	@Test
	public void gpsOffThenFixMovesMap() throws Exception {
		Config_locs_add add = addScreen(places(USER, PASS));
		// Permission granted with GPS off gives the enable-GPS toast; with GPS on but no fix yet,
		// an error toast shows and the map URL stays unchanged.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Button gps = add.findViewById(R.id.locs_gps_get);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.performClick();
		waitToast("請開啟GPS");

		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.performClick();
		waitToast("搜尋您的位置發生錯誤，請至[位置資訊服務] 允許應用程式存取您的位置");
		assertEquals("javascript:map_initialize();", url(add));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.627413);
		fix.setLongitude(120.311257);
		fix.setTime(System.currentTimeMillis());
		// With a simulated fix, the next click passes the coordinates to get_marker_now as quoted
		// strings.
		lm.simulateLocation(fix);
		gps.performClick();
		assertEquals("javascript:get_marker_now('22.627413','120.311257');", url(add));
	}

	@Test
	public void detailAndDelete() throws Exception {
		Config_locs locs = places(USER, PASS);
		click(locs.findViewById(R.id.locs_lv), 0);
		Config_locs_map map = (Config_locs_map) next(locs);
		assertEquals("青松車站", text(map, R.id.locs_name_tv));
		assertEquals("台北市青松區松風路12號", text(map, R.id.locs_address_tv));
		assertEquals("02-1234-5678", text(map, R.id.locs_tel_tv));
		assertEquals("車站", text(map, R.id.locs_tags_tv));
		pageLoaded(map.findViewById(R.id.locs_webView));
		// The detail page is marked with lat and lng as bare numbers and with the name and address
		// in double quotes.
		assertEquals("javascript:mark_point(25.041236,121.512348,\"青松車站\",\"台北市青松區松風路12號\")", url(map));

		String uid = map.getIntent().getStringExtra("uid");
		map.findViewById(R.id.locs_del_bt).performClick();
		assertEquals("是否要刪除此地點", alertTitle());
		// Cancelling keeps the place; an expense row whose plocation holds the place's uid then
		// changes the delete question.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// An entry uses the place: the question says so.
		db().insert("expense", new String[] { "uid", "plocation" }, new String[] { "", uid });
		map.findViewById(R.id.locs_del_bt).performClick();
		assertEquals("此地點已經被帳目使用，是否要刪除此地點", alertTitle());
		ok();
		waitToast("刪除成功");
		// A confirmed delete finishes the detail screen and removes the row by its uid.
		assertTrue(map.isFinishing());
		assertEquals(0, count("locs", "uid=?", uid));
	}

	@Test
	public void detailOfBarePlaceAndRefusedDelete() throws Exception {
		Config_locs locs = places(USER, PASS);
		localPlace("Y", "空地");
		listCtl.pause().resume();
		click(locs.findViewById(R.id.locs_lv), 1);
		Config_locs_map map = (Config_locs_map) next(locs);
		// Empty address, tel and tags fields show a placeholder behind their label.
		assertEquals("地址:尚未設定", text(map, R.id.locs_address_tv));
		assertEquals("電話:尚未設定", text(map, R.id.locs_tel_tv));
		assertEquals("標籤:尚未設定", text(map, R.id.locs_tags_tv));
		// The server does not know it: its error shows and the place stays.
		map.findViewById(R.id.locs_del_bt).performClick();
		ok();
		// The server does not know uid 9999, so it refuses the delete; its message shows, the
		// screen stays open and the row is kept.
		waitToast("資料不存在");
		assertFalse(map.isFinishing());
		assertEquals(1, count("locs", "uid=?", "9999"));
	}
}
