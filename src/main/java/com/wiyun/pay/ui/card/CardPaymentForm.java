/*
 * Collects credit-card payment details in a form, checks them, encrypts them and sends them to a
 * payment server on a background thread. When the launching Intent sets "input" to true,
 * addExtraViews builds the five input fields, and sendRequest later reads them through the private
 * getters. Each getter shows its own error and returns null on bad input. sendRequest sends only
 * when all five pass and encryption gives a value; it then locks the fields until resetInput. A
 * JSON reply with a non-empty order_id is kept in result, which saveToIntent returns to the
 * caller.
 */
package com.wiyun.pay.ui.card;

import android.content.Intent;
import android.os.Process;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.common.utils.Utilities;
import com.wiyun.pay.page.BaseInputPage;
import com.wiyun.pay.util.PayEncryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CardPaymentForm extends BaseInputPage {
	/**
	 * The input fields exist only after addExtraViews ran with the "input" extra set to true;
	 * until then they are null.
	 */
	EditText cardNumber;
	EditText expiryMonth;
	EditText expiryYear;
	EditText cvv2;
	EditText phone;
	/**
	 * The raw JSON reply body from a successful order, set on the worker thread just before
	 * finishSuccess.
	 */
	String result;
	
	/**
	 * Requires at least 12 characters after trimming. For example, 11 digits gives an error and
	 * null, and 16 digits is returned as entered.
	 */
	private String getCardNumber() {
		boolean good = true;
		String number = cardNumber.getText().toString().trim();
		if (TextUtils.isEmpty(number)) {
			good = false;
			showError("信用卡卡号不能为空");
		} else if (number.length() < 12) {
			good = false;
			showError("信用卡卡号位数不够");
		}
		
		return good ? number : null;
	}
	
	/**
	 * Accepts exactly 3 characters after trimming, so both "12" and "1234" are rejected with an
	 * error.
	 */
	private String getCvv2() {
		boolean good = true;
		String cvv2 = this.cvv2.getText().toString().trim();
		if (TextUtils.isEmpty(cvv2)) {
			good = false;
			showError("CVV2号不能为空");
		} else if (cvv2.length() != 3) {
			good = false;
			showError("CVV2号必须为3位数字");
		}
		
		return good ? cvv2 : null;
	}
	
	/**
	 * Requires at least 11 characters after trimming; longer input is accepted as entered.
	 */
	private String getPhone() {
		boolean good = true;
		String phone = this.phone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			good = false;
			showError("手机号不能为空");
		} else if (phone.length() < 11) {
			good = false;
			showError("手机号不正确");
		}
		
		return good ? phone : null;
	}
	
	private String getExpiryYear() {
		// an empty year is rejected without showing a message
		boolean good = false;
		String year = expiryYear.getText().toString().trim();
		if (!TextUtils.isEmpty(year)) {
			int y;
			try {
				y = Integer.parseInt(year);
			} catch (NumberFormatException e) {
				y = 0;
			}
			// Non-numeric input is mapped to 0 above, so "abc" fails this range just like "1999".
			// "2015" passes, and the original string, not the parsed int, is returned.
			if (y < 2000 || y > 2099) {
				showError("年份输入有误");
			} else {
				good = true;
			}
		}
		
		return good ? year : null;
	}
	
	/**
	 * Unlike the year, an empty month shows an error. "13", "0" and "x" are all rejected, while
	 * "6" or "06" is returned as entered.
	 */
	private String getExpiryMonth() {
		boolean good = true;
		String month = expiryMonth.getText().toString().trim();
		if (TextUtils.isEmpty(month)) {
			good = false;
			showError("月份输入有误");
		} else {
			int m;
			try {
				m = Integer.parseInt(month);
			} catch (NumberFormatException e) {
				m = 0;
			}
			if (m < 1 || m > 12) {
				good = false;
				showError("月份输入有误");
			}
		}
		
		return good ? month : null;
	}
	
	@Override
	protected void saveToIntent(Intent intent) {
		// Puts result only when an order succeeded, so on failure the caller sees no "result"
		// extra.
		super.saveToIntent(intent);
		if (!TextUtils.isEmpty(result))
			intent.putExtra("result", result);
	}
	
	@Override
	protected void addExtraViews(Intent intent, LinearLayout layout) {
		// Stores the flag in the inherited inputEnabled; when it is false no fields are built.
		inputEnabled = intent.getBooleanExtra("input", false);
		if (inputEnabled) {
			cardNumber = new EditText(activity);
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), 0, dp(10), 0);
			cardNumber.setTextColor(parseColor("#000000"));
			cardNumber.setTextSize(sp(16));
			cardNumber.setEms(10);
			cardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumber.setHint("信用卡卡号");
			layout.addView(cardNumber, p);
			
			// Horizontal row that reads as label, year field, year unit, month field, month unit.
			LinearLayout expiryLayout = new LinearLayout(activity);
			p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), 0, dp(10), 0);
			expiryLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(expiryLayout, p);

			TextView yearLabel = new TextView(activity);
			p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			yearLabel.setText("有效期:");
			yearLabel.setTextSize(sp(16));
			yearLabel.setTextColor(parseColor("#000000"));
			expiryLayout.addView(yearLabel, p);
			
			expiryYear = new EditText(activity);
			p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), 0, 0, 0);
			expiryYear.setTextColor(parseColor("#000000"));
			expiryYear.setTextSize(sp(16));
			expiryYear.setInputType(InputType.TYPE_CLASS_NUMBER);
			expiryYear.setHint("2013");
			expiryLayout.addView(expiryYear, p);
			
			TextView unitLabel = new TextView(activity);
			p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			unitLabel.setText("年/");
			unitLabel.setTextSize(sp(16));
			unitLabel.setTextColor(parseColor("#000000"));
			expiryLayout.addView(unitLabel, p);
			
			expiryMonth = new EditText(activity);
			p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(0, 0, 0, 0);
			expiryMonth.setTextColor(parseColor("#000000"));
			expiryMonth.setTextSize(sp(16));
			expiryMonth.setInputType(InputType.TYPE_CLASS_NUMBER);
			expiryMonth.setHint("01");
			expiryLayout.addView(expiryMonth, p);
			
			unitLabel = new TextView(activity);
			p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			unitLabel.setText("月");
			unitLabel.setTextSize(sp(16));
			unitLabel.setTextColor(parseColor("#000000"));
			expiryLayout.addView(unitLabel, p);
			
			cvv2 = new EditText(activity);
			p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), 0, dp(10), 0);
			cvv2.setTextColor(parseColor("#000000"));
			cvv2.setTextSize(sp(16));
			cvv2.setEms(10);
			cvv2.setInputType(InputType.TYPE_CLASS_NUMBER);
			cvv2.setHint("CVV2号(卡背面三位数字)");
			layout.addView(cvv2, p);
			
			phone = new EditText(activity);
			p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.setMargins(dp(10), 0, dp(10), 0);
			phone.setTextColor(parseColor("#000000"));
			phone.setTextSize(sp(16));
			phone.setEms(10);
			phone.setInputType(InputType.TYPE_CLASS_PHONE);
			phone.setHint("您在银行登记的手机号");
			layout.addView(phone, p);
		}
	}
	
	@Override
	protected void sendRequest() {
		String secretKey = "ENCRYPTION_KEY_PLACEHOLDER";
		
		String encoded = null;
		// All five getters run before the null check, so every invalid field shows its error in
		// one pass instead of stopping at the first one.
		String cardNumber = getCardNumber();
		String cvv2 = getCvv2();
		String year = getExpiryYear();
		String month = getExpiryMonth();
		String phone = getPhone();
		if (cardNumber != null && cvv2 != null && year != null && month != null && phone != null) {
			// Field order in the plaintext is card, year, month, CVV2, phone, for example
			// "4111111111111111,2015,06,123,<phone>".
			String data = String.format("%s,%s,%s,%s,%s", cardNumber, year, month, cvv2, phone);
			try {
				encoded = PayEncryptor.encrypt(data, secretKey);
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		// encoded stays null when any field failed or the encoding threw, and then no request is
		// made and the fields stay editable.
		if (encoded != null) {
			super.sendRequest();
			this.cardNumber.setEnabled(false);
			expiryYear.setEnabled(false);
			expiryMonth.setEnabled(false);
			this.phone.setEnabled(false);
			this.cvv2.setEnabled(false);
			
			// Copied to a final local so the anonymous thread can read it.
			final String payload = encoded;
			new Thread() {
			    @Override
				public void run() {

			        // Runs at background priority so the network call does not compete with the UI
			        // thread.
			        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			        DefaultHttpClient client = null;
			        try {
			        	
			            client = NetworkUtilities.createBetterHttpClient(0);
			            // The URL format from getTargetUrl takes the encrypted payload in its
			            // single %s.
			            String uri = String.format(getTargetUrl(), payload);

			            HttpResponse resp = null;
			            String method = getHttpMethod();
			            // A URI that isHostAllowed rejects is raised as an Exception, so the final
			            // catch shows its message.
			            if (!isHostAllowed(new URI(uri))) {
				            throw new Exception("网络请求失败");
			            }
			            
			            // Any method other than POST, in any letter case, sends a GET with the
			            // common parameters appended to the full URL.
			            if (!method.equalsIgnoreCase("POST")) {
							StringBuilder sb = new StringBuilder(uri);
							WiCommon.appendCommonParams(sb);

				            HttpGet get = new HttpGet(sb.toString());
				            resp = client.execute(get);
			            } else {
			            	
			            	int i = uri.indexOf("?");
			            	String param = "";
			            	if (i > 0) {
			            		param = uri.substring(i + 1);
			            		uri = uri.substring(0, i);
			            	}
			            	
							StringBuilder sb = new StringBuilder(param);
							WiCommon.appendCommonParams(sb);
			            	
				            HttpPost post = new HttpPost(uri);
							post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				            post.setEntity(new StringEntity(sb.toString(), "utf-8"));
				            resp = client.execute(post);
			            }

			            // Only HTTP 200 counts as success; any other status shows a network error.
			            int code = resp.getStatusLine().getStatusCode();
						if (code != HttpStatus.SC_OK) {
							showError("操作失败!请检测网络设置");
							return;
						}
						
						String respBody = Utilities.getBodyAsString(resp.getEntity());
						if (TextUtils.isEmpty(respBody)) {
							showError("操作失败!请检测网络设置");
							return;
						}
						
		            	try {
		            		JSONObject json = new JSONObject(respBody);
		            		// A non-empty order_id marks success. Otherwise the server's err_msg
		            		// is shown, which may be empty, and a body that is not JSON lands in
		            		// the catch below.
		            		if (!TextUtils.isEmpty(json.optString("order_id"))) {
		            			result = respBody;
		            			finishSuccess();
		            		} else {
		            			showError(json.optString("err_msg"));
		            		}
		            	} catch (Exception e) {
		            		showError("操作失败!请检测网络设置");
		            	}
		            } catch (URISyntaxException e) {
		                showError("操作失败!请检测网络设置");
		            } catch (ClientProtocolException e) {
		                showError("操作失败!请检测网络设置");
		            } catch (IOException e) {
		                showError("操作失败!请检测网络设置");
		            } catch (Exception e) {
		            	showError(e.getMessage());
		            } finally {
		                if (client != null) {
		                    client.getConnectionManager().shutdown();
		                }
		            }
			    }
			}.start();
		}
	}
	
	/**
	 * Re-enables the inputs locked by sendRequest.
	 */
	@Override
	protected void resetInput() {
		cardNumber.setEnabled(true);
		expiryYear.setEnabled(true);
		expiryMonth.setEnabled(true);
		phone.setEnabled(true);
		cvv2.setEnabled(true);
	}
}
