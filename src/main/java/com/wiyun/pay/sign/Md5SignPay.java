/*
 * Builds the signed string for a version-2 order request. signRequest works out seconds elapsed
 * since a fixed start time, and makeSign hashes the order fields into a 16-character MD5 fragment.
 * makeSignV2 wraps that fragment and two more MD5 fragments into a '#'-separated string. Order
 * fields go through encodePart; keys and the time value do not.
 */
package com.wiyun.pay.sign;

import com.wiyun.common.codec.DigestUtils;
import com.wiyun.pay.util.NetworkTypeDetector;

import java.util.Date;

public class Md5SignPay extends SignBase {

    @Override
    public String makeSign(
            String timeStr,
            String program_id,
            String channel_id,
            String paycode_id,
            String mac,
            String imsi,
            String app_key,
            String key) {
        String mf = DigestUtils.md5Hex("a2#" + timeStr + "#" + encodePart(program_id) + "#" + encodePart(channel_id)
                + "#" + encodePart(paycode_id) + "#" + encodePart(imsi) + "#"
                + encodePart(mac) + "#" + app_key + "#" + key).toUpperCase();
        // Keeps hex characters 8 to 23, the middle 16 of the 32-character uppercase digest.
        return mf.substring(8, 24);
    }

    /**
     * In this call path, sign is the fragment from makeSign and app_sign is the caller's
     * signature. The output starts with a2#, orders its fields differently from makeSign, and ends
     * with a trailing '#'.
     */
    public String makeSignV2(String timeStr, String program_id, String channel_id,
            String paycode_id, String sign, String app_key, String mac,
            String imsi, String app_sign, String mf_sig_base) {
        //准备第一组数据sign_old
        String mic = DigestUtils.md5Hex(app_sign + sign + app_key).toUpperCase();
        String sign_old = mic.substring(8, 24);
        //准备第二组数据
        String mic1 = DigestUtils.md5Hex(mf_sig_base + "#" + sign + "#" + app_key).toUpperCase();
        String sign_new = mic1.substring(8, 24);
        //准备最后一组数据
        return "a2#" + encodePart(program_id) + "#" + encodePart(channel_id)
                + "#" + encodePart(imsi) + "#" + encodePart(mac) + "#"
                + timeStr + "#" + encodePart(paycode_id) + "#" + sign + "#"
                + sign_old + "#" + sign_new + "#";
    }

    /**
     * Returns null if date parsing or any later step throws.
     */
    public String signRequest(String imsi, String programid, String channelid, String paycode, String appid, String appkey, String magickey, String sign, String mf_sig_base) {
        String ret = null;
        try {
            // dateFormat is inherited from SignBase.
            long startTime = dateFormat.parse("2010-01-01 0:0:0").getTime();
            long nowTime = new Date().getTime();
            // Whole seconds; the milliseconds are truncated.
            long secs = (nowTime - startTime) / 1000;
            String sSecs = elapsedSeconds(secs);
            // The device IMEI is passed in the mac slot.
            String mf = makeSign(sSecs, programid, channelid, paycode, NetworkTypeDetector.getImei(),
                    imsi, appkey, magickey);
            // Arguments change roles here: mf becomes sign, the caller's sign becomes app_sign,
            // and the IMEI again fills mac.
            ret = makeSignV2(sSecs, programid, channelid,
                    paycode, mf, appkey,
                    NetworkTypeDetector.getImei(), imsi, sign, mf_sig_base);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }
}
