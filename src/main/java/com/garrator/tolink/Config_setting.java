/*
 * Settings screen that loads saved choices into toggles and labels, and writes changes back
 * through save(). onCreate reads three preference files and the currency table and sets each
 * control's first state. Only after that does it attach the listeners, so those first setChecked
 * calls store nothing. save() sends each key to its own preference file, and a currency change
 * also goes to the server through upToServer on a background thread. The map of TextViews uses the
 * same keys as the stored settings, which lets SelectDialog update the right label after a pick.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_setting extends MyActivity {
	private WebService webservice = new WebService();
	private ToggleButton auto_upload_cb;
	private ToggleButton record_timer_cb;
	private ToggleButton auto_download_cb;
	private ToggleButton pass_cb;
	/**
	 * Labels keyed by setting name ("currency", "date_order", "date_startday"). SelectDialog looks
	 * up its tag here, so each tag passed to it needs an entry.
	 */
	private Map<String, TextView> map = new HashMap<String, TextView>();
    private Map<String, String> map_save = new HashMap<String, String>();
    private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this, "GarraTor_db", null);
    /**
     * Parallel arrays filled from the currency table in cursor order: index i of currency_text is
     * the display name (cht) for the id at index i of currency_code (cuid). They stay null when
     * the table has no rows.
     */
    private String[] currency_text;
	private String[] currency_code;
	public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.config_setting_2014);
       String title = "功能設定";
       
       include_TopCtrl(title);
       
       auto_upload_cb=(ToggleButton)findViewById(R.id.setting_upload_cb);
       record_timer_cb=(ToggleButton)findViewById(R.id.setting_timer_cb);
       auto_download_cb=(ToggleButton)findViewById(R.id.setting_download_cb);
       pass_cb=(ToggleButton)findViewById(R.id.setting_pass_cb);
       TextView vip_tx = (TextView)findViewById(R.id.setting_vip_tx);
       map.put("currency", (TextView)findViewById(R.id.insmoney_type_txt));
       
       // The user file holds name, pass, grade and the currency id; the setting file holds the
       // toggle flags and the lock password.
       SharedPreferences user_setting = getSharedPreferences("user", MODE_PRIVATE);
       SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
       // Flags are stored as strings: the three sync toggles as "1"/"0" and pass as
       // "true"/"false", with "" meaning never set.
       String pass=setting.getString("pass", "");
       String auto_upload=setting.getString("auto_upload","");
       String record_timer=setting.getString("record_timer","");
       String auto_download=setting.getString("auto_download","");
       Cursor cursor = 
       		dbHelper.select("currency", 
       				new String[]{"cuid","cht"}, 
       				"", new String[]{},null, null, null);
       if(cursor.getCount() != 0){
      	 currency_text = new String[cursor.getCount()];
      	 currency_code = new String[cursor.getCount()];
      	 // The stored currency id defaults to "1". The label is set only when a row's cuid equals
      	 // it, so with no match the label keeps the text it already had.
      	 int now_currency = Integer.parseInt(user_setting.getString("currency", "1"));
      	 int i = 0;
      	 while(cursor.moveToNext()){
      		 currency_text[i] = cursor.getString(1);
      		 currency_code[i] = cursor.getString(0);
      		 if(now_currency == cursor.getInt(0)){
      			 map.get("currency").setText(cursor.getString(1));
      		 }
      		 i++;
      	 }
       }
       cursor.close();
       
       SharedPreferences sh = getSharedPreferences("book_config", MODE_PRIVATE);
       String set_date_order = sh.getString("date_order","");
       // The default here is "1", so the empty-string branch below runs only when an empty string
       // was actually stored.
       String set_date_startday = sh.getString("date_startday", "1");
       map.put("date_order", (TextView)findViewById(R.id.setting_date_order_txt));
       map.put("date_startday", (TextView)findViewById(R.id.setting_date_month_txt));
       
       // Only "1" shows far-to-near. Anything else shows near-to-far, including an unset value,
       // which matches the "2" saved just below for the unset case.
       map.get("date_order").setText((set_date_order.equals("1"))?"由遠到近":"由近到遠");
       if(set_date_order.equals("")){
    	   save("date_order", "2");
       }
       
       if(set_date_startday.equals("")){
    	   Date date=new Date(); 

           Calendar calendar=Calendar.getInstance(); 
           calendar.setTime(date); 

           // An unset start day becomes the last day of the current month. In a 30-day month
           // getActualMaximum gives 30, formatted as "30"; in a non-leap February it gives "28".
           calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE)); 
           map.get("date_startday").setText(new SimpleDateFormat("dd").format(calendar.getTime()));
           
           save("date_startday", new SimpleDateFormat("dd").format(calendar.getTime()));
       }else{
    	   map.get("date_startday").setText(set_date_startday);
       }
       
       
       if((auto_upload.equals(""))||(auto_upload.equals("0"))){
    	   auto_upload_cb.setChecked(false);
       }else{
    	   auto_upload_cb.setChecked(true);
       }
       
       if((record_timer.equals(""))||(record_timer.equals("0"))){
    	   record_timer_cb.setChecked(false);
       }else{
    	   record_timer_cb.setChecked(true);
       }
       
       if((auto_download.equals(""))||(auto_download.equals("0"))){
    	   auto_download_cb.setChecked(false);
       }else{
    	   auto_download_cb.setChecked(true);
       }
       
       
       if((pass.equals(""))||(pass.equals("false"))){
    	   pass_cb.setChecked(false);
       }else{
    	   pass_cb.setChecked(true);
       }
       
       // For the guest account both sync toggles are forced off. No listener is attached yet, so
       // this changes only the display and not the stored flags.
       String user_name = getSharedPreferences("user", MODE_PRIVATE).getString("name", "");
       if(user_name.equals("guest@app.example")){
    	   auto_upload_cb.setChecked(false);
    	   auto_download_cb.setChecked(false);
       }
       
       String grade = getSharedPreferences("user", MODE_PRIVATE).getString("grade", "");
       
       auto_upload_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// For the demo account nothing is saved. setChecked(false) re-fires this listener with
			// isChecked false, which does nothing more.
			if(getSharedPreferences("user", MODE_PRIVATE).getString("name", "").equals("guest@app.example")){
				if(isChecked){
					auto_upload_cb.setChecked(false);
					Experience();
				}
			}else{
				// Stored as "1" or "0", the format onCreate reads back.
				save("auto_upload",(isChecked)?"1":"0");
			}
			
		}
       });
       record_timer_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			save("record_timer",(isChecked)?"1":"0");
		}
      });
       auto_download_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(getSharedPreferences("user", MODE_PRIVATE).getString("name", "").equals("guest@app.example")){
				if(isChecked){
					auto_download_cb.setChecked(false);
					Experience();
				}
			}else{
				save("auto_download",(isChecked)?"1":"0");
			}
		}
     });
       
       int[] itemlist = {
				  R.id.config_insmoney_type,
				  R.id.config_book_date_order,
				  R.id.config_book_date_month
			  };
       // The null check skips any of the three rows the layout lacks. One listener serves all rows
       // and branches on the clicked view's id.
       for(int i = 0; i < 3; i++){
    	   LinearLayout item = (LinearLayout)findViewById(itemlist[i]);
		   if(item != null){
			   item.setOnClickListener(new View.OnClickListener() {
				 	
				public void onClick(View v) {
					String[] List_code,List_text;
					int num;
					String tag;
					String title;
					switch(v.getId()){
	                    case R.id.config_insmoney_type:
							SelectDialog(currency_text,currency_code,"設定顯示幣別",	"currency");
							break;
	                    case R.id.config_book_date_month:
	                    	// Start day choices run from 1 to 28, with code and text equal;
	                    	// picking the fifth item stores "5".
	                    	num = 28;
	                    	List_code = new String[num];
	                    	List_text = new String[num];
	                    	for(int i = 0;i < num;i++){
	                    		List_code[i] = String.valueOf(i+1);
	                    		List_text[i] = String.valueOf(i+1);
	                    	}
	                    	tag = "date_startday";
	    	   				title = "月起始日";
	    	   				SelectDialog(List_text,List_code,title,tag);
	                    	break;
	                    case R.id.config_book_date_order:
	                    	String[] order_text = {"由遠到近","由近到遠"};
	                    	// Codes line up with texts by index: "1" is far-to-near and "2" is
	                    	// near-to-far, the same mapping onCreate uses to show the label.
	                    	String[] order_code = {"1","2"};
	                    	List_code = order_code;
	                    	List_text = order_text;
	                    	tag = "date_order";
	    	   				title = "日期排序";
	    	   				SelectDialog(List_text,List_code,title,tag);
	                    	break;
					}
				}
			});
		}
       }
       
       pass_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
 			// Turning the toggle on opens a dialog. The flag itself is written only through
 			// save("password"), which stores the toggle's current state rather than its argument.
 			if(isChecked){
 			
 				final View dialogView =  LayoutInflater.from(Config_setting.this).inflate(R.layout.dialog_adapter, null);
				
 				new AlertDialog.Builder(Config_setting.this)
 				.setTitle("請設定您的密碼")
 				.setView(dialogView)
 	 			.setPositiveButton("確定", new DialogInterface.OnClickListener() 
 	 			{ 
 	 				public void onClick(DialogInterface dialog, int whichButton) {
 	 				String password = ((EditText)dialogView.findViewById(R.id.edittext)).getText().toString();
 	 				
 	 				// Passwords shorter than 4 characters are rejected. Unchecking the toggle
 	 				// fires this listener again with false, which saves pass as "false".
 	 				if(password.length() >= 4){
 	 					SharedPreferences.Editor settingEditor = getSharedPreferences("setting", MODE_PRIVATE).edit();
 	                    settingEditor.putString("password", password);
 	                    settingEditor.commit();
 	                    myfunction.showToast(Config_setting.this.getApplicationContext(), "密碼設定成功");
 	                    // Runs after the password is committed; with the toggle still checked,
 	                    // save writes pass as "true".
 	                    save("password","");
 	 				}else{
 	 				myfunction.showToast(Config_setting.this.getApplicationContext(), "密碼長度需大於4字元");
 	 				pass_cb.setChecked(false); 
 	 				}
 	 				
 	 			}
 	 			})
	 			.show();
 	 			
 			}else{
 				save("password","");
 			}
 		}
        });
  
    }
	
	/**
	 * Shows List_text as a list dialog. A pick at index which saves List_code[which] under tag and
	 * sets map.get(tag) to List_text[which], so both arrays must share length and order. The
	 * neutral button's listener returns without action, so that button only closes the dialog.
	 */
	private void SelectDialog(final String[] List_text,final String[] List_code,
		String title,final String tag){
		AlertDialog.Builder builder = new AlertDialog.Builder(Config_setting.this);
		builder.setTitle(title);
		DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener
		() {
			public void onClick(DialogInterface dialog,int which) {
				Config_setting.this.save(tag, String.valueOf(List_code[which]));
				map.get(tag).setText(List_text[which]);
			}
		};
		DialogInterface.OnClickListener ListClick2 = new DialogInterface.OnClickListener
		() {
			public void onClick(DialogInterface dialog,int which) {
				return;
			} };
		builder.setItems(List_text, ListClick);
		builder.setNeutralButton("取消", ListClick2);
		builder.show();
	}
	
	/**
	 * Chooses the preference file from the key: password and the three sync flags go to "setting",
	 * currency goes to "user", and anything else goes to "book_config". A key outside the listed
	 * ones opens an editor and commits nothing. For "password" the value argument is ignored: the
	 * key written is "pass", taken from pass_cb's checked state. commit() writes synchronously.
	 */
	public void save (String key,String value){
	  	  SharedPreferences.Editor editor = 
	  			  getSharedPreferences((key.equals("password")||
	      				  key.equals("auto_upload")||
	      				  key.equals("record_timer")||
	      				  key.equals("auto_download"))? "setting":(key.equals("currency"))?"user":"book_config", 
	      		  MODE_PRIVATE).edit();
	  	  
		  
	  	
	  	  if(key.equals("password")){
	  		  editor.putString("pass", String.valueOf(pass_cb.isChecked()));
	  	  }else if(key.equals("auto_upload")){
	  		editor.putString(key,value);
	  	  }else if(key.equals("record_timer")){
	  		editor.putString(key,value);
	  	  }else if(key.equals("auto_download")){
	  		editor.putString(key,value);
	  	  }else if(key.equals("date_order")){
	  		editor.putString(key,value);
	  	  }else if(key.equals("date_startday")){
	  		editor.putString(key,value);
	  	  }else if(key.equals("currency")){
	  		editor.putString(key,value);
	  		// The currency is also sent to the server. This call returns at once because the
	  		// request runs on its own thread.
	  		upToServer(value);
	  	  }
	  	editor.commit();
      }
  
	/**
	 * Posts the new currency to updateUserConfig on a background thread, as records = {"currency":
	 * currency}, with the stored user name and password.
	 */
	void upToServer(final String currency){
    	SharedPreferences sh_ur = getSharedPreferences("user", MODE_PRIVATE);
    	final String name = sh_ur.getString("name", "");
    	// This is the pass from the user file, not the lock password kept in the setting file.
    	final String password = sh_ur.getString("pass", "");
    	
    	// LinkedHashMap keeps the parameters in insertion order for the request.
    	Map<String, String> params = new LinkedHashMap<String, String>();
    	
		params.put("username",name);
		params.put("password",password);
		params.put("api_key",getResources().getString(R.string.api_key));
		params.put("lang", "zh_TW");
		
		JSONObject records_json = new JSONObject();
		try {
			records_json.put("currency",currency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("records",records_json.toString());
		Thread t = new Thread(new Runnable() {
	   		JSONObject datas;
			public void run() {
				String[] result = webservice.sendPostDataToInternet("updateUserConfig", params);
   			 
				// result[0] is "error" on failure; otherwise result[1] holds a JSON reply. A reply
				// whose success_text is missing or null is treated as a failure and its error_text
				// is shown. If error_text is also missing, get throws and the catch only prints
				// the trace.
				if(result[0].equals("error")) {
					myfunction.showToast(Config_setting.this.getApplicationContext(), getResources().getString(R.string.error_400));
   			      } else {
   	   				try {
					datas = new JSONObject(result[1]);
					
					if(datas.isNull("success_text")){
						//伺服器的回應
			            myfunction.showToast(Config_setting.this.getApplicationContext(), datas.get("error_text").toString());
					}
   	   				} catch (JSONException e) {
   	   					e.printStackTrace();
   	   				}
   			      }
           
            }
        });
        t.start();      	
	}
}
