/*
 * Lists the sub-items stored in the local item_tree table under one parent id, opens one for
 * editing when a non-guest user taps it, and adds new ones through the remote updateUserItem
 * service. onCreate reads the parent uid, type and parent name from the launching intent, and
 * set_adapter fills the list from SQLite sorted by numeric zorder. onResume runs set_adapter
 * again, so changes made on the modify screen appear on return. The add dialog hands its fields to
 * post_add, which posts them on a worker thread. On success it inserts the row locally and reloads
 * the list through the main-thread handler.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_items_tree_back extends MyActivity {
  private ListView menu_lv;
  private String ptopid;
  /**
   * Rows backing the adapter. The item click handler indexes this by position, so it is only
   * replaced together with the adapter, as set_adapter does.
   */
  private List<Map<String, String>> list;
  /**
   * Opens the same database name the modify screen uses, so both screens read and write the same
   * item_tree rows.
   */
  private MySQLiteOpenHelper dbHelper=new MySQLiteOpenHelper(Config_items_tree_back.this, "GarraTor_db", null);
  private WebService webservice=new WebService();
  private Myfunction myfunction=new Myfunction();
  /**
   * Created on the UI thread when the activity is constructed; newhander posts to it so the list
   * reload after a network reply runs on that thread.
   */
  Handler handler = new Handler();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.config_items_tree);
    
    Button add_bt=(Button)findViewById(R.id.items_add_bt);
    menu_lv=(ListView)findViewById(R.id.items_list_lv);
    TextView top_tv=(TextView)findViewById(R.id.items_tree_top_tv);
    
    include_TopCtrl("次科目清單");//include 最上面的台列    
    
    // The launching intent must carry extras; "uid" becomes ptopid, the parent filter for every
    // query and insert in this screen.
    Bundle budle=this.getIntent().getExtras();
    ptopid=budle.getString("uid");
    // type and top_name are used here only for the header text and to forward to the modify
    // screen.
    final String type=budle.getString("type");
    final String top_name=budle.getString("top_name");

    top_tv.setText("主科目 - "+top_name);

    set_adapter();
    
    menu_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// A missing user name defaults to an empty string, which never matches the guest
			// account, so only the stored guest name triggers Experience() instead of opening the
			// editor.
			SharedPreferences Setting = getSharedPreferences("user", 0);
			final String check_user = Setting.getString("name", "");
			if (check_user.equals("guest@app.example")) {
				Experience();
			} else {
			Intent intent = new Intent();
			Bundle budle = new Bundle();
			
			// position maps straight into list because set_adapter built the adapter from this
			// same list in the same order.
			Map<String, String> map = list.get(position);
			budle.putString("wid", map.get("wid"));
			budle.putString("uid", map.get("uid"));
			budle.putString("ztypename", map.get("ztypename"));
			budle.putString("zorder", map.get("zorder"));
			budle.putString("zcomuse", map.get("zcomuse"));
			budle.putString("ztypenote", map.get("ztypenote"));
			budle.putString("type", type);
			budle.putString("top_name",top_name);
			budle.putString("ptopid",ptopid);
			intent.setClass(Config_items_tree_back.this,Config_items_tree_modify.class);
			// FLAG_ACTIVITY_CLEAR_TOP makes Android close any activities above an existing modify
			// screen in the task and deliver this intent to it, rather than stacking a second
			// copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(budle);
			startActivity(intent);
			}
		}
    });
    add_bt.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			SharedPreferences Setting = getSharedPreferences("user", 0);
			final String check_user = Setting.getString("name", "");
			// Same guest check as the list click: guests get Experience() and no add dialog.
			if (check_user.equals("guest@app.example")) {
				Experience();
			} else {
			// Offline users get the no_net toast and never see the dialog, because the add request
			// needs the server.
			if(myfunction.checkInternetConnection(getApplicationContext()))
			{
			LayoutInflater inflater = LayoutInflater.from(Config_items_tree_back.this);
            // The same layout is inflated by the modify screen's edit dialog, so field ids
            // EditText1, EditText2 and checkBox1 must stay in step between them.
            final View layout = inflater.inflate(R.layout.dialog_adapter_items_add, null);

			AlertDialog ad = new AlertDialog.Builder(Config_items_tree_back.this)
                                          .setTitle("新增次科目")
                                          .setView(layout)
                                            .setNegativeButton(R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    
                                                    }
                                                })
                                            .setPositiveButton("新增",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    EditText ztypename_et =((EditText)layout.findViewById(R.id.EditText1));
                                                    String ztypename=ztypename_et.getText().toString();
                                                    EditText zorder_et=((EditText)layout.findViewById(R.id.EditText2));
                                                    // An empty order field defaults to "1"; any other
                                                    // text is passed on as typed.
                                                    String zorder=(zorder_et.getText().toString().equals(""))?"1":zorder_et.getText().toString();
                                                    CheckBox zcomuse_ck =((CheckBox)layout.findViewById(R.id.checkBox1));
                                                    // Checkbox state becomes "Y" or "N", the two codes
                                                    // the modify screen reads back from zcomuse.
                                                    String zcomuse=(zcomuse_ck.isChecked()==false)?"N":"Y";
                                                    // An empty name closes the dialog and shows a toast;
                                                    // nothing is sent, and the user has to reopen the
                                                    // dialog.
                                                    if(ztypename.equals(""))
                                                    {
                                                    	if (dialog != null) {
                                     					   dialog.dismiss();
                                     				   }
                                      					myfunction.showToast(getApplicationContext(), "次科目名稱不能為空值");
                                                    }
                                                    else
                                                    {
                                                    	post_add(ztypename, zorder, zcomuse);
                                                    }
                                                    }
                                                })
                                            .show();
			} else {
				myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
			}
			}
		}
	});
  }
  

  
  protected void onResume()
  {
  		super.onResume();
  		
  		set_adapter();
  }
  
  public void set_adapter()
  {
	  // Ordering by CAST(zorder AS INTEGER) sorts numerically, so "9" comes before "10"; plain
	  // text order would put "10" first.
	  Cursor cursor=dbHelper.select("item_tree",
	          new String[]{"wid","uid","ztypename","zorder","zcomuse","ztypenote"},
	          "ptopid=?",
	          new String[]{ptopid},
	          null,null,
	          "CAST(zorder AS INTEGER)");
	  // Each call builds a fresh list and adapter, so an earlier adapter is simply dropped.
	  list=new ArrayList<Map<String, String>>();
	  Map<String, String> map;
	  while(cursor.moveToNext())
	  {
		  map=new HashMap<String, String>();
		  // Columns are read by index 0 to 5, matching the order of the projection above.
		  map.put("wid", cursor.getString(0));
		  map.put("uid", cursor.getString(1));
		  map.put("ztypename", cursor.getString(2));
		  map.put("zorder", cursor.getString(3));
		  map.put("zcomuse", cursor.getString(4));
		  map.put("ztypenote", cursor.getString(5));
		  
		  list.add(map);
	  }
	  cursor.close();
	  // Only ztypename is shown, in textview1; the other keys stay in each map for the click
	  // handler to forward.
	  SimpleAdapter adapter=new SimpleAdapter(this, list, R.layout.listview_one_adapter,
	          new String [] {"ztypename"},
	          new int[] {R.id.textview1});
	  menu_lv.setAdapter(adapter);	  
  }
  
  /**
   * Builds the JSON record for a new sub-item, sends it with the stored credentials, and on
   * success mirrors it into item_tree.
   */
  public void post_add(String Eztypename,String Ezorder,String Ezcomuse)
  {
	  
	  SharedPreferences Setting = getSharedPreferences("user", 0);
 		final String username = Setting.getString("name", "");
 		final String password = Setting.getString("pass", "");
 		
 		
 		JSONObject json=new JSONObject();
 		try {
 			// new wid is one more than the wid of the last row under this ptopid
 			int max_wid=1;
 			// Worked example: if the last row returned has wid "4", max_wid becomes 1 + 4 = 5;
 			// with no rows it stays 1.
 			Cursor cursor=dbHelper.select("item_tree", new String[]{"wid"}, "ptopid=?", new String[]{ptopid}, null, null, null);
 			if(cursor.getCount()!=0)
 			{
 			 	cursor.moveToLast();
 			 	max_wid=max_wid+Integer.parseInt(cursor.getString(0));
 			}
 			cursor.close();
			json.put("wid",String.valueOf(max_wid));
			// The request uses uid "-1"; the uid saved locally is the one the server returns.
			json.put("uid","-1");
			json.put("ptopid", ptopid);
			json.put("ztypename", Eztypename);
			json.put("zorder", Ezorder);
			json.put("zcomuse", Ezcomuse);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
 		// LinkedHashMap keeps the POST fields in insertion order.
 		final Map<String, String> params = new LinkedHashMap<String, String>();
 		params.put("username", username);
 		params.put("password", password);
 		params.put("api_key", getResources().getString(R.string.api_key));
 		params.put("lang", "zh_TW");
 		params.put("urAction", "NEW");
 		// Action NEW at searchLevel "3"; the modify screen sends EDIT and DELE at the same level.
 		params.put("searchLevel", "3");
 		params.put("records", json.toString());
 		// The network call runs off the UI thread; the Runnable captures params and the method
 		// arguments, which are never reassigned.
 		Thread t = new Thread(new Runnable() {
 			  public void run() {
 				String result[]=webservice.sendPostDataToInternet("updateUserItem", params);
 				// A first element of "error" means the request itself failed and gets the
 				// error_400 toast; otherwise result[1] holds the JSON reply.
 				if (result[0].equals("error") == false) {
 					try {
 				        JSONObject jsonobject = new JSONObject(result[1]);
 				        // Success is signalled by a non-null success_text; otherwise the server's
 				        // error_text is shown and nothing is written locally.
 				        if(jsonobject.isNull("success_text") == false)
 				        {
 				        	String uid=jsonobject.getString("uid");
 				        	// The local insert happens only after the server accepts the record,
 				        	// using the server-issued uid.
 				        	dbHelper.insert("item_tree", new String[]{"uid","ptopid","zcomuse","ztypename","zorder"}, new String[]{uid,ptopid,Ezcomuse,Eztypename,Ezorder});                 				        	
 				        	myfunction.showToast(getApplicationContext(), "更新成功");
 				        	// The reload goes through the handler because set_adapter touches the
 				        	// ListView, which must be updated on the UI thread.
 				        	newhander();
 				        }
 				        else{
 							myfunction.showToast(getApplicationContext(), jsonobject.get("error_text").toString());	
 							}
 			        } catch (JSONException e) {
 			        	// A reply that is not valid JSON, or lacks the expected keys, ends here
 			        	// with the error_post toast.
 			        	myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
 			            e.printStackTrace();
 			        }
 				}
 				else{
 					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
 				}
 				
 			  }
 			});
 			t.start();
  }
  /**
   * Posts set_adapter to the UI-thread handler; used by worker threads that need the list
   * refreshed.
   */
  public void newhander()
  {
	  handler.post(new Runnable() {
          public void run() {
        	  set_adapter();
          }
      });
  }
}
