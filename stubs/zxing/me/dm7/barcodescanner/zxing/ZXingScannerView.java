// Stand-in for me.dm7.barcodescanner's ZXingScannerView (a camera preview that decodes
// barcodes), which no package registry serves here. There is no camera: a host hands frames in
// through onFrame, and each is decoded with zxing core's QRCodeReader while the camera is
// "started". As in the original, a result stops the scanning until startCamera is called again.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZXingScannerView extends FrameLayout {
	private ResultHandler resultHandler;
	private volatile boolean started = false;

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	public ZXingScannerView(Context context) {
		super(context);
	}

	public ZXingScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResultHandler(ResultHandler handler) {
		resultHandler = handler;
	}

	public void startCamera() {
		started = true;
	}

	public void stopCamera() {
		started = false;
	}

	// One camera frame. A QR code found in it goes to the handler on the UI thread.
	public void onFrame(Bitmap frame) {
		final ResultHandler handler = resultHandler;
		if (!started || handler == null || frame == null)
			return;
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		final Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
		} catch (ReaderException e) {
			return;
		}
		started = false;
		Runnable deliver = new Runnable() {
			public void run() {
				handler.handleResult(result);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			deliver.run();
		else
			new Handler(Looper.getMainLooper()).post(deliver);
	}
}
