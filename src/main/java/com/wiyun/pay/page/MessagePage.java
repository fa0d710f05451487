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
	protected void buildContent(LinearLayout lay) {
		final Intent intent = activity.getIntent();		
		
		targetUrl = intent.getStringExtra("url");
		httpMethod = intent.getStringExtra("method");
		ipDomain = intent.getStringExtra("ipdomain");
		
		final LinearLayout lay1 = new LinearLayout(activity);
		lay1.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pr.setMargins(dp(0), dp(10), dp(0), dp(10));
		pr.gravity = Gravity.CENTER;
		lay.addView(lay1, pr);
		
		byte[] icon = getTemplateBytes();
		if (icon != null) {
			final ImageView iv = new ImageView(activity);
			pr = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pr.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			
			BitmapDrawable bd = null;
			
			try {
				Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(icon));
				bd = new BitmapDrawable(activity.getResources(), bm);
			} catch (Exception e) {
			}
			
			if (bd != null) {
				iv.setBackgroundDrawable(bd);
			}
			lay1.addView(iv, pr);
		}
		
		final String title = intent.getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			final TextView tv1 = new TextView(activity);
			pr = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pr.setMargins(dp(10), 0, 0, 0);
			pr.gravity = Gravity.RIGHT;
			tv1.setTextColor(parseColor("#191919"));
			tv1.setTextSize(sp(20));
			tv1.setText(title);
			lay1.addView(tv1, pr);
		}
		
		final TextView tv2 = new TextView(activity);		
		pr = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pr.setMargins(dp(10), 0, dp(10), dp(10));
		pr.gravity = Gravity.LEFT;
		tv2.setTextColor(parseColor("#494949"));
		tv2.setTextSize(sp(15));
		tv2.setText(intent.getStringExtra("message"));
		lay.addView(tv2, pr);
		
		statusText = new TextView(activity);		
		pr = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pr.setMargins(dp(10), 0, dp(10), 0);
		pr.gravity = Gravity.LEFT;
		statusText.setTextColor(parseColor("#D46868"));
		statusText.setTextSize(sp(14));
		statusText.setVisibility(View.GONE);
		lay.addView(statusText, pr);
		
		addExtraViews(intent, lay);
		
		final LinearLayout lay2 = new LinearLayout(activity);
		lay2.setOrientation(LinearLayout.HORIZONTAL);
		
		pr = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pr.setMargins(dp(10), dp(5), dp(10), dp(10));
		lay.addView(lay2, pr);
		
		final Button btn1 = new Button(activity);
		pr = new LinearLayout.LayoutParams(0, dp(40));
		pr.setMargins(0, 0, dp(5), 0);
		pr.weight = 0.5f;
		btn1.setTextColor(parseColor("#FFFFFF"));
		btn1.setTextSize(sp(18));
		btn1.setBackgroundDrawable(createButtonBackground("#CCCCCC"));
		btn1.setText(intent.getStringExtra("btn.cancel"));
		lay2.addView(btn1, pr);
		
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		final Button btn2 = new Button(activity);
		pr = new LinearLayout.LayoutParams(0, dp(40));
		pr.setMargins(dp(5), 0, 0, 0);
		pr.weight = 0.5f;
		btn2.setTextColor(parseColor("#FFFFFF"));
		btn2.setTextSize(sp(18));
		StateListDrawable stateButton = new StateListDrawable();
		stateButton.addState(new int[] { android.R.attr.state_enabled },
				createButtonBackground("#FA9C00"));
		stateButton.addState(new int[] {},
				createButtonBackground("#CCCCCC"));
		btn2.setBackgroundDrawable(stateButton);
		btn2.setText(intent.getStringExtra("btn.ok"));
		lay2.addView(btn2, pr);		
		
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRequest();
			}
		});
		
		confirmButton = btn2;
		
		final String tips = intent.getStringExtra("tips");
		if (!TextUtils.isEmpty(tips)) {
			final TextView tv3 = new TextView(activity);		
			pr = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pr.setMargins(dp(10), 0, dp(10), dp(10));
			pr.gravity = Gravity.LEFT;
			tv3.setTextColor(parseColor("#949494"));
			tv3.setTextSize(sp(14));
			tv3.setText(tips);
			lay.addView(tv3, pr);
		}
	}
	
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
	
	protected void sendRequest() {
		confirmButton.setEnabled(false);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText("正在发送请求...");
	}
	
	protected void resetInput() {
	}
	
	protected byte[] getTemplateBytes() {
		return null;
	}
	
	protected String getTargetUrl() {
		return targetUrl;
	}
	
	protected String getHttpMethod() {
		return TextUtils.isEmpty(httpMethod) ? "GET" : httpMethod.toUpperCase();
	}
}
