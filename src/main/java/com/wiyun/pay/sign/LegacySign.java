package com.wiyun.pay.sign;

import com.wiyun.pay.util.NetworkTypeDetector;

public class LegacySign {

    /**
     * The version-1 string: program#channel#imsi#imei#paycode# and the sign of those values, with
     * no time.
     */
    public static String sign(String imsi, String program_id, String channel_id, String paycode_id,
            String appid, String appkey, String magickey) {
        String imei = NetworkTypeDetector.getImei();
        // The fields are joined unencoded. The empty time makes the signed text start with "#".
        return program_id + "#" + channel_id + "#" + imsi + "#" + imei + "#" + paycode_id + "#"
                + new SignBase().makeSign("", program_id, channel_id, paycode_id, imei, imsi, appkey, magickey);
    }
}
