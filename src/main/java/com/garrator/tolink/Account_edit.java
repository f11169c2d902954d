/*
 * An Android screen for creating or editing one money account through nine rows: type, currency,
 * name, amount, status, statement day, payment day, credit limit and interest. onCreate reads
 * currencies and, when editing, the stored account from the local SQLite database, then fills two
 * parallel arrays: display text (field_value) and the raw codes to submit (db_field_value). Row
 * taps open picker or input dialogs that rewrite one row of the static mylist and the matching
 * db_field_value entry, and CustomListAdapter redraws from mylist. Save and delete post to the
 * "updateUserAccount" web service on a background thread, and only a reply with success_text
 * changes the local account_data table.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Account_edit extends MyActivity {
	/**
	 * Static so that the static CustomListAdapter can read it in getView. Row i always holds the
	 * label field_name[i] and its display value, so the dialogs replace rows by fixed index.
	 */
	private static ArrayList<Map<String, String>> mylist = null;
	/**
	 * Parallel arrays: row 0 holds the codes sent to the server and stored as pgbaccid, and row 1
	 * holds the label shown at the same index. Code "2" is the one that turns on the credit-card
	 * rows.
	 */
	private static final String[][] ac_type = { { "1", "2", "3", "4" }, { "現金", "信用卡", "金融帳戶", "虛擬帳戶" } };
	/**
	 * Row 0 holds the status codes stored as zstatus, and row 1 holds the shown labels. Index 0 is
	 * the default for a new account.
	 */
	private static final String[][] ac_status = { { "OPEN", "CLOSE" }, { "開啟", "關閉" } };
	/**
	 * Indexes match field_value, db_field_value and the mylist rows. Entry 3 is relabelled in
	 * onCreate when the stored account has a base date.
	 */
	private final String[] field_name = { "類型", "幣別", "名稱", "初始金額", "狀態", "帳單結帳日", "繳款截止日", "信用額度", "循環信用利息" };
	/**
	 * Parallel arrays filled in the same cursor order from the currency table, so currency_id[i]
	 * is the code for currency_name[i].
	 */
	String[] currency_name, currency_id;
	String[] account_data;
	/**
	 * Read by CustomListAdapter.getView to hide rows 5 to 8. It is set from the stored type code
	 * "2" in onCreate and from the picked label in myListAlertDialog.
	 */
	static boolean credit_card_list = false;

	private ProgressDialog myDialog;
	private final WebService webservice = new WebService();
	private String name = "", pass = "";
	private final MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(Account_edit.this, "GarraTor_db", null);
	/**
	 * Text shown in each row; it is used only while onCreate builds mylist.
	 */
	String[] field_value = { "", "", "", "", "", "", "", "", "" };
	/**
	 * Raw values posted and written to account_data, indexed like field_name. An empty string
	 * means not set yet, which the save button checks for entries 0 to 4.
	 */
	String[] db_field_value = { "", "", "", "", "", "", "", "", "" };
	/**
	 * Sent as zorder on every save. It stays "0" for new accounts and is the stored value when
	 * editing.
	 */
	String db_zorder = "";
	String account_id = "";
	String edit_wid = "";
	private CustomListAdapter adapter = null;
	int edit_type = 0; // 1:新增帳戶,2:編輯帳戶

	/**
	 * 1 means the save simply finishes this screen; any other value reopens MyAccount with
	 * run_first_getdata set to 1.
	 */
	int fromPage = 0;
	/**
	 * True when the stored account has a non-empty zbasedate; row 3 then cannot be edited here.
	 */
	boolean zbasemoney = false;

	static void bruce_log(String data) {
	}

	/**
	 * The currency arrays must be filled before the stored account is read, because the currency
	 * code is turned into a name by searching currency_id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit);
		include_TopCtrl("帳戶");
		db_zorder = "0";
		// getInt returns 0 for a missing key, so an edit_type other than 1 or 2 leaves every field
		// empty except the order value.
		Bundle extras = getIntent().getExtras();
		edit_type = extras.getInt("edit_type");
		fromPage = extras.getInt("fromPage");
		account_id = extras.getString("account_id");
		bruce_log("account edit in");

		/* * 從db抓取欄位資料 * */
		Cursor cursor = dbHelper.select("currency", new String[] { "count(cuid) as total" }, "", new String[] {}, null, null, null);
		// The count query runs first only to size the two currency arrays; moveToNext places the
		// cursor on its single row.
		cursor.moveToNext();
		currency_name = new String[cursor.getInt(0)];
		currency_id = new String[cursor.getInt(0)];
		cursor.close();
		cursor = dbHelper.select("currency", new String[] { "cuid", "cht", "eng", "rate" }, "", new String[] {}, null, null, null);
		int i = 0;
		// The counter i keeps the names and ids aligned by position.
		while (cursor.moveToNext()) {
			currency_name[i] = cursor.getString(1);
			currency_id[i] = cursor.getString(0);
			i++;
		}
		cursor.close();
		bruce_log("account step1");
		// The selected column indexes are used below: 0 wid, 2 pgbaccid, 4 pgcurrency, 5 zaccname,
		// 6 zdefmoney, 8 zstatus, 9 zorder, 12 to 15 the credit-card fields, 16 zbasedate and 17
		// zbasemoney.
		if (edit_type == 2) { // 編輯帳戶狀態
			bruce_log("account step2");
			account_data = new String[16];
			cursor = dbHelper.select(
					"account_data",
					new String[] { "wid", "uid", "pgbaccid", "pgbaccid_string", "pgcurrency", "zaccname", "zdefmoney", "zaccnote", "zstatus", "zorder",
							"zbalance", "zbalance_excg", "zenddate", "zpaydate", "zvisamoney", "zvisarate", "zbasedate", "zbasemoney" }, "uid=?",
					new String[] { extras.getString("account_id") }, null, null, null);
			cursor.moveToNext();
			edit_wid = cursor.getString(0);
			db_zorder = cursor.getString(9);
			// Codes are turned into display labels by linear search. A stored code that matches
			// nothing leaves the row text empty.
			for (i = 0; i < ac_type[0].length; i++) // 帳戶類型
				if (cursor.getString(2).equals(ac_type[0][i]))
					field_value[0] = ac_type[1][i];
			for (i = 0; i < currency_id.length; i++)
				if (cursor.getString(4).equals(currency_id[i]))
					field_value[1] = currency_name[i]; // 帳戶幣別
			field_value[2] = cursor.getString(5); // 帳戶名稱
			field_value[3] = cursor.getString(6); // 預設金額
			// The raw stored values are copied here, so saving without touching a row resends what
			// was loaded.
			db_field_value[0] = cursor.getString(2);
			db_field_value[1] = cursor.getString(4);
			db_field_value[2] = cursor.getString(5);
			db_field_value[3] = cursor.getString(6);
			db_field_value[4] = cursor.getString(8);
			db_field_value[5] = cursor.getString(12);
			db_field_value[6] = cursor.getString(13);
			db_field_value[7] = cursor.getString(14);
			db_field_value[8] = cursor.getString(15);
			field_value[5] = cursor.getString(12);
			field_value[6] = cursor.getString(13);
			field_value[7] = cursor.getString(14);
			field_value[8] = cursor.getString(15);
			// A non-negative index picks the matching label. A missing status falls back to the
			// second label, while db_field_value[4] keeps the raw stored value.
			i = Arrays.binarySearch(ac_status[0], cursor.getString(8));
			if (i > -1) { // 帳戶狀態
				field_value[4] = ac_status[1][i];
			}
			else // 沒帳戶狀態
				field_value[4] = ac_status[1][1];
			credit_card_list = db_field_value[0].equals("2");
			// 期初金額
			if (cursor.getString(16) != null && !cursor.getString(16).equals("")) { // 有期初金額狀態
				zbasemoney = true;
				field_name[3] = "期初金額";
				field_value[3] = cursor.getString(17);
			}
			cursor.close();
		} else if (edit_type == 1) {
			credit_card_list = false;
			db_field_value[4] = ac_status[0][0];
			field_value[4] = ac_status[1][0];
		}
		bruce_log("account step3");
		/* * listview content、adapter * */
		ListView listview1 = (ListView) findViewById(R.id.account_edit_listView);
		HashMap<String, String> map;
		mylist = new ArrayList<Map<String, String>>();
		for (i = 0; i < field_name.length; i++) { // 設定要顯示在mylist的資料
			map = new HashMap<String, String>();
			map.put("ac_edit_field_1", field_name[i]);

			// The amount row is shown through number_decimal with "10", the same formatting
			// ShowAlertDialog applies after the amount is edited.
			if (i == 3) {
				map.put("ac_edit_field_2", myfunction.number_decimal(field_value[i], "10"));
			} else
				map.put("ac_edit_field_2", field_value[i]);

			map.put("ac_edit_field_3", "〉");
			mylist.add(map);
		}
		bruce_log("account step4");
		// The adapter is kept in a field so every dialog can call notifyDataSetChanged after
		// replacing a row.
		listview1.setAdapter(adapter = new CustomListAdapter(Account_edit.this, mylist)); // 設定adapter
		bruce_log("account step5");
		/* * 設定listview被按下click事件 * */
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position equals the row index in field_name. Rows 0, 1 and 4 open code
				// pickers, rows 2, 3, 7 and 8 open input dialogs, and rows 5 and 6 open day
				// pickers.
				switch (position) {
				case 0:
					myListAlertDialog(ac_type[1], ac_type[0], "類型", "class");
					break;
				case 1:
					myListAlertDialog(currency_name, currency_id, "幣別", "currency");
					break;
				case 2:
					ShowAlertDialog("名稱", "name");
					break;
				case 3:
					// Row 3 is locked when a base amount exists; the toast asks the user to change
					// it on the website instead.
					if (!zbasemoney)
						ShowAlertDialog("初始金額", "money");
					else
						myfunction.showToast(getApplicationContext(), "期初金額請前往網站進行修改");
					break;
				case 4:
					myListAlertDialog(ac_status[1], ac_status[0], "狀態", "status");
					break;
				case 5:
					// Labels and codes are both the strings "1" to "31", so the stored value is
					// the day itself; picking the first entry stores "1".
					String[] List1 = new String[31];
					String[] List_code1 = new String[31];
					for (int i = 0; i < 31; i++) {
						List_code1[i] = String.valueOf(i + 1);
						List1[i] = String.valueOf(i + 1);
					}
					SelectDialog(List1, List_code1, "帳單截止日", "day1");
					break;
				case 6:
					String[] List2 = new String[31];
					String[] List_code2 = new String[31];
					for (int i = 0; i < 31; i++) {
						List_code2[i] = String.valueOf(i + 1);
						List2[i] = String.valueOf(i + 1);
					}
					SelectDialog(List2, List_code2, "繳款截止日", "day2");
					break;
				case 7:
					ShowAlertDialog("信用額度", "card1");
					break;
				case 8:
					ShowAlertDialog("循環信用利息", "card2");
					break;
				default:
					break;
				}
			}
		});

		/* * 按鈕監聽 * */
		((Button) findViewById(R.id.account_detail_bt)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the account detail screen for the same account_id; CLEAR_TOP drops any
				// activities above an existing instance of it.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("account_id", account_id);
				intent.putExtras(bundle);
				intent.setClass(Account_edit.this, Account_detail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.account_add_bt)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Validation order: type, then currency, then name must be non-empty. An empty
				// amount becomes "0" and an empty status becomes "CLOSE". The day and credit
				// fields may be sent as empty strings.
				if (db_field_value[0].equals("")) {
					myfunction.showToast(getApplicationContext(), "帳戶類型未選擇!");
					return;
				} else if (db_field_value[1].equals("")) {
					myfunction.showToast(getApplicationContext(), "幣別資訊未選擇!");
					return;
				} else if (db_field_value[2].equals("")) {
					myfunction.showToast(getApplicationContext(), "名稱未填寫!");
					return;
				} else if (db_field_value[3].equals(""))
					db_field_value[3] = "0";
				if (db_field_value[4].equals(""))
					db_field_value[4] = "CLOSE";
				if (myfunction.checkInternetConnection(getApplicationContext())) {
					myDialog = ProgressDialog.show(Account_edit.this, "", "更新中請稍候...", true);
					SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
					name = preferences.getString("name", "");
					pass = preferences.getString("pass", "");
					// The next local wid is the last row's wid plus one, or 1 for an empty table.
					// For example, a last wid of "7" gives 8. It is sent only for new accounts.
					Cursor cursor = dbHelper.select("account_data", new String[] { "wid" }, "", new String[] {}, null, null, null);
					int wid = 1;

					if (cursor.getCount() != 0) {
						cursor.moveToLast();
						wid = Integer.parseInt(cursor.getString(0)) + 1;
					}
					cursor.close();

					JSONObject js = new JSONObject();
					try {
						// account_id "0" marks a new account: the server gets the computed wid and
						// uid "-1". Any other id sends the stored edit_wid and that uid.
						if (!account_id.equals("0")) {
							js.put("wid", edit_wid);
							js.put("uid", account_id);
						} else {
							js.put("wid", String.valueOf(wid));
							js.put("uid", "-1");
						}
						js.put("pgbaccid", db_field_value[0]);
						js.put("pgcurrency", db_field_value[1]);
						js.put("zaccname", db_field_value[2]);
						js.put("zdefmoney", db_field_value[3]);
						js.put("zstatus", db_field_value[4]);
						js.put("zenddate", db_field_value[5]);
						js.put("zpaydate", db_field_value[6]);
						js.put("zvisamoney", db_field_value[7]);
						js.put("zvisarate", db_field_value[8]);
						js.put("zorder", db_zorder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					System.out.println("account json=" + js.toString());
					// LinkedHashMap keeps the parameters in insertion order for the POST.
					final Map<String, String> params = new LinkedHashMap<String, String>();
					if (!account_id.equals("0")) {
						params.put("urAction", "EDIT");
					} else {
						params.put("urAction", "NEW");
					}
					params.put("username", name);
					params.put("password", pass);
					params.put("api_key", getResources().getString(R.string.api_key));
					params.put("lang", "zh_TW");
					params.put("records", js.toString());
					System.out.println("db_field_value[8]  內容:" + js.toString());
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The network call runs off the UI thread. Element 0 equal to "error"
							// marks a transport failure; otherwise element 1 is parsed as the JSON
							// reply.
							String[] fromInternet = webservice.sendPostDataToInternet("updateUserAccount", params);

							if (!fromInternet[0].equals("error")) {
								try {
									JSONObject reply = new JSONObject(fromInternet[1]);

									// A reply counts as success only when success_text is present
									// and not null; otherwise its error_text is shown.
									if (!reply.isNull("success_text")) {
										String pgbacc_name = null;
										// On the edit path the local row is updated by uid, and
										// pgbaccid_string is set to the label for the chosen type
										// code, or null if no code matches.
										if (!account_id.equals("0")) {
											for (int i = 0; i < ac_type[0].length; i++)
												if (db_field_value[0].equals(ac_type[0][i])) {
													pgbacc_name = ac_type[1][i];
													break;
												}
											if (dbHelper.update("account_data",
													new String[] { "pgbaccid", "pgcurrency", "zaccname", "zdefmoney", "zstatus", "zenddate", "zpaydate",
															"zvisamoney", "zvisarate", "pgbaccid_string" },
													new String[] { db_field_value[0], db_field_value[1], db_field_value[2], db_field_value[3],
															db_field_value[4], db_field_value[5], db_field_value[6], db_field_value[7],
															db_field_value[8], pgbacc_name }, "uid=? ",
													new String[] { account_id }) > 0) {
												// The progress dialog is dismissed on every outcome
												// branch so the screen is never left blocked.
												if (myDialog != null)
													myDialog.dismiss();
												myfunction.showToast(getApplicationContext(), "更新成功");
												if (fromPage == 1) {
													finish();
												} else {
													// 先更新帳戶頁
													Intent intent = new Intent();
													intent.setClass(Account_edit.this, MyAccount.class);
													Bundle bundle1 = new Bundle();
													bundle1.putInt("run_first_getdata", 1);
													intent.putExtras(bundle1);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
												}
											} else {
												if (myDialog != null)
													myDialog.dismiss();
												myfunction.showToast(getApplicationContext(), "更新失敗");
											}
										} else {
											// On the new-account path the local row is inserted
											// with the uid returned by the server and a zbalance
											// of "0".
											dbHelper.insert("account_data", new String[] { "uid", "pgbaccid", "pgcurrency", "zaccname", "zdefmoney",
													"zstatus", "zenddate", "zpaydate", "zvisamoney", "zvisarate", "zorder", "zbalance" }, new String[] {
													reply.get("uid").toString(), db_field_value[0], db_field_value[1], db_field_value[2],
													db_field_value[3], db_field_value[4], db_field_value[5], db_field_value[6], db_field_value[7],
													db_field_value[8], db_zorder, "0" });
											if (myDialog != null)
												myDialog.dismiss();
											myfunction.showToast(getApplicationContext(), "更新成功");
											if (fromPage == 1) {
												finish();
											} else {
												// 先更新帳戶頁
												Intent intent = new Intent();
												intent.setClass(Account_edit.this, MyAccount.class);
												Bundle bundle1 = new Bundle();
												bundle1.putInt("run_first_getdata", 1);
												intent.putExtras(bundle1);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}
									} else { // 有error訊息
										if (myDialog != null)
											myDialog.dismiss();
										myfunction.showToast(getApplicationContext(), reply.get("error_text").toString());
									}
								} catch (JSONException e) {
									// Reached when the body is not valid JSON or error_text is
									// missing; a generic post error is shown.
									if (myDialog != null)
										myDialog.dismiss();
									myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
									e.printStackTrace();
								}

							} else {
								if (myDialog != null)
									myDialog.dismiss();
								myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
							}
						}
					}).start();
				} else {
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
				}
			}
		});
		// The delete button is made visible only in edit mode; otherwise it keeps the visibility
		// set in the layout.
		Button account_delete_bt = (Button) findViewById(R.id.account_del_bt);
		if (edit_type == 2)
			account_delete_bt.setVisibility(View.VISIBLE);
		account_delete_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* * 檢查是否有記帳使用此帳戶 * */
				Cursor cursor = dbHelper.select("expense", new String[] { "uid" }, "paccid=?", new String[] { account_id }, null, null, null);
				Cursor cursor2 = dbHelper.select("income", new String[] { "uid" }, "paccid=?", new String[] { account_id }, null, null, null);
				Cursor cursor3 = dbHelper.select("transfer", new String[] { "uid" }, "pfromaccid=? or ptoaccid=? ", new String[] { account_id,
						account_id }, null, null, null);
				if (cursor.getCount() > 0 || cursor2.getCount() > 0 || cursor3.getCount() > 0) {
					myfunction.showToast(getApplicationContext(), "此帳戶已經被帳目使用，不能刪除!");
				} else {
					if (myfunction.checkInternetConnection(getApplicationContext())) {

						// Deletion needs a connection and a confirmation; only the positive button
						// calls del_post.
						new AlertDialog.Builder(Account_edit.this).setTitle("是否要刪除此帳戶").setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								del_post();
							}
						}).show();
					} else {
						myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
					}
				}
				// All three cursors are closed after both branches, including the one that shows
				// the dialog.
				cursor.close();
				cursor2.close();
				cursor3.close();

			}

		});
	}

	/* * 顯示輸入對話框 * */
	private void ShowAlertDialog(String title, final String type) // 名稱、期初金額、信用額度、利息
	{
		// None of the input dialogs opens without a connection; a no-network toast is shown
		// instead.
		if (myfunction.checkInternetConnection(getApplicationContext())) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view;
			// The amount, limit and interest types use keypad layouts that include_keyboard wires
			// up, and their values are read back through get_money_results. Other types get a text
			// field prefilled with the name, or with the amount if the type is not "name".
			if (type.equals("money")) {
				view = inflater.inflate(R.layout.dialog_adapter_keyboard, null);
				include_keyboard(view);
			} else if (type.equals("card1")) {
				view = inflater.inflate(R.layout.dialog_adapter_keyboardnumber, null);
				include_keyboard(view);
			} else if (type.equals("card2")) {
				view = inflater.inflate(R.layout.dialog_adapter_keyboardnumber, null);
				include_keyboard(view);
			} else {
				view = inflater.inflate(R.layout.dialog_account_items_text, null);
				EditText editText = (EditText) view.findViewById(R.id.ac_text1);
				if (type.equals("name"))
					editText.setText(db_field_value[2]);
				else
					editText.setText(db_field_value[3]);
			}
			final View view_m = view;
			new AlertDialog.Builder(Account_edit.this).setTitle(title).setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("變更", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String my_result = null, shown_text = null;

					// For the keypad types, my_result is the raw value that gets stored, and shown_text
					// is the formatted text that is shown; only the credit limit gets the extra
					// two-decimal formatting.
					if (type.equals("money") || type.equals("card1") || type.equals("card2")) {
						my_result = get_money_results(view_m);
						shown_text = myfunction.number_format(get_money_results(view_m));
						if (type.equals("card1")) {
							shown_text = myfunction.number_decimal(shown_text, "2");
						}
					} else {
						EditText editText = (EditText) view_m.findViewById(R.id.ac_text1);
						my_result = editText.getText().toString();
						shown_text = "";
					}
					// Because && binds tighter than ||, this reads as (name and longer than 10) or
					// empty. So an empty value of any type is rejected, and a name of 11
					// characters is rejected while one of 10 is accepted.
					if (type.equals("name") && my_result.length() > 10 || my_result.length() == 0) {
						myfunction.showToast(getApplicationContext(), "文字長度需大於0小於10");
						if (dialog != null)
							dialog.dismiss();
					} else {
						// A fresh map replaces the whole row. db_field_value always gets the raw
						// my_result, while the row shows a formatted amount, the two-decimal
						// limit, or the raw interest.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ac_edit_field_3", "〉");
						if (type.equals("name")) {
							map.put("ac_edit_field_1", field_name[2]);
							map.put("ac_edit_field_2", my_result);
							mylist.set(2, map);
							db_field_value[2] = my_result;
						} else if (type.equals("money")) {
							map.put("ac_edit_field_1", field_name[3]);
							map.put("ac_edit_field_2", myfunction.number_decimal(my_result, "10"));
							mylist.set(3, map);
							db_field_value[3] = my_result;
						} else if (type.equals("card1")) {
							map.put("ac_edit_field_1", field_name[7]);
							map.put("ac_edit_field_2", shown_text);
							mylist.set(7, map);
							db_field_value[7] = my_result;
						} else if (type.equals("card2")) {
							map.put("ac_edit_field_1", field_name[8]);
							map.put("ac_edit_field_2", my_result);
							mylist.set(8, map);
							db_field_value[8] = my_result;
						}

						adapter.notifyDataSetChanged();
					}
				}
			}).show();
		} else {
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
		}
	}

	/* 選擇列表 */
	private void SelectDialog(String[] List, final String[] List_code, String title, final String tag) {
		// Unlike the other dialogs this one needs no connection. The picked index selects
		// List_code[which], which becomes both the row text and the stored day.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ac_edit_field_3", "〉");
				System.out.println(field_name[5] + tag + "List_code[which] string=" + List_code[which]);
				// Only "day1" (row 5) and "day2" (row 6) change anything; any other tag still
				// triggers a redraw.
				if (tag.equals("day1")) {
					map.put("ac_edit_field_1", field_name[5]);
					map.put("ac_edit_field_2", List_code[which]);
					mylist.set(5, map);
					db_field_value[5] = List_code[which];
				} else if (tag.equals("day2")) {
					map.put("ac_edit_field_1", field_name[6]);
					map.put("ac_edit_field_2", List_code[which]);
					mylist.set(6, map);
					db_field_value[6] = List_code[which];
				}
				adapter.notifyDataSetChanged();
			}
		};
		DialogInterface.OnClickListener ListClick_cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		};
		builder.setItems(List, ListClick);
		builder.setNeutralButton("取消", ListClick_cancel);
		builder.show();
	}

	/* 選擇列表 */
	private void myListAlertDialog(final String[] List, final String[] List_code, String title, final String type) {
		// The type decides the target row: "class" is row 0, "currency" is row 1, and any other
		// type writes row 4, the status.
		if (myfunction.checkInternetConnection(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final HashMap<String, String> map = new HashMap<String, String>();
					map.put("ac_edit_field_3", "〉");
					if (type.equals("class")) {
						map.put("ac_edit_field_1", field_name[0]);
						map.put("ac_edit_field_2", List[which]);
						// Matching the picked label against the credit-card label toggles
						// credit_card_list, so the notifyDataSetChanged below shows or hides rows
						// 5 to 8 at once.
						credit_card_list = List[which].equals("信用卡");
						mylist.set(0, map);
						db_field_value[0] = List_code[which];
					} else if (type.equals("currency")) {
						map.put("ac_edit_field_1", field_name[1]);
						map.put("ac_edit_field_2", List[which]);
						mylist.set(1, map);
						db_field_value[1] = List_code[which];
					} else {
						map.put("ac_edit_field_1", field_name[4]);
						map.put("ac_edit_field_2", List[which]);
						mylist.set(4, map);
						db_field_value[4] = List_code[which];
					}

					adapter.notifyDataSetChanged();
					JSONObject js = new JSONObject();
					final Map<String, String> params = new LinkedHashMap<String, String>();
					params.put("api_key", getResources().getString(R.string.api_key));
					params.put("lang", "zh_TW");
					params.put("records", js.toString());
				}
			};
			DialogInterface.OnClickListener ListClick_cancel = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			};
			builder.setItems(List, ListClick);
			builder.setNeutralButton("取消", ListClick_cancel);
			builder.show();
		} else {
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
		}

	}

	/* * 更改的Listview Adapter * */
	public static class CustomListAdapter extends ArrayAdapter<Map<String, String>> {
		/**
		 * The list passed in is the static mylist built in onCreate, which getView and getList
		 * read directly.
		 */
		public CustomListAdapter(Context context, List<Map<String, String>> users) {
			super(context, 0, users);
		}

		/**
		 * Returns the static list shared with the activity, not a copy.
		 */
		public ArrayList<Map<String, String>> getList() {
			return mylist;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is never reused, so a row
			// hidden earlier cannot stay hidden after the account type changes.
			try {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_account_edit, null);

				LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ac_edit_linear);
				TextView textView1 = (TextView) convertView.findViewById(R.id.ac_edit_field_1);
				TextView textView2 = (TextView) convertView.findViewById(R.id.ac_edit_field_2);
				TextView textView3 = (TextView) convertView.findViewById(R.id.ac_edit_field_3);
				// Rows from index 5 on are hidden for non-credit-card accounts by hiding their
				// layout and arrow. For example, position 6 of a cash account is hidden, but its
				// text is still set.
				if (position >= 5 && !credit_card_list) {
					linearLayout.setVisibility(View.GONE);
					textView3.setVisibility(View.GONE);
				}
				System.out.println("textView2 string=" + mylist.get(position).get("ac_edit_field_2"));
				textView1.setText(mylist.get(position).get("ac_edit_field_1"));
				textView2.setText(mylist.get(position).get("ac_edit_field_2"));
				textView3.setText(mylist.get(position).get("ac_edit_field_3"));

			} catch (Exception e) {
				Account_edit.bruce_log("mylist error:" + e.toString());
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/* * del method * */
	public void del_post() {
		// The account is identified by both uid and wid, and urAction "DELE" selects deletion on
		// the same endpoint used for saving.
		JSONObject js = new JSONObject();
		try {
			js.put("uid", account_id);
			js.put("wid", edit_wid);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		String name = preferences.getString("name", "");
		String pass = preferences.getString("pass", "");

		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("username", name);
		params.put("password", pass);
		params.put("api_key", getResources().getString(R.string.api_key));
		params.put("lang", "zh_TW");
		params.put("records", js.toString());
		params.put("urAction", "DELE");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 用Thread做網路連線
				String[] fromInternet = webservice.sendPostDataToInternet("updateUserAccount", params);
				if (!fromInternet[0].equals("error")) {
					// 建立JSONObject並取的從網站回傳結果
					JSONObject reply;
					try {
						reply = new JSONObject(fromInternet[1]);

						if (!reply.isNull("success_text")) {
							// The local row is removed only after the server reports success, and
							// the screen closes only if at least one local row was deleted.
							if (dbHelper.delete("account_data", "uid=?", new String[] { account_id }) > 0) {
								myfunction.showToast(getApplicationContext(), "刪除成功");
								finish();
							}
						} else { // error

							myfunction.showToast(getApplicationContext(), reply.get("error_text").toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
					}
				} else {
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
				}
			}
		}).start();
	}
}
