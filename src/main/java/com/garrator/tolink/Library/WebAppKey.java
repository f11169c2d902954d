package com.garrator.tolink.Library;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The address of a page on the app's web site ("report", "notify", "tools", "response"), signed
 * in as the given user.
 */
public class WebAppKey {
	public static final String SITE = "https://www.app.example/mobile/";

	public String getWebAppKey(String name, String pass, String api) {
		try {
			return SITE + api + ".php?username=" + URLEncoder.encode(name, "UTF-8")
				+ "&password=" + URLEncoder.encode(pass, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
