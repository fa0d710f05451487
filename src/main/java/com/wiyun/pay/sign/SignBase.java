/*
 * Builds payment signature strings from the order's identifiers. makeSign takes the MD5 of its
 * fields joined by '#' and keeps 16 uppercase hex characters. buildSign counts the seconds since
 * 2010-01-01 and signs with them. It then hashes the forwarded sign together with that result and
 * the app key, and joins the URL-encoded fields with '#'. LegacySign calls makeSign with an empty
 * time.
 */
package com.wiyun.pay.sign;

import com.wiyun.common.codec.DigestUtils;
import com.wiyun.pay.util.NetworkTypeDetector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignBase {
    /**
     * "H:m:s" parses "0:0:0" as midnight, in the default time zone.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");

    /**
     * The URL-encoded text, so that no field can break the '#' separators; null gives "".
     */
    protected String encodePart(String part) {
        if (part == null) {
            return "";
        }
        try {
            // A space becomes '+' and '#' becomes "%23", so "p 1" is written as "p+1".
            return URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform has UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * buildSign passes the seconds through here once and uses the result both in the hash and in
     * the output, so the two always agree.
     */
    protected String elapsedSeconds(long secs) {
        return String.valueOf(secs);
    }

    public String makeSign(
            String timeStr,
            String program_id,
            String channel_id,
            String paycode_id,
            String mac,
            String imsi,
            String app_key,
            String key) {
        // Fields are joined raw and not encoded, and a null field adds the text "null".
        String mf = DigestUtils.md5Hex(timeStr + "#" + program_id + "#" + channel_id + "#" + paycode_id
                + "#" + mac + "#" + imsi + "#" + app_key + "#" + key).toUpperCase();
        // Keeps characters 8 to 23 of the 32-character hex digest.
        return mf.substring(8, 24);
    }

    /**
     * The version-2 string of an order without a forwarded signature: the first group of
     * Md5SignPay.signRequest.
     */
    public String buildSign(String imsi, String program_id, String channel_id, String paycode_id,
            String appid, String appkey, String magickey, String sign) {
        try {
            // The epoch is parsed in the device's time zone, so the seconds count depends on it.
            long startTime = dateFormat.parse("2010-01-01 0:0:0").getTime();
            String sSecs = elapsedSeconds((new Date().getTime() - startTime) / 1000);
            String imei = NetworkTypeDetector.getImei();
            String mf = makeSign(sSecs, program_id, channel_id, paycode_id, imei, imsi, appkey, magickey);
            String sign_old = DigestUtils.md5Hex(sign + mf + appkey).toUpperCase().substring(8, 24);
            // The layout is a2#program#channel#imsi#imei#secs#paycode#mf#sign_old#. Here imsi
            // comes before imei, while the hash inside makeSign has imei before imsi.
            return "a2#" + encodePart(program_id) + "#" + encodePart(channel_id) + "#" + encodePart(imsi)
                    + "#" + encodePart(imei) + "#" + sSecs + "#" + encodePart(paycode_id) + "#" + mf + "#"
                    + sign_old + "#";
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
