/*
 * Shows the user's accounts from the local account_data table as a list, headed by the last
 * download date, with balance totals per currency and one total converted into the user's chosen
 * currency. onCreate reads the filters and the currency table and picks the user's currency. It
 * then either downloads accounts through reload or reloadFirst, or draws the list at once through
 * set_adapter, and onResume draws it again. reload and reloadFirst replace every stored account
 * with the server's copy on a worker thread, save the date, and restart this screen. In sort mode,
 * sortlist rewrites zorder values in the table and redraws, and saving sends each row back to the
 * server through update_item.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.WebService;
import com.garrator.tolink.Model.DragViewAccount;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccount extends MyActivity{
	private ListView mylist;
	/**
	 * Rows handed to the list adapter, one map per shown line. It is static so sortlist reads the
	 * same rows set_adapter last built; index 0 is the header.
	 */
	private static ArrayList<HashMap<String, String>> list;
	private ProgressDialog myDialog;
	private WebService webservice=new WebService();
	/**
	 * Type of each account_data row by list position: 1 for the header row at index 0, 0 for an
	 * account row. Item clicks open the editor only for type 0.
	 */
	private static int item_type[];
	private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this, "GarraTor_db", null);
	private Myfunction myfunction=new Myfunction();
    /**
     * Display name, exchange-rate text and DecimalFormat pattern of the user's currency, filled in
     * onCreate. They stay empty if the stored currency id matches no currency row.
     */
    private String sys_currency_name="",sys_rate="",sys_decimal="";
    /**
     * Summary text built by set_adapter and shown by the count button.
     */
    private String Statistics=null;
    private Upload upload=new Upload();
	/**
	 * Rows behind the list. Index 0 is the header holding the last download date. Each later row
	 * is one account with columns uid, name, type text, currency name, status, formatted balance,
	 * wid and display order.
	 */
	String account_data[][];
	/**
	 * One row per currency-table entry with columns cuid, cht, eng, rate and decimal.
	 * currency_name and currency_id hold columns 1 and 0 at the same index.
	 */
	String currency_data[][];
	String currency_id[];
	String currency_name[];
	/**
	 * Filters and date read from the account_config preferences. field_type "0" means all account
	 * types and file_status "NONE" means all statuses.
	 */
	String account_config_field_type;
	String account_config_file_status;
	String account_config_last_updatetime;
	/**
	 * Created with the activity, so runnables posted by newhander run on the thread that built the
	 * activity.
	 */
	Handler handler = new Handler();
	
    /**
     * Same view as mylist, cast to DragViewAccount. Its listview_dragstatus flag marks sort mode
     * and is checked by the item click handler.
     */
    private static DragViewAccount DragviewSwitch2;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        include_TopCtrl("帳戶");
        // Declared final so the anonymous sort listeners below can show and hide these buttons.
        final Button account_description_bt=(Button)findViewById(R.id.account_description_bt);
        final Button account_config_bt=(Button)findViewById(R.id.account_config_bt);
        final Button account_count_bt=(Button)findViewById(R.id.account_count_bt);
        final Button account_sort_bt=(Button)findViewById(R.id.account_sort_bt);
        final Button account_cancelsort_bt=(Button)findViewById(R.id.account_cancelsort_bt);
        final Button account_savesort_bt=(Button)findViewById(R.id.account_savesort_bt);        
        
        mylist  = (ListView) findViewById(R.id.account_listView); 
        DragviewSwitch2 = (DragViewAccount) findViewById(R.id.account_listView);
        
        SharedPreferences readSetting = getSharedPreferences("user",0);
        // Currency id chosen by the user; "1" when none was saved.
        String sys_currency=readSetting.getString("currency", "1");
        SharedPreferences account_config = getSharedPreferences("account_config", 0);
        account_config_field_type=account_config.getString("field_type", "");
        account_config_file_status=account_config.getString("file_status", "");
        account_config_last_updatetime=account_config.getString("lastupdatetime", "");
        // An unset field type becomes "0" (all types). Any status other than "CLOSE", including an
        // unset one, becomes "NONE" (all statuses).
        if(account_config_field_type.equals("") || account_config_field_type==null){
        	account_config_field_type="0";
        }
        if(!account_config_file_status.equals("CLOSE"))
        {
        	account_config_file_status="NONE";         	  
        }
        
        Date date = new Date();
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Before any download has been saved, the header shows today's date in yyyy-MM-dd form.
        if(account_config_last_updatetime.equals("") || account_config_last_updatetime==null){
        	account_config_last_updatetime=DateFormat.format(date);
        }
        
        //是否要自動更新        
        SharedPreferences setting = getSharedPreferences("setting",0);
        String auto_upload=setting.getString("auto_upload", "");
        String auto_download=setting.getString("auto_download", "");
        // Automatic download runs only when auto_download is "1", the device is online and the
        // launching intent carries run_first_getdata 1. The restart done after a download passes
        // 0, so it does not download again.
        if(auto_download.equals("1"))
        {
        	//判斷是否連的到網路           	
        	if(myfunction.checkInternetConnection(getApplicationContext()))
        	{
                Bundle bundle=this.getIntent().getExtras();
                int run_first_getdata  = 0;
                if (bundle != null) {
                	run_first_getdata  = bundle.getInt("run_first_getdata");
                }
        		if(run_first_getdata==1)
        		{
        			this.reloadFirst();
        		}
        	} 
        }
        
        // The arrays are sized from a count query before the rows are read, so each currency gets
        // one slot in cursor order.
        Cursor curcc = dbHelper.select("currency", new String[]{"count(cuid) as total"}, "", new String[]{}, null, null, null);	        
        curcc.moveToNext();
        currency_data = new String[curcc.getInt(0)][5];
        currency_name = new String[curcc.getInt(0)];
        currency_id= new String[curcc.getInt(0)];
        curcc.close();
	    Cursor cc = dbHelper.select("currency", new String[]{"cuid","cht","eng","rate","decimal"}, "", new String[]{}, null, null, null);
	    int ii=0;	    
	    while (cc.moveToNext()) {
	    	currency_name[ii]=cc.getString(1);
	    	currency_id[ii]=cc.getString(0);
	    	for(int j=0;j<5;j++)
	    	{
	    		currency_data[ii][j]=cc.getString(j);
	    	}
	    	ii++;
	    }
	    cc.close();	    
        // Finds the user's currency and builds its DecimalFormat pattern from its decimal count: 2
        // gives "#.00", and 0 or less gives "#".
        for(int i=0;i<currency_data.length;i++)
        {
        	if(currency_data[i][0].equals(sys_currency))
        	{
        		this.sys_currency_name=currency_data[i][1];
        		this.sys_rate=currency_data[i][3];
        		this.sys_decimal="#.";
        		for(int ni=0;ni<Integer.parseInt(currency_data[i][4]);ni++)
        		{
        			this.sys_decimal+="0";
        		}
        		if(Integer.parseInt(currency_data[i][4])<=0)
        		{
        			this.sys_decimal="#";
        		}        		
        		System.out.println("currency sys_rate="+this.sys_rate+" ,sys_currency_name="+this.sys_currency_name);
        		break;
        	}
        }
        
        // Extras are null when the screen is opened without them. containsKey then throws, the
        // catch leaves typeflag false, and the list is drawn from stored data without a download.
        Bundle bundle=this.getIntent().getExtras();
        boolean typeflag=false;
        try{
        	typeflag=bundle.containsKey("type");            	
        }catch(Exception e)
        {
        		
        }
        // A "type" extra asks for a download through reload; only its presence is checked, not its
        // value.
        if(typeflag)
        {
        	reload();//取值
        }
        else
        {
        	this.set_adapter("close");
        }
        
        final Button account_add_bt=(Button)findViewById(R.id.account_add_bt);
        account_add_bt.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View arg0)
        	{
                SharedPreferences spf = getSharedPreferences("user",0);
                // The guest user name calls Experience() instead of opening the editor.
                if(spf.getString("name", "").equals("guest@app.example"))
                {
                	Experience();
                }
                else
                {
        			Intent intent=new Intent();
        			intent.setClass(MyAccount.this, Account_edit.class);	
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			Bundle  mBundle=new Bundle();
        			// edit_type 1 with account_id "0" opens the editor for a new account. Item
        			// clicks pass 2 with column 0 (uid) of the tapped row.
        			mBundle.putInt("edit_type",1);
        			mBundle.putString("account_id","0");
        			intent.putExtras(mBundle);
        			startActivity(intent);
                }
			}
		});
        
        final Button account_reload_bt=(Button)findViewById(R.id.account_reload_bt);
        account_reload_bt.setOnClickListener(new View.OnClickListener()    
        {
            public void onClick(View v)
            {
            	//判斷是否連的到網路          	
            	if(myfunction.checkInternetConnection(getApplicationContext())){
            		// reload needs the network; offline, only a toast is shown.
            		reload(); 
            	}else{
                	myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
            	}
        	}	
        });
        
        account_config_bt.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View arg0)
        	{
        			Intent intent=new Intent();
        			intent.setClass(MyAccount.this, Account_config.class);	
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(intent);
        	}
        });
        
        account_description_bt.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View arg0)
        	{
        		Intent intent = new Intent();
    			Uri uri = Uri.parse("https://www.sample-host.example/mobile/books.php?uLv2=114#page118");
    			intent = new Intent(Intent.ACTION_VIEW,uri);
    			startActivity(intent);
        	}
        });
        
        account_count_bt.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View arg0)
        	{            		
            	 // Shows the Statistics text from the last set_adapter run; the button only closes
            	 // the dialog.
            	 new AlertDialog.Builder(MyAccount.this)
            	 .setTitle("統計")
            	 .setMessage(Statistics)
            	 .setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
            		   public void onClick(DialogInterface dialog, int which) {
            		   }
                 })
                 .show();         	      
			}
		});

        //排序
        account_sort_bt.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enters sort mode: hides add, reload, sort and count, shows cancel and save, and
				// redraws with DragType "open".
				DragviewSwitch2.listview_dragstatus=true;
				if(DragviewSwitch2.listview_dragstatus){
					account_add_bt.setVisibility(View.GONE);
					account_reload_bt.setVisibility(View.GONE);
					account_sort_bt.setVisibility(View.GONE);
					account_count_bt.setVisibility(View.GONE);
					account_cancelsort_bt.setVisibility(View.VISIBLE);
					account_savesort_bt.setVisibility(View.VISIBLE);
					set_adapter("open");
					}
				}
		});
        
        account_savesort_bt.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves sort mode and sends every stored row, carrying the zorder values sortlist
				// wrote, to the server through update_item.
				DragviewSwitch2.listview_dragstatus=false;
				account_add_bt.setVisibility(View.VISIBLE);
				account_reload_bt.setVisibility(View.VISIBLE);
				account_sort_bt.setVisibility(View.VISIBLE);
				account_count_bt.setVisibility(View.VISIBLE);
				account_cancelsort_bt.setVisibility(View.GONE);
				account_savesort_bt.setVisibility(View.GONE);
				set_adapter("close");
				update_item();
				}
		});
        
        account_cancelsort_bt.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves sort mode without uploading. zorder values sortlist already wrote to the
				// local table stay, so this redraw still shows the changed order.
				DragviewSwitch2.listview_dragstatus=false;
				account_add_bt.setVisibility(View.VISIBLE);
				account_reload_bt.setVisibility(View.VISIBLE);
				account_sort_bt.setVisibility(View.VISIBLE);
				account_count_bt.setVisibility(View.VISIBLE);
				account_cancelsort_bt.setVisibility(View.GONE);
				account_savesort_bt.setVisibility(View.GONE);
				set_adapter("close");
				}
		});
        
		mylist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			// In sort mode, taps are ignored.
			if(DragviewSwitch2.listview_dragstatus){
				//排序
				}
			else
			{
				SharedPreferences readSetting = getSharedPreferences("user",0);
                if(readSetting.getString("name", "").equals("guest@app.example"))
                {
                	Experience();
                }
                else
                {
                  // position indexes item_type and account_data directly. set_adapter fills rows
                  // from index 0 without gaps and builds list from those rows in the same order.
                  // The header at 0 has type 1 and does not open the editor.
                  if(item_type[position]==0)
      			  {
	            	 Intent intent=new Intent();
	      			 intent.setClass(MyAccount.this, Account_edit.class);	
	      			 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      			 Bundle  mBundle=new Bundle();
	      			 mBundle.putInt("edit_type",2);
	      			 mBundle.putString("account_id",account_data[position][0]);
	      			 intent.putExtras(mBundle);
	      			 startActivity(intent);
      			  }
                }
			}
           }
		});
    }//close onCreate
        
    /**
     * Rebuilds account_data, item_type, list and Statistics from the local tables and sets a new
     * adapter. sort_type ("open" or "close") is stored in every row as DragType.
     */
    private void set_adapter(String sort_type)
    {
    	// The total account count sizes the arrays before filtering. Filtered-out accounts leave
    	// rows null, and those rows are skipped when list is built. Example: 5 stored accounts
    	// give 9 rows, of which at most 6 (header plus 5) are filled.
    	Cursor cs = dbHelper.select("account_data", new String[]{"count(wid) as total"}, "", new String[]{}, null, null, null);   
    	if(cs.moveToNext())
        {
	        account_data = new String[cs.getInt(0)+4][8];
	        item_type = new int[cs.getInt(0)+4];
	        double sum=0;
	    	String where="";
	    	String where_value[]={};
	    	Statistics="";
	    	// Any field type other than "0" limits the query to accounts whose pgbaccid equals it.
	    	if(!account_config_field_type.equals("0"))
	    	{
	    		where="pgbaccid=?";
	    		where_value=new String[]{account_config_field_type};
	    	}
	    	//只抓用戶選中的帳戶
	    	Cursor c = dbHelper.select("account_data", new String[]{"wid","uid","pgbaccid","pgbaccid_string","pgcurrency","zaccname","zdefmoney","zaccnote","zstatus","zorder","zbalance","zbalance_excg","zenddate","zpaydate","zvisamoney","zvisarate"}, where, where_value, null, null, "zstatus DESC,CAST(zorder AS INTEGER) ASC");
	    	// Per-currency balance totals, indexed like currency_data.
	    	double user_currency_money[]=new double[currency_data.length];
	    	
	    	// Header row: only column 0, the last download date, carries data, and item_type 1
	    	// marks it.
	    	account_data[0][0]=account_config_last_updatetime;
	    	account_data[0][1]="";
	    	account_data[0][2]="";
	    	account_data[0][3]="";
	    	account_data[0][4]="";
	    	account_data[0][5]="";
	    	account_data[0][6]="";
	    	account_data[0][7]="";	    	
		    item_type[0]=1;
		    
		    String currency_rate="";
		    String currency_name="";
		    String currency_decimal="";
		    // Pattern for the converted grand total, taken from sys_decimal as derived in
		    // onCreate.
		    DecimalFormat df2=new DecimalFormat(this.sys_decimal);
	    	int vi=1;
		    while (c.moveToNext()) {
		    	// Defaults for an account whose currency id is missing from the currency table:
		    	// empty rate, empty name and 0 decimals.
		    	currency_rate="";currency_name="";currency_decimal="0";
		    	for(int i=0;i<currency_data.length;i++)
		    	{
		    		if(currency_data[i][0].equals(c.getString(4)))
		    		{
		    			currency_rate=currency_data[i][3];
		    			currency_name=currency_data[i][1];
		    			currency_decimal=currency_data[i][4];
		    		}
		    	}
		    	// Per-account pattern from its currency's decimal count, using the same rule as
		    	// onCreate.
		    	String currency_decimal_code="#.";
	    		for(int ni=0;ni<Integer.parseInt(currency_decimal);ni++)
	    		{
	    			currency_decimal_code+="0";
	    		}
	    		if(Integer.parseInt(currency_decimal)<=0)
	    		{
	    			currency_decimal_code="#";
	    		}
	    		// Only accounts whose status passes the filter count toward the totals. The
	    		// converted value is balance times account rate divided by user rate: a balance of
	    		// 100 at rate 30 with a user rate of 1 adds 3000. Text that does not parse, such
	    		// as the empty rate of an unknown currency, throws, and the catch leaves both
	    		// totals unchanged.
	    		if(c.getString(8).equals(account_config_file_status) || account_config_file_status.equals("NONE"))
	    		{
	    			try {
						sum+=Double.valueOf(c.getString(10))*Double.valueOf(currency_rate)/Double.valueOf(sys_rate);
						for(int i=0;i<currency_data.length;i++)
				    	{
							if(currency_data[i][0].equals(c.getString(4)))
				    		{
								user_currency_money[i]+=Double.valueOf(c.getString(10));
				    		}
				    	}
					} catch (Exception e) {
					}
	    		}
	    		else
	    		{
		    		try {
						Double.valueOf(c.getString(10));
						Double.valueOf(currency_rate);
						Double.valueOf(sys_rate);
					} catch (Exception e) {
					}
	    		}
		    	
		    	
				//只抓的帳戶類型跟用戶選的帳戶類型一樣的資料
				if(account_config_file_status.equals("NONE") || account_config_file_status.equals(c.getString(8)))
		    	{
		    		System.out.println("currency_decimal="+currency_decimal);
		    		// vi is the next free row after the header. The balance is formatted with its
		    		// currency's pattern, so 1234.5 with 2 decimals becomes "1234.50".
		    		account_data[vi][0]=c.getString(1);
		    		account_data[vi][1]=c.getString(5);
		    		account_data[vi][2]=c.getString(3);
		    		account_data[vi][3]=currency_name;
		    		account_data[vi][4]=c.getString(8);
		    		account_data[vi][5]=new DecimalFormat(currency_decimal_code).format(Double.valueOf(c.getString(10)));
			        //type=0表示為內容
			        item_type[vi]=0;
		    		account_data[vi][6]=c.getString(0);
		    		vi++;
		    		// zorder for display is the row's array index plus one. For example, the first
		    		// account at index 1 gets "2". sortlist writes these values.
		    		account_data[vi-1][7]=String.valueOf(vi);
		    	}			    
		    }
		    // The grand total uses the system currency's decimal pattern; each per-currency total
		    // keeps its own currency's decimals.
		    this.Statistics="餘額統計("+sys_currency_name+"):$"+myfunction.number_decimal(df2.format(sum),"2");        
		                   
		    // Then one line per currency with a non-zero total, in currency-table order, formatted
		    // with that currency's decimal count.
		    Statistics+="\n"+"依照幣別"+"\n";
		    for(int i=0;i<user_currency_money.length;i++)
		    {
		    	if(user_currency_money[i]!=0)
		    	{
		    		Statistics+=currency_data[i][1]+":$"+myfunction.number_decimal(String.valueOf(user_currency_money[i]),currency_data[i][4])+"\n";
		    	}
		    }
		    c.close();
	    	// Rows whose column 0 is null are unused slack rows. Each filled row becomes one map,
	    	// so list positions match account_data indexes.
	    	list = new ArrayList<HashMap<String, String>>();
	    	for(int i=0;i<account_data.length;i++)
			  {
				  if(account_data[i][0]!=null)
				  {	
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title_message",account_data[i][0]);
					map.put("data_name",account_data[i][1]);
					map.put("data_type",account_data[i][2]);
					map.put("data_currency",account_data[i][3]);
					map.put("data_status",account_data[i][4]);
					map.put("data_money",account_data[i][5]);
					map.put("wid",account_data[i][6]);
					map.put("zorder",account_data[i][7]);
					map.put("DragType",sort_type);
					list.add(map);
				  }
			  }
		    	// The adapter receives list and the item_type array built in this call.
		    	Account_list_item listItemAdapter = new Account_list_item(this,list,item_type);
		        mylist.setAdapter( listItemAdapter );
        }
    	else{
    		myfunction.showToast(getApplicationContext(), "帳戶資料有誤,請重新登入更新您的帳戶資料");
    	}
    	cs.close();
    }
	
    /**
     * Posts a normal-mode redraw to the handler's thread, so code on a worker thread can refresh
     * the list.
     */
    public void newhander() {
	   handler.post(new Runnable() {
	    public void run() {
	        //開始更新
	    	set_adapter("close");//取值
        }
    });
    }

    /**
     * Re-reads the filters so changes made in Account_config show up on return. These values are
     * used as stored, without the normalisation onCreate applies; a filter never saved means every
     * type or status. The list is redrawn every time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences account_config = getSharedPreferences("account_config", 0);
        account_config_field_type=account_config.getString("field_type", "0");
        account_config_file_status=account_config.getString("file_status", "NONE");
        set_adapter("close");//取值     
    }	
        
	/**
	 * Downloads the user's accounts on a worker thread while a progress dialog shows. On success
	 * it replaces the local account_data rows, records today's date as lastupdatetime and restarts
	 * this screen.
	 */
	private void reload()   { 
		myDialog = ProgressDialog.show(this, "", "更新中請稍候...", true);
    	new Thread(new Runnable() {			
    		public void run() {
    			String[]	return_data = null;
				try {
	    			Map<String, String> params = new LinkedHashMap<String, String>();
	    			SharedPreferences readSetting = getSharedPreferences("user",0);
	        		String username=readSetting.getString("name", "");
	        		String password=readSetting.getString("pass", "");
	        		params.put("username", username);
					params.put("password", password);
					params.put("api_key", getResources().getString(R.string.api_key));
					params.put("lang",  "zh_TW");					
					// return_data[0] equal to "error" marks a failed request; otherwise
					// return_data[1] holds the response body.
					return_data = webservice.sendPostDataToInternet("getUserAccounts",	params);
					if(!return_data[0].equals("error")){
						JSONArray user_data = new JSONArray(return_data[1]);
						// A first object without a uid counts as a failed download, and the stored
						// accounts are kept.
						if(!user_data.getJSONObject(0).isNull("uid"))	    			
					    {	  

				    		// Every local account is deleted before the inserts, so the table then
				    		// holds the downloaded list. wid is not in the inserted columns, and
				    		// zbasedate and zbasemoney are stored though set_adapter does not read
				    		// them.
				    		dbHelper.delete("account_data", "", new String[] { });
									    		
				    		for(int i=0;i<user_data.length();i++)
				    		{
				    			dbHelper.insert("account_data", new String[] { "uid", "pgbaccid", "pgbaccid_string", "pgcurrency","zaccname","zdefmoney","zaccnote","zstatus","zorder","zbalance","zbalance_excg","zenddate","zpaydate","zvisamoney","zvisarate","zbasedate","zbasemoney"},
				    				new String[] { user_data.getJSONObject(i).getString("uid"),user_data.getJSONObject(i).getString("pgbaccid"),user_data.getJSONObject(i).getString("pgbaccid_string"),user_data.getJSONObject(i).getString("pgcurrency"),user_data.getJSONObject(i).getString("zaccname"),user_data.getJSONObject(i).getString("zdefmoney"),user_data.getJSONObject(i).getString("zaccnote"),user_data.getJSONObject(i).getString("zstatus"),user_data.getJSONObject(i).getString("zorder"),user_data.getJSONObject(i).getString("zbalance"),user_data.getJSONObject(i).getString("zbalance_excg"),user_data.getJSONObject(i).getString("zenddate"),user_data.getJSONObject(i).getString("zpaydate"),user_data.getJSONObject(i).getString("zvisamoney"),user_data.getJSONObject(i).getString("zvisarate"),user_data.getJSONObject(i).getString("zbasedate"),user_data.getJSONObject(i).getString("zbasemoney")});
				    		}
				    		//最後更新時間
							SharedPreferences account_config = getSharedPreferences("account_config", 0);
							SharedPreferences.Editor setting = account_config.edit();
							Date date = new Date();
							SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
							setting.putString("lastupdatetime", DateFormat.format(date));
							setting.commit();
							if (myDialog != null) {myDialog.dismiss();}
							myfunction.showToast(getApplicationContext(), "更新成功");
							// The restart carries run_first_getdata 0 and no "type" extra. The new
							// onCreate therefore neither downloads again nor calls reload, and
							// just draws the new rows.
							Intent intent=new Intent();
			    			intent.setClass(MyAccount.this, MyAccount.class);
			    			Bundle  mBundle=new Bundle();
			    			mBundle.putInt("run_first_getdata",0);
			    			intent.putExtras(mBundle);
			    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	        startActivity(intent);
									
								  }
						else{
							if (myDialog != null) {myDialog.dismiss();}
							myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
						}
					    }
					else{
						if (myDialog != null) {myDialog.dismiss();}
						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
					}
				} catch (JSONException e)  		{
				    // A body that is not a JSON array is read as an error object. error_id "-7"
				    // shows the server's error_text; any other id shows a generic message.
				    try {
				    	if(return_data!=null)
				    	{
						    JSONObject json_return_data = new JSONObject(return_data[1]);
						    if(json_return_data.get("error_id").toString().equals("-7"))
						    {
						    	myfunction.showToast(getApplicationContext(), json_return_data.get("error_text").toString());
						    }
						    else
						    {
						    	myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));	
						    }
				    	}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				    e.printStackTrace();
					if (myDialog != null) {myDialog.dismiss();}
				}
			}						
    	  }).start(); 
	};
	/**
	 * Same download as reload, used for the automatic first-time download. Non-"error" failures
	 * show error400.
	 */
	private void reloadFirst()   { 
		myDialog = ProgressDialog.show(this, "", "更新中請稍候...", true);
    	new Thread(new Runnable() {			
    		public void run() {
				try {
	    			Map<String, String> params = new LinkedHashMap<String, String>();
	    			SharedPreferences readSetting = getSharedPreferences("user",0);
	        		String username=readSetting.getString("name", "");
	        		String password=readSetting.getString("pass", "");
	        		params.put("username", username);
					params.put("password", password);
					params.put("api_key", getResources().getString(R.string.api_key));
					params.put("lang",  "zh_TW");					
					String[]	return_data = webservice.sendPostDataToInternet("getUserAccounts",	params);
					if(!return_data[0].equals("error")){
						JSONArray user_data = new JSONArray(return_data[1]);
						
						// When the first object has a null uid, nothing is stored and no message
						// is shown; the dialog is closed after this if.
						if(!user_data.getJSONObject(0).isNull("uid"))	    			
					    {	  

				    		dbHelper.delete("account_data", "", new String[] { });
									    		
				    		for(int i=0;i<user_data.length();i++)
				    		{
				    			dbHelper.insert("account_data", new String[] { "uid", "pgbaccid", "pgbaccid_string", "pgcurrency","zaccname","zdefmoney","zaccnote","zstatus","zorder","zbalance","zbalance_excg","zenddate","zpaydate","zvisamoney","zvisarate","zbasedate","zbasemoney"},
				    				new String[] { user_data.getJSONObject(i).getString("uid"),user_data.getJSONObject(i).getString("pgbaccid"),user_data.getJSONObject(i).getString("pgbaccid_string"),user_data.getJSONObject(i).getString("pgcurrency"),user_data.getJSONObject(i).getString("zaccname"),user_data.getJSONObject(i).getString("zdefmoney"),user_data.getJSONObject(i).getString("zaccnote"),user_data.getJSONObject(i).getString("zstatus"),user_data.getJSONObject(i).getString("zorder"),user_data.getJSONObject(i).getString("zbalance"),user_data.getJSONObject(i).getString("zbalance_excg"),user_data.getJSONObject(i).getString("zenddate"),user_data.getJSONObject(i).getString("zpaydate"),user_data.getJSONObject(i).getString("zvisamoney"),user_data.getJSONObject(i).getString("zvisarate"),user_data.getJSONObject(i).getString("zbasedate"),user_data.getJSONObject(i).getString("zbasemoney")});
				    		}
							if (myDialog != null) {myDialog.dismiss();}
							//最後更新時間
							SharedPreferences account_config = getSharedPreferences("account_config", 0);
							SharedPreferences.Editor setting = account_config.edit();
							Date date = new Date();
							SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
							setting.putString("lastupdatetime", DateFormat.format(date));
							setting.commit();
							Intent intent=new Intent();
			    			intent.setClass(MyAccount.this, MyAccount.class);
			    			Bundle  mBundle=new Bundle();
			    			mBundle.putInt("run_first_getdata",0);
			    			intent.putExtras(mBundle);
			    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	        startActivity(intent);
									
								  }
					   
					    }
					else{
						// Reached when the request returns "error"; the message is the post error
						// text prefixed with "error400:".
						myfunction.showToast(getApplicationContext(), "error400:"+getResources().getString(R.string.error_post));
					}
					// Closes the dialog for the paths above that did not already close it.
					if (myDialog != null) {myDialog.dismiss();}
				} catch (JSONException e)  		{
					// Any parse failure shows the generic post error. Unlike reload, this path
					// does not read an error_id from the body.
					myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
				    e.printStackTrace();
				    if (myDialog != null) {myDialog.dismiss();}
				}
			}
    	}).start(); 
	};
	
	
	/**
	 * Sends every stored account back to the server as an EDIT, without the list filters, so the
	 * saved zorder values reach the server. Each row gets its own request on its own worker
	 * thread. Offline, only a toast is shown.
	 */
	void update_item(){
		SharedPreferences readSetting = getSharedPreferences("user",0);
		String username=readSetting.getString("name", "");
		String password=readSetting.getString("pass", "");
		

    	if(myfunction.checkInternetConnection(getApplicationContext()))
    	{
    		myDialog = ProgressDialog.show(this, "", "更新中請稍候...", true);
    		Cursor cc_item = dbHelper.select("account_data", new String[]{"wid","uid","pgbaccid","pgbaccid_string","pgcurrency","zaccname","zdefmoney","zaccnote","zstatus","zorder","zbalance","zbalance_excg","zenddate","zpaydate","zvisamoney","zvisarate"}, "", new String[]{}, null, null, null);
    		while (cc_item.moveToNext()) {
    			// A failing put is only logged, and the row is sent with the fields added so far.
    			JSONObject user_return_data = new JSONObject();
    			try {
    				user_return_data.put("wid", cc_item.getString(0)); 
    				user_return_data.put("uid", cc_item.getString(1));
    				user_return_data.put("pgbaccid", cc_item.getString(2));
    				user_return_data.put("pgbaccid_string", cc_item.getString(3));
    				user_return_data.put("pgcurrency", cc_item.getString(4));
    				user_return_data.put("zaccname", cc_item.getString(5));
    				user_return_data.put("zdefmoney", cc_item.getString(6));
    				user_return_data.put("zaccnote", cc_item.getString(7));
    				user_return_data.put("zstatus", cc_item.getString(8));
    				user_return_data.put("zorder", cc_item.getString(9));
    				user_return_data.put("zbalance", cc_item.getString(10));
    				user_return_data.put("zbalance_excg", cc_item.getString(11));
    				user_return_data.put("zenddate", cc_item.getString(12));
    				user_return_data.put("zpaydate", cc_item.getString(13));
    				user_return_data.put("zvisamoney", cc_item.getString(14));
    				user_return_data.put("zvisarate", cc_item.getString(15));
   				
    			} catch (JSONException e1) {
    				e1.printStackTrace();
    			}
    			
    			// Built fresh for each row and declared final so the worker thread can read it;
    			// records holds that row's JSON text.
    			final Map<String, String> finalparams = new LinkedHashMap<String, String>();
    			finalparams.put("urAction", "EDIT");
    			finalparams.put("username", username);
    			finalparams.put("password", password);
    			finalparams.put("api_key", getResources().getString(R.string.api_key));
    			finalparams.put("lang",  "zh_TW");
    			finalparams.put("records",user_return_data.toString());    		
    			new Thread(new Runnable() {			
   					public void run() {
   						// All threads share myDialog and each one closes it, so the dialog
   						// disappears at the first reply; later failures still show their own
   						// toasts.
   						String[] return_data = webservice.sendPostDataToInternet("updateUserAccount",finalparams);
 					    if(!return_data[0].equals("error"))
     					{
     					   try {
   							JSONObject json_return_data = new JSONObject(return_data[1]);
							// A success_text key marks success; otherwise the server's error_text
							// is shown.
							if(!json_return_data.isNull("success_text"))
	   					    {
	   					    		if (myDialog != null) {myDialog.dismiss();}
	   					    }
						     else
						     {
						    		if (myDialog != null) {myDialog.dismiss();}
						    		myfunction.showToast(getApplicationContext(), json_return_data.get("error_text").toString());
						     }
						   } catch (JSONException e1) {
							   if (myDialog != null) {myDialog.dismiss();}
							   myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
							   e1.printStackTrace();
						   }
     					}          									
     					else
     					{
     						if (myDialog != null) {myDialog.dismiss();}
							myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
     					}
						
   						}
    			}).start();   			
    		}
    		// The worker threads use only the params built from each row, not the cursor, so it
    		// can be closed once the loop ends.
    		cc_item.close();
    	}
    	else
    	{
    		myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
    	}
   	}
	/**
	 * before and after are positions in list, where 0 is the header row. Both rows' zorder and wid
	 * are read before any update changes them.
	 */
	public void sortlist(int before,int after){	
		String zorder1 = list.get(before).get("zorder");
	    String zorder2 = list.get(after).get("zorder");
	    String where_wid1 = list.get(before).get("wid");
	    String where_wid2 = list.get(after).get("wid");
	    
		System.out.println("account_data wid="+zorder1+",wid2="+zorder2);
		// Every row first gets its shown position, then the two rows swap theirs before the redraw.
		// The ORDER BY on zorder then places the two rows in swapped positions.
		for(int i=0;i<list.size();i++) dbHelper.update("account_data", new String[] { "zorder" }, new String[] { list.get(i).get("zorder") }, "wid=?",new String[] { list.get(i).get("wid") });
		// Example: three accounts shown at positions 1 to 3 carry zorder "2", "3" and "4".
		// sortlist(1, 3) stores those values, then gives the first wid "4" and the third "2".
		// zstatus sorts first, so the swap only shows between rows of the same status.
		dbHelper.update("account_data", new String[] { "zorder" }, new String[] { zorder2 }, "wid=?",new String[] { where_wid1 });
		dbHelper.update("account_data", new String[] { "zorder" }, new String[] { zorder1 }, "wid=?",new String[] { where_wid2 });
		// Redraws with DragType "open", the value the sort button uses.
		set_adapter("open");//取值
	}   	
	
}
