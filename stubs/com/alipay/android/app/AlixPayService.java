/*
 * Stand-in for the installed payment plugin's service, a billing host that is not rebuilt: Pay
 * answers unpaid (resultStatus {6001}) and echoes the order, unless a test's own call to
 * setPaid(true) makes it answer paid ({9000}).
 */
package com.alipay.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlixPayService extends Service {
	private static boolean paid;
	private static String lastOrder;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static String getLastOrder() {
		return lastOrder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IAlixPay.Stub() {
			@Override
			public String Pay(String order) {
				lastOrder = order;
				return "resultStatus=" + (paid ? "{9000}" : "{6001}") + ";memo={};result={" + order + "}";
			}

			@Override
			public void registerCallback(IRemoteServiceCallback callback) {
			}

			@Override
			public void unregisterCallback(IRemoteServiceCallback callback) {
			}
		};
	}
}
