// Stand-in for the scan screen that the app bundled from the com.zijunlin ZXing demo, which no
// package registry serves. It shows a ZXingScannerView (the stand-in, fed by onFrame) and returns
// RESULT_OK with the text in "SCAN_RESULT" (and its format in "SCAN_RESULT_FORMAT"), or
// RESULT_CANCELED on back.
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CaptureActivity extends Activity implements ZXingScannerView.ResultHandler {
	private ZXingScannerView scannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scannerView = new ZXingScannerView(this);
		setContentView(scannerView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	protected void onPause() {
		scannerView.stopCamera();
		super.onPause();
	}

	@Override
	public void handleResult(Result result) {
		setResult(RESULT_OK, new Intent()
			.putExtra("SCAN_RESULT", result.getText())
			.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
