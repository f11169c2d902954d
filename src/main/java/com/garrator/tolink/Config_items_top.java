/*
 * Shows the main account categories stored in the local item_top table, grouped by one of three
 * category ids (1, 2 or 23), and lets the user add, reorder and re-download them. set_adapter is
 * the hub: it records the current category id in the static ptopid, rereads that category's rows
 * into the static list and rebuilds the ListView, and almost every other path ends by calling it.
 * New categories go from addItemTop's dialog to post_add, which sends them to the web service and
 * inserts them locally. A drag sort runs in three steps: sort_bt snapshots the order, sortlist
 * rewrites zorder as rows move, and then save pushes every row to the server while cancel writes
 * the snapshot back. Network work runs on plain threads, and list reloads are posted back through
 * handler.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.Config_items_BaseAdapter;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;
import com.garrator.tolink.Model.DragView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config_items_top extends MyActivity {

	
	/**
	 * Local SQLite helper used for every item_top and item_tree read and write in this screen.
	 */
	private MySQLiteOpenHelper dbHelper= new MySQLiteOpenHelper(this, "GarraTor_db", null);
	private WebService webservice =new WebService();
	private Cursor c;
	/**
	 * Static rows of the category on screen, rebuilt by each set_adapter call; onItemClick and
	 * sortlist index into it by list position, so it must match what the ListView shows.
	 */
	private static ArrayList<HashMap<String, String>> list;
	/**
	 * Static snapshot of the order taken when sorting starts, with zorder renumbered 1..n; only
	 * cancel reads it back.
	 */
	private static ArrayList<HashMap<String, String>> list_backupColse;
	Button Consumption_bt;
	Button income_bt;
	Button transfer_bt;
	/**
	 * Static id of the category on screen ("1", "2" or "23"), set by set_adapter and read by
	 * sorting, adding and onResume; being static, it keeps its value across instances of this
	 * activity.
	 */
	private static String ptopid;
	private ProgressDialog myDialog;
	/**
	 * Same view as menu_lv, typed as DragView so its listview_dragstatus flag can be read and set.
	 */
	private DragView DragviewSwitch;
	private ListView menu_lv;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from worker threads
	 * run on the UI thread.
	 */
	Handler handler = new Handler(); 
	 

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_items_top);
        
        include_TopCtrl("科目清單");
        

        Consumption_bt=(Button)findViewById(R.id.items_consumption_bt);
        income_bt=(Button)findViewById(R.id.items_income_bt);
        transfer_bt=(Button)findViewById(R.id.items_transfer_bt);
        final Button add_bt=(Button)findViewById(R.id.items_add_bt);
        menu_lv=(ListView)findViewById(R.id.items_list_lv);
        // Looks up the same id as menu_lv, giving the same ListView under its DragView type.
        DragviewSwitch=(DragView)findViewById(R.id.items_list_lv);
        final Button update_bt=(Button)findViewById(R.id.items_update_bt);
        final Button sort_bt=(Button)findViewById(R.id.items_sort_bt);
        Button description_bt=(Button)findViewById(R.id.items_description_bt);
        final Button items_savesort_bt = (Button)findViewById(R.id.items_savesort_bt);
        final Button items_cancelsort_bt = (Button)findViewById(R.id.items_cancelsort_bt);

        
        // Loads category "1" first, which also sets ptopid before onResume parses it.
        set_adapter("1","close");
        // 點項目
        menu_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				//拖曳開啟狀態不能跳到 Config_items_top_modify
				if(DragviewSwitch.listview_dragstatus==false){
					// For the fixed guest account name, Experience is called instead of opening
					// the edit screen.
					if(Config_items_top.this.getSharedPreferences("user", MODE_PRIVATE).getString("name", "").equals("guest@app.example")){

						Experience();
						
					}else{
						Intent intent= new Intent();
				        Bundle bundle= new Bundle();
				        HashMap<String, String> row= new HashMap<String, String>();
						// Rows are taken by click position from list, so list must hold the rows
						// the ListView is showing.
						row=list.get(position);
						
						bundle.putString("wid", row.get("wid"));
						bundle.putString("uid", row.get("uid"));
						bundle.putString("zenable", row.get("zenable"));
						bundle.putString("ztypename", row.get("ztypename"));
						bundle.putString("zorder", row.get("zorder"));
						bundle.putString("ptopid", row.get("ptopid"));
				
				        intent.setClass(Config_items_top.this, Config_items_top_modify.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.putExtras(bundle);
				        startActivity(intent);
					}
				}

    		}
		});
        
        description_bt.setOnClickListener(new Button.OnClickListener(){

			
			
			public void onClick(View v) {
				 Intent it = new Intent();
				   Uri myUri = Uri.parse("https://www.app.example/ztw/faq/app?t=Android&k=ITEM");
				   // Opens a fixed help page through ACTION_VIEW, so whichever app handles web
				   // links shows it.
				   Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
			 	   startActivity(intent);
				
			}
        	
        });
        update_bt.setOnClickListener(new Button.OnClickListener(){

			
			public void onClick(View v) {
		        // Shows a modal progress dialog, then downloads both category levels on a worker
		        // thread; every branch below dismisses the dialog before showing its toast.
		        myDialog = ProgressDialog.show(Config_items_top.this, "", "更新中請稍候...", true);
		        final  String userName,userPass;
				
				SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
				userName = settings.getString("name", "");
				userPass = settings.getString("pass", "");
				final Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("username", userName);
				params.put("password", userPass);
				params.put("api_key", getResources().getString(R.string.api_key));
				params.put("lang", "zh_TW");

				// Network calls run off the UI thread; on success the list reload is handed back
				// to the UI thread through newhander.
				new Thread(new Runnable() {
					public void run() {
						
						if(myfunction.checkInternetConnection(getApplicationContext())){
								
							if(GetUserDate(params)){
								if(myDialog!=null){
									myDialog.dismiss();
								}
								myfunction.showToast(getApplicationContext(), "更新完成");
								// GetUserDate has replaced item_top, so the list is reread for the
								// current category.
								newhander();
							}else{
								if(myDialog!=null){
									myDialog.dismiss();
								}
								myfunction.showToast(getApplicationContext(), getString(R.string.error_400));
							}
								
								
						}else{
							if(myDialog!=null){
								myDialog.dismiss();
							}
							myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
						}
						
					}
				}).start();			
			}
        });
        sort_bt.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				// Sets drag mode first so onItemClick ignores clicks while rows are being moved.
				DragviewSwitch.listview_dragstatus=true;
				if(DragviewSwitch.listview_dragstatus==true){
					add_bt.setVisibility(View.GONE);
					update_bt.setVisibility(View.GONE);
					sort_bt.setVisibility(View.GONE);
					items_cancelsort_bt.setVisibility(View.VISIBLE);
					items_savesort_bt.setVisibility(View.VISIBLE);
					// Takes the snapshot before the list reloads in open mode, so cancel can bring
					// back the order as it was before any drag.
					adapter_sort_before(ptopid);
					set_adapter(ptopid,"open");
				}
			}
        });
        items_savesort_bt.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				DragviewSwitch.listview_dragstatus=false;
				add_bt.setVisibility(View.VISIBLE);
				update_bt.setVisibility(View.VISIBLE);
				sort_bt.setVisibility(View.VISIBLE);
				items_cancelsort_bt.setVisibility(View.GONE);
				items_savesort_bt.setVisibility(View.GONE);
				// Reloads in close mode, then sends every row's current zorder in this category to
				// the server through update_item.
				set_adapter(ptopid,"close");
				update_item(ptopid);
			}
        });
        items_cancelsort_bt.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
			
				DragviewSwitch.listview_dragstatus=false;
				add_bt.setVisibility(View.VISIBLE);
				update_bt.setVisibility(View.VISIBLE);
				sort_bt.setVisibility(View.VISIBLE);
				items_cancelsort_bt.setVisibility(View.GONE);
				items_savesort_bt.setVisibility(View.GONE);
				// Writes the snapshot back to item_top and then rereads the list, so the moves
				// made by sortlist are undone locally; nothing is sent to the server.
				adapter_sort_after(ptopid);
				set_adapter(ptopid,"close");

			}
        });
        
        
        //支出
        Consumption_bt.setOnClickListener(new Button.OnClickListener(){

			
			public void onClick(View v) {
				button_click(1);
				
			}
        	
        });
        
      //收入
        income_bt.setOnClickListener(new Button.OnClickListener(){

			
			public void onClick(View v) {
				button_click(2);
			}
        	
        });
        
      //轉帳
        transfer_bt.setOnClickListener(new Button.OnClickListener(){

			
			public void onClick(View v) {
				// 23 is the id passed to button_click and used as the category id, as with 1 and
				// 2.
				button_click(23);
				
			}
        	
        });
        
      //新增
        add_bt.setOnClickListener(new Button.OnClickListener(){

			
			public void onClick(View v) {
				addItemTop();
			
			}
        	
        });
        
        
        
	}
	
