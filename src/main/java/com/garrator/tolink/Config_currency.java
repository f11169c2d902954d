/*
 * Shows the currencies cached in the local SQLite "currency" table, lets the user choose a default
 * currency and refreshes the cache from a web service. onCreate reads the table. If it is empty,
 * onCreate calls update() at once; otherwise it fills currency_text and currency_code, draws a
 * header and one row per currency, and wires the picker and refresh buttons. update() runs
 * GetUserDate on a worker thread, which rewrites the table and the stored default, then restarts
 * this activity so onCreate redraws. The "user" preferences file is shared by all of these: it
 * holds name, pass and the default currency id.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config_currency extends MyActivity{
	private Button zf_bt;
	/**
	 * Opens the GarraTor_db database. The read in onCreate and the rewrite in GetUserDate both use
	 * it.
	 */
	private MySQLiteOpenHelper dbHelper=new MySQLiteOpenHelper(this,"GarraTor_db",null);
	private ProgressDialog myDialog;
	private Myfunction myfunction=new Myfunction();

	private WebService webservice=new WebService();
	/**
	 * currency_text and currency_code are parallel arrays: index i of each belongs to the same
	 * table row. They are filled only when the table has rows, so they stay null after an
	 * empty-table start.
	 */
	private String[] currency_text;
	private String[] currency_code;
	private String name;
	private String pass;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_currency);
		
		TableLayout tl=(TableLayout)findViewById(R.id.currency_tb);
		TableRow tr=new TableRow(this);
		zf_bt=(Button)findViewById(R.id.currency_zf_bt);
		Button bt=(Button)findViewById(R.id.currency_update_bt);
		TextView tv=(TextView)findViewById(R.id.currency_update_tv);
		
		include_TopCtrl("幣別資訊");
		
		// Mode 0 is MODE_PRIVATE. Name and pass are read here and reused by every server request
		// in this class.
		SharedPreferences prefs = getSharedPreferences("user", 0);
		name=prefs.getString("name", "");
		pass=prefs.getString("pass", "");
		
		Cursor cursor=dbHelper.select("currency", new String[]{"cuid","cht"}, "", new String[]{}, null,null,null);

		// With an empty table nothing is drawn and no button listeners are set. The screen only
		// fills once update() succeeds and restarts the activity.
		if(cursor.getCount()==0){
			cursor.close();
			update();
		}else{
			TextView tex;
			currency_text=new String[cursor.getCount()];
			currency_code=new String[cursor.getCount()];
			
			// The stored default id, "1" when unset, is compared with each row's cuid. For a
			// stored "3", the row whose cuid is 3 puts its cht text on the button. If no row
			// matches, the button keeps its layout text.
			int currency_num=Integer.parseInt(prefs.getString("currency", "1"));
			int total_rows = 0;
			while(cursor.moveToNext()){
				currency_text[total_rows]=cursor.getString(1);
				currency_code[total_rows]=cursor.getString(0);
				if(currency_num==cursor.getInt(0)){
					zf_bt.setText(cursor.getString(1));
				}
				total_rows++;
			}
			
			zf_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The guest account gets Experience() instead of the currency picker.
					if(name.equals("guest@app.example")){
						Experience();
					}else{
						myListAlertDialog("修改您的預設帳戶幣別");
					}
				}
			});

			tl.setStretchAllColumns(true);
			// The number of header labels also sets how many columns each data row reads. That is
			// indexes 0–3 of the second query, so update_date is never shown in the table.
			String[] table_str={"幣別","符號","小數位數","匯率"};
			for(int i=0;i<table_str.length;i++){
				tex=new TextView(this);
				tex.setTextColor(getResources().getColorStateList(R.color.white));
				tex.setText(table_str[i]);
				tex.setTextSize(18);
				tex.setGravity(Gravity.CENTER);
				tr.addView(tex);
				// The rate column is right-aligned with a small right padding so the header lines
				// up with the data cells below it.
				if(i==3){
					tex.setGravity(Gravity.RIGHT);
					tex.setPadding(0,0,3,0);
				}
			}
			tr.setBackgroundColor(getResources().getColor(R.color.text_gray));
			tl.addView(tr,new TableLayout.LayoutParams(4, 8));
			
			cursor.close();
			// This query lists its columns in header order, so cursor index i matches
			// table_str[i]. update_date sits at index 4.
			cursor=dbHelper.select("currency", new String[]{"cht","eng","decimal","rate","update_date"},
					"", new String[]{}, null,null,null);
			
			while(cursor.moveToNext()){
				tr=new TableRow(this);
				for(int i=0;i<table_str.length;i++){
					tex=new TextView(this);
					tex.setText(cursor.getString(i));
					tex.setTextSize(18);
					tex.setGravity(Gravity.CENTER);
					if(i==0){
						tex.setBackgroundColor(getResources().getColor(R.color.text_gray));
						tex.setTextColor(getResources().getColorStateList(R.color.white));
					}else{
						tex.setTextColor(getResources().getColorStateList(R.color.black));
						if(i==3){
							tex.setGravity(Gravity.RIGHT);
							tex.setPadding(0,0,3,0);
						}
					}
					tr.addView(tex);
				}
				tl.addView(tr,new TableLayout.LayoutParams(4, 8));
			}
			// GetUserDate writes the same update_date into every row, so reading it from the first
			// row is enough for the label.
			cursor.moveToFirst();
			tv.setText(cursor.getString(4));
			cursor.close();

			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					update();
				}
			});
		}
	}
	/**
	 * When offline, update() only shows a toast. Otherwise it shows a blocking progress dialog and
	 * does the network work on a new thread, because Android forbids network calls on the main
	 * thread. On success it restarts this activity with CLEAR_TOP so onCreate rebuilds the table
	 * from the new data. On failure it only closes the dialog.
	 */
	private void update(){
		if(myfunction.checkInternetConnection(getApplicationContext())==false){
			myfunction.showToast(getApplicationContext(), "目前無法連接網路,請稍候再嘗試更新");
		}else{
		myDialog=ProgressDialog.show(Config_currency.this,"","更新中請稍候...",true);
			/*更新幣別資訊*/
		Thread thread=new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	Map<String, String> params = new LinkedHashMap<String, String>();
	    		params.put("username", name);   //Your account ID 
	    		params.put("password", pass);		//Your account password 
	    		params.put("api_key", getResources().getString(R.string.api_key));
	    		params.put("lang","zh_TW");
	    		
	    		if(GetUserDate(params)){
	    			// GetUserDate may already have dismissed the dialog on its JSON error path.
	    			// Here the only guard is the null check.
	    			if(myDialog!=null)
	    			myDialog.dismiss();
	    	    	
	    			myfunction.showToast(getApplicationContext(), "更新完成");
	    			Intent it=new Intent();
					it.setClass(Config_currency.this,Config_currency.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(it);
	    		}else{
	    			if(myDialog!=null)
	    			myDialog.dismiss();
	    		}
	        }
	    });
		thread.start();
		}
	}
	/*設為預設帳戶幣別*/
	private void myListAlertDialog(String title){
		if(myfunction.checkInternetConnection(getApplicationContext())==false){
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			DialogInterface.OnClickListener click=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					JSONObject json = new JSONObject ();
					try {
						json.put("currency", currency_code[which]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		final Map<String, String> params = new LinkedHashMap<String, String>();
		    		params.put("username", name);   //Your account ID 
		    		params.put("password", pass);		//Your account password 
		    		params.put("api_key", getResources().getString(R.string.api_key));
		    		params.put("lang","zh_TW");
		    		params.put("records", json.toString()); //要修改的記錄
		    		
		    		Thread thread=new Thread(new Runnable() {
				        @Override
				        public void run() {
				        	String[] jsonString=webservice.sendPostDataToInternet("updateUserProfile", params);
			    			// The first element of the reply array is checked for "error", and the
			    			// second element is parsed as a JSON body.
			    			if(jsonString[0].equals("error")){
			    				myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_400));
			    			}else{
				    			JSONObject json;
					    		try {
					    			json = new JSONObject (jsonString[1]);
						    		// Success is judged by the presence of success_text. Any other
						    		// reply shows the server's error_text.
						    		if(json.isNull("success_text")==false){
						    			myfunction.showToast(getApplicationContext(), "修改完成");
						    			
						    			/*變更幣別為預設幣別*/
						    			SharedPreferences.Editor editor = getSharedPreferences("user",
						    					0).edit();
						    			// The preference changes only after the server accepts the
						    			// change, so the local default follows the server.
						    			editor.putString("currency", currency_code[which]);
						    			editor.commit();
						    			myfunction.ChangeTextView(zf_bt, currency_text[which]);
						    		}else{
							    		myfunction.showToast(getApplicationContext(), json.get("error_text").toString());
							    	}
					    		}catch (JSONException e) {
			    					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
			    					e.printStackTrace();
					    		}
			    			}
				        }
				    });
					thread.start();
				}
			};
			DialogInterface.OnClickListener cancel_click=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			builder.setItems(currency_text, click);
			builder.setNeutralButton("取消", cancel_click);
			builder.show();
		}
	}
	
	/*更新本地端的幣別資料*/
	public boolean GetUserDate(Map<String, String> sPara){
		String[] jsonString=null;
			try {
				/**取得幣別**/
				jsonString=webservice.sendPostDataToInternet("getUserCurrency", sPara);
				if(jsonString[0].equals("error")){
    				return false;	
    			}else{
    				JSONArray json_array = new JSONArray (jsonString[1].toString());
		    		// Only the first element's cuid is checked to tell currency data from an error
		    		// reply.
		    		if(json_array.getJSONObject(0).isNull("cuid")){
		    			return false;
		    		}else{
		    			// The cached table is cleared only once a good reply is in hand.
		    			dbHelper.delete("currency", "", new String[]{});
		    			// The last array element is not a currency. The loop stops before it, and
		    			// that element only supplies update_date, which is copied into every row.
		    			// For example, a five-element reply inserts elements 0–3 and takes the
		    			// date from element 4.
		    			for(int i=0;i<json_array.length()-1;i++){
		    				// The column names and values are paired by position. Here rate comes
		    				// before decimal, unlike the order used in onCreate's query.
		    				dbHelper.insert("currency", 
				    				new String[]{"cht","eng","rate", "decimal","cuid","update_date"},
				    				new String[]{json_array.getJSONObject(i).getString("cht"),
	    							json_array.getJSONObject(i).getString("eng"),
	    							json_array.getJSONObject(i).getString("rate"),
	    							json_array.getJSONObject(i).getString("decimal"),
	    							json_array.getJSONObject(i).getString("cuid"),
	    							json_array.getJSONObject(json_array.length()-1).getString("update_date")});
		    			}
			    	}
    			}
				
				/**更新設定**/
				jsonString=webservice.sendPostDataToInternet("getUserConfig", sPara);
				if(jsonString[0].equals("error")){
    				return false;	
    			}else{
    				JSONObject json = new JSONObject (jsonString[1].toString());
		    		// A reply without uid is treated as failure, and the stored currency is left
		    		// unchanged.
		    		if(json.isNull("uid")){
		    			return false;
		    		}else{
		    			SharedPreferences.Editor editor = getSharedPreferences("user", 0).edit();
						// The server's default currency overwrites the local one, so the restarted
						// screen labels the button with it.
						editor.putString("currency", json.getString("currency"));
						editor.commit();
		    			return true;
			    	}
    			}
    		
			} catch (JSONException e) {
				// A malformed reply first closes the progress dialog. The body is then parsed
				// again as an error object: when its error_id is "-7" the server's error_text is
				// shown, and in every other case the generic error_post message is shown.
				if(myDialog!=null)
					myDialog.dismiss();
				if(jsonString!=null){
					try {
						JSONObject json = new JSONObject (jsonString[1]);
						if(json.get("error_id").toString().equals("-7")){
							myfunction.showToast(getApplicationContext(), json.get("error_text").toString());
							return false;
						}
					}catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
				e.printStackTrace();
				return false;
			}
	}
}
