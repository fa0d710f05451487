/*
 * Customer-service page showing a framed panel with a text image, a phone image that opens the
 * dialer, and a feedback image. Tapping feedback opens a dialog that asks for a phone number and
 * up to 140 characters of text. Its send button validates both, starts sendFeedback on a
 * background thread, closes the dialog and finishes the host activity. Closing is controlled
 * through setShowing, which uses reflection to flip the dialog's private showing flag so that a
 * failed validation leaves the dialog open.
 */
package com.wiyun.pay.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.pay.resource.ResourceLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CustomServiceActivity extends BasePayPage {

	/**
	 * Divides by 1.5 and truncates before passing the result to dp, so 382 becomes 254 and 499
	 * becomes 332.
	 */
	private int scaleDimen(int src) {
		return dp((int) (src / 1.5f));
	}

	/**
	 * Sets the dialog's showing flag: while it is false, dismiss() leaves the dialog open.
	 */
	private static void setShowing(DialogInterface dialog, boolean showing) {
		try {
			// The field is read from the superclass because getDeclaredField sees only fields
			// declared on that exact class. Any reflection failure is printed and ignored, which
			// leaves the flag unchanged.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected LinearLayout createContainer(ViewGroup parent) {
		final LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		parent.addView(mainLayout,
				new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
		
		return mainLayout;		
	}
	
	@Override
	protected void buildContent(final LinearLayout mainLayout) {
		// One loader serves the border color and all three images below.
		final ResourceLoader res = new ResourceLoader(getRealActivity());

		// The yellow rectangle fills mainLayout. The white content layout is inset by dp(4) on
		// each side, so the yellow stays visible as a border.
		ShapeDrawable border = new ShapeDrawable(new RectShape());			
		border.getPaint().setColor(res.parseColor("#e8cc50"));
		mainLayout.setBackgroundDrawable(border);

		LinearLayout contentLayout = new LinearLayout(getRealActivity());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(Color.WHITE);
		
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		contentLayoutParams.topMargin = dp(4);
		contentLayoutParams.leftMargin = dp(4);
		contentLayoutParams.rightMargin = dp(4);
		contentLayoutParams.bottomMargin = dp(4);

		mainLayout.addView(contentLayout, contentLayoutParams);


		// Fixed-size frame that overlays the phone image on the centered text image, pinning it
		// top-right with scaled margins.
		FrameLayout telLayout = new FrameLayout(getRealActivity());
		LinearLayout.LayoutParams telParams = new LinearLayout.LayoutParams(
				scaleDimen(382),
				scaleDimen(499));
		
		telParams.topMargin = dp(10);
		telParams.bottomMargin = dp(5);
		
		contentLayout.addView(telLayout, telParams);
		
		
		Drawable kfText = res.loadHdpiDrawable("kf_text");
		ImageView ivText = new ImageView(getRealActivity());
		ivText.setImageDrawable(kfText);
		
		FrameLayout.LayoutParams ivTextParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ivTextParams.gravity = Gravity.CENTER;
		
		telLayout.addView(ivText, ivTextParams);
		
		
		Drawable kfPhone = res.loadHdpiDrawable("kf_phone");
		ImageView ivPhone = new ImageView(getRealActivity());
		ivPhone.setImageDrawable(kfPhone);
		
		FrameLayout.LayoutParams ivPhoneParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		ivPhoneParams.gravity = Gravity.RIGHT | Gravity.TOP;
		ivPhoneParams.topMargin = scaleDimen(90);
		ivPhoneParams.rightMargin = scaleDimen(5);
		
		telLayout.addView(ivPhone, ivPhoneParams);
		// ACTION_DIAL opens the dialer with the number filled in, and the user still has to place
		// the call.
		ivPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new
						Intent(Intent.ACTION_DIAL,
						   Uri.parse("tel://4001234567"));
				getRealActivity().startActivity(intent);
			}
		});

		
		Drawable kfFeedback = res.loadHdpiDrawable("kf_feedback");
		ImageView feedback = new ImageView(getRealActivity());
		feedback.setImageDrawable(kfFeedback);
		
		LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		feedbackParams.gravity = Gravity.CENTER;
		feedbackParams.bottomMargin = dp(10);
		
		contentLayout.addView(feedback, feedbackParams);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's views are built fresh on each tap, so earlier input is not kept
				// between openings.
				final LinearLayout feedbackLayout = new LinearLayout(getRealActivity());
				feedbackLayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout phoneLayout = new LinearLayout(getRealActivity());
				phoneLayout.setOrientation(LinearLayout.HORIZONTAL);

				TextView tvPhoneTitle = new TextView(getRealActivity());
				tvPhoneTitle.setText("手机号:");
				tvPhoneTitle.setTextSize(sp(18));

				LinearLayout.LayoutParams phoneTitleParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				phoneTitleParams.gravity = Gravity.CENTER;

				phoneLayout.addView(tvPhoneTitle, phoneTitleParams);

				final EditText phoneInput = new EditText(getRealActivity());
				phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
				LinearLayout.LayoutParams phoneInputParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				phoneInputParams.leftMargin = dp(5);
				phoneInputParams.gravity = Gravity.CENTER;

				phoneLayout.addView(phoneInput, phoneInputParams);

				LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				phoneLayoutParams.topMargin = dp(5);
				phoneLayoutParams.leftMargin = dp(5);
				phoneLayoutParams.rightMargin = dp(5);

				feedbackLayout.addView(phoneLayout, phoneLayoutParams);

				final EditText fdContent = new EditText(getRealActivity());				
				fdContent.setHint("请输入反馈内容(140字)");				
				fdContent.setLines(5);
	    		// The length filter stops typing at 140 characters, the same limit the hint
	    		// states.
	    		fdContent.setFilters(new InputFilter[] {
	    				new InputFilter.LengthFilter(140)
	    		});
	    		fdContent.setGravity(Gravity.TOP | Gravity.LEFT);

				LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				contentParams.gravity = Gravity.CENTER;
				
				contentParams.topMargin = dp(5);
				contentParams.leftMargin = dp(5);
				contentParams.rightMargin = dp(5);

				feedbackLayout.addView(fdContent, contentParams);

				
				// A new dialog is created and shown on each tap, and both of its buttons handle
				// dismissal themselves through setShowing.
				AlertDialog.Builder builder = new AlertDialog.Builder(getRealActivity());
				builder.setTitle("问题反馈");

				builder.setView(feedbackLayout);

				builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// keep the dialog open while the input is validated
								setShowing(dialog, false);

								final String phone = phoneInput.getText().toString();
								final String content = fdContent.getText().toString();

								// Returning here leaves the showing flag false, so the automatic
								// dismiss after this click does nothing and the user can correct
								// the input.
								if (TextUtils.isEmpty(phone)) {
									Toast.makeText(getRealActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
									return;
								}
								if (TextUtils.isEmpty(content)) {
									Toast.makeText(getRealActivity(), "请输入反馈的内容", Toast.LENGTH_SHORT).show();
									return;
								}

								// sendFeedback returns immediately because the request runs on its
								// own thread. The flag is restored before dismiss so the dialog
								// really closes, and the host activity finishes before the
								// request's result toast appears.
								sendFeedback(phone, content);
								setShowing(dialog, true);
								dialog.dismiss();
								getRealActivity().finish();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Restores the flag because an earlier failed send may have left
								// it false, in which case dismiss would leave the dialog open.
								setShowing(dialog, true);
								dialog.dismiss();
							}
						});
				
				builder.create().show();
			}
		});
	}
	
	/**
	 * Sends the feedback as a GET query on a new thread and reports the outcome with a toast
	 * posted to the UI thread. Any exception goes to the failure toast, including a non-200 status
	 * turned into an IOException. The client's connection manager is shut down in every case.
	 */
	private void sendFeedback(final String mobile, final String content) {
		new Thread(new Runnable() {
			@Override
			public void run() {					
				final DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
				try {
					StringBuilder url = new StringBuilder("http://pay.service.example/cloud/feedback");

					// The query holds mobile, content and whatever WiCommon.appendCommonParams
					// appends. HashMap iteration order is unspecified, so the parameter order in
					// the URL can vary.
					Map<String, String> params = new HashMap<String, String>();
					params.put("mobile", mobile);
					params.put("content", content);
					WiCommon.appendCommonParams(params);

					boolean isFirst = true;
					for (Map.Entry<String, String> e: params.entrySet()) {
						// Only the first entry goes through appendFirstParam, and every later
						// entry uses appendParam.
						if (isFirst) {
							isFirst = false;
							WiCommon.appendFirstParam(url, e.getKey(), e.getValue());
						} else {
							WiCommon.appendParam(url, e.getKey(), e.getValue());
						}
					}
					
					// No body or headers are set, so all data travels in the URL built above.
					HttpGet httpGet = new HttpGet(url.toString());
					HttpResponse response = client.execute(httpGet);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException(response.getStatusLine().toString());
					}

					getRealActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WiCommon.getContext(), "您的问题已经发送给客服中心，请耐心等候", Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					
					getRealActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WiCommon.getContext(), "问题反馈发送失败，请检查下您的网络设置", Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onWrappedConfigurationChanged(Configuration c) {
		super.onWrappedConfigurationChanged(c);
		getRealActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
