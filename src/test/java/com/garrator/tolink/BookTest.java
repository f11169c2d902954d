/*
 * Tests the Book and Upload screens under Robolectric. Each test logs in, then seeds entries
 * either on the test server through the updateUserBook call ("cloud") or straight into the local
 * SQLite tables ("local"). It then opens Book from Index and checks the list adapter, the period
 * label, the statistics dialog and the activities that get started. Book sets its list
 * asynchronously, so helpers record the current adapter before an action and wait until a
 * different adapter object is set. login() must run first in every test, because the seeding
 * helpers read the uids it looks up.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Book (browse, entries, settings) and Upload, reached from Index. */
public class BookTest extends AppTestBase {
	/**
	 * Computed once per test instance as an ISO date (for example 2024-03-05); it is used as the
	 * date part of seeded zdate values and as the expected prefix of Book's label.
	 */
	private final String today = LocalDate.now().toString();
	private Index index;
	/**
	 * Filled only by login(); the seeding helpers pass these values as column values, so calling
	 * them before login() stores nulls.
	 */
	private String cash, usd, food, breakfast, pay, salary;

	/**
	 * Each name must exist in the data present after login, or uid() throws on the empty cursor
	 * and the test fails here rather than later.
	 */
	private void login() throws Exception {
		index = login(USER, PASS);
		cash = uid("account_data", "zaccname", "現金");
		usd = uid("account_data", "zaccname", "美金存款");
		breakfast = uid("item_tree", "ztypename", "早餐");
		food = uid("item_top", "ztypename", "餐飲");
		salary = uid("item_tree", "ztypename", "月薪");
		pay = uid("item_top", "ztypename", "薪資");
	}

	/**
	 * Returns the uid of the first matching row. With no match, moveToNext() is false and
	 * getString() then throws, so a missing seed name fails at once. Only the value is bound; col
	 * is pasted into the selection.
	 */
	private String uid(String table, String col, String name) {
		Cursor c = db().select(table, new String[]{"uid"}, col + "=?", new String[]{name}, null, null, null);
		c.moveToNext();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/** Stores an entry with these columns on the server as the app does; returns its uid. */
	private String cloud(String... kv) throws Exception {
		JSONObject r = new JSONObject();
		// kv is read as key/value pairs, so cloud("zmoney", "120") sends {"zmoney":"120"}; an odd
		// length throws on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
		// The server's JSON reply must hold "uid"; tests later match it against the "uid" key of
		// Book's list rows.
		return new JSONObject(call("updateUserBook", "urAction", "NEW", "records", r.toString())).getString("uid");
	}

	/**
	 * A cloud expense from cash, under food/breakfast, in the same shape as localExp so the two
	 * can be compared across sources.
	 */
	private String exp(String date, String money) throws Exception {
		return cloud("ztype", "EXP", "zdate", date, "zmoney", money, "paccid", cash, "ptopid", food, "pitemid", breakfast);
	}

	/** A local (not uploaded) row; returns its wid. */
	private String local(String table, String... kv) {
		// Uses the same pair layout as cloud: ten arguments give five columns. The insert result
		// becomes the wid that local list rows carry under the "wid" key.
		String[] cols = new String[kv.length / 2], vals = new String[kv.length / 2];
		for (int i = 0; i < kv.length; i += 2) { cols[i / 2] = kv[i]; vals[i / 2] = kv[i + 1]; }
		return String.valueOf(db().insert(table, cols, vals));
	}

	private String localExp(String date, String money) {
		return local("expense", "ptopid", food, "pitemid", breakfast, "paccid", cash, "zdate", date, "zmoney", money);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
		// Waits for from to start an activity, then builds that class with the very intent, so its
		// extras reach it, and runs create, start and resume through setup(). T is unchecked, so a
		// wrong T only fails where the result is used.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		return (ActivityController<T>) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
	}

	private ActivityController<Book> openBook() throws Exception {
		// Index row 1 is the one that starts Book; returning only after a first list is set means
		// callers can read list(book) directly.
		tap(index, 1);
		ActivityController<Book> c = open(index);
		loaded(c.get(), null);
		return c;
	}

	/** Waits until Book shows a new list and returns it. */
	private ListAdapter loaded(Book book, ListAdapter old) throws Exception {
		// The wait compares references: any newly set adapter counts, even with the same rows, and
		// null as old accepts the first list shown.
		waitFor(() -> list(book) != null && list(book) != old);
		return list(book);
	}

	private static ListAdapter list(Book book) {
		return ((ListView) book.findViewById(R.id.book_lv)).getAdapter();
	}

	private ListAdapter click(Book book, int button) throws Exception {
		// The adapter is captured before the click, so a list left over from an earlier load
		// cannot be taken as this click's result.
		ListAdapter old = list(book);
		book.findViewById(button).performClick();
		return loaded(book, old);
	}

	/** The row whose column key holds value, or -1. */
	private static int row(ListAdapter a, String key, String value) {
		for (int i = 0; i < a.getCount(); i++)
			if (value.equals(String.valueOf(((Map<?, ?>) a.getItem(i)).get(key)))) return i;
		return -1;
	}

	private String label(Book book) {
		return text(book, R.id.book_selectday_tv);
	}

	private String stats(Book book) {
		// The message is read right after the click, with no wait, so the count dialog must be
		// shown synchronously.
		book.findViewById(R.id.book_count_bt).performClick();
		return msg();
	}

	/** The latest dialog's message. */
	private String msg() {
		// Book may show either an AppCompat or a framework dialog; each is read its own way, and
		// anything else yields "", which makes contains-assertions fail with the text shown.
		if (dialog() instanceof androidx.appcompat.app.AlertDialog)
			return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
		return dialog() instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()) : "";
	}

