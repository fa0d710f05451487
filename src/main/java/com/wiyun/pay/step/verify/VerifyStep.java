/*
 * Asks the user through a page. pay starts PayPageActivity with every step param as an extra, the
 * filled-in url, and a ResultReceiver. When the page finishes, it sends its result code to that
 * receiver on the main thread. The receiver runs restoreFromIntent and then calls complete or
 * fail.
 */
package com.wiyun.pay.step.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.wiyun.pay.order.PayContext;
import com.wiyun.pay.page.PayPageActivity;
import com.wiyun.pay.step.PayStep;

import java.util.Iterator;

/**
 * A step that asks the user through a page, and goes on with the page's result.
 */
public abstract class VerifyStep extends PayStep {

	@Override
	public void pay(PayContext context) {
		Context ctx = payContext.getContext();
		Intent intent = new Intent(ctx, PayPageActivity.class);
		// The payment's Context need not be an activity, and starting an activity from a
		// non-activity context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("page", getClass().getPackage().getName() + "." + getActivityName());
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("input")) {
				// getParam uses optString, so a JSON true arrives here as "true" and is stored as
				// a boolean.
				intent.putExtra(key, Boolean.parseBoolean(getParam(key)));
			} else {
				intent.putExtra(key, getParam(key));
			}
		}
		// This is put after the loop, so it overrides any raw "url" param copied above.
		intent.putExtra("url", buildUrl());
		intent.putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Intent data = new Intent();
				if (resultData != null) {
					data.putExtras(resultData);
				}
				restoreFromIntent(data);
				if (resultCode == Activity.RESULT_OK) {
					complete();
				} else {
					fail();
				}
			}
		});
		ctx.startActivity(intent);
	}

	/**
	 * The page's class, in this step's package.
	 */
	protected abstract String getActivityName();

	protected String buildUrl() {
		// Fills the {key} placeholders of the "url" param from the context; an unset key gives "".
		return payContext.getValues(getParam("url"))[0];
	}

	protected void restoreFromIntent(Intent data) {
	}
}
