/*
 * Tests entry screens reached from Index under Robolectric. Each test logs in and opens a screen
 * through the Index row taps, then fills rows through the dialogs they open: pickers, the keypad
 * and a text box. After saving, it checks the newest row of the local expense, income or transfer
 * table, or the server book fetched with getUserBook. Book's edit, copy and delete are driven from
 * its list for local and cloud rows, and the quick-entry layout, field settings and invoice
 * scanning are switched through their own screens. Invoice QR codes are drawn into bitmaps with
 * ZXing and handed straight to the scanner view's onFrame.
 */
package com.garrator.tolink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Expense, income and transfer entry, quick entry, entry settings and invoice scan, from the app's start. */
public class EntriesTest extends AppTestBase {
	/**
	 * A fixed invoice QR payload; the scan tests expect number AB12345678, date 2023-03-15,
	 * zqrcode 1234, total 1000 and VAT number 12345678 from it, and refuse the same text cut by
	 * one character.
	 */
	static final String INVOICE = "AB12345678" + "1120315" + "1234" + "000003B6" + "000003E8" + "00000000" + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX";
	/**
	 * Formatted in the default time zone as yyyy-MM-dd; assertions compare it with the date part
	 * of shown and stored zdate values.
	 */
	final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/** Logs in and taps Index's 記帳 row. */
	Activity charge() throws Exception {
		// Index row 0 opens the entry screen; which screen it is depends on the layout setting.
		return indexRow(login(USER, PASS), 0);
	}

	Activity indexRow(Index index, int row) throws Exception {
		tap(index, row);
		return next(index);
	}