	private void offline() {
		// With no active network info, Book and Upload see no connection, which the offline tests
		// rely on to keep to local rows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void browseShowsCloudAndLocalEntriesWithTotals() throws Exception {
		login();
		String c = cloud("ztype", "EXP", "zdate", today + " 08:00", "zmoney", "120", "paccid", cash, "ptopid", food, "pitemid", breakfast, "zexpnote", "早餐店", "property", "N");
		String w = local("income", "ptopid", pay, "pitemid", salary, "paccid", usd, "zdate", today + " 09:00", "zmoney", "10", "zexpnote", "紅利");
		Book book = openBook().get();
		assertTrue(label(book).startsWith(today));
		ListView lv = book.findViewById(R.id.book_lv);
		ListAdapter a = list(book);
		assertEquals(2, a.getCount());

		// Rows are looked up by key because the test does not fix their order; cloud rows carry
		// uid, and local rows carry wid.
		int e = row(a, "uid", c), i = row(a, "wid", w);
		View v = a.getView(e, null, lv);
		assertTrue(text(v, R.id.Book_date_tv).startsWith(today));
		assertEquals("120", text(v, R.id.Book_money_tv));
		// Expense amounts are drawn in the reb colour and incomes in green; the datasource icon
		// then tells cloud (icon05_1) from local (icon06_1).
		assertEquals(app.getColor(R.color.reb), ((TextView) v.findViewById(R.id.Book_money_tv)).getCurrentTextColor());
		assertEquals("現金", text(v, R.id.Book_account_tv));
		assertEquals("餐飲-早餐", text(v, R.id.Book_item_tv));
		assertEquals("(需要)消費", text(v, R.id.Book_property_tv));
		assertEquals("早餐店", text(v, R.id.textView2));
		assertEquals(R.mipmap.icon05_1, ((Map<?, ?>) a.getItem(e)).get("datasource"));
		v = a.getView(i, null, lv);
		assertEquals("10", text(v, R.id.Book_money_tv));
		assertEquals(app.getColor(R.color.green), ((TextView) v.findViewById(R.id.Book_money_tv)).getCurrentTextColor());
		assertEquals("美金存款", text(v, R.id.Book_account_tv));
		assertEquals("薪資-月薪", text(v, R.id.Book_item_tv));
		assertEquals("紅利", text(v, R.id.textView2));
		assertEquals(R.mipmap.icon06_1, ((Map<?, ?>) a.getItem(i)).get("datasource"));

		String s = stats(book);
		assertTrue(s, s.contains("新台幣\r\n消費 $120\r\n"));
		assertTrue(s, s.contains("美元\r\n收入 $10\r\n"));
		// The overall TWD block shows income $300 for a $10 income in US dollars, so per-currency
		// amounts are converted before they are added.
		assertTrue(s, s.contains("整體統計(新台幣)\r\n消費 $120\r\n收入 $300\r\n"));
	}

