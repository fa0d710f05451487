package com.wiyun.pay.wap;

import android.util.Base64;

import com.wiyun.common.codec.DigestUtils;

import java.nio.charset.Charset;

public class SignEncoder {

	/**
	 * The UTF-8 bytes as URL-safe Base64, without padding or line breaks.
	 */
	public static String encode(String s) {
		// '-' and '_' stand in for '+' and '/', and with no padding the text goes into a URL
		// unescaped.
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static String sign(String baseString) {
		return DigestUtils.md5Hex(baseString);
	}
}
