/*
 * Scans an electronic-invoice QR code and returns its fields to the caller as a Bundle through
 * setResult. There are two routes. One is the embedded ZXingScannerView, started once the CAMERA
 * permission is held, whose QR results go to setQrcode. The other is the scan button, which
 * launches an external "com.google.zxing.client.android.SCAN" app (request 1) or, when none is
 * installed, the bundled CaptureActivity (request 0), with results handled in onActivityResult.
 * Each route needs at least 77 characters and then slices fixed offsets: number 0–10, date 10–17,
 * code 17–21, hexadecimal total 29–37 and VAT number 45–53. Success and parse failure both finish
 * the activity, and failures also show a toast.
 */
package com.garrator.tolink;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class Charge_scan extends MyActivity {

    /**
     * Embedded camera view from the layout. It is stopped in onStop and started again by onRestart
     * and after each non-QR result.
     */
    private ZXingScannerView zXingScannerView;

    @Override
    protected void onStop() {
        // Releases the camera whenever the screen is hidden, including while an external scanner
        // activity is in front.
        zXingScannerView.stopCamera();
        super.onStop();
    }

    /**
     * Starts the embedded camera again when the screen is shown again, if the camera is granted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openQRCamera();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_scan);
        include_TopCtrl("掃描發票");
        final Button start_scan_bt = (Button) findViewById(R.id.start_scan_bt);
        zXingScannerView = (ZXingScannerView) findViewById(R.id.ZXingScannerView_QRCode);

        // Below API 23 the permission is granted at install, so the camera opens at once. Request
        // code 100 must match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, 100);
            }else{
                openQRCamera();
            }
        }else{
            openQRCamera();
        }

        start_scan_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // queryIntentActivities lists installed apps that handle the SCAN action. With
                // none, the bundled CaptureActivity is used with request code 0; otherwise the
                // external app gets request code 1, which onActivityResult reads differently.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                PackageManager packageManager = getPackageManager();
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (activities.size() == 0) {
                    // 沒有偵測到掃描QRCode的App，就進到這，改用內建的
                    Intent intent1 = new Intent();
                    intent1.setClass(Charge_scan.this, CaptureActivity.class);
                    startActivityForResult(intent1, 0);
                }else {
                    intent.putExtra("SCAN_MODE", "SCAN_MODE");
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    /**
     * Re-registers the handler and starts the camera. A non-QR result calls this again to keep
     * scanning, while a QR result goes to setQrcode, which always finishes the activity.
     */
    private void openQRCamera(){
        zXingScannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result result) {
                if(result.getBarcodeFormat() == BarcodeFormat.QR_CODE){
                    setQrcode(result.getText());
                }else{
                    openQRCamera();
                }
            }
        });
        zXingScannerView.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Any other request code, a denial or an empty result only shows a toast; the camera stays
        // off.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openQRCamera();
        }else{
            Toast.makeText(Charge_scan.this, "未取得相機權限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 0 and 1 are both mapped to the library's REQUEST_CODE so IntentIntegrator
        // parses them. Other codes get a null result and fall through to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult((requestCode == 0 || requestCode == 1) ? IntentIntegrator.REQUEST_CODE : requestCode, resultCode, intent);
        if(scanResult == null){
            super.onActivityResult(requestCode, resultCode, intent);
            return ;
        }
        // Request 1 reads the raw "SCAN_RESULT" extra. Result codes other than OK and CANCELED do
        // nothing and leave the activity open.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                String contents = intent.getStringExtra("SCAN_RESULT");

                //檢查是否符合電子發票 Qrcode規範...
                if ( contents.length()<77 ){
                    Toast.makeText(this, "不符合電子發票Qrcode規範", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    bruce_log("qrcode ="+contents);
                    System.out.println("contents---"+contents);
                    try {
                        Bundle b = new Bundle();
                        b.putString("zqrcode", contents.substring(17, 21));
                        b.putString("invoice_number", contents.substring(0, 10));
                        String day = contents.substring(10, 17);
                        // The int sum runs first, from the left: "1120305" gives 1911+112=2023,
                        // then "-03-05". A non-digit year throws and is caught below.
                        b.putString("invoice_day", 1911 + Integer.parseInt(day.substring(0, 3)) + "-" + day.substring(3, 5) + "-" + day.substring(5, 7));
                        // The total is eight hexadecimal digits: "0000012C" gives "300". Non-hex
                        // text, or a value above 7FFFFFFF, throws NumberFormatException.
                        b.putString("invoice_money_total", String.valueOf(Integer.parseInt(contents.substring(29, 37), 16)) );
                        b.putString("invoice_VAT_number", contents.substring(45, 53));
                        setResult(RESULT_OK, new Intent().putExtras(b));
                        finish();

                    }catch (Exception e){
                        Toast.makeText(this, "不符合電子發票Qrcode規範#2", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

            }else if(resultCode == RESULT_CANCELED){
                Toast.makeText(this, "取消掃描", Toast.LENGTH_LONG).show();
                finish();
            }
        }else {
            if (resultCode == RESULT_OK) {
                String contents = scanResult.getContents();
                //檢查是否符合電子發票 Qrcode規範...
                // A stray leading character (see below) needs one more character.
                if ( contents.length()<77 || (contents.length()==77 && !(contents.charAt(0)>='A' && contents.charAt(0)<='Z')) ){
                    Toast.makeText(this, "不符合電子發票Qrcode規範", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    char head = contents.charAt(0);
                    // A non-letter first character is dropped and the next 77 characters are kept.
                    // The check above guarantees length 78 or more here, so substring(1, 78) is in
                    // range.
                    if (!(head>='A' && head<='Z')){
                        contents = contents.substring(1, 78);
                        System.out.println("some error");
                    }
                    bruce_log("qrcode ="+contents);
                    try {
                        Bundle b = new Bundle();
                        b.putString("zqrcode", contents.substring(17, 21));
                        b.putString("invoice_number", contents.substring(0, 10));
                        String day = contents.substring(10, 17);
                        b.putString("invoice_day", 1911 + Integer.parseInt(day.substring(0, 3)) + "-" + day.substring(3, 5) + "-" + day.substring(5, 7));
                        System.out.println("contents---]"+contents+"[");
                        System.out.println("invoice_number---"+contents.substring(0, 10)+","+contents.substring(0, 10).length());
                        System.out.println("zqrcode---"+contents.substring(17, 21));
                        System.out.println("invoice_day1---"+contents.substring(0, 3));
                        System.out.println("invoice_day2---"+contents.substring(3, 5));
                        System.out.println("invoice_day3---"+contents.substring(5, 7));
                        System.out.println("invoice_money_total---"+contents.substring(29, 37));
                        System.out.println("invoice_VAT_number---"+contents.substring(45, 53));
                        // The same hexadecimal rule as the request-1 branch applies, with the same
                        // catch.
                        b.putString("invoice_money_total", String.valueOf(Integer.parseInt(contents.substring(29, 37), 16)) );
                        b.putString("invoice_VAT_number", contents.substring(45, 53));
                        setResult(RESULT_OK, new Intent().putExtras(b));
                        finish();
                    }catch (Exception e){
                        Toast.makeText(this, "不符合電子發票Qrcode規範#2", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "取消掃描", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Same parsing as onActivityResult for results from the embedded camera, without the
     * leading-character trim. A string shorter than 77 characters is rejected before any substring
     * is taken.
     */
    private void setQrcode(String qrcode){
        //檢查是否符合電子發票 Qrcode規範...
        if ( qrcode.length()<77 ){
            Toast.makeText(this, "不符合電子發票Qrcode規範", Toast.LENGTH_LONG).show();
            finish();
        }else{
            try{
                Bundle b = new Bundle();
                b.putString("zqrcode", qrcode.substring(17, 21));
                b.putString("invoice_number", qrcode.substring(0, 10));
                String day = qrcode.substring(10, 17);
                // "YYYMMDD" becomes "(1911+YYY)-MM-DD", where the year is a number and the month
                // and day are copied as text.
                b.putString("invoice_day", 1911 + Integer.parseInt(day.substring(0, 3)) + "-" + day.substring(3, 5) + "-" + day.substring(5, 7));
                // The hexadecimal total is converted to decimal text, and any parse error is
                // caught below.
                b.putString("invoice_money_total", String.valueOf(Integer.parseInt(qrcode.substring(29, 37), 16)) );
                b.putString("invoice_VAT_number", qrcode.substring(45, 53));
                setResult(RESULT_OK, new Intent().putExtras(b));
                finish();
            }catch (Exception e){
                Toast.makeText(this, "不符合電子發票Qrcode規範#2", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    void bruce_log(String msg){
    }

}
