/*
 * Stand-in for the platform library's activity com.wiyun.sdk.activity.ProgressDialog, which is the
 * maker's and not to be had: shows the "hinttext" extra beside a spinner and finishes on the cancel
 * broadcast (action "sba_act_cancel", category "c.w.pdlg") whose "callback" matches its own.
 */
package com.wiyun.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends Activity {
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.addView(new ProgressBar(this));
		TextView hint = new TextView(this);
		hint.setText(getIntent().getStringExtra("hinttext"));
		layout.addView(hint);
		setContentView(layout);

		final String callback = getIntent().getStringExtra("callback");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (callback != null && callback.equals(intent.getStringExtra("callback"))) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("sba_act_cancel");
		filter.addCategory("c.w.pdlg");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
