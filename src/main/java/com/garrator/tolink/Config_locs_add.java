/*
 * Lets the user pick or create a frequently used location on a map drawn by a local HTML page in a
 * WebView. Buttons call JavaScript functions in that page, and the page answers through a bridge
 * object named "demo", whose methods hand their work to the UI thread through mHandler. main_tag
 * sets the mode: 0 picks an existing system location (stored in select_mark) and adds it to the
 * user's list, while 1 reads a marker position from the page and creates a new named location.
 * Each server request runs on its own thread, and after a successful add, updata() downloads the
 * user's locations again and rewrites the local "locs" table. The GPS tracker is created on first
 * use and is paused and resumed with the activity.
 */
package com.garrator.tolink;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.garrator.tolink.Library.GPSTracker;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config_locs_add extends MyActivity{

  	private WebView webView;

  	private Button search_bt;
  	private Button select_bt;
  	private Button add_bt;
  	/**
  	 * The click action depends on main_tag: in mode 0 the label is the selected place's name, in
  	 * mode 1 it is "點此新增".
  	 */
  	private Button main_bt;//開機後or提交 所要進行的動作

    /**
     * Set true only after the page has finished loading and map_initialize has been requested;
     * every handler that calls page JavaScript checks it first.
     */
    private Boolean web_ready = false;
	/**
	 * Changed only by button_click; the activity starts in mode 0.
	 */
	private int main_tag = 0;//0為開機時狀態或選擇地點 1為新增地點
    
  	private WebService webservice = new WebService();
  	private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this, "GarraTor_db", null);

	/**
	 * Holds {name, uid, lat, lng} from the page's selection callback and is null until the first
	 * marker is picked; post_point sends index 1 as the location.
	 */
	private String[] select_mark = null;

	/**
	 * Created with the activity on the UI thread, so Runnables posted here run where views and the
	 * WebView may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Becomes true once gps has been constructed; onPause and onResume check it because gps is
	 * null until the GPS button is first pressed.
	 */
	private Boolean getService = false;
	GPSTracker gps;
	private static final String MAP_URL = "file:///android_asset/googleMap.html";

	  
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.config_locs_add);
       //final方式转换为全局变量
        final ProgressDialog myDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_msg), true);
        webView = (WebView) findViewById(R.id.locs_webView);
        select_bt = (Button) findViewById(R.id.locs_selectpoint_bt);
  		add_bt = (Button) findViewById(R.id.locs_addpoint_bt);
  		main_bt = (Button) findViewById(R.id.locs_main_bt);
  		search_bt = (Button) findViewById(R.id.locs_search_bt);
  		Button gps_get_bt = (Button) findViewById(R.id.locs_gps_get);
  		
  		include_TopCtrl("新增常用地點");
  		
  		webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);       
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(MAP_URL);//从assets目录下面的加载html
        webView.setWebViewClient(new WebViewClient(){
	    	public void onPageFinished(WebView view, String url) {
				// Runs the map setup in the page first, then marks the bridge as usable by setting
				// web_ready.
				webView.loadUrl("javascript:map_initialize();");
				if(myDialog != null){//防呆
					myDialog.dismiss();   	
				}
		        web_ready = true;
	            super.onPageFinished(view, url);
	        }
	    });
        // The page reaches this object as "demo"; only methods marked @JavascriptInterface can be
        // called from JavaScript, and they run off the UI thread, so each one posts its work to
        // mHandler.
        webView.addJavascriptInterface(new Object(){
	    	//"(name,uid,lat,lng)"
	    	@SuppressWarnings("unused")
	    	@JavascriptInterface
			public void OnAndroid_return_select_marker(
					final String name,//顯示自訂義的卡片名稱
					final String uid,//唯一 id
					final String lat,//緯度
					final String lng)//經度
	    	{
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The selection is recorded in both modes, but the label changes only in
						// mode 0 so the add-mode label stays; switching back to mode 0 then shows
						// the stored name.
						select_mark = new String[]{name,uid,lat,lng};
						if(main_tag == 0){
							main_bt.setText(name);
							}
					}
				});
	    	}
			
	    	//"(lat,lng,zoom)"
	    	@SuppressWarnings("unused")
	    	@JavascriptInterface
			public void OnAndroid_return_marker_LatLng(
					final String lat,//緯度
					final String lng,//經度
					final String zoom)
	    	{
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Reply to return_marker_LatLng(), which the main button requests in mode
						// 1; it opens the naming dialog with the marker's position and zoom.
						ShowAlertDialog("新增常用點",lat,lng,zoom);							
					}
				});
	    	}
	    	
	    	//"(NE_Lat,NE_Lng,SW_Lat,SW_Lng)"
	    	@SuppressWarnings("unused")
	    	@JavascriptInterface
			public void OnAndroid_return_map_Bounds(
					final String NE_Lat,//東北緯度
					final String NE_Lng,//東北經度
					final String SW_Lat,//西南緯度
					final String SW_Lng)
	    	{
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Reply to return_map_Bounds() from the search button; loads the system
						// locations inside the visible box.
						getSysLocs(NE_Lat,NE_Lng,SW_Lat,SW_Lng);
					}
				});
	    	}
    	},"demo");
        main_bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// In mode 1 the click only asks the page for the marker position, and the reply
				// arrives through OnAndroid_return_marker_LatLng. In mode 0 with nothing selected,
				// the click does nothing.
				if(web_ready && main_tag == 1){
					webView.loadUrl("javascript:return_marker_LatLng();");
				}
				else if(web_ready && main_tag == 0 && select_mark != null){
					new AlertDialog.Builder(Config_locs_add.this)
					.setTitle("是否要新增此地點")
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							post_point();
						}
					}).show();
				}
			}	        	
        	});
        select_bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				button_click(0);
			}	        	
        	});
        add_bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				button_click(1);
			}
   	
        	});
        search_bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(web_ready){
					webView.loadUrl("javascript:return_map_Bounds();");
				}
			}
        	});
        gps_get_bt.setOnClickListener(new OnClickListener(){
			@Override
			//------------------------------Android自有GPS定位 start--------------------------------//
			public void onClick(View v) {
				if(web_ready){
		   			try{
		   				if(Myfunction.isGPSEnabled(getApplicationContext())){//判断单一GPS开启状况
		   					// The tracker is built on the first press, and later presses call
		   					// getLocation to refresh the fix.
		   					if(!getService) {
		   						gps = new GPSTracker(Config_locs_add.this);
		   						getService=true;
		   					}
		   					else{
		   						gps.getLocation();
		   					}
		   					// A latitude of exactly 0 counts as no fix, so that case shows the
		   					// permission hint instead of moving the marker.
		   					if((gps.getLatitude())!= 0){
				   				// The coordinates are passed as quoted strings to the page's
				   				// get_marker_now.
				   				webView.loadUrl("javascript:get_marker_now('"+gps.getLatitude()+"','"+gps.getLongitude()+"');");
		   						Log.v("Config_locs_add",""+gps.getLatitude()+","+gps.getLongitude()+"--"+gps.getTime()+"--"+gps.getProvider());
		   						myfunction.showToast(getApplicationContext(),""+gps.getLatitude()+","+gps.getLongitude()+"--"+gps.getTime()+"--"+gps.getProvider());	
		   					}
		   					else{
		   						myfunction.showToast(getApplicationContext(),"搜尋您的位置發生錯誤，請至[位置資訊服務] 允許應用程式存取您的位置");
		   					}
				   		}
		   				else{
		   					myfunction.showToast(getApplicationContext(),"請開啟GPS");
		   				}
		   			}
			   		catch(Exception e){		   			
			   			myfunction.showToast(getApplicationContext(),"搜尋您的位置發生錯誤，請至[位置資訊服務] 允許應用程式存取您的位置");
			   		}
				}
			}
        	});
	}
    
    /**
     * Switches the mode and updates the labels and button colours; a value other than 0 or 1 only
     * stores main_tag and leaves the views unchanged.
     */
    public void button_click(int i){
    	this.main_tag = i;
    	switch (i){
    	case 0://初始狀態 顯示Google Map and 選定之地點
			// After a return from mode 1, this shows any place selected while in add mode, because
			// select_mark is updated in both modes.
			if(select_mark == null)main_bt.setText("請選擇地點");
			else main_bt.setText(select_mark[0]);//選定地點
			search_bt.setEnabled(true);
			select_bt.setBackgroundColor(getResources().getColor(R.color.bt_on));
			add_bt.setBackgroundColor(getResources().getColor(R.color.bt_off));
    		break;
    	case 1://新增按鈕 清除頁面地圖
			main_bt.setText("點此新增");
			// Searching system locations is turned off in add mode, so bounds replies only come
			// while picking.
			search_bt.setEnabled(false);
			select_bt.setBackgroundColor(getResources().getColor(R.color.bt_off));
			add_bt.setBackgroundColor(getResources().getColor(R.color.bt_on));
    		break;
    	}
    }

  	@SuppressLint("InflateParams") private void ShowAlertDialog(String title,final String lat,final String lng,final String zoom)
  	{  		
  		// With no connection it shows a toast and opens no dialog.
  		if(myfunction.checkInternetConnection(getApplicationContext())){
  		 	 LayoutInflater factory = LayoutInflater.from(Config_locs_add.this);  			
  			 final View view = factory.inflate(R.layout.dialog_adapter_free,null);
  	 		 new AlertDialog.Builder(Config_locs_add.this)
  	         .setTitle(title)
  	         .setView(view)
  	         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
  	        	 @Override
  	             public void onClick(DialogInterface dialog, int i) {
  	             }
  	         })
  	         .setPositiveButton("新增", new DialogInterface.OnClickListener() {
  	         	@Override
  	             public void onClick(DialogInterface dialog, int i) {    
  	             	TextView edittext = (TextView) view.findViewById(R.id.edittext);
  	             	String edit_string = edittext.getText().toString();
  	             	// Names of 1 to 10 characters are accepted: "Home" (4) is sent, while an empty
  	             	// name or one of 11 characters is rejected with a toast.
  	             	if(edit_string.length() <= 10 && edit_string.length() != 0 ){  	             		
  	             		post_edit(edit_string,lat,lng,zoom);
  	             	}
  	             	else{
  	             		myfunction.showToast(getApplicationContext(),"文字長度需大於0小於10");
  	             		if(dialog != null){//防呆
  	             			dialog.dismiss();   	
  	             		}
  	             	}
  	             }
  	         }).show();
  		}
  		else{
  			myfunction.showToast(getApplicationContext(),getResources().getString(R.string.no_net));
		}
  	}

    /**
     * Builds a "records" JSON for a new system location and posts it to updateSysLoc on a new
     * thread, so the UI thread never waits on the network.
     */
    public void post_edit(String name,String lat,String lng,String zoom){
    	JSONObject jsonObject = new JSONObject();
 		try {
 			jsonObject.put("uid", "-1");//新增常用地點一律從-1做添加
 			jsonObject.put("name", name);
 			jsonObject.put("lat", lat);//from webView
 			jsonObject.put("lng", lng);//from webView
 			jsonObject.put("zoom", zoom);//from webView
 		} catch (JSONException e1) {
 			e1.printStackTrace();
 		}
 		final Map<String, String> params = GetParams(jsonObject,"records");
        new Thread(new Runnable() {
            @Override
            public void run() {
		        // Index 0 equal to "error" marks a failed request; otherwise index 1 holds the
		        // response body parsed below.
		        final String[] jsonData=webservice.sendPostDataToInternet("updateSysLoc",params);	
		        if(!jsonData[0].equals("error")){
		        	try {			    			        	
		        		 JSONObject postjson=new JSONObject(jsonData[1]);
		        		 // The reply counts as success only when success_text is present and
		        		 // non-null; otherwise its error_text is shown.
		        		 if(postjson.isNull("success_text")){//有否key?		        			 
		        			 myfunction.showToast(getApplicationContext(),postjson.get("error_text").toString());
		        		 }else{
		        			 // updata runs here, on this same background thread and synchronously;
		        			 // if it fails, the add still stands and only the message changes.
		        			 if (updata()){//get先前主站已有之資料
		 		            	myfunction.showToast(getApplicationContext(),"新增成功");	
		 		            }
		 		            else{
		 		            	myfunction.showToast(getApplicationContext(),"新增成功，請更新常用地點資料");	
		 		            }		        			 
		        		 }	        			
		   			} catch (JSONException e) {
		   				e.printStackTrace();
		   				myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_post));
		   			}	        	        
		        }
		        else{
		        	myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_400));
		        }
            };
        }).start();
    }

	//------------------------Google Map加點      function-------------------------//
    public void post_point(){
    	// Adds the selected system location to the user's list with ifuse "Y". It is reached only
    	// from the confirmation dialog, which appears in mode 0 when select_mark is non-null.
    	JSONObject jsonObject = new JSONObject();
 		try {
 			jsonObject.put("location", select_mark[1]);//from webView
 			jsonObject.put("ifuse", "Y");
 		} catch (JSONException e1) {
 			e1.printStackTrace();
 		}
 		final Map<String, String> params = GetParams(jsonObject,"records");
 		// urAction is a top-level parameter next to records, not a field inside the JSON.
 		params.put("urAction", "ADD");
		new Thread(new Runnable() {
	            @Override
	            public void run() {
			        final String[] jsonData=webservice.sendPostDataToInternet("updateUserLoc",params);	
			        if(!jsonData[0].equals("error")){
			        	try {			    			        	
			        		 JSONObject postjson=new JSONObject(jsonData[1]);
			        		 if(postjson.isNull("success_text")){//有否key?		        			 
			        			 myfunction.showToast(getApplicationContext(),postjson.get("error_text").toString());
			        		 }else{
			        			 if (updata()){//get先前主站已有之資料
			 		            	myfunction.showToast(getApplicationContext(),"新增成功");	
			 		            }
			 		            else{
			 		            	myfunction.showToast(getApplicationContext(),"新增成功，請更新常用地點資料");	
			 		            }		        			 
			        		 }	        			
			   			} catch (JSONException e) {
			   				e.printStackTrace();
			   				myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_post));
			   			}	        	        
			        }
			        else{
			        	myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_400));
			        }
	            };
	        }).start();
    }

    /**
     * Returns true at once; the query runs on a new thread and its result reaches the map later
     * through get_sysMarker.
     */
    public boolean getSysLocs(String NE_Lat,String NE_Lng,String SW_Lat,String SW_Lng){
    	JSONObject jsonObject = new JSONObject();
 		try {
 			jsonObject.put("NE_Lat", NE_Lat);//東北緯度
 			jsonObject.put("NE_Lng", NE_Lng);//東北經度
 			jsonObject.put("SW_Lat", SW_Lat);//西南緯度
 			jsonObject.put("SW_Lng", SW_Lng);//西南經度
 		} catch (JSONException e1) {
 			e1.printStackTrace();
 		}
 		final Map<String, String> params = GetParams(jsonObject,"boxLatLng");
 		
 		// GetParams already stored this same string under boxLatLng, so this put overwrites it
 		// with an equal value and the LinkedHashMap keeps the key in its first position.
 		params.put("boxLatLng", jsonObject.toString());//東北西南的經緯度範圍
 		params.put("maxRecs", "500");//取最大500點
 		new Thread(new Runnable() {
            @Override
            public void run() {
		        final String[] jsonData=webservice.sendPostDataToInternet("getSysLocs",params);	
		        if(!jsonData[0].equals("error")){
		        	try {			    			        	
		        		JSONArray postjson=new JSONArray(jsonData[1]);
		        		 // An empty array means nothing in the box, so the user is told to add a
		        		 // place.
		        		 if(postjson.length() == 0){
		        			 myfunction.showToast(getApplicationContext(),"地圖之區域內並無已存在的地點,建議您自行新增");
		        		 }
		        		 else{
		        			 // A first element with no uid is taken as an error object carrying
		        			 // error_text.
		        			 if(postjson.getJSONObject(0).isNull("uid")){
		        				 myfunction.showToast(getApplicationContext(),postjson.getJSONObject(0).get("error_text").toString());
			        		 }else{
				                 // The whole array is inlined into a javascript: URL, and a % in
				                 // the data is written as %25 so that URL decoding gives back the
				                 // literal character.
				                 final String js = "javascript:get_sysMarker("+postjson.toString().replace("%", "%25")+");";
				                 // loadUrl must be called on the UI thread, so the call is posted
				                 // through mHandler.
				                 mHandler.post(new Runnable() { public void run() { webView.loadUrl(js); } });
				                }
		        		 }
			        		
		   			} catch (JSONException e) {
		   				// Any parse failure, for example a reply that is not a JSON array, is
		   				// reported as too many results for the area.
		   				e.printStackTrace();
		   				myfunction.showToast(getApplicationContext(),"查詢結果超過可顯示的數量,建議將地圖比例放大,以能正確取得附近的地點");
		   			}	        	        
		        }
		        else{
		        	myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_400));
		        }
            };
        }).start();
    	return true;//防呆訊號
    }

   	/**
   	 * Makes a blocking network call, so it must be called off the UI thread; both callers run it
   	 * inside their worker threads. It returns false on a request error, an error object, or any
   	 * parse failure.
   	 */
   	public Boolean updata(){
   		Map<String, String> params = GetParams(null,"");
   		final String[] jsonData=webservice.sendPostDataToInternet("getUserLocs",params);		        
   		    if(!jsonData[0].equals("error")){
   		    	try {
   		    		JSONArray postjson=new JSONArray(jsonData[1]);
   		    		// An empty array makes getJSONObject(0) throw, which the catch turns into
   		    		// false.
   		    		if(postjson.getJSONObject(0).isNull("uid")) return false;
   		    		// The table is emptied before the inserts; if a later record is missing a key,
   		    		// getString throws and the table is left holding only the rows inserted so
   		    		// far.
   		    		dbHelper.delete("locs","",new String[]{});//沒有使用WHERE, 所以清空table
   		    		for(int i=0;i<postjson.length();i++){//插入所有資料庫內容
   			    		dbHelper.insert("locs",new String[]{"uid","location","ifuse","name","tags","lat","lng","zoom","address","tel","city","city_string"}
   			    		,new String[]{postjson.getJSONObject(i).getString("uid"),postjson.getJSONObject(i).getString("location"),postjson.getJSONObject(i).getString("ifuse"),
   			    		postjson.getJSONObject(i).getString("name"),postjson.getJSONObject(i).getString("tags"),postjson.getJSONObject(i).getString("lat"),
   			    		postjson.getJSONObject(i).getString("lng"),postjson.getJSONObject(i).getString("zoom"),postjson.getJSONObject(i).getString("address"),
   			    		postjson.getJSONObject(i).getString("tel"),postjson.getJSONObject(i).getString("city"),postjson.getJSONObject(i).getString("city_string")});
   		    		}
   		    	}catch (JSONException e) {
   		    		e.printStackTrace();
   		    		return false;
   		    	}
   		    	return true;//有成功取得資料
   		    }
   		    else return false;
      
    }
	 // -----------
	  // path1: 取得設定檔的資料，並設定為WebService所需要的格式
	  // path2: params
	  // ----------- 
    public Map<String, String> GetParams(JSONObject jsonObject, String edit_type) {
        SharedPreferences settings = getSharedPreferences("user", 0);
        String username = settings.getString("name", "");
        String password = settings.getString("pass", "");		 
        Map<String, String> params = new LinkedHashMap<String, String>();		       
        params.put("username", username);
        params.put("password", password);
        params.put("api_key", getResources().getString(R.string.api_key));
        params.put("lang", "zh_TW");
        if(!edit_type.equals("")){
	        params.put(edit_type, jsonObject.toString());
        }
        return params;
    }

	//-------------
	//Activity override function
	//-------------
	@Override
	protected void onPause() {
		super.onPause();
		// GPS updates stop while the activity is paused, but only if the tracker was ever created.
		if (getService){
			gps.stopUsingGPS();
		}
	}

	//-------------
	//Activity override function
	//-------------
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the updates stopped in onPause, under the same getService guard.
		if (getService){
			gps.restartGPS();
		}
	} 
    
}
