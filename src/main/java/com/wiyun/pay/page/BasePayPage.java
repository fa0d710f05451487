package com.wiyun.pay.page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

/**
 * A page that builds its views in code, hosted by PayPageActivity.
 */
public abstract class BasePayPage {
	/**
	 * PayPageActivity sets this before buildContent. dp() and the finish methods read it.
	 */
	protected Activity activity;

	public Activity getRealActivity() {
		return activity;
	}

	/**
	 * Adds the panel that holds the page's content to the parent: vertical, white and rounded.
	 */
	protected LinearLayout createContainer(ViewGroup parent) {
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		// Eight radii, an x and a y for each corner. At density 1.5, 8 dp is (int)(12 + 0.5) = 12.
		float r = dp(8);
		ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
		bg.getPaint().setColor(Color.WHITE);
		panel.setBackgroundDrawable(bg);
		parent.addView(panel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return panel;
	}

	protected abstract void buildContent(LinearLayout layout);

	protected int dp(int dip) {
		// Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5, so 8.
		return (int) (dip * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The size for TextView.setTextSize(float), which already counts in sp.
	 */
	protected float sp(int size) {
		return size;
	}

	protected int parseColor(String color) {
		return Color.parseColor(color);
	}

	/**
	 * Hook for the extras of the result intent.
	 */
	protected void saveToIntent(Intent intent) {
	}

	protected void cancel() {
		finishWithResult(Activity.RESULT_CANCELED);
	}

	protected void finishSuccess() {
		finishWithResult(Activity.RESULT_OK);
	}

	private void finishWithResult(final int resultCode) {
		// Runs on the UI thread, so callers on any thread can finish the page.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent data = new Intent();
				// Extras are added before both setResult and the receiver, so both carry them.
				// With none, the receiver gets a null bundle.
				saveToIntent(data);
				activity.setResult(resultCode, data);
				ResultReceiver receiver = activity.getIntent().getParcelableExtra("receiver");
				if (receiver != null) {
					receiver.send(resultCode, data.getExtras());
				}
				activity.finish();
			}
		});
	}

	public void onWrappedConfigurationChanged(Configuration c) {
	}
}
