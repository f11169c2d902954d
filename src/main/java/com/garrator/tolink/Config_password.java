/*
 * Offers two password actions for the signed-in account, each opened by tapping its layout row:
 * changing the password and re-verifying it. Both use the account name and password read from the
 * user preferences in onCreate, send the guest account to Experience, and require a connection
 * before any dialog is shown. A change posts the typed old password plus the new one, wrapped in a
 * records JSON object, to updateUserProfile; a verification posts the typed password to UserLogin.
 * Each request runs on its own thread, and on a success_text reply the new or verified password is
 * written to the preferences and to the pass field.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrator.tolink.Library.WebService;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config_password extends MyActivity {
	private WebService webservice=new WebService(); //web service
	
	private TextView star_tv;
	private TextView sex_tv;
	
	private String name="";
	private String pass="";
	/**
	 * Input type of the old-password field captured when the change dialog opens; each toggle ORs
	 * a password variation into this base so the field's other type flags are kept.
	 */
	private int defaultIType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_password);
		
		include_TopCtrl("密碼設定");
		
		//取得目前使用者的name與password
		SharedPreferences settings=getSharedPreferences("user", 0);
        name=settings.getString("name", "");
        pass=settings.getString("pass", "");
        
		// Both rows share one listener that branches on the clicked view's id; a row absent from
		// the layout is skipped by the null check.
		final int[] myLinearLayout = new int[] {R.id.config_password_reset,
												R.id.config_password_validation};
		
		for ( int i=0; i<myLinearLayout.length; i++ ){
			LinearLayout view = (LinearLayout) findViewById(myLinearLayout[i]);
			if ( view!=null ){
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.config_password_reset://修改密碼
							// The guest account cannot change its password and is routed to
							// Experience instead.
							if (name.equals("guest@app.example")) {
								Experience();
							}else {
								
								if(myfunction.checkInternetConnection(getApplicationContext())){
									LayoutInflater inflater = LayoutInflater.from(Config_password.this);
									final View dialogView = inflater.inflate(R.layout.dialog_adapter_usernewpass, null);
									
									final CheckBox box=(CheckBox)dialogView.findViewById(R.id.checkBox1);
									final EditText edit1=(EditText)dialogView.findViewById(R.id.EditText1);
									final EditText edit2=(EditText)dialogView.findViewById(R.id.EditText2);
									final EditText edit3=(EditText)dialogView.findViewById(R.id.EditText3);

									// Captured before edit1 is altered, so each newly inflated
									// dialog starts from that field's own base type.
									defaultIType=edit1.getInputType();
									edit1.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									edit2.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									edit3.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);

									box.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// Checked shows all three fields as plain text;
											// unchecked masks them again and uses setSelection to
											// put each cursor back at the end of its existing text
											// after the type change.
											if(box.isChecked()){
										        edit1.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
										        edit2.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
										        edit3.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
											}else{
										        edit1.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
										        edit1.setSelection(edit1.getText().length());
										        edit2.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
										        edit2.setSelection(edit2.getText().length());
										        edit3.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);		
										        edit3.setSelection(edit3.getText().length());
											}
										}
									});
									
									new AlertDialog.Builder(Config_password.this)
									.setTitle("密碼變更")  
									.setView(dialogView)
 		        			
									//取消更改
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) { 
											try {
												// Setting the private mShowing flag on the dialog's
												// superclass to true lets the dismissal that follows
												// a button click close the dialog normally.
												Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
												field.setAccessible(true);
												field.set(dialog, true);
											}
											catch (Exception e) {
												e.printStackTrace();
											}
										} 
									}).setPositiveButton("變更", new DialogInterface.OnClickListener() {									
										public void onClick(DialogInterface dialog, int id) {
											// Same views as edit1 to edit3 above, looked up again
											// from dialogView.
											EditText edit1=(EditText)dialogView.findViewById(R.id.EditText1);
											EditText edit2=(EditText)dialogView.findViewById(R.id.EditText2);
											EditText edit3=(EditText)dialogView.findViewById(R.id.EditText3);
											
											String oldpass=edit1.getText().toString();
											String newpass1=edit2.getText().toString();
											String newpass2=edit3.getText().toString();

											// Checks run in order: the two new entries must match,
											// then the new password must be 6 to 12 characters
											// long; for example length 5 or 13 fails, while 6 and
											// 12 pass.
											if (newpass1.equals(newpass2)) {
												// UrMoney向後台取得JSON的資料
												if (newpass1.length()>5 && newpass1.length()<13) {
													JSONObject json=new JSONObject();
													
													try {

														json.put("newpassword", newpass1);
														
													} catch (JSONException e) {
														e.printStackTrace();
													}

													final Map<String,String> params = new LinkedHashMap<String,String>();
													params.put("username", name); 
													// The old password typed in the dialog, not the
													// stored pass, authenticates this request.
													params.put("password", oldpass);
													params.put("api_key", getResources().getString(R.string.api_key));
													params.put("lang", "zh_TW");
									      			params.put("records", json.toString());

													// Final copy so the background runnable can store
													// the new password after a successful reply.
													final String newpass1_seq=newpass1;
													new Thread(new Runnable() {			
									    	    		@SuppressWarnings("static-access")
														public void run() {
									    	    			
									    	    			String []rtn=webservice.sendPostDataToInternet("updateUserProfile", params);

									    	    			if(!rtn[0].equals("error")){
									    	    				try {
									    	    					JSONObject json=new JSONObject(rtn[1]);
									    	    					
									    	    					if(json.isNull("success_text")){
									    	    						myfunction.showToast(getApplicationContext(), json.get("error_text").toString());
									    	    					}else{
						    	    									// The new password is persisted only after a
						    	    									// success_text reply, so the stored password changes
						    	    									// only when the server accepts the change.
						    	    									SharedPreferences settings=getSharedPreferences("user", 0);
						    	    									SharedPreferences.Editor PE =settings.edit();
						    	    									PE.putString("pass", newpass1_seq);
						    	    									PE.commit();
						    	    									pass=newpass1_seq;  //將更新過的密碼放入變數
						    	    									myfunction.showToast(getApplicationContext(), "密碼已更改");
									    	    					}
									    	    						
		    	    								        		
		    	    				    					} catch (JSONException e) {
		    	    				    						myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
		    	    				    						e.printStackTrace();
		    	    				    					}
									    	    			}else{
									    	    				myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
									    	    			}
									    	            }
									    	    	}).start();
														
														// The flag is set to true so the dialog closes once
														// the request has started.
														try {
															Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
															field.setAccessible(true);
															field.set(dialog, true);
														}
														catch (Exception e) {
															e.printStackTrace();
														}
												}else{
													// Setting the flag to false keeps the dialog open
													// after this click, so the user can retype after the
													// toast; the mismatch branch below does the same.
													try {
														Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
														field.setAccessible(true);
														field.set(dialog, false);
													}
													catch (Exception e) {
														e.printStackTrace();
													}
													myfunction.showToast(getApplicationContext(), "抱歉,所輸入的密碼太短.請重新6~12個字");
												}
											}else{
												try {
													Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(dialog, false);
												}
												catch (Exception e) {
													e.printStackTrace();
												}
												// 開啟Toast
												myfunction.showToast(getApplicationContext(), "新密碼與重新輸入密碼不符");
											}
										
										} 
									}).show();
								}else{
									myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
								}
							}
							
							break;
							
						case R.id.config_password_validation://密碼驗證
							if (name.equals("guest@app.example")) {
								Experience();
							}else {
								
								if(myfunction.checkInternetConnection(getApplicationContext())){
									LayoutInflater inflater = LayoutInflater.from(Config_password.this);
									final View dialogView = inflater.inflate(R.layout.dialog_adapter, null);
									
									new AlertDialog.Builder(Config_password.this)
									.setTitle("請輸入您的密碼")
									.setView(dialogView)
 		
									.setPositiveButton("確定", new DialogInterface.OnClickListener() {									
										public void onClick(DialogInterface dialog, int id) {
											// The typed password is checked by a UserLogin call
											// with the stored account name; a success reply makes
											// it the stored password.
											EditText edit=(EditText)dialogView.findViewById(R.id.edittext);
											final String passv=edit.getText().toString();
											
											final Map<String,String> params = new LinkedHashMap<String,String>();
											
											params.put("username", name); 
											params.put("password", passv);
											params.put("api_key", getResources().getString(R.string.api_key));
											params.put("lang", "zh_TW");
											
											new Thread(new Runnable() {			
							    	    		@SuppressWarnings("static-access")
												public void run() {
							    	    			String[] rtn=webservice.sendPostDataToInternet("UserLogin", params);

							    	    			if(!rtn[0].equals("error")){
							    	    				JSONObject json;
							    						try {
							    							json = new JSONObject(rtn[1]);
							    							if(json.isNull("success_text")){
							    								String error_str=json.get("error_text").toString();
							    								
							    								myfunction.showToast(getApplicationContext(), error_str);
							    							}else{
							    								// commit writes the preference synchronously, here
							    								// on the worker thread rather than the UI thread.
							    								SharedPreferences settings=getSharedPreferences("user", 0);
							    								SharedPreferences.Editor PE=settings.edit();
							    								PE.putString("pass", passv);
							    								PE.commit();
							    								pass=passv;
							    								myfunction.showToast(getApplicationContext(), "密碼驗證通過，可繼續使用各項功能");
							    							}
							    						} catch (JSONException e) {
							    							myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
															e.printStackTrace();
														}    	    					
							    	    			}else{
							    	    				// A transport failure here shows error_400, whereas
							    	    				// the change action shows no_net for the same case.
							    	    				myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
							    	    			}
										        }
											}).start();
											
										} 
									}).show();
								}else{
									myfunction.showToast(getApplicationContext(), getString(R.string.no_net));
								}
							}
							
							break;
						}					
					}
				});
			}
		} 
	}
}
