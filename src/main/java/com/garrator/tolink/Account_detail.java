/*
 * Shows one account's book records for the last month. On create it fills three id-to-name maps
 * from the local database: accounts, top items and sub items. set_adapter_cloud then fetches
 * records on a worker thread through cloud_get, turns each JSON record into a display row using
 * those maps, sorts the rows by date and hands them to setlist. setlist builds the adapter on the
 * main thread through handler. The reload button clears the shown list and runs the same fetch
 * again.
 */
package com.garrator.tolink;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account_detail extends MyActivity {
	private Myfunction myfunction = new Myfunction();
	private MySQLiteOpenHelper dbHelper  = new MySQLiteOpenHelper(this, "GarraTor_db", null);
	/**
	 * Maps account uid to account name and holds only the account this screen shows, so records
	 * naming any other account resolve to the fallback label.
	 */
	private Map<String, String> map_account = new HashMap<String, String>();
	private Map<String, String> map_itemtop = new HashMap<String, String>();
	private Map<String, String> map_itemtree = new HashMap<String, String>();
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	private ListView list_lv; 
	private Map<String, String> expense_array;
	private Map<String, String> income_array;
	private Map<String, String> transfer_array;
	private Map<String, String> account_data;
	private Map<String, String> currency_data;
	private Map<String, String> currency_decimal;
	private WebService webservice = new WebService();
	/**
	 * Read from the launching intent's extras; both the title lookup and the web query filter on
	 * it.
	 */
	String account_id="";
	/**
	 * Set to 1 or 2 while rows are built whenever a lookup misses, and reset to 0 at the start of
	 * each load.
	 */
	private int unidentify_item=0;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    Handler handler = new Handler();     
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.account_detail); 		
		Button reload_bt = (Button) findViewById(R.id.account_detail_reload_bt);
		final Button description_bt = (Button) findViewById(R.id.account_detail_description_bt);
		list_lv = (ListView) findViewById(R.id.account_detail_lv);
		Bundle extras = getIntent().getExtras();
		account_id = extras.getString("account_id");
		String title=null;
		// mCursor2 and mCursor3 read the item tables now; mCursor is assigned below for the
		// account row.
		Cursor mCursor,mCursor2 = dbHelper.select("item_top", new String[] {"uid", "ztypename"}, "",null,null,null,null);
		Cursor mCursor3 = dbHelper.select("item_tree", new String[] {"uid", "ztypename"}, "",null,null,null,null);
    	mCursor = dbHelper.select("account_data", new String[] {"uid","zaccname","pgbaccid_string"}, "uid=?", new String[] {account_id},null,null,null);
    	while(mCursor.moveToNext()){
			map_account.put(mCursor.getString(0),mCursor.getString(1));
			// The title joins pgbaccid_string and the name. If no row matches, it stays null.
			title=mCursor.getString(2)+" "+mCursor.getString(1);
		}
    	mCursor.close();
    	include_TopCtrl(title);
    	while(mCursor2.moveToNext()){
			map_itemtop.put(mCursor2.getString(0), mCursor2.getString(1));
		}
    	mCursor2.close();
    	while(mCursor3.moveToNext()){
			map_itemtree.put(mCursor3.getString(0), mCursor3.getString(1));
		}
    	mCursor3.close();
    	set_adapter_cloud();
    	description_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Uri uri = Uri.parse("https://www.pocketledger.example/mobile/books.php?uLv2=114#page118");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
    	reload_bt .setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				list.clear();
				// The adapter holds the same list object, so clearing it and notifying empties the
				// screen while the new fetch runs.
				if(list_lv.getAdapter()!=null)((SimpleAdapter)list_lv.getAdapter()).notifyDataSetChanged();
				set_adapter_cloud();
			}
		}); 
	}
	
	public void set_adapter_cloud(){ 
		TextView title_tv=(TextView) findViewById(R.id.account_detail_title_text);
	    Date date = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar calendar = Calendar.getInstance(); 
		// The calendar is set to today and moved back one month, giving a range from one month ago
		// to today as yyyy-MM-dd. Calendar clamps the day, so from the 31st the start lands on the
		// previous month's last day when that month is shorter.
		calendar.set(Calendar.YEAR,date.getYear()+1900);
		calendar.set(Calendar.MONTH,date.getMonth());
		calendar.set(Calendar.DATE,date.getDate());
		calendar.add(Calendar.MONTH, -1);
		final String strdate_key=sdf.format(calendar.getTime());
		final String enddate_key=sdf.format(date);
		title_tv.setText(strdate_key+"~"+enddate_key);
	    final ProgressDialog myDialog = ProgressDialog.show(Account_detail.this, "", "請稍候...", true);
	    unidentify_item=0;
	    new Thread(new Runnable(){      				            
		    public void run() {          	
				List<Map<String,Object>> rows=new ArrayList<Map<String,Object>>();
				try{
					// A null result from cloud_get makes the length call throw. The generic catch
					// below still dismisses the dialog, and an empty list is shown.
					JSONArray array_dataarray = cloud_get(strdate_key, enddate_key);
					expense_array=new HashMap<String, String>();
					transfer_array=new HashMap<String, String>();
					income_array=new HashMap<String, String>();
					for(int i=0;i<array_dataarray.length();i++){
						JSONObject orders = array_dataarray.getJSONObject(i);
						Iterator<String> it = orders.keys();
						Map<String, Object> map=new HashMap<String, Object>();
						String account_tmp="";
						String map_account_tmp="";
						// Transfers are matched to an account through pfromaccid and every other
						// type through paccid.
						if(orders.get("ztype").equals("TRANS")){
							account_tmp="pfromaccid";
						}else{
							account_tmp="paccid";
						}
			   	    	if(map_account.containsKey(orders.get(account_tmp))){
			   	    		map_account_tmp = map_account.get(orders.get(account_tmp));
			   	    	}else{
			   	    		map_account_tmp ="不明";
			   	    	}
			   	    	String map_itemtop_tmp="";
			   	    	// Each lookup falls back to the same fixed label when the id is missing
			   	    	// from its map.
			   	    	if(map_itemtop.containsKey(orders.get("ptopid")))
			   	    		map_itemtop_tmp = map_itemtop.get(orders.get("ptopid"));
			   	    	else	   	    		
			   	    		map_itemtop_tmp ="不明";
			   	    	
			   	    	String map_itemtree_tmp="";
			   	    	if(map_itemtree.containsKey(orders.get("pitemid")))
			   	    		map_itemtree_tmp = map_itemtree.get(orders.get("pitemid"));
			   	    	else
			   	    		map_itemtree_tmp ="不明";
			   	    	
		                String show_property = "";
			 	          
			   	    	map.put("show_account", map_account_tmp);
			   	    	map.put("show_item",map_itemtop_tmp+"-"+map_itemtree_tmp);
			   	    	
			   	    	// Within one row, an unknown account sets 2 after any unknown item, so the
			   	    	// account case wins for that row. Across rows, the last row that misses
			   	    	// anything decides the final value.
			   	    	if(map_itemtop_tmp.equals("不明") || map_itemtree_tmp.equals("不明"))unidentify_item=1;
			   	    	if(map_account_tmp.equals("不明"))unidentify_item=2;
			   	    	
		 	    		// A null property becomes "", so the property checks below fall to their
		 	    		// last branch.
		 	    		if(orders.isNull("property")){ 	show_property ="";
						}else{ show_property = orders.get("property").toString();
						}
		 	    		if(orders.get("ztype").equals("EXP")){
		 	    			String fins_tmp="";
		 	    			if(orders.get("zifins").equals("Y")){
		 	    				fins_tmp="◆";
		 	    				map.put("zifinsimage", R.mipmap.icon07_1);
		 	    			}else if(orders.get("zifins").equals("I")){
		 	    				fins_tmp="◇";
		 	    				map.put("zifinsimage", R.mipmap.icon07_1);
		 	    			}else{
		 	    				map.put("zifinsimage", null);
		 	    			}
		 	    			
			 	    		if(show_property.equals("N")){ map.put("show_type", "(需要)消費"+fins_tmp);
			     			}else if(show_property.equals("W")){ map.put("show_type", "(想要)消費"+fins_tmp);
			     			}else if(show_property.equals("I")){ map.put("show_type", "(忽略)消費"+fins_tmp);
			     			}else{ map.put("show_type", "");
						 	    }
			 	    		map.put("type", "1");
			 	    		map.put("show_property", orders.get("zexpnote").toString());
		 	    		}else if(orders.get("ztype").equals("INC")){
		       				if(show_property.equals("W")){ map.put("show_type", "(勞力)收入");
		   	    			}else if(show_property.equals("M")){ map.put("show_type", "(資產)收入");
		   	    			}else if(show_property.equals("I")){ map.put("show_type", "(忽略)收入");
		   	    			}else{ map.put("show_type", "");
		   	   					}
		   	    			map.put("type", "2");
		   	    			map.put("show_property", orders.get("zexpnote").toString());
		 	    		}else if(orders.get("ztype").equals("TRANS")){
		   	    			map.put("show_type", "轉帳");
		   	    			map.put("type", "23");
		   	    			map.put("show_property", orders.get("zexpnote").toString());
		 	    		}
		 	    		String account;
		 	    		if(!orders.get("ztype").equals("TRANS")){
		                	 // Non-transfer rows load their picture from pimgurl through
		                	 // LoadUrlPic on this worker thread; transfers use a fixed icon.
		                	 map.put("img", myfunction.LoadUrlPic(getApplicationContext(),orders.get("pimgurl").toString()));
		                }else{
		   				  map.put("img",R.mipmap.icon4_1);
		   				}
		                // Every record field is then copied as a string after the display keys, so
		                // a record field that shares a name with one of them replaces it.
		                // getString turns numbers into their text form.
		                while(it.hasNext()){
	 	    				String key = it.next();
	 	    	            String value = orders.getString(key);
	 	    	            map.put(key, value);
		                }
	 	    	        if(orders.get("ztype").equals("TRANS")){
	 	    	        	account = orders.get("pfromaccid").toString();
	 	    	        }else{
	 	    	        	account = orders.get("paccid").toString();
	 	    	         }
	 	    	         String money = orders.get("zmoney").toString();
	 	    	        map.put("datasource",R.mipmap.icon05_1);
	 	    	        // Each load fills its own rows on this worker thread; they become list only
	 	    	        // once sorted, so another load running at the same time never touches them.
	 	    	        rows.add(map);
						}
					// The dialog is dismissed on success and in both catch paths, so it closes
					// whether or not parsing finished.
					if(myDialog!=null){ 
						myDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(myDialog!=null){ 
						myDialog.dismiss();
					}
				}catch (Exception e1) {
		    		e1.printStackTrace();
		    		if(myDialog!=null){ 
		 				myDialog.dismiss();
		 			}
		   		}
		    	ComparatorUser comp = new ComparatorUser();
		    	// Collections.sort is stable, so rows on the same day keep the order the server
		    	// sent them in.
		    	Collections.sort(rows,comp);
		    	list=rows;
		    	// setlist only posts to the handler, so the adapter is built on the UI thread
		    	// after list has been replaced.
		    	setlist();
		    }
	    }).start();
	}
	
	public void setlist(){
		handler.post(new Runnable() {      				            
			public void run() {  
				SharedPreferences settings = getSharedPreferences("user",0); 		
	  	    	AES aes = new AES(myfunction.GetFormatUid(settings.getString("uid", "")),getApplicationContext());
	  	    	String decode = aes.DecryptAES(settings.getString("code1", ""),true);
				// Only these five keys are bound, to the date, money, item, type and description
				// views of the one-line layout; any other key in a row map is not shown.
				SimpleAdapter adapter = new SimpleAdapter(Account_detail.this,list,R.layout.listview_book_oneline,new String[]{"zdate","zmoney","show_item","show_type","show_property"},new int[]{R.id.Book_date_tv,R.id.Book_money_tv,R.id.Book_item_tv,R.id.Book_property_tv,R.id.Book_description_tv});
				list_lv.setAdapter(adapter);
				registerForContextMenu(list_lv);
				adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						TextView tv;
						if(view instanceof ImageView && data instanceof Bitmap){
							ImageView i = (ImageView)view;
							i.setImageBitmap((Bitmap) data);  
							return true;
						}else if (view.getId() == R.id.Book_money_tv) {
							tv = (TextView) view;
							// Money text is formatted by number_decimal with "10" as its second
							// argument.
							tv.setText(myfunction.number_decimal(textRepresentation,"10"));
							return true;
						}else if(view.getId() == R.id.Book_date_tv){
							tv = (TextView) view;
						    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd E");
						    Date date = new Date();
						    try {
								// Only the part before the first space is parsed, so a value that
								// carries a time still works. On a parse error, date keeps its
								// value of now, so today's date is shown with its weekday.
								date = sdf.parse(textRepresentation.split(" ")[0]);
						    } catch (ParseException e) {
								e.printStackTrace();
							}
							tv.setText(sdf2.format(date));
							return true;
						}
						// Returning false leaves every other view to SimpleAdapter's default
						// binding.
						return false;
					}			
				});
			}		
		});
	}
	
	public JSONArray cloud_get(String strdate_key, String enddate_key) {
		SharedPreferences sharedPrefs = getSharedPreferences("user", MODE_PRIVATE);   
		String username= sharedPrefs.getString("name","");
		String password= sharedPrefs.getString("pass","");
		String api="getUserBook";	
		JSONObject obj = new JSONObject();
		try{
	     	// Asks getUserBook for this account's records in the date range, capped at 400;
	     	// topItem -1 and dateType T are sent as fixed values.
	     	obj.put("topItem", "-1");
	     	obj.put("dateType", "T");
	     	obj.put("startDate", strdate_key);
	     	obj.put("endDate", enddate_key); 
	        obj.put("maxRecs", "400");
	        obj.put("accountId", account_id);                                                                         
		}catch(JSONException e){
			e.printStackTrace();
		}
		Map<String, String> sends = new LinkedHashMap<String, String>();;		
		sends.put("username", username);
		sends.put("password", password);
		sends.put("api_key", getResources().getString(R.string.api_key));
		sends.put("lang", "zh_TW");
		sends.put("records", obj.toString());
		try {									
			String[] response = webservice.sendPostDataToInternet(api, sends);
			JSONArray array_account;
			// response[0] flags failure, and response[1] carries the body as a JSON array. An
			// empty array returns null, and a first element with uid returns the whole array.
			// Otherwise the first element's error_text is shown and null is returned.
			if(!response[0].equals("error")){
				array_account = new JSONArray(response[1]);
				if(array_account.length()==0){ return null; 
				}else{
					// 回傳訊息			
					if(!array_account.getJSONObject(0).isNull("uid")){
						return array_account;
					}else{ myfunction.showToast(getApplicationContext(), array_account.getJSONObject(0).getString("error_text"));
					}
			   }
			}else{myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_400));}
		} catch (JSONException e) {
			// A JSON parse failure shows a toast with the exception text appended, then falls
			// through to return null.
			myfunction.showToast(getApplicationContext(),"查詢結果超過可顯示的數量,請將時間區間縮短"+e.toString()); 
			e.printStackTrace();	
		}
		return null;
	}
	
	/**
	 * Orders rows by zdate ascending at day resolution. The yyyy-MM-dd parse ignores anything
	 * after the date, so two records on the same day compare as 0.
	 */
	public class ComparatorUser implements Comparator<Map<String, Object>> { 
        public int compare(Map<String, Object> map1, Map<String, Object> map2) { 
        	
        	Long c1 = null,c2 = null;
 			try {
 				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
 				c1 = sdf.parse(map1.get("zdate").toString()).getTime();
 				c2 = sdf.parse(map2.get("zdate").toString()).getTime();
 			} catch (ParseException e) {
 				e.printStackTrace();
 			}
            if(c1>c2) return 1;
            else if(c1<c2) return -1;
            else return 0;
        } 
    }

}
