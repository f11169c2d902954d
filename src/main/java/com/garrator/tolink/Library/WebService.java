package com.garrator.tolink.Library;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a form to the cloud API. The server is DEFAULT_BASE unless the Java system property
 * tolink.api names another (for example http://127.0.0.1:PORT/api/).
 */
public class WebService {
	public static final String DEFAULT_BASE = "https://www.ledger.example/api/";

	public static String base() {
		return System.getProperty("tolink.api", DEFAULT_BASE);
	}

	/**
	 * POSTs params as an UTF-8 form to <base><api>.php. Returns {"ok", body}, or {"error", text}
	 * when the request fails or the server does not answer 2xx; never null, never throws.
	 */
	public String[] sendPostDataToInternet(String api, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			byte[] data = form.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(base() + api + ".php").openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2)
				return new String[]{"error", "HTTP " + code};
			return new String[]{"ok", read(conn.getInputStream())};
		} catch (Exception e) {
			return new String[]{"error", String.valueOf(e)};
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	static String read(InputStream in) throws java.io.IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = is.read(b)) != -1; )
				buf.write(b, 0, n);
			return buf.toString("UTF-8");
		}
	}
}
