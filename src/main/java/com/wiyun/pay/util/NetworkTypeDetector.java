package com.wiyun.pay.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.wiyun.common.WiCommon;

public class NetworkTypeDetector {

	/**
	 * The device id, or "" when the platform gives none or refuses.
	 */
	public static String getImei() {
		try {
			// Needs WiCommon to hold a context. Any exception, such as a missing service or
			// permission, gives "".
			String id = telephony(WiCommon.getContext()).getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The subscriber id, or "" when the platform gives none or refuses.
	 */
	public static String getImsi(Context context) {
		try {
			String id = telephony(context).getSubscriberId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
