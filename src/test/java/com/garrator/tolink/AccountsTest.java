/*
 * Drives the account screens the way a user does, through AppTestBase's helpers: log in, tap
 * Index's row 3, then read list rows, toasts, dialogs and the intents each screen starts. Each
 * test seeds the test server with call() before the list opens, so the first download picks the
 * data up, or edits the local database through db() to reach a state the server never sends.
 * Results are checked both on screen and on the server, through serverAccount, and locally through
 * count(). The private helpers below only read or tap views and keep no state between tests.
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
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The accounts: the list (MyAccount), add/edit/delete (Account_edit), an account's month, the filter. */
public class AccountsTest extends AppTestBase {
	/**
	 * Set once when the class loads, in the yyyy-MM-dd form that the list header and the detail
	 * title print, so it can be compared with them directly.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/** Taps Index's 帳戶 and returns the list shown after the first download. */
	private MyAccount accounts(Index index) throws Exception {
		// With auto_download on, the screen that Index opens starts another screen once its
		// download is done. The second next() returns that one, the list the tests inspect.
		tap(index, 3);
		return (MyAccount) next(next(index));
	}

	private JSONObject serverAccount(String name) throws Exception {
		// The reply is a JSON array of account objects. The first one whose zaccname matches is
		// returned, and null means no such account, which the delete test relies on.
		JSONArray a = new JSONArray(call("getUserAccounts"));
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("zaccname").equals(name)) return a.getJSONObject(i);
		return null;
	}

	private static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a fresh view from its current data, so rows
		// can be read even when they are not laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The names shown in the account list, row 0 being the header. */
	private static String names(Activity a) {
		ListView lv = a.findViewById(R.id.account_listView);
		StringBuilder s = new StringBuilder();
		// Starts at 1 to skip the header. Names are joined by spaces and trimmed, so an empty list
		// gives "", as the filter test expects.
		for (int i = 1; i < lv.getAdapter().getCount(); i++) s.append(text(row(lv, i), R.id.ItemTitle1)).append(' ');
		return s.toString().trim();
	}

	private String statistics(MyAccount a) {
		// The count button shows an AlertDialog whose message holds the totals. It is dismissed
		// after reading so a later dialog() does not return it.
		a.findViewById(R.id.account_count_bt).performClick();
		AlertDialog d = (AlertDialog) dialog();
		String s = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.dismiss();
		return s;
	}

	private void tapRow(Activity a, int list, int position) {
		((ListView) a.findViewById(list)).performItemClick(null, position, position);
	}

	@Test
	public void listShowsAccountsTotalsAndHelp() throws Exception {
		Index index = login(USER, PASS);
		String cash = serverAccount("現金").getString("uid");
		// A 1500 expense on 現金. With its default amount of 1000, seen in the opening-balance test,
		// its balance becomes 1000 - 1500 = -500, the value row 1 shows.
		call("updateUserBook", "urAction", "NEW", "records", "{\"ztype\":\"EXP\",\"paccid\":\"" + cash + "\",\"zdate\":\"" + TODAY + "\",\"zmoney\":\"1500\"}");
		// pgcurrency 3 is shown as 日圓 in the statistics below, so this 500 appears under its own
		// currency line.
		call("updateUserAccount", "urAction", "NEW", "records", "{\"pgbaccid\":\"4\",\"pgcurrency\":\"3\",\"zaccname\":\"零錢包\",\"zdefmoney\":\"500\"}");
		MyAccount acc = accounts(index); // auto_download "1": the first open downloads
		ListView lv = acc.findViewById(R.id.account_listView);
		assertEquals("更新日期:" + TODAY, text(row(lv, 0), R.id.textview1));
		assertEquals("現金 美金存款 零錢包", names(acc));
		View r = row(lv, 1);
		assertEquals("現金|啟用|-500|新台幣", text(r, R.id.ItemTitle2) + "|" + text(r, R.id.ItemTitle3) + "|" + text(r, R.id.ItemText1) + "|" + text(r, R.id.ItemText2));
		// A negative balance is drawn in red. Row 2's positive 100 must not be.
		assertEquals(Color.RED, ((TextView) r.findViewById(R.id.ItemText1)).getCurrentTextColor());
		r = row(lv, 2);
		assertEquals("金融帳戶|100|美元", text(r, R.id.ItemTitle2) + "|" + text(r, R.id.ItemText1) + "|" + text(r, R.id.ItemText2));
		assertNotEquals(Color.RED, ((TextView) r.findViewById(R.id.ItemText1)).getCurrentTextColor());
		// The NTD total is followed by one line per currency, in list order, each in that
		// currency's own amount.
		assertEquals("餘額統計(新台幣):$2,605\n依照幣別\n新台幣:$-500\n美元:$100\n日圓:$500\n", statistics(acc));

		acc.findViewById(R.id.account_description_bt).performClick();
		// The help button starts a view intent for the fixed help page instead of opening a screen
		// of the app.
		Intent help = shadowOf(acc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://www.sample-host.example/mobile/books.php?uLv2=114#page118", help.getDataString());

		// A currency the table lacks: the row shows none and is left out of the totals; the next row
		// does not take the previous row's currency, and an unknown first row does not break the list.
		// A currency's own total keeps its decimals.
		db().update("account_data", new String[] { "pgcurrency" }, new String[] { "9" }, "zaccname=? or zaccname=?", new String[] { "現金", "零錢包" });
		db().update("account_data", new String[] { "zbalance" }, new String[] { "-12.5" }, "zaccname=?", new String[] { "美金存款" });
		// A new screen reads the edited local rows. The assertions show that no download
		// overwrites them first.
		MyAccount again = start(MyAccount.class);
		lv = again.findViewById(R.id.account_listView);
		assertEquals("|美元|", text(row(lv, 1), R.id.ItemText2) + "|" + text(row(lv, 2), R.id.ItemText2) + "|" + text(row(lv, 3), R.id.ItemText2));
		// Only 美金存款's -12.5 is left in the totals, so the NTD sum -375 comes from it alone, and
		// its own line keeps the decimal as -12.5.
		assertEquals("餘額統計(新台幣):$-375\n依照幣別\n美元:$-12.5\n", statistics(again));
	}

	@Test
	public void reloadDownloadsAndReportsFailures() throws Exception {
		Index index = login(USER, PASS);
		// With auto_download "0", opening the list shows local rows only. This lets the test see
		// 撲滿, which exists only on the server, appear after a reload.
		app.getSharedPreferences("setting", 0).edit().putString("auto_download", "0").commit();
		call("updateUserAccount", "urAction", "NEW", "records", "{\"pgbaccid\":\"1\",\"pgcurrency\":\"1\",\"zaccname\":\"撲滿\"}");
		tap(index, 3);
		MyAccount acc = (MyAccount) next(index);
		idle();
		// Idling and finding no started activity proves that no download screen was launched on
		// opening.
		assertNull(shadowOf(acc).peekNextStartedActivity()); // no download on opening
		assertEquals("現金 美金存款", names(acc));

		acc.findViewById(R.id.account_reload_bt).performClick();
		waitToast("更新成功");
		// A successful reload starts a new MyAccount. The assertions run against that one.
		acc = (MyAccount) next(acc);
		assertEquals("現金 美金存款 撲滿", names(acc));

		// No answer: the wait ends with a message; a refused login shows the server's text.
		System.setProperty("tolink.api", "http://127.0.0.1:1/api/");
		acc.findViewById(R.id.account_reload_bt).performClick();
		waitToast(app.getString(R.string.error_400));
		// The progress dialog must be closed after a failure too, or the screen would stay
		// blocked.
		assertFalse(dialog().isShowing());
		System.setProperty("tolink.api", server.baseUrl());
		// Only the locally stored password changes, so the server refuses the login and its own
		// error text becomes the toast.
		app.getSharedPreferences("user", 0).edit().putString("pass", "wrong").commit();
		acc.findViewById(R.id.account_reload_bt).performClick();
		waitToast("帳號或密碼錯誤,請重新登入");
		assertFalse(dialog().isShowing());
		// Neither failure touches the list already shown.
		assertEquals("現金 美金存款 撲滿", names(acc));
	}

	@Test
	public void dragSortSavesOrderAndCancelLeavesSorting() throws Exception {
		// Created before login so the first download lists three accounts for the drags below.
		call("updateUserAccount", "urAction", "NEW", "records", "{\"pgbaccid\":\"4\",\"pgcurrency\":\"1\",\"zaccname\":\"悠遊卡\"}");
		MyAccount acc = accounts(login(USER, PASS));
		ListView lv = acc.findViewById(R.id.account_listView);
		acc.findViewById(R.id.account_sort_bt).performClick();
		// Sort mode swaps the add button for the save button.
		assertEquals(View.GONE, acc.findViewById(R.id.account_add_bt).getVisibility());
		assertEquals(View.VISIBLE, acc.findViewById(R.id.account_savesort_bt).getVisibility());
		// While sorting, a row tap must not open the editor.
		tapRow(acc, R.id.account_listView, 1); // a tap while sorting opens nothing
		assertNull(shadowOf(acc).peekNextStartedActivity());

		// Row 0 is the header. A drop onto it leaves the order as it was.
		drag(lv, 2, 0); // the header takes no drop
		assertEquals("現金 美金存款 悠遊卡", names(acc));
		// Dropping row 3 on row 1 makes those two rows trade places: 現金 美金存款 悠遊卡 becomes 悠遊卡 美金存款
		// 現金, and 美金存款 stays in the middle.
		drag(lv, 3, 1);
		assertEquals("悠遊卡 美金存款 現金", names(acc));
		acc.findViewById(R.id.account_savesort_bt).performClick();
		assertEquals(View.VISIBLE, acc.findViewById(R.id.account_sort_bt).getVisibility());
		waitFor(() -> { // 儲存 sends every row's order with EDIT
			try {
				// The save runs in the background, so the server is polled until the zorder values
				// rise strictly in the new order.
				return Integer.parseInt(serverAccount("悠遊卡").getString("zorder")) < Integer.parseInt(serverAccount("美金存款").getString("zorder"))
						&& Integer.parseInt(serverAccount("美金存款").getString("zorder")) < Integer.parseInt(serverAccount("現金").getString("zorder"));
			} catch (Exception e) { throw new AssertionError(e); }
		});
		// Waits for the save's progress dialog to close before starting the next sort.
		waitFor(() -> !dialog().isShowing());

		acc.findViewById(R.id.account_sort_bt).performClick();
		// Swaps rows 2 and 1 on screen only. The cancel below must not send this order.
		drag(lv, 2, 1);
		assertEquals("美金存款 悠遊卡 現金", names(acc));
		acc.findViewById(R.id.account_cancelsort_bt).performClick();
		assertEquals(View.GONE, acc.findViewById(R.id.account_cancelsort_bt).getVisibility());
		assertEquals(View.VISIBLE, acc.findViewById(R.id.account_count_bt).getVisibility());
		// Cancelling leaves sort mode, so the rows' drag handles are hidden again.
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.imageView1).getVisibility());
		// The server still has the saved order, with 悠遊卡 before 美金存款, which proves the cancel sent
		// nothing.
		assertTrue(Integer.parseInt(serverAccount("悠遊卡").getString("zorder")) < Integer.parseInt(serverAccount("美金存款").getString("zorder")));
	}

	@Test
	public void addEditAndDeleteAnAccount() throws Exception {
		MyAccount acc = accounts(login(USER, PASS));
		acc.findViewById(R.id.account_add_bt).performClick();
		Account_edit edit = (Account_edit) next(acc);
		ListView lv = edit.findViewById(R.id.account_edit_listView);
		assertEquals(View.GONE, edit.findViewById(R.id.account_del_bt).getVisibility());
		// Row 5 onward holds the credit-card fields, which stay hidden until the credit-card type
		// is chosen.
		assertEquals(View.GONE, row(lv, 5).findViewById(R.id.ac_edit_linear).getVisibility());
		View save = edit.findViewById(R.id.account_add_bt);
		save.performClick();
		// Saving checks type first, then currency, then name. Each missing value stops the save
		// with its own toast.
		assertEquals("帳戶類型未選擇!", toast());
		tapRow(edit, R.id.account_edit_listView, 0);
		pick(1);
		assertEquals("信用卡〉", text(row(lv, 0), R.id.ac_edit_field_2) + text(row(lv, 0), R.id.ac_edit_field_3));
		assertEquals(View.VISIBLE, row(lv, 5).findViewById(R.id.ac_edit_linear).getVisibility());
		save.performClick();
		assertEquals("幣別資訊未選擇!", toast());
		tapRow(edit, R.id.account_edit_listView, 1);
		pick(0);
		save.performClick();
		assertEquals("名稱未填寫!", toast());
		// An 11-character name is refused with the length toast and the dialog's value is not
		// taken. The second, valid name is then accepted.
		for (String name : new String[] { "12345678901", "旅遊卡" }) {
			tapRow(edit, R.id.account_edit_listView, 2);
			((TextView) dialog().findViewById(R.id.ac_text1)).setText(name);
			ok();
		}
		assertEquals("文字長度需大於0小於10", toast());
		assertEquals("旅遊卡〉", text(row(lv, 2), R.id.ac_edit_field_2) + text(row(lv, 2), R.id.ac_edit_field_3));
		// Each entry is an editor row followed by keypad keys. Row 3 gets 1,2,0,0, shown as
		// "1,200". Row 7 gets 5,0,0,0,0, shown as "50,000". Row 8 gets 1,5, which the server later
		// stores as zvisarate 15.
		int[][] keys = { { 3, R.id.n1_bt, R.id.n2_bt, R.id.n0_bt, R.id.n0_bt }, { 7, R.id.n5_bt, R.id.n0_bt, R.id.n0_bt, R.id.n0_bt, R.id.n0_bt }, { 8, R.id.n1_bt, R.id.n5_bt } };
		for (int[] k : keys) {
			tapRow(edit, R.id.account_edit_listView, k[0]);
			for (int i = 1; i < k.length; i++) dialog().findViewById(k[i]).performClick();
			ok();
		}
		assertEquals("1,200〉", text(row(lv, 3), R.id.ac_edit_field_2) + text(row(lv, 3), R.id.ac_edit_field_3));
		assertEquals("50,000", text(row(lv, 7), R.id.ac_edit_field_2));
		tapRow(edit, R.id.account_edit_listView, 5);
		// Item 4 of the closing-day list is stored as zenddate 5, and item 19 of the pay-day list
		// below as 20.
		pick(4);
		tapRow(edit, R.id.account_edit_listView, 6);
		pick(19);
		assertEquals("20〉", text(row(lv, 6), R.id.ac_edit_field_2) + text(row(lv, 6), R.id.ac_edit_field_3));
		tapRow(edit, R.id.account_edit_listView, 4);
		// Status item 1 is sent as CLOSE and shown as 關閉 when the account is edited later.
		pick(1);
		save.performClick();
		waitToast("更新成功");
		// After the save the editor starts a screen that in turn starts the refreshed list, so two
		// next() calls are needed.
		acc = (MyAccount) next(next(edit));
		assertEquals("現金 美金存款 旅遊卡", names(acc));
		JSONObject s = serverAccount("旅遊卡");
		assertEquals("2|1|1200|CLOSE|5|20|50000|15", s.getString("pgbaccid") + "|" + s.getString("pgcurrency") + "|" + s.getString("zdefmoney") + "|" + s.getString("zstatus")
				+ "|" + s.getString("zenddate") + "|" + s.getString("zpaydate") + "|" + s.getString("zvisamoney") + "|" + s.getString("zvisarate"));

		// Edit: the stored values come back, the new name is sent with EDIT.
		tapRow(acc, R.id.account_listView, 3);
		edit = (Account_edit) next(acc);
		lv = edit.findViewById(R.id.account_edit_listView);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.account_del_bt).getVisibility());
		assertEquals("信用卡 新台幣 旅遊卡 1,200 關閉 5", text(row(lv, 0), R.id.ac_edit_field_2) + " " + text(row(lv, 1), R.id.ac_edit_field_2) + " " + text(row(lv, 2), R.id.ac_edit_field_2)
				+ " " + text(row(lv, 3), R.id.ac_edit_field_2) + " " + text(row(lv, 4), R.id.ac_edit_field_2) + " " + text(row(lv, 5), R.id.ac_edit_field_2));
		tapRow(edit, R.id.account_edit_listView, 2);
		((TextView) dialog().findViewById(R.id.ac_text1)).setText("旅行卡");
		ok();
		edit.findViewById(R.id.account_add_bt).performClick();
		waitToast("更新成功");
		acc = (MyAccount) next(next(edit));
		assertEquals("現金 美金存款 旅行卡", names(acc));
		// Only the name changed, so the edit must resend the stored default amount unchanged.
		assertEquals("1200", serverAccount("旅行卡").getString("zdefmoney"));

		// Delete: refused while a local entry uses the account, else asked, sent with DELE.
		String cash = serverAccount("現金").getString("uid");
		// A local expense whose paccid is 現金's uid is what blocks deleting that account.
		db().insert("expense", new String[] { "paccid", "zmoney" }, new String[] { cash, "50" });
		tapRow(acc, R.id.account_listView, 1);
		edit = (Account_edit) next(acc);
		edit.findViewById(R.id.account_del_bt).performClick();
		assertEquals("此帳戶已經被帳目使用，不能刪除!", toast());
		tapRow(acc, R.id.account_listView, 3);
		edit = (Account_edit) next(acc);
		edit.findViewById(R.id.account_del_bt).performClick();
		// Deletion asks first. The positive button sends DELE.
		ok();
		waitToast("刪除成功");
		Account_edit deleted = edit;
		// The editor closes itself after a successful delete.
		waitFor(deleted::isFinishing);
		assertNull(serverAccount("旅行卡"));
		// The account is also removed from the local table, not only from the server.
		assertEquals(0, count("account_data", "zaccname=?", "旅行卡"));
	}

	@Test
	public void editorLabelsAndRowsFollowEachAccount() throws Exception {
		MyAccount acc = accounts(login(USER, PASS));
		// With an opening balance present, row 3 shows it under the 期初金額 label. Tapping that row
		// only explains that it can be changed on the website.
		db().update("account_data", new String[] { "zbasedate", "zbasemoney" }, new String[] { "2024-01-01", "800" }, "zaccname=?", new String[] { "現金" });
		// Making 美金存款 a credit card locally, without an opening balance, checks that row 3 then
		// falls back to the 初始金額 label and the card rows show.
		db().update("account_data", new String[] { "pgbaccid" }, new String[] { "2" }, "zaccname=?", new String[] { "美金存款" });
		tapRow(acc, R.id.account_listView, 1);
		Account_edit edit = (Account_edit) next(acc);
		ListView lv = edit.findViewById(R.id.account_edit_listView);
		assertEquals("期初金額 800", text(row(lv, 3), R.id.ac_edit_field_1) + " " + text(row(lv, 3), R.id.ac_edit_field_2));
		tapRow(edit, R.id.account_edit_listView, 3);
		assertEquals("期初金額請前往網站進行修改", toast());
		edit.findViewById(R.id.include_top_back).performClick();

		tapRow(acc, R.id.account_listView, 2); // a credit card without an opening balance
		edit = (Account_edit) next(acc);
		lv = edit.findViewById(R.id.account_edit_listView);
		assertEquals("初始金額", text(row(lv, 3), R.id.ac_edit_field_1));
		assertEquals(View.VISIBLE, row(lv, 5).findViewById(R.id.ac_edit_linear).getVisibility());

		// A new account has no type yet, so its card rows stay hidden.
		acc.findViewById(R.id.account_add_bt).performClick(); // a new account shows no card rows
		edit = (Account_edit) next(acc);
		assertEquals(View.GONE, row((ListView) edit.findViewById(R.id.account_edit_listView), 5).findViewById(R.id.ac_edit_linear).getVisibility());
	}

	/** An opening balance survives the first open's download, and saving sends the default amount, not it. */
	@Test
	public void openingBalanceIsKeptAndNotSentAsTheDefault() throws Exception {
		Index index = login(USER, PASS);
		// The opening balance is set on the server before the first open, so the download that
		// open runs must carry it into the local row.
		call("updateUserAccount", "urAction", "EDIT", "records", "{\"uid\":\"" + serverAccount("現金").getString("uid") + "\",\"zbasedate\":\"2024-01-01\",\"zbasemoney\":\"800\"}");
		MyAccount acc = accounts(index); // the first open's download keeps the opening balance
		assertEquals(1, count("account_data", "zaccname=? and zbasemoney=?", "現金", "800"));
		tapRow(acc, R.id.account_listView, 1);
		Account_edit edit = (Account_edit) next(acc);
		edit.findViewById(R.id.account_add_bt).performClick();
		waitToast("更新成功");
		// Saving the account unchanged sends the default amount 1000, not the opening balance 800,
		// and the local row keeps 1000.
		assertEquals("1000", serverAccount("現金").getString("zdefmoney"));
		assertEquals(1, count("account_data", "zaccname=? and zdefmoney=?", "現金", "1000"));
	}

	/** With no filter saved, the list shows every type and status. */
	@Test
	public void listWithoutSavedFiltersShowsEveryAccount() throws Exception {
		login(USER, PASS);
		// Clearing the stored filters checks the no-filter default, which shows every type and
		// status.
		app.getSharedPreferences("account_config", 0).edit().clear().commit();
		assertEquals("現金 美金存款", names(start(MyAccount.class)));
	}

	@Test
	public void accountDetailShowsLastMonth() throws Exception {
		Index index = login(USER, PASS);
		String cash = serverAccount("現金").getString("uid"), usd = serverAccount("美金存款").getString("uid");
		// The first sub-item and its top item give the "top-sub" label that each detail row is
		// expected to show.
		Cursor c = db().select("item_tree", new String[] { "ptopid", "uid", "ztypename" }, "", new String[] {}, null, null, null);
		c.moveToFirst();
		Cursor t = db().select("item_top", new String[] { "ztypename" }, "uid=?", new String[] { c.getString(0) }, null, null, null);
		t.moveToFirst();
		String item = t.getString(0) + "-" + c.getString(2);
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String[] days = new String[4];
		// days[0] is today, days[1] is 3 days back and days[2] is 6 days back. The step after i ==
		// 2 is -40, so days[3] is 46 days back, outside the one-month window.
		for (int i = 0; i < 4; i++) {
			days[i] = f.format(cal.getTime());
			cal.add(Calendar.DATE, i == 2 ? -40 : -3);
		}
		String ids = "\"ptopid\":\"" + c.getString(0) + "\",\"pitemid\":\"" + c.getString(1) + "\"";
		call("updateUserBook", "urAction", "NEW", "records", "{\"ztype\":\"EXP\",\"paccid\":\"" + cash + "\",\"zdate\":\"" + days[0] + "\",\"zmoney\":\"120\",\"property\":\"N\",\"zexpnote\":\"午餐\"," + ids + "}");
		call("updateUserBook", "urAction", "NEW", "records", "{\"ztype\":\"INC\",\"paccid\":\"" + cash + "\",\"zdate\":\"" + days[2] + "\",\"zmoney\":\"3000\",\"property\":\"W\",\"zexpnote\":\"薪水\"," + ids + "}");
		call("updateUserBook", "urAction", "NEW", "records", "{\"ztype\":\"TRANS\",\"pfromaccid\":\"" + cash + "\",\"ptoaccid\":\"" + usd + "\",\"zdate\":\"" + days[1] + "\",\"zmoney\":\"300\",\"zexpnote\":\"換匯\"," + ids + "}");
		call("updateUserBook", "urAction", "NEW", "records", "{\"ztype\":\"EXP\",\"paccid\":\"" + cash + "\",\"zdate\":\"" + days[3] + "\",\"zmoney\":\"9\"}"); // too old
		// An entry on another account, which the cash detail must leave out.
		call("updateUserBook", "urAction", "NEW", "records", "{\"ztype\":\"EXP\",\"paccid\":\"" + usd + "\",\"zdate\":\"" + days[0] + "\",\"zmoney\":\"9\"}"); // another account

		MyAccount acc = accounts(index);
		tapRow(acc, R.id.account_listView, 1);
		Account_edit edit = (Account_edit) next(acc);
		edit.findViewById(R.id.account_detail_bt).performClick();
		Account_detail detail = (Account_detail) next(edit);
		ListView lv = detail.findViewById(R.id.account_detail_lv);
		waitFor(() -> lv.getAdapter() != null);
		// The title shows the account name twice.
		assertEquals("現金 現金", text(detail, R.id.include_top_tx));
		cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		assertEquals(f.format(cal.getTime()) + "~" + TODAY, text(detail, R.id.account_detail_title_text));
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = row(lv, i);
			s.append(text(r, R.id.Book_date_tv).substring(0, 10)).append(' ').append(text(r, R.id.Book_money_tv)).append(' ').append(text(r, R.id.Book_item_tv)).append(' ')
					.append(text(r, R.id.Book_property_tv)).append(' ').append(text(r, R.id.Book_description_tv)).append('\n');
		}
		// Rows are listed oldest first. Property W shows as (勞力)收入 and N as (需要)消費, a transfer
		// shows as 轉帳, and 3000 is printed as "3,000".
		String expected = days[2] + " 3,000 " + item + " (勞力)收入 薪水\n" + days[1] + " 300 " + item + " 轉帳 換匯\n" + days[0] + " 120 " + item + " (需要)消費 午餐\n";
		assertEquals(expected, s.toString());

		ListAdapter before = lv.getAdapter();
		detail.findViewById(R.id.account_detail_reload_bt).performClick();
		// A reload installs a new adapter, so the wait compares identity with the old one.
		waitFor(() -> lv.getAdapter() != before);
		assertEquals(3, lv.getAdapter().getCount());
		// Pressed twice: each download fills its own rows, so the list ends with them once.
		ListAdapter shown = lv.getAdapter();
		detail.findViewById(R.id.account_detail_reload_bt).performClick();
		Dialog first = dialog();
		detail.findViewById(R.id.account_detail_reload_bt).performClick();
		Dialog second = dialog();
		// Two quick presses each show a dialog. Only after both close and the adapter has changed
		// is the count checked, and it must still be 3 with no duplicated rows.
		waitFor(() -> !first.isShowing() && !second.isShowing() && lv.getAdapter() != shown);
		assertEquals(3, lv.getAdapter().getCount());

		detail.findViewById(R.id.account_detail_description_bt).performClick();
		// The detail's help button also opens a page through a view intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());
	}

	@Test
	public void filterSettingsShapeTheList() throws Exception {
		Index index = login(USER, PASS);
		tap(index, 3);
		Activity first = next(index);
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		// The list is built through a controller, which the pause and resume below need.
		ActivityController<MyAccount> list = Robolectric.buildActivity(MyAccount.class, shadowOf(first).getNextStartedActivity()).setup();
		MyAccount acc = list.get();
		// Each step holds the filter's view id, the item to pick, the type and status labels
		// expected before picking, and the names expected afterwards.
		String[][] steps = { { "account_field_type", "3", "不限", "不限", "美金存款" }, { "account_file_status", "2", "金融帳戶", "不限", "" } };
		for (String[] step : steps) {
			acc.findViewById(R.id.account_config_bt).performClick();
			Account_config config = (Account_config) next(acc);
			assertEquals(step[2], text(config, R.id.account_field_type_text));
			assertEquals(step[3], text(config, R.id.account_file_status_txt));
			// The view id is looked up by its resource name, because the steps hold only names.
			config.findViewById(config.getResources().getIdentifier(step[0], "id", config.getPackageName())).performClick();
			pick(Integer.parseInt(step[1]));
			config.findViewById(R.id.include_top_back).performClick();
			// Pausing and resuming makes the list reread the filters that the config screen saved.
			list.pause().resume();
			// Type 3 leaves only 美金存款. Then the CLOSE status matches no account, so the list is
			// empty.
			assertEquals(step[4], names(acc));
		}
		assertEquals("3", app.getSharedPreferences("account_config", 0).getString("field_type", ""));
		assertEquals("CLOSE", app.getSharedPreferences("account_config", 0).getString("file_status", ""));
		// With no rows left, the totals are $0 and no currency lines follow.
		assertEquals("餘額統計(新台幣):$0\n依照幣別\n", statistics(acc));
	}
}
