/*
 * Message page with a horizontal progress bar below the status line, hidden until updateProgress
 * posts a value to the UI thread. The bar ranges from 0 to 100.
 */
package com.wiyun.pay.page;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

public class ProgressPage extends MessagePage {
	ProgressBar progressBar;
	
	@Override
	protected void addExtraViews(Intent intent, LinearLayout parent) {
		progressBar = new ProgressBar(activity);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, dp(20));
		params.setMargins(dp(10), 0, dp(10), 0);
		
		// force the bar into determinate mode, the field name differs between platform versions
		Field[] fields = progressBar.getClass().getDeclaredFields();
		int count = fields.length;
		// Stops at the first field matching either name. If neither exists, the loop does nothing
		// and only setIndeterminate below applies.
		for (int i = 0; i < count; i++) {
			Field field = fields[i];
			if (field.getName().equalsIgnoreCase("mOnlyIndeterminate")) {
				field.setAccessible(true);
				try {
					field.set(progressBar, false);
				} catch (Exception e) {
				}
				break;
			} else if (field.getName().equalsIgnoreCase("mIndeterminateOnly")) {
				field.setAccessible(true);
				try {
					field.set(progressBar, false);
				} catch (Exception e) {
				}
				break;
			}
		}
		
		// setIndeterminate(false) has no effect while the only-indeterminate flag is set, which is
		// why that field is cleared first.
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgressDrawable(activity.getResources().getDrawable(android.R.drawable.progress_horizontal));
		progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		progressBar.setMinimumHeight(dp(10));
		progressBar.setProgress(50);
		parent.addView(progressBar, params);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Can be called from a worker thread because it posts to the UI thread. With a max of 100, a
	 * value of 25 fills a quarter of the bar.
	 */
	protected void updateProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			}
		});
	}
}