	@Test
	public void dayAndMonthPeriodsMoveAndKeepTheirBounds() throws Exception {
		login();
		LocalDate t = LocalDate.now(), first = t.withDayOfMonth(1);
		// A local entry at 23:00 on the day before, to check that the day bound covers times late
		// in the day.
		String yesterday = localExp(t.minusDays(1) + " 23:00", "5");
		// The last day of this month at 20:00 must fall inside month mode; nextFirst, on the next
		// month's first day, must not.
		String lastDay = localExp(first.plusMonths(1).minusDays(1) + " 20:00", "7");
		String nextFirst = exp(first.plusMonths(1) + " 10:00", "9");
		Book book = openBook().get();
		// Nothing is seeded for today, so day mode starts empty and each later count comes from
		// the move alone.
		assertEquals(0, list(book).getCount());

		// Day mode: previous shows yesterday's local entry (its zdate carries a time).
		ListAdapter a = click(book, R.id.book_date_last_bt);
		assertTrue(label(book).startsWith(t.minusDays(1).toString()));
		assertEquals(1, a.getCount());
		assertEquals(0, row(a, "wid", yesterday));
		click(book, R.id.book_date_next_bt);
		assertTrue(label(book).startsWith(today));

		// Month mode: the month ends on its last day, not on the next month's first.
		a = click(book, R.id.book_month_bt);
		// The month label is yyyy-MM, the first seven characters of the ISO date (for example
		// 2024-03).
		assertEquals(t.toString().substring(0, 7), label(book));
		assertTrue(row(a, "wid", lastDay) >= 0);
		assertEquals(-1, row(a, "uid", nextFirst));
		a = click(book, R.id.book_date_next_bt);
		assertEquals(first.plusMonths(1).toString().substring(0, 7), label(book));
		assertEquals(1, a.getCount());
		assertEquals(0, row(a, "uid", nextFirst));
		// Two moves back from next month land on the month before the current one.
		click(book, R.id.book_date_last_bt);
		click(book, R.id.book_date_last_bt);
		assertEquals(first.minusMonths(1).toString().substring(0, 7), label(book));

		// Picking a month from the label's dialog keeps the same bounds.
		book.findViewById(R.id.book_selectday_tv).performClick();
		AlertDialog d = (AlertDialog) dialog();
		((DatePicker) d.findViewById(R.id.DatePicker1)).updateDate(first.getYear(), first.getMonthValue() - 1, 1);
		ListAdapter old = list(book);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = loaded(book, old);
		assertEquals(t.toString().substring(0, 7), label(book));
		assertTrue(row(a, "wid", lastDay) >= 0);
		assertEquals(-1, row(a, "uid", nextFirst));
	}

