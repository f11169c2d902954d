package com.garrator.tolink;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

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
import java.util.HashMap;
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
			shadowOf(Looper.getMainLooper()).idle();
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
		Map<String, String> p = new HashMap<>();
		p.put("username", USER);
		p.put("password", PASS);
		p.put("api_key", "test");
		p.put("payInfo", "{\"transaction\":\"GPA.test\",\"type\":\"Y\"}");
		new WebService().sendPostDataToInternet("updateUserPayment", p);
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
}
