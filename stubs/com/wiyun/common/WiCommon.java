/*
 * Stand-in for the platform library's com.wiyun.common.WiCommon, which is the maker's and not to be
 * had: it keeps the application context and appends the platform's common request parameters.
 */
package com.wiyun.common;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class WiCommon {
	private static Context context;

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Appends the common parameters to a full URL ('?' or '&' before them) or to a form body
	 * (nothing before them when it is empty, else '&').
	 */
	public static void appendCommonParams(StringBuilder sb) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		appendCommonParams(params);
		for (Map.Entry<String, String> e : params.entrySet()) {
			boolean url = sb.indexOf("://") >= 0;
			if (url && sb.indexOf("?") < 0) {
				appendFirstParam(sb, e.getKey(), e.getValue());
			} else if (sb.length() == 0) {
				sb.append(e.getKey()).append('=').append(encode(e.getValue()));
			} else {
				appendParam(sb, e.getKey(), e.getValue());
			}
		}
	}

	public static void appendCommonParams(Map<String, String> params) {
		params.put("app_package", context.getPackageName());
		params.put("os_version", Build.VERSION.RELEASE);
	}

	public static void appendFirstParam(StringBuilder url, String name, String value) {
		url.append('?').append(name).append('=').append(encode(value));
	}

	public static void appendParam(StringBuilder url, String name, String value) {
		url.append('&').append(name).append('=').append(encode(value));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
