/*
 * Robolectric tests of the item settings, run on a 360 by 800 dp screen: main items with their
 * three group tabs, and the sub-items under one main item. Each test reaches the screens from
 * login through real taps and edits through the item dialog. It then checks up to three places:
 * the rows drawn in the ListView, the local item_top or item_tree table, and the server's list
 * from getUserItems. In the tests, level "2" holds main items and level "3" sub-items, each linked
 * to its parent by ptopid. serverEdit, call and direct db() writes set up states the UI alone
 * would need other devices or many taps to reach.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Main items and sub-items: 設定 → 科目清單 → Config_items_top, its modify screen, Config_items_tree and its modify screen. */
@Config(qualifiers = "w360dp-h800dp")
public class ItemsTest extends AppTestBase {

	// ---- helpers ----

	/** Logs in and opens 設定 → 科目清單. */
	private Config_items_top items() throws Exception {
		// Row 5 of Index is 設定, and position 2 of its list is 科目清單.
		Index index = login(USER, PASS);
		tap(index, 5);
		Activity config = next(index);
		((ListView) config.findViewById(R.id.config_lv)).performItemClick(null, 2, 0);
		return (Config_items_top) next(config);
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The rows shown: name and the second column, e.g. "餐飲 啟用". */
	private String rows(ListView lv) {
		// idle() runs first so pending adapter changes are laid out. Only ListView children are
		// read, so rows off screen are left out, and the @Config screen size bounds how many can
		// appear.
		idle();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			s.append(i > 0 ? "," : "").append(((TextView) lv.getChildAt(i).findViewById(R.id.TextView1)).getText())
					.append(' ').append(((TextView) lv.getChildAt(i).findViewById(R.id.TextView2)).getText());
		return s.toString();
	}

	/** Clicks a row as a tap does and starts the screen it asks for. */
	private Activity open(Activity from, int row) throws Exception {
		ListView lv = from.findViewById(R.id.items_list_lv);
		idle();
		// Passing both the row's child view and its position mirrors a real tap, so the listener
		// can use either one.
		lv.performItemClick(lv.getChildAt(row), row, 0);
		return next(from);
	}

	/** Fills the open item dialog (name, order, check box) and presses its positive button. */
	private void fill(String name, String order, boolean checked) {
		// This is the framework AlertDialog, not appcompat. When validation fails, the tests
		// expect a toast and the dialog no longer showing.
		AlertDialog d = (AlertDialog) dialog();
		((EditText) d.findViewById(R.id.EditText1)).setText(name);
		((EditText) d.findViewById(R.id.EditText2)).setText(order);
		((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(checked);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private List<JSONObject> serverItems(String level) throws Exception {
		// Fetches every item of one level from the server, as a JSON array.
		JSONArray a = new JSONArray(call("getUserItems", "searchLevel", level));
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private String uid(String level, String name) throws Exception {
		// Returns the uid of the first item with that name, or null, so names are taken as unique
		// within a level.
		for (JSONObject o : serverItems(level)) if (o.getString("ztypename").equals(name)) return o.getString("uid");
		return null;
	}

	/** The server's items of one level under ptopid, by zorder: "name:zorder ...". */
	private String server(String level, String ptopid) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : serverItems(level)) if (o.getString("ptopid").equals(ptopid)) l.add(o);
		// Sorts numerically, so "10" comes after "9". A missing zorder gives optString "", which
		// makes parseInt throw. Example result: "餐飲:1 交通:2 居家:3".
		l.sort((a, b) -> Integer.parseInt(a.optString("zorder")) - Integer.parseInt(b.optString("zorder")));
		StringBuilder s = new StringBuilder();
		for (JSONObject o : l) s.append(s.length() > 0 ? " " : "").append(o.optString("ztypename")).append(':').append(o.optString("zorder"));
		return s.toString();
	}

	/** The same for the local table. */
	private String local(String table, String ptopid) {
		// CAST makes SQLite order zorder as a number, matching server()'s sort so the two strings
		// can be compared directly.
		Cursor c = db().select(table, new String[]{"ztypename", "zorder"}, "ptopid=?", new String[]{ptopid}, null, null, "CAST(zorder AS INTEGER)");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(s.length() > 0 ? " " : "").append(c.getString(0)).append(':').append(c.getString(1));
		c.close();
		return s.toString();
	}

	/** Changes an item on the server, as another device would. */
	private void serverEdit(String level, String name, String field, String value) throws Exception {
		// The uid is looked up by the item's current name, so a call must use the name as it is
		// before any rename it makes.
		call("updateUserItem", "urAction", "EDIT", "searchLevel", level, "records",
				new JSONObject().put("uid", uid(level, name)).put(field, value).toString());
	}

	// ---- main items ----

	@Test
	public void tabsListGroupsAndOpenSubItemsAndHelp() throws Exception {
		Config_items_top top = items();
		ListView lv = top.findViewById(R.id.items_list_lv);
		// Tab state is read as the colour of each button's ColorDrawable background: bt_on for the
		// selected tab, bt_off for the one left.
		int on = app.getColor(R.color.bt_on), off = app.getColor(R.color.bt_off);
		assertEquals("餐飲 啟用,交通 啟用,居家 啟用", rows(lv));
		assertEquals(on, ((ColorDrawable) top.findViewById(R.id.items_consumption_bt).getBackground()).getColor());
		click(top, R.id.items_income_bt);
		assertEquals("薪資 啟用,投資 啟用", rows(lv));
		assertEquals(on, ((ColorDrawable) top.findViewById(R.id.items_income_bt).getBackground()).getColor());
		assertEquals(off, ((ColorDrawable) top.findViewById(R.id.items_consumption_bt).getBackground()).getColor());
		click(top, R.id.items_transfer_bt);
		assertEquals("轉帳 啟用", rows(lv));
		assertEquals(on, ((ColorDrawable) top.findViewById(R.id.items_transfer_bt).getBackground()).getColor());

		// The help button sends an ACTION_VIEW intent for the items FAQ page instead of starting
		// an activity of the app.
		click(top, R.id.items_description_bt);
		Intent help = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://www.app.example/ztw/faq/app?t=Android&k=ITEM", help.getDataString());

		// The transfer tab is showing, so button1 on row 0 opens the sub-items of 轉帳.
		lv.getChildAt(0).findViewById(R.id.button1).performClick();
		Config_items_tree tree = (Config_items_tree) next(top);
		assertEquals("主科目 - 轉帳", text(tree, R.id.items_tree_top_tv));
		assertEquals("存款 啟用,提款 啟用", rows(tree.findViewById(R.id.items_list_lv)));
	}

	@Test
	public void olderMainItemsScreenShowsItsList() throws Exception {
		login(USER, PASS);
		ListView lv = start(Config_items_top_back.class).findViewById(R.id.items_list_lv);
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void addMainItemIsSentAndStoredWithServerUid() throws Exception {
		Config_items_top top = items();
		click(top, R.id.items_income_bt);
		click(top, R.id.items_add_bt);
		assertEquals(true, dialog().isShowing());
		// An unchecked box means disabled: the row shows 關閉 and the local zenable is "N".
		fill("股票", "3", false);
		waitToast("更新成功");
		// Polled because the list changes only after the save request returns.
		waitFor(() -> "薪資 啟用,投資 啟用,股票 關閉".equals(rows(top.findViewById(R.id.items_list_lv))));
		// ptopid "2" is the income group, where the new item follows 薪資 and 投資 as third.
		assertEquals("薪資:1 投資:2 股票:3", server("2", "2"));
		Cursor c = db().select("item_top", new String[]{"uid", "zenable"}, "ztypename=?", new String[]{"股票"}, null, null, null);
		assertTrue(c.moveToNext());
		// The local row must hold the uid the server assigned, so later edits and deletes point at
		// the same record.
		assertEquals(uid("2", "股票"), c.getString(0));
		assertEquals("N", c.getString(1));
	}

	@Test
	public void addChecksNameAndGradeLimit() throws Exception {
		Config_items_top top = items();
		click(top, R.id.items_add_bt);
		// An empty name is refused before any request, so the server list below is unchanged.
		fill("", "3", true);
		assertEquals("主科目名稱不能為空值", toast());
		assertFalse(dialog().isShowing());
		assertEquals("餐飲:1 交通:2 居家:3", server("2", "1"));

		// Ten items in the group: the eleventh is refused below grade V, and allowed for V.
		for (int i = 4; i <= 10; i++)
			db().insert("item_top", new String[]{"uid", "ptopid", "zenable", "ztypename", "zorder"}, new String[]{"9" + i, "1", "Y", "項目" + i, "" + i});
		// With 項目4 to 項目10 added locally, group 1 holds ten items, so the add button shows the
		// limit toast and opens no dialog.
		click(top, R.id.items_add_bt);
		assertEquals("您目前的會員等級限制輸入10筆，如果有需歡迎加入VIP會員", toast());
		assertFalse(dialog().isShowing());

		// V on the server: the next login stores the grade, and downloads the three items again.
		payVip();
		// This login also re-downloads the items and leaves only the three on the server. The
		// seven local rows are therefore inserted again to bring the group back to ten.
		login(USER, PASS);
		dialog().dismiss(); // its greeting
		for (int i = 4; i <= 10; i++)
			db().insert("item_top", new String[]{"uid", "ptopid", "zenable", "ztypename", "zorder"}, new String[]{"9" + i, "1", "Y", "項目" + i, "" + i});
		click(top, R.id.items_add_bt);
		// At ten items a V member still gets the add dialog.
		assertTrue(dialog().isShowing());
	}

	@Test
	public void updateDownloadsBothLevelsAndReportsFailure() throws Exception {
		Config_items_top top = items();
		serverEdit("2", "交通", "ztypename", "行車");
		// A sub-item is added under 餐飲 on the server, so the update must fetch level 3 as well as
		// level 2.
		call("updateUserItem", "urAction", "NEW", "searchLevel", "3", "records",
				new JSONObject().put("uid", "-1").put("ptopid", uid("2", "餐飲")).put("ztypename", "宵夜").put("zorder", "4").toString());
		click(top, R.id.items_update_bt);
		waitToast("更新完成");
		assertEquals("餐飲 啟用,行車 啟用,居家 啟用", rows(top.findViewById(R.id.items_list_lv)));
		assertEquals("早餐:1 午餐:2 晚餐:3 宵夜:4", local("item_tree", uid("2", "餐飲")));

		// A sync that fails is a failed download, not a missing network.
		System.setProperty("tolink.api", "http://127.0.0.1:1/api/");
		// With the api base set to port 1 on the loopback, the request fails while the network is
		// still up. The toast is error_400, and the local items from the first update remain.
		click(top, R.id.items_update_bt);
		waitToast(app.getString(R.string.error_400));
		assertEquals("餐飲:1 行車:2 居家:3", local("item_top", "1"));
	}

	@Test
	public void dragSortSavesEveryRowsOrderAndCancelRestores() throws Exception {
		// Stored orders with gaps: 餐飲 1, 交通 5, 居家 6.
		serverEdit("2", "交通", "zorder", "5");
		serverEdit("2", "居家", "zorder", "6");
		Config_items_top top = items();
		ListView lv = top.findViewById(R.id.items_list_lv);
		// Sort mode shows save and cancel and hides add.
		click(top, R.id.items_sort_bt);
		assertEquals(View.VISIBLE, top.findViewById(R.id.items_savesort_bt).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.items_add_bt).getVisibility());
		// Moving position 2 to 0 reorders only what is on screen until save.
		drag(lv, 2, 0);
		assertEquals("居家 啟用,交通 啟用,餐飲 啟用", rows(lv));
		click(top, R.id.items_cancelsort_bt);
		assertEquals("餐飲 啟用,交通 啟用,居家 啟用", rows(lv));
		assertEquals(View.VISIBLE, top.findViewById(R.id.items_sort_bt).getVisibility());

		click(top, R.id.items_sort_bt);
		drag(lv, 2, 0);
		click(top, R.id.items_savesort_bt);
		assertEquals("居家 啟用,交通 啟用,餐飲 啟用", rows(lv));
		// Saving numbers every row from 1 in its shown order. The stored 1, 5, 6 become 居家 1, 交通
		// 2, 餐飲 3, not just the moved row changing.
		assertEquals("居家:1 交通:2 餐飲:3", local("item_top", "1"));
		// The server lags the local table, hence the poll. An exception from server() is wrapped
		// as AssertionError because the lambda cannot throw checked exceptions.
		waitFor(() -> {
			try {
				return server("2", "1").equals("居家:1 交通:2 餐飲:3");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	// ---- edit and delete a main item ----

	@Test
	public void editMainItemKeepsStoredOrderAndNextDialogShowsNewValues() throws Exception {
		// 交通 is moved to order 5 so the prefilled order and the saved record can both be seen to
		// keep it.
		serverEdit("2", "交通", "zorder", "5");
		Config_items_top top = items();
		Activity modify = open(top, 2);
		assertEquals("交通", text(modify, R.id.items_modifytop_top_tv));
		assertEquals("5", text(modify, R.id.items_modifytop_zorder_tv));
		click(modify, R.id.items_modifytop_edit_bt);
		assertEquals("5", ((EditText) dialog().findViewById(R.id.EditText2)).getText().toString());
		fill("行車", "5", false);
		waitToast("更新成功");
		idle();
		// The order stays 5, so on the server 行車 sorts after 居家 at 3.
		assertEquals("餐飲:1 居家:3 行車:5", server("2", "1"));
		assertEquals("關閉", ((CheckBox) modify.findViewById(R.id.items_modifytop_zenable_cb)).isChecked() ? "啟用" : "關閉");

		// Reopening shows the new name and an unchecked box, so the dialog is filled from the
		// saved item.
		click(modify, R.id.items_modifytop_edit_bt);
		assertEquals("行車", ((EditText) dialog().findViewById(R.id.EditText1)).getText().toString());
		assertFalse(((CheckBox) dialog().findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void editMainItemChecksInput() throws Exception {
		Activity modify = open(items(), 0);
		// Each case is name, order and expected toast: names of 0 and 11 characters, a non-digit
		// order, and 1000, one past the highest order allowed.
		String[][] cases = {{"", "1", "文字長度需大於0小於10"}, {"12345678901", "1", "文字長度需大於0小於10"},
				{"餐", "一", "請輸入數字"}, {"餐", "1000", "數字必須大於0小於1000"}};
		for (String[] c : cases) {
			click(modify, R.id.items_modifytop_edit_bt);
			fill(c[0], c[1], true);
			assertEquals(c[2], toast());
			assertFalse(dialog().isShowing());
		}
		// No invalid case reached the server.
		assertEquals("餐飲:1 交通:2 居家:3", server("2", "1"));
	}

	@Test
	public void deleteMainItem() throws Exception {
		// A third income item is created on the server before the screen opens, so it can be
		// deleted without touching 薪資 or 投資.
		call("updateUserItem", "urAction", "NEW", "searchLevel", "2", "records",
				new JSONObject().put("uid", "-1").put("ptopid", "2").put("ztypename", "利息").put("zorder", "3").toString());
		Config_items_top top = items();
		// Sub-items stop it before any request.
		Activity modify = open(top, 0);
		// Row 0 is 餐飲, which has local sub-items, so the delete stops with a toast.
		click(modify, R.id.items_modifytop_del_bt);
		assertEquals("此主科目底下存在次科目,不能刪除!", toast());

		// The server refuses an item still in use (here its sub-items, not yet downloaded).
		db().delete("item_tree", "ptopid=?", new String[]{uid("2", "交通")});
		// With 交通's local sub-items gone, the local check passes and the server's refusal is
		// shown, while the modify screen stays open.
		modify = open(top, 1);
		click(modify, R.id.items_modifytop_del_bt);
		ok();
		waitToast("此主科目已經被帳目使用中,不能刪除");
		assertFalse(modify.isFinishing());

		click(top, R.id.items_income_bt);
		// Row 2 of the income tab is 利息. A successful delete finishes the modify screen and
		// removes the item on both sides.
		modify = open(top, 2);
		click(modify, R.id.items_modifytop_del_bt);
		ok();
		waitToast("刪除成功");
		assertTrue(modify.isFinishing());
		assertEquals("薪資:1 投資:2", server("2", "2"));
		assertEquals("薪資:1 投資:2", local("item_top", "2"));
	}

	// ---- sub-items ----

	private Config_items_tree tree(Config_items_top top, int row) throws Exception {
		// idle() first so the list has laid-out children before getChildAt.
		idle();
		((ListView) top.findViewById(R.id.items_list_lv)).getChildAt(row).findViewById(R.id.button1).performClick();
		return (Config_items_tree) next(top);
	}

	@Test
	public void subItemsAddAndDragSort() throws Exception {
		Config_items_tree tree = tree(items(), 0);
		String meal = uid("2", "餐飲");
		ListView lv = tree.findViewById(R.id.items_list_lv);
		assertEquals("早餐 啟用,午餐 啟用,晚餐 啟用", rows(lv));
		click(tree, R.id.items_add_bt);
		// With both fields empty, the name check is the one that reports.
		fill("", "", true);
		assertEquals("次科目名稱不能為空值", toast());
		click(tree, R.id.items_add_bt);
		fill("宵夜", "4", false);
		waitToast("更新成功");
		waitFor(() -> "早餐 啟用,午餐 啟用,晚餐 啟用,宵夜 關閉".equals(rows(lv)));
		Cursor c = db().select("item_tree", new String[]{"uid"}, "ztypename=?", new String[]{"宵夜"}, null, null, null);
		assertTrue(c.moveToNext());
		// As with main items, the local sub-item keeps the uid the server assigned.
		assertEquals(uid("3", "宵夜"), c.getString(0));

		click(tree, R.id.items_sort_bt);
		// Moving row 3 to 0 puts 宵夜 first; cancel below restores the list as loaded.
		drag(lv, 3, 0);
		assertEquals("宵夜 關閉,早餐 啟用,午餐 啟用,晚餐 啟用", rows(lv));
		click(tree, R.id.items_cancelsort_bt);
		assertEquals("早餐 啟用,午餐 啟用,晚餐 啟用,宵夜 關閉", rows(lv));
		click(tree, R.id.items_sort_bt);
		drag(lv, 3, 0);
		click(tree, R.id.items_savesort_bt);
		// Polled because the save is not finished when the click returns. The rows are renumbered
		// from 1: 宵夜 1, 早餐 2, 午餐 3, 晚餐 4.
		waitFor(() -> local("item_tree", meal).equals("宵夜:1 早餐:2 午餐:3 晚餐:4"));
		assertEquals("宵夜:1 早餐:2 午餐:3 晚餐:4", server("3", meal));
		assertEquals("宵夜 關閉,早餐 啟用,午餐 啟用,晚餐 啟用", rows(lv));
	}

	@Test
	public void editAndDeleteSubItem() throws Exception {
		Config_items_tree tree = tree(items(), 0);
		String meal = uid("2", "餐飲");
		Activity modify = open(tree, 0);
		assertEquals("早餐", text(modify, R.id.items_modifytree_tree_tv));
		click(modify, R.id.items_modifytree_edit_bt);
		fill("早點", "1", false);
		waitToast("更新成功");
		idle();
		assertEquals("早點:1 午餐:2 晚餐:3", server("3", meal));
		assertEquals("早點:1 午餐:2 晚餐:3", local("item_tree", meal));
		// The dialog is refilled from the saved sub-item, showing the new name and the unchecked
		// box.
		click(modify, R.id.items_modifytree_edit_bt);
		assertEquals("早點", ((EditText) dialog().findViewById(R.id.EditText1)).getText().toString());
		assertFalse(((CheckBox) dialog().findViewById(R.id.checkBox1)).isChecked());
		// A non-digit order is refused with a toast and nothing is sent.
		fill("早點", "x", false);
		assertEquals("請輸入數字", toast());

		// A sub-item that a local entry uses stays.
		db().insert("expense", new String[]{"uid", "ptopid", "pitemid", "zmoney"}, new String[]{"", meal, uid("3", "午餐"), "80"});
		// Row 1 is 午餐, which the inserted expense points to through pitemid, so the delete is
		// refused locally before any confirmation.
		modify = open(tree, 1);
		click(modify, R.id.items_modifytree_del_bt);
		assertEquals("此次科目已經被帳目使用中,不能刪除!", toast());

		// Row 2 is 晚餐, unused, so after confirmation it is deleted on the server and locally and
		// its screen finishes.
		modify = open(tree, 2);
		click(modify, R.id.items_modifytree_del_bt);
		ok();
		waitToast("刪除成功");
		assertTrue(modify.isFinishing());
		assertEquals("早點:1 午餐:2", server("3", meal));
		assertEquals("早點:1 午餐:2", local("item_tree", meal));
	}
}
