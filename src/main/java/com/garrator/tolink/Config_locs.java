/*
 * Shows the user's saved places from the local "locs" SQLite table in a list, and lets the user
 * refresh that table from the web service. set_adapter reads every row into the shared list field
 * and binds four columns to the ListView. It is called from onCreate, from onResume and, after a
 * successful refresh, through the main-thread handler. Tapping a row hands that row's values to
 * Config_locs_map, and the add button opens Config_locs_add; both are refused for the guest
 * account and need a network connection. The update button runs updata on a worker thread, which
 * replaces the table with the server's list.
 */
package com.garrator.tolink;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config_locs extends MyActivity{
	
	/**
	 * Opens the same "GarraTor_db" database that set_adapter reads and updata rewrites.
	 */
	private MySQLiteOpenHelper dbHelper= new MySQLiteOpenHelper(this, "GarraTor_db",null);
	private WebService webservice = new WebService();
	private ProgressDialog myDialog;
 	/**
 	 * Created while the activity is constructed on the main thread, so runnables posted by
 	 * newhander run there, where the ListView may be touched.
 	 */
 	Handler handler = new Handler();
	private ListView menu_lv;
	/**
	 * Backs the adapter and is indexed by click position; set_adapter replaces it on each call, so
	 * positions match the rows last bound.
	 */
	private ArrayList<HashMap<String,String>> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
      super.onCreate(savedInstanceState);
      setContentView(R.layout.config_locs);                   //開啟xml檔
      
      include_TopCtrl("常用地點");
      
      //找物件
      menu_lv =(ListView) findViewById(R.id.locs_lv);
      Button add_bt = (Button) findViewById(R.id.locs_add_bt);
      Button update_bt = (Button) findViewById(R.id.locs_update_bt);
      
      set_adapter();
      
      //陣列點擊事件
      menu_lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The guest account gets Experience() instead of the map screen; the same check guards
			// the add button but not the update button.
			SharedPreferences mySharedPreferences = getSharedPreferences("user",MODE_PRIVATE);  
			String name=mySharedPreferences.getString("name", ""); 		
			if(name.equals("guest@app.example")){
				Experience();
				return;
			}
			
			if(myfunction.checkInternetConnection(getApplicationContext())){
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				// position indexes list directly because the adapter was built from this same list
				// in set_adapter.
				HashMap<String,String> put_data=list.get(position);
				bundle.putString("name", put_data.get("name"));
				bundle.putString("address", put_data.get("address"));
				bundle.putString("lat", put_data.get("lat"));
				bundle.putString("lng", put_data.get("lng"));
				bundle.putString("tel", put_data.get("tel"));
				bundle.putString("tags", put_data.get("tags"));
				bundle.putString("uid", put_data.get("uid"));
				intent.setClass(Config_locs.this, Config_locs_map.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivity(intent);
			
			}else{
				myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
			}
			
		}
	  });
      
      //新增按鈕事件
      add_bt.setOnClickListener(new Button.OnClickListener()
      {
		@Override
		public void onClick(View v) {
			
			SharedPreferences mySharedPreferences = getSharedPreferences("user",MODE_PRIVATE);  
			String name=mySharedPreferences.getString("name", ""); 		
			if(name.equals("guest@app.example")){
				Experience();
				return;
			}
			
			if(myfunction.checkInternetConnection(getApplicationContext())){
				
				Intent intent=new Intent();
				intent.setClass(Config_locs.this, Config_locs_add.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			}
			else{
				myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
			}
		
		}
	  });
      
      //更新按鈕事件
      update_bt.setOnClickListener(new Button.OnClickListener()
      {
		@Override
		public void onClick(View v) {
			
			if(myfunction.checkInternetConnection(getApplicationContext())){
				
				// The dialog stays up until the worker thread dismisses it after either outcome of
				// updata.
				myDialog=ProgressDialog.show(Config_locs.this, "", "更新中請稍候...",true);  				
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						// updata does network and database work, so it runs off the main thread;
						// only on success is the list rebuilt, through newhander, because
						// set_adapter touches the ListView.
						if(updata()){
							myfunction.showToast(getApplicationContext(), "更新成功");
							newhander();
                	    }
                	    else{
                	    	myfunction.showToast(getApplicationContext(),"更新失敗，請稍候再試");
                		}
                	    if (myDialog != null)
   					       {
                    		myDialog.dismiss();
   					       }
					}
				});				
                thread.start();
                
			}
			else{
				myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
			}
		}
	  });
 	
	}
	
	//adapter
	public void set_adapter(){
		// An empty selection with no arguments reads every row; the column order here fixes the
		// indexes 0 to 12 used below.
		Cursor cursor = dbHelper.select("locs", new String[] { "uid","location","ifuse","name","tags","lat","lng","zoom","address","tel","city","city_string","wid" }, "", 
	    		new String[] { }, null, null, null);
			  
	      list= new ArrayList<HashMap<String, String>>();
		        
		  while(cursor.moveToNext()){
		   HashMap<String,String> put_data=new   HashMap<String,String>();
		   put_data.put("uid",cursor.getString(0));
		   put_data.put("location",cursor.getString(1));
		   put_data.put("ifuse",cursor.getString(2));
		   put_data.put("name",cursor.getString(3));
		   put_data.put("tags",cursor.getString(4));
		   put_data.put("lat",cursor.getString(5));
		   put_data.put("lng",cursor.getString(6));
		   put_data.put("zoom",cursor.getString(7));
		   put_data.put("address",cursor.getString(8));
		   put_data.put("tel",cursor.getString(9));
		   put_data.put("city",cursor.getString(10));
		   put_data.put("city_string",cursor.getString(11));
		   put_data.put("wid",cursor.getString(12));
		   
		   // An ifuse of "N" shows the not-frequent label; any other non-null value shows the
		   // frequent label.
		   if((cursor.getString(2)).equals("N")){
			   put_data.put("ifuse_string","不常用");
		   }
		   else{
			   put_data.put("ifuse_string","常用");
		   }
		   
		   list.add(put_data);
		  }
		  cursor.close();
		  
		// Maps name, ifuse_string, city_string and tel to the four TextViews of
		// listview_four_adapter, in that order.
		SimpleAdapter adapter = new SimpleAdapter(this, list, 
			      R.layout.listview_four_adapter,
			      new String[] {"name","ifuse_string","city_string","tel" },
			      new int[] { R.id.about_versionText,R.id.TextView02,R.id.TextView03,R.id.TextView04 });

		menu_lv.setAdapter(adapter);
		
	}
	 
	 public Boolean updata(){
		 // No function name is given, so only the credentials, api_key and lang are sent.
		 Map<String, String> params= GetParams(null,"");
		 String[] result =webservice.sendPostDataToInternet("getUserLocs", params); 
		 // result[0] carries a status and result[1] the JSON body; a status of "error" returns
		 // false without touching the table.
		 if(!result[0].equals("error")){
			 try{
				 JSONArray JA = new JSONArray(result[1]);
				 // An empty list means the user has no places left.
				 if(JA.length()==0 || !(JA.getJSONObject(0).isNull("uid"))){
					 // All rows are deleted before inserting, so the table mirrors the server
					 // list. A JSONException in the loop, such as from a missing key, returns
					 // false after the delete, with only the rows inserted so far remaining.
					 dbHelper.delete("locs", "", new String[]{ });
					 for(int i=0;i<JA.length();i++){
						 dbHelper.insert("locs",new String[]{"uid","location","ifuse","name","tags","lat","lng","zoom","address","tel","city","city_string"},
								           new String[]{JA.getJSONObject(i).getString("uid"),
								        		        JA.getJSONObject(i).getString("location"),
								        		        JA.getJSONObject(i).getString("ifuse"),
								        		        JA.getJSONObject(i).getString("name"),
								        		        JA.getJSONObject(i).getString("tags"),
								        		        JA.getJSONObject(i).getString("lat"),
								        		        JA.getJSONObject(i).getString("lng"),
								        		        JA.getJSONObject(i).getString("zoom"),
								        		        JA.getJSONObject(i).getString("address"),
								        		        JA.getJSONObject(i).getString("tel"),
								        		        JA.getJSONObject(i).getString("city"),
								        		        JA.getJSONObject(i).getString("city_string")
								           });
					  }
					  
				  }
				 else{
					 return false; 
				 }
				 
			 }
			 catch (JSONException e) {
		            e.printStackTrace();
		            return false;
		        }
			 return true;
	     }
		 else{
			 return false;
		 }
	 }
	 
	 /**
	  * Builds the ordered POST parameters from the stored "user" preferences. json is read only
	  * when function_name is non-empty, and it is stored under that name as the key, so a null
	  * json is allowed with an empty name.
	  */
	 public Map<String, String> GetParams(JSONObject json,String function_name){
		 //先取出使用者帳號密碼
		 SharedPreferences mySharedPreferences = getSharedPreferences("user",MODE_PRIVATE);  
		 String name=mySharedPreferences.getString("name", ""); 
		 String pass=mySharedPreferences.getString("pass", "");
				    
		 Map<String, String> params = new LinkedHashMap<String, String>();
				 
		 params.put("username", name);
		 params.put("password", pass);
		 params.put("api_key", getResources().getString(R.string.api_key));
		 params.put("lang", "zh_TW");
					        
		 if(!function_name.equals("")){
			 params.put(function_name,json.toString());
		 }
				    
		 return params;
	 }
	 
	 /**
	  * Posts set_adapter to the main-thread handler so that a worker thread can trigger a list
	  * reload.
	  */
	 public void newhander(){    
	       handler.post(new Runnable(){ 
	    	   public void run(){ 
	    	     set_adapter();
	           } 
	        }); 
	    }
	 
	    @Override
 	    protected void onResume() {   
 	       super.onResume();
 	       set_adapter();
 	    }
	
}
