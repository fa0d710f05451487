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
        StringBuffer sb = new StringBuffer();
        sb.append("a2#" + timeStr + "#" + encodePart(program_id) + "#" + encodePart(channel_id)
                + "#" + encodePart(paycode_id) + "#" + encodePart(imsi) + "#"
                + encodePart(mac) + "#" + app_key + "#" + key);
        String mf = DigestUtils.md5Hex(sb.toString()).toUpperCase();
        String sign = mf.substring(8, 24);
        return sign;
    }

    public String makeSignV2(String timeStr, String program_id, String channel_id,
            String paycode_id, String sign, String magic_value, String mac,
            String imsi, String app_sign, String mf_sig_base) {
        StringBuffer sb = new StringBuffer();
        //准备第一组数据sign_old
        sb.append(app_sign + sign + magic_value);
        String mic = DigestUtils.md5Hex(sb.toString()).toUpperCase();
        String sign_old = mic.substring(8, 24);
        //准备第二组数据
        StringBuffer sb1 = new StringBuffer();
        sb1.append(mf_sig_base + "#" + sign + "#" + magic_value);
        String mic1 = DigestUtils.md5Hex(sb1.toString()).toUpperCase();
        String sign_new = mic1.substring(8, 24);
        //准备最后一组数据
        StringBuffer finalsb = new StringBuffer();
        finalsb.append("a2#" + encodePart(program_id) + "#" + encodePart(channel_id)
                + "#" + encodePart(imsi) + "#" + encodePart(mac) + "#"
                + timeStr + "#" + encodePart(paycode_id) + "#" + sign + "#"
                + sign_old + "#" + sign_new + "#");
        return finalsb.toString();
    }

    public String signRequest(String imsi, String programid, String channelid, String paycode, String appid, String mac, String magic, String sign, String mf_sig_base) {
        String ret = null;
        try {
            long startField = dateFormat.parse("2010-01-01 0:0:0").getTime();
            long nowTime = new Date().getTime();
            long secs = (nowTime - startField) / 1000;
            String sSecs = elapsedSeconds(secs);
            String mf = makeSign(sSecs, programid, channelid, paycode, NetworkTypeDetector.getImei(),
                    imsi, mac, magic);
            ret = makeSignV2(sSecs, programid, channelid,
                    paycode, mf, mac,
                    NetworkTypeDetector.getImei(), imsi, sign, mf_sig_base);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }
}
