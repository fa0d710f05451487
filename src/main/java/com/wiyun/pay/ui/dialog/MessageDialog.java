/*
 * Shows a message dialog with up to four image buttons; when one is clicked, its action name goes
 * back to the caller. buildContent reads the text and the button drawable names from the launching
 * Intent and adds, in order, the message, the title, the button rows and the tips. A click stores
 * "action1" to "action4" in action and calls finishSuccess, and saveToIntent then copies it into
 * the result Intent.
 */
package com.wiyun.pay.ui.dialog;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.wiyun.pay.page.ActionButton;
import com.wiyun.pay.page.BasePayPage;
import com.wiyun.pay.resource.ResourceLoader;

public class MessageDialog extends BasePayPage {
	/**
	 * Name of the clicked button's action; it stays null if no button was clicked.
	 */
	String action;

	/**
	 * Builds a visible, clickable button.
	 */
	private void addButton(String name, final String actionName, ResourceLoader resLoader, ViewGroup parent, int marginLeft, int marginRight) {
		addButton(name, actionName, resLoader, parent, marginLeft, marginRight, false);
	}
	
	private void addButton(String name, final String actionName, ResourceLoader resLoader, ViewGroup parent, int marginLeft, int marginRight, boolean hide) {
		ActionButton btn = new ActionButton(activity);
		// Width 0 with weight 0.5 gives each of the two buttons in a row half its width.
		LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		p.setMargins(dp(marginLeft), 0, dp(marginRight), 0);
		p.weight = .5f;
		// The button's name is used as a drawable name for ResourceLoader, so the button shows an
		// image, not text.
		btn.setBackgroundDrawable(resLoader.loadDrawable(name));
		if (!hide)
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					action = actionName;
					finishSuccess();
				}
			});
		else
			btn.setVisibility(View.INVISIBLE);
		parent.addView(btn, p);
	}
	
	@Override
	protected void saveToIntent(Intent intent) {
		super.saveToIntent(intent);
		
		// Leaves out "action" when the dialog closed without a button click.
		if (action != null)
			intent.putExtra("action", action);
	}
	
	@Override
	protected void buildContent(LinearLayout layout) {
		Intent intent = activity.getIntent();
		String message = intent.getStringExtra("message");
		if (!TextUtils.isEmpty(message)) {
			TextView tv = new TextView(activity);
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), dp(10), dp(10), 0);
			p.gravity = Gravity.LEFT;
			tv.setTextColor(parseColor("#494949"));
			tv.setTextSize(sp(18));
			tv.setText(message);
			layout.addView(tv, p);
		}
		
		String title = intent.getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			TextView tv = new TextView(activity);
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), dp(10), dp(10), dp(10));
			p.gravity = Gravity.LEFT;
			tv.setTextColor(parseColor("#dc5a00"));
			tv.setTextSize(sp(15));
			tv.setText(title);
			layout.addView(tv, p);
		}
		
		LinearLayout btnLayout = new LinearLayout(activity);
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(dp(10), 0, dp(10), 0);
		layout.addView(btnLayout, p);
		
		ResourceLoader resLoader = new ResourceLoader(getRealActivity());
		// The first row always gets two buttons, even when "primary" or "secondary" is missing
		// from the Intent.
		addButton(intent.getStringExtra("primary"), "action1", resLoader, btnLayout, 0, 5);
		addButton(intent.getStringExtra("secondary"), "action2", resLoader, btnLayout, 5, 0);
		
		String third = intent.getStringExtra("third");
		if (!TextUtils.isEmpty(third)) {
			btnLayout = new LinearLayout(activity);
			btnLayout.setOrientation(LinearLayout.HORIZONTAL);
			p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), dp(10), dp(10), 0);
			layout.addView(btnLayout, p);
			
			addButton(third, "action3", resLoader, btnLayout, 0, 5);
			String four = intent.getStringExtra("four");
			// With no "four", a hidden copy of the third button fills the right half, so the third
			// button stays half-width and lines up with the first row.
			if (TextUtils.isEmpty(four))
				addButton(third, "action4", resLoader, btnLayout, 5, 0, true);
			else
				addButton(four, "action4", resLoader, btnLayout, 5, 0, false);
		}
		
		// Optional small grey footnote, added last so it appears below all the buttons.
		String tips = intent.getStringExtra("tips");
		if (!TextUtils.isEmpty(tips)) {
			TextView tv = new TextView(activity);
			p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), dp(10), dp(10), dp(10));
			p.gravity = Gravity.LEFT;
			tv.setTextColor(parseColor("#949494"));
			tv.setTextSize(sp(14));
			tv.setText(tips);
			layout.addView(tv, p);
		}
	}
}
