/*
 * Polls an order-status URL on a background thread while a waiting dialog is shown, then completes
 * or fails this pay step. pay opens the dialog, reads check_count and the url key from the step
 * params, and sends up to check_count GETs, waiting ten seconds after each reply that is still
 * pending. A "done" status marks success. An "error" status, a bad response, an exception or
 * running out of checks reports an error to payContext under context_key. After the loop a
 * broadcast closes the dialog and complete or fail is called.
 */
package com.wiyun.pay.recharge;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.common.utils.Utilities;
import com.wiyun.pay.order.PayContext;
import com.wiyun.pay.step.PayStep;
import com.wiyun.sdk.activity.ProgressDialog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class OrderPoller extends PayStep {

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
	 * Activity. The callback extra carries this class's name.
	 */
	private void showWaitingDialog() {
		Intent i = new Intent(WiCommon.getContext(), ProgressDialog.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("hinttext", "正在等待支付确认");
		i.setPackage(WiCommon.getContext().getPackageName());
		i.putExtra("callback", getClass().getName());
		WiCommon.getContext().startActivity(i);
	}

	/**
	 * Sent only within this package, with the same callback name that showWaitingDialog passed.
	 */
	private void cancelWaitingDialog() {
		Intent i = new Intent();
		i.addCategory("c.w.pdlg");
		i.setAction("sba_act_cancel");
		i.setPackage(WiCommon.getContext().getPackageName());
		i.putExtra("callback", getClass().getName());
		WiCommon.getContext().sendBroadcast(i);
	}

	@Override
	public void pay(PayContext context) {
		showWaitingDialog();

		new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Looper.prepare();
				final String key = getParam("context_key");
				// A check_count of 0 skips the loop, so no error is reported before fail()
				// runs; a non-numeric value throws here and ends this thread.
				final int numTimes = Integer.parseInt(getParam("check_count"));
				boolean succeed = false;
				int i = 0;

				// query the order status until it is done, fails or the check count runs out
				while (i < numTimes) {
					DefaultHttpClient dhc = null;
					try {
						// The URL is looked up in payContext on every pass, using the key held in
						// the "url" param, and the first value is used.
						String url = payContext.getValues(getParam("url"))[0];
						dhc = NetworkUtilities.createBetterHttpClient(0);
						StringBuilder sb = new StringBuilder(url);
						WiCommon.appendCommonParams(sb);
						HttpGet get = new HttpGet(sb.toString());
						HttpResponse resp = dhc.execute(get);
						if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String body = Utilities.getBodyAsString(resp.getEntity());
							try {
								JSONObject json = new JSONObject(body);
								final String status = json.optString("status");
								if (status.equals("done")) {
									succeed = true;
									break;
								} else if (status.equals("error")) {
									payContext.reportError(key, json.optString("err_msg"));
									break;
								}
								// Counts only replies whose status is neither done nor error. With
								// check_count 3, the third pending reply makes i equal 3, so the
								// timeout error with the order_id is reported and the loop exits
								// without sleeping.
								i++;
								if (i == numTimes) {
									payContext.reportError(key, String.format("操作超时，请联系客服电话.订单号:%s", payContext.get("order_id")));
									break;
								}
							} catch (Exception e) {
								payContext.reportError(key, "系统错误，订单不存在");
								break;
							}
						} else {
							payContext.reportError(key, "系统错误，订单不存在");
							break;
						}
					} catch (Exception e) {
						payContext.reportError(key, "操作失败!请检测您的网络设置");
						break;
					} finally {
						if (dhc != null) {
							dhc.getConnectionManager().shutdown();
						}
					}
					try {
						// Ten-second pause between polls. An interrupt is only printed, and
						// polling continues.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Runs on every loop exit, so the dialog closes before complete or fail is called.
				cancelWaitingDialog();
				if (succeed) {
					complete();
				} else {
					fail();
				}
			}
		}.start();
	}
}
