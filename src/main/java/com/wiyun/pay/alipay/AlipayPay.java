/*
 * Runs an Alipay payment step. pay checks that the Alipay package is installed, and startAlipay
 * builds a signed order string from context values. bindAndPay binds the remote IAlixPay service,
 * and invokePay calls it and maps the reply to complete or fail. The service and connection fields
 * are shared by the binding callback, the polling loop and invokePay, which unbinds when it is
 * done. The caller's thread blocks while the binding is awaited and during the remote Pay call.
 */
package com.wiyun.pay.alipay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.wiyun.common.WiCommon;
import com.wiyun.pay.order.PayContext;
import com.wiyun.pay.step.PayStep;
import com.wiyun.pay.util.PayEncryptor;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AlipayPay extends PayStep {

    /**
     * Set by the binding callback and polled by bindAndPay; it stays null until the service
     * connects.
     */
    IAlixPay service = null;
    ServiceConnection connection = null;
    /**
     * Registered only for the length of one Pay call.
     */
    private IRemoteServiceCallback callback = new AlipayCallback(this);

    private void bindAndPay(String orderString) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                AlipayPay.this.service = IAlixPay.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // There is no parameter of this name here, so this clears the outer field and any
                // later poll sees the service as gone.
                service = null;
            }
        };

        boolean bound = WiCommon.getContext().bindService(new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app"), connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            fail();
            return;
        }

        // poll for the service binding, giving up after eleven tries
        int loop = 0;
        // Blocks the calling thread for up to about 5.5 seconds (11 sleeps of 500 ms). An
        // interrupt only cuts one sleep short, and the count still advances.
        while (service == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (++loop > 10) {
                break;
            }
        }

        if (service != null) {
            invokePay(orderString);
        } else {
            // The bind was requested but never connected, so it is released before failing.
            WiCommon.getContext().unbindService(connection);
            fail();
        }
    }

    private void invokePay(String orderString) {
        try {
            service.registerCallback(callback);

            String strRet = service.Pay(orderString);
            // Callback and binding are released before the reply is inspected, so they are freed
            // whatever the result.
            service.unregisterCallback(callback);
            WiCommon.getContext().unbindService(connection);
            JSONObject jsonRet = parseParams(strRet, ";");
            String rs = jsonRet.optString("resultStatus");
            // Only the exact text {9000}, braces included, is treated as success. For example, a
            // reply of resultStatus={9000};memo={} parses to the value {9000}.
            if (rs != null && "{9000}".equals(rs)) {
                complete();
            } else {
                fail();
            }
        } catch (Exception e) {
            // Either release may already have happened in the try block and throw, so errors are
            // swallowed. If unbinding throws, unregistering is skipped.
            try {
                WiCommon.getContext().unbindService(connection);
                service.unregisterCallback(callback);
            } catch (Exception ignored) {
                // released already, or the service is gone
            }
            fail();
        }
    }

    /**
     * Splits on delim, then keys each piece by the text before its first '=' and keeps everything
     * after it as the value, so a=b=c gives a -> b=c. A piece with no '=', including an empty one,
     * throws inside the loop, and the pairs collected so far are returned.
     */
    public JSONObject parseParams(String str, String delim) {
        JSONObject ret = new JSONObject();
        try {
            String params[] = str.split(delim);
            for (int i = 0; i < params.length; ++i) {
                String strs[] = params[i].split("=");
                ret.put(strs[0], params[i].substring(strs[0].length() + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void pay(PayContext context) {
        // Reads the payContext field rather than the context argument.
        if (PayEncryptor.isPackageInstalled(WiCommon.getContext(), "com.alipay.android.app")) {//判断是否有安全支付插件
            startAlipay();
        } else {
            payContext.showMessage("支付宝服务没有安装");
            fail();
        }

    }

    public void startAlipay() {
        String sign = getParam("sign");
        String signType = getParam("signtype");
        String uri = getParam("url");
        // Each step parameter names a context entry; getValues(...)[0] takes its first resolved
        // value.
        String url = payContext.getValues(uri)[0];
        String signResult = payContext.getValues(sign)[0];
        String signTypeResult = payContext.getValues(signType)[0];
        // Only the signature is URL-encoded, with the platform default charset. The result has the
        // form <url>&sign="<encoded>"&sign_type="<type>".
        String sign_encode = URLEncoder.encode(signResult);
        bindAndPay(url + "&sign=" + "\"" + sign_encode + "\"" + "&" + "sign_type=" + "\"" + signTypeResult + "\"");
    }
}
