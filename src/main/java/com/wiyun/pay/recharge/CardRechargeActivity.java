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
import com.wiyun.pay.ui.BaseInputPage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CardRechargeActivity extends BaseInputPage {

	EditText cardNumberField;

	EditText cardPasswordField;

	String resultBody;

	/**
	 * Returns null after showing a message when the trimmed field is empty.
	 */
	private String readCardNumber() {
		final String cardNumber = cardNumberField.getText().toString().trim();

		if (TextUtils.isEmpty(cardNumber)) {
			showMessage("充值卡卡号不能为空");

			return null;
		}

		return cardNumber;
	}

	private String readCardPassword() {
		final String cardPassword = cardPasswordField.getText().toString().trim();
		if (TextUtils.isEmpty(cardPassword)) {
			showMessage("充值卡密码不能为空");
			return null;
		}

		return cardPassword;
	}

	@Override
	protected void putResult(Intent retData) {
		super.putResult(retData);
		if (!TextUtils.isEmpty(resultBody)) {
			retData.putExtra("result", resultBody);
		}
	}

	@Override
	protected void buildInputViews(Intent i, LinearLayout tableLayout) {
		// The fields are created only when the "input" extra is true.
		showInput = i.getBooleanExtra("input", false);
		if (showInput) {
			cardNumberField = new EditText(context);
			LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tlp.setMargins(dipToPx(10), 0, dipToPx(10), 0);
			cardNumberField.setTextColor(parseColor("#000000"));
			cardNumberField.setTextSize(scaleTextSize(16));
			cardNumberField.setEms(10);
			cardNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
			cardNumberField.setHint("请输入充值卡号");
			tableLayout.addView(cardNumberField, tlp);

			cardPasswordField = new EditText(context);
			tlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tlp.setMargins(dipToPx(10), 0, dipToPx(10), 0);
			cardPasswordField.setTextColor(parseColor("#000000"));
			cardPasswordField.setTextSize(scaleTextSize(16));
			cardPasswordField.setEms(10);
			cardPasswordField.setInputType(InputType.TYPE_CLASS_PHONE);
			cardPasswordField.setHint("请输入充值卡密码");
			tableLayout.addView(cardPasswordField, tlp);
		}
	}

	@Override
	protected void submit() {
		// Both fields are read before checking, so an empty number and an empty password each show
		// their own message.
		final String cardNumber = readCardNumber();
		final String cardPassword = readCardPassword();
		if (cardNumber == null || cardPassword == null) {
			return;
		}

		// Nothing is submitted or disabled until both values are present.
		super.submit();
		cardNumberField.setEnabled(false);
		cardPasswordField.setEnabled(false);

		new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				DefaultHttpClient dhc = null;
				try {
					dhc = NetworkUtilities.createBetterHttpClient(0);
					// The URL format takes two %s slots, filled with the card number and then the
					// password.
					final String url = String.format(getUrlFormat(), cardNumber, cardPassword);
					final String httpMethod = getHttpMethod();
					// A rejected URI throws with a message that the generic handler below shows to
					// the user.
					if (!isUriAllowed(new URI(url))) {
						throw new Exception("网络请求失败");
					}

					HttpResponse resp;
					// Any method other than POST, in any letter case, is sent as a GET with the
					// common parameters appended to the URL.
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

					if (resp.getStatusLine().getStatusCode() == 200) {
						String s = Utilities.getBodyAsString(resp.getEntity());
						if (TextUtils.isEmpty(s)) {
							// An empty body ends the request without showing any message.
							return;
						}
						try {
							JSONObject o = new JSONObject(s);
							// Success depends only on a non-empty order_id, not on any status
							// field.
							if (!TextUtils.isEmpty(o.optString("order_id"))) {
								// Stored before finishSuccess so that putResult can attach it.
								resultBody = s;
								finishSuccess();
							} else {
								showMessage(o.optString("err_msg"));
							}
						} catch (Exception e) {
							// an unparsable response is ignored
						}
					} else {
						showMessage("操作失败!请检测网络设置");
					}
				} catch (URISyntaxException e) {
					showMessage("操作失败!请检测网络设置");
				} catch (ClientProtocolException e) {
					showMessage("操作失败!请检测网络设置");
				} catch (IOException e) {
					showMessage("操作失败!请检测网络设置");
				} catch (Exception e) {
					// Shows the exception's own message, for example the URI rejection text thrown
					// above.
					showMessage(e.getMessage());
				} finally {
					if (dhc != null) {
						dhc.getConnectionManager().shutdown();
					}
				}
			}
		}.start();
	}

	@Override
	protected void enableInputs() {
		cardNumberField.setEnabled(true);
		cardPasswordField.setEnabled(true);
	}

}
