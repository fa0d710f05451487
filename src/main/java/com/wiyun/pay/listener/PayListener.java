package com.wiyun.pay.listener;

import com.wiyun.pay.order.PayContext;

/**
 * The host app's: told once how a payment ended.
 */
public interface PayListener {

	/**
	 * Either method may run on a step's thread or on the main thread.
	 */
	void onPaySuccess(PayContext context);

	void onPayFailed(PayContext context);
}
