/*
 * Shows the user's account details from the "user" shared preferences and lets the user change the
 * account name, nickname, sex and star sign, or reload the whole profile from the web service.
 * Each change builds a params map holding the credentials, API key, language and a JSON "records"
 * object, and posts it on a background thread through WebService.sendPostDataToInternet. On a
 * reply with success_text, the handler writes the new value to the preferences and restarts this
 * screen so that onCreate reads it again. The refresh button fetches getUserProfile, rewrites the
 * preferences, then calls GetUserDate, which clears the local SQLite tables and refills them
 * through a chain of requests. Opening the VIP or password screen sets onResumeRefresh, so
 * onResume rebuilds the page when the user comes back.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls such as include_TopCtrl, Experience and myfunction are not declared in this class, so they
 * come from MyActivity or its ancestors.
 */
public class Config_user extends MyActivity {

	/**
	 * A single WebService instance serves every request of this screen, including those sent from
	 * worker threads and the whole chain in GetUserDate.
	 */
	private final WebService webservice = new WebService();
	/**
	 * Empty until onCreate reads the stored login. Every edit handler compares name with the guest
	 * account name and calls Experience instead of editing when they match.
	 */
	private String name = "";
	private String pass = "";
	/**
	 * Opens the database named GarraTor_db with this activity as context. Only GetUserDate uses
	 * it, to clear and refill tables.
	 */
	private final MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this,
			"GarraTor_db", null);
	/**
	 * Set to true just before starting VIP_description or Config_password. onResume checks the
	 * flag and clears it.
	 */
	boolean onResumeRefresh = false;// 防onResume刷新以免返回時重覆onCreate

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_user);

		include_TopCtrl("帳號資訊");
		TextView user = (TextView) findViewById(R.id.user_user_tv);
		TextView nick = (TextView) findViewById(R.id.user_nick_tv);
		TextView sex = (TextView) findViewById(R.id.user_sex_tv);
		TextView star = (TextView) findViewById(R.id.user_star_tv);
		TextView life = (TextView) findViewById(R.id.user_life_tv);
		TextView grade = (TextView) findViewById(R.id.user_grade_tv);

		ImageButton username_edit = (ImageButton) findViewById(R.id.user_user_bt);
		ImageButton password_edit = (ImageButton) findViewById(R.id.user_password_bt);
		ImageButton username_nick = (ImageButton) findViewById(R.id.user_nick_bt);
		ImageButton user_sex = (ImageButton) findViewById(R.id.user_sex_bt);
		ImageButton user_star = (ImageButton) findViewById(R.id.user_star_bt);

		Button url_member = (Button) findViewById(R.id.user_hyperlink_member_bt);
		Button url_govip = (Button) findViewById(R.id.user_hyperlink_govip_bt);
		Button updata = (Button) findViewById(R.id.user_updata_bt);

		Button goto_vip_description = (Button) findViewById(R.id.configuser_description_bt);
		Button goto_vip = (Button) findViewById(R.id.configuser_vip_bt);

		// Every displayed field is read from the private "user" preferences, and a missing key
		// shows as empty text.
		SharedPreferences user_data = getSharedPreferences("user", Context.MODE_PRIVATE);
		// name and pass are cached here and reused by the sex, star and refresh requests. Coming
		// back from the VIP or password screen runs onCreate again, which reads them anew.
		name = user_data.getString("name", "");
		pass = user_data.getString("pass", "");

		user.setText(name);
		nick.setText(user_data.getString("nickname", ""));
		sex.setText(user_data.getString("sex", ""));
		star.setText(user_data.getString("starsign_string", ""));
		life.setText(user_data.getString("lifestyle_string", ""));

		// Any grade other than "V", including a missing one, gets the VIP suggestion appended.
		// Grade "V" shows the vip_date expiry on a second line instead.
		if (!user_data.getString("grade", "").equals("V"))
			grade.setText(user_data.getString("grade_string", "") + " \n(建議成為VIP會員)");
		else
			grade.setText(user_data.getString("grade_string", "") + "\n到期日 "
					+ user_data.getString("vip_date", ""));

		// Replaces the raw sex code set a few lines above. "m" and "f" map to the two labels, and
		// anything else, including an empty value, shows as not public.
		if (user_data.getString("sex", "").equals("m"))
			sex.setText("男");
		else if (user_data.getString("sex", "").equals("f"))
			sex.setText("女");
		else
			sex.setText("不公開");

		// Opens WebLink with type "url" and a fixed page address as "api". With
		// FLAG_ACTIVITY_CLEAR_TOP, if a WebLink is already in the task, the activities above it
		// are cleared.
		url_govip.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("type", "url");
				bundle.putString("api", "https://www.sample.example/mobile/govip.php");

				intent.setClass(Config_user.this, WebLink.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

		// Hands the FAQ page to whichever app handles ACTION_VIEW. The catch stops a missing
		// handler (ActivityNotFoundException) from crashing the screen.
		goto_vip_description.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				try {
					Uri content_url = Uri
							.parse("https://www.sample.example/ztw/faq/app?t=Android&k=MEMBER");
					intent = new Intent(Intent.ACTION_VIEW, content_url);

					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Sets onResumeRefresh before leaving, so returning from VIP_description rebuilds this
		// page.
		goto_vip.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onResumeRefresh = true;
				Intent intent = new Intent();
				intent.setClass(Config_user.this, VIP_description.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		// Works like the VIP link, but "api" holds the members page address.
		url_member.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("type", "url");
				bundle.putString("api", "https://www.sample.example/mobile/members.php");

				intent.setClass(Config_user.this, WebLink.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

		// Guests get Experience. Everyone else needs a network connection before the account-name
		// dialog is built; without one, only the no_net toast is shown.
		username_edit.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (name.equals("guest@app.example")) {
					Experience();
				} else {
					if (myfunction.checkInternetConnection(getApplicationContext())) {

						// Inflated with a null parent because AlertDialog supplies the container.
						// The positive handler reads EditText1 from this same view d.
						final View d = LayoutInflater.from(Config_user.this).inflate(
								R.layout.dialog_adapter_one_edit, null);
						TextView disc_text = (TextView) d.findViewById(R.id.about_versionText);
						disc_text.setText("輸入帳號");

						// The buttons rely on Dialog skipping its dismiss while its mShowing field
						// is false. The positive handler clears that flag on empty input so the
						// dialog stays open for a retry.
						new AlertDialog.Builder(Config_user.this).setTitle("帳號變更").setView(d)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										closeable(dialog);
									}
								})
								.setPositiveButton("變更", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The progress dialog appears at once. It is dismissed on
										// the empty-name path, or, for a real request, by the
										// worker thread when the reply arrives.
										final ProgressDialog MyDialog = ProgressDialog.show(
												Config_user.this, "", "修改中請稍候...", true);

										final String new_user_id = ((EditText) d.findViewById(R.id.EditText1))
												.getText().toString();
										// An empty account name is rejected locally and no request
										// is sent.
										if (new_user_id.equals("")) {
											try {

												// getSuperclass() steps from the AlertDialog class
												// up to Dialog, where mShowing is declared. Setting
												// it false makes the automatic dismiss that follows
												// this click leave the dialog on screen.
												Field field = dialog.getClass().getSuperclass()
														.getDeclaredField("mShowing");
												field.setAccessible(true);
												field.set(dialog, false);
											} catch (Exception e) {
												e.printStackTrace();
											}
											if (MyDialog != null)
												MyDialog.dismiss();

											myfunction.showToast(getApplicationContext(),
													"帳號不得為空值");
										} else {
											// Only the changed field is sent, as records
											// {"account": new name}, through updateUserProfile.
											JSONObject records_JSON = new JSONObject();
											try {
												records_JSON.put("account", new_user_id);
											} catch (JSONException e) {
												e.printStackTrace();
											}

											// 取得個人設定
											SharedPreferences user = getSharedPreferences("user",
													Context.MODE_PRIVATE);
											// These credentials are read from the preferences at
											// click time, not from the name and pass fields.
											final String userid = user.getString("name", "").toString();
											final String password = user.getString("pass", "").toString();

											// LinkedHashMap keeps the form fields in insertion
											// order: username, password, api_key, lang, records.
											final Map<String, String> params = new LinkedHashMap<String, String>();
											params.put("username", userid);
											params.put("password", password);
											params.put("api_key", getResources().getString(R.string.api_key));
											params.put("lang", "zh_TW");
											params.put("records", records_JSON.toString());

											new Thread(new Runnable() {
												@Override
												public void run() {
													// Blocks this worker thread until the reply arrives.
													// Index 0 equal to "error" is treated as a failed
													// request; otherwise index 1 is parsed as JSON.
													String[] re_data = webservice.sendPostDataToInternet(
															"updateUserProfile", params);
													if (MyDialog != null)
														MyDialog.dismiss();
													if (!re_data[0].equals("error")) {
														JSONObject getData;
														try {
															getData = new JSONObject(re_data[1]);

															// A reply containing success_text counts as success.
															// Any other reply is expected to carry error_text,
															// which is shown to the user.
															if (!getData.isNull("success_text")) {
																SharedPreferences.Editor editor = getSharedPreferences(
																		"user", Context.MODE_PRIVATE).edit();
																// commit writes synchronously, so the new name is
																// stored before the restart below and onCreate reads
																// it.
																editor.putString("name", new_user_id);
																editor.commit();

																myfunction.showToast(getApplicationContext(),
																		"帳號已更改,請重新進行信件認證!");

																// Restarts this screen so that the updated
																// preferences are displayed.
																Intent _intent = new Intent();
																_intent.setClass(
																		Config_user.this,
																		Config_user.class);
																_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(_intent);

															}else {
																myfunction.showToast(getApplicationContext(),
																		getData.get("error_text").toString());
															}

														} catch (JSONException e) {
															// Reached when the reply is not JSON, or when it has
															// neither success_text nor error_text.
															myfunction.showToast(getApplicationContext(),
																	getResources().getString(R.string.error_post));
															e.printStackTrace();
														}

													} else {
														// A failed request shows the no-network message, and
														// nothing is stored.
														myfunction.showToast(getApplicationContext(),
																getResources().getString(R.string.no_net));
													}
												}
											}).start();

											// Runs right after the thread starts, without waiting
											// for the reply. Setting mShowing back to true lets
											// the button's automatic dismiss close the dialog,
											// even if an earlier empty submit had cleared the
											// flag.
											try {

												Field field = dialog.getClass().getSuperclass()
														.getDeclaredField("mShowing");
												field.setAccessible(true);
												field.set(dialog, true);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}).show();
					} else {
						myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
					}
				}
			}
		});

		// Same flow as the account dialog, but for the nickname field, and no progress dialog is
		// shown while the request runs.
		username_nick.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (name.equals("guest@app.example")) {
					Experience();
				} else {
					if (myfunction.checkInternetConnection(getApplicationContext())) {

						final View d = LayoutInflater.from(Config_user.this).inflate(
								R.layout.dialog_adapter_one_edit, null);
						TextView disc_text = (TextView) d.findViewById(R.id.about_versionText);
						disc_text.setText("輸入暱稱");

						new AlertDialog.Builder(Config_user.this).setTitle("暱稱變更").setView(d)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										closeable(dialog);
									}
								})
								.setPositiveButton("變更", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										// An empty nickname is rejected locally with a toast, and
										// no request is sent.
										final String nick_user_id = ((EditText) d.findViewById(R.id.EditText1))
												.getText().toString();
										if (nick_user_id.equals("")) {
											try {

												// Same mShowing trick as the account dialog: the
												// empty-nickname dialog stays open. This branch does
												// not restore the flag; a later non-empty submit or
												// the cancel button does.
												Field field = dialog.getClass().getSuperclass()
														.getDeclaredField("mShowing");
												field.setAccessible(true);
												field.set(dialog, false);
											} catch (Exception e) {
												e.printStackTrace();
											}

											myfunction.showToast(getApplicationContext(), "暱稱不得為空值");
										} else {

											// The request body is records {"nickname": new value}.
											JSONObject records_JSON = new JSONObject();
											try {
												records_JSON.put("nickname", nick_user_id);
											} catch (JSONException e) {
												e.printStackTrace();
											}

											// 取得個人設定
											SharedPreferences user = getSharedPreferences("user",
													Context.MODE_PRIVATE);
											final String userid = user.getString("name", "").toString();
											final String password = user.getString("pass", "").toString();

											final Map<String, String> params = new LinkedHashMap<String, String>();
											params.put("username", userid);
											params.put("password", password);
											params.put("api_key", getResources().getString(R.string.api_key));
											params.put("lang", "zh_TW");
											params.put("records", records_JSON.toString());

											new Thread(new Runnable() {
												@Override
												public void run() {
													String[] re_data = webservice.sendPostDataToInternet(
															"updateUserProfile", params);
													if (!re_data[0].equals("error")) {
														JSONObject getData;
														try {
															getData = new JSONObject(re_data[1]);

															if (!getData.isNull("success_text")) {
																SharedPreferences.Editor editor = getSharedPreferences(
																		"user", Context.MODE_PRIVATE).edit();
																editor.putString("nickname", nick_user_id);
																// apply updates the in-memory preferences at once
																// and writes to disk in the background, so the
																// restart below already sees the new nickname.
																editor.apply();

																myfunction.showToast(getApplicationContext(),
																		"暱稱已更改");

																Intent _intent = new Intent();
																_intent.setClass(Config_user.this,
																		Config_user.class);
																_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(_intent);
															} else {
																// A reply without error_id or error_text throws
																// JSONException here and ends in the error_post
																// toast below.
																if (getData.get("error_id").toString()
																		.equals("-7"))
																	myfunction.showToast(
																			getApplicationContext(),
																			getData.get("error_text").toString());
																else
																	myfunction.showToast(getApplicationContext(),
																			getData.get("error_text").toString());
															}

														} catch (JSONException e) {
															myfunction.showToast(getApplicationContext(),
																	getResources().getString(R.string.error_post));
															e.printStackTrace();
														}

													} else {
														myfunction.showToast(getApplicationContext(),
																getResources().getString(R.string.no_net));
													}
												}
											}).start();

											try {

												Field field = dialog.getClass().getSuperclass()
														.getDeclaredField("mShowing");
												field.setAccessible(true);
												field.set(dialog, true);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}).show();
					} else {
						myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
					}
				}
			}
		});

		// Guests get Experience. Others open Config_password with onResumeRefresh set, so this
		// page rebuilds when they return.
		password_edit.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (name.equals("guest@app.example")) {
					Experience();
				} else {
					onResumeRefresh = true;
					Intent intent = new Intent();
					intent.setClass(Config_user.this, Config_password.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

		user_sex.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				if (name.equals("guest@app.example")) {
					Experience();
				} else {
					// menu_text and menu_value are parallel arrays that share an index. Picking
					// index 1 sends sex "f", and the empty code means not public, which matches
					// the display logic in onCreate.
					String[] menu_text = { "男", "女", "不公開" };
					String[] menu_value = { "m", "f", "" };
					String strTitle = "修改您的性別資訊";

					myListAlertDialog(menu_text, menu_value, strTitle, "sex");
				}
			}
		});

		user_star.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				if (name.equals("guest@app.example")) {
					Experience();
				} else {
					// Twelve labels paired by index with twelve server codes. Picking the third
					// label sends starsign "29" and stores that label as starsign_string.
					String[] menu_text = { "牡羊", "金牛", "雙子", "巨蟹", "獅子", "處女", "天秤", "天蠍",
							"射手", "魔羯", "水瓶", "雙魚" };
					String[] menu_value = { "27", "28", "29", "30", "31", "32", "33", "34",
							"35", "36", "38", "39" };
					String strTitle = "修改您的星座資訊";

					myListAlertDialog(menu_text, menu_value, strTitle, "star");
				}
			}
		});

		updata.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This same map is passed on to GetUserDate, which adds a searchLevel key to it
				// and reuses it for each of its requests.
				final Map<String, String> params = new LinkedHashMap<String, String>();
				if (myfunction.checkInternetConnection(getApplicationContext())) {

					// Uses the name and pass fields cached in onCreate, not a fresh read of the
					// preferences.
					params.put("username", name);
					params.put("password", pass);
					params.put("api_key", getResources().getString(R.string.api_key));
					params.put("lang", "zh_TW");
					final ProgressDialog MyDialog = ProgressDialog.show(Config_user.this,
							"", "更新資料請稍候...", true);

					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs on the worker thread. The progress dialog stays up through this
							// request and the whole table download that follows.
							String[] re_data = webservice.sendPostDataToInternet("getUserProfile",
									params);
							if (!re_data[0].equals("error")) {
								JSONObject getData;
								try {
									getData = new JSONObject(re_data[1]);

									// A reply containing uid is treated as a profile. Without uid,
									// the reply goes to the error branch below.
									if (!getData.isNull("uid")) {
										// The AES helper is built from the uid after
										// myfunction.GetFormatUid. It encrypts grade and vip_date
										// into code1 and code2.
										AES mAES = new AES(myfunction.GetFormatUid(getData
												.getString("uid")), getApplicationContext());

										SharedPreferences.Editor editor = getSharedPreferences(
												"user", Context.MODE_PRIVATE).edit();
										// When an editor is applied, clear() takes effect before
										// the puts. So every key not written here is removed, and
										// name and pass are written back from the fields to keep
										// the login.
										editor.clear();
										editor.putString("uid", getData.getString("uid"));
										editor.putString("name", name);
										editor.putString("pass", pass);
										editor.putString("nickname", getData.getString("nickname"));
										editor.putString("sex", getData.getString("sex"));
										editor.putString("lifestyle", getData.getString("lifestyle"));
										editor.putString("lifestyle_string",
												getData.getString("lifestyle_string"));
										editor.putString("starsign",
												getData.getString("starsign"));
										editor.putString("starsign_string",
												getData.getString("starsign_string"));
										editor.putString("grade", getData.getString("grade"));
										editor.putString("grade_string",
												getData.getString("grade_string"));
										editor.putString("vip_date",
												getData.getString("vip_date"));
										editor.putString("code1",
												mAES.EncryptAES(getData.getString("grade")));
										editor.putString("code2",
												mAES.EncryptAES(getData.getString("vip_date")));
										editor.apply();

										// 檢查是否下載舊用戶的資料
										final String _username = params.get("username").toString();
										final String _password = params.get("password").toString();

										// Keeps the same progress dialog up, with new text, for
										// the table download.
										myfunction.ChangeDialogMsg(MyDialog, "下載您的資料中...");
										// 執行POST
										if (GetUserDate(params, _username, _password,
												getData.getString("uid"))) {
											editor.commit();
											myfunction.showToast(getApplicationContext(), "資料下載完畢");
										}else {
											if (MyDialog != null)
												MyDialog.dismiss();

											myfunction.showToast(getApplicationContext(), "error");
											return;
										}

										// Only a complete download reaches here: dismiss, the
										// "更新成功" toast and a restart of this screen.
										if (MyDialog != null)
											MyDialog.dismiss();
										myfunction.showToast(getApplicationContext(), "更新成功");

										Intent _intent = new Intent();
										_intent.setClass(Config_user.this,
												Config_user.class);
										_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(_intent);
									}else {
										if (MyDialog != null)
											MyDialog.dismiss();

										// Error id -7 shows the server's own error_text. Any other
										// error shows the generic error_post text.
										if (getData.get("error_id").toString().equals("-7")) {
											myfunction.showToast(getApplicationContext(), getData
													.get("error_text").toString());
										}else {
											myfunction.showToast(getApplicationContext(),
													getResources().getString(R.string.error_post));
										}
									}

								} catch (JSONException e) {
									// Every profile field is read before editor.apply, so a
									// missing field throws here and leaves the stored preferences
									// unchanged.
									if (MyDialog != null)
										MyDialog.dismiss();
									myfunction.showToast(getApplicationContext(),
											getResources().getString(R.string.error_post));
									e.printStackTrace();
								}

							}else {
								// A failed profile request shows error_400, and nothing is stored.
								if (MyDialog != null)
									MyDialog.dismiss();

								myfunction.showToast(getApplicationContext(),
										getResources().getString(R.string.error_400));
							}
						}
					}).start();
				}else {
					// Without a connection, the refresh shows only this toast.
					myfunction.showToast(getApplicationContext(), "目前無法連接網路,請稍候再嘗試更新");
				}
			}
		});
	}

	/**
	 * Lists List_text in a dialog. The tapped row index picks the code from List_code that is sent
	 * to updateUserProfile. The callers pass type "sex" or "star".
	 */
	private void myListAlertDialog(final String[] List_text,final String[] List_code,final String title,
			final String type) {

		// Without a connection, neither dialog is shown, only the no_net toast.
		if (myfunction.checkInternetConnection(getApplicationContext())) {
			AlertDialog.Builder Alert = new AlertDialog.Builder(this);
			Alert.setTitle(title);

			// The progress dialog is shown before the user picks an item. The neutral button,
			// cancelling the list and the failure paths dismiss it; on success it is dismissed and
			// the screen is restarted.
			final ProgressDialog MyDialog = ProgressDialog.show(Config_user.this, "",
					"修改中請稍候...", true);
			Alert.setOnCancelListener(dialog -> MyDialog.dismiss());
			DialogInterface.OnClickListener list_Dialog = new DialogInterface.OnClickListener() {
				// which is the tapped row index, used for both List_code and List_text. The list
				// dialog closes on tap, while the progress dialog stays until the reply arrives.
				public void onClick(DialogInterface dialog, final int which) {
					JSONObject records_JSON = new JSONObject();
					try {
						if (type.equals("sex")) {
							// Codes are sent as strings, for example records {"sex":"m"} or
							// {"starsign":"27"}.
							records_JSON.put("sex", List_code[which]);
						} else if (type.equals("star")) {
							records_JSON.put("starsign", List_code[which]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final Map<String, String> params = new LinkedHashMap<String, String>();
					// Credentials come from the name and pass fields cached in onCreate.
					params.put("username", name);
					params.put("password", pass);
					params.put("api_key", getResources().getString(R.string.api_key));
					params.put("lang", "zh_TW");
					params.put("records", records_JSON.toString());

					new Thread(new Runnable() {
						@Override
						public void run() {
							String[] re_data = webservice.sendPostDataToInternet("updateUserProfile",
									params);
							if (!re_data[0].equals("error")) {
								JSONObject getData;
								try {
									getData = new JSONObject(re_data[1]);
									// A reply containing success_text is treated as success.
									// Otherwise error_text is shown.
									if (!getData.isNull("success_text")) {
										myfunction.showToast(getApplicationContext(), "修改完成");

										SharedPreferences.Editor editor = getSharedPreferences(
												"user", Context.MODE_PRIVATE).edit();
										// For sex, only the code is stored, and onCreate maps it
										// to a label. For the star sign, the label is also stored
										// as starsign_string, because that is the key onCreate
										// displays.
										if (type.equals("sex")) {
											editor.putString("sex", List_code[which]);
										}else {
											editor.putString("starsign", List_code[which]);
											editor.putString("starsign_string", List_text[which]);
										}
										editor.apply();

										// The progress dialog is dismissed before the restart so
										// that it does not outlive this activity instance.
										if (MyDialog != null)
											MyDialog.dismiss();
										Intent intent = new Intent();
										intent.setClass(Config_user.this, Config_user.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}else {
										if (MyDialog != null)
											MyDialog.dismiss();

										myfunction.showToast(getApplicationContext(), getData.get(
												"error_text").toString());
									}
								} catch (JSONException e) {
									// A reply that is not JSON, or that lacks error_text, ends
									// here with the error_post toast.
									if (MyDialog != null)
										MyDialog.dismiss();

									myfunction.showToast(getApplicationContext(),
											getResources().getString(R.string.error_post));
									e.printStackTrace();
								}
							}else {
								// A failed request shows error_400, then clears the progress
								// dialog.
								myfunction.showToast(getApplicationContext(),
										getResources().getString(R.string.error_400));
								if (MyDialog != null)
									MyDialog.dismiss();
							}
						}
					}).start();
				}
			};
			// The cancel button closes the list on its own. This listener only removes the
			// progress dialog that is waiting underneath.
			DialogInterface.OnClickListener list_neutralButton = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (MyDialog != null)
						MyDialog.dismiss();
				}
			};

			// The builder is shown after the progress dialog, so the list window sits on top of
			// it.
			Alert.setItems(List_text, list_Dialog);
			Alert.setNeutralButton("取消", list_neutralButton);
			Alert.show();

		}else {
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
		}
	}

	/**
	 * 下载个人设定资料
	 */
	public boolean GetUserDate(Map<String, String> get_data, String user_id,
			String user_password, String uid) {
		// Runs on the caller's worker thread and makes up to six blocking requests in a fixed
		// order: item levels 2 and 3, currency, diaries, locations, accounts. Each step runs only
		// if the previous one succeeded. Any request error or bad first record returns false, and
		// the tables filled so far stay as they are.
		try {
			// 清空数据库
			dbHelper.delete("item_top", "", new String[] {});
			dbHelper.delete("item_tree", "", new String[] {});
			dbHelper.delete("currency", "", new String[] {});
			dbHelper.delete("diary", "", new String[] {});
			dbHelper.delete("locs", "", new String[] {});
			dbHelper.delete("account_data", "", new String[] {});

			// 检查最后登入账号是否一致
			SharedPreferences myPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
			// Expense, income and transfer rows are wiped only when the logged-in user's uid in
			// "user" differs from this profile's uid, so the same user's local records survive a
			// refresh.
			if (!myPrefs.getString("uid", "").equals(uid)) {
				// 清空表
				dbHelper.delete("expense", "", new String[] {});
				dbHelper.delete("income", "", new String[] {});
				dbHelper.delete("transfer", "", new String[] {});
			}

			// Level 2 rows go into item_top and level 3 rows into item_tree. The map is shared, so
			// the later put overwrites this key, and the currency, diary, location and account
			// requests are sent with searchLevel "3".
			get_data.put("searchLevel", "2");
			String[] re_data = webservice.sendPostDataToInternet("getUserItems", get_data);
			if (!re_data[0].equals("error")) {
				JSONArray JSON = new JSONArray(re_data[1]);
				// Only the first object is checked for uid. An empty array makes getJSONObject(0)
				// throw JSONException, which leads to the error_post toast and false.
				if (!JSON.getJSONObject(0).isNull("uid")) {
					// 資料存入
					for (int i = 0; i < JSON.length(); i++) {
						// Each row needs all five keys. A missing key throws JSONException and
						// stops the download partway through.
						dbHelper.insert(
								"item_top",
								new String[] { "uid", "ptopid", "zenable", "ztypename",
										"zorder" },
								new String[] { JSON.getJSONObject(i).getString("uid"),
										JSON.getJSONObject(i).getString("ptopid"),
										JSON.getJSONObject(i).getString("zenable"),
										JSON.getJSONObject(i).getString("ztypename"),
										JSON.getJSONObject(i).getString("zorder") });
					}

					// item_tree
					get_data.put("searchLevel", "3");

					String[] re_data1 = webservice.sendPostDataToInternet("getUserItems",
							get_data);
					// Same pattern as level 2. A failed request returns false, and an empty array
					// throws on the first-object check.
					if (!re_data1[0].equals("error")) {
						JSONArray JSON1 = new JSONArray(re_data1[1]);
						if (!JSON1.getJSONObject(0).isNull("uid")) {
							// 資料存入
							for (int i = 0; i < JSON1.length(); i++) {
								dbHelper.insert("item_tree", new String[] { "uid", "ptopid",
										"ztypename", "zorder", "zcomuse", "ztypenote" },
										new String[] {
												JSON1.getJSONObject(i).getString("uid"),
												JSON1.getJSONObject(i).getString("ptopid"),
												JSON1.getJSONObject(i).getString("ztypename"),
												JSON1.getJSONObject(i).getString("zorder"),
												JSON1.getJSONObject(i).getString("zcomuse"),
												JSON1.getJSONObject(i)
														.getString("ztypenote") });
							}

							// currency
							String[] re_data2 = webservice.sendPostDataToInternet(
									"getUserCurrency", get_data);
							if (!re_data2[0].equals("error")) {
								JSONArray JSON2 = new JSONArray(re_data2[1]);
								// Currency rows are identified by cuid rather than uid. As above,
								// an empty array throws here.
								if (!JSON2.getJSONObject(0).isNull("cuid")) {
									// 汇率转帐要共用币别更新日期
									// 資料存入
									for (int i = 0; i < JSON2.length() - 1; i++) {
										// The loop stops one short of the end. The last element is
										// not stored as a currency row; it only supplies
										// update_date, which every row shares. With three
										// elements, rows 0 and 1 are stored, both with element 2's
										// update_date.
										dbHelper.insert("currency", new String[] { "cht",
												"eng", "rate", "decimal", "cuid",
												"update_date" }, new String[] {
												JSON2.getJSONObject(i).getString("cht"),
												JSON2.getJSONObject(i).getString("eng"),
												JSON2.getJSONObject(i).getString("rate"),
												JSON2.getJSONObject(i).getString("decimal"),
												JSON2.getJSONObject(i).getString("cuid"),
												JSON2.getJSONObject(JSON2.length() - 1)
														.getString("update_date") });
									}

									// diary
									String[] re_data3 = webservice.sendPostDataToInternet(
											"getUserDiarys", get_data);
									if (!re_data3[0].equals("error")) {
										JSONArray JSON3 = new JSONArray(re_data3[1]);
										// Diaries may be empty: a zero-length array stores nothing
										// and the chain moves on, unlike the item and currency
										// steps. A non-empty array whose first object lacks uid
										// returns false.
										if (JSON3.length() != 0
												&& JSON3.getJSONObject(0).isNull("uid"))
											return false;

										// 資料存入
										for (int i = 0; i < JSON3.length(); i++) {
											// Ten columns per diary row. Any missing key throws
											// JSONException and ends the download.
											dbHelper.insert("diary", new String[] { "uid",
													"ztitle", "ztype", "ztags", "zstartdate",
													"zenddate", "zstatus", "zinlist",
													"zeditdate", "zcontent" }, new String[] {
													JSON3.getJSONObject(i).getString("uid"),
													JSON3.getJSONObject(i).getString("ztitle"),
													JSON3.getJSONObject(i).getString("ztype"),
													JSON3.getJSONObject(i).getString("ztags"),
													JSON3.getJSONObject(i).getString(
															"zstartdate"),
													JSON3.getJSONObject(i).getString("zenddate"),
													JSON3.getJSONObject(i).getString("zstatus"),
													JSON3.getJSONObject(i).getString("zinlist"),
													JSON3.getJSONObject(i).getString("zeditdate"),
													JSON3.getJSONObject(i)
															.getString("zcontent") });
										}

										// locs
										String[] re_data4 = webservice.sendPostDataToInternet(
												"getUserLocs", get_data);
										if (!re_data4[0].equals("error")) {
											// 資料存入
											JSONArray JSON4 = new JSONArray(re_data4[1]);
											// Same rule as the diaries: an empty list of locations
											// is accepted, but a first object without uid returns
											// false.
											if (JSON4.length() != 0
													&& JSON4.getJSONObject(0).isNull("uid"))
												return false;

											for (int i = 0; i < JSON4.length(); i++) {
												// Twelve columns per location, all copied as
												// strings, including lat, lng and zoom.
												dbHelper.insert("locs", new String[] { "uid",
														"location", "ifuse", "name", "tags",
														"lat", "lng", "zoom", "address", "tel",
														"city", "city_string" }, new String[] {
														JSON4.getJSONObject(i).getString("uid"),
														JSON4.getJSONObject(i).getString(
																"location"),
														JSON4.getJSONObject(i)
																.getString("ifuse"),
														JSON4.getJSONObject(i).getString("name"),
														JSON4.getJSONObject(i).getString("tags"),
														JSON4.getJSONObject(i).getString("lat"),
														JSON4.getJSONObject(i).getString("lng"),
														JSON4.getJSONObject(i).getString("zoom"),
														JSON4.getJSONObject(i).getString("address"),
														JSON4.getJSONObject(i).getString("tel"),
														JSON4.getJSONObject(i).getString("city"),
														JSON4.getJSONObject(i).getString(
																"city_string") });
											}

											// account
											String[] re_data5 = webservice
													.sendPostDataToInternet(
															"getUserAccounts", get_data);
											if (!re_data5[0].equals("error")) {
												// 資料存入
												JSONArray JSON5 = new JSONArray(
														re_data5[1]);
												// Same rule again: no accounts is fine, but a first
												// object without uid returns false.
												if (JSON5.length() != 0
														&& JSON5.getJSONObject(0).isNull("uid"))
													return false;

												for (int i = 0; i < JSON5.length(); i++) {
													// Eleven columns per account row. The balances are
													// stored as the strings the server sent.
													dbHelper.insert("account_data", new String[] {
															"uid",
															"pgbaccid",
															"pgbaccid_string",
															"pgcurrency",
															"zaccname",
															"zdefmoney",
															"zaccnote", "zstatus",
															"zorder",
															"zbalance",
															"zbalance_excg" },
															new String[] {
																	JSON5.getJSONObject(i)
																			.getString("uid"),
																	JSON5.getJSONObject(i)
																			.getString("pgbaccid"),
																	JSON5.getJSONObject(i)
																			.getString(
																					"pgbaccid_string"),
																	JSON5.getJSONObject(i)
																			.getString("pgcurrency"),
																	JSON5.getJSONObject(i)
																			.getString("zaccname"),
																	JSON5.getJSONObject(i)
																			.getString("zdefmoney"),
																	JSON5.getJSONObject(i)
																			.getString("zaccnote"),
																	JSON5.getJSONObject(i)
																			.getString("zstatus"),
																	JSON5.getJSONObject(i)
																			.getString("zorder"),
																	JSON5.getJSONObject(i)
																			.getString("zbalance"),
																	JSON5.getJSONObject(i)
																			.getString(
																					"zbalance_excg") });
												}

												// Reached only when all six steps have parsed and
												// stored their data. The caller then reports success
												// and restarts the screen.
												return true;
											} else {
												return false;
											}
										} else {
											return false;
										}
									} else {
										return false;
									}
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (JSONException e) {
			// A JSON error in any step shows error_post here. The caller then also shows its own
			// "error" toast and returns without restarting.
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
			e.printStackTrace();
			return false;
		}
	}

	/** 當Activity可以交互時➠Intent進入VIP介紹時的結果 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before recreate runs, so later resumes do not rebuild again.
		if (onResumeRefresh) {
			onResumeRefresh = false;
			// recreate() rebuilds the screen, which re-reads the "user" preferences, showing any
			// grade change made on the VIP screen or a new password.
			recreate();
		}
	}


	// An empty entry cleared the dialog's mShowing so that it stays open; cancel sets it again so
	// the dialog closes.
	private static void closeable(DialogInterface dialog) {
		try {
			// mShowing is declared on Dialog, the superclass of the AlertDialog class, hence
			// getSuperclass(). setAccessible is needed because the field is not public. A failure
			// here is only logged.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
