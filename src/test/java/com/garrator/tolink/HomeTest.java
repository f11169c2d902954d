/*
 * Robolectric tests of the home screen Index and the widget, driven through the views and dialogs
 * a user would touch. Each test logs in with the base class's login and taps rows or buttons.
 * After each step it calls idle() so posted work runs, then follows the started activity with
 * next(). Entries written straight into the local tables by addEntries stand for records waiting
 * to be uploaded. They show up in three places: the Upload screen the report and accounts rows
 * pass through, the count Index.getcount() reports, and the logout warning. Network state is
 * switched through the ConnectivityManager shadow.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.lang.reflect.Field;

/** Index's rows and menu, logout and exit from a screen's options menu, and the home-screen widget. */
public class HomeTest extends AppTestBase {
	/** Picks an item of the screen's options menu, as the system does. */
	private void option(Activity screen, int id) {
		// The PopupMenu is built only to get an empty Menu tied to the screen. onCreateOptionsMenu
		// inflates the screen's own items into it, so findItem(id) returns the real item and
		// onOptionsItemSelected runs the same handler as a tap.
		Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/**
	 * The cast means this helper only fits dialogs built with the appcompat AlertDialog. idle()
	 * lets the click handler, and any dialog it opens, run before the caller asserts.
	 */
	private void press(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		idle();
	}

	/** One expense and one transfer between the user's two accounts, kept locally. */
	private void addEntries() {
		// Takes the user's first two accounts in table order as cash and bank, so it assumes at
		// least two account rows exist.
		Cursor c = db().select("account_data", new String[] { "uid" }, "", null, null, null, null);
		c.moveToFirst();
		String cash = c.getString(0);
		c.moveToNext();
		String bank = c.getString(0);
		c.close();
		// These two rows are what later assertions count as waiting: the logout warning reports 2
		// of them, and Index.getcount() falls to 0 once Upload has run.
		db().insert("expense", new String[] { "paccid", "zdate", "zmoney" }, new String[] { cash, "2024-05-01", "80" });
		db().insert("transfer", new String[] { "pfromaccid", "ptoaccid", "zdate", "zmoney" }, new String[] { cash, bank, "2024-05-01", "50" });
	}

	@Test
	public void nineRowsOpenTheirScreens() throws Exception {
		Index index = login(USER, PASS);
		// Indexed by row position. The report, notify and tools rows all open WebLink and differ
		// only in the api extra, so the class alone cannot tell them apart.
		Class<?>[] screens = { Charge_expense.class, Book.class, WebLink.class, MyAccount.class, Upload.class, Config.class,
				WebLink.class, WebLink.class, About.class };
		String[] apis = { null, null, "report", null, null, null, "notify", "tools", null };
		for (int i = 0; i < 9; i++) {
			tap(index, i);
			Activity screen = next(index);
			assertEquals(screens[i], screen.getClass());
			if (apis[i] != null) assertEquals(apis[i], screen.getIntent().getStringExtra("api"));
			if (i == 3) next(screen); // the accounts reopen once their first download is in
		}
	}

	@Test
	public void reportAndAccountsUploadWaitingEntriesFirst() throws Exception {
		Index index = login(USER, PASS);
		addEntries();
		// Offline: the web rows say so; the accounts open locally.
		ConnectivityManager cm = index.getSystemService(ConnectivityManager.class);
		// The active network is saved so it can be put back after the offline checks; setting it
		// to null is what the rows read as offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Rows 2, 6 and 7 are the three web rows. Each must show the no_net toast and start no
		// activity.
		for (int i : new int[] { 2, 6, 7 }) {
			tap(index, i);
			assertEquals(app.getString(R.string.no_net), toast());
			assertNull(shadowOf(index).getNextStartedActivity());
		}
		// The accounts row does not need the network and still opens MyAccount.
		tap(index, 3);
		assertTrue(next(index) instanceof MyAccount);
		shadowOf(cm).setActiveNetworkInfo(network);

		// Online with entries waiting, the report row starts Upload first, and Upload then starts
		// WebLink with api "report" and type "auto_login". A count of 0 afterwards shows the
		// upload emptied the queue.
		tap(index, 2);
		Activity upload = next(index);
		assertTrue(upload instanceof Upload);
		Activity report = next(upload);
		assertTrue(report instanceof WebLink);
		assertEquals("report", report.getIntent().getStringExtra("api"));
		assertEquals("auto_login", report.getIntent().getStringExtra("type"));
		assertEquals(0, index.getcount());

		// The accounts, opened with the "type" extra handed on, download balances that count the uploaded entries.
		addEntries();
		tap(index, 3);
		upload = next(index);
		assertTrue(upload instanceof Upload);
		Activity accounts = next(upload);
		assertTrue(accounts instanceof MyAccount);
		assertEquals("account", accounts.getIntent().getStringExtra("type"));
		assertEquals(0, index.getcount());
		waitToast("更新成功");
		// Each addEntries round takes 80 and 50 out of 現金, so two rounds give 1000 - 2 × 130 =
		// 740. The downloaded balance matches only if both rounds reached the server before the
		// download.
		assertEquals(1, count("account_data", "zaccname=? and zbalance=?", "現金", "740")); // 1000 less two uploads of 80 and 50
	}

	@Test
	public void defaultsFillOnlyWhatIsEmpty() throws Exception {
		// Seeded before login so the defaults can be seen to leave a stored value alone: remark
		// stays "0" while each other field key becomes "1".
		app.getSharedPreferences("charge_config_field", 0).edit().putString("remark", "0").commit();
		login(USER, PASS);
		SharedPreferences setting = app.getSharedPreferences("setting", 0);
		assertEquals("1", setting.getString("auto_upload", ""));
		assertEquals("1", setting.getString("auto_download", ""));
		SharedPreferences account = app.getSharedPreferences("account_config", 0);
		assertEquals("0", account.getString("field_type", ""));
		assertEquals("NONE", account.getString("file_status", ""));
		SharedPreferences field = app.getSharedPreferences("charge_config_field", 0);
		for (String key : new String[] { "invoice", "insmoney", "diary", "count", "point", "picture" })
			assertEquals(key, "1", field.getString(key, ""));
		assertEquals("0", field.getString("remark", ""));
		SharedPreferences book = app.getSharedPreferences("book_config", 0);
		assertEquals("2", book.getString("date_order", ""));
		assertEquals("0", book.getString("date_range", ""));
		assertEquals("1", book.getString("date_startday", ""));
	}

	@Test
	public void menuButtonLogsOutAndBackAsksToExit() throws Exception {
		Index index = login(USER, PASS);
		// onKeyDown is called directly with a back key-down. It must open the exit dialog, and the
		// negative button must leave Index running.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(app.getString(R.string.exit_msg), LoginTest.message(dialog()));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(index.isFinishing());

		// The menu button shows a PopupWindow whose list is found by walking its view tree. It has
		// two rows; the second clears the stored user name and returns to Login.
		index.findViewById(R.id.index_menu_bt).performClick();
		idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView items = findList(popup.getContentView());
		assertEquals(2, items.getCount());
		shadowOf(items).performItemClick(1); // 登出
		idle();
		assertEquals("", app.getSharedPreferences("user", 0).getString("name", ""));
		assertTrue(next(index) instanceof Login);
	}

	/**
	 * Depth-first search that returns the first ListView in v or its descendants, in child order,
	 * or null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void logoutWarnsOfUnsentEntries() throws Exception {
		Index index = login(USER, PASS);
		// Row 8 opens About, so logout is driven from the options menu of a screen other than
		// Index.
		tap(index, 8);
		Activity about = next(index);
		addEntries();
		option(about, R.id.logout);
		assertEquals(app.getString(R.string.logout_msg), LoginTest.message(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// After logout is confirmed, a second dialog warns of the two entries addEntries left.
		// Confirming it clears user/name but keeps the name and uid "101" in user_log.
		assertTrue(LoginTest.message(dialog()).startsWith("提醒您，目前有2筆帳目未上傳"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", app.getSharedPreferences("user", 0).getString("name", ""));
		assertEquals(USER, app.getSharedPreferences("user_log", 0).getString("name", ""));
		assertEquals("101", app.getSharedPreferences("user_log", 0).getString("uid", ""));
		Login login = (Login) next(about);

		// The same user logging in again keeps the entries not uploaded; another user does not.
		app.getSharedPreferences("setting", 0).edit().putString("auto_upload", "0").commit();
		// With auto_upload off, the waiting entries survive the login, so the same user sees a
		// count of 2. The guest login is a different user and starts with 0.
		bridge(login, R.id.login_wv, "OnAndroid_login", USER, PASS);
		assertEquals(2, ((Index) next(login)).getcount());
		bridge(login, R.id.login_wv, "OnAndroid_guest");
		assertEquals(0, ((Index) next(login)).getcount());
	}

	@Test
	public void exitFinishesEveryScreen() throws Exception {
		Index index = login(USER, PASS);
		tap(index, 8);
		Activity about = next(index);
		option(about, R.id.exit);
		assertEquals(app.getString(R.string.exit_msg), LoginTest.message(dialog()));
		// Confirming exit on About must finish the Index below it too, not only the screen the
		// menu was on.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(about.isFinishing());
		assertTrue(index.isFinishing());
	}

	@Test
	public void widgetButtonsOpenTheirScreens() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// The widget view returned by getViewFor carries the click intents the provider set on its
		// buttons.
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		View widget = shadowOf(manager).getViewFor(id);
		int[] buttons = { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4 };
		Class<?>[] screens = { Index.class, Charge_expense.class, Book.class, WebLink.class };
		Intent started = null;
		// Each click must start one activity, read in order from the application's started queue.
		// After the loop, started holds the fourth (WebLink), whose extras are checked below.
		for (int i = 0; i < 4; i++) {
			widget.findViewById(buttons[i]).performClick();
			started = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		assertEquals("auto_login", started.getStringExtra("type"));
		assertEquals("report", started.getStringExtra("api"));
	}

	/** Each update sends the widget its four buttons, not those of every update before it too. */
	@Test
	public void widgetUpdatesStayTheSameSize() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		// The static rv is read by reflection because the check is on what updateAppWidget leaves
		// in it across calls.
		Field rv = WidgetProvider.class.getDeclaredField("rv");
		rv.setAccessible(true);
		// once is the size after the update done at widget creation; two more updates must give
		// the same byte count.
		int once = size((RemoteViews) rv.get(null));
		WidgetProvider.updateAppWidget(app, manager, id);
		WidgetProvider.updateAppWidget(app, manager, id);
		assertEquals(once, size((RemoteViews) rv.get(null)));
	}

	private static int size(RemoteViews views) {
		// Measures a RemoteViews by writing it to a fresh Parcel. dataSize grows with each action
		// it holds, so equal sizes mean no actions piled up. recycle returns the parcel to the
		// pool.
		Parcel p = Parcel.obtain();
		views.writeToParcel(p, 0);
		int size = p.dataSize();
		p.recycle();
		return size;
	}
}
