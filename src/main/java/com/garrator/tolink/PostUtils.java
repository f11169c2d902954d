package com.garrator.tolink;

import com.garrator.tolink.Library.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bare UserLogin call that Login runs on a worker thread and only prints. It has no context,
 * so it sends no user; the reply text (the server's error object, or the failure) is returned.
 */
public class PostUtils {
	private final WebService webservice = new WebService();

	public String LoginByPost() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("username", "");
		params.put("password", "");
		params.put("lang", "zh_TW");
		return webservice.sendPostDataToInternet("UserLogin", params)[1];
	}
}
