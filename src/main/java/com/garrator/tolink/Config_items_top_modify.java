/*
 * Shows one top-level item passed in through the intent extras, and lets the user edit its name,
 * order and enabled flag or delete it. Both actions first check for a network connection. They
 * then post a request built by GetParams to the "updateUserItem" web service on a background
 * thread. Only when the reply carries a success_text does the code change the matching row in the
 * local "item_top" table. After an edit, ChangeView rewrites the shared fields and labels, so the
 * next dialog and request use the new values.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_items_top_modify extends MyActivity{
	private Myfunction myfunction=new Myfunction();
	private WebService webservice=new WebService();
	/**
	 * The helper is built at field initialisation with this activity as its context, so it exists
	 * before onCreate runs.
	 */
	private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this,"GarraTor_db", null);
	
	private TextView top_lv,zorder_lv;
	private CheckBox zenable_cb;
	
	/**
	 * These fields hold the intent extras; ChangeView later overwrites ztypename, zorder and
	 * zenable after a successful edit, while wid, uid and ptopid stay fixed for the screen's life.
	 */
	private String wid,uid,ptopid,zenable,ztypename,zorder;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_items_top_modify);
		
		top_lv=(TextView)this.findViewById(R.id.items_modifytop_top_tv);
		TextView type_lv=(TextView)this.findViewById(R.id.items_modifytop_type_tv);
		zorder_lv=(TextView)this.findViewById(R.id.items_modifytop_zorder_tv);
		zenable_cb=(CheckBox)this.findViewById(R.id.items_modifytop_zenable_cb);
		Button edit_bt=(Button)this.findViewById(R.id.items_modifytop_edit_bt);
		Button del_bt=(Button)this.findViewById(R.id.items_modifytop_del_bt);
		
		include_TopCtrl("主科目");
		
		// Precondition: the extras must contain ptopid and zenable, because equals is called on
		// both directly below.
		Bundle mBundle = this.getIntent().getExtras();
		wid=mBundle.getString("wid");
		uid=mBundle.getString("uid");
		zenable=mBundle.getString("zenable");
		ztypename=mBundle.getString("ztypename");
		zorder=mBundle.getString("zorder");
		ptopid=mBundle.getString("ptopid");
		
		// Only the ptopid values 1, 2 and 23 set a type label; any other value leaves the text
		// from the layout.
		if(ptopid.equals("1")){
			type_lv.setText("消費");
		}else if(ptopid.equals("2")){
			type_lv.setText("收入");
		}else if(ptopid.equals("23")){
			type_lv.setText("轉帳");
		}
		
		top_lv.setText(ztypename);
		zorder_lv.setText(zorder);
		
		if(zenable.equals("Y")){
			zenable_cb.setChecked(true);
		}else{
			zenable_cb.setChecked(false);
		}
		// The on-screen checkbox only displays the flag; the value can be changed only in the edit
		// dialog.
		zenable_cb.setEnabled(false);
		
		edit_bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ShowAlertDialog("修改主科目");
			}
			
		});
		
		del_bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The child check queries the local item_tree table for rows whose ptopid equals
				// this item's uid; any match, even one, blocks the delete before the server is
				// contacted.
				Cursor cursor = dbHelper.select("item_tree", new String[]{"uid"}, "ptopid=?", new String[]{uid}, null, null, null);
				int count=cursor.getCount();
				cursor.close();
				if(count>0){
					myfunction.showToast(getApplicationContext(), "此主科目底下存在次科目,不能刪除!");
				}else{
					if(myfunction.checkInternetConnection(getApplicationContext())){
						new AlertDialog.Builder(Config_items_top_modify.this).setTitle("是否要刪除此科目").setNegativeButton(
								R.string.cancel,new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).setPositiveButton(R.string.sure,new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// The progress dialog opens before the thread starts, and
										// every branch of the thread's result handling dismisses
										// it.
										final ProgressDialog myDialog = ProgressDialog.show(Config_items_top_modify.this, "", "修改中請稍候...", true);
										JSONObject records=new JSONObject();
										 try {
											records.put("wid", wid);
											records.put("uid", uid);
											records.put("ptopid", ptopid);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										 
										// "DELE" selects the delete action; the same searchLevel
										// "2" is used for edits.
										final Map<String, String> params=GetParams("DELE","2",records);
			
										 new Thread(new Runnable(){
												public void run() {
													// Element 0 equal to "error" marks a failed request;
													// otherwise element 1 holds the JSON reply body.
													String[] Temp_arrResults = webservice.sendPostDataToInternet("updateUserItem", params);
													if(!Temp_arrResults[0].equals("error")){
														try {
															JSONObject jval_Result = new JSONObject(Temp_arrResults[1]);
															if(!jval_Result.isNull("success_text")){
																// The local row is removed only after the server
																// confirms, and the screen closes only if at least
																// one row was actually deleted.
																if(dbHelper.delete("item_top","uid=? and ptopid=?",new String[]{uid,ptopid})>0){
																	myfunction.showToast(getApplicationContext(), "刪除成功");
																	Config_items_top_modify.this.finish();
																}
															}else{
																//當子科目有科目在使用中的時候
																if(jval_Result.getString("error_id").equals("-124") || jval_Result.getString("error_id").equals("-111")){
																	myfunction.showToast(getApplicationContext(), "此主科目已經被帳目使用中,不能刪除");
																}else{
																	myfunction.showToast(getApplicationContext(), jval_Result.get("error_text").toString());
																}
															}
														} catch (JSONException e) {
															e.printStackTrace();
															myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
														}
														if(myDialog!=null){myDialog.dismiss();}
													}else{
														if(myDialog!=null){myDialog.dismiss();}
														myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
													}
												}
											 }).start();
									}
								}).show();
								
					}else{
						//沒有網路的提示
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
					}
				}
				
			}
			
		});
		
	}
	/**
	 * 彈出Dialog
	 * @param title
	 */
	private void ShowAlertDialog(String title){
		// The connection is checked before the dialog is built, so an offline user never sees the
		// edit form.
		if(myfunction.checkInternetConnection(getApplicationContext())){
			View myview = LayoutInflater.from(Config_items_top_modify.this).inflate(R.layout.dialog_adapter_items_add, null);
			final TextView ztypename_text=(TextView)myview.findViewById(R.id.EditText1);
			// The form is pre-filled from the current fields, which reflect any earlier successful
			// edit.
			ztypename_text.setText(ztypename);
			final TextView zorder_text=(TextView)myview.findViewById(R.id.EditText2);
			zorder_text.setText(zorder);
			final CheckBox zenable_checkbox=(CheckBox)myview.findViewById(R.id.checkBox1);
			
			if(zenable.equals("Y")){
				zenable_checkbox.setChecked(true);
			}else{
				zenable_checkbox.setChecked(false);
			}
    		
    		new AlertDialog.Builder(Config_items_top_modify.this).setTitle(title)
            .setView(myview).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
            }).setPositiveButton("變更", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					String Eztypename=ztypename_text.getText().toString();
					String Ezorder=zorder_text.getText().toString();
					String Ezenable=zenable_checkbox.isChecked()?"Y":"N";
					
					// A valid name is 1 to 10 characters: an empty name or an 11-character name is
					// rejected. A rejected entry closes the dialog, so the user must open it
					// again.
					if(Eztypename.length()>10 || Eztypename.length()==0){
						myfunction.showToast(getApplicationContext(), "文字長度需大於0小於10");
						if(arg0!=null){arg0.dismiss();};
					}else{
						// The order must pass isNumeric and then fall in 0 to 999 inclusive; for
						// example "0" and "999" are accepted, while "1000" is rejected.
						if(!myfunction.isNumeric(Ezorder)){
							myfunction.showToast(getApplicationContext(), "請輸入數字");
							if(arg0!=null){arg0.dismiss();};
						}else if(Integer.parseInt(Ezorder)>999 || Integer.parseInt(Ezorder)<0){
							myfunction.showToast(getApplicationContext(), "數字必須大於0小於1000");
							if(arg0!=null){arg0.dismiss();};
						}else{
							post_edit(Eztypename,Ezorder,Ezenable);	
						}
					}
				}
            }).show();
		}else{
			//沒有網路的提示
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
		}
	}
	
	/**
	 * Builds the form fields common to every request. The username and password come from the
	 * "user" preferences, with an empty string when none are stored, and the records object is
	 * sent as one JSON string. LinkedHashMap keeps the fields in insertion order.
	 */
	public Map<String, String> GetParams(String urAction,String searchLevel,JSONObject records){
		SharedPreferences user_Data = this.getSharedPreferences("user", 0);
		String myusername=user_Data.getString("name", "");
		String mypassword=user_Data.getString("pass", "");
		
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("username", myusername);
	    params.put("password", mypassword);
	    params.put("api_key", getResources().getString(R.string.api_key));
	    params.put("lang", "zh_TW");
	    params.put("urAction",urAction);
	    params.put("searchLevel", searchLevel);
	    params.put("records", records.toString());
	    
	    return params;
	}
	
    /**
     * The records object sends the new name, order and flag together with the fixed wid, uid and
     * ptopid that identify the item.
     */
    public void post_edit(final String Eztypename,final String Ezorder, final String Ezenable) {
		JSONObject records=new JSONObject();
		 try {
			records.put("wid", wid);
			records.put("uid", uid);
			records.put("ptopid", ptopid);
			records.put("ztypename", Eztypename);
			records.put("zorder", Ezorder);
			records.put("zenable", Ezenable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		final Map<String, String> params=GetParams("EDIT","2",records);
		// Unlike the delete flow, the request parameters are built here before the progress dialog
		// opens.
		final ProgressDialog myDialog = ProgressDialog.show(Config_items_top_modify.this, "", "修改中請稍候...", true);
		 new Thread(new Runnable(){
			public void run() {
				String[] Temp_arrResults = webservice.sendPostDataToInternet("updateUserItem", params);
				if(!Temp_arrResults[0].equals("error")){
					try {
						JSONObject jval_Result = new JSONObject(Temp_arrResults[1]);
						if(!jval_Result.isNull("success_text")){
							// The local update is keyed by both uid and ptopid; the view is
							// refreshed only when the update changes at least one row.
							if(dbHelper.update("item_top", new String[]{"ztypename","zorder","zenable"}, new String[]{Eztypename,Ezorder,Ezenable}, "uid=? and ptopid=?", new String[]{uid,ptopid})>0){
								//更新view及資訊
								ChangeView(Eztypename,Ezorder,Ezenable);
								myfunction.showToast(getApplicationContext(), "更新成功");
							}
						}else{
							myfunction.showToast(getApplicationContext(), jval_Result.get("error_text").toString());
						}
						// This dismissal runs after both the success and error_text replies; the
						// catch block and the transport-failure branch each dismiss the dialog
						// themselves.
						if(myDialog!=null){myDialog.dismiss();}
					} catch (JSONException e) {
						e.printStackTrace();
						if(myDialog!=null){myDialog.dismiss();}
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
					}
				}else{
					if(myDialog!=null){myDialog.dismiss();}
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
				}
			}
		 }).start();
    }
    
    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is why
     * ChangeView can be called from the worker thread in post_edit.
     */
    Handler handler = new Handler();
	/**
	 * Posts the refresh to the handler instead of touching the views directly, because post_edit
	 * calls this from its background thread.
	 */
	public void ChangeView(final String Eztypename,final String Ezorder,final String Ezenable){
    	handler.post(new Runnable() {
    		public void run() {
				// Updating the fields as well as the labels means the next ShowAlertDialog opens
				// with the edited values.
				ztypename=Eztypename;zorder=Ezorder;zenable=Ezenable;
				top_lv.setText(Eztypename);
				zorder_lv.setText(Ezorder);
				if(Ezenable.equals("Y")){
					zenable_cb.setChecked(true);
				}else{
					zenable_cb.setChecked(false);
				}
    		}
    	});
    }
}
