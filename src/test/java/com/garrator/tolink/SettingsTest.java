/*
 * Drives the settings area under Robolectric. Each test logs in through the inherited login, takes
 * Index row 5 to the settings list and opens one of its rows. It then checks screen texts, shared
 * preferences, local table counts and the server's copy read back through call. open chains click
 * twice, click hands each recorded start to next, and tap idles the looper so toasts and dialogs
 * settle before the asserts. Dialog checks go through enter, onScreen and spinnerUp, which test
 * window attachment rather than isShowing.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Settings (Index 設定): the menu, profile, password, function settings, currencies and diaries. */
public class SettingsTest extends AppTestBase {

	/** Logs in as name and opens row of the settings menu. */
	private Activity open(String name, String pass, int row) throws Exception {
		// Row 5 of Index is the settings list; the row numbers passed here follow the order
		// checked in menuRowsOpenTheirScreensAndHelp, so 0 is the profile, 1 the function
		// settings, 3 the diaries and 4 the currencies.
		Index index = login(name, pass);
		Activity config = click(index, R.id.index_lv, 5);
		return click(config, R.id.config_lv, row);
	}

	/** Taps a list row and returns the screen it opens. */
	private Activity click(Activity screen, int list, int row) throws Exception {
		((ListView) screen.findViewById(list)).performItemClick(null, row, row);
		// performItemClick only records the screen the row asked to start; next builds that screen
		// so the caller can read it.
		return next(screen);
	}

