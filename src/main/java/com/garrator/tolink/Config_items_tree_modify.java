/*
 * Shows one sub-item handed over by the list screen, and edits or deletes it through the remote
 * updateUserItem service, copying each server-accepted change into the local item_tree table.
 * onCreate fills read-only views from the intent extras and keeps the values in fields. The edit
 * button opens a dialog prefilled from those fields and validates the input. post_edit then sends
 * it on a worker thread, and ChangeView refreshes the fields and views on the main thread.
 * Deletion is offered only when no local expense, income or transfer row references the item.
 * GetParams builds the shared request fields for both actions, and a successful delete finishes
 * the activity.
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
import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_items_tree_modify extends MyActivity {
  /**
   * Current values of the shown item. uid and wid together select its local row, and ChangeView
   * rewrites the editable ones after a successful edit so the next dialog is prefilled with the
   * saved values.
   */
  private String uid,wid,ztypename,zorder,zcomuse,ptopid; 
  private WebService webservice=new WebService();
  private TextView tree_tv,zorder_tv;
  private CheckBox zcomuse_cb;
  private MySQLiteOpenHelper dbHelper=new MySQLiteOpenHelper(Config_items_tree_modify.this, "GarraTor_db", null);
  /**
   * Bound to the UI thread at construction; ChangeView posts to it from the network thread.
   */
  Handler handler = new Handler();
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.config_items_tree_modify);
    
    tree_tv=(TextView)findViewById(R.id.items_modifytree_tree_tv);
    TextView top_tv=(TextView)findViewById(R.id.items_modifytree_top_tv);
    TextView type_tv=(TextView)findViewById(R.id.items_modifytree_type_tv);
    zorder_tv=(TextView)findViewById(R.id.items_modifytree_zorder_tv);
    zcomuse_cb=(CheckBox)findViewById(R.id.items_modifytree_zcomuse_cb);
    
    Button del_bt=(Button)findViewById(R.id.items_modifytree_del_bt);
    Button edit_bt =(Button)findViewById(R.id.items_modifytree_edit_bt);
    
    include_TopCtrl("次科目");//include 最上面的操作按鈕   
    
    Bundle bundle=this.getIntent().getExtras();
    ztypename=bundle.getString("ztypename");
    wid=bundle.getString("wid");
    uid=bundle.getString("uid");
    ptopid=bundle.getString("ptopid");
    
    // The type code picks the label: "1", "2" and "23" give the expense, income and transfer
    // labels; any other value leaves the view as laid out.
    if(bundle.getString("type").equals("1"))
    {
        type_tv.setText("消費");
        
    }
    else if(bundle.getString("type").equals("2"))
    {
    	type_tv.setText("收入");
    }
    else if(bundle.getString("type").equals("23"))
    {
    	type_tv.setText("轉帳");
    }
    top_tv.setText(bundle.getString("top_name"));
    tree_tv.setText(ztypename);
    
    zorder=bundle.getString("zorder");
    
    zorder_tv.setText(bundle.getString("zorder"));
    zcomuse=bundle.getString("zcomuse");
    
    // Only an exact "Y" checks the box; "N" or any other value leaves it unchecked.
    if(zcomuse.equals("Y"))
    {
    	zcomuse_cb.setChecked(true);
    }
    else
    {
    	zcomuse_cb.setChecked(false);
    }
    
    
    // The checkbox is display-only; the flag changes only through the edit dialog.
    zcomuse_cb.setEnabled(false);

    edit_bt.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			ShowAlertDialog("修改次科目");
		}
	});
  
    
    del_bt.setOnClickListener(new Button.OnClickListener()
    {
		public void onClick(View v) {
			// Looks for rows in the three entry tables whose pitemid equals this item's uid.
			Cursor cursor =dbHelper.select("expense", new String[]{"uid"}, "pitemid=?", new String[]{uid}, null, null, null);
			Cursor cursor1=dbHelper.select("income", new String[]{"uid"}, "pitemid=?", new String[]{uid}, null, null, null);
			Cursor cursor2=dbHelper.select("transfer", new String[]{"uid"}, "pitemid=?", new String[]{uid}, null, null, null);
			// The counts are read before the cursors are closed, since a closed cursor cannot be
			// queried.
			boolean unused=cursor.getCount()<=0 && cursor1.getCount()<=0 && cursor2.getCount()<=0;
			cursor.close();
			cursor1.close();
			cursor2.close();
			// A referenced item is refused locally with a toast, without contacting the server.
			if(unused)
			{		
				// Deletion needs the server, so offline users get the no_net toast instead of the
				// confirm dialog.
				if(myfunction.checkInternetConnection(getApplicationContext()))
				{
					new AlertDialog.Builder(Config_items_tree_modify.this)
	  				.setTitle("是否要刪除此次科目")
	  				.setNegativeButton(R.string.cancel,
	              	new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {

	                  }
	              })
	              .setPositiveButton(R.string.sure,
	              	new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                	  	// The delete record carries only the identifiers wid, uid and ptopid.
	                	  	JSONObject json=new JSONObject();
	         				try {
	         					json.put("wid",wid);
	         					json.put("uid",uid);
	         					json.put("ptopid",ptopid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
	         				
	         				final Map<String, String> params=GetParams("DELE", "3", json);
	         				// Indeterminate progress dialog shown before the thread starts; each
	         				// branch of the reply handling dismisses it.
	         				final ProgressDialog myDialog = ProgressDialog.show(Config_items_tree_modify.this,"", "更新中請稍候...", true);
	         				Thread t = new Thread(new Runnable() {
	                 			  public void run() {
	                 				String result[]=webservice.sendPostDataToInternet("updateUserItem", params);
	                 				if (result[0].equals("error") == false) {
	                 					try {
	                 				        JSONObject jsonobject = new JSONObject(result[1]);
	                 				        if(jsonobject.isNull("success_text") == false)
	                 				        {
	                 				        	// The local row is removed only where both uid and
	                 				        	// wid match. The toast and finish() happen only if
	                 				        	// at least one row was deleted, so a zero count just
	                 				        	// closes the progress dialog.
	                 				        	if(dbHelper.delete("item_tree", "uid=? and wid=?", new String[]{uid,wid})>0)
	                 				        	{
	                 				        		myfunction.showToast(getApplicationContext(), "刪除成功");
	                 				        		finish();
	                 				        	}
	                 				        }
	                 				        else{
	                 				        	// Either of these two server error ids gets the same
	                 				        	// in-use message as the local check; any other error
	                 				        	// shows the server's error_text.
	                 				        	if(jsonobject.getString("error_id").equals("-124") || jsonobject.getString("error_id").equals("-111"))
	                 				        	{
	                 				        		myfunction.showToast(getApplicationContext(), "此次科目已經被帳目使用中,不能刪除");
	                 				        	}
	                 				        	else
	                 				        	{
	                 				        		myfunction.showToast(getApplicationContext(), jsonobject.get("error_text").toString());	
	                 				        	}
	                 							}
	                 			        } catch (JSONException e) {
	                 			        	myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
	                 			            e.printStackTrace();
	                 			        }
	                 				// Reached after both the parsed reply and the JSON failure
	                 				// path, so the progress dialog closes either way.
	                 				if (myDialog != null) {
	      							   myDialog.dismiss();
	      				   		}
	                 				}
	                 				else{
	                 					if (myDialog != null) {
		     							   myDialog.dismiss();
		     				   		}
	                 					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
	                 				}
	                 				
	                 			  }
	                 			});
	                 			t.start();
	                	  }
	              })
	              .show();
				}
				else {
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
				}
			}
			else
			{
				myfunction.showToast(getApplicationContext(), "此次科目已經被帳目使用中,不能刪除!");
			}
		}
	});
  }
  
  /**
   * Opens the edit dialog prefilled from the current fields and passes validated input to
   * post_edit; offline, it shows no_net instead.
   */
  private void ShowAlertDialog(String title) {
	  if(myfunction.checkInternetConnection(getApplicationContext()))
		{
	      LayoutInflater inflater = LayoutInflater.from(Config_items_tree_modify.this);
	      final View layout = inflater.inflate(R.layout.dialog_adapter_items_add, null);
	      // Prefilled from the fields, which ChangeView keeps current, so reopening after an edit
	      // shows the saved values.
	      final TextView ztypename_et =((TextView)layout.findViewById(R.id.EditText1));
	      ztypename_et.setText(ztypename);
	      final TextView zorder_et=((TextView)layout.findViewById(R.id.EditText2));
	      zorder_et.setText(zorder);
	
	      final CheckBox zcomuse_ck =((CheckBox)layout.findViewById(R.id.checkBox1));
	      
	      if(zcomuse.equals("Y"))
	      {
	    	  zcomuse_ck.setChecked(true);
	      }
	      else
	      {
	    	  zcomuse_ck.setChecked(false);
	      }
	
	      new AlertDialog.Builder(Config_items_tree_modify.this)
	              .setTitle(title)
	              .setView(layout)
	              .setNegativeButton(R.string.cancel,
	              	new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	
	                  }
	              })
	              .setPositiveButton("變更",
	              	new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                  String ztypename=ztypename_et.getText().toString();
	                  String zorder=zorder_et.getText().toString();
	                  
	                  String zcomuse=(zcomuse_ck.isChecked()==false)?"N":"Y";
	                  // The name must have 1 to 10 characters; for example, 11 characters are
	                  // rejected. Each failure closes the dialog after the toast, and nothing is
	                  // sent.
	                  if(ztypename.length()>10 || ztypename.length()==0)
	                  {
	                	  myfunction.showToast(getApplicationContext(), "文字長度需大於0小於10");
	                	  if (dialog != null) {
	 					     dialog.dismiss();
	 					  }
	                  }
	                  else if(myfunction.isNumeric(zorder)==false)
	                  {
	                	  myfunction.showToast(getApplicationContext(), "請輸入數字");
	                	  if (dialog != null) {
		 					     dialog.dismiss();
		 				  }
	                  }
	                  else if(Integer.parseInt(zorder)>999||Integer.parseInt(zorder)<0)
	                  {
	                	  myfunction.showToast(getApplicationContext(), "數字必須大於0小於1000");
	                	  if (dialog != null) {
		 					     dialog.dismiss();
		 				  }
	                  }
	                  else
	                  {
	                	  post_edit(ztypename, zorder, zcomuse);  
	                  }
	                  }
	              })
	              .show();
		} else {
			myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
		}
  }
  /**
   * Assembles the POST fields every updateUserItem call here uses: stored credentials read fresh
   * on each call, the api_key resource, language, action, search level, and the record serialized
   * as JSON text.
   */
  public Map<String, String> GetParams(String urAction,String levels,JSONObject json)
  {
	  SharedPreferences Setting = getSharedPreferences("user", 0);
		String username = Setting.getString("name", "");
		String password = Setting.getString("pass", "");
		
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		params.put("api_key", getResources().getString(R.string.api_key));
		params.put("lang", "zh_TW");
		params.put("urAction", urAction);
		params.put("searchLevel", levels);
		params.put("records", json.toString());
		return params;    
  }
  
  /**
   * Sends the edited name, order and flag with the fixed identifiers, and updates the local row
   * and views only after the server accepts.
   */
  public void post_edit(final String Eztypename,final String Ezorder,final String Ezcomuse)
  {
      	JSONObject json=new JSONObject();
			try {
				json.put("wid",wid);
				json.put("uid", uid);
				json.put("ptopid", ptopid);
				json.put("ztypename", Eztypename);
				json.put("zorder", Ezorder);
				json.put("zcomuse", Ezcomuse);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Action EDIT at searchLevel "3", the same level used by the delete and add requests.
			final Map<String, String> params=GetParams("EDIT", "3", json);
			final ProgressDialog myDialog = ProgressDialog.show(Config_items_tree_modify.this,"", "更新中請稍候...", true);
			Thread t = new Thread(new Runnable() {
    			  public void run() {
    				String result[]=webservice.sendPostDataToInternet("updateUserItem", params);
    				if (result[0].equals("error") == false) {
    					try {
    				        JSONObject jsonobject = new JSONObject(result[1]);
    				        if(jsonobject.isNull("success_text") == false)
    				        {
    				        	// Only the three editable columns are updated, selected by both
    				        	// uid and wid. The view refresh and toast happen only if a row
    				        	// actually changed.
    				        	if(dbHelper.update("item_tree", new String[]{"ztypename","zorder","zcomuse"}, new String[]{Eztypename,Ezorder,Ezcomuse}, "uid=? and wid=?", new String[]{uid,wid})>0)
    				        	{
    				        		ChangeView(Eztypename,Ezorder,Ezcomuse);
    				        		myfunction.showToast(getApplicationContext(), "更新成功");
    				        	}
    				        }
    				        else{
								myfunction.showToast(getApplicationContext(), jsonobject.get("error_text").toString());	
								}
    			        } catch (JSONException e) {
    			        	myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
    			            e.printStackTrace();
    			        }
    				// Closes the progress dialog after both the parsed reply and the JSON failure
    				// path.
    				if (myDialog != null) {
					   myDialog.dismiss();
				   }
    				}
    				else{
    					if (myDialog != null) {
						   myDialog.dismiss();
					   }
    					// A failed request closes the dialog first, then shows error_400; nothing
    					// changes locally.
    					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
    				}
    				
    			  }
    			});
    			t.start();
  }
  /**
   * Runs on the UI thread through the handler, because it is called from the network thread and
   * touches views.
   */
  public void ChangeView(final String Eztypename,final String Ezorder,final String Ezcomuse)
  {
	  handler.post(new Runnable() {
          public void run() {
        	  // Fields are updated along with the views so later dialogs and requests use the new
        	  // values.
        	  ztypename=Eztypename;zorder=Ezorder;zcomuse=Ezcomuse;
        	  tree_tv.setText(Eztypename);
        	  zorder_tv.setText(Ezorder);
        	  if(Ezcomuse.equals("Y"))
        	  {
        		  zcomuse_cb.setChecked(true);
        	  }
        	  else
        	  {
        		  zcomuse_cb.setChecked(false);
        	  }
          }
      });
  }
}
