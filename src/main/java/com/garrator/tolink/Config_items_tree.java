/*
 * Lists the child rows of one parent item from the local item_tree table, lets the user add a
 * child or reorder the children, and sends each change to the updateUserItem web service before
 * writing it locally. The parent uid arrives in the launching Intent and filters every query as
 * ptopid. Adds and order saves run their network calls on plain threads. On success those threads
 * write SQLite and post set_adapter back through the handler to rebuild the list. Sort mode is
 * shared through the static DragviewSwitch flag, which the adapter reads to show the drag handle,
 * and the static list feeds both click handling and row rendering.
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;
import com.garrator.tolink.Model.DragViewTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_items_tree extends MyActivity {

	/**
	 * Snapshot of the rows and their zorder, taken when sort mode starts; only the cancel path
	 * reads it back.
	 */
	private static List<Map<String,String>> list_backupColse;
	/**
	 * Rows currently shown, rebuilt by set_adapter; static so the nested adapter, the click
	 * handler and update_item all index the same list by position.
	 */
	private static List<Map<String,String>> list;
	private MySQLiteOpenHelper dbHelper = 
		new MySQLiteOpenHelper(this, "GarraTor_db", null);
	private WebService webservice = new WebService();
	private Myfunction myfunction = new Myfunction();
	private DragListAdapter adapter=null;
	/**
	 * Created with the activity on the main thread, so work posted here from network threads runs
	 * where the ListView may be touched.
	 */
	Handler handler =new Handler();
	/**
	 * Same view as menu_lv, found by the same id; its listview_dragstatus flag marks sort mode for
	 * the buttons and for the adapter.
	 */
	private static DragViewTree DragviewSwitch;
	private ListView menu_lv;
	private String ptopid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.config_items_tree);		
		final Button add_bt = (Button) findViewById(R.id.items_add_bt);
		menu_lv = (ListView) findViewById(R.id.items_list_lv);
		DragviewSwitch=(DragViewTree) findViewById(R.id.items_list_lv);
		final Button sort_bt = (Button) findViewById(R.id.items_sort_bt);
		final Button items_savesort_bt = (Button) findViewById(R.id.items_savesort_bt);
		final Button items_cancelsort_bt = (Button) findViewById(R.id.items_cancelsort_bt);
		TextView top_name_tv = (TextView) findViewById(R.id.items_tree_top_tv);
		
		include_TopCtrl("次科目清單");
		Bundle bundle = this.getIntent().getExtras();
        // The parent's uid becomes the ptopid filter for every query and request on this screen.
        ptopid=bundle.getString("uid");
        final String type=bundle.getString("type");
        final String top_name=bundle.getString("top_name");        
        top_name_tv.setText("主科目 - "+top_name);
        
		set_adapter();
        menu_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	      SharedPreferences pref2 = getSharedPreferences("user", MODE_PRIVATE);
        	      String username = pref2.getString("name", "");
        		  // The guest account may only browse: it gets the Experience prompt instead of
        		  // the edit screen.
        		  if(username.equals("guest@app.example")){
        			  Experience();
        			  return;
        		  }
        		  
            	  Bundle bundle = new Bundle();
            	  Intent it =new Intent();  
            	  Map<String, String> currentItem = new HashMap<String, String>();
            	  // Row fields are read by position from the static list, which matches the
            	  // adapter because set_adapter builds both from the same object.
            	  currentItem = list.get(position);
            	  bundle.putString("wid", currentItem.get("wid"));
            	  bundle.putString("uid", currentItem.get("uid"));
            	  bundle.putString("ztypename", currentItem.get("ztypename"));
            	  bundle.putString("zorder", currentItem.get("zorder"));
            	  bundle.putString("zcomuse", currentItem.get("zcomuse"));
            	  bundle.putString("ztypenote", currentItem.get("ztypenote"));
            	  bundle.putString("type", type);
            	  bundle.putString("top_name", top_name);
            	  bundle.putString("ptopid", ptopid);
            	  it.setClass(Config_items_tree.this, Config_items_tree_modify.class);
            	  it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	  it.putExtras(bundle); 
            	  startActivity(it);            	      	  
            }           
      	 });      
        
        add_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
    			String username =  pref.getString("name", "");
    			if( username.equals("guest@app.example") ){
    				Experience();
    			}else{
    				// The dialog is offered only with a connection, since a new row is sent to the
    				// server before it is stored.
    				if(myfunction.checkInternetConnection(getApplicationContext())){
                        LayoutInflater inflater = LayoutInflater.from(Config_items_tree.this);
            			final View dialogView = inflater.inflate(R.layout.dialog_adapter_items_add, null);
            			AlertDialog.Builder dialog = new AlertDialog.Builder(Config_items_tree.this);
            	        dialog.setTitle("新增次科目")
            	        .setView(dialogView)
            	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            	             public void onClick(DialogInterface dialog, int which){}
            	         })  
            	         .setPositiveButton("新增", new DialogInterface.OnClickListener(){  
            	             public void onClick(DialogInterface dialog, int which){  	  	  	
            	            	 final String order ;
            	            	 String comuse ;
            	            	 EditText et = (EditText)dialogView.findViewById(R.id.EditText1);
            	            	 final	String ztypename=et.getText().toString();
            	            	 EditText et2 = (EditText)dialogView.findViewById(R.id.EditText2);
            	            	 // An empty order field defaults to "1"; any other text is sent
            	            	 // exactly as typed.
            	            	 if( et2.getText().toString().equals("") ){
            	            		 order="1";
            	            	 }else{
            	            		 order=et2.getText().toString();
            	            	 }               
            	            	 
            	            	 CheckBox cb = (CheckBox)dialogView.findViewById(R.id.checkBox1);
            	            	 // The checkbox maps to Y or N in zcomuse, which the adapter shows
            	            	 // as enabled or closed.
            	            	 if(cb.isChecked()){
            	            		 comuse="Y";
            	            	 }else{
            	            		 comuse="N";
            	            	 }
            	            	 // An empty name is rejected with a toast and nothing is posted.
            	            	 if( ztypename.equals("") ){	 
            	            		 if(dialog != null){dialog.dismiss();}
            	            		 myfunction.showToast(getApplicationContext(), "次科目名稱不能為空值");
            	            	 }else{
            	            		 post_add(ztypename,order,comuse);
            	            	 }
            	             }  
            	          })  
            	         .show();
                    }else{
                        myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
                    }    			
    			}
			}
		});
		
		sort_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// With zero or one row there is nothing to reorder, so sort mode is not entered.
				if( menu_lv.getCount() <= 1 ){return ;}
				DragviewSwitch.listview_dragstatus=true;
				if(DragviewSwitch.listview_dragstatus){
					add_bt.setVisibility(View.GONE);
					sort_bt.setVisibility(View.GONE);
					items_cancelsort_bt.setVisibility(View.VISIBLE);
					items_savesort_bt.setVisibility(View.VISIBLE);
					// The snapshot is taken before the list is rebuilt so that cancel can restore
					// this order; the rebuild also lets getView show the drag handle now that the
					// flag is set.
					adapter_sort_before();
					set_adapter();
				}
			}
		});
		
		items_savesort_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DragviewSwitch.listview_dragstatus=false;
				add_bt.setVisibility(View.VISIBLE);
				sort_bt.setVisibility(View.VISIBLE);
				items_cancelsort_bt.setVisibility(View.GONE);
				items_savesort_bt.setVisibility(View.GONE);
				// Saving leaves drag mode before the requests go out. The list is rebuilt once
				// every row's request has succeeded.
				update_item();
			}
		});
		
		items_cancelsort_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DragviewSwitch.listview_dragstatus=false;
				add_bt.setVisibility(View.VISIBLE);
				sort_bt.setVisibility(View.VISIBLE);
				items_cancelsort_bt.setVisibility(View.GONE);
				items_savesort_bt.setVisibility(View.GONE);
				// Writes the snapshot's zorder values back to item_tree by uid and wid, then
				// reloads so the list shows the restored order without drag handles.
				adapter_sort_after();
				set_adapter();
			}
		});
				
	}
	
	@Override
	protected void onResume() {
		// Re-reading on resume picks up rows changed by the modify screen.
		super.onResume();
		set_adapter();			
	}
	
	//供排序使用
	public void adapter_sort_before(){
		// Same query and ordering as set_adapter, so the snapshot holds the rows as they were
		// shown when sorting began.
		Cursor c =dbHelper.select("item_tree", new String[]{"wid","uid","ztypename","zorder","zcomuse","ztypenote"}, "ptopid=?", new String[]{ptopid}, null, null, "CAST(zorder AS INTEGER)");
		list_backupColse=new ArrayList<Map<String,String>>();
		Map<String, String> map = new HashMap<String, String>();
		
        while (c.moveToNext()) {
        	map = new HashMap<String, String>();
        	map.put("wid", c.getString(0));
        	map.put("uid", c.getString(1));
        	map.put("ztypename", c.getString(2));       	
        	map.put("zorder", c.getString(3));  
        	map.put("zcomuse", c.getString(4));  
            map.put("ztypenote", c.getString(5));                                           
        	list_backupColse.add(map);
        }	    	
        c.close();
	}
	
	//供排序使用
	public void adapter_sort_after(){
		// Needs adapter_sort_before to have filled the snapshot first; each backed-up row is
		// matched on both uid and wid.
		int totalrecord=list_backupColse.size();
		for( int i=0 ; i<totalrecord ; i++){
			String uid = list_backupColse.get(i).get("uid");
			String wid = list_backupColse.get(i).get("wid");
			String zorder = list_backupColse.get(i).get("zorder");
			
			dbHelper.update("item_tree", new String[]{"zorder"}, new String[]{zorder}, "uid=? and wid=?",
					new String[]{uid, wid});
		}		
	}
	
	//組出listview
	public void set_adapter(){
		System.out.println("set_adapter=");
		// Casting zorder to INTEGER sorts numerically, so "10" comes after "9" rather than after
		// "1".
		Cursor c =dbHelper.select("item_tree", new String[]{"wid","uid","ztypename","zorder","zcomuse","ztypenote"}, "ptopid=?", new String[]{ptopid}, null, null, "CAST(zorder AS INTEGER)");
		list = new ArrayList<Map<String,String>>();
		Map<String, String> map = new HashMap<String, String>();      
        while (c.moveToNext()) {
        	map = new HashMap<String, String>();
        	map.put("wid", c.getString(0));
        	map.put("uid", c.getString(1));
        	map.put("ztypename", c.getString(2));       	
        	map.put("zorder", c.getString(3));  
        	map.put("zcomuse", c.getString(4));  
            map.put("ztypenote", c.getString(5));                                           
        	list.add(map);
        }
        c.close();
        // The adapter receives the same list object that getView reads statically.
        adapter=new DragListAdapter(this,list);
        menu_lv.setAdapter(adapter);     
	}
	
	//加入次科目
	public void post_add(final String ztypename,final String zorder,final String zcomuse){
		SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
		final String username =  pref.getString("name", "");
		final String password =  pref.getString("pass", "");
		// A new row is sent with uid -1; the server's reply supplies the real uid that is stored
		// locally.
		final String uid="-1";
		final JSONObject records  = new JSONObject();      
    	String wid;
        final Map<String, String> params; 
        try {  
        	Cursor c;
        	// The new wid is one more than the wid in the last row this unordered query returns;
        	// for example, a last wid of "4" gives "5". With no rows for this parent, wid starts
        	// at "1".
        	c =dbHelper.select("item_tree", new String[]{"wid"}, "ptopid=?", new String[]{ptopid}, null, null, null);
			if ( c.getCount() == 0 ) {
    			wid="1";
    		} else {
    			c.moveToLast();    			
    			wid= String.valueOf(Integer.parseInt(c.getString(0))+1);
    		}
			c.close();
			records.put("wid", wid);  // 欄位順序編碼
			records.put("uid", uid);
			records.put("ptopid", ptopid);
			records .put("ztypename", ztypename);
			records.put("zorder", zorder);
			records.put("zcomuse", zcomuse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Same fields GetParams builds, here with urAction NEW.
        params = new LinkedHashMap<String, String>();  
        params.put("username", username);      
        params.put("password", password);
        params.put("api_key", getResources().getString(R.string.api_key));
        params.put("lang", "zh_TW");
        params.put("urAction", "NEW");
        params.put("searchLevel", "3");  
        params.put("records", records.toString());
    	new Thread(){  
            public void run(){
        		String[] resultbuf  = webservice.sendPostDataToInternet("updateUserItem",params);      		
        		// resultbuf[0] is "error" on a transport failure; otherwise resultbuf[1] holds the
        		// JSON reply.
        		if( resultbuf[0].equals("error") ){
        			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
        		}else{
        			try {					
						JSONObject item= new JSONObject( resultbuf[1] );
						// A reply without success_text counts as a failure and its error_text is
						// shown; only a success inserts the row locally.
						if( item.isNull("success_text") ){   //失敗訊息    				 
	        				myfunction.showToast(getApplicationContext(), item.get("error_text").toString());
						}else{     //成功訊息 
							dbHelper.insert("item_tree", 
	                				new String[] {"uid","ptopid","zcomuse","ztypename","zorder"}, 
	                				new String[] { item.getString("uid"), ptopid, zcomuse, ztypename, zorder}); 								
							myfunction.showToast(getApplicationContext(), "更新成功");
							// The refresh is posted rather than run here because this code is on
							// the worker thread.
							newhander();
						}
					} catch (JSONException e) {
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
						e.printStackTrace();
					} 
        		}
            }  
        }.start();  
	}
	
	//修改次科目排序
	public void update_item(){		
		// Counts successful replies across the per-row threads, which may finish concurrently, so
		// the increment must be atomic.
		final AtomicInteger done=new AtomicInteger();
		// Each row gets its own request, thread and progress dialog; they run concurrently and may
		// complete in any order.
		for( int i=0 ; i<list.size() ; i++){
			final JSONObject records  = new JSONObject();
			final String wid=list.get(i).get("wid");
			final String uid=list.get(i).get("uid");
			final String ztypename=list.get(i).get("ztypename");
			// The saved order is the row's position in list plus one, so the third row shown gets
			// "3".
			final String zorder=String.valueOf(i+1);
			final String zcomuse=list.get(i).get("zcomuse");
			try {
				records.put("wid", wid);				
				records.put("uid", uid);	
				records.put("ptopid", ptopid);
				records.put("ztypename", ztypename);
				records.put("zorder", zorder);
				records.put("zcomuse", zcomuse);	
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			// EDIT at searchLevel 3, the same level post_add uses for NEW.
			final Map<String, String> params=GetParams("EDIT","3",records);		  
		    final ProgressDialog myDialog = ProgressDialog.show(Config_items_tree.this, "", "更新中請稍候...", true);
		    new Thread(){  
	            public void run(){
	        		String[] resultbuf = webservice.sendPostDataToInternet("updateUserItem",params);      		
	        		if( resultbuf[0].equals("error") ){
	        			// The dialog is dismissed before the error toast, because the success
	        			// branch's dismissal below is skipped on this path.
	        			if(myDialog != null){myDialog.dismiss();}  
	        			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
	        		}else{
	        			try {					
							JSONObject item= new JSONObject( resultbuf[1] );
							if( item.isNull("success_text") ){   //失敗訊息    				 
		        				myfunction.showToast(getApplicationContext(), item.get("error_text").toString());
							}else{     //成功訊息  							
								// The local table changes only after the server accepts the row,
								// and it is matched on both uid and wid.
								dbHelper.update("item_tree",  
		           						new String[]{"ztypename", "zorder","zcomuse"},
		           						new String[]{ztypename, zorder, zcomuse },
		           						"uid=? and wid=?",
		           						new String[]{uid, wid} );
								// The refresh waits until every row's request has succeeded, so
								// the list is never rebuilt from a partly updated table. If any
								// request fails, no refresh happens.
								if(done.incrementAndGet()==list.size()){
									newhander();
								}							
							}
						} catch (JSONException e) {
							myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
							e.printStackTrace();
						}           		
	        			// Reached after success, after a server-reported failure and after a parse
	        			// failure alike, so the dialog closes in all three cases.
	        			if(myDialog != null){ myDialog.dismiss();}               
	        		}
	            }  
	        }.start();
		}
	}
	
	/**
	 * Builds the form fields for updateUserItem in insertion order, because LinkedHashMap keeps
	 * the order in which keys were added. Credentials come from the user preferences and default
	 * to empty strings.
	 */
	public Map<String, String> GetParams(String urAction,String searchLevel,JSONObject records){
		SharedPreferences pref2 = getSharedPreferences("user", MODE_PRIVATE);
		String username = pref2.getString("name", "");
		String password = pref2.getString("pass", "");
		Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("username", username);      
        params.put("password", password);
        params.put("api_key", getResources().getString(R.string.api_key));
        params.put("lang", "zh_TW");
        params.put("urAction", urAction);
        params.put("searchLevel", searchLevel);
        params.put("records", records.toString());            	
        return params;
	}
  	 
  	/**
  	 * Safe to call from the worker threads: set_adapter runs later on the handler's thread instead
  	 * of inline.
  	 */
  	public void newhander(){
  		handler.post(new Runnable() {
			public void run() {
				set_adapter();
			}
		}); 
  	}
  	
  	/**
  	 * Renders rows from the activity's static list and the static drag flag, not from the items
  	 * passed to the constructor.
  	 */
  	public static class DragListAdapter extends ArrayAdapter<Map<String,String>> {
  		private  Config_items_tree mainActivity;
		public DragListAdapter(Context context, List<Map<String,String>> strings) {
            super(context, 0, strings);
        }
		
		/**
		 * Returns the activity's static list, the same object set_adapter passes to the
		 * constructor.
		 */
		public List<Map<String,String>> getList(){
			return list;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View two_row_view = LayoutInflater.from(this.getContext()).inflate(R.layout.listview_one_adapter_2014, null);
            TextView left_title = (TextView) two_row_view.findViewById(R.id.TextView1);
            TextView left_context = (TextView) two_row_view.findViewById(R.id.TextView2);
            ImageView imageView =(ImageView)two_row_view.findViewById(R.id.imageView1);
            // In sort mode the drag handle image is made visible; outside sort mode the layout's
            // own visibility setting stays in place.
            if(DragviewSwitch.listview_dragstatus){
            	imageView.setVisibility(View.VISIBLE);
            }
            left_title.setText(list.get(position).get("ztypename"));
            String note_display="";
            // A zcomuse of "Y" shows as enabled; any other value shows as closed.
            if(list.get(position).get("zcomuse").equals("Y")){
            	note_display="啟用";
            }else{
            	note_display="關閉";
            }
            left_context.setText(note_display);  
            return two_row_view;
        }
    }
  	
}
