/*
 * Shows a web page in a WebView, picked by the "type" and "api" extras of the starting intent,
 * behind a spinner that closes when the page finishes loading. onCreate first sends users with no
 * stored name to Login unless the type is "hyperlink". It may then ask for the local password
 * before a "report" page, sets the title, and loads either an auto-login URL built by WebAppKey or
 * the "api" value itself. dialog() runs on the main thread through handler_password and, on a
 * correct password, marks the shared GlobalVariable so the prompt is not shown again while the
 * app's process lives.
 */
package com.garrator.tolink;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.garrator.tolink.Library.WebAppKey;

import java.lang.reflect.Field;

public class WebLink extends MyActivity {

    /**
     * Builds the auto-login URL from the stored user name, password and page name when the type is
     * "auto_login".
     */
    WebAppKey webkey = new WebAppKey();

    private String password = "";
    /**
     * Local unlock password from the "setting" preferences; onCreate reads it before dialog()
     * compares the user's input against it.
     */
    private String password_local = "";

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.weblink);

        //設置等待提示訊息
        String LoadingMsg = getResources().getString(R.string.loading_msg);
        String Title = "";

        //myDialog　轉圈等待提示框(若webView處理完畢，會關閉此提示框)
        final ProgressDialog myDialog = android.app.ProgressDialog.show(WebLink.this,
                "", LoadingMsg, true);

        //設定webview的相關屬性
        WebView mWebView=(WebView) findViewById(R.id.autologin_wv);

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient());

        SharedPreferences user_local = getSharedPreferences("user", 0);
        String name = user_local.getString("name", "");
        String pass = user_local.getString("pass", "");

        Bundle bundle = this.getIntent().getExtras();

        // Both "type" and "api" must be present in the extras; "api" serves as the page name and,
        // for types other than "auto_login", as the URL that is loaded.
        final String button_api = bundle.getString("type").toString();
        String weblinkname = bundle.getString("api").toString();
        final String weblink = bundle.getString("api").toString();

        Button toInstructions = findViewById(R.id.weblink_description_bt);

        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        //拿取引索卡[user]
        if(!button_api.equals("hyperlink") && sharedPreferences.getString("name", "").equals("")) {
            Intent intent = new Intent();
            myfunction.showToast(getApplicationContext(), "請先登入,才能繼續使用功能喔" + button_api);
            intent.setClass( WebLink.this,com.garrator.tolink.Login.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
            finish();
            // The spinner was already shown before this check, so it has to be closed here too.
            myDialog.dismiss();
            return;
        }

        SharedPreferences setting_local = getSharedPreferences("setting", 0);
        String checkpass = setting_local.getString("pass", "");
        password_local = setting_local.getString("password", "");

        try {
            globalVariable = (GlobalVariable) getApplicationContext();
            String InputPassOver = globalVariable.InputPassOver;

            // The prompt appears only for "report" pages, only when the local password option is
            // "true", and only while InputPassOver is still empty, meaning no correct password has
            // been entered yet in this process.
            if(weblinkname.equals("report") && checkpass.equals("true") && InputPassOver.equals("")){
                dialog();
            }
        } catch ( Exception er ) {
            System.out.print( "myDialog.ddismiss error" + er.toString() );
        }

        if(weblinkname.equals("report"))
            Title = " 統計";
        if(weblinkname.equals("notify")){
            toInstructions.setVisibility( View.GONE );
            Title = "通知";
        }
        if(weblinkname.equals("tools")){
            toInstructions.setVisibility( View.GONE );
            Title = "網站";
        }
        // The title stays empty for page names other than the three handled above.
        include_TopCtrl(Title);

        toInstructions.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.books.example/mobile/books.php?uLv2=114#page117");
                Intent intent_bu = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent_bu);
            }
        } );

        //透過WebViewClient，覆寫網頁讀取完畢後的動作(主要關閉讀取中提示視窗)
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                }catch(Exception er){
                    System.out.print("myDialog.ddismiss error");
                }
                super.onPageFinished(view, url);
            }
        });

        // Example: a start with type "auto_login" and api "report" loads webkey.getWebAppKey(name,
        // pass, "report"); any other type loads the "api" string as it stands.
        if(button_api.equals("auto_login")) {
            mWebView.loadUrl(webkey.getWebAppKey(name, pass, weblinkname));
        }else{
            mWebView.loadUrl(weblink);
        }
    }

    /**
     * Created along with the activity, so runnables posted from dialog() run on the main thread's
     * looper.
     */
    Handler handler_password = new Handler(  );

    private void dialog(){
        handler_password.post( new Runnable() {
            @Override
            public void run() {

                final View dialogView = LayoutInflater.from( WebLink.this )
                        .inflate( R.layout.dialog_adapter, null );
                final AlertDialog dialog = new AlertDialog.Builder( WebLink.this ).create();

                dialog.setTitle("請輸入您的本機密碼");
                dialog.setView( dialogView );

                // Back presses and outside taps cannot close the dialog, so the OK button is the
                // only way out.
                dialog.setCanceledOnTouchOutside( false );
                dialog.setCancelable( false );

                dialog.setButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText password_input = (EditText)dialogView.findViewById( R.id.edittext );
                        // On a match, setting Dialog's private mShowing to true lets the dismiss
                        // that follows a button click close the dialog; if the reflection fails,
                        // the dialog is dismissed directly.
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
                        }else{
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

                // Skips showing when the activity is already closing, because the post can run
                // after finish().
                if ( !isFinishing() ) {
                    dialog.show();
                }
            }
        });
    }

}
