/*
 * Splash screen that shows the version, waits, then routes the user to the guide, to Index or to
 * Login. On a first run, onCreate opens the guide after five seconds. Otherwise it calls
 * checkUserInfo, at once if the intent carries "guide_over" = "1", or after five seconds through
 * mHandler. checkUserInfo trims the stored charge settings and downgrades an expired "V"
 * membership to "S". It then decides on a worker thread between Login, Index, or the local
 * password dialog, which leads to Index on a correct entry. ToNext performs the navigation and
 * closes this screen.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.Myfunction;

import java.lang.reflect.Field;
import java.util.Date;

public class Welcome extends MyActivity {
    /**
     * 延遲切換主頁面標記
     */
    private static final int SWITCH_MAINACTIVITY = 1000;
    private static final int SWITCH_GUIDACTIVITY = 1001;
    /**
     * 是否是第一次進入的SharedPreferences Name
     */
    private static final String SHAREDPREFERENCES_NAME = "my_pref";
    /**
     * 是否是第一次進入的KEY
     */
    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
    private static String[] VERIFY_HOST_NAME_ARRAY = new String[0];
    private TextView versionText;
    /**
     * 跳頁設定
     */
    Intent intent = new Intent();

    private String password = "";
    /**
     * Local unlock password from the "setting" preferences, loaded in checkUserInfo and compared
     * in dialog().
     */
    private String password_local = "";
    public Myfunction myfunction = new Myfunction();

    /**
     * Message codes: SWITCH_MAINACTIVITY runs checkUserInfo and SWITCH_GUIDACTIVITY opens
     * GuideActivity. The handler is created with the activity, so its delayed messages run on the
     * main thread; onDestroy removes them so no navigation happens after the screen is gone.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SWITCH_MAINACTIVITY:
                    checkUserInfo();
                    break;

                case SWITCH_GUIDACTIVITY:
                    Intent intent = new Intent();
                    intent.setClass(Welcome.this, GuideActivity.class);
                    startActivity(intent);
                    Welcome.this.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        versionText = (TextView) findViewById(R.id.versionText);
        String versionCode = getString(R.string.version) + " 2.10.7";
        versionText.setText(versionCode);
        /**
         * 判斷是否是第一次開啟應用程序
         */
        boolean isFirstIn = isFirstEnter(this,
                com.garrator.tolink.Welcome.this.getClass().getName());

        globalVariable = (GlobalVariable) getApplicationContext();

        // 判斷程序與第幾次運行，如果是第一次運行則跳轉到引導界面，否則跳轉到主界面
        if (isFirstIn) {
            mHandler.sendEmptyMessageDelayed(SWITCH_GUIDACTIVITY, 5000);
        } else {// 跳過引導頁面

            //do 自動登入Code - start
            String authorized = null;
            // Without extras the bundle is null and getString throws; the exception is caught and
            // authorized stays null, so the delayed path is taken.
            Bundle bundle = this.getIntent().getExtras();
            try {
                authorized = bundle.getString("guide_over");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (authorized != null && authorized.equals("1")) {
                checkUserInfo();
            } else {
                mHandler.sendEmptyMessageDelayed(SWITCH_MAINACTIVITY, 5000);
            }
            //do 自動登入Code - end

        }

    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null); //離開時取消延遲切換
        super.onDestroy();
    }

    ////////////////////////////////////讀取user - start////////////////////////////////////
    void checkUserInfo() {
        SharedPreferences user_local = getSharedPreferences("user", 0);
        String name = user_local.getString("name", "");
        String pass = user_local.getString("pass", "");
        // Kept in a field because the worker thread below checks it for emptiness.
        this.password = pass;
        String code1 = user_local.getString("code1", "");
        String code2 = user_local.getString("code2", "");
        String uid = user_local.getString("uid", "");

        SharedPreferences setting_local = getSharedPreferences("setting", 0);
        String checkpass = setting_local.getString("pass", "");
        this.password_local = setting_local.getString("password", "");

        SharedPreferences charge_config = getSharedPreferences("charge_config", 0);

        // Every "charge_config" entry is cleared except "layout", which is read first and written
        // back.
        SharedPreferences.Editor editor = charge_config.edit();
        String layout = charge_config.getString("layout", "");

        editor.clear();
        editor.putString("layout",layout);
        editor.apply();

        // The membership check runs only when a uid is stored, because the uid seeds the AES key.
        if(!uid.equals("")) {
            AES Aes = new AES(myfunction.GetFormatUid(uid), getApplicationContext());
            String code1NBank = Aes.DecryptAES(code1,true);

            //檢驗會員狀態
            int user_code = 1;
            // Only a code1 that decrypts to "V" has its expiry checked, and code2 must decrypt to
            // a yyyy-MM-dd date. Example: if the decrypted date is the day before today, now is
            // later, so user_code becomes 0; a code2 that fails to parse also gives 0.
            if(code1NBank != null && code1NBank.equals("V")){
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = simpleDateFormat.parse(Aes.DecryptAES(code2,Boolean.valueOf(false)));
                    Date now = new Date();

                    if(now.getTime() > date.getTime()){
                        user_code = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    user_code = 0;
                }

                // An expired or unreadable membership is rewritten as grade "S", with code1
                // re-encrypted to match.
                if(user_code == 0) {
                    SharedPreferences.Editor editor_check = getSharedPreferences("user", 0).edit();
                    editor_check.putString("code1", Aes.EncryptAES("S"));
                    editor_check.putString("grade", "S");
                    editor_check.putString("grade_string", "正式會員");
                    editor_check.apply();
                }
            }
        }

        Thread aync_checkBookId;
        // Routing: an empty code1, password or name goes to Login through ToNext(1); otherwise a
        // local password option of "true" shows dialog(), and anything else goes to Index. code1
        // here is the value read before any downgrade above.
        aync_checkBookId = new Thread(() -> {
            try {
                if(code1.equals("") || password.equals("") || name.equals("")){
                    ToNext(1);
                }else{
                    if(checkpass.equals("true")){
                        // dialog() posts its work to the main-thread handler, so the dialog is
                        // built there rather than on this worker.
                        dialog();
                    }else{
                        ToNext(0);
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                myfunction.showToast( getApplicationContext(), e.toString() );
            }
        } );
        aync_checkBookId.start();
    }

    /**
     * Case 0 opens Index and any other value opens Login. The shared intent field is reused, and
     * this screen finishes so that Back does not return to it.
     */
    private void ToNext(int Case){
        switch (Case){
            case 0:
                intent.setClass(Welcome.this, Index.class);
                break;
            default:
                intent.setClass(Welcome.this, Login.class);
        }

        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(intent);

        Welcome.this.finish();
    }

    ////////////////////////////////////讀取user - end////////////////////////////////////

    ////////////////////////////////////檢查是否第一次進 - start////////////////////////////////////
    private boolean isFirstEnter(Context context, String className) {
        // A null context or a blank class name counts as not a first entry.
        if (context == null || className == null
                || "".equalsIgnoreCase(className))
            return false;
        String mResultStr = context.getSharedPreferences(SHAREDPREFERENCES_NAME,
                Context.MODE_PRIVATE).getString(KEY_GUIDE_ACTIVITY, "");// 取得不到會返回""
        // Any stored value other than "false", ignoring case, means a first entry, and so does the
        // "" default when nothing is stored; in those cases the guide is shown.
        if (mResultStr.equalsIgnoreCase("false"))
            return false;
        else
            return true;

    }
    ////////////////////////////////////檢查是否第一次進 - end////////////////////////////////////

    Handler handler = new Handler();

    /**
     * Same unlock prompt as in WebLink, but a correct password also moves on to Index. Setting
     * InputPassOver to "over" lets WebLink skip its own prompt later in the same process.
     */
    private void dialog(){
        handler.post( () -> {

            final View dialogView = LayoutInflater.from( this)
                    .inflate( R.layout.dialog_adapter, null );
            final AlertDialog dialog = new AlertDialog.Builder( this ).create();

            dialog.setTitle("請輸入您的本機密碼");
            dialog.setView( dialogView );

            dialog.setCanceledOnTouchOutside( false );
            dialog.setCancelable( false );

            dialog.setButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EditText password_input = dialogView.findViewById( R.id.edittext );
                    // Correct entry: mShowing true lets the automatic dismiss after the click
                    // close the dialog; if the reflection fails, the dialog is dismissed directly.
                    if(password_input.getText().toString().equals( password_local )){
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        }catch (Exception e){
                            e.printStackTrace();
                            if(dialog != null)
                                dialog.dismiss();
                        }
                        globalVariable.InputPassOver = "over";
                        ToNext(0);
                    }else{
                        // Wrong entry: mShowing false makes the automatic dismiss skip the dialog,
                        // so it stays open for a retry; if the reflection fails, a fresh dialog is
                        // posted.
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        }catch (Exception e){
                            e.printStackTrace();
                            dialog();
                        }

                        myfunction.showToast(getApplicationContext(), "密碼錯誤");
                    }
                }
            });

            // The post can run after the activity has finished, so the dialog is shown only while
            // it is still alive.
            if ( !isFinishing() ) {
                dialog.show();
            }

        });
    }
}
