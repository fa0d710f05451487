/*
 * Stand-in for the platform library's com.wiyun.common.codec.DigestUtils, which is the maker's and
 * not to be had: hands on to commons-codec.
 */
package com.wiyun.common.codec;

public class DigestUtils {

	public static String md5Hex(String data) {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
	}
}