	/**
	 * Sets both pickers and confirms without waiting; callers that expect a new list capture the
	 * old adapter before calling.
	 */
	private void pick(Book book, LocalDate from, LocalDate to) {
		book.findViewById(R.id.book_selectday_tv).performClick();
		AlertDialog d = (AlertDialog) dialog();
		((DatePicker) d.findViewById(R.id.DatePicker1)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		((DatePicker) d.findViewById(R.id.DatePicker2)).updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
		ok();
	}

	@Test
	public void customRangeIsCheckedThenShown() throws Exception {
		login();
		LocalDate t = LocalDate.now();
		// Seeded on days -5 and -20 locally and on day -10 in the cloud, so the range t-10..t must
		// hold exactly the first and the third.
		String in = localExp(t.minusDays(5) + " 10:00", "1"), out = localExp(t.minusDays(20) + " 10:00", "2");
		String cin = exp(t.minusDays(10) + " 10:00", "3");
		Book book = openBook().get();
		click(book, R.id.book_custom_bt);
		assertTrue(label(book).contains("~"));

		pick(book, t, t.minusDays(1));
		assertEquals("起始日期不能小於結束日期", toast());
		// t-181..t is refused as too long, while the 11-day range below is accepted.
		pick(book, t.minusDays(181), t);
		assertEquals("查詢範圍不得超過180天", toast());
		ListAdapter old = list(book);
		pick(book, t.minusDays(10), t);
		ListAdapter a = loaded(book, old);
		assertTrue(label(book).startsWith(t.minusDays(10) + ""));
		// The label puts the end date on a second line after "~\r\n".
		assertTrue(label(book).contains("~\r\n" + t));
		assertEquals(2, a.getCount());
		assertTrue(row(a, "wid", in) >= 0 && row(a, "uid", cin) >= 0 && row(a, "wid", out) < 0);

		// Previous moves the whole 11-day range back.
		a = click(book, R.id.book_date_last_bt);
		// Moving t-10..t back by its full 11 days gives t-21..t-11, which holds only the day -20
		// entry.
		assertTrue(label(book).startsWith(t.minusDays(21) + ""));
		assertEquals(1, a.getCount());
		assertEquals(0, row(a, "wid", out));
	}

	@Test
	public void offlineShowsLocalEntriesOnlyAndTotalsDoNotAddUp() throws Exception {
		login();
		// The same day has a cloud 120 and a local 100; offline, only the local one may appear.
		exp(today + " 08:00", "120");
		localExp(today + " 10:00", "100");
		offline();
		Book book = openBook().get();
		assertEquals("搜尋與顯示均以未上傳帳目作呈現", toast());
		ListAdapter a = list(book);
		assertEquals(1, a.getCount());
		assertEquals(R.mipmap.icon06_1, ((Map<?, ?>) a.getItem(0)).get("datasource"));
		click(book, R.id.book_reload_bt);
		// Two offline reloads must not add the local amounts again: the totals still show $100 of
		// spending.
		click(book, R.id.book_reload_bt);
		String s = stats(book);
		assertTrue(s, s.contains("整體統計(新台幣)\r\n消費 $100\r\n收入 $0\r\n"));
	}

	@Test
	public void unknownItemOrAccountAsksToSync() throws Exception {
		login();
		// Item 9999 is absent locally, so Book cannot name today's cloud expense.
		cloud("ztype", "EXP", "zdate", today + " 10:00", "zmoney", "1", "paccid", cash, "ptopid", food, "pitemid", "9999");
		cloud("ztype", "INC", "zdate", LocalDate.now().minusDays(1) + " 10:00", "zmoney", "1", "paccid", usd, "ptopid", pay, "pitemid", salary);
		// Removing the USD account locally leaves yesterday's cloud income with an account Book
		// cannot find.
		db().delete("account_data", "uid=?", new String[]{usd});
		Book book = openBook().get();
		// The unknown item is reported first; confirming starts the item settings screen and
		// finishes Book.
		waitFor(() -> msg().contains("[科目清單]"));
		ok();
		assertEquals(Config_items_top.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		assertTrue(book.isFinishing());

		Book again = openBook().get();
		// Moving back to the previous day shows the income without a local account, which leads to
		// MyAccount instead.
		again.findViewById(R.id.book_date_last_bt).performClick();
		waitFor(() -> msg().contains("[帳戶]"));
		ok();
		assertEquals(MyAccount.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bookFollowsItsSettingsWhenItComesBack() throws Exception {
		login();
		LocalDate fifth = LocalDate.now().withDayOfMonth(5);
		// With the month starting on day 5, the period runs from the fifth through the day before
		// the next month's fifth: in1 and in2 are inside, the entry on the 4th is before it, and
		// out starts the next period.
		String in1 = localExp(fifth + " 10:00", "1"), in2 = exp(fifth.plusMonths(1).minusDays(1) + " 10:00", "2");
		exp(fifth.minusDays(1) + " 10:00", "3");
		String out = localExp(fifth.plusMonths(1) + " 10:00", "4");
		String late = exp(fifth.plusMonths(2).plusDays(5) + " 10:00", "5");
		ActivityController<Book> bc = openBook();
		bc.get().findViewById(R.id.book_config_bt).performClick();
		// Book is paused and stopped as it would be when the settings screen covers it.
		bc.pause().stop();
		ActivityController<Book_config> cc = open(bc.get());
		Book_config config = cc.get();
		assertEquals("由近到遠", text(config, R.id.book_config_date_order_txt));
		assertEquals("日", text(config, R.id.book_config_date_range_txt));
		assertEquals("1", text(config, R.id.book_config_date_startday_txt));
		// Each pair is a settings row and the option index picked from its list: order 0 (由遠到近),
		// range 1 (月), start day 4 (the day 5).
		int[][] picks = {{R.id.book_config_date_order, 0}, {R.id.book_config_date_range, 1}, {R.id.book_config_date_startday, 4}};
		for (int[] p : picks) {
			config.findViewById(p[0]).performClick();
			pick(p[1]);
		}
		assertEquals("由遠到近", text(config, R.id.book_config_date_order_txt));
		assertEquals("月", text(config, R.id.book_config_date_range_txt));
		assertEquals("5", text(config, R.id.book_config_date_startday_txt));
		// All three settings are stored as strings in the book_config preferences.
		assertEquals("1", app.getSharedPreferences("book_config", 0).getString("date_order", ""));
		assertEquals("1", app.getSharedPreferences("book_config", 0).getString("date_range", ""));
		assertEquals("5", app.getSharedPreferences("book_config", 0).getString("date_startday", ""));
		config.findViewById(R.id.include_top_back).performClick();
		assertTrue(config.isFinishing());

		Book old = bc.get();
		bc.restart().start().resume();
		// Book is expected to replace itself with a new instance when it returns after its
		// settings changed; the wait covers that.
		waitFor(() -> bc.get() != old);
		Book book = bc.get();
		ListAdapter a = loaded(book, null);
		assertEquals(fifth.toString().substring(0, 7), label(book));
		assertEquals(app.getColor(R.color.bt_on), ((ColorDrawable) book.findViewById(R.id.book_month_bt).getBackground()).getColor());
		assertEquals(2, a.getCount());
		// Oldest-first order puts the entry on the fifth before the one on the period's last day.
		assertEquals(0, row(a, "wid", in1));
		assertEquals(1, row(a, "uid", in2));
		a = click(book, R.id.book_date_next_bt);
		assertEquals(fifth.plusMonths(1).toString().substring(0, 7), label(book));
		assertEquals(1, a.getCount());
		assertEquals(0, row(a, "wid", out));
	}

	@Test
	public void uploadSendsLocalEntriesThatBookThenShowsFromTheCloud() throws Exception {
		login();
		localExp(today + " 10:00", "100");
		local("income", "ptopid", pay, "pitemid", salary, "paccid", cash, "zdate", today + " 11:00", "zmoney", "50");
		// The transfer row uses literal top and item ids; the test only counts it among the
		// uploaded rows.
		local("transfer", "ptopid", "1", "pitemid", "2", "pfromaccid", cash, "ptoaccid", usd, "zdate", today + " 12:00", "zmoney", "30", "zfee", "0", "ztomoney", "1");
		tap(index, 4);
		Activity upload = open(index).get();
		assertTrue(upload instanceof Upload);
		waitFor(upload::isFinishing);
		assertEquals("已上傳3筆帳目", toast());
		// getcount() reports the local entries still waiting, so 0 means all three left the local
		// tables.
		assertEquals(0, index.getcount());

		ListAdapter a = list(openBook().get());
		assertEquals(3, a.getCount());
		// After uploading, each row comes back from the server, shown with the cloud icon.
		for (int i = 0; i < 3; i++) assertEquals(R.mipmap.icon05_1, ((Map<?, ?>) a.getItem(i)).get("datasource"));
	}

	@Test
	public void autoUploadSendsWaitingEntriesWhenIndexOrBookAsks() throws Exception {
		login();
		localExp(today + " 10:00", "100");
		localExp(today + " 11:00", "200");
		// With auto_upload "0", returning to Index must start nothing; with "1" it starts Upload.
		app.getSharedPreferences("setting", 0).edit().putString("auto_upload", "0").commit();
		EntriesTest.resume(index);
		assertNull(shadowOf(index).peekNextStartedActivity());
		app.getSharedPreferences("setting", 0).edit().putString("auto_upload", "1").commit();
		EntriesTest.resume(index);
		Activity upload = open(index).get();
		assertTrue(upload instanceof Upload);
		waitFor(upload::isFinishing);
		assertEquals("已上傳2筆帳目", toast());
		assertEquals(0, index.getcount());

		// A failed automatic upload is not tried again on the next return to Index.
		localExp(today + " 12:00", "300");
		// Points the API at a local port where the request fails, which Upload reports as
		// error_400.
		System.setProperty("tolink.api", "http://127.0.0.1:1/api/");
		EntriesTest.resume(index);
		upload = open(index).get();
		waitFor(upload::isFinishing);
		assertEquals(app.getString(R.string.error_400), toast());
		EntriesTest.resume(index);
		// The sleep and idle let any delayed start happen before asserting that none did.
		Thread.sleep(300);
		idle();
		assertNull(shadowOf(index).peekNextStartedActivity());

		// Book's 更新 still sends them.
		System.setProperty("tolink.api", server.baseUrl());
		Book book = openBook().get();
		book.findViewById(R.id.book_reload_bt).performClick();
		upload = open(book).get();
		waitFor(upload::isFinishing);
		assertEquals(0, index.getcount());
	}

	@Test
	public void uploadStopsAtAnErrorAndNeedsTheNetwork() throws Exception {
		login();
		localExp(today + " 10:00", "100");
		// Account 999 does not exist, so the upload sends the first entry, then stops with that
		// error, leaving one waiting.
		local("expense", "ptopid", food, "pitemid", breakfast, "paccid", "999", "zdate", today + " 11:00", "zmoney", "5");
		tap(index, 4);
		Activity upload = open(index).get();
		waitFor(upload::isFinishing);
		assertEquals("已上傳1筆帳目, 帳戶不存在", toast());
		assertEquals(1, index.getcount());
		assertTrue(((GlobalVariable) app).uploadReTry); // only an automatic upload stops the retries

		offline();
		tap(index, 4);
		upload = open(index).get();
		// Offline, Upload finishes at once, shows no_net and starts nothing, and the waiting entry
		// stays.
		assertTrue(upload.isFinishing());
		waitToast(app.getString(R.string.no_net));
		assertEquals(1, index.getcount());
		assertNull(shadowOf(upload).peekNextStartedActivity());
	}

	@Test
	public void changingTheDayClosesTheEntryCursors() throws Exception {
		login();
		Book book = openBook().get();
		List<Cursor> opened = new CopyOnWriteArrayList<>();
		// The helper is replaced after the first load, so only the selects made by the day change
		// are recorded.
		book.dbHelper = new MySQLiteOpenHelper(book, "GarraTor_db", null) {
			@Override
			public Cursor select(String t, String[] cols, String sel, String[] args, String g, String h, String o) {
				Cursor c = super.select(t, cols, sel, args, g, h, o);
				opened.add(c);
				return c;
			}
		};
		click(book, R.id.book_date_last_bt);
		// One day change makes three selects, and each returned cursor must be closed once the
		// list is built.
		assertEquals(3, opened.size());
		for (Cursor c : opened) assertTrue(c.isClosed());
	}

	@Test
	public void onlineReloadLeavesTheShownRowsUntilTheNewListIsSet() throws Exception {
		login();
		exp(today + " 08:00", "120");
		Book book = openBook().get();
		exp(today + " 09:00", "30");
		ListView lv = book.findViewById(R.id.book_lv);
		ListAdapter old = list(book);
		book.findViewById(R.id.book_reload_bt).performClick();
		// Right after the reload tap, the old adapter still shows the single 120 row; only the
		// next adapter has both entries.
		assertEquals(1, old.getCount());
		assertEquals("120", text(old.getView(0, null, lv), R.id.Book_money_tv));
		assertEquals(2, loaded(book, old).getCount());
	}
}
