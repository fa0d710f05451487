/*
 * Computes an order signature from step parameters and stores it in the pay context under the key
 * named by context_key, then completes the step. For version 2, SignBase.buildSign is used when
 * mfsig is empty and Md5SignPay.signRequest otherwise. Both append the order id, or the literal
 * test when there is none. Any other version uses LegacySign.sign with no suffix.
 */
package com.wiyun.pay.sign;

import android.text.TextUtils;

import com.wiyun.pay.order.PayContext;
import com.wiyun.pay.step.PayStep;
import com.wiyun.pay.util.NetworkTypeDetector;

public class OrderPay extends PayStep {

    @Override
    public void pay(PayContext context) {
        String appid = getParam("appid");
        String appkey = getParam("appkey");
        String program_id = getParam("programid");
        String channel_id = getParam("channelid");
        String paycode_id = getParam("paycode");
        String magickey = getParam("magickey");

        String result = "";
        // Case-insensitive, so only the text 2 selects the newer signing; anything else falls to
        // the legacy branch.
        if (getParam("version").equalsIgnoreCase("2")) {
            String sign = getParam("signature");
            String forwardSign = getParam("mfsig");
            if (TextUtils.isEmpty(forwardSign)) {
                result = new SignBase().buildSign(NetworkTypeDetector.getImsi(payContext.getContext()),
                        program_id, channel_id, paycode_id, appid, appkey, magickey, sign);
                if (payContext.contains("order_id")) {
                    result = result + payContext.get("order_id");
                } else {
                    result = result + "test";
                }
            } else {
                result = new Md5SignPay().signRequest(NetworkTypeDetector.getImsi(payContext.getContext()),
                        program_id, channel_id, paycode_id, appid, appkey, magickey, sign, forwardSign);
                if (payContext.contains("order_id")) {
                    result = result + payContext.get("order_id");
                } else {
                    result = result + "test";
                }
            }
        } else {
            // The legacy path adds no order-id suffix.
            result = LegacySign.sign(NetworkTypeDetector.getImsi(payContext.getContext()),
                    program_id, channel_id, paycode_id, appid, appkey, magickey);
        }
        String contextKey = getParam("context_key");
        // Fails, storing nothing, when either the target key or the signature is empty.
        if (!TextUtils.isEmpty(contextKey) && !TextUtils.isEmpty(result)) {
            payContext.put(contextKey, result);
            complete();
        } else {
            fail();
        }
    }
}
