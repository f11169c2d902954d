/*
 * Uploads one local file plus text fields to a URL as a single multipart/form-data POST. Each
 * entry of params becomes its own form part, then the file follows as part zpic, and a closing
 * boundary ends the body. On a 2xx answer the body is read through WebService.read.
 */
package com.garrator.tolink.Library;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Multipart upload of a picture (field zpic) with form fields.
 */
public class PostFile {

	// Returns {"ok", body}, or {"error", text} when the upload fails
	public static String[] post(String url, Map<String, String> params, String fileUri) {
		// A random boundary makes it unlikely to appear inside field values or file bytes.
		String boundary = "----tolink" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			// Only the path part of fileUri is used, so a string that is not a valid URI ends in
			// the error result.
			File file = new File(new URI(fileUri).getPath());
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Chunked mode streams the body, since its total length is never computed beforehand.
			conn.setChunkedStreamingMode(0);
			try (OutputStream out = conn.getOutputStream()) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"zpic\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
					+ "\r\n\r\n").getBytes("UTF-8"));
				try (InputStream in = new FileInputStream(file)) {
					byte[] b = new byte[8192];
					for (int n; (n = in.read(b)) != -1; )
						out.write(b, 0, n);
				}
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			int code = conn.getResponseCode();
			// Any other status, such as 404, gives {"error", "HTTP 404"} without reading the body.
			if (code / 100 != 2)
				return new String[]{"error", "HTTP " + code};
			return new String[]{"ok", WebService.read(conn.getInputStream())};
		} catch (Exception e) {
			return new String[]{"error", String.valueOf(e)};
		} finally {
			// conn is still null when parsing the URI or URL failed.
			if (conn != null)
				conn.disconnect();
		}
	}
}
