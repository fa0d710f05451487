package com.wiyun.pay.alipay;

import com.alipay.android.app.IRemoteServiceCallback;

/**
 * The callback that AlipayPay registers with the payment plugin while it pays.
 */
public class AlipayCallback extends IRemoteServiceCallback.Stub {
    /**
     * The AlipayPay that registers this callback with the plugin.
     */
    final AlipayPay pay;

    public AlipayCallback(AlipayPay pay) {
        this.pay = pay;
    }
}