	/**
	 * Idling after the click lets the handlers, toasts and dialogs it posts run before the caller
	 * asserts.
	 */
	private void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Types into the dialog on top and taps its button. */
	private Dialog enter(int button, int[] fields, String... texts) {
		// Fields and texts pair by index, so texts needs at least fields.length entries; the
		// dialog is returned so callers can check it stayed up after a rejected entry or press
		// another of its buttons.
		Dialog d = dialog();
		for (int i = 0; i < fields.length; i++)
			((EditText) d.findViewById(fields[i])).setText(texts[i]);
		((AlertDialog) d).getButton(button).performClick();
		idle();
		return d;
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the tests read the user, setting and book_config files through it.
	 */
	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	/** Whether a dialog is still on screen (an empty entry leaves isShowing() false while it stays up). */
	private static boolean onScreen(Dialog d) {
		return d.getWindow().getDecorView().isAttachedToWindow();
	}

	/**
	 * A progress dialog counts only when the base context of its context is this screen and it is
	 * still attached, so one left on a screen that has since been replaced does not count.
	 */
	private static boolean spinnerUp(Activity screen) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && ((ContextWrapper) d.getContext()).getBaseContext() == screen && onScreen(d))
				return true;
		return false;
	}

	/**
	 * Row i of the settings list must start screens[i], six rows in all, and the help button must
	 * open an https page through ACTION_VIEW.
	 */
	@Test
	public void menuRowsOpenTheirScreensAndHelp() throws Exception {
		Activity config = click(login(USER, PASS), R.id.index_lv, 5);
		assertEquals("設定", text(config, R.id.include_top_tx));
		Class<?>[] screens = {Config_user.class, Config_setting.class, Config_items_top.class, Config_diary.class,
				Config_currency.class, Config_locs.class};
		ListView rows = config.findViewById(R.id.config_lv);
		for (int i = 0; i < screens.length; i++) {
			rows.performItemClick(null, i, i);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// start caused by that row.
			assertEquals(screens[i].getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		}
		tap(config, R.id.config_description_bt);
		Intent help = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("https://"));
	}

	@Test
	public void profileShowsAndChangesNameAndNickname() throws Exception {
		Activity user = open(USER, PASS, 0);
		assertEquals(USER, text(user, R.id.user_user_tv));
		assertEquals("小明", text(user, R.id.user_nick_tv));
		assertEquals("男", text(user, R.id.user_sex_tv));
		assertEquals("牡羊", text(user, R.id.user_star_tv));
		assertEquals("上班族", text(user, R.id.user_life_tv));
		assertEquals("正式會員 \n(建議成為VIP會員)", text(user, R.id.user_grade_tv));

		tap(user, R.id.user_nick_bt);
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.EditText1}, "阿明");
		waitToast("暱稱已更改");
		// The change restarts the profile screen, so the new values are read from the instance
		// next builds.
		user = next(user);
		assertEquals("阿明", text(user, R.id.user_nick_tv));

		tap(user, R.id.user_user_bt);
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.EditText1}, "new@app.example");
		waitToast("帳號已更改,請重新進行信件認證!");
		assertFalse(spinnerUp(user));
		user = next(user);
		assertEquals("new@app.example", text(user, R.id.user_user_tv));
		// Read as another device would, the renamed account logs in with the unchanged password
		// and still carries the nickname set above.
		assertEquals("阿明", profile("new@app.example", PASS).getString("nickname"));
	}

	/** The server's profile for name, read as another device would. */
	private JSONObject profile(String name, String pass) throws Exception {
		return new JSONObject(call("getUserProfile", "username", name, "password", pass));
	}

	/**
	 * The name button and then the nickname button get an empty entry: each shows its own warning
	 * and keeps the dialog attached without raising the spinner, and the negative button then
	 * removes it.
	 */
	@Test
	public void emptyNameOrNicknameKeepsDialogUntilCancelled() throws Exception {
		Activity user = open(USER, PASS, 0);
		int[] edit = {R.id.user_user_bt, R.id.user_nick_bt};
		String[] warn = {"帳號不得為空值", "暱稱不得為空值"};
		for (int i = 0; i < 2; i++) {
			tap(user, edit[i]);
			Dialog d = enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.EditText1}, "");
			waitToast(warn[i]);
			assertTrue(onScreen(d));
			assertFalse(spinnerUp(user));
			((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(onScreen(d));
		}
	}

	/**
	 * GUEST is already taken, so the rename is refused, the spinner comes down and the stored name
	 * stays USER; the sex button raises the spinner while its choice dialog is open, and
	 * cancelling that dialog must take it down.
	 */
	@Test
	public void failedOrCancelledChangesTakeTheSpinnerDown() throws Exception {
		Activity user = open(USER, PASS, 0);
		tap(user, R.id.user_user_bt);
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.EditText1}, GUEST);
		waitToast("此帳號已被使用");
		assertFalse(spinnerUp(user));
		assertEquals(USER, prefs("user").getString("name", ""));

		tap(user, R.id.user_sex_bt);
		assertTrue(spinnerUp(user));
		dialog().cancel();
		idle();
		assertFalse(spinnerUp(user));
	}

	/**
	 * Choice index 1 shows 女 and index 11 shows 雙魚; the server must then hold sex f and starsign
	 * 39.
	 */
	@Test
	public void sexAndStarSignChange() throws Exception {
		Activity user = open(USER, PASS, 0);
		tap(user, R.id.user_sex_bt);
		pick(1);
		waitToast("修改完成");
		// The old screen gets its own variable because user is reassigned and the lambda below
		// needs an effectively final reference.
		Activity old = user;
		user = next(user);
		waitFor(() -> !spinnerUp(old)); // the restart takes the spinner down
		assertEquals("女", text(user, R.id.user_sex_tv));

		tap(user, R.id.user_star_bt);
		pick(11);
		user = next(user);
		assertEquals("雙魚", text(user, R.id.user_star_tv));
		JSONObject server = profile(USER, PASS);
		assertEquals("f", server.getString("sex"));
		assertEquals("39", server.getString("starsign"));
	}

	/**
	 * One local expense is added, the diaries are deleted and the local nickname changed; after
	 * the update the expense is still there, one diary and three currencies are back, and the
	 * shown nickname comes from the server.
	 */
	@Test
	public void updateRereadsProfileAndKeepsTheUsersLocalEntries() throws Exception {
		Activity user = open(USER, PASS, 0);
		db().insert("expense", new String[]{"zmoney", "zdate"}, new String[]{"120", "2024-05-01"});
		db().delete("diary", "", new String[]{});
		prefs("user").edit().putString("nickname", "舊").commit();
		tap(user, R.id.user_updata_bt);
		waitToast("更新成功");
		assertEquals(1, count("expense"));
		assertEquals(1, count("diary"));
		assertEquals(3, count("currency"));
		assertEquals("小明", text(next(user), R.id.user_nick_tv));
	}

	/**
	 * Deleting every item at search levels 3 and 2 on the server makes the update's item download
	 * fail, so it must end with the error toast, no spinner and no new screen.
	 */
	@Test
	public void failedDownloadOnUpdateIsNoSuccess() throws Exception {
		Activity user = open(USER, PASS, 0);
		// The user has removed every item on the server: the download of the items fails.
		for (String level : new String[]{"3", "2"}) {
			JSONArray items = new JSONArray(call("getUserItems", "searchLevel", level));
			for (int i = 0; i < items.length(); i++)
				call("updateUserItem", "urAction", "DELE", "searchLevel", level, "records",
						new JSONObject().put("uid", items.getJSONObject(i).getString("uid")).toString());
		}
		tap(user, R.id.user_updata_bt);
		waitToast("error");
		// The short sleep and second idle give a later toast time to appear; the toast still
		// reading error shows none followed.
		Thread.sleep(200);
		idle();
		assertEquals("error", toast());
		assertFalse(spinnerUp(user));
		assertNull(shadowOf(user).peekNextStartedActivity());
	}

	@Test
	public void memberAndVipPagesAndFaq() throws Exception {
		Activity user = open(USER, PASS, 0);
		tap(user, R.id.user_hyperlink_member_bt);
		Intent page = shadowOf(user).getNextStartedActivity();
		assertEquals(WebLink.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("api").endsWith("/members.php"));
		tap(user, R.id.user_hyperlink_govip_bt);
		assertTrue(shadowOf(user).getNextStartedActivity().getStringExtra("api").endsWith("/govip.php"));
		tap(user, R.id.configuser_description_bt);
		assertEquals(Intent.ACTION_VIEW, shadowOf(user).getNextStartedActivity().getAction());
		tap(user, R.id.configuser_vip_bt);
		assertEquals(VIP_description.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Config_user is built as a controller rather than through next, so it can be paused and
	 * resumed after the password screen.
	 */
	@Test
	public void passwordChangeChecksEntriesAndVerify() throws Exception {
		Activity config = click(login(USER, PASS), R.id.index_lv, 5);
		((ListView) config.findViewById(R.id.config_lv)).performItemClick(null, 0, 0);
		ActivityController<Config_user> user = Robolectric.buildActivity(Config_user.class, shadowOf(config).getNextStartedActivity()).setup();
		tap(user.get(), R.id.user_password_bt);
		Activity pw = next(user.get());
		int[] fields = {R.id.EditText1, R.id.EditText2, R.id.EditText3};
		tap(pw, R.id.config_password_reset);
		// The fields are current, new and repeated password: a mismatch keeps the dialog up, three
		// letters are refused as too short, and a matching eight-letter password closes it and is
		// stored as pass.
		Dialog d = enter(DialogInterface.BUTTON_POSITIVE, fields, PASS, "secret22", "secret23");
		waitToast("新密碼與重新輸入密碼不符");
		assertTrue(onScreen(d));
		enter(DialogInterface.BUTTON_POSITIVE, fields, PASS, "abc", "abc");
		waitToast("抱歉,所輸入的密碼太短.請重新6~12個字");
		enter(DialogInterface.BUTTON_POSITIVE, fields, PASS, "secret22", "secret22");
		waitToast("密碼已更改");
		assertFalse(onScreen(d));
		assertEquals("secret22", prefs("user").getString("pass", ""));

		// Verification must refuse the old password and accept the new one.
		tap(pw, R.id.config_password_validation);
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.edittext}, PASS);
		waitToast("帳號或密碼錯誤,請重新登入");
		tap(pw, R.id.config_password_validation);
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.edittext}, "secret22");
		waitToast("密碼驗證通過，可繼續使用各項功能");

		// Back on 帳號資訊, 更新 signs in with the new password.
		user.pause().resume();
		// With 帳號資訊 resumed, 更新 must still succeed after the password change.
		idle();
		tap(user.get(), R.id.user_updata_bt);
		waitToast("更新成功");
	}

	@Test
	public void functionSettingsTogglesAndLockPassword() throws Exception {
		Activity set = open(USER, PASS, 1);
		assertTrue(((ToggleButton) set.findViewById(R.id.setting_upload_cb)).isChecked()); // on by default
		// One tap turns each toggle off and stores 0 for it.
		tap(set, R.id.setting_upload_cb);
		tap(set, R.id.setting_download_cb);
		assertEquals("0", prefs("setting").getString("auto_upload", ""));
		assertEquals("0", prefs("setting").getString("auto_download", ""));

		ToggleButton lock = set.findViewById(R.id.setting_pass_cb);
		tap(set, R.id.setting_pass_cb);
		// Three characters are refused, leaving the toggle off and pass false; four are accepted
		// and stored, and a further tap turns the lock off.
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.edittext}, "123");
		waitToast("密碼長度需大於4字元");
		assertFalse(lock.isChecked());
		assertEquals("false", prefs("setting").getString("pass", ""));
		tap(set, R.id.setting_pass_cb);
		enter(DialogInterface.BUTTON_POSITIVE, new int[]{R.id.edittext}, "1234");
		waitToast("密碼設定成功");
		assertEquals("true", prefs("setting").getString("pass", ""));
		assertEquals("1234", prefs("setting").getString("password", ""));
		tap(set, R.id.setting_pass_cb);
		assertEquals("false", prefs("setting").getString("pass", ""));
	}

	/**
	 * Currency index 1 shows 美元 and stores 2, date order index 0 shows 由遠到近 and stores 1, and
	 * start day index 14 stores 15, one more than the index.
	 */
	@Test
	public void functionSettingsCurrencyAndBookDates() throws Exception {
		Activity set = open(USER, PASS, 1);
		assertEquals("新台幣", text(set, R.id.insmoney_type_txt));
		assertEquals("由近到遠", text(set, R.id.setting_date_order_txt));
		tap(set, R.id.config_insmoney_type);
		pick(1);
		assertEquals("美元", text(set, R.id.insmoney_type_txt));
		assertEquals("2", prefs("user").getString("currency", ""));
		tap(set, R.id.config_book_date_order);
		pick(0);
		assertEquals("由遠到近", text(set, R.id.setting_date_order_txt));
		assertEquals("1", prefs("book_config").getString("date_order", ""));
		tap(set, R.id.config_book_date_month);
		pick(14);
		assertEquals("15", text(set, R.id.setting_date_month_txt));
		assertEquals("15", prefs("book_config").getString("date_startday", ""));
		// The currency reaches the server's user config later, so the test polls; a failed call
		// counts as not yet.
		waitFor(() -> {
			try {
				return "2".equals(new JSONObject(call("getUserConfig")).getString("currency"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * As the guest, the upload toggle stays off, no auto_upload value is written, and a dialog
	 * whose message names 體驗帳號 appears.
	 */
	@Test
	public void guestMayNotChangeProfileOrSync() throws Exception {
		Activity set = open(GUEST, "GUEST_PASSWORD", 1);
		tap(set, R.id.setting_upload_cb);
		assertFalse(((ToggleButton) set.findViewById(R.id.setting_upload_cb)).isChecked());
		assertEquals("", prefs("setting").getString("auto_upload", ""));
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("體驗帳號"));
	}

	/**
	 * Choosing index 2 makes 日圓 the default, stored as 3; the button text follows once the server
	 * answers, hence the wait.
	 */
	@Test
	public void currenciesShowUpdateAndSetDefault() throws Exception {
		Activity cur = open(USER, PASS, 4);
		TableLayout table = cur.findViewById(R.id.currency_tb);
		assertEquals(4, table.getChildCount());
		assertEquals("2024-01-01", text(cur, R.id.currency_update_tv));
		assertEquals("新台幣", text(cur, R.id.currency_zf_bt));
		tap(cur, R.id.currency_zf_bt);
		pick(2);
		waitToast("修改完成");
		waitFor(() -> "日圓".equals(text(cur, R.id.currency_zf_bt)));
		assertEquals("3", prefs("user").getString("currency", ""));

		// With the local default set back to 1 and currency 3 deleted, the update reloads three
		// currencies and the default returns to 3.
		prefs("user").edit().putString("currency", "1").commit();
		db().delete("currency", "cuid=?", new String[]{"3"});
		tap(cur, R.id.currency_update_bt);
		waitToast("更新完成");
		assertEquals(3, count("currency"));
		assertEquals("3", prefs("user").getString("currency", ""));
		assertEquals("日圓", text(next(cur), R.id.currency_zf_bt));
	}

	@Test
	public void failedCurrencyUpdateKeepsTheTable() throws Exception {
		Activity cur = open(USER, PASS, 4);
		// With the server stopped the update fails, yet the spinner must come down and the three
		// stored currencies stay.
		server.stop();
		tap(cur, R.id.currency_update_bt);
		waitFor(() -> !spinnerUp(cur));
		assertEquals(3, count("currency"));
	}

	@Test
	public void diariesListed() throws Exception {
		// The single diary row maps ztitle to its title and date to the start and end dates joined
		// by a tilde.
		Activity diary = open(USER, PASS, 3);
		ListView list = diary.findViewById(R.id.config_diary_lv);
		assertEquals(1, list.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(0);
		assertEquals("日本旅行", row.get("ztitle"));
		assertEquals("2024-03-01 ~ 2024-03-07", row.get("date"));
	}
}
