/*
 * Collects a recharge card number and password, sends them to a configured endpoint on a
 * background thread, and keeps the JSON reply when it carries an order id. addExtraViews builds
 * the two input fields only when the launching intent's "input" extra is true. sendRequest checks
 * both fields and disables them, then issues a GET or a form-encoded POST depending on
 * getHttpMethod. A successful reply is stored in resultBody, which saveToIntent copies into the
 * "result" extra, and resetInput re-enables the fields.
 */
package com.wiyun.pay.recharge;

import android.content.Intent;
import android.os.Process;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.common.utils.Utilities;
import com.wiyun.pay.page.BaseInputPage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CardRechargeActivity extends BaseInputPage {

	/**
	 * Created only in addExtraViews when the "input" extra is true, and null until then.
	 */
	EditText cardNumberField;

	EditText cardPasswordField;

	/**
	 * Raw JSON body of a reply whose order_id is non-empty; it is written on the worker thread and
	 * read later by saveToIntent.
	 */
	String resultBody;

	/**
	 * Returns the trimmed text, or shows an error and returns null when it is empty, so a field
	 * holding only spaces counts as empty.
	 */
	private String readCardNumber() {
		final String cardNumber = cardNumberField.getText().toString().trim();

		if (TextUtils.isEmpty(cardNumber)) {
			showError("充值卡卡号不能为空");

			return null;
		}

		return cardNumber;
	}

	/**
	 * Same rule as readCardNumber: trimmed text, or null after showError when nothing but
	 * whitespace was typed.
	 */
	private String readCardPassword() {
		final String cardPassword = cardPasswordField.getText().toString().trim();
		if (TextUtils.isEmpty(cardPassword)) {
			showError("充值卡密码不能为空");
			return null;
		}

		return cardPassword;
	}

	@Override
	protected void saveToIntent(Intent retData) {
		super.saveToIntent(retData);
		// Attached only after a successful reply was stored, so a failed attempt leaves no
		// "result" extra.
		if (!TextUtils.isEmpty(resultBody)) {
			retData.putExtra("result", resultBody);
		}
	}

	@Override
	protected void addExtraViews(Intent intent, LinearLayout layout) {
		// The extra defaults to false, in which case neither field is added.
		inputEnabled = intent.getBooleanExtra("input", false);
		if (inputEnabled) {
			cardNumberField = new EditText(activity);
			LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tlp.setMargins(dp(10), 0, dp(10), 0);
			cardNumberField.setTextColor(parseColor("#000000"));
			cardNumberField.setTextSize(sp(16));
			cardNumberField.setEms(10);
			// Both fields use the phone input type, which gives a digit-oriented keyboard.
			cardNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
			cardNumberField.setHint("请输入充值卡号");
			layout.addView(cardNumberField, tlp);

			cardPasswordField = new EditText(activity);
			tlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tlp.setMargins(dp(10), 0, dp(10), 0);
			cardPasswordField.setTextColor(parseColor("#000000"));
			cardPasswordField.setTextSize(sp(16));
			cardPasswordField.setEms(10);
			cardPasswordField.setInputType(InputType.TYPE_CLASS_PHONE);
			cardPasswordField.setHint("请输入充值卡密码");
			layout.addView(cardPasswordField, tlp);
		}
	}

	@Override
	protected void sendRequest() {
		// Both readers run before the null check, so an empty number and an empty password each
		// trigger their own showError call.
		final String cardNumber = readCardNumber();
		final String cardPassword = readCardPassword();
		if (cardNumber == null || cardPassword == null) {
			return;
		}

		// The base request step runs only after validation passes. The fields are then locked so
		// the values cannot change while the request is in flight, and resetInput unlocks them.
		super.sendRequest();
		cardNumberField.setEnabled(false);
		cardPasswordField.setEnabled(false);

		new Thread() {
			@Override
			public void run() {
				// Lowers this worker's priority so the network call competes less with the UI
				// thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				DefaultHttpClient dhc = null;
				try {
					dhc = NetworkUtilities.createBetterHttpClient(0);
					// The URL format takes two %s slots, filled with the card number and then the
					// password, each URL-encoded.
					final String url = String.format(getTargetUrl(), URLEncoder.encode(cardNumber, "UTF-8"),
							URLEncoder.encode(cardPassword, "UTF-8"));
					final String httpMethod = getHttpMethod();
					// The host check runs on the formatted URL before any connection is opened.
					// Its failure is thrown as a plain Exception, whose message the final catch
					// passes to showError.
					if (!isHostAllowed(new URI(url))) {
						throw new Exception("网络请求失败");
					}

					HttpResponse resp;
					// Any method name other than POST, in any letter case, is sent as a GET with
					// the common params appended to the full URL.
					if (!httpMethod.equalsIgnoreCase("POST")) {
						StringBuilder sb = new StringBuilder(url);
						WiCommon.appendCommonParams(sb);
						HttpGet get = new HttpGet(sb.toString());
						resp = dhc.execute(get);
					} else {
						// send the query part of the url as a form body
						int idxSplit = url.indexOf("?");
						String query = "";
						String cgiUrl = url;
						if (idxSplit > 0) {
							query = url.substring(idxSplit + 1);
							cgiUrl = url.substring(0, idxSplit);
						}
						StringBuilder sb = new StringBuilder(query);
						WiCommon.appendCommonParams(sb);
						HttpPost post = new HttpPost(cgiUrl);
						post.setHeader("Content-Type", "application/x-www-form-urlencoded");
						post.setEntity(new StringEntity(sb.toString(), "utf-8"));
						resp = dhc.execute(post);
					}

					// Every non-200 status gets the same generic network message.
					if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String body = Utilities.getBodyAsString(resp.getEntity());
						if (TextUtils.isEmpty(body)) {
							showError("操作失败!请检测网络设置");
							return;
						}
						try {
							JSONObject json = new JSONObject(body);
							// Success is judged only by a non-empty order_id. Otherwise err_msg is
							// shown, and optString yields "" if that key is missing.
							if (!TextUtils.isEmpty(json.optString("order_id"))) {
								// Stored before finishSuccess so that saveToIntent can attach it.
								resultBody = body;
								finishSuccess();
							} else {
								showError(json.optString("err_msg"));
							}
						} catch (Exception e) {
							showError("操作失败!请检测网络设置");
						}
					} else {
						showError("操作失败!请检测网络设置");
					}
				} catch (URISyntaxException e) {
					showError("操作失败!请检测网络设置");
				} catch (ClientProtocolException e) {
					showError("操作失败!请检测网络设置");
				} catch (IOException e) {
					showError("操作失败!请检测网络设置");
				} catch (Exception e) {
					// Catches everything else, including the host-check exception, and shows its
					// message.
					showError(e.getMessage());
				} finally {
					// The connection manager is shut down on every exit path, including the early
					// return on an empty body.
					if (dhc != null) {
						dhc.getConnectionManager().shutdown();
					}
				}
			}
		}.start();
	}

	@Override
	protected void resetInput() {
		// Undoes the disabling done in sendRequest.
		cardNumberField.setEnabled(true);
		cardPasswordField.setEnabled(true);
	}

}
