/*
 * Signs a user in from a local HTML login page and, on success, replaces the device's cached
 * account data with fresh server copies before opening the main screen. JavaScript in the WebView
 * calls bridge methods that hop onto the UI thread through mHandler and call login. login runs
 * UserLogin and getUserProfile on a worker thread, then hands the profile to ClearAndDownload.
 * ClearAndDownload stages the profile in the "user" preferences and calls GetUserDate, which wipes
 * local tables and refills them from a fixed chain of requests. The staged preferences are written
 * only if that whole chain succeeds, and a shared ProgressDialog is dismissed on every failure
 * path.
 */
package com.garrator.tolink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.MyApplication;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	/**
	 * Created during construction on the main thread, so posting to it moves JavaScript bridge
	 * callbacks, which arrive on a WebView thread, back onto the UI thread.
	 */
	private Handler mHandler = new Handler();
	private WebService webservice = new WebService();
	private Myfunction myfunction = new Myfunction();
	/**
	 * Opened with this activity as its context; GetUserDate uses it to clear and refill the local
	 * tables.
	 */
	private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this, "GarraTor_db",
			null);
	/**
	 * Shared between login, ClearAndDownload, GetUserDate and onDestroy; each failure path
	 * null-checks it before dismissing, because it stays null until the first online login
	 * attempt.
	 */
	private ProgressDialog myDialog;
	public PostUtils postUtils = new PostUtils();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		MyApplication.getInstance().addActivity(this);
		final WebView wv = (WebView) this.findViewById(R.id.login_wv);
		// The background post starts before the WebView loads and runs independently of any login
		// the page triggers later.
		Thread downThread = new Thread(runnable);
		downThread.start();

		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl("file:///android_asset/login.html");
		// Exposes the activity itself to page scripts under the name "android", separately from
		// the "demo" bridge object below.
		wv.addJavascriptInterface(this, "android");
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void OnAndroid_login(final String username,
					final String password) {
				// Credentials pass straight through to login on the UI thread, because login shows
				// a dialog and starts its own worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						login(username, password);
					}
				});
			}

			@JavascriptInterface
			public void OnAndroid_guest() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Guest sign-in reuses the normal login path with a fixed account, so it
						// downloads and caches data exactly as a real user would.
						login("guest@app.example", "GUEST_PASSWORD");
					}
				});
			}

			@JavascriptInterface
			public void OnAndroid_hyperlink(final String link) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (myfunction
								.checkInternetConnection(getApplicationContext())) {

							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("type", "hyperlink");
							// The page supplies only a page stem; for example a link of "about"
							// becomes the mobile base URL followed by "about.php".
							bundle.putString("api", "https://www.app.example/mobile/"
									+ link + ".php");
							intent.setClass(Login.this, WebLink.class);
							// CLEAR_TOP reuses an existing WebLink instance in the task instead of
							// stacking a second one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							myfunction.showToast(getApplicationContext(),
									getString( R.string.no_net));
						}
					}
				});
			}
		}, "demo");
		// Replaces the plain WebViewClient set earlier, so only this client and its onPageFinished
		// hook stay active.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				SharedPreferences preferences = getSharedPreferences("user_log",
						MODE_PRIVATE);
				// The name comes from the "user_log" preferences, a file distinct from the "user"
				// file that ClearAndDownload writes; an empty default still triggers the call with
				// an empty name.
				String uname = preferences.getString("name", "");
				// The guest account's name is kept out of the page, so guest sessions start with a
				// blank name field.
				if (!uname.equals("guest@app.example")) {
					// escape the name so it stays a JavaScript string literal
					String safeName = uname.replace("\\", "\\\\").replace("'", "\\'");
					// Runs only after the page has loaded, because the wave function is defined by
					// login.html; for example O'Neil is passed as O\'Neil.
					wv.loadUrl("javascript:wave('" + safeName + "','')");
				}
				super.onPageFinished(view, url);
			}
		});
	}

	void bruce_log(String str) {
	}

	/**
	 * Builds the parameter map that every later request reuses, checks connectivity, then performs
	 * the network work off the UI thread; offline, it only shows a toast and sends nothing.
	 */
	public void login(final String username, final String password) {
		// A LinkedHashMap keeps insertion order, so the request fields are always sent as
		// username, password, api_key and lang, followed by any keys GetUserDate adds later.
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("api_key", getResources().getString(R.string.api_key));
		params.put("lang", "zh_TW");
		if (myfunction.checkInternetConnection(getApplicationContext())) {
			// Only the key set is printed, so the credential values themselves stay out of
			// standard output.
			System.out.println("params string=" + params.keySet());
			// Indeterminate and non-cancelable; it stays up until a failure path dismisses it, or
			// until the activity is destroyed after Index starts.
			myDialog = ProgressDialog.show(Login.this, "", "驗證中請稍候...",
					true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The result is a two-slot array: slot 0 is "error" when the request failed,
					// and otherwise slot 1 holds the JSON body.
					String[] response1 = webservice.sendPostDataToInternet(
							"UserLogin", params);
					System.out.println("response string="
							+ response1.toString());
					if (!response1[0].equals("error")) {
						try {
							JSONObject user_log = new JSONObject(response1[1]);
							// The server signals a successful sign-in by a non-null success_text;
							// otherwise the body carries error_text instead.
							if (!user_log.isNull("success_text")) {
								// The profile request reuses the same credentials map, so it
								// authenticates the same way the login call did.
								String[] response2 = webservice
										.sendPostDataToInternet(
												"getUserProfile", params);
								JSONObject UserProfile = new JSONObject(
										response2[1]);
								// A missing uid marks a rejected profile request; its error_text
								// is shown with suffix "e0".
								if (!UserProfile.isNull("uid")) {
									ClearAndDownload(UserProfile, params);
								} else {
									if (myDialog != null) {
										myDialog.dismiss();
									}
									myfunction.showToast(
											getApplicationContext(),
											UserProfile.get("error_text")
													.toString() + "e0");
								}
							} else {
								if (myDialog != null) {
									myDialog.dismiss();
								}
								myfunction.showToast(getApplicationContext(),
										user_log.get("error_text").toString()
												+ "e1");
							}
						} catch (JSONException e) {
							if (myDialog != null) {
								myDialog.dismiss();
							}
							myfunction.showToast(getApplicationContext(),
									getResources().getString(R.string.error_post)
											+ "e3");
							e.printStackTrace();
						}
					} else {
						if (myDialog != null) {
							myDialog.dismiss();
						}
						myfunction.showToast(getApplicationContext(),
								getResources().getString(R.string.error_402)
										+ "e4");
					}

				}
			}).start();
		} else {
			myfunction.showToast(getApplicationContext(),
					getString(R.string.error_401));
		}
	}

	/**
	 * Runs on login's worker thread after both requests have succeeded; on failure it neither
	 * writes preferences nor leaves the screen.
	 */
	public void ClearAndDownload(JSONObject UserProfile,
			Map<String, String> params) {
		String username = "", password = "";
		// Reads the credentials back out of the map instead of taking them as parameters; a key
		// that is absent leaves the empty-string default.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getKey().equals("username")) {
				username = entry.getValue();
			} else if (entry.getKey().equals("password")) {
				password = entry.getValue();
			}
		}
		try {
			// The cipher is built from the formatted uid, so code1 and code2 can only be decrypted
			// with the same account's uid.
			AES aes = new AES(myfunction.GetFormatUid(UserProfile
					.getString("uid")), getApplicationContext());
			SharedPreferences user = getSharedPreferences("user", MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			// clear() plus the puts below are staged in the editor and discarded unless apply()
			// runs, so a failed download leaves the previous "user" preferences intact.
			editor.clear();
			editor.putString("uid", UserProfile.getString("uid"));
			editor.putString("name", username);
			editor.putString("pass", password);
			// Drops "amp;" from the nickname; for example "Tom &amp; Jerry" is stored as "Tom &
			// Jerry".
			editor.putString("nickname",
					UserProfile.getString("nickname").replace("amp;", ""));
			editor.putString("sex", UserProfile.getString("sex"));
			editor.putString("lifestyle", UserProfile.getString("lifestyle"));
			editor.putString("lifestyle_string",
					UserProfile.getString("lifestyle_string"));
			editor.putString("starsign", UserProfile.getString("starsign"));
			editor.putString("starsign_string",
					UserProfile.getString("starsign_string"));
			editor.putString("grade", UserProfile.getString("grade"));
			editor.putString("grade_string",
					UserProfile.getString("grade_string"));
			editor.putString("vip_date", UserProfile.getString("vip_date"));
			// grade and vip_date are stored twice, in plain text and as AES ciphertext, and both
			// copies come from the same profile values.
			editor.putString("code1", aes.EncryptAES(UserProfile.getString("grade")));
			editor.putString("code2", aes.EncryptAES(UserProfile.getString("vip_date")));

			myfunction.ChangeDialogMsg(myDialog, "下載您的資料中...");
			// Synchronous; it performs five more requests (getUserItems twice, then currency,
			// diaries, locations and accounts) plus database writes, which is why this whole
			// method must stay off the UI thread.
			if (GetUserDate(params, username, password,
					UserProfile.getString("uid"))) {
				// apply() comes only after GetUserDate returns true, so saved preferences and the
				// refilled tables always describe the same account.
				editor.apply();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Index receives a greeting built from the nickname, a newline and the server's
				// grade_msg.
				bundle.putString(
						"grade_msg",
						"嗨," + UserProfile.getString("nickname") + "\n"
								+ UserProfile.getString("grade_msg"));
				intent.setClass(Login.this, Index.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				if (myDialog != null) {
					myDialog.dismiss();
				}
				myfunction.showToast(getApplicationContext(),
						"取得資料錯誤");
			}
		} catch (JSONException e) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			myfunction.showToast(getApplicationContext(),
					getResources().getString(R.string.error_post));
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only if every stage succeeds. Each stage posts the shared params, checks slot 0
	 * of the reply for "error", parses slot 1 as an array, rejects it if the first element lacks
	 * its id field, and inserts one row per element. Any failure returns false immediately,
	 * leaving whatever tables were already cleared or partly filled.
	 */
	public boolean GetUserDate(Map<String, String> params, String username,
			String password, String uid) {
		try {
			bruce_log("clear db");
			// These six tables are emptied before any download, so an early return leaves some of
			// them empty until a later successful login.
			dbHelper.delete("item_top", "", new String[] {});
			dbHelper.delete("item_tree", "", new String[] {});
			dbHelper.delete("currency", "", new String[] {});
			dbHelper.delete("diary", "", new String[] {});
			dbHelper.delete("locs", "", new String[] {});
			dbHelper.delete("account_data", "", new String[] {});

			SharedPreferences user_log = getSharedPreferences("user_log",
					MODE_PRIVATE);
			String old_uid = user_log.getString("uid", "");
			// Expense, income and transfer rows are kept when the same uid logs in again and wiped
			// only when the stored uid differs; an empty stored uid counts as different.
			if (!old_uid.equals(uid)) {
				dbHelper.delete("expense", "", new String[] {});
				dbHelper.delete("income", "", new String[] {});
				dbHelper.delete("transfer", "", new String[] {});
			}

			// Mutates the caller's map: searchLevel 2 fetches top-level items, then 3 fetches the
			// item tree, and every later request in this chain carries searchLevel 3.
			params.put("searchLevel", "2");
			String[] response_item_top = webservice.sendPostDataToInternet(
					"getUserItems", params);
			bruce_log("get getUserItems item_top");
			if (!response_item_top[0].equals("error")) {
				JSONArray item_top = new JSONArray(response_item_top[1]);
				bruce_log("get data1:" + response_item_top[1].toString());
				// getJSONObject(0) throws on an empty array, so an empty item_top or item_tree
				// reply ends in the catch block and returns false, rather than being accepted as
				// zero rows.
				if (!item_top.getJSONObject(0).isNull("uid")) {
					for (int i = 0; i < item_top.length(); i++) {
						dbHelper.insert("item_top", new String[] { "uid",
								"ptopid", "zenable", "ztypename", "zorder" },
								new String[] {
										item_top.getJSONObject(i)
												.getString("uid"),
										item_top.getJSONObject(i).getString(
												"ptopid"),
										item_top.getJSONObject(i).getString(
												"zenable"),
										item_top.getJSONObject(i).getString(
												"ztypename"),
										item_top.getJSONObject(i).getString(
												"zorder") });
					}
					bruce_log("getUserItems  item_tree");
					params.put("searchLevel", "3");
					String[] response_item_tree = webservice
							.sendPostDataToInternet("getUserItems", params);
					if (!response_item_tree[0].equals("error")) {
						JSONArray item_tree = new JSONArray(
								response_item_tree[1]);
						bruce_log("get data2:" + response_item_tree[1]
								.toString());
						if (!item_tree.getJSONObject(0).isNull("uid")) {
							for (int i = 0; i < item_tree.length(); i++) {
								dbHelper
										.insert("item_tree",
												new String[] { "uid", "ptopid",
														"ztypename", "zorder",
														"zcomuse", "ztypenote" },
												new String[] {
														item_tree
																.getJSONObject(i)
																.getString(
																		"uid"),
														item_tree
																.getJSONObject(i)
																.getString(
																		"ptopid"),
														item_tree
																.getJSONObject(i)
																.getString(
																		"ztypename"),
														item_tree
																.getJSONObject(i)
																.getString(
																		"zorder"),
														item_tree
																.getJSONObject(i)
																.getString(
																		"zcomuse"),
														item_tree
																.getJSONObject(i)
																.getString(
																		"ztypenote") });
							}
							bruce_log("getUserCurrency");
							String[] response_currency = webservice
									.sendPostDataToInternet("getUserCurrency",
											params);
							if (!response_currency[0].equals("error")) {
								JSONArray currency = new JSONArray(
										response_currency[1]);
								bruce_log("getUserCurrency JSONArray:"
										+ response_currency[1]);
								if (!currency.getJSONObject(0).isNull("cuid")) {
									// The final array element is not a currency; it supplies only
									// update_date, which is copied into every row. For example,
									// four elements give three rows (0 to 2), each with element
									// 3's update_date.
									for (int i = 0; i < currency.length() - 1; i++) {
										dbHelper
												.insert("currency",
														new String[] { "cht",
																"eng", "rate",
																"decimal",
																"cuid",
																"update_date" },
														new String[] {
																currency.getJSONObject(
																		i)
																		.getString(
																				"cht"),
																currency.getJSONObject(
																		i)
																		.getString(
																				"eng"),
																currency.getJSONObject(
																		i)
																		.getString(
																				"rate"),
																currency.getJSONObject(
																		i)
																		.getString(
																				"decimal"),
																currency.getJSONObject(
																		i)
																		.getString(
																				"cuid"),
																currency.getJSONObject(
																		currency.length() - 1)
																		.getString(
																				"update_date") });
									}
									bruce_log("getUserDiarys");
									String[] response_diary = webservice
											.sendPostDataToInternet(
													"getUserDiarys", params);
									if (!response_diary[0].equals("error")) {
										JSONArray diary = new JSONArray(
												response_diary[1]);
										bruce_log("getUserDiarys JSONArray:"
												+ response_diary[1]);
										// Unlike the item stages, an empty array is accepted here
										// and inserts nothing; only a non-empty array whose first
										// element lacks uid fails the stage.
										if (diary.length() != 0
												&& diary.getJSONObject(0)
														.isNull("uid")) {
											bruce_log("uid is null 4");
											return false;
										} else {
											for (int i = 0; i < diary.length(); i++) {
												dbHelper
														.insert("diary",
																new String[] {
																		"uid",
																		"ztitle",
																		"ztype",
																		"ztags",
																		"zstartdate",
																		"zenddate",
																		"zstatus",
																		"zinlist",
																		"zeditdate",
																		"zcontent" },
																new String[] {
																		diary.getJSONObject(
																				i)
																				.getString(
																						"uid"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"ztitle"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"ztype"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"ztags"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"zstartdate"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"zenddate"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"zstatus"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"zinlist"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"zeditdate"),
																		diary.getJSONObject(
																				i)
																				.getString(
																						"zcontent") });
											}
											bruce_log("getUserLocs");
											String[] response_locs = webservice
													.sendPostDataToInternet(
															"getUserLocs",
															params);
											if (!response_locs[0]
													.equals("error")) {
												JSONArray locs = new JSONArray(
														response_locs[1]);
												bruce_log("getUserLocs JSONArray:"
														+ response_locs[1]);
												// Same rule as diaries: zero locations are allowed,
												// but a first element without uid fails.
												if (locs.length() != 0
														&& locs.getJSONObject(0)
																.isNull("uid")) {
													bruce_log("uid is null 5");
													return false;
												} else {
													for (int i = 0; i < locs
															.length(); i++) {
														dbHelper
																.insert("locs",
																		new String[] {
																				"uid",
																				"location",
																				"ifuse",
																				"name",
																				"tags",
																				"lat",
																				"lng",
																				"zoom",
																				"address",
																				"tel",
																				"city",
																				"city_string" },
																		new String[] {
																				locs.getJSONObject(
																						i)
																						.getString(
																								"uid"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"location"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"ifuse"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"name"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"tags"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"lat"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"lng"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"zoom"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"address"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"tel"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"city"),
																				locs.getJSONObject(
																						i)
																						.getString(
																								"city_string") });
													}
													bruce_log("getUserAccounts");
													String[] response_Account = webservice
															.sendPostDataToInternet(
																	"getUserAccounts",
																	params);
													if (!response_Account[0]
															.equals("error")) {
														JSONArray Account = new JSONArray(
																response_Account[1]);
														bruce_log("getUserAccounts JSONArray="
																+ response_Account[1]);
														// Same rule for accounts; reaching the end of this
														// branch is the only way control falls through to
														// return true.
														if (Account.length() != 0
																&& Account
																		.getJSONObject(
																				0)
																		.isNull("uid")) {
															bruce_log("uid is null 6");
															return false;
														} else {
															for (int i = 0; i < Account
																	.length(); i++) {
																dbHelper
																		.insert("account_data",
																				new String[] {
																						"uid",
																						"pgbaccid",
																						"pgbaccid_string",
																						"pgcurrency",
																						"zaccname",
																						"zdefmoney",
																						"zaccnote",
																						"zstatus",
																						"zorder",
																						"zbalance",
																						"zbalance_excg",
																						"zenddate",
																						"zpaydate",
																						"zvisamoney",
																						"zvisarate",
																						"zbasedate",
																						"zbasemoney" },
																				new String[] {
																						Account.getJSONObject(
																								i)
																								.getString(
																										"uid"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"pgbaccid"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"pgbaccid_string"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"pgcurrency"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zaccname"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zdefmoney"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zaccnote"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zstatus"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zorder"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zbalance"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zbalance_excg"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zenddate"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zpaydate"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zvisamoney"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zvisarate"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zbasedate"),
																						Account.getJSONObject(
																								i)
																								.getString(
																										"zbasemoney") });
															}
															bruce_log("get data over");
														}
													} else {
														bruce_log("get error6:"
																+ response_Account[0]);
														return false;
													}
												}
											} else {
												bruce_log("get error5:"
														+ response_locs[0]);
												return false;
											}
										}
									} else {
										bruce_log("get error4:"
												+ response_diary[0]);
										return false;
									}
								} else {
									bruce_log("uid is null 3");
									return false;
								}
							} else {
								bruce_log("get error3:"
										+ response_currency[0]);
								return false;
							}
						} else {
							bruce_log("uid is null 2");
							return false;
						}
					} else {
						bruce_log("get error2:" + response_item_tree[0]);
						return false;
					}
				} else {
					bruce_log("uid is null 1");
					return false;
				}
			} else {
				bruce_log("get error" + response_item_top[0]);
				return false;
			}
		} catch (JSONException e) {
			bruce_log("clear db catch:" + e.toString());
			if (myDialog != null) {
				myDialog.dismiss();
			}
			myfunction
					.showToast(getApplicationContext(), "寫入資料錯誤");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Run once by the thread started in onCreate; it posts through PostUtils and only prints the
	 * returned string, leaving the login screen untouched.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			String string = postUtils.LoginByPost();

			System.out.println("xxxxxpost string=" + string);

		}
	};

	/**
	 * Back does not return to an earlier screen: it sends the user to the home screen and then
	 * ends the whole process with System.exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving its window when the
		// activity is destroyed, for example after Index starts.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onDestroy();
	}
}
