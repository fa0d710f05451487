package com.wiyun.pay.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * The one activity that hosts the pages: the "page" extra names the page class, and the page reads
 * its own extras from this activity's intent.
 */
public class PayPageActivity extends Activity {
	private BasePayPage page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The extra must name a BasePayPage subclass with a public no-argument constructor. A
			// missing extra throws too.
			page = (BasePayPage) Class.forName(getIntent().getStringExtra("page")).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("no page " + getIntent().getStringExtra("page"), e);
		}
		// Must come before createContainer, whose dp() reads the activity.
		page.activity = this;

		LinearLayout root = new LinearLayout(this);
		page.buildContent(page.createContainer(root));
		setContentView(root);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		page.onWrappedConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Used instead of finishing directly, so the receiver hears RESULT_CANCELED.
		page.cancel();
	}
}
