/*
 * Lets a signed-in user buy a yearly or monthly in-app product through the Google Play in-app
 * billing service, then records the purchase on the app's web service and refreshes the stored
 * member profile. onCreate binds the billing service, and after half a second getgooglepro asks it
 * for both products' titles and prices and fills the labels and the skuid1/skuid2 fields. A button
 * tap sets payment_type, and send_googlestore launches the Play purchase screen with request code
 * 1001. onActivityResult hands the returned purchase JSON to add_new_order, which posts it as
 * updateUserPayment. On a handled reply, getUserLevel fetches the profile and shows it in a dialog
 * whose OK button runs updateUserData to rewrite the "user" preferences.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VIP_description extends MyActivity{
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; null until the bind started
	 * in onCreate completes.
	 */
	IInAppBillingService mService;
	private final WebService webservice = new WebService();
	/**
	 * Account credentials read from the "user" preferences in onCreate, empty strings when absent,
	 * and sent as username and password in every web request here.
	 */
	private String name="",pass="";
	LinearLayout vip_year_bt,vip_month_bt;
	/**
	 * Filled by getgooglepro from the Play reply: skuid1 holds garrator_vip_mm and skuid2 any
	 * other returned id; both stay null until that reply arrives.
	 */
	String skuid1=null,skuid2=null;
	/**
	 * Holds the ITEM_ID_LIST filled in onCreate and passed to getSkuDetails.
	 */
	final Bundle querySkus = new Bundle();
	AlertDialog pdialog;
	TextView proname1,proname2;
	/**
	 * payment_type is "Y" or "M", set by the tapped button, and decides the type and money sent in
	 * add_new_order; level_name and vip_date are filled by getUserLevel.
	 */
	String payment_type=null, level_name=null, vip_date=null;

	@Override
	public void onCreate(Bundle onSavedStates) {
		super.onCreate(onSavedStates);
		setContentView(R.layout.vip_description_2015);

		include_TopCtrl("VIP 說明");
	
		SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
		name = settings.getString("name", "");
		pass = settings.getString("pass", "");

		// Without a connection the two buttons only show a toast and close the screen, and the
		// return skips binding billing and loading products.
		if (!myfunction.checkInternetConnection(getApplicationContext())){
			myfunction.showToast(getApplicationContext(), "目前網路不通, 無法進行購買!");
			vip_year_bt = (LinearLayout) findViewById(R.id.vip_year_bt);
			vip_month_bt = (LinearLayout) findViewById(R.id.vip_month_bt);

			vip_year_bt.setOnClickListener((v) -> {
					myfunction.showToast(getApplicationContext(), "目前網路不通,無法進行購買,請檢查網路狀態!1");
					finish();
			});
			
			vip_month_bt.setOnClickListener((v) -> {
					myfunction.showToast(getApplicationContext(), "目前網路不通,無法進行購買,請檢查網路狀態!2");
					finish();
			});

			return;
		} 

		proname1 = (TextView) findViewById(R.id.proname1);
		proname2 = (TextView) findViewById(R.id.proname2);
		vip_year_bt = (LinearLayout) findViewById(R.id.vip_year_bt);
		vip_month_bt = (LinearLayout) findViewById(R.id.vip_month_bt);

        //讓程式一開啟的時候，就將mServiceConn與Google Play的billing服務繫結起來
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous; mService is assigned later in mServiceConn.onServiceConnected.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

       	//設定要去Google Play上取得的項目
		ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("garrator_vip_yy");
		skuList.add("garrator_vip_mm");
        // ITEM_ID_LIST is the bundle key from which the billing getSkuDetails call reads the
        // product ids.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		pdialog = new ProgressDialog(VIP_description.this);
		pdialog.setMessage("取得購買資訊,請稍候....");
		// The user cannot cancel this dialog, so it stays until getgooglepro dismisses it in one
		// of its exit paths.
		pdialog.setCanceledOnTouchOutside(false);
		pdialog.setCancelable(false);
		pdialog.show();

		//0.5 秒後取得Google Play上的資訊 (物品名稱、定價……) 
		Handler handler = new Handler();
		// The runnable runs on the main thread after 500 ms, giving the bind time to deliver
		// mService; if mService is still null then, the call throws and the generic catch in
		// getgooglepro shows an error toast and dismisses the dialog.
		handler.postDelayed(getgooglepro, 500);

		vip_year_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payment_type="Y";
				// Year uses skuid2, the id kept for any product other than garrator_vip_mm; the
				// first argument is only printed.
				send_googlestore("year",skuid2);
			}
		});
		
		vip_month_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payment_type="M";
				send_googlestore("month",skuid1);
			}
		});	
   }

	/**
	 * Connection callbacks for the billing bind; they are the only writers of mService.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Asks the billing service for a purchase PendingIntent on a background thread, since the AIDL
	 * call is a blocking cross-process call, and launches it. API version 3 with type "inapp"
	 * requests a managed one-time product, and a fresh random UUID goes as the developer payload.
	 * Request code 1001 is what onActivityResult checks to pick up the result. If the bundle has
	 * no BUY_INTENT, nothing is launched and no message is shown.
	 */
	public void send_googlestore(String ptype, String skuid){
		
		System.out.println("aa ptype="+ptype);
		//與google服務溝通，取得購買用的PendingIntent
		new Thread(new Runnable() {
			@Override
			public void run() {

			try {
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), skuid,"inapp", UUID.randomUUID().toString());

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if(pendingIntent!=null&&pendingIntent.getIntentSender()!=null){
					
					try {
						startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), 
					                    Integer.valueOf(0), Integer.valueOf(0));//將intent啟動，到onActivityResult()中接收回傳的訊息
					} catch (IntentSender.SendIntentException e) {
						System.out.println("err3="+ e.toString());
						e.printStackTrace();
					}//end try 

				}//end if
		        }catch (RemoteException e) {
		    			System.out.println("error--->"+ e.toString());
					e.printStackTrace();
			}//end try 

	       }//end run
	    }).start();
	} //end send_googlestore

	/**
	 * Only request 1001 with RESULT_OK is handled: INAPP_PURCHASE_DATA is parsed as JSON and
	 * passed to add_new_order, while a cancelled purchase or any other result code does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       super.onActivityResult(requestCode, resultCode, data);
	       if (requestCode == 1001) {           //Google 回傳的值
	       	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	           String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	           String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	           
	           if (resultCode == RESULT_OK) {      //RESULT_OK=(-1)
				try {
					final JSONObject jo = new JSONObject(purchaseData);
					System.out.println("jo="+jo.toString());
					String sku = jo.getString("productId");
					


				//POST資料到網路
					add_new_order(jo);

					System.out.println("You have bought the " + sku + ". Excellent choice, adventurer!");
				}catch (JSONException e) {
					System.out.println("Failed to parse purchase data." + e.toString());
					e.printStackTrace();
				}//end try
		     }//end resultCode == RESULT_OK
		}//end requestCode == 1001
	} //end onActivityResult
	
    /**
     * Builds the payInfo JSON from the Play purchase (orderId, productId), today's date as
     * yyyy-MM-dd, the member name and payment_type, then posts it with the credentials and api key
     * as updateUserPayment on a background thread. Money is "999" for type Y and "99" for anything
     * else, so a month tap gives type M and money 99. If orderId or productId is missing, the
     * JSONException is printed and the object is sent with only the fields put before it.
     */
    void add_new_order(JSONObject tjson){
    	JSONObject jo = new JSONObject();
    	final Map<String, String> params = new LinkedHashMap<String, String>();
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			jo.put("source", "GOOGLE");
	        jo.put("tdate", dateFormat.format(now));
	        jo.put("transaction", tjson.getString("orderId"));
	        jo.put("memberid", name);
	        jo.put("type", payment_type);
	        if(payment_type.equals("Y"))
	        jo.put("money", "999");
	        else
	        jo.put("money", "99");
	        jo.put("numbers", "1");
	        jo.put("itemid", tjson.getString("productId"));
	            
		} catch (JSONException e) {
			e.printStackTrace();
		}//end try
             	
        params.put("username", name);
        params.put("password", pass);
        params.put("api_key", getResources().getString(R.string.api_key));
        params.put("lang", "zh_TW");
        params.put("payInfo", jo.toString());
		System.out.println("xxx."+jo.toString());			    	
        Log.v("jsonObject log----", jo.toString());
	    
	    Thread thread = new Thread(new Runnable() {
         @Override
         public void run() {
	
		  // Blocking network call, which is why it runs on this worker thread.
		  String[] json = webservice.sendPostDataToInternet("updateUserPayment", params);

			// json[0] is "error" when the request failed; otherwise json[1] holds the reply body.
			if (!json[0].equals("error")) {
				try {
						JSONObject jsonObj = new JSONObject(json[1]);
						// A reply with success_text counts as handled: status 1, 2, -1 and -2 each
						// get their own toast, any other status gets none, and getUserLevel runs
						// in every case; a reply without it shows error_text.
						if(!jsonObj.isNull("success_text")){
							if(jsonObj.getString("status").equals("1")){ //OK
								myfunction.showToast(getApplicationContext(), "訂購成功!");
							}else if(jsonObj.getString("status").equals("2")) //資料相同Ok
							myfunction.showToast(getApplicationContext(), "訂單已經存在且訂單資訊確認完成相符");
							else if(jsonObj.getString("status").equals("-1")) //error
							myfunction.showToast(getApplicationContext(), "訂單已經存在,但使用者帳號不同,請洽管理人員查詢");							
							else if(jsonObj.getString("status").equals("-2"))
							myfunction.showToast(getApplicationContext(), "訂單已經存在,但資訊不同,請洽管理人員查詢");

							// getUserLevel creates a ProgressDialog, so it is moved onto the UI
							// thread from this worker thread.
							runOnUiThread(() -> getUserLevel());

						}else{
						    //失敗
							myfunction.showToast(getApplicationContext(), jsonObj.get("error_text").toString());
						}
				} catch (JSONException e) {
				e.printStackTrace();myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
				}//end try
			}
			else{
				myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
			}//end if
          }//end run
         });//end thread
         thread.start();
	} //end add_new_order
	
   /**
    * Runs on the main thread via the Handler, reading product details for the ids in querySkus and
    * writing each title and price into the labels. RESPONSE_CODE 0 is success and 3 means billing
    * is unavailable for this API version; any other code is only printed. The normal path and both
    * catch blocks dismiss the loading dialog.
    */
   private Runnable getgooglepro = new Runnable(){
   		public void run() {

			try{
				System.out.println("ptype3");
				if(getPackageName() != null){
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);                 
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						System.out.println("ptype4");
					    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						for (String thisResponse : responseList) {
							String ptitle = null,price = null,sku = null;   
							JSONObject object;
							try {
									object = new JSONObject(thisResponse);
									sku = object.getString("productId");
									price = object.getString("price");
									ptitle = object.getString("title");
							} catch (JSONException e) {
							System.out.println("err2="+ e.toString());
							e.printStackTrace();
							}//end try   

							if (sku.equals("premiumUpgrade")){
							}
						    else if (sku.equals("gas")){
						    }

							System.out.println("ptitle="+ptitle+",price--->"+ price+",sku="+sku);
							// The greedy match strips everything from the first "(" to the last
							// ")", so "VIP Year (App)" becomes "VIP Year " and the price is
							// appended right after.
							Pattern p = Pattern.compile("\\((.*)\\)", Pattern.CASE_INSENSITIVE);
							Matcher m = p.matcher(ptitle);
							ptitle =  m.replaceAll("");
							// Only garrator_vip_mm goes to the month label; any other id, such as
							// garrator_vip_yy, fills skuid2 and the year label.
							if (sku.equals("garrator_vip_mm")){
								skuid1=sku;
								proname1.setText(ptitle+price);
							}
							else {
								skuid2=sku;
								proname2.setText(ptitle+price);
							}
						}//end for
					}
					else if(response == 3)
					{ //停用/未啟用google play billing系統
						myfunction.showToast(getApplicationContext(),"抱歉,Android系統版本過於老舊,無法進行購買\n,請先升級到最新的版本!");
					}//end if
					else{ //其它未知原因系統有問題
						System.out.println("ptype5="+String.valueOf(response));
					}//end if
				}//end if
				if(pdialog!=null)
				 pdialog.dismiss();

			}catch (RemoteException e ) {              
				System.out.println("error--->"+ e.toString());
				e.printStackTrace();
				if(pdialog!=null)
				 pdialog.dismiss();
			}
			catch(Exception e){
				myfunction.showToast(getApplicationContext(),"系統發生錯誤，請稍候再試一次!");
				if(pdialog!=null)
				 pdialog.dismiss();
			}//end try
		}
	};//end Runnable

	 /**
	  * Unbinds only while mService is set, that is after onServiceConnected and before any
	  * disconnect callback.
	  */
	 @Override
    public void onDestroy() {
      super.onDestroy();
      if (mService != null) {
         unbindService(mServiceConn);
      }
    }

	/**
	 * Shows the message in a long-text dialog; the OK button starts updateUserData so the stored
	 * profile catches up with the new level.
	 */
	private void MessageDialog(String message){
	
		LayoutInflater inflater = LayoutInflater.from(this);
		View view2 = inflater.inflate(R.layout.dialog_message_long, null);
		TextView Message01 = (TextView) view2.findViewById(R.id.Message01);
		  try{
				Message01.setText(message);	
		   }catch(Exception e){
				e.printStackTrace();
			} //end try
		new AlertDialog.Builder(VIP_description.this).setTitle("會員訊息").setView(view2)
		.setPositiveButton("確定", new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
	
		    updateUserData();

		}
		})
		.show();
	}  


	//get user level
	private void getUserLevel() {         	
	 
			// Fetches getUserProfile with the stored credentials while a modal progress dialog
			// shows. When the reply has a uid, it maps grade E, S or V to a level name, reads
			// vip_date, and shows nickname, level and expiry through MessageDialog on the UI
			// thread. For any other grade level_name keeps its previous value, null on first use;
			// a reply without uid shows nothing more.
			final Map<String, String> params = new LinkedHashMap<String, String>();

	        params.put("username", name);
	        params.put("password", pass);
	        params.put("api_key", getResources().getString(R.string.api_key));
	        params.put("lang", "zh_TW"); 

			System.out.println("params string 1="+ params.keySet());
			
		    //Show processing
			final ProgressDialog myDialog = ProgressDialog.show(this, "", "取得最新資料請稍候...",true);  
	        
	        new Thread(new Runnable() {
				@Override
				public void run() {
					String[] json = webservice.sendPostDataToInternet("getUserProfile", params);
					// Dismissed before the reply is checked, so the dialog closes on both success
					// and failure.
					if(myDialog!=null)
					myDialog.dismiss();
					System.out.println("response string 2="+ json.toString());
					if (!json[0].equals("error")) {
						try {
								AES kk = null;
								JSONObject jsonObj = new JSONObject(json[1]);
								if(!jsonObj.isNull("uid")){
							   
									kk = new AES(myfunction.GetFormatUid(jsonObj.getString("uid")), getApplicationContext());//change to aes
				
									if (jsonObj.getString("grade").equals("E"))
									level_name = "註冊會員";
							 		else if (jsonObj.getString("grade").equals("S"))
									level_name = "正式會員";
									else if (jsonObj.getString("grade").equals("V"))			   		
									level_name = "VIP會員";//VIP會員
							 		
							 		vip_date = jsonObj.getString("vip_date");

									final String content = jsonObj.getString("nickname") + "您好,\n";

									String message = content + "目前等級為:" + level_name + "\n,到期日為:" + vip_date;
									runOnUiThread(() -> MessageDialog(message));
							    
								}//end if    
						} catch (JSONException e) {
							e.printStackTrace();
						}//end try      
				    }else{
					   myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
					}//end if
				}//end run
			}).start();

 	}//end getlevel

	//updateUserData
	private void updateUserData() {
	         
	            // Calls getUserProfile again and, when a uid comes back, replaces the whole "user"
	            // preference file with the returned profile plus the current name and pass. Error
	            // id -7 shows the server's error_text; any other reply without uid shows a generic
	            // message followed by the raw reply.
	            final Map<String, String> params = new LinkedHashMap<String, String>();
	        
	            params.put("username", name);
	            params.put("password", pass);
	            params.put("api_key", getResources().getString(R.string.api_key));
	            params.put("lang", "zh_TW"); 
				final ProgressDialog myDialog = ProgressDialog.show(this, "", "更新資料請稍候...",true);
	            new Thread(new Runnable() {
					@Override
					public void run() {
						String[] json = webservice.sendPostDataToInternet("getUserProfile", params);

						if (!json[0].equals("error")) {
							try {
									AES kk = null;
									JSONObject jsonObj = new JSONObject(json[1]);
									if(!jsonObj.isNull("uid")){
									// The AES key comes from the formatted uid, so code1 and code2
									// below are encrypted with a key tied to this account.
									kk = new AES(myfunction.GetFormatUid(jsonObj.getString("uid")), getApplicationContext());//change to aes

									//request ok
									SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
										
									// clear() drops every existing key first, so only the keys
									// written below survive the commit; this is why name and pass
									// are written back from the fields.
									editor.clear();
									editor.putString("uid", jsonObj.getString("uid"));
									editor.putString("name",name);
									editor.putString("pass",pass);
									editor.putString("nickname",jsonObj.getString("nickname"));
									editor.putString("sex",jsonObj.getString("sex"));
									editor.putString("lifestyle",jsonObj.getString("lifestyle"));
									editor.putString("lifestyle_string",jsonObj.getString("lifestyle_string"));
									editor.putString("starsign",jsonObj.getString("starsign"));
									editor.putString("starsign_string",jsonObj.getString("starsign_string"));
									editor.putString("grade",jsonObj.getString("grade"));           
									editor.putString("grade_string",jsonObj.getString("grade_string"));
									editor.putString("vip_date",jsonObj.getString("vip_date"));
					 
									//以加密形式儲存
									editor.putString("code1",kk.EncryptAES(jsonObj.getString("grade")));
									editor.putString("code2",kk.EncryptAES(jsonObj.getString("vip_date")));
									// commit() writes synchronously, which is acceptable here
									// because this code runs on the worker thread.
									editor.commit();

									myfunction.showToast(getApplicationContext(), "更新成功");//Toast 一下
								}else if(jsonObj.get("error_id").toString().equals("-7"))
									myfunction.showToast(getApplicationContext(), jsonObj.get("error_text").toString());
								else{ //error
									myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
								myfunction.showToast(getApplicationContext(), json[1]);
							}//end if
						} catch (JSONException e) {
							e.printStackTrace();
						}//end try      
					}else{
							myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
					}//end if
 
		  			// Reached after every branch, including a caught JSONException, so the dialog
		  			// closes whatever the reply was.
		  			if(myDialog!=null)
					myDialog.dismiss();

					}
				}).start();

    	}//end updateUserData
}
