/*
 * Home screen of the bookkeeping app. On creation it sends users with no stored login to the Login
 * screen. It asks for a local password when that option is on and no password has been entered yet
 * in this app process, then fills in missing preference defaults. It then shows a nine-item menu
 * list, and the position of the clicked row picks the next screen. Some targets depend on network
 * state, on the guest account or on getcount(). State is shared through several SharedPreferences
 * files and the application-wide GlobalVariable, whose InputPassOver and uploadReTry fields steer
 * the password prompt and the upload in onResume.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.PopupMenu;

import com.garrator.tolink.Library.MyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Index extends MyActivity {
  /**
   * Reused by the list click handler, which replaces it with a fresh Intent on each click so flags
   * and extras from an earlier choice never carry into the next launch.
   */
  private Intent intent=new Intent();
  private String password="";
  /**
   * Loaded from the setting preferences in onCreate. dialog() compares the typed text against it
   * with an exact equals.
   */
  private String password_local="";
  private Button menu_bt;
  /**
   * Created on the main thread during onCreate, so runnables posted by dialog() run on that thread
   * after onCreate returns.
   */
  Handler handler_password = new Handler();
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate( savedInstanceState );

    setContentView(R.layout.index);

    SharedPreferences setting = getSharedPreferences("user", 0);
    String name = setting.getString("name", "");
    // Login is required when no name is stored, or when code1 is empty while GetFormatUid gives a
    // non-null result for the stored uid. For example, a stored name, an empty code1 and a uid
    // that formats to non-null still redirect.
    if(name.equals("") || (setting.getString("code1", "").equals("") && myfunction.GetFormatUid(setting.getString( "uid","")) != null) ) {
      myfunction.showToast(getApplicationContext(), "請先登入,才能繼續使用功能喔");
      intent.setClass( this,Login.class );
      // CLEAR_TOP, then finish() and return, so none of the setup below runs for a user who is not
      // signed in.
      intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
      return;
    }
    //密碼功能
    setting = getSharedPreferences("setting", 0);
    String pass_local=setting.getString("pass", "");
    password_local=setting.getString("password", "");
    globalVariable = (GlobalVariable)getApplicationContext();
    String isOK = globalVariable.InputPassOver;
    // Prompts only when the local password is switched on and no earlier prompt in this app
    // process has set InputPassOver, so coming back to this screen does not ask again.
    if(pass_local.equals("true") && isOK.equals("")){//localpass
      dialog();
    }
    //密碼結束
    MyApplication.getInstance().addActivity(this);
    // Runs on every creation, before the list is built. See the method for which keys it may
    // overwrite.
    checkConfigDefault();
    ListView index_lv=(ListView)findViewById(R.id.index_lv);

    menu_bt=(Button)findViewById(R.id.index_menu_bt);
		menu_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        openOptionsMenu();
			}
		});

    // The order in which entries are added defines list positions 0 to 8, which the switch in
    // onItemClick relies on. Adding or reordering entries means updating both places.
    List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();//new a listitems
    Map<String, Object> listItem = new HashMap<String, Object>();
    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon01_edit);
    listItem.put("title", "記帳");
    listItem.put("introduction", "隨時隨地記下您的帳目");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon91);
    listItem.put("title", "查帳");
    listItem.put("introduction", "找找看您記錄過的帳目");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon93);
    listItem.put("title", "統計");
    listItem.put("introduction", "分析一下您哪裡支出多了");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon92);
    listItem.put("title", "帳戶");
    listItem.put("introduction", "試算一下帳戶餘額還有多少呢?");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon94);
    listItem.put("title", "上傳");
    listItem.put("introduction", "把手機裡的帳目上傳到雲端網站");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon95);
    listItem.put("title", "設定");
    listItem.put("introduction", "調整您個人需要的帳戶,科目,地點");
    listItems.add(listItem);


    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon11);
    listItem.put("title", "通知");
    listItem.put("introduction", "查看記帳家給您的訊息");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon100);
    listItem.put("title", "網站");
    listItem.put("introduction", "提供您雲端上的小工具");
    listItems.add(listItem);

    listItem = new HashMap<String, Object>();
    listItem.put("icon", R.mipmap.icon101);
    listItem.put("title", "關於");
    listItem.put("introduction", "幫忙加加油,也回報您所遇到的問題");
    listItems.add(listItem);


    // The keys map one-to-one, in order, onto the three view ids of each row in index_adapter.
    SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.index_adapter, 
      new String[] {"icon","title", "introduction"}, 
      new int[] {R.id.index_ad_img,R.id.index_ad_title, R.id.index_ad_in});

    index_lv.setAdapter(simpleAdapter);

    String grade_msg="";
    try{
      // If the activity was started without extras or without grade_msg, the null dereference is
      // caught and grade_msg stays empty, so no welcome dialog appears.
      Bundle bundle = this.getIntent().getExtras();
      grade_msg = bundle.getString("grade_msg").toString(); 
      // Strips "amp;" so an escaped "&amp;" shows as "&".
      grade_msg = grade_msg.replace("amp;", "");
      Log.v("msg---",grade_msg);
    }catch (Exception e){
      e.printStackTrace();
    }
    if(!grade_msg.equals("")){
      new AlertDialog.Builder(Index.this)  
        .setTitle("歡迎使用UrMoney")  
        .setMessage(grade_msg )
        .setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
          @Override  
          public void onClick(DialogInterface dialog, int which) {  
          }  
        }).show();  
    }

    // Evaluated once at creation. The click handler reuses this value, so a later account change
    // is not seen until the activity is recreated.
    Boolean check_test = getSharedPreferences("user", 0).getString("name", "").equals("guest@app.example");
    index_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       intent = new Intent();
       switch(position) {
        case 0://記帳
          SharedPreferences setting = getSharedPreferences("charge_config", 0);
          String layout = setting.getString("layout", "");
            intent.setClass( Index.this,Charge_expense.class );
          intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          startActivity(intent);
         break;
        case 1://查帳
          intent.setClass( Index.this,Book.class);
          intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          startActivity(intent);
         break;
         // Positions 2, 6 and 7 all open web content with auto_login and an api name, and they
         // need a network connection. Without one, only a toast is shown.
         case 2:
         case 6:
         case 7:
          if(myfunction.checkInternetConnection(getApplicationContext())) {
            Bundle b=new Bundle();
            b.putString("type", "auto_login");
            if(position == 2) {
              b.putString("api", "report");
              // For report, the guest account or a getcount() of zero goes straight to WebLink.
              // Otherwise Upload runs first with the same extras.
              if(check_test || getcount() == 0) {
                intent.setClass(Index.this, WebLink.class );
              } else {
                intent.setClass(Index.this, Upload.class );
              }
            } else if(position == 6) {
              b.putString("api", "notify");
              intent.setClass(Index.this, WebLink.class );
            } else if(position == 7) {
              b.putString("api", "tools");
              intent.setClass(Index.this, WebLink.class );
            }
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtras(b);
            startActivity(intent);
          } else {
            myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
          }
         break;
         case 3://帳戶
          // The guest account, a getcount() of zero or no connection opens MyAccount directly with
          // run_first_getdata set to 1. Otherwise Upload handles the account request first.
          if(check_test || getcount() == 0 || 
              !myfunction.checkInternetConnection(getApplicationContext())
              ) {
            intent.setClass( Index.this, MyAccount.class);
            Bundle b=new Bundle();
            b.putInt("run_first_getdata", 1);
            intent.putExtras(b);
          } else {
            
            Bundle b=new Bundle();
            b.putString("type", "account");
            b.putString("api", "account");
            intent.setClass( Index.this,Upload.class );
            intent.putExtras(b);
          }
          intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          startActivity(intent);
         break;
         case 4://上傳
          intent.setClass( Index.this, Upload.class);
          intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          startActivity(intent);
         break;
        case 5://設定
          intent.setClass(Index.this, Config.class);
          intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          startActivity(intent);
         break;
         case 8://關於
          intent.setClass(Index.this, About.class);
          intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          startActivity(intent);
        break;
       }
      }
    });
  }
  public boolean onKeyDown(int keyCode, KeyEvent event) { 
    // Returning true consumes Back, so the default handling does not finish the activity;
    // CloseAPPDialog runs instead.
    if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回鍵 
      CloseAPPDialog();
      return true;      
    } 
    return super.onKeyDown(keyCode, event); 
  }
  public void openOptionsMenu() {
    super.openOptionsMenu();
    // Anchored to the menu button so the popup appears at it. The menu resource is inflated into
    // the popup rather than into the activity's own options menu.
    PopupMenu popup = new PopupMenu(this, menu_bt);
    popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {@Override
        public boolean onMenuItemClick(MenuItem item) {
          // Items are matched by their displayed title against string resources, so menu titles
          // must stay identical to menu_exit and menu_logout.
          if(item.getTitle().equals(getString(R.string.menu_exit))) {
            popup.dismiss();
            // finishAffinity closes this task's activities, and then System.exit ends the process.
            // That also discards in-memory GlobalVariable state such as InputPassOver.
            finishAffinity(); 
            System.exit(0);
          }
          if(item.getTitle().equals(getString(R.string.menu_logout))) {
            logout_action();
          }
          return true;
        }
    });

    popup.show();
  }
  @Override
  protected void onResume() {
      super.onResume();
      
      SharedPreferences setting = getSharedPreferences("setting", 0);
      String auto_upload= setting.getString("auto_upload", "");
      
      // Auto upload runs only while getcount() is above zero, the auto_upload setting is 1 and
      // uploadReTry is true.
      if(getcount() > 0 && auto_upload.equals("1") && globalVariable.uploadReTry) {
        checkAndUpload();
      }
  }
  /**
   * Seeds default values in several preference files. Each group tests its keys for empty strings,
   * which is also what getString returns for an absent key under these defaults.
   */
  void checkConfigDefault() {
    SharedPreferences setting = getSharedPreferences("setting", 0);
    String auto_upload= setting.getString("auto_upload", "");
    String auto_download= setting.getString("auto_download", "");
    // The guest account gets no auto-sync defaults. For other users, if either key is empty both
    // become 1, so a stored auto_upload of 0 with an empty auto_download ends as 1 and 1.
    if( (auto_upload.equals("") || auto_download.equals("")) 
      && !getSharedPreferences("user", 0).getString("name", "").equals("guest@app.example")
    ) {
      setting = getSharedPreferences("setting", 0);
      SharedPreferences.Editor edit = setting.edit();  
      edit.putString("auto_upload","1");  
      edit.putString("auto_download","1");  
      edit.commit();
    }
    setting = getSharedPreferences("account_config", 0);
    String field_type= setting.getString("field_type", "");
    String file_status = setting.getString("file_status", "");
    if(field_type.equals("") || file_status.equals("")) {
      setting = getSharedPreferences("account_config", 0);
      SharedPreferences.Editor edit = setting.edit();
      edit.putString("field_type","0");
      edit.putString("file_status","NONE");
      edit.commit();
    }
    setting = getSharedPreferences("charge_config_field", 0);
    String invoice =setting.getString("invoice", "");
    String insmoney =setting.getString("insmoney", "");
    String remark =setting.getString("remark", "");
    String diary =setting.getString("diary", "");
    String count =setting.getString("count", "");
    String point =setting.getString("point", "");
    String picture =setting.getString("picture", "");
    // Only the empty keys are filled here, so a field the user set to 0 keeps its value.
    if(invoice.equals("") || insmoney.equals("") || remark.equals("") || diary.equals("") || count.equals("") || point.equals("") || picture.equals("")){
      setting = getSharedPreferences("charge_config_field", 0);
      SharedPreferences.Editor edit = setting.edit();
      if(invoice.equals(""))
        edit.putString("invoice","1");  
      if(insmoney.equals(""))
        edit.putString("insmoney","1");
      if(remark.equals(""))
        edit.putString("remark","1");
      if(diary.equals(""))
        edit.putString("diary","1");
      if(count.equals(""))
        edit.putString("count","1");
      if(point.equals(""))
        edit.putString("point","1");
      if(picture.equals(""))
        edit.putString("picture","1");
      edit.commit();
    }
    setting = getSharedPreferences("book_config", 0);
    String date_order=setting.getString("date_order", "");
    String date_range=setting.getString("date_range", "");
    // date_startday falls back to 1 when absent, so only a stored empty value triggers a reset
    // through it. Any empty key resets all three: date_order 1 with an empty date_range comes back
    // as 2 and 0.
    String date_startday=setting.getString("date_startday", "1");
    if(date_order.equals("") || date_range.equals("") || date_startday.equals("")){
      setting = getSharedPreferences("book_config", 0);
      SharedPreferences.Editor edit = setting.edit();
      edit.putString("date_order","2");
      edit.putString("date_range","0");
      edit.putString("date_startday","1");
      edit.commit();
    }
  }
	private void dialog(){
		// Posted rather than shown directly, so the dialog is built after onCreate has finished.
		handler_password.post(new Runnable() { 
		 public void run() {

				final View dialogView=LayoutInflater.from(Index.this).inflate(R.layout.dialog_adapter, null);//新增dialog view 的layout
				final AlertDialog dialog=new AlertDialog.Builder(Index.this).create();//Alert class初始化類別
				dialog.setTitle("請輸入您的本機密碼");//設定標題
				dialog.setView(dialogView);//把layout加到dialog裏面
				dialog.setCanceledOnTouchOutside(false);  //点击dialog外部,不消失
        dialog.setCancelable(false);  //點返回鍵,不消失
				// Both outcomes run inside the button click, after which the dialog's own button
				// handling dismisses it. Setting the mShowing field decides whether that dismissal
				// takes effect.
				dialog.setButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
            EditText edittext=(EditText) dialogView.findViewById(R.id.edittext);//裝field的物件
						String entered=edittext.getText().toString();//裝field輸入引textview的內容 
						if(entered.equals(password_local)){//eqls判斷兩個屬性值
              try{
                  // The field is looked up on the direct superclass of the dialog's runtime class.
                  // If that lookup or the set throws, the catch dismisses the dialog directly.
                  Field field = di.getClass().getSuperclass().getDeclaredField("mShowing");
                  field.setAccessible(true);
                  // 将mShowing变量设为true，讓对话框可以关闭
                  field.set(di, true);
                  
              }catch (Exception e){
                  e.printStackTrace();
                if(di != null){
                  di.dismiss();
                }
              } 
              // Marks the password as entered for the rest of the app process, which onCreate
              // checks before prompting again.
              globalVariable.InputPassOver = "over";
            }else{
              try {
                  Field field = di.getClass().getSuperclass().getDeclaredField("mShowing");
                  field.setAccessible(true);
                  // 将mShowing变量设为false，讓对话框不会关闭
                  field.set(di, false);
              } catch (Exception e) {
                   
                  e.printStackTrace();
                  // When the dialog cannot be held open after a wrong entry, a fresh prompt is
                  // posted so the password is asked again.
                  dialog();
                   
               }
							myfunction.showToast(getApplicationContext(), "密碼錯誤");
						}
					}
				});	
              // Skips showing when the activity is already finishing, since the posted runnable
              // can run after finish() was called.
              if(!(Index.this.isFinishing())){
			dialog.show();//顯示dialog
              }
		}
	});
	}
}
