package com.wiyun.pay.step;

import com.wiyun.pay.core.PayManager;
import com.wiyun.pay.order.PayContext;

import org.json.JSONObject;

/**
 * One step of a payment, created by PayManager from its entry in the steps.
 */
public abstract class PayStep {
	protected PayContext payContext;
	protected JSONObject params;
	private PayStep next;

	public void init(PayContext context, JSONObject params, PayStep next) {
		this.payContext = context;
		this.params = params;
		// A null next marks the last step.
		this.next = next;
	}

	/**
	 * Runs pay() on a background thread.
	 */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				pay(payContext);
			}
		}.start();
	}

	/**
	 * The step's param, "" when absent.
	 */
	protected String getParam(String name) {
		// optString also turns non-string values into text, so true becomes "true".
		return params.optString(name);
	}

	public abstract void pay(PayContext context);

	/**
	 * Starts the next step, or completes the payment after the last one.
	 */
	public void complete() {
		if (next == null) {
			PayManager.onPayComplete(payContext);
		} else if (!PayManager.isEnded(payContext)) {
			next.start();
		}
	}

	public void fail() {
		PayManager.onPayFailed(payContext);
	}
}
