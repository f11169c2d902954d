package com.garrator.tolink;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.LedgerServer;

/** Starts the server stand-in for each test and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String USER = "user@app.example", PASS = "secret1";
	protected static final String GUEST = "guest@app.example";
	protected LedgerServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = LedgerServer.start(0);
		System.setProperty("tolink.api", server.baseUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("tolink.api");
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app, screen));
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits until from asks for a screen (some ask from a worker thread) and starts it, as the system would. */
	protected Activity next(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Runs posted work until the condition holds; fails after about ten seconds. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Calls a method of a WebView's bridge object, as its page does. */
	protected void bridge(Activity screen, int webView, String method, String... args) throws Exception {
		Object demo = shadowOf((WebView) screen.findViewById(webView)).getJavascriptInterface("demo");
		assertNotNull(demo);
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = demo.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(demo, (Object[]) args);
	}

	/** Logs in through Login's page and returns the Index that opens. */
	protected Index login(String name, String password) throws Exception {
		Login login = start(Login.class);
		bridge(login, R.id.login_wv, "OnAndroid_login", name, password);
		return (Index) next(login);
	}

	/** Makes USER a VIP for a year on the server stand-in, as a paid order does; the app stores the grade at its next login. */
	protected void payVip() {
		call("updateUserPayment", "payInfo", "{\"transaction\":\"order-vip\",\"type\":\"Y\"}");
	}

	/** Calls the server stand-in as USER (later key/value pairs add to or replace those), for what a test sets up or checks there; returns the reply body. */
	protected String call(String api, String... kv) {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("username", USER);
		p.put("password", PASS);
		p.put("api_key", app.getString(R.string.api_key));
		p.put("lang", "zh_TW");
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		return new WebService().sendPostDataToInternet(api, p)[1];
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Taps a row of Index's list. */
	protected static void tap(Index index, int position) {
		((ListView) index.findViewById(R.id.index_lv)).performItemClick(null, position, position);
	}

	/** Taps item i of the list dialog on top. */
	protected void pick(int i) {
		((AlertDialog) dialog()).getListView().performItemClick(null, i, i);
		idle();
	}

	/** Taps the item of the list dialog on top that reads item. */
	protected void pick(String item) {
		ListView list = ((AlertDialog) dialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals(item)) {
				pick(i);
				return;
			}
		fail("no " + item);
	}

	/** Taps a row, then the item of the list dialog that opens. */
	protected void pick(Activity screen, int row, String item) {
		screen.findViewById(row).performClick();
		pick(item);
	}

	/** Taps the latest dialog's positive button; its listener runs from the main looper. */
	protected void ok() {
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected void waitToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(toast()));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a row of a sortable list by its handle and drops it on another row, as a finger does. */
	protected static void drag(ListView lv, int from, int to) {
		idle();
		View handle = lv.getChildAt(from - lv.getFirstVisiblePosition()).findViewById(R.id.imageView1);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		lv.offsetDescendantRectToMyCoords(handle, r);
		View target = lv.getChildAt(to - lv.getFirstVisiblePosition());
		float y = (target.getTop() + target.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), y, 0));
		idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected MySQLiteOpenHelper db() {
		return new MySQLiteOpenHelper(app, "GarraTor_db", null);
	}

	/** The rows of a local table. */
	protected long count(String table) {
		return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), table);
	}

	/** The rows of a local table that match where. */
	protected long count(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), table, where, args);
	}
}
