/*
 * A compact expense-entry screen. onCreate loads the currency table into two lookup maps, reads a
 * grade value from stored login data, and calls initialize to fill the date, item, sub-item,
 * account, amount and count fields, either with defaults or with values remembered in the
 * "charge_config" preferences. Each field row opens InputDialog or SelectDialog, and both dialogs
 * report back through return_select, which puts the shown text in map and the stored code in
 * map_save. The save button checks map_save, rounds the amount to the account currency's decimals,
 * inserts an "expense" row, then posts initialize to reset the form.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Charge_simple extends MyActivity {
    
    /**
     * Both maps are keyed by currency uid: currency_data gives the display name and
     * currency_decimal gives the decimal-place count as a string. They are filled once in
     * onCreate.
     */
    private Map<String, String> currency_data,currency_decimal;
    /**
     * itemTopCursor, itemTreeCursor and accountCursor stay open between dialogs and are closed
     * before they are reassigned; cursor is scratch space for one-off queries.
     */
    private Cursor accountCursor,itemTopCursor,itemTreeCursor,cursor;
    private Myfunction myfunction = new Myfunction();
    private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this, "GarraTor_db", null);
    /**
     * Keys follow the pattern "<field>_tv", which return_select rebuilds as field_name+"_tv", so
     * new fields must keep that naming.
     */
    private Map<String,TextView> map = new HashMap<String,TextView>();
    /**
     * Maps each field name to the code that gets saved, as opposed to the text shown on screen.
     * For example, "count" holds "N" while the TextView shows the matching label.
     */
    private Map<String,String> map_save = new HashMap<String,String>();
	/**
	 * Holds the dialog most recently shown by InputDialog, so the date-change listener can retitle
	 * it.
	 */
	AlertDialog DialogBuilderDate = null;
	Handler handler = new Handler();
    /**
     * The time part is hidden whenever grade is null, "E" or "T", or datefieldtype is "date"; this
     * same test appears in initialize and InputDialog.
     */
    private String grade,datefieldtype;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_simple);
        include_TopCtrl("記帳");
        
        Button charge_config_bt = (Button)findViewById(R.id.charge_config_bt);
        Button charge_income_bt = (Button)findViewById(R.id.charge_income_bt);
        Button charge_transfer_bt = (Button)findViewById(R.id.charge_transfer_bt);
        Button charge_save_bt = (Button)findViewById(R.id.charge_save_bt);

        map.put("date_tv", (TextView) findViewById(R.id.charge_date_tv));
        map.put("itemtop_tv", (TextView) findViewById(R.id.charge_itemtop_tv));
        map.put("itemtree_tv", (TextView) findViewById(R.id.charge_itemtree_tv));
        map.put("account_tv", (TextView) findViewById(R.id.charge_account_tv));
        map.put("money_tv", (TextView) findViewById(R.id.charge_money_tv));
        map.put("count_tv", (TextView) findViewById(R.id.charge_count_tv));

        // An empty selection with no arguments returns every currency row.
        cursor = dbHelper.select("currency", new String[] {"cuid","cht","decimal"},"",new String[] {} ,null, null, null);
		currency_data = new HashMap<String, String>();
		currency_decimal = new HashMap<String, String>();
        while(cursor.moveToNext()){
        	currency_data.put(cursor.getString(0), cursor.getString(1));
        	currency_decimal.put(cursor.getString(0), cursor.getString(2));
        }
        // With an empty table the maps stay empty, so currency_data.get returns null and account
        // labels built by string concatenation show "(null)".
        if(cursor.getCount()==0){
			unidentify_currency_dialog(Charge_simple.this);
        }
        cursor.close();
        
    	// 取得登入資料
    	SharedPreferences get_user = getSharedPreferences("user", 0);
    	// grade must be set before initialize runs, because initialize uses it to choose between
    	// date-only and date-time display.
    	grade=new AES(myfunction.GetFormatUid(get_user.getString("uid","")), getApplicationContext()).DecryptAES(get_user.getString("code1",""),true);
    	
        initialize();
        
        charge_config_bt.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Charge_simple.this, Charge_config.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
        
        // Passes the current full "yyyy-MM-dd HH:mm" date, so the income screen opens on the same
        // date.
        charge_income_bt.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(Charge_simple.this, Charge_income.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("bundle_date", map_save.get("date"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        // Same hand-off as the income button, targeting the transfer screen.
        charge_transfer_bt.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(Charge_simple.this, Charge_transfer.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("bundle_date", map_save.get("date"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		charge_save_bt.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	String zmoney = map_save.get("money"),itemtop = map_save.get("itemtop"),itemtree = map_save.get("itemtree");
	        	// Checks run in this order: amount, then the two item ids, then the account. A
	        	// freshly reset form fails the first check, because initialize removes "money"
	        	// from map_save.
	        	if(zmoney==null||Float.valueOf(zmoney)==0||Float.valueOf(zmoney)<0){
	    			myfunction.showToast(getApplicationContext(), "金額不能等於零或小於零");
	        	}else if(itemtop==null||itemtree==null||itemtop.equals("")||itemtree.equals("")){
		    		myfunction.showToast(getApplicationContext(), "科目或次科目不可為空白");
	        	}else{
	        		if(map_save.get("account")==null){
		    			myfunction.showToast(getApplicationContext(), "帳戶不可為空白");
		    		}else{
			    		// Looks up the chosen account only to find its currency, which sets the
			    		// decimal places used for rounding.
			    		cursor = dbHelper.select("account_data", new String[] {"uid","zaccname","pgcurrency"}, "uid=?", new String[] {map_save.get("account")}, null, null, "CAST(zorder AS INTEGER)");
		            	if(cursor.moveToNext()){
		            		try{
		            			// Example: an amount of "12.345" in a currency whose decimal is
		            			// "2" becomes "12.35" with half-up rounding. If the decimal entry
		            			// is missing or not numeric, parseInt throws and the amount is
		            			// kept as entered.
		            			zmoney = new BigDecimal(zmoney).setScale(Integer.parseInt(currency_decimal.get(cursor.getString(2))),BigDecimal.ROUND_HALF_UP).toString();
		            		}catch (Exception E){
		            		}
		            	}
		            	cursor.close();
		            	// The creation stamp is kept at minute precision, in the same pattern used
		            	// for the entry date.
		            	SimpleDateFormat mcreatedate_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		            	String mcreatedate = mcreatedate_sdf.format(new java.util.Date());		            	
		            	
		        		// Column names and values line up by position; zifins is always written as
		        		// "N".
		        		dbHelper.insert("expense",
			        			new String[] { "ptopid", "pitemid", "paccid", "zdate","zmoney","property","mcreatedate","zifins" },
			        			new String[] { map_save.get("itemtop"), map_save.get("itemtree"), map_save.get("account"), map_save.get("date"), zmoney, map_save.get("count") ,mcreatedate ,"N"});
		        		myfunction.showToast(getApplicationContext(), "新增成功");
		        		
		        		SharedPreferences charge_config_data = getSharedPreferences("charge_config", 0);
		                SharedPreferences.Editor editor = charge_config_data.edit();
		                // Each value is remembered only when its config flag equals "1";
		                // initialize reads these keys the next time it runs.
		                if(charge_config_data.getString("date", "").equals("1"))
		                	editor.putString("date_save", map_save.get("date"));
		                if(charge_config_data.getString("item", "").equals("1")){
		                	editor.putString("itemtop_save_expense", map_save.get("itemtop"));
		                	editor.putString("itemtree_save_expense", map_save.get("itemtree"));
		                }
		                if(charge_config_data.getString("account", "").equals("1"))
		                	editor.putString("account_save", map_save.get("account"));
		                // commit writes synchronously, so the initialize posted next already sees
		                // the new values.
		                editor.commit();
		                // Resets the form for the next entry once this click handler returns.
		                newhander();
		    		}
	        	}
	    	}
        });

        // Rows are listed in a fixed order, and the loop bound of 6 matches the array length; the
        // null check skips rows missing from the layout.
        LinearLayout[] layout =new LinearLayout[]{
	    		(LinearLayout)findViewById(R.id.charge_date_lo),
        		(LinearLayout)findViewById(R.id.charge_itemtop_lo),
        		(LinearLayout)findViewById(R.id.charge_itemtree_lo),
        		(LinearLayout)findViewById(R.id.charge_account_lo),
        		(LinearLayout)findViewById(R.id.charge_money_lo),
        		(LinearLayout)findViewById(R.id.charge_count_lo)
        		};
        for(int int_i=0;int_i<6;int_i++){
        	if(layout[int_i]!=null){
        		layout[int_i].setOnClickListener(new LinearLayout.OnClickListener() {
		    		public void onClick(View v) {
		    			String[] List_text,List_code;
		    			switch(v.getId()) {
		    				case R.id.charge_date_lo:
		    					InputDialog("日期","date");
		    					break;
		    				case R.id.charge_money_lo:
		    					InputDialog("金額","money");
		    					break;
		    				case R.id.charge_itemtop_lo:
		    					// moveToFirst rewinds the cursor, which initialize has already
		    					// advanced, so the list always starts at the first main item.
		    					if(itemTopCursor.moveToFirst()){
			    					List_text = new String[itemTopCursor.getCount()];
			    					List_code = new String[itemTopCursor.getCount()];
			    					// This local index shadows the outer loop variable and fills
			    					// the parallel code and text arrays in the same order.
			    					int int_i = 0;
		    			        	do{
		    			        		List_code[int_i] = itemTopCursor.getString(0);
		    			        		List_text[int_i] = itemTopCursor.getString(1);
		    			        		int_i++;
		    			        	}while(itemTopCursor.moveToNext());
		    			        	SelectDialog(List_text,List_code,"主科目","itemtop");
		    					}
		    					break;
		    				case R.id.charge_itemtree_lo:
		    					// itemTreeCursor holds the sub-items of the currently chosen main
		    					// item and is replaced by return_select; if it is empty, a toast
		    					// names the current main item.
		    					if(itemTreeCursor.moveToFirst()){
			    					List_text = new String[itemTreeCursor.getCount()];
			    					List_code = new String[itemTreeCursor.getCount()];
			    					int int_i = 0;
		    			        	do{
		    			        		List_code[int_i] = itemTreeCursor.getString(0);
		    			        		List_text[int_i] = itemTreeCursor.getString(1);
		    			        		int_i++;
		    			        	}while(itemTreeCursor.moveToNext());
		    			        	SelectDialog(List_text,List_code,"次科目","itemtree");
		    					}else{
		    		    			myfunction.showToast(getApplicationContext(), "[科目-"+map.get("itemtop_tv").getText()+"]未設定[次科目]");
		    					}		    					
		    					break;
		    				case R.id.charge_account_lo:
		    					if(accountCursor.moveToFirst()){
			    					List_text = new String[accountCursor.getCount()];
			    					List_code = new String[accountCursor.getCount()];
			    					int int_i = 0;
		    			        	do{
		    			        		List_code[int_i] = accountCursor.getString(0);
		    			        		// Builds the label as the account name followed by the
		    			        		// currency name in parentheses, the same format initialize
		    			        		// uses.
		    			        		List_text[int_i] = accountCursor.getString(1)+"("+currency_data.get(accountCursor.getString(2))+")";
		    			        		int_i++;
		    			        	}while(accountCursor.moveToNext());
		    			        	SelectDialog(List_text,List_code,"選擇帳戶","account");
		    					}else{
		    		    			myfunction.showToast(getApplicationContext(), "請到 [帳戶] >  新增帳戶");
		    					}
		    					break;
		    				case R.id.charge_count_lo:
		    					// A fixed set of options with stored codes N, W and I; initialize
		    					// selects "N" by default.
		    					List_text = new String[]{"需要","想要","忽略"};
		    					List_code = new String[]{"N","W","I"};
		    					SelectDialog(List_text,List_code,"統計屬性","count");
		    					break;
		    			}
		    		}
        		});
        	}
        }
    }

    

    /**
     * Builds a dialog by field: date gets date and time pickers preset from map_save "date", money
     * gets the keyboard layout, and any other field gets the free layout, for which the positive
     * button does nothing.
     */
    private void InputDialog(String title, final String field_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = LayoutInflater.from(this);
    	final View dialog_item;
      	builder.setTitle(title);
      	if(field_name.equals("date")){
      		dialog_item = inflater.inflate(R.layout.dialog_adapter_datepicker, null);
      		DatePicker myDatePicker = (DatePicker)dialog_item.findViewById(R.id.datePicker1);
      		TimePicker myTimePicker = (TimePicker)dialog_item.findViewById(R.id.timePicker1);

    		Date d = new Date();  
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				// map_save "date" is always written in "yyyy-MM-dd HH:mm" by initialize or
				// return_select, so it parses with the same pattern. On ParseException the pickers
				// keep their defaults and the dialog keeps the passed title.
				d = sdf.parse(map_save.get("date"));
				// Date getters count years from 1900 and months from 0, which matches DatePicker's
				// 0-based month argument.
				myDatePicker.updateDate(d.getYear()+1900,d.getMonth(),d.getDate());

				myTimePicker.setCurrentHour(d.getHours());
				myTimePicker.setCurrentMinute(d.getMinutes());
				// Hides the time picker under the same rule that decides whether the field shows
				// the time.
				if(grade==null||grade.equals("E")||grade.equals("T")||datefieldtype.equals("date"))
					myTimePicker.setVisibility(View.GONE);
				
				Calendar c = Calendar.getInstance();  
				c.set(d.getYear()+1900,d.getMonth(),d.getDate());
				// 標題顯示日期與星期
				builder.setTitle(new SimpleDateFormat("yyyy-MM-dd E").format(c.getTime()));
				myDatePicker.init(d.getYear()+1900, d.getMonth(), d.getDate(),
					new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
						Calendar c = Calendar.getInstance();  
						c.set(year,monthOfYear,dayOfMonth);
						// DialogBuilderDate is assigned when the dialog is shown below, which
						// happens before the user can change the date, so this listener always
						// sees the current dialog.
						DialogBuilderDate.setTitle(new SimpleDateFormat("yyyy-MM-dd E").format(c.getTime()));
					}
				});
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}else if(field_name.equals("money")){
    		dialog_item = inflater.inflate(R.layout.dialog_adapter_keyboard, null);
    		include_keyboard(dialog_item);
    		
    	}else{
    		dialog_item = inflater.inflate(R.layout.dialog_adapter_free, null);
    	}
    	
      	builder.setView(dialog_item);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	}
        });
        DialogBuilderDate = builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int which) {
        	
        	if(field_name.equals("date")){
        		DatePicker myDatePicker = (DatePicker)dialog_item.findViewById(R.id.datePicker1);
        		TimePicker myTimePicker = (TimePicker)dialog_item.findViewById(R.id.timePicker1);
        		
        		// Adds 1 to convert DatePicker's 0-based month back to a calendar month.
        		String date_only = myDatePicker.getYear()+"-"+myfunction.pad(myDatePicker.getMonth()+1)+"-"+myfunction.pad(myDatePicker.getDayOfMonth());
        		String date = date_only+" "+myfunction.pad(myTimePicker.getCurrentHour())+":"+myfunction.pad(myTimePicker.getCurrentMinute());
        		
        		// The shown text may drop the time, but the full date-time is always passed as the
        		// code, so map_save keeps the time for saving and later parsing.
        		return_select(field_name,(grade==null||grade.equals("E")||grade.equals("T")||datefieldtype.equals("date"))?date_only:date, date);
        	}else if(field_name.equals("money")){
        		// With a null code, return_select stores the formatted amount as both the text and
        		// the code.
        		return_select(field_name,myfunction.number_format(get_money_results(dialog_item)), null);
        	}
        	}
        }).show();
		
	}
    
    // 單選點名
    private void SelectDialog(final String[] List_text,final String[] List_code,String title, final String field_name){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	builder.setTitle(title);
      	DialogInterface.OnClickListener ListListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return_select(field_name,List_text[which],List_code[which]);
		  	}
      	};
        // The empty listener only lets the neutral button dismiss the dialog.
        DialogInterface.OnClickListener butListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
      	builder.setItems(List_text, ListListener);
    	builder.setNeutralButton("取消", butListener);
    	builder.show();
    }
    
    /**
     * Sets up the whole form; runs once from onCreate and again, via newhander, after each save.
     */
    private void initialize() {
    	SharedPreferences charge_config_data = getSharedPreferences("charge_config", 0);
    	Date d;
    	Bundle bundle = this.getIntent().getExtras();

    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The date is chosen in this order: the remembered date when the "date" flag is "1" and a
        // saved value exists, otherwise the "bundle_date" extra, otherwise the current time.
        if(charge_config_data.getString("date", "").equals("1")&&!charge_config_data.getString("date_save", "").equals("")){
        	try {
				d = sdf.parse(charge_config_data.getString("date_save", ""));
			} catch (ParseException e) {
				d = new Date();
				e.printStackTrace();
			}
        }else{
        	try{
        		// A missing extras bundle or key lands in the catch-all, which falls back to now.
        		d = sdf.parse(bundle.getString("bundle_date"));
        	}catch(Exception e){
        		d = new Date();
        	}
        }
        
        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(d),date_only = sdf_date.format(d);
		// Read here as well because InitializationField has not run yet on the first pass, and the
		// date-text rule below needs this value.
		datefieldtype = getSharedPreferences("charge_config_field", 0).getString("datetype", "");
		map.get("date_tv").setText((grade==null||grade.equals("E")||grade.equals("T")||datefieldtype.equals("date"))?date_only:date);
		map_save.put("date", date);
    	
        if(itemTopCursor!=null) itemTopCursor.close();
        // Lists enabled main items whose ptopid is "1", sorted by zorder as a number.
        itemTopCursor = dbHelper.select("item_top", new String[] {"uid","ztypename"}, "zenable=? and ptopid=?", new String[] {"Y","1"}, null, null, "CAST(zorder AS INTEGER)");
        // Saved items are restored only when both ids are non-empty and both rows still exist;
        // otherwise the first main item and its first sub-item are the default.
        boolean restored = false;
        if(charge_config_data.getString("item", "").equals("1")&&!charge_config_data.getString("itemtop_save_expense", "").equals("")&&!charge_config_data.getString("itemtree_save_expense", "").equals("")){
	        Cursor itemTopCursor_ = dbHelper.select("item_top", new String[] {"uid","ztypename"}," uid=?", new String[] {charge_config_data.getString("itemtop_save_expense", "")}, null, null, "CAST(zorder AS INTEGER)");
	        Cursor itemTreeCursor_ = dbHelper.select("item_tree", new String[] {"uid","ztypename"}, " uid=?", new String[] {charge_config_data.getString("itemtree_save_expense", "")}, null, null, "CAST(zorder AS INTEGER)");
	        if(itemTopCursor_.moveToNext()&&itemTreeCursor_.moveToNext()){
    	    	map.get("itemtop_tv").setText(itemTopCursor_.getString(1));
	    		map_save.put("itemtop", itemTopCursor_.getString(0));
	    		map.get("itemtree_tv").setText(itemTreeCursor_.getString(1));
	    		map_save.put("itemtree", itemTreeCursor_.getString(0));
	    		if(itemTreeCursor!=null) itemTreeCursor.close();
	    		// Reloads the sub-item list for the restored main item, limited to rows with
	    		// zcomuse "Y", so the sub-item dialog matches the restored main item.
	    		itemTreeCursor = dbHelper.select("item_tree", new String[] {"uid","ztypename"}, " zcomuse=? and ptopid=?", new String[] {"Y",charge_config_data.getString("itemtop_save_expense", "")}, null, null, "CAST(zorder AS INTEGER)");
        		restored = true;
    		}
        	itemTopCursor_.close();
        	itemTreeCursor_.close();
        }
        // moveToNext puts the default on the first main item; the click handler later rewinds with
        // moveToFirst, so this advance does no harm.
        if(!restored&&itemTopCursor.moveToNext()){
	    	String itemtop_uid = itemTopCursor.getString(0);
	    	map.get("itemtop_tv").setText(itemTopCursor.getString(1));
    		map_save.put("itemtop", itemTopCursor.getString(0));
    		if(itemTreeCursor!=null) itemTreeCursor.close();
    		itemTreeCursor = dbHelper.select("item_tree", new String[] {"uid","ztypename"}, " zcomuse=? and ptopid=?", new String[] {"Y",itemtop_uid}, null, null, "CAST(zorder AS INTEGER)");
    		if(itemTreeCursor.moveToNext()){
				map.get("itemtree_tv").setText(itemTreeCursor.getString(1));
				map_save.put("itemtree", itemTreeCursor.getString(0));
    		}
        }

        if(accountCursor!=null) accountCursor.close();
        // The selectable list holds only OPEN accounts, but a remembered account is looked up by
        // uid alone.
        accountCursor = dbHelper.select("account_data", new String[] {"uid","zaccname","pgcurrency"}, "zstatus=?", new String[] {"OPEN"}, null, null, "CAST(zorder AS INTEGER)");
        if(charge_config_data.getString("account", "").equals("1")&&!charge_config_data.getString("account_save", "").equals("")){
	        cursor = dbHelper.select("account_data", new String[] {"uid","zaccname","pgcurrency"}, "uid=?", new String[] {charge_config_data.getString("account_save", "")}, null, null, "CAST(zorder AS INTEGER)");
        	if(cursor.moveToNext()){
        		map.get("account_tv").setText(cursor.getString(1)+"("+currency_data.get(cursor.getString(2))+")");
        		map_save.put("account", cursor.getString(0));
        	}
        	cursor.close();
        }else if(accountCursor.moveToNext()){
    		map.get("account_tv").setText(accountCursor.getString(1)+"("+currency_data.get(accountCursor.getString(2))+")");
    		map_save.put("account", accountCursor.getString(0));
        }
    	// Removing "money" makes the save button reject the form until an amount is entered; count
    	// goes back to "N".
    	map.get("money_tv").setText("0");
    	map_save.remove("money");
    	map.get("count_tv").setText("需要");
    	map_save.put("count", "N");
    	InitializationField();
	}
    
    /**
     * A null map_code means the text doubles as the code. For "itemtop", the new main item is
     * accepted only if it has at least one common-use sub-item; that first sub-item is then
     * selected, and the query cursor becomes the new itemTreeCursor instead of being closed.
     * Otherwise the old selection stays and a toast is shown.
     */
    private void return_select(String field_name,String tv_code,String map_code){
    	map_code = (map_code==null)?tv_code:map_code;
		if(field_name.equals("itemtop")){
        	cursor = dbHelper.select("item_tree", new String[] {"uid","ztypename"}, " zcomuse=? and ptopid=?", new String[] {"Y",map_code}, null, null, "CAST(zorder AS INTEGER)");
        	if(cursor.moveToFirst()){
    			map.get("itemtree_tv").setText(cursor.getString(1));
    			map_save.put("itemtree", cursor.getString(0));
    			map.get(field_name+"_tv").setText(tv_code);
	    		map_save.put(field_name, map_code);
	    		if(itemTreeCursor!=null) itemTreeCursor.close();
	    		itemTreeCursor = cursor;
        	}else{
        		cursor.close();
    			myfunction.showToast(getApplicationContext(), "[科目-"+tv_code+"]未設定[次科目]");
        	}
		}else{
    		map.get(field_name+"_tv").setText(tv_code);
    		map_save.put(field_name, map_code);
		}

    }
    
    /**
     * Posting to the main-thread handler makes initialize run after the current click handler
     * returns, not inside it.
     */
    public void newhander() {
        handler.post(new Runnable() {
  	      public void run() {
	      		initialize();
  	      }
        });
    }
    
    @Override
	protected void onResume(){
    	// Reapplies field visibility, then leaves for the full expense screen unless the "layout"
    	// preference is "1".
    	InitializationField();
    	if(!getSharedPreferences("charge_config", 0).getString("layout", "").equals("1")) {
			finish();
	    	Intent intent = new Intent();
			intent.setClass(Charge_simple.this, Charge_expense.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	    super.onResume();
	}
    
    /**
     * Only hides rows whose flag is "0"; nothing here shows a row again, so a hidden row stays
     * hidden until the views are recreated.
     */
    private void InitializationField(){
    	SharedPreferences status = getSharedPreferences("charge_config_field", 0);
    	datefieldtype = status.getString("datetype", "");
    	String remark = status.getString("remark", ""), diary = status.getString("diary", ""), count = status.getString("count", ""), point = status.getString("point", ""), picture = status.getString("picture", "");
    	if(remark.equals("0"))
    		((LinearLayout)findViewById(R.id.charge_remark_lo)).setVisibility(View.GONE);
    	if(diary.equals("0"))
    		((LinearLayout)findViewById(R.id.charge_diary_lo)).setVisibility(View.GONE);
    	if(count.equals("0"))
    		((LinearLayout)findViewById(R.id.charge_count_lo)).setVisibility(View.GONE);
    	if(point.equals("0"))
    		((LinearLayout)findViewById(R.id.charge_point_lo)).setVisibility(View.GONE);
    	if(picture.equals("0"))
    		((LinearLayout)findViewById(R.id.charge_picture_lo)).setVisibility(View.GONE);
    }
}
