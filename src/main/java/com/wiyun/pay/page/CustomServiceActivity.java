package com.wiyun.pay.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

	private int scaleDimen(int src) {
		return dp((int) (src / 1.5f));
	}

	/**
	 * Sets the dialog's showing flag: while it is false, dismiss() leaves the dialog open.
	 */
	private static void setShowing(DialogInterface dialog, boolean showing) {
		try {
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
		final ResourceLoader res = new ResourceLoader(getRealActivity());

		ShapeDrawable border = new ShapeDrawable(new RectShape());			
		border.getPaint().setColor(res.parseColor("#e8cc50"));
		mainLayout.setBackgroundDrawable(border);

		LinearLayout ctnLayout = new LinearLayout(getRealActivity());
		ctnLayout.setOrientation(LinearLayout.VERTICAL);
		ctnLayout.setBackgroundColor(0xFFFFFFFF);
		
		LinearLayout.LayoutParams cctnParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		cctnParams.topMargin = dp(4);
		cctnParams.leftMargin = dp(4);
		cctnParams.rightMargin = dp(4);
		cctnParams.bottomMargin = dp(4);

		mainLayout.addView(ctnLayout, cctnParams);


		FrameLayout telLayout = new FrameLayout(getRealActivity());
		LinearLayout.LayoutParams flParams = new LinearLayout.LayoutParams(
				scaleDimen(382),
				scaleDimen(499));
		
		flParams.topMargin = dp(10);
		flParams.bottomMargin = dp(5);
		
		ctnLayout.addView(telLayout, flParams);
		
		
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
		ivPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new
						Intent(Intent.ACTION_DIAL,
						   Uri.parse("tel://4001234567"));
				getRealActivity().startActivity(intent);
			}
		});

		
		Drawable fdDw = res.loadHdpiDrawable("kf_feedback");
		ImageView feedback = new ImageView(getRealActivity());
		feedback.setImageDrawable(fdDw);
		
		LinearLayout.LayoutParams fdParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		fdParams.gravity = Gravity.CENTER;
		fdParams.bottomMargin = dp(10);
		
		ctnLayout.addView(feedback, fdParams);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout ll = new LinearLayout(getRealActivity());
				ll.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams ll1Params = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);


				LinearLayout ll1 = new LinearLayout(getRealActivity());
				ll1.setOrientation(LinearLayout.HORIZONTAL);

				TextView tvPhoneTitle = new TextView(getRealActivity());
				tvPhoneTitle.setText("手机号:");
				tvPhoneTitle.setTextSize(sp(18));

				LinearLayout.LayoutParams modeParams1 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				modeParams1.gravity = Gravity.CENTER;

				ll1.addView(tvPhoneTitle, modeParams1);

				final EditText et = new EditText(getRealActivity());
				int it = InputType.TYPE_CLASS_PHONE;
				et.setInputType(it);
				LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				modeParams.leftMargin = dp(5);
				modeParams.gravity = Gravity.CENTER;

				ll1.addView(et, modeParams);

				LinearLayout.LayoutParams modeParams2 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				modeParams2.topMargin = dp(5);
				modeParams2.leftMargin = dp(5);
				modeParams2.rightMargin = dp(5);

				ll.addView(ll1, modeParams2);

				final EditText fdContent = new EditText(getRealActivity());				
				fdContent.setHint("请输入反馈内容(140字)");				
				fdContent.setLines(5);
	    		fdContent.setFilters(new InputFilter[] {
	    				new InputFilter.LengthFilter(140)
	    		});
	    		fdContent.setGravity(Gravity.TOP | Gravity.LEFT);

				LinearLayout.LayoutParams modeParams3 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				modeParams3.gravity = Gravity.CENTER;
				
				modeParams3.topMargin = dp(5);
				modeParams3.leftMargin = dp(5);
				modeParams3.rightMargin = dp(5);

				ll.addView(fdContent, modeParams3);

				
				AlertDialog.Builder b = new AlertDialog.Builder(getRealActivity());
				b.setTitle("问题反馈");

				b.setView(ll);

				b.setPositiveButton("发送", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// keep the dialog open while the input is validated
								setShowing(dialog, false);

								final String phone = et.getText().toString();
								final String content = fdContent.getText().toString();

								if (TextUtils.isEmpty(phone)) {
									Toast.makeText(getRealActivity(), "请输入手机号", 0).show();
									return;
								}
								if (TextUtils.isEmpty(content)) {
									Toast.makeText(getRealActivity(), "请输入反馈的内容", 0).show();
									return;
								}

								sendFeedback(phone, content);
								setShowing(dialog, true);
								dialog.dismiss();
								getRealActivity().finish();
							}
						});
				b.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setShowing(dialog, true);
								dialog.dismiss();
							}
						});
				
				b.create().show();
			}
		});
	}
	
	private void sendFeedback(final String mobile, final String content) {
		new Thread(new Runnable() {
			@Override
			public void run() {					
				final DefaultHttpClient client = NetworkUtilities.createBetterHttpClient(0);
				try {
					StringBuilder url = new StringBuilder("http://pay.service.example/cloud/feedback");

					Map<String, String> params = new HashMap<String, String>();
					params.put("mobile", mobile);
					params.put("content", content);
					WiCommon.appendCommonParams(params);

					boolean isFirst = true;
					for (Map.Entry<String, String> e: params.entrySet()) {
						if (isFirst) {
							isFirst = false;
							WiCommon.appendFirstParam(url, e.getKey(), e.getValue());
						} else {
							WiCommon.appendParam(url, e.getKey(), e.getValue());
						}
					}
					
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
