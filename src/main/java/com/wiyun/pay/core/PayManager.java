package com.wiyun.pay.core;

import com.wiyun.pay.order.PayContext;
import com.wiyun.pay.step.PayStep;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the steps of a payment in order over its PayContext.
 */
public class PayManager {
	/**
	 * Contexts whose payment has ended, keyed by instance since PayContext keeps identity
	 * equality; weak keys let finished contexts be collected.
	 */
	private static final Map<PayContext, Boolean> ended = new WeakHashMap<PayContext, Boolean>();

	/**
	 * Each entry of steps is {"class": "<step class>", <its params>}; the first step starts at once.
	 */
	public static void pay(PayContext context, JSONArray steps) {
		PayStep next = null;
		try {
			// Built last to first so each step gets its successor. A step class needs a public
			// no-argument constructor.
			for (int i = steps.length() - 1; i >= 0; i--) {
				JSONObject entry = steps.getJSONObject(i);
				PayStep step = (PayStep) Class.forName(entry.getString("class")).newInstance();
				step.init(context, entry, next);
				next = step;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad payment steps: " + steps, e);
		}
		// Lets a context be paid again. A bad entry throws before this, leaving the context as it
		// was.
		synchronized (ended) {
			ended.remove(context);
		}
		if (next != null) {
			next.start();
		} else {
			// With no steps, the payment counts as paid at once.
			onPayComplete(context);
		}
	}

	/**
	 * The payment is paid: the listener hears it once, and no further step runs.
	 */
	public static void onPayComplete(PayContext context) {
		if (end(context)) {
			context.getListener().onPaySuccess(context);
		}
	}

	public static void onPayFailed(PayContext context) {
		if (end(context)) {
			context.getListener().onPayFailed(context);
		}
	}

	public static boolean isEnded(PayContext context) {
		synchronized (ended) {
			return ended.containsKey(context);
		}
	}

	private static boolean end(PayContext context) {
		synchronized (ended) {
			// True only the first time, so the listener hears one outcome however many steps
			// report.
			return ended.put(context, Boolean.TRUE) == null;
		}
	}
}
