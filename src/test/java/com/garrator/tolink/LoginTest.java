/*
 * Checks signing in and what follows from it, driving the login WebView through its JavaScript
 * bridge and then reading back the "user", "user_log" and "setting" preferences, table row counts,
 * toasts, dialogs and started activities. Tests share state only through the app: the preferences,
 * the database and the InputPassOver field of GlobalVariable. That field is reset by hand to act
 * as a fresh process. The returning-user tests sign in first so that Welcome finds stored
 * credentials, then advance the main looper past the splash delay.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.Myfunction;

import org.junit.Test;

import java.time.Duration;

/** Log in, the guest and trial account, the login page, and a returning user. */
public class LoginTest extends AppTestBase {
	/**
	 * Reads the body text by the framework id android.R.id.message, so it fits the plain
	 * AlertDialogs and the androidx ones alike.
	 */
	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Clearing the active network info makes the app's connectivity check see no network, so later
	 * bridge calls take the offline branch without any request being sent.
	 */
	static void offline(Activity a) {
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/**
	 * Builds the cipher the same way from the formatted uid and the app, so tests can decrypt the
	 * stored code1 and code2 or write forged values the app will accept.
	 */
	private AES aes(String uid) {
		return new AES(new Myfunction().GetFormatUid(uid), app);
	}

	/**
	 * Mode 0 is MODE_PRIVATE, the mode passed to the app's own preference files.
	 */
	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	@Test
	public void logInDownloadsProfileAndDataThenGreets() throws Exception {
		Index index = login(USER, PASS);
		SharedPreferences user = prefs("user");
		assertEquals("101", user.getString("uid", ""));
		assertEquals(USER, user.getString("name", ""));
		assertEquals(PASS, user.getString("pass", ""));
		assertEquals("小明", user.getString("nickname", ""));
		assertEquals("正式會員", user.getString("grade_string", ""));
		// code1 and code2 are stored encrypted under a key derived from the uid; the two reads
		// pass different boolean flags to DecryptAES, as the app's own reads do.
		assertEquals("S", aes("101").DecryptAES(user.getString("code1", ""), true));
		assertEquals("", aes("101").DecryptAES(user.getString("code2", ""), false));
		// Row counts of each table after sign-in must equal what the server hands back for this
		// user.
		assertEquals(6, count("item_top"));
		assertEquals(12, count("item_tree"));
		assertEquals(3, count("currency"));
		assertEquals(1, count("diary"));
		assertEquals(1, count("locs"));
		assertEquals(2, count("account_data"));

		// The greeting is the most recent dialog once sign-in completes; its message is built from
		// the nickname and the grade text stored just above.
		AlertDialog hello = (AlertDialog) dialog();
		assertTrue(hello.isShowing());
		assertEquals("歡迎使用UrMoney", shadowOf(hello).getTitle().toString());
		assertEquals("嗨,小明\n感謝您成為正式會員,祝您記帳愉快!", message(hello));
		assertEquals(9, ((ListView) index.findViewById(R.id.index_lv)).getCount());
	}

	@Test
	public void loginFailuresStayOnLogin() throws Exception {
		Login login = start(Login.class);
		// A wrong password gives a toast ending in e1; waitFor is needed because the request
		// completes off the main thread.
		bridge(login, R.id.login_wv, "OnAndroid_login", USER, "secret1e");
		waitFor(() -> toast() != null);
		assertEquals("帳號或密碼錯誤,請重新登入e1", toast());

		server.stop(); // the server does not answer
		bridge(login, R.id.login_wv, "OnAndroid_login", USER, PASS);
		// The wait keys on the e4 suffix because the e1 toast from the step before is still the
		// latest until the new one appears.
		waitFor(() -> toast().endsWith("e4"));
		assertEquals(app.getString(R.string.error_402) + "e4", toast());

		offline(login);
		// Offline, no request is made, so a single idle() is enough; nothing is started and no uid
		// is saved.
		bridge(login, R.id.login_wv, "OnAndroid_login", USER, PASS);
		idle();
		assertEquals(app.getString(R.string.error_401), toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs("user").getString("uid", ""));
	}

	@Test
	public void guestButtonLogsInAsGuest() throws Exception {
		Login login = start(Login.class);
		// The "demo" object is the one the login page calls into; reflection checks the guest
		// method is visible to the page.
		Object demo = shadowOf((WebView) login.findViewById(R.id.login_wv)).getJavascriptInterface("demo");
		// A page can call only methods marked @JavascriptInterface.
		assertTrue(demo.getClass().getMethod("OnAndroid_guest").isAnnotationPresent(JavascriptInterface.class));
		bridge(login, R.id.login_wv, "OnAndroid_guest");
		Index index = (Index) next(login);
		assertEquals(GUEST, prefs("user").getString("name", ""));
		assertEquals("體驗帳號", prefs("user").getString("grade_string", ""));
		assertTrue(message(dialog()).startsWith("嗨,體驗者\n"));
		// The trial account never gets automatic upload turned on.
		assertEquals("", prefs("setting").getString("auto_upload", ""));

		// Its report skips Upload even with local entries waiting.
		db().insert("expense", new String[] { "zmoney" }, new String[] { "10" });
		// Row 2 of Index is the report; a trial account goes straight to WebLink even with an
		// unsent expense row in the table.
		tap(index, 2);
		assertEquals(WebLink.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trialAccountGetsExperienceDialogThenRegister() throws Exception {
		Login login = start(Login.class);
		bridge(login, R.id.login_wv, "OnAndroid_guest");
		Index index = (Index) next(login);
		tap(index, 3);
		MyAccount accounts = (MyAccount) next(index);
		accounts.findViewById(R.id.account_add_bt).performClick();
		androidx.appcompat.app.AlertDialog experience = (androidx.appcompat.app.AlertDialog) dialog();
		assertTrue(message(experience).startsWith("您好,目前為體驗帳號"));
		// Confirming both dialogs signs the trial account out: "user" loses its name while
		// "user_log" keeps it.
		experience.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 申請帳號
		idle();
		androidx.appcompat.app.AlertDialog sure = (androidx.appcompat.app.AlertDialog) dialog();
		assertEquals("繼續", sure.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("", prefs("user").getString("name", ""));
		assertEquals(GUEST, prefs("user_log").getString("name", ""));
		// Two activities are started, and the test pops them in turn: first the browser intent to
		// register, then Login.
		Intent register = shadowOf(accounts).getNextStartedActivity(); // the latest first
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals("https://www.ledger.example/mobile/register.php", register.getDataString());
		assertEquals(Login.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginPageLinksAndLastUserName() throws Exception {
		Login login = start(Login.class);
		bridge(login, R.id.login_wv, "OnAndroid_hyperlink", "forget");
		Activity web = next(login);
		assertTrue(web instanceof WebLink);
		assertEquals("hyperlink", web.getIntent().getStringExtra("type"));
		assertEquals("https://www.app.example/mobile/forget.php", web.getIntent().getStringExtra("api"));

		// Offline, a login-page link shows the no_net toast and starts nothing.
		offline(login);
		bridge(login, R.id.login_wv, "OnAndroid_hyperlink", "register");
		idle();
		assertEquals(app.getString(R.string.no_net), toast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// The page gets the last user's name through wave(), quoted; never the guest's.
		prefs("user_log").edit().putString("name", "o'neil@app.example").commit();
		WebView page = login.findViewById(R.id.login_wv);
		// Finishing the page load hands the last user's name to wave(); the apostrophe arrives
		// escaped, so the JavaScript string literal stays whole.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/login.html");
		assertEquals("javascript:wave('o\\'neil@app.example','')", shadowOf(page).getLastLoadedUrl());
		prefs("user_log").edit().putString("name", GUEST).commit();
		// For the guest no javascript: URL is loaded, so the last loaded URL stays this page
		// reload.
		page.loadUrl("file:///android_asset/login.html");
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/login.html");
		assertEquals("file:///android_asset/login.html", shadowOf(page).getLastLoadedUrl());
	}

	private Welcome startReturning() {
		// Setting guide_activity to "false" sends Welcome down the returning-user path exercised
		// below.
		prefs("my_pref").edit().putString("guide_activity", "false").commit();
		return start(Welcome.class);
	}

	@Test
	public void returningUserOpensIndexAfterFiveSeconds() throws Exception {
		login(USER, PASS);
		Welcome welcome = startReturning();
		// 4900 ms starts nothing; the next 100 ms reaches the 5000 ms mark, where Index is
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(welcome).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(next(welcome) instanceof Index);
	}

	private void enterPassword(String password) {
		AlertDialog ask = (AlertDialog) dialog();
		assertEquals("請輸入您的本機密碼", shadowOf(ask).getTitle().toString());
		((EditText) ask.findViewById(R.id.edittext)).setText(password);
		ok();
	}

	@Test
	public void localPasswordAskedOncePerProcess() throws Exception {
		login(USER, PASS);
		Dialog hello = dialog();
		// Turning on the local password with "1234" makes the app ask for it once the splash delay
		// ends.
		prefs("setting").edit().putString("pass", "true").putString("password", "1234").commit();
		Welcome welcome = startReturning();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Waits until a dialog other than the greeting shows, since the password prompt may appear
		// after the delay ends.
		waitFor(() -> dialog() != hello);
		enterPassword("9999");
		assertEquals("密碼錯誤", toast());
		assertTrue(dialog().isShowing());
		assertNull(shadowOf(welcome).peekNextStartedActivity());
		enterPassword("1234");
		Dialog asked = dialog();
		assertFalse(asked.isShowing());
		assertTrue(next(welcome) instanceof Index);
		idle();
		assertSame(asked, dialog()); // Index does not ask again

		// A new process asks again on Index.
		((GlobalVariable) app).InputPassOver = "";
		start(Index.class);
		idle();
		assertNotSame(asked, dialog());
		enterPassword("1234");
		assertFalse(dialog().isShowing());
		assertEquals("over", ((GlobalVariable) app).InputPassOver);
	}

	@Test
	public void expiredVipIsDowngradedAtStart() throws Exception {
		// A VIP whose date has not passed stays VIP: the server makes the user V and logging in stores it.
		payVip();
		// payVip before sign-in makes the server report grade V, which the sign-in stores.
		login(USER, PASS);
		startReturning();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("V", prefs("user").getString("grade", ""));

		// Forging an expired date into code2 makes the next start downgrade the grade and
		// re-encrypt code1.
		prefs("user").edit().putString("code1", aes("101").EncryptAES("V"))
				.putString("code2", aes("101").EncryptAES("2020-01-01")).putString("grade", "V").commit();
		startReturning();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("S", prefs("user").getString("grade", ""));
		assertEquals("正式會員", prefs("user").getString("grade_string", ""));
		assertEquals("S", aes("101").DecryptAES(prefs("user").getString("code1", ""), true));
	}
}
