/*
 * Dialog-style page built from intent extras: a title row with an optional icon from
 * getTemplateBytes, a message, a hidden status line, views from the addExtraViews hook, a
 * cancel/confirm button row and optional tips. Confirm calls sendRequest, which here only disables
 * the button and shows a sending status. Subclasses override it and report through showStatus or
 * showError, both of which post to the UI thread so worker threads can call them. showError
 * re-enables confirm and calls the resetInput hook. The URL, method and IP prefix are read in
 * buildContent, so their getters return null before it runs.
 */
package com.wiyun.pay.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;

public class MessagePage extends BasePayPage {
	private String targetUrl;
	private String httpMethod;
	private String ipDomain;
	protected Button confirmButton;
	protected TextView statusText;
	
	/**
	 * Builds a rounded rectangle from eight radius values, an x and a y radius for each of the
	 * four corners. If building the shape throws, a plain square ColorDrawable of the same color
	 * is used instead.
	 */
	private Drawable createButtonBackground(String color) {
		try {
			RoundRectShape s = new RoundRectShape(new float[] {
					dp(4), dp(4), dp(4), dp(4),
					dp(4), dp(4), dp(4), dp(4) }, null, null);
			ShapeDrawable border = new ShapeDrawable(s);			
			border.getPaint().setColor(parseColor(color));
			return border;
		} catch (Throwable e) {
		}
		return new ColorDrawable(parseColor(color));
	}
	
	protected void addExtraViews(Intent intent, LinearLayout parent) {
	}
	
	@Override
	protected void buildContent(LinearLayout layout) {
		// Stores the request extras for the getters and isHostAllowed before any views are built.
		final Intent intent = activity.getIntent();		
		
		targetUrl = intent.getStringExtra("url");
		httpMethod = intent.getStringExtra("method");
		ipDomain = intent.getStringExtra("ipdomain");
		
		final LinearLayout titleLayout = new LinearLayout(activity);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(dp(0), dp(10), dp(0), dp(10));
		params.gravity = Gravity.CENTER;
		layout.addView(titleLayout, params);
		
		byte[] icon = getTemplateBytes();
		if (icon != null) {
			final ImageView iv = new ImageView(activity);
			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			
			BitmapDrawable bd = null;
			
			try {
				// If decoding throws, bd stays null and the icon view is still added, just without
				// a background.
				Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(icon));
				bd = new BitmapDrawable(activity.getResources(), bm);
			} catch (Exception e) {
			}
			
			if (bd != null) {
				iv.setBackgroundDrawable(bd);
			}
			titleLayout.addView(iv, params);
		}
		
		final String title = intent.getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			final TextView titleView = new TextView(activity);
			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(dp(10), 0, 0, 0);
			params.gravity = Gravity.RIGHT;
			titleView.setTextColor(parseColor("#191919"));
			titleView.setTextSize(sp(20));
			titleView.setText(title);
			titleLayout.addView(titleView, params);
		}
		
		final TextView messageView = new TextView(activity);		
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(dp(10), 0, dp(10), dp(10));
		params.gravity = Gravity.LEFT;
		messageView.setTextColor(parseColor("#494949"));
		messageView.setTextSize(sp(15));
		messageView.setText(intent.getStringExtra("message"));
		layout.addView(messageView, params);
		
		statusText = new TextView(activity);		
		params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(dp(10), 0, dp(10), 0);
		params.gravity = Gravity.LEFT;
		statusText.setTextColor(parseColor("#D46868"));
		statusText.setTextSize(sp(14));
		statusText.setVisibility(View.GONE);
		layout.addView(statusText, params);
		
		// The hook runs after the status line and before the button row, so subclass views appear
		// between them.
		addExtraViews(intent, layout);
		
		final LinearLayout buttonLayout = new LinearLayout(activity);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(dp(10), dp(5), dp(10), dp(10));
		layout.addView(buttonLayout, params);
		
		final Button cancelButton = new Button(activity);
		// Zero width with weight 0.5 on both buttons splits the row evenly between cancel and
		// confirm.
		params = new LinearLayout.LayoutParams(0, dp(40));
		params.setMargins(0, 0, dp(5), 0);
		params.weight = 0.5f;
		cancelButton.setTextColor(parseColor("#FFFFFF"));
		cancelButton.setTextSize(sp(18));
		cancelButton.setBackgroundDrawable(createButtonBackground("#CCCCCC"));
		cancelButton.setText(intent.getStringExtra("btn.cancel"));
		buttonLayout.addView(cancelButton, params);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		confirmButton = new Button(activity);
		params = new LinearLayout.LayoutParams(0, dp(40));
		params.setMargins(dp(5), 0, 0, 0);
		params.weight = 0.5f;
		confirmButton.setTextColor(parseColor("#FFFFFF"));
		confirmButton.setTextSize(sp(18));
		// The first matching state wins and the empty set matches everything, so the empty set
		// must be added last. An enabled button shows orange and a disabled one shows grey.
		StateListDrawable stateButton = new StateListDrawable();
		stateButton.addState(new int[] { android.R.attr.state_enabled },
				createButtonBackground("#FA9C00"));
		stateButton.addState(new int[] {},
				createButtonBackground("#CCCCCC"));
		confirmButton.setBackgroundDrawable(stateButton);
		confirmButton.setText(intent.getStringExtra("btn.ok"));
		buttonLayout.addView(confirmButton, params);		
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRequest();
			}
		});
		
		final String tips = intent.getStringExtra("tips");
		if (!TextUtils.isEmpty(tips)) {
			final TextView tipsView = new TextView(activity);		
			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(dp(10), 0, dp(10), dp(10));
			params.gravity = Gravity.LEFT;
			tipsView.setTextColor(parseColor("#949494"));
			tipsView.setTextSize(sp(14));
			tipsView.setText(tips);
			layout.addView(tipsView, params);
		}
	}
	
	/**
	 * With no IP prefix configured, every host is allowed. Otherwise the host is resolved with a
	 * blocking DNS lookup, and its textual address must start with the prefix; for example, prefix
	 * "10.0." accepts 10.0.3.7. Any failure in the lookup or the comparison returns false.
	 */
	protected boolean isHostAllowed(URI uri) {
		if (!TextUtils.isEmpty(ipDomain)) {
			String realIp = null;			
			try {
				InetAddress addr = InetAddress.getByName(uri.getHost());
				realIp = addr != null ? addr.getHostAddress() : null;
				if (realIp.startsWith(ipDomain)) {
					return true;
				}
			} catch (Exception e) {
			}
			
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Restores the page after a failed request so the user can retry.
	 */
	protected void showError(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				confirmButton.setEnabled(true);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(message);
				
				resetInput();
			}
		});
	}
	
	protected void showStatus(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(message);
			}
		});
	}
	
	/**
	 * Disables confirm so repeated taps cannot send again until showError re-enables it.
	 */
	protected void sendRequest() {
		confirmButton.setEnabled(false);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText("正在发送请求...");
	}
	
	protected void resetInput() {
	}
	
	/**
	 * Returns no icon by default. Subclasses supply image bytes to show one in the title row.
	 */
	protected byte[] getTemplateBytes() {
		return null;
	}
	
	protected String getTargetUrl() {
		return targetUrl;
	}
	
	/**
	 * Defaults to GET when the extra is missing or empty and upper-cases any other value, so
	 * "post" becomes POST.
	 */
	protected String getHttpMethod() {
		return TextUtils.isEmpty(httpMethod) ? "GET" : httpMethod.toUpperCase();
	}
}
