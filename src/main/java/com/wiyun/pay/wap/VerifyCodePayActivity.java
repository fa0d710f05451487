/*
 * An input page that sends the verification code to a server and reports the outcome. sendRequest
 * starts a background thread that fills the code into the target URL and signs a sorted copy of
 * its query. The thread then sends a GET with identity and signature headers and ends in
 * finishSuccess or showError. The wapSuccess flag taken from the response is written to the result
 * intent by saveToIntent, where VerifyCodePay reads it.
 */
package com.wiyun.pay.wap;

import android.content.Intent;
import android.os.Process;

import com.wiyun.common.WiCommon;
import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.common.utils.Utilities;
import com.wiyun.pay.page.BaseInputPage;
import com.wiyun.pay.util.NetworkTypeDetector;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class VerifyCodePayActivity extends BaseInputPage {

    /**
     * Written by the request thread and read when the result intent is built.
     */
    private boolean wapSuccess = false;

    @Override
    protected void saveToIntent(Intent intent) {
        super.saveToIntent(intent);
        intent.putExtra("inputvalue", getTrimmedInput());
        intent.putExtra("wapsuccess", wapSuccess);
    }

    @Override
    protected void sendRequest() {
        final String input = getTrimmedInput();
        // Nothing is sent when the page expects input but none was given. With input disabled, the
        // URL is used as is.
        if (inputEnabled && input == null) {
            return;
        }
        super.sendRequest();

        new Thread() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                
                boolean success = false;
                String error = null;
                if (NetworkUtilities.isNetworkConnected(WiCommon.getContext())) {
                    String url = getTargetUrl();
                    if (inputEnabled) {
                        // The target URL is a format string; the URL-encoded input replaces its
                        // placeholder, so ?code=%s with input 12 34 becomes ?code=12+34.
                        url = String.format(url, URLEncoder.encode(input));
                    }
                    StringBuffer request = new StringBuffer("+Signature-OF-Secret+GET+");
                    // With no '?', indexOf gives -1 and the whole URL is taken as the query.
                    String args = url.substring(url.indexOf("?") + 1);

                    String[] fields = args.split("&");
                    HashMap<String, String> params = new HashMap<String, String>();
                    ArrayList<String> keys = new ArrayList<String>();
                    for (String field : fields) {
                        // A field without exactly one '=' still adds its key, but params.get then
                        // yields null, giving key=null in the base string. A repeated key appears
                        // twice, each time with the last value stored.
                        String[] nameAndValue = field.split("=");
                        if (nameAndValue.length == 2) {
                            params.put(nameAndValue[0], nameAndValue[1]);
                        }
                        keys.add(nameAndValue[0]);
                    }
                    // Sorting makes the base string independent of parameter order: ?b=2&a=1 signs
                    // as the prefix followed by a=1&b=2.
                    Collections.sort(keys);

                    boolean first = true;
                    for (String key : keys) {
                        if (!first) {
                            request.append("&");
                        }
                        // Values go in as they appear in the URL, still URL-encoded.
                        request.append(key + "=" + params.get(key));
                        first = false;
                    }
                    String baseString = request.toString();
                    String signature= SignEncoder.sign(baseString);
                    HttpClient client = NetworkUtilities.createBetterHttpClient(10);
                    HttpGet getMethod = new HttpGet(url);
                    //添加验证的请求头
                    getMethod.setHeader("platform", "Android");
                    getMethod.setHeader("apiVersion", "1.0");
                    getMethod.setHeader("imei", NetworkTypeDetector.getImei());
                    getMethod.setHeader("imsi", NetworkTypeDetector.getImsi(activity));
                    getMethod.setHeader("OS_TYPE", "1");
                    getMethod.setHeader("X-OF-Signature", signature);
                    getMethod.setHeader("signer", signature);
                    getMethod.setHeader("X-Of-Key", "Signature-OF-Key");
                    
                    try {
                        // A host that fails isHostAllowed raises an exception whose message
                        // becomes the error shown.
                        if (isHostAllowed(getMethod.getURI())) {
                            HttpResponse response = client.execute(getMethod);
                            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                HttpEntity entity = response.getEntity();
                                String data = Utilities.getBodyAsString(entity);
                                // Both markers are plain substring checks on the body. status=1800
                                // sets wapSuccess even when hRet=0 is absent.
                                if (data.indexOf("hRet=0") >= 0) {
                                    success = true;
                                }
                                if (data.indexOf("status=1800") >= 0) {
                                    wapSuccess = true;
                                }
                            }
                        } else {
                            throw new Exception("网络请求失败");
                        }
                    } catch (ClientProtocolException e) {
                        // Caught before IOException, its superclass, so protocol errors get their
                        // own message.
                        e.printStackTrace();
                        error = "网络操作失败";
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = "网络操作超时";
                    } catch (Exception e) {
                        error = e.getMessage();
                    } finally {
                        // Runs on every path and shuts down this request's own client.
                        client.getConnectionManager().shutdown();
                    }
                } else {
                    error = "请求失败!本次操作需要联网";
                }
                if (success) {
                    finishSuccess();
                } else {
                    if (error != null) {
                        showError(error);
                    } else {
                        // A non-200 status, or a body without hRet=0, leaves error null and gets
                        // this generic message.
                        showError("请求失败!请检测您的输入是否正确");
                    }
                }
            }
        }.start();
    }
}
