/*
 * Shows one saved location: fills text views from intent extras, loads a local map page in a
 * WebView and, once it loads, calls its mark_point script with the location's coordinates, name
 * and address. The delete button counts expense and income rows whose plocation equals the
 * location's uid to choose a prompt, then, when online, asks for confirmation and hands off to
 * del_post. del_post sends a REMOVE request to updateUserLoc on a background thread and deletes
 * the local locs row only after a success reply, closing the screen when a row was removed.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_locs_map extends MyActivity {
	private WebView webView;
	private static final String MAP_URL = "file:///android_asset/googleMap.html";
	private WebService webservice=new WebService();

	private MySQLiteOpenHelper dbHelper=new MySQLiteOpenHelper(this, "GarraTor_db", null);

	/**
	 * Set from the launching intent in onCreate and read later by the page-finished callback and
	 * del_post, so they must be assigned before the map loads or delete is tapped.
	 */
	private String name;
	private String address;
	private String lat;
	private String lng;
	private String uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_locs_map);
		
		webView=(WebView)findViewById(R.id.locs_webView);

		TextView name_tv=(TextView)findViewById(R.id.locs_name_tv);
		TextView address_tv=(TextView)findViewById(R.id.locs_address_tv);
		TextView tags_tv=(TextView)findViewById(R.id.locs_tags_tv);
		TextView tel_tv=(TextView)findViewById(R.id.locs_tel_tv);
		
		Button del_bt=(Button)findViewById(R.id.locs_del_bt);
		
		include_TopCtrl("常用地點");
		
		// The intent must carry these string extras; address, tel and tags are compared with
		// equals, so each must be non-null, and an empty string shows the "not set" label instead
		// of the value.
		Bundle extras=getIntent().getExtras();
        name=extras.getString("name");
        address=extras.getString("address");
        lat=extras.getString("lat");
        lng=extras.getString("lng");
        uid=extras.getString("uid");
        
        String tel=extras.getString("tel");
        String tags=extras.getString("tags");
        
        name_tv.setText(name);
        
        if(address.equals("")){
        	address_tv.setText("地址:尚未設定");
        }else{
        	address_tv.setText(address);
        }
        
        if(tel.equals("")){
        	tel_tv.setText("電話:尚未設定");
        }else{
        	tel_tv.setText(tel);
        }
        
        if(tags.equals("")){
        	tags_tv.setText("標籤:尚未設定");
        }else{
        	tags_tv.setText(tags);
        }
        
        del_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the row counts matter: a location used by any expense or income record
				// switches the prompt to an in-use warning, but deletion is still offered.
				Cursor cursor1=dbHelper.select("expense", new String[]{"uid"}, "plocation=?", new String[]{uid}, null, null, null);
	        	Cursor cursor2=dbHelper.select("income", new String[]{"uid"}, "plocation=?", new String[]{uid}, null, null, null);
	        	
	        	
	        	String str="是否要刪除此地點";
	        	if(cursor1.getCount()>0 || cursor2.getCount()>0){
	        		str="此地點已經被帳目使用，是否要刪除此地點";
	        	}
	        	// Both cursors are closed before the dialog opens because nothing beyond their
	        	// counts is needed.
	        	cursor1.close();
	        	cursor2.close();
				
				// Without a connection no dialog appears and only a toast is shown, since deletion
				// has to reach the server first.
				if(myfunction.checkInternetConnection(getApplicationContext()))new AlertDialog.Builder(Config_locs_map.this)
				.setTitle(str)       			
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						
					} 
				}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						del_post();
					} 
				}).show();	
				else
				{
					myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
				}
			}
		});

		// The loading dialog stays up until onPageFinished dismisses it.
		final ProgressDialog myDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_msg), true);

		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				if(myDialog != null) {
					myDialog.dismiss();
				}
				
				// name and address are passed as escaped JavaScript string literals
				String sTmp="javascript:mark_point("+lat+","+lng+","+JSONObject.quote(name)+","+JSONObject.quote(address)+")";
				
				// lat and lng are inserted unquoted, so they must be numeric text for the script
				// call to parse; for example lat "25.03" and lng "121.56" give
				// mark_point(25.03,121.56,...).
				webView.loadUrl(sTmp);
				super.onPageFinished(view, url); 
			}
		});

		webView.loadUrl(MAP_URL);
	}
	
	/**
	 * Builds the REMOVE request for this location's uid with the stored credentials and runs it
	 * off the UI thread.
	 */
	public void del_post(){
	    JSONObject json1=new JSONObject();
	    try {
			json1.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    //取得目前使用者的name與password
	    SharedPreferences settings=getSharedPreferences("user", 0); 
		// These locals shadow the location's name field; here name is the account name from the
		// user preferences.
		final String name=settings.getString("name", "");
		final String pass=settings.getString("pass", "");
		
		//與後台傳遞的參數
		final Map<String,String> params = new LinkedHashMap<String,String>();	
		params.put("username", name); 
		params.put("password", pass);
		params.put("api_key", getResources().getString(R.string.api_key));
		params.put("lang", "zh_TW");
		params.put("records", json1.toString());
		params.put("urAction", "REMOVE");

		new Thread(new Runnable() {			
    		@SuppressWarnings("static-access")
			public void run() {
    			// rtn[0] equal to "error" marks a transport failure; otherwise rtn[1] holds the
    			// reply JSON.
    			String[] rtn=webservice.sendPostDataToInternet("updateUserLoc", params);
    			
    			if(!rtn[0].equals("error")){
    				JSONObject json;
    				try {
    					json=new JSONObject(rtn[1]);
    					
    					// A reply without success_text is a refusal: its error_text is shown and
    					// the local row is left in place.
    					if(json.isNull("success_text")){
    						myfunction.showToast(getApplicationContext(), json.get("error_text").toString());
    					}else{
    						int count=dbHelper.delete("locs", "uid=?", new String[]{uid});
    		        		// If no local row matched the uid, nothing is shown and the screen
    		        		// stays open.
    		        		if(count>0){
    		        			myfunction.showToast(getApplicationContext(), "刪除成功");
    		        			finish();
    		        		}
    					}
	    			} catch (JSONException e) {
						e.printStackTrace();
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
					}
    			}else{
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
				}    			
	    	}
    	}).start();
	}
}
