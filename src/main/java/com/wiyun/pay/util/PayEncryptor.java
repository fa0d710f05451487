package com.wiyun.pay.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PayEncryptor {

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Triple DES (ECB, PKCS5 padding) of the data's UTF-8 bytes, keyed by the first 24 bytes of the
	 * key, as Base64 URL-encoded for a query; null when the cipher fails.
	 */
	public static String encrypt(String data, String key) throws UnsupportedEncodingException {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			// Shorter keys are padded with zero bytes and longer ones cut: a 16-byte key gets 8
			// zeros.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 24), "DESede"));
			byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
			// The Base64 characters '+', '/' and '=' become %2B, %2F and %3D.
			return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP), "UTF-8");
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
