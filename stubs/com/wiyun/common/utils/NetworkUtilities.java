/*
 * Stand-in for the platform library's com.wiyun.common.utils.NetworkUtilities, which is the maker's
 * and not to be had: an HttpClient 4.5 client and the network state.
 */
package com.wiyun.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class NetworkUtilities {

	/**
	 * A client with the given connection and socket timeout; 0 keeps the client's defaults.
	 */
	public static DefaultHttpClient createBetterHttpClient(int timeoutSeconds) {
		DefaultHttpClient client = new DefaultHttpClient();
		if (timeoutSeconds > 0) {
			HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutSeconds * 1000);
			HttpConnectionParams.setSoTimeout(client.getParams(), timeoutSeconds * 1000);
		}
		return client;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