@Override
protected void onResume() {
	super.onResume();
	// Reloads the current category and highlights its button each time the screen returns, picking
	// up changes made in other screens; ptopid must hold a number string here or parseInt throws.
	button_click(Integer.parseInt(ptopid));
	
}
	
	
	// 進下一層的action
	public void next_action(String uid,String ztypename){
		// Opens the sub-level screen for one category, passing the current ptopid as "type" along
		// with the given uid and name.
		Intent intent= new Intent();
		 Bundle bundle= new Bundle();
		
		 bundle.putString("uid", uid);
		 bundle.putString("type", ptopid);
		 bundle.putString("top_name", ztypename);
		
		 intent.setClass(Config_items_top.this, Config_items_tree.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 intent.putExtras(bundle);
		 startActivity(intent);
	}
	
	public void button_click(int id){
		// All three buttons are turned off first so only the chosen one shows as on.
		Consumption_bt.setBackgroundColor(getResources().getColor(R.color.bt_off));
		income_bt.setBackgroundColor(getResources().getColor(R.color.bt_off));
		transfer_bt.setBackgroundColor(getResources().getColor(R.color.bt_off));
		
		switch (id) {
		case 1:
			Consumption_bt.setBackgroundColor(getResources().getColor(R.color.bt_on));
			set_adapter("1","close");
			break;
		case 2:
			income_bt.setBackgroundColor(getResources().getColor(R.color.bt_on));
			set_adapter("2","close");
			break;
		case 23:
			transfer_bt.setBackgroundColor(getResources().getColor(R.color.bt_on));
			set_adapter("23","close");
			break;
		// Any other id leaves all three buttons off and the list unchanged.
		default:
			break;
		}
		
		
	}
	/**
	 * 進入拖拉前的 adapter
	 * @param topid 
	 */
	public void adapter_sort_before(String topid){

		// Uses the same query and ordering as set_adapter, so snapshot positions line up with list
		// positions.
		Cursor c =dbHelper.select("item_top", new String[]{"wid","uid","zenable","ztypename","zorder"}, "ptopid=?", new String[]{topid}, null, null, "CAST (zorder AS INTEGER)");

		list_backupColse= new ArrayList<HashMap<String,String>>();
		HashMap<String, String> row= new HashMap<String, String>();
		
		int nowNumber=1;
		while(c.moveToNext()){
			
			row=new HashMap<String, String>();
			row.put("wid",c.getString(0));
			row.put("uid",c.getString(1));
			row.put("zenable",c.getString(2));
			row.put("ztypename",c.getString(3));
			// Stores the position, not the stored zorder: stored zorders 3, 5, 9 are kept as 1, 2,
			// 3.
			row.put("zorder",String.valueOf(nowNumber));
			row.put("ptopid",topid);
			row.put("DragType","close");
				
			
			list_backupColse.add(row);
			nowNumber++;
			
		}
		c.close();
	}
	/**
	 * 結束拖拉後的 adapter(更新掉排好的等於回復)
	 * @param topid 
	 */
	public void adapter_sort_after(String topid){
		
		// Each snapshot row is written back as its zorder; rows that are in the table but not in
		// the snapshot keep whatever order sortlist gave them.
		for(int i=0,j=list_backupColse.size();i<j;i++){
			
			String uid_backupcolse=list_backupColse.get(i).get("uid");
			String wid_backupcolse=list_backupColse.get(i).get("wid");
			String zorder_backupcolse=list_backupColse.get(i).get("zorder");
			// Rows are matched on both uid and wid.
			dbHelper.update("item_top", new String[]{"zorder"}, new String[]{zorder_backupcolse},"uid=? and wid=?", new String[] { uid_backupcolse,wid_backupcolse });

		}
				
		
	}
	public void set_adapter(String topid,String dropstatus){
		
		// Recorded before the query so later handlers and onResume work on the category now shown.
		ptopid=topid;
		// zorder is cast to an integer for sorting, so "10" comes after "9" instead of between "1"
		// and "2".
		Cursor c =dbHelper.select("item_top", new String[]{"wid","uid","zenable","ztypename","zorder"}, "ptopid=?", new String[]{topid}, null, null, "CAST (zorder AS INTEGER)");

		list= new ArrayList<HashMap<String,String>>();
		HashMap<String, String> row= new HashMap<String, String>();
		
		int nowNumber=1;
		
		while(c.moveToNext()){
			
			row=new HashMap<String, String>();
			row.put("wid",c.getString(0));
			row.put("uid",c.getString(1));
			row.put("zenable",c.getString(2));
			row.put("ztypename",c.getString(3));
			row.put("zorder",c.getString(4));
			row.put("ptopid",topid);
			
			// 更新排序時才會改變 dropstatus
			row.put("DragType",dropstatus);
		
			list.add(row);
			nowNumber++;
			
		}
		c.close();
		
		// A new adapter is built on each reload; each row's DragType carries the open or close
		// mode to it.
		menu_lv.setAdapter(new Config_items_BaseAdapter(this,list));
		
	}
	
	public void post_add(final String ztypename,final String zorder,final String zenable){
		
		  // 填值
	      SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
	      final String userName = settings.getString("name", "");
	      final String userPass = settings.getString("pass", "");
  			JSONObject js= new JSONObject();
			try {
				
				// Takes the wid of the last row in the cursor that addItemTop left in c and adds
				// one: a last wid of 7 gives 8, and an empty category gives 1.
				int Wid=0;
				
				if(c.getCount()==0){
					Wid=1;
				}else{
					c.moveToLast();	
					Wid=1+Integer.parseInt(c.getString(0));
				}
				
				js.put("wid", String.valueOf(Wid));
				// The record is sent with uid "-1"; the uid stored locally comes from the server's
				// reply.
				js.put("uid", "-1");
				js.put("ptopid", ptopid);
				js.put("ztypename", ztypename);
				js.put("zorder", zorder);
				js.put("zenable", zenable);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			final Map<String, String> params = new LinkedHashMap<String, String>();
			
			params.put("username", userName);
			params.put("password", userPass);
			params.put("api_key", getResources().getString(R.string.api_key));
			params.put("lang", "zh_TW");
			params.put("urAction", "NEW");
			params.put("searchLevel", "2");
			params.put("records", js.toString());
		
			
			new Thread(new Runnable() {
				public void run() {
					// Element 0 of the result is the string "error" on failure; otherwise element
					// 1 holds the reply text parsed below.
					final String[] temp_data=webservice.sendPostDataToInternet("updateUserItem", params);
					
					if(!temp_data[0].equals("error")){
						try {
							JSONObject reply = new JSONObject(temp_data[1]);
							if(!reply.isNull("success_text")){
								
									// The local insert happens only after the server reports
									// success, and uses the uid from the reply.
									dbHelper.insert("item_top", new String[]{"uid","ptopid","zenable","ztypename","zorder"}, new String[]{reply.getString("uid"),ptopid,zenable,ztypename,zorder});
									myfunction.showToast(getApplicationContext(), "更新成功");
									newhander();					
								
							}else{
								// Without success_text the reply's error_text is shown as is; a
								// reply holding neither throws and reaches the catch block below.
								myfunction.showToast(getApplicationContext(), reply.get("error_text").toString());								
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
	
	
	
	public void newhander(){
		// Posting through handler is what lets worker threads trigger set_adapter, which touches
		// the ListView.
		handler.post(new Runnable(){

			public void run() {
				set_adapter(ptopid,"close");	
			}

			});
	}
	/**
	 * Replaces the local item_top and item_tree tables with the server's level 2 and level 3
	 * lists. item_top is cleared once the level 2 reply holds a uid, item_tree once the level 3
	 * reply does. If level 3 then fails, item_top is already replaced and item_tree stays as it
	 * was. An empty array throws at getJSONObject(0) and ends in the catch block.
	 */
	public boolean GetUserDate(Map<String, String> params){
		
		JSONArray jsonArray;
		String[] temp_data=null;
		try{    			
			// The caller's map is changed in place: searchLevel is set to 2 here and later
			// overwritten with 3 before the second request.
			params.put("searchLevel", "2");//2項目選單主科目
			temp_data=webservice.sendPostDataToInternet("getUserItems", params);
			if(!temp_data[0].equals("error")){
				jsonArray = new JSONArray(temp_data[1]);
				
				if(!jsonArray.getJSONObject(0).isNull("uid")){
					//清空 item_top 資料
					dbHelper.delete("item_top", "", new String[]{});
					
					for(int i=0; i<jsonArray.length(); i++){							
						dbHelper.insert("item_top", new String[]{"uid","ptopid","zenable","ztypename","zorder"}, new String[]{jsonArray.getJSONObject(i).getString("uid"),jsonArray.getJSONObject(i).getString("ptopid"),jsonArray.getJSONObject(i).getString("zenable"),jsonArray.getJSONObject(i).getString("ztypename"),jsonArray.getJSONObject(i).getString("zorder")});
					}
					
					
					params.put("searchLevel", "3");//3項目選單次科目(第三層)
					temp_data=webservice.sendPostDataToInternet("getUserItems", params);
					if(!temp_data[0].equals("error")){
						jsonArray = new JSONArray(temp_data[1]);
						
						if(!jsonArray.getJSONObject(0).isNull("uid")){
							//清空 item_tree 資料
							dbHelper.delete("item_tree", "", new String[]{});
							for(int i=0; i<jsonArray.length(); i++){
								//將次科目選單(第三層)資料存入DB
								dbHelper.insert("item_tree", new String[]{"uid","ptopid","ztypename","zorder","zcomuse","ztypenote"}, new String[]{jsonArray.getJSONObject(i).getString("uid"),jsonArray.getJSONObject(i).getString("ptopid"),jsonArray.getJSONObject(i).getString("ztypename"),jsonArray.getJSONObject(i).getString("zorder"),jsonArray.getJSONObject(i).getString("zcomuse"),jsonArray.getJSONObject(i).getString("ztypenote")});
							}
							return true;
						}else{
							return false;
						}

					}else{
						return false;
					}
					
				}else{
					return false;
				}
			}else{
				return false;
			}
			
		}catch (JSONException e){
			
			// The dialog is dismissed here as well, because an exception skips the caller's
			// dismiss-and-toast path for a normal false return.
			if(myDialog!=null){
				myDialog.dismiss();
			}
			
			if(temp_data!=null){
				
				JSONObject error_reply;
				try {
					
					error_reply = new JSONObject(temp_data[1]);
					// An error_id of "-7" shows the server's own error_text; any other id, or a
					// reply that is not such an object, shows the generic post error.
					if(error_reply.get("error_id").toString().equals("-7")){
						myfunction.showToast(getApplicationContext(), error_reply.get("error_text").toString());
					}else{
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
				}
				
			}else{
				myfunction.showToast(getApplicationContext(),getResources().getString(R.string.error_post));
			}
			e.printStackTrace();
		}
		// Reached only after the catch block, so a JSON failure returns false like the other
		// failure paths.
		return false;
	}
	public void addItemTop(){
		
		// Stored in the field c because post_add reads it later, when the dialog is confirmed; the
		// previous press's cursor is closed first.
		if(c!=null){
			c.close();
		}
		// Unordered query over the current category; its count is used for the limit check here
		// and its last row by post_add.
		c=dbHelper.select("item_top", new String[]{"wid"}, "ptopid=?", new String[]{ptopid}, null, null, null);
			Boolean testuser=true;
			String Ct="";
			SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
			
			
			if(settings.getString("name", "").equals("guest@app.example")){
		    	
		    	Experience();
			}else{
				
				AES crypt=new AES(myfunction.GetFormatUid(settings.getString("uid","")),getApplicationContext());
				
				
				// If decryption returns null, Ct stays "" and the limit below applies.
				if(crypt.DecryptAES(settings.getString("code1", ""), testuser)!=null){
					Ct=crypt.DecryptAES(settings.getString("code1", ""), testuser);
				}
						
				// With 10 or more rows in this category, adding is refused unless the decrypted
				// value equals "V".
				if(c.getCount()>=10&&!Ct.equals("V")){
					myfunction.showToast(getApplicationContext(), "您目前的會員等級限制輸入10筆，如果有需歡迎加入VIP會員");	
				}else{
					
					if(myfunction.checkInternetConnection(getApplicationContext())){
						
						LayoutInflater inflater = LayoutInflater.from(this);
					    final View dialogView = inflater.inflate(R.layout.dialog_adapter_items_add, null);
					    new AlertDialog.Builder(this)
					    .setTitle("新增主科目")
					    .setView(dialogView)
					    .setNegativeButton(R.string.cancel, 
					        new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            // 按取消不會動作
					        }
					    }
					    )
					    .setPositiveButton("新增", 
					        new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	String ztypename;
								String zorder;
								String zenable;

					            EditText et1=(EditText) dialogView.findViewById(R.id.EditText1);
								EditText et2=(EditText) dialogView.findViewById(R.id.EditText2);
								String et1_String=et1.getText().toString() ;// 新增主科目名字
				
								
								if(et2.getText().toString().equals("")){	// 給予預設顯示次序
								
									zorder = "1";
								}else{
									// 使用者給自訂顯示次序
									 zorder =  et2.getText().toString();
								}
								// The checkbox maps to "Y" when checked and "N" otherwise for
								// zenable.
								CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox1);
								if(checkBox.isChecked()){
									 zenable = "Y";
								}else{
									zenable = "N";
								}
								// An empty name closes the dialog and shows a toast without
								// sending anything.
								if(et1_String.equals("")){
									if(dialog!=null){
										dialog.dismiss();
									}
									myfunction.showToast(getApplicationContext(), "主科目名稱不能為空值");
									
								}else{
									  ztypename = et1_String;
									  post_add(ztypename,zorder,zenable);
								}
					        }
					    }
					    )
					    .show();
					}else{
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
					}
					
				}
				
					
			}
	}
	
	/**
	 * Writes every row's list position as its zorder, with the two rows swapped, then reloads in
	 * open mode so dragging can go on.
	 */
	public void sortlist(int top_position,int floating_position){
		
		// With rows A, B, C and a move from position 0 to 2, the loop writes A=1, B=2, C=3, then A
		// gets 3 and C gets 1, giving the order C, B, A.
		String old_zorderNumber=String.valueOf(top_position+1);//原本的排序
		String new_zorderNumber=String.valueOf(floating_position+1);//現在的排序
		String wid=list.get(top_position).get("wid");
		String wid2=list.get(floating_position).get("wid");
		System.out.println("wid="+wid+",wid2="+wid2);
		
		System.out.println("old_zorderNumber="+old_zorderNumber+",new_zorderNumber="+new_zorderNumber);
		// Renumbering every row first removes gaps and duplicates in zorder, so the two swapped
		// values cannot clash with another row's.
		for(int i=0;i<list.size();i++) dbHelper.update("item_top", new String[]{"zorder"}, new String[]{String.valueOf(i+1)},"wid=?", new String[] { list.get(i).get("wid") });
		dbHelper.update("item_top", new String[]{"zorder"}, new String[]{new_zorderNumber},"wid=?", new String[] { wid });
		dbHelper.update("item_top", new String[]{"zorder"}, new String[]{old_zorderNumber},"wid=?", new String[] { wid2 });
		
		// The list is reread in open mode so the ListView shows the new order and dragging stays
		// on.
		set_adapter(ptopid,"open");
		
	}
	
	
	public Map<String, String> GetParams(
			String urAction,
			String searchLevel,
			JSONObject records){
		
		final  String userName,userPass;
		// Builds the same credential fields as the update button, plus the action, level and
		// record as a JSON string; LinkedHashMap keeps the keys in the order they are put.
		Map<String, String> params = new LinkedHashMap<String, String>();
		SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
		userName = settings.getString("name", "");
		userPass = settings.getString("pass", "");
		params.put("username", userName);
		params.put("password", userPass);
		params.put("api_key", getResources().getString(R.string.api_key));
		params.put("lang", "zh_TW");
		params.put("urAction", urAction);
		params.put("searchLevel", searchLevel);
		params.put("records", records.toString());
		
		return params;
		
	}
	
	void update_item(final String ptopid){
			
		// Reads the category in zorder order and sends one EDIT request for each row.
		Cursor c =dbHelper.select("item_top", new String[]{"wid","uid","zenable","ztypename","zorder"}, "ptopid=?", new String[]{ptopid}, null, null, "CAST (zorder AS INTEGER)");
		while(c.moveToNext()){	
		
			JSONObject js=new JSONObject();
			try {
				js.put("wid", c.getString(0));
				js.put("uid", c.getString(1));
				js.put("zenable", c.getString(2));
				js.put("ztypename", c.getString(3));
				js.put("zorder", c.getString(4));
				js.put("ptopid", ptopid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				// Each row gets its own parameter map, built before its thread starts, so the
				// threads do not share request data.
				final Map<String, String> params = GetParams("EDIT","2", js);
				// One progress dialog per row; each is dismissed by its own thread whether its
				// request succeeds or fails.
				final ProgressDialog myDialog2 = ProgressDialog.show(Config_items_top.this, "", "更新中請稍候...", true);
				
		
		        new Thread(new Runnable() {
					public void run() {
						
						
										// The requests run on separate threads at the same time,
										// so their replies may arrive in any order.
										String[] temp_data_push_items=webservice.sendPostDataToInternet("updateUserItem", params);
										if(!temp_data_push_items[0].equals("error")){
											try {
												JSONObject reply = new JSONObject(temp_data_push_items[1]);
												// Success shows nothing; only failures produce a
												// toast.
												if(!reply.isNull("success_text")){
												}else{
												myfunction.showToast(getApplicationContext(), reply.get("error_text").toString());								
												}
												if(myDialog2!=null){
													myDialog2.dismiss();
												}
											} catch (JSONException e) {
												e.printStackTrace();
												if(myDialog2!=null){
													myDialog2.dismiss();
												}
												myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
											}
										}else{
											if(myDialog2!=null){
												myDialog2.dismiss();
											}
											myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
										}
		 									
						
						
					}


				}).start();			
			
			
		}
		// The cursor is closed after all threads are started; the threads use only their own
		// parameter maps, not the cursor.
		c.close();
	}
	
	
}
