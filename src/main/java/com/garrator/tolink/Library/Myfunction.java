package com.garrator.tolink.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.TimeZone;

public class Myfunction {
	// Runs r on the UI thread: now when already there, else posted
	private static void onUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public void showToast(final Context context, final String msg) {
		onUi(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// The uid as 6 digits for AES's key ("12" gives "000012"); null when empty or not a number
	public String GetFormatUid(String uid) {
		if (uid == null || !uid.matches("\\d+"))
			return null;
		return String.format("%06d", Long.parseLong(uid));
	}

	public void ChangeDialogMsg(final ProgressDialog dialog, final String msg) {
		onUi(new Runnable() {
			public void run() {
				dialog.setMessage(msg);
			}
		});
	}

	public void ChangeTextView(final TextView tv, final String text) {
		onUi(new Runnable() {
			public void run() {
				tv.setText(text);
			}
		});
	}

	public static boolean isGPSEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// Downloads a picture; null for "" or any failure. Call it off the UI thread.
	public Bitmap LoadUrlPic(Context context, String url) {
		if (url == null || url.equals(""))
			return null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			try (InputStream in = conn.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// A picture from a content:// or file:// uri or a plain path; null for "" or any failure
	public Bitmap getLoacalBitmap(Context context, String uriOrPath) {
		if (uriOrPath == null || uriOrPath.equals(""))
			return null;
		try (InputStream in = uriOrPath.contains("://")
				? context.getContentResolver().openInputStream(Uri.parse(uriOrPath))
				: new FileInputStream(uriOrPath)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	// Whole calendar days from one date to the other, by local time
	public long differday(Date from, Date to) {
		TimeZone tz = TimeZone.getDefault();
		long a = from.getTime() + tz.getOffset(from.getTime());
		long b = to.getTime() + tz.getOffset(to.getTime());
		return Math.floorDiv(b, 86400000L) - Math.floorDiv(a, 86400000L);
	}

	public boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// Rounds half up to the scale, then shows at most two decimals with grouping ("1234.5" gives "1,234.5"); bad input gives "0"
	public String number_decimal(String number, String decimal) {
		DecimalFormat mFormat = new DecimalFormat();
		mFormat.applyPattern("###,##0.##");
		try {
			return mFormat.format(new BigDecimal(number).setScale(Integer.parseInt(decimal), BigDecimal.ROUND_HALF_UP));
		} catch (Exception ex) {
			return "0";
		}
	}

	// A plain number string ("1.0E7" gives "10000000", "12.50" gives "12.5"); "" or bad input gives "0"
	public String number_format(String str) {
		try {
			return new BigDecimal(str.replace(",", "").trim()).stripTrailingZeros().toPlainString();
		} catch (Exception e) {
			return "0";
		}
	}

	public String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}
}
