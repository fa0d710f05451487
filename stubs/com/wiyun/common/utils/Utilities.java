/*
 * Stand-in for the platform library's com.wiyun.common.utils.Utilities, which is the maker's and not
 * to be had: reads a response body.
 */
package com.wiyun.common.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class Utilities {

	public static String getBodyAsString(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}
}
