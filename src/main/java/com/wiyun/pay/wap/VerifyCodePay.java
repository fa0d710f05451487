/*
 * A verification step that opens VerifyCodePayActivity and reads its answer back.
 * restoreFromIntent copies the entered code into the context under context_key and records a WAP
 * success flag. pay completes at once when that flag is already set. complete notifies PayManager
 * before the base completion runs.
 */
package com.wiyun.pay.wap;

import android.content.Intent;
import android.text.TextUtils;

import com.wiyun.pay.core.PayManager;
import com.wiyun.pay.order.PayContext;
import com.wiyun.pay.step.verify.VerifyStep;
import com.wiyun.pay.util.NetworkTypeDetector;

public class VerifyCodePay extends VerifyStep {

    @Override
    public void complete() {
        PayManager.onPayComplete(payContext);
        super.complete();
    }

    @Override
    protected void restoreFromIntent(Intent data) {
        // These extras are the ones written by VerifyCodePayActivity.saveToIntent.
        String inputValue = data.getStringExtra("inputvalue");
        String contextKey = getParam("context_key");
        if (!TextUtils.isEmpty(inputValue) && !TextUtils.isEmpty(contextKey)) {
            payContext.put(contextKey, inputValue);
        }
        boolean wapSuccess = data.getBooleanExtra("wapsuccess", false);
        if (wapSuccess) {
            // The flag stays in payContext, so a later pay on the same context completes without
            // reopening the page.
            payContext.put("yxjd_wappay", "true");
        }
    }

    @Override
    public void pay(PayContext context) {
        String wapPaid = payContext.get("yxjd_wappay");
        if (!TextUtils.isEmpty(wapPaid) && wapPaid.equals("true")) {
            complete();
        } else {
            super.pay(context);
        }
    }

    @Override
    protected String getActivityName() {
        // Must match the simple class name of the page that writes the extras read above.
        return "VerifyCodePayActivity";
    }

    @Override
    protected String buildUrl() {
        String requestString = getParam("url");
        // The device id is in the context only while getValues resolves the url template; it is
        // removed right after.
        payContext.put("yxjd_deviceid", SignEncoder.encode(NetworkTypeDetector.getImei()));
        String finalRequestString = payContext.getValues(requestString)[0];
        payContext.remove("yxjd_deviceid");
        return finalRequestString;
    }
}
