package com.garrator.tolink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.garrator.tolink.Library.WebService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads every local expense, income and transfer row with updateUserBook NEW (its picture first,
 * with uploadImg), deleting each row the server accepts, shows how many went up or the error, then
 * goes on as the caller asked: type "auto_login" to WebLink with the same extras, type "account" to
 * MyAccount (the "type" extra makes it reload), other types (checkAndUpload's "auto") and no extras
 * back to the caller.
 */
public class Upload extends MyActivity {
	private WebService webservice = new WebService();
	Handler handler = new Handler();
	private TextView upload_tx;

	/** Each entry table with the ztype the server knows it by. */
	private static final String[][] tables = {{"expense", "EXP"}, {"income", "INC"}, {"transfer", "TRANS"}};
	/**
	 * Each table's columns, wid first (only used to delete the row). Neither wid nor the local uid
	 * is sent: Book treats a cloud row that carries a wid as a local one.
	 */
	private static final String[][] columns = {
			{"wid", "ptopid", "pitemid", "paccid", "zdate", "zmoney", "zifins", "zinvoice1", "zinvoice2", "zexpnote", "pprjuid", "pimgurl", "zinsnums", "ztotal", "property", "plocation", "zlat", "zlng", "zinstype", "mcreatedate"},
			{"wid", "ptopid", "pitemid", "paccid", "zdate", "zmoney", "zexpnote", "pprjuid", "pimgurl", "property", "plocation", "zlat", "zlng", "mcreatedate"},
			{"wid", "ptopid", "pitemid", "pfromaccid", "ptoaccid", "zdate", "zmoney", "zfee", "ztomoney", "zexpnote", "pprjuid", "zlat", "zlng", "mcreatedate"}};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		include_TopCtrl("上傳");
		upload_tx = (TextView) findViewById(R.id.upload_tx);

		if (!myfunction.checkInternetConnection(getApplicationContext())) {
			myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
			finish();
			return;
		}
		upload_tx.setText("上傳中請稍候...");
		new Thread(new Runnable() {
			public void run() {
				final String msg = upload();
				myfunction.showToast(getApplicationContext(), msg);
				handler.post(new Runnable() {
					public void run() {
						upload_tx.setText(msg);
						go_on();
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. Stops at the first failure; rows not yet accepted stay local.
	 * Returns the message to show.
	 */
	private String upload() {
		SharedPreferences user = getSharedPreferences("user", 0);
		int count = 0;
		String error = null;
		for (int t = 0; t < tables.length && error == null; t++) {
			// The rows are read first, so deleting does not disturb an open cursor.
			ArrayList<String[]> rows = new ArrayList<String[]>();
			Cursor c = dbHelper.select(tables[t][0], columns[t], "", new String[]{}, null, null, null);
			while (c.moveToNext()) {
				String[] row = new String[columns[t].length];
				for (int j = 0; j < row.length; j++) {
					row[j] = (c.getString(j) == null) ? "" : c.getString(j);
				}
				rows.add(row);
			}
			c.close();

			for (int r = 0; r < rows.size() && error == null; r++) {
				String[] row = rows.get(r);
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("username", user.getString("name", ""));
				params.put("password", user.getString("pass", ""));
				params.put("api_key", getResources().getString(R.string.api_key));
				params.put("lang", "zh_TW");
				params.put("urAction", "NEW");
				try {
					JSONObject records = new JSONObject();
					records.put("ztype", tables[t][1]);
					for (int j = 1; j < row.length; j++) {
						// A picture goes up first; the entry carries its uid, and the server its url.
						if (columns[t][j].equals("pimgurl") && !row[j].equals("")) {
							records.put("pimguid", post_img(row[j]));
						} else {
							records.put(columns[t][j], row[j]);
						}
					}
					params.put("records", records.toString());

					String[] result = webservice.sendPostDataToInternet("updateUserBook", params);
					if (result[0].equals("error")) {
						error = getResources().getString(R.string.error_400);
					} else {
						JSONObject reply = new JSONObject(result[1]);
						if (reply.isNull("success_text")) {
							error = reply.isNull("error_text") ? getResources().getString(R.string.error_post) : reply.getString("error_text");
						} else {
							dbHelper.delete(tables[t][0], "wid=?", new String[]{row[0]});
							count++;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = getResources().getString(R.string.error_post);
				}
			}
		}
		if (error == null) {
			return "已上傳" + count + "筆帳目";
		}
		// After a failed automatic upload, Index's resume does not open Upload again.
		if ("auto".equals(getIntent().getStringExtra("type"))) globalVariable.uploadReTry = false;
		return (count > 0) ? "已上傳" + count + "筆帳目, " + error : error;
	}

	private void go_on() {
		Bundle bundle = getIntent().getExtras();
		String type = (bundle == null) ? "" : bundle.getString("type", "");
		Intent intent = new Intent();
		if (type.equals("auto_login")) {
			intent.setClass(Upload.this, WebLink.class);
		} else if (type.equals("account")) {
			intent.setClass(Upload.this, MyAccount.class);
		} else {
			finish();
			return;
		}
		// The same extras: WebLink reads type and api, MyAccount reloads when "type" is present.
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
