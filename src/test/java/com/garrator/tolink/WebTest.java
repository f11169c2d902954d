/*
 * Checks the pages WebLink loads: Index rows 2, 6 and 7 and About's rows open site pages, and the
 * signed-in ones carry the account name and password as a query string. It also covers the local
 * password that gates the report page, the move to Login when WebLink opens without a sign-in, and
 * About's store link and no-network refusal.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

/** The web pages (WebLink) and About. */
public class WebTest extends AppTestBase {
	private static final String SITE = "https://www.app.example/mobile/";
	/**
	 * The account name's @ appears URL-encoded as %40.
	 */
	private static final String SIGNED_IN = ".php?username=user%40app.example&password=secret1";

	private static String url(Activity web) {
		return shadowOf((WebView) web.findViewById(R.id.autologin_wv)).getLastLoadedUrl();
	}

	private static String title(Activity screen) {
		return text(screen, R.id.include_top_tx).trim();
	}

	/**
	 * Anything but an AlertDialog, null included, gives an empty title, so the notEquals checks
	 * also pass when no dialog is up.
	 */
	private static String dialogTitle(Object d) {
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "";
	}

	@Test
	public void indexPagesLoadSignedInWithTheirTitles() throws Exception {
		Index index = login(USER, PASS);
		String[][] pages = {{"2", "report", "統計"}, {"6", "notify", "通知"}, {"7", "tools", "網站"}};
		for (String[] p : pages) {
			tap(index, Integer.parseInt(p[0]));
			Activity web = next(index);
			assertTrue(web instanceof WebLink);
			assertEquals(SITE + p[1] + SIGNED_IN, url(web));
			assertEquals(p[2], title(web));
			// Only the report page shows the help button.
			assertEquals(p[1].equals("report") ? View.VISIBLE : View.GONE, web.findViewById(R.id.weblink_description_bt).getVisibility());
		}
	}

	@Test
	public void reportAsksTheLocalPasswordUntilItIsGiven() throws Exception {
		Index index = login(USER, PASS);
		// With the lock on, notify (row 6) asks for nothing, while report (row 2) asks; a wrong
		// password leaves InputPassOver empty, the right one sets it to over, and the next report
		// opening skips the prompt.
		app.getSharedPreferences("setting", 0).edit().putString("pass", "true").putString("password", "1234").commit();
		tap(index, 6);
		next(index);
		idle();
		assertNotEquals("請輸入您的本機密碼", dialogTitle(dialog()));

		tap(index, 2);
		next(index);
		idle();
		AlertDialog d = (AlertDialog) dialog();
		assertEquals("請輸入您的本機密碼", dialogTitle(d));
		((EditText) d.findViewById(R.id.edittext)).setText("0000");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("密碼錯誤", toast());
		assertEquals("", ((GlobalVariable) app).InputPassOver);
		((EditText) d.findViewById(R.id.edittext)).setText("1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals("over", ((GlobalVariable) app).InputPassOver);

		tap(index, 2);
		next(index);
		idle();
		assertNotEquals("請輸入您的本機密碼", dialogTitle(dialog()));
	}

	@Test
	public void notSignedInGoesToLoginButLoginLinksOpen() throws Exception {
		// Opened with auto_login while not signed in, WebLink finishes itself, starts Login and
		// shows the sign-in toast.
		Intent intent = new Intent(app, WebLink.class).putExtra("type", "auto_login").putExtra("api", "report");
		WebLink web = start(WebLink.class, intent);
		assertTrue(web.isFinishing());
		assertTrue(next(web) instanceof Login);
		assertTrue(toast().startsWith("請先登入,才能繼續使用功能喔"));

		Login login = start(Login.class);
		// Calling the page's OnAndroid_hyperlink with register opens register.php without
		// credentials, and that screen stays open.
		bridge(login, R.id.login_wv, "OnAndroid_hyperlink", "register");
		Activity page = next(login);
		assertFalse(page.isFinishing());
		assertEquals(SITE + "register.php", url(page));
	}

	@Test
	public void aboutShowsVersionAndOpensItsRows() throws Exception {
		Index index = login(USER, PASS);
		tap(index, 8);
		About about = (About) next(index);
		assertEquals("2.10.7(111)", text(about, R.id.about_versionText));

		about.findViewById(R.id.about_lo1).performClick();
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Row 1 opens the app's store listing through a view intent.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.garrator.tolink"), store.getData());
		int[] rows = {R.id.about_lo2, R.id.about_lo3, R.id.about_lo4};
		// Only the response page carries the credentials; the service and privacy pages load
		// without them.
		String[] urls = {SITE + "response" + SIGNED_IN, "https://www.pocketledger.example/mobile/service.php",
				"https://www.pocketledger.example/mobile/privacy.php"};
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			Activity web = next(about);
			assertTrue(web instanceof WebLink);
			assertEquals(urls[i], url(web));
		}

		// With no active network the row refuses with a toast and starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		about.findViewById(R.id.about_lo3).performClick();
		idle();
		assertEquals("目前網路無法連線, 請開啟網路", toast());
		assertNull(shadowOf(about).getNextStartedActivity());
	}
}
