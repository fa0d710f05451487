/*
 * Message page that can add a phone-type text field when the intent extra "input" is true. The
 * field is disabled while a request is in flight. The resetInput hook, which showError calls,
 * re-enables and clears it, and subclasses read it through getTrimmedInput.
 */
package com.wiyun.pay.page;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;

public class BaseInputPage extends MessagePage {
	protected boolean inputEnabled;
	EditText inputField;
	
	@Override
	protected void addExtraViews(Intent intent, LinearLayout parent) {
		inputEnabled = intent.getBooleanExtra("input", false);
		
		if (inputEnabled) {
			inputField = new EditText(activity);		
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(dp(10), 0, dp(10), 0);	
			inputField.setTextColor(parseColor("#000000"));
			inputField.setTextSize(sp(16));
			inputField.setEms(10);
			inputField.setInputType(InputType.TYPE_CLASS_PHONE);
			inputField.setHint(intent.getStringExtra("hint"));
			parent.addView(inputField, params);
		}
	}	
	
	@Override
	protected void sendRequest() {
		super.sendRequest();
		
		if (inputField != null) {
			inputField.setEnabled(false);
		}
	}
	
	@Override
	protected void resetInput() {
		if (inputField != null) {
			inputField.setEnabled(true);
			inputField.setText(null);
		}
	}
	
	/**
	 * Returns the trimmed text, or null when no field exists or when the text is blank. Only the
	 * blank case calls showError, which also re-enables the confirm button and clears the field.
	 */
	protected String getTrimmedInput() {
		if (inputField != null) {
			String trimmedInput = inputField.getText().toString().trim();
			if (TextUtils.isEmpty(trimmedInput)) {
				showError("输入内容不能为空");
			} else {
				return trimmedInput;
			}
		}
		return null;
	}
}