	Activity click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		// Returns the activity the click starts, through the base class's next(), so the click
		// must start one.
		return next(screen);
	}

	void save(Activity screen) {
		screen.findViewById(R.id.charge_save_bt).performClick();
		// idle() runs the work the save posts, so the toast and database checks that follow see
		// its outcome.
		idle();
	}

	/** Taps a row that opens the keypad, the keys, then 確定. */
	void keypad(Activity screen, int row, String keys) {
		screen.findViewById(row).performClick();
		// Keys are pressed in order on the calculator keypad, so "7-9=" leaves -2 as the amount.
		KeypadTest.press(dialog(), keys);
		ok();
	}

	/** Taps a row that opens a text box, types, then 確定. */
	void type(Activity screen, int row, String value) {
		screen.findViewById(row).performClick();
		((TextView) dialog().findViewById(R.id.edittext)).setText(value);
		ok();
	}

	ContentValues last(String table) {
		// Ordering by descending wid makes the first row the newest insert; an empty table gives
		// an empty ContentValues, whose columns then read as null.
		Cursor c = db().getReadableDatabase().rawQuery("select * from " + table + " order by wid desc", null);
		ContentValues row = new ContentValues();
		if (c.moveToFirst()) DatabaseUtils.cursorRowToContentValues(c, row);
		c.close();
		return row;
	}

	static String cols(ContentValues row, String... names) {
		String[] values = new String[names.length];
		for (int i = 0; i < names.length; i++) values[i] = row.getAsString(names[i]);
		// Values are joined with "|", so "13|N||N" means zinsnums holds an empty string; a missing
		// column would show as "null".
		return String.join("|", values);
	}

	String uid(String table, String name) {
		// Accounts are looked up by zaccname and items by ztypename; stringForQuery throws when no
		// row matches.
		return DatabaseUtils.stringForQuery(db().getReadableDatabase(), "select uid from " + table + " where " + (table.equals("account_data") ? "zaccname" : "ztypename") + "=?", new String[] {name});
	}

	JSONArray cloudBook() throws Exception {
		// Fetches today's server records for every top item (topItem -1), up to 99 of them.
		return new JSONArray(call("getUserBook", "records", new JSONObject().put("topItem", "-1").put("startDate", today).put("endDate", today).put("maxRecs", "99").toString()));
	}

	/** Taps Index's 查帳 row; the Book's list once it shows one entry. */
	ListView book(Index index) throws Exception {
		ListView lv = indexRow(index, 1).findViewById(R.id.book_lv);
		// The wait ends only once the list holds exactly one row; any other count keeps it
		// waiting.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		return lv;
	}

	/** Taps the Book row of this amount; the intent it starts. */
	static Intent open(ListView lv, String zmoney) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (zmoney.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("zmoney"))) {
				lv.performItemClick(null, i, i);
				return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
			}
		// No row with that amount fails the test rather than returning null.
		throw new AssertionError("no " + zmoney);
	}

	/** Long-presses a Book row and picks 複製 or 刪除 from its context menu. */
	Activity menu(ListView lv, String item) throws Exception {
		// Long-presses the first visible row, so the menu always acts on the row shown at the top.
		lv.getChildAt(0).performLongClick();
		pick(item);
		return next((Activity) lv.getContext());
	}

	/** The screen is shown again after the one above it closes. */
	static void resume(Activity screen) {
		// Pause then resume, without stop, is enough to run the screen's onResume reload.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
	}

	/** Taps 圖片 and picks an image with these bytes. */
	void picture(Activity e, byte[] image) {
		// The fixed content URI is served with the given bytes; the picture row must start
		// ACTION_OPEN_DOCUMENT, and the URI is returned as its result.
		Uri picked = Uri.parse("content://media/images/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
		e.findViewById(R.id.charge_picture_lo).performClick();
		Intent picker = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(e).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
	}

	byte[] png() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG bytes are kept, so the saved copy can later be compared byte for byte.
		qr("picture").compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	Bitmap qr(String text) throws Exception {
		// A 300×300 code whose modules are drawn as black or white pixels, in a form the scanner
		// view decodes from a bitmap frame.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		return b;
	}

	@Test
	public void expenseWithEveryRow() throws Exception {
		Activity e = charge();
		assertTrue(e instanceof Charge_expense);
		assertTrue(text(e, R.id.charge_date_tv).matches(today + " \\d\\d:\\d\\d")); // grade S keeps the time
		assertEquals("餐飲", text(e, R.id.charge_itemtop_tv));
		assertEquals("早餐", text(e, R.id.charge_itemtree_tv));
		assertEquals("現金(新台幣)", text(e, R.id.charge_account_tv));
		assertEquals("需要", text(e, R.id.charge_count_tv));

		e.findViewById(R.id.charge_date_lo).performClick();
		((DatePicker) dialog().findViewById(R.id.datePicker1)).updateDate(2024, 2, 5);
		ok();
		assertTrue(text(e, R.id.charge_date_tv).startsWith("2024-03-05 "));
		pick(e, R.id.charge_itemtop_lo, "交通");
		// Changing the top item resets the sub-item to that item's first one.
		assertEquals("公車", text(e, R.id.charge_itemtree_tv));
		pick(e, R.id.charge_itemtree_lo, "計程車");
		pick(e, R.id.charge_account_lo, "美金存款(美元)");
		keypad(e, R.id.charge_money_lo, "3.456");
		// The keypad keeps the three decimals typed; only the save rounds.
		assertEquals("3.456", text(e, R.id.charge_money_tv));
		pick(e, R.id.charge_count_lo, "想要");
		type(e, R.id.charge_invoice_lo, "XY00000001");
		e.findViewById(R.id.charge_insmoney_lo).performClick();
		// Two taps on add raise the count to 3 periods.
		dialog().findViewById(R.id.add_bt).performClick();
		dialog().findViewById(R.id.add_bt).performClick();
		ok();
		assertEquals("3期", text(e, R.id.charge_insmoney_tv));
		type(e, R.id.charge_remark_lo, "出差");
		pick(e, R.id.charge_diary_lo, "日本旅行");
		pick(e, R.id.charge_point_lo, "青松車站");
		byte[] image = png();
		picture(e, image);
		save(e);

		assertEquals("新增成功", toast());
		ContentValues row = last("expense");
		assertTrue(row.getAsString("zdate").startsWith("2024-03-05 "));
		assertNotNull(row.getAsString("mcreatedate"));
		String diary = DatabaseUtils.stringForQuery(db().getReadableDatabase(), "select uid from diary", null);
		String place = DatabaseUtils.stringForQuery(db().getReadableDatabase(), "select uid from locs where name='青松車站'", null);
		// property W is the 想要 choice, ztotal equals the rounded amount, and the coordinates come
		// from the picked place.
		assertEquals(String.join("|", uid("item_top", "交通"), uid("item_tree", "計程車"), uid("account_data", "美金存款"), "3.46", "W", "XY00000001",
				"Y", "3", "3.46", "出差", diary, place, "25.041236", "121.512348"), // USD has 2 decimals
				cols(row, "ptopid", "pitemid", "paccid", "zmoney", "property", "zinvoice1", "zifins", "zinsnums", "ztotal", "zexpnote", "pprjuid", "plocation", "zlat", "zlng"));
		// The picture is kept as a copy in the app's files.
		assertArrayEquals(image, Files.readAllBytes(Paths.get(URI.create(row.getAsString("pimgurl")))));
		// The form is cleared.
		assertEquals("0", text(e, R.id.charge_money_tv));
		assertEquals("", text(e, R.id.charge_remark_tv));
		assertEquals("餐飲", text(e, R.id.charge_itemtop_tv));
	}

	@Test
	public void uploadSendsThePictureAndBookShowsIt() throws Exception {
		Index index = login(USER, PASS);
		Activity e = indexRow(index, 0);
		keypad(e, R.id.charge_money_lo, "10");
		picture(e, png());
		save(e);
		keypad(e, R.id.charge_money_lo, "20");
		save(e);
		Activity upload = indexRow(index, 4);
		waitFor(upload::isFinishing);
		assertEquals("已上傳2筆帳目", toast());

		JSONObject withPicture = cloudBook().getJSONObject(0), without = cloudBook().getJSONObject(1);
		assertEquals("10", withPicture.getString("zmoney"));
		// A row with a picture gets a URL ending in its image uid, while a row without one has an
		// empty pimgurl.
		assertTrue(withPicture.getString("pimgurl").endsWith("/" + withPicture.getString("pimguid")));
		assertEquals("", without.getString("pimgurl"));
		ListView lv = indexRow(index, 1).findViewById(R.id.book_lv);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			Map<?, ?> row = (Map<?, ?>) lv.getAdapter().getItem(i);
			// Book loads a Bitmap into "img" only for the row whose pimguid matches the uploaded
			// picture.
			boolean picture = withPicture.getString("pimguid").equals(row.get("pimguid"));
			assertEquals(picture, row.get("img") instanceof Bitmap);
		}
	}

	@Test
	public void expenseSaveChecksAndRounding() throws Exception {
		Index index = login(USER, PASS);
		Activity e = indexRow(index, 0);
		save(e);
		assertEquals("金額不能等於零或小於零", toast());
		// 7-9 makes -2, which is refused like zero.
		keypad(e, R.id.charge_money_lo, "7-9=");
		save(e);
		assertEquals("金額不能等於零或小於零", toast());
		// One period is no installment; TWD rounds half up to whole dollars.
		keypad(e, R.id.charge_money_lo, "12.5");
		// Opening the installment dialog and confirming without adding stays at one period, so
		// zifins stays N and zinsnums stays empty.
		e.findViewById(R.id.charge_insmoney_lo).performClick();
		ok();
		save(e);
		assertEquals("13|N||N", cols(last("expense"), "zmoney", "zifins", "zinsnums", "property"));

		// A main item without common-use sub-items is refused.
		db().getWritableDatabase().execSQL("update item_tree set zcomuse='N' where ptopid=?", new Object[] {uid("item_top", "居家")});
		pick(e, R.id.charge_itemtop_lo, "居家");
		assertEquals("[科目-居家]未設定[次科目]", toast());
		assertEquals("餐飲", text(e, R.id.charge_itemtop_tv));

		// Without an open account, then without sub-items, the entry can't be saved.
		db().getWritableDatabase().execSQL("update account_data set zstatus='CLOSE'");
		e = indexRow(index, 0);
		assertEquals("", text(e, R.id.charge_account_tv));
		keypad(e, R.id.charge_money_lo, "1");
		save(e);
		assertEquals("帳戶不可為空白", toast());
		db().getWritableDatabase().execSQL("delete from item_tree");
		e = indexRow(index, 0);
		keypad(e, R.id.charge_money_lo, "1");
		save(e);
		assertEquals("科目或次科目不可為空白", toast());
		// Of all the attempts, only the 13 entry was stored.
		assertEquals(1, count("expense"));
	}

	@Test
	public void incomeFromExpenseScreen() throws Exception {
		Activity e = charge();
		e.findViewById(R.id.charge_date_lo).performClick();
		((DatePicker) dialog().findViewById(R.id.datePicker1)).updateDate(2024, 0, 2);
		ok();
		Activity i = click(e, R.id.charge_income_bt);
		assertTrue(e.isFinishing());
		assertTrue(i instanceof Charge_income);
		assertTrue(text(i, R.id.charge_date_tv).startsWith("2024-01-02 "));
		assertEquals("薪資", text(i, R.id.charge_itemtop_tv));
		assertEquals("月薪", text(i, R.id.charge_itemtree_tv));
		assertEquals("勞力", text(i, R.id.charge_count_tv));
		assertEquals(View.GONE, i.findViewById(R.id.charge_invoice_lo).getVisibility());
		assertEquals(View.GONE, i.findViewById(R.id.charge_insmoney_lo).getVisibility());
		assertFalse(i.findViewById(R.id.charge_income_bt).isEnabled());
		// Choosing 投資 resets the sub-item to its first one, 股利, as the stored pitemid shows; 資產 is
		// stored as property M.
		pick(i, R.id.charge_itemtop_lo, "投資");
		pick(i, R.id.charge_count_lo, "資產");
		keypad(i, R.id.charge_money_lo, "3000");
		type(i, R.id.charge_remark_lo, "配息");
		save(i);
		assertEquals("新增成功", toast());
		ContentValues row = last("income");
		assertTrue(row.getAsString("zdate").startsWith("2024-01-02 "));
		assertEquals(uid("item_tree", "股利") + "|3000|M|配息", cols(row, "pitemid", "zmoney", "property", "zexpnote"));
		assertEquals(0, count("expense"));
	}

	@Test
	public void transferFromExpenseScreen() throws Exception {
		Activity t = click(charge(), R.id.charge_transfer_bt);
		assertTrue(t instanceof Charge_transfer);
		assertEquals("轉帳", text(t, R.id.charge_itemtop_tv));
		keypad(t, R.id.charge_outmoney_lo, "200");
		// The received amount follows the outgoing amount while it has not been set on its own.
		assertEquals("200", text(t, R.id.charge_tomoney_tv));
		save(t);
		assertEquals("轉入帳戶不可為空白", toast());
		pick(t, R.id.charge_toaccount_lo, "現金(新台幣)");
		save(t);
		assertEquals("轉出與轉入帳戶不可相同", toast());
		assertEquals(0, count("transfer"));
		pick(t, R.id.charge_toaccount_lo, "美金存款(美元)");
		save(t);
		assertEquals("新增成功", toast());
		ContentValues row = last("transfer");
		// Sending 200 into the USD account stores ztomoney with two decimals, as 200.00.
		assertEquals(uid("account_data", "現金") + "|" + uid("account_data", "美金存款") + "|200|0|200.00", cols(row, "pfromaccid", "ptoaccid", "zmoney", "zfee", "ztomoney"));

		// A fee and a received amount of their own; leaving with an unsaved amount asks first.
		pick(t, R.id.charge_toaccount_lo, "美金存款(美元)");
		keypad(t, R.id.charge_outmoney_lo, "3000");
		keypad(t, R.id.charge_fee_lo, "15");
		// 99.999 is stored as 100.00 after rounding to two decimals.
		keypad(t, R.id.charge_tomoney_lo, "99.999");
		t.findViewById(R.id.include_top_back).performClick();
		assertEquals("目前此帳目沒有儲存，確定要離開嗎?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// Dismissing the leave prompt keeps the screen open, so the save still works.
		dialog().dismiss();
		save(t);
		assertEquals("3000|15|100.00", cols(last("transfer"), "zmoney", "zfee", "ztomoney"));
	}

	@Test
	public void bookEditCopyDeleteLocal() throws Exception {
		Index index = login(USER, PASS);
		Activity e = indexRow(index, 0);
		keypad(e, R.id.charge_money_lo, "150");
		type(e, R.id.charge_remark_lo, "午餐");
		save(e);
		String wid = last("expense").getAsString("wid");
		// On another day of this month, shown in month mode: a local transfer and a cloud income.
		String other = today.substring(0, 8) + (today.endsWith("-02") ? "03" : "02");
		db().insert("transfer", new String[] {"ptopid", "pitemid", "pfromaccid", "ptoaccid", "zdate", "zmoney", "zlat", "zlng"}, new String[] {uid("item_top", "轉帳"),
				uid("item_tree", "存款"), uid("account_data", "現金"), uid("account_data", "美金存款"), other + " 11:00", "30", "25.0", "121.5"});
		String tr = last("transfer").getAsString("wid");
		call("updateUserBook", "urAction", "NEW", "records", new JSONObject().put("ztype", "INC").put("zdate", other + " 09:00").put("zmoney", "500")
				.put("ptopid", uid("item_top", "薪資")).put("pitemid", uid("item_tree", "月薪")).put("paccid", uid("account_data", "現金")).toString());
		// In day mode only today's saved expense appears, which is the one row book() waits for.
		ListView lv = book(index);
		Activity book = (Activity) lv.getContext();

		// 新增 opens the expense screen on the day shown.
		book.findViewById(R.id.book_new_bt).performClick();
		Intent it = shadowOf(book).getNextStartedActivity();
		assertEquals(Charge_expense.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getStringExtra("bundle_date").startsWith(today + " "));

		lv.performItemClick(null, 0, 0);
		Activity edit = next(book);
		assertEquals("150", text(edit, R.id.charge_money_tv));
		assertEquals("午餐", text(edit, R.id.charge_remark_tv));
		type(edit, R.id.charge_remark_lo, "晚餐");
		save(edit);
		assertEquals("修改成功", toast());
		assertTrue(edit.isFinishing());
		// Editing a local row updates it in place and keeps its wid.
		assertEquals(wid + "|晚餐", cols(last("expense"), "wid", "zexpnote"));
		assertEquals(1, count("expense"));

		Activity copy = menu(lv, "複製");
		// Copy opens the expense screen with copy_type "1" and saves a new row.
		assertEquals("1", copy.getIntent().getStringExtra("copy_type"));
		assertEquals("150", text(copy, R.id.charge_money_tv));
		save(copy);
		assertEquals("新增成功", toast());
		assertTrue(copy.isFinishing());
		assertEquals(2, count("expense"));

		Activity del = menu(lv, "刪除");
		assertEquals("是否要刪除此帳目", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		ok();
		assertEquals("刪除成功", toast());
		assertTrue(del.isFinishing());
		assertEquals(1, count("expense"));
		// The remaining row is the copy, not the edited original.
		assertNotEquals(wid, last("expense").getAsString("wid"));
		resume(book); // Book reloads
		waitFor(() -> lv.getAdapter().getCount() == 1 && ((Map<?, ?>) lv.getAdapter().getItem(0)).get("wid").equals(last("expense").getAsString("wid")));

		// Each type opens its own screen; a cloud row is handed on with wid -1.
		book.findViewById(R.id.book_month_bt).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 3);
		it = open(lv, "30");
		assertEquals(Charge_transfer.class.getName(), it.getComponent().getClassName());
		assertEquals(tr, it.getStringExtra("wid"));
		assertEquals("121.5", it.getStringExtra("zlng"));
		// A local transfer is handed over with its wid and columns, such as zlng, and without
		// OperatingType.
		assertNull(it.getStringExtra("OperatingType"));
		it = open(lv, "500");
		assertEquals(Charge_income.class.getName(), it.getComponent().getClassName());
		assertEquals("-1", it.getStringExtra("wid"));
		assertEquals("500", it.getStringExtra("zmoney"));
		// Back from an entry screen, Book reloads the period it shows, in the mode it is in.
		db().delete("transfer", "wid=?", new String[] {tr});
		resume(book);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(today.substring(0, 7), text(book, R.id.book_selectday_tv));
	}

	@Test
	public void bookEditCopyDeleteCloud() throws Exception {
		Index index = login(USER, PASS);
		call("updateUserBook", "urAction", "NEW", "records", new JSONObject().put("ztype", "EXP").put("zdate", today + " 08:00").put("zmoney", "80")
				.put("ptopid", uid("item_top", "餐飲")).put("pitemid", uid("item_tree", "早餐")).put("paccid", uid("account_data", "現金"))
				.put("property", "N").put("zexpnote", "雲端").toString());
		ListView lv = book(index);

		lv.performItemClick(null, 0, 0);
		Activity edit = next((Activity) lv.getContext());
		assertEquals("80", text(edit, R.id.charge_money_tv));
		assertEquals("早餐", text(edit, R.id.charge_itemtree_tv));
		keypad(edit, R.id.charge_money_lo, "90");
		save(edit);
		waitFor(edit::isFinishing);
		assertEquals("修改成功", toast());
		// Editing a cloud row changes the server record, keeps its note and writes nothing
		// locally.
		assertEquals("90", cloudBook().getJSONObject(0).getString("zmoney"));
		assertEquals("雲端", cloudBook().getJSONObject(0).getString("zexpnote"));
		assertEquals(0, count("expense"));

		Activity copy = menu(lv, "複製");
		save(copy);
		assertEquals("雲端", last("expense").getAsString("zexpnote"));
		// A copy of a cloud row is saved locally, and the server still holds one record.
		assertEquals(1, cloudBook().length());

		Activity del = menu(lv, "刪除");
		ok();
		waitFor(del::isFinishing);
		assertEquals("刪除成功", toast());
		// Deleting a cloud row removes it from the server, while the local copy stays.
		assertEquals(0, cloudBook().length());
		assertEquals(1, count("expense"));
	}

	@Test
	public void quickEntryAndBack() throws Exception {
		Index index = login(USER, PASS);
		Activity config = click(indexRow(index, 0), R.id.charge_config_bt);
		assertEquals("標準", text(config, R.id.charge_config_layout_tv));
		pick(config, R.id.charge_config_layout_lo, "簡易");
		// The 簡易 layout is stored as "1" in charge_config.
		assertEquals("1", app.getSharedPreferences("charge_config", 0).getString("layout", null));

		Activity e = indexRow(index, 0);
		// With the quick layout, the expense screen finishes and hands over to Charge_simple.
		assertTrue(e.isFinishing());
		Activity s = next(e); // grade S, no date format set
		assertTrue(s instanceof Charge_simple);
		assertTrue(text(s, R.id.charge_date_tv).matches(today + " \\d\\d:\\d\\d"));
		pick(s, R.id.charge_itemtop_lo, "交通");
		keypad(s, R.id.charge_money_lo, "45");
		save(s);
		assertEquals("新增成功", toast());
		// Picking 交通 sets its first sub-item, 公車; quick entries are stored without installments
		// and with property N.
		assertEquals(uid("item_tree", "公車") + "|45|N|N", cols(last("expense"), "pitemid", "zmoney", "zifins", "property"));

		// Back to 標準: the quick screen hands over to the expense screen.
		config = click(s, R.id.charge_config_bt);
		pick(config, R.id.charge_config_layout_lo, "標準");
		// Resuming after the settings change makes the quick screen start the expense screen
		// again.
		resume(s);
		assertTrue(next(s) instanceof Charge_expense);
	}

	@Test
	public void quickEntryWithARememberedSubItemGone() throws Exception {
		login(USER, PASS);
		app.getSharedPreferences("charge_config", 0).edit().putString("layout", "1").putString("item", "1")
				.putString("itemtop_save_expense", uid("item_top", "交通")).putString("itemtree_save_expense", uid("item_tree", "計程車")).commit();
		// The remembered sub-item no longer exists when Charge_simple starts.
		db().getWritableDatabase().execSQL("delete from item_tree where ztypename='計程車'");
		Activity s = start(Charge_simple.class);
		// The default item is shown instead, and its sub-items can be picked.
		assertEquals("餐飲", text(s, R.id.charge_itemtop_tv));
		assertEquals("早餐", text(s, R.id.charge_itemtree_tv));
		pick(s, R.id.charge_itemtree_lo, "午餐");
		assertEquals("午餐", text(s, R.id.charge_itemtree_tv));
	}

	@Test
	public void entrySettingsAndFields() throws Exception {
		Activity e = charge();
		Activity config = click(e, R.id.charge_config_bt);
		for (int box : new int[] {R.id.charge_config_date_cb, R.id.charge_config_item_cb, R.id.charge_config_account_cb})
			config.findViewById(box).performClick();
		Activity field = click(config, R.id.charge_config_field_lo);
		assertTrue(field instanceof Charge_config_field);
		assertEquals("日期時間", text(field, R.id.charge_date_format_txt));
		((View) field.findViewById(R.id.charge_date_format_txt).getParent()).performClick();
		pick("日期");
		assertEquals("日期", text(field, R.id.charge_date_format_txt));
		field.findViewById(R.id.charge_remark_cb).performClick();
		field.findViewById(R.id.charge_save_bt).performClick();
		idle();
		assertEquals("儲存完成", toast());
		assertEquals("date", app.getSharedPreferences("charge_config_field", 0).getString("datetype", null));

		resume(e);
		assertEquals(View.GONE, e.findViewById(R.id.charge_remark_lo).getVisibility());
		assertEquals(View.VISIBLE, e.findViewById(R.id.charge_diary_lo).getVisibility());
		// With the date-only format, the date shows without a time.
		assertEquals(today, text(e, R.id.charge_date_tv));
		e.findViewById(R.id.charge_date_lo).performClick();
		((DatePicker) dialog().findViewById(R.id.datePicker1)).updateDate(2024, 2, 5);
		ok();
		pick(e, R.id.charge_itemtop_lo, "交通");
		pick(e, R.id.charge_account_lo, "美金存款(美元)");
		keypad(e, R.id.charge_money_lo, "5");
		save(e);
		// The date, item and account are kept for the next entry.
		assertEquals("0", text(e, R.id.charge_money_tv));
		assertEquals("2024-03-05", text(e, R.id.charge_date_tv));
		assertEquals("交通", text(e, R.id.charge_itemtop_tv));
		assertEquals("美金存款(美元)", text(e, R.id.charge_account_tv));
	}

	@Test
	public void invoiceScanFillsExpense() throws Exception {
		Activity e = charge();
		// Camera permission is granted before the scan screen opens, so its scanner view takes
		// frames.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Activity scan = click(e, R.id.charge_scan_bt);
		((ZXingScannerView) scan.findViewById(R.id.ZXingScannerView_QRCode)).onFrame(qr(INVOICE));
		assertTrue(scan.isFinishing());
		// The scan screen's result is handed back to the expense screen, as the system would do
		// when it finishes.
		shadowOf(e).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals("AB12345678", text(e, R.id.charge_invoice_tv));
		assertTrue(text(e, R.id.charge_date_tv).startsWith("2023-03-15 "));
		assertEquals("1000", text(e, R.id.charge_money_tv));
		save(e);
		ContentValues row = last("expense");
		assertEquals("AB12345678|1000", cols(row, "zinvoice1", "zmoney"));
		assertTrue(row.getAsString("zdate").startsWith("2023-03-15 "));

		scan = click(e, R.id.charge_scan_bt);
		((ZXingScannerView) scan.findViewById(R.id.ZXingScannerView_QRCode)).onFrame(qr(INVOICE.substring(0, 76)));
		assertEquals("不符合電子發票Qrcode規範", toast());
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
	}

	@Test
	public void cameraScansAgainAfterLeavingAndComingBack() throws Exception {
		Activity e = charge();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Activity scan = click(e, R.id.charge_scan_bt);
		// A full stop and restart of the scan screen must leave its scanner able to read a frame.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(scan);
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(scan);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(scan);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
		((ZXingScannerView) scan.findViewById(R.id.ZXingScannerView_QRCode)).onFrame(qr(INVOICE));
		assertTrue(scan.isFinishing());
		assertEquals("AB12345678", shadowOf(scan).getResultIntent().getStringExtra("invoice_number"));
	}

	@Test
	public void scannerAppsAndCameraRefusal() throws Exception {
		Activity e = charge();
		Activity scan = click(e, R.id.charge_scan_bt);
		// A denied camera request only shows a toast, and the scan screen stays usable for the
		// button below.
		scan.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("未取得相機權限", toast());

		// No scanner app: the bundled scan screen, request code 0.
		Activity capture = click(scan, R.id.start_scan_bt);
		assertTrue(capture instanceof CaptureActivity);
		((ZXingScannerView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0)).onFrame(qr(INVOICE));
		shadowOf(scan).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertTrue(scan.isFinishing());
		Intent result = shadowOf(scan).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("AB12345678", result.getStringExtra("invoice_number"));
		assertEquals("2023-03-15", result.getStringExtra("invoice_day"));
		assertEquals("1234", result.getStringExtra("zqrcode"));
		assertEquals("1000", result.getStringExtra("invoice_money_total"));
		assertEquals("12345678", result.getStringExtra("invoice_VAT_number"));

		// An installed scanner app, request code 1.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), info);
		scan = click(e, R.id.charge_scan_bt);
		scan.findViewById(R.id.start_scan_bt).performClick();
		Intent scanner = shadowOf(scan).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		// Dropping the payload's first character makes it invalid, so the scan screen shows the
		// error and finishes.
		shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", INVOICE.substring(1)));
		assertEquals("不符合電子發票Qrcode規範", toast());
		assertTrue(scan.isFinishing());
	}
}
