package com.wiyun.pay;

import static com.wiyun.pay.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;

import com.wiyun.pay.TestSupport.Server;
import com.wiyun.pay.recharge.CardRechargeActivity;
import com.wiyun.pay.remote.RemoteQueryActivity;
import com.wiyun.pay.ui.card.CardPaymentForm;
import com.wiyun.pay.wap.VerifyCodePayActivity;

import java.net.URLDecoder;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test drives a page against a fresh local server and checks both the request the page sent
 * and the result it returned.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPagesTest {
    private Server server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the port actually bound.
        server = new Server(0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Activity open(Class<?> page, String url, String... extras) {
        // The "input" extra gives the page its text field; each %s in the URL is filled from a
        // field in turn, so card=%s&pwd=%s becomes card=1234&pwd=5678.
        Intent intent = pageIntent(page).putExtra("input", true).putExtra("url", server.url(url));
        // Extras come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return TestSupport.open(intent);
    }

    /** Types the values into the page's fields, in layout order, and presses OK. */
    private static void submit(Activity a, String... values) {
        List<EditText> fields = views(a.getWindow().getDecorView(), EditText.class);
        // More values than fields throws; fields past the last value keep their text.
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        // Button 1 is OK; button 0 cancels.
        views(a.getWindow().getDecorView(), Button.class).get(1).performClick();
    }

    private static void waitForText(Activity a, String text) throws Exception {
        waitFor(() -> texts(a).contains(text));
    }

    private static void assertFinishedOk(Activity a) throws Exception {
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void cardRechargeSendsTheCardAndReturnsTheOrder() throws Exception {
        server.body = "{\"order_id\":\"7\"}";
        Activity get = open(CardRechargeActivity.class, "/recharge?card=%s&pwd=%s");
        submit(get, " 1234 ", "5678");
        assertFinishedOk(get);
        assertEquals(server.body, shadowOf(get).getResultIntent().getStringExtra("result"));
        // Spaces around the card number are trimmed; the common parameters follow the page's own,
        // after '&' because the URL already has '?'.
        assertTrue(server.requests().get(0).startsWith("GET /recharge?card=1234&pwd=5678&app_package=com.wiyun.pay&"));

        // With method=post the query moves into the body, so the record reads "POST /recharge "
        // and then the form.
        Activity post = open(CardRechargeActivity.class, "/recharge?card=%s&pwd=%s", "method", "post");
        submit(post, "1234", "56 78");
        assertFinishedOk(post);
        // A space inside a value is kept and form-encoded: "56 78" is sent as 56+78.
        assertTrue(server.requests().get(1).startsWith("POST /recharge card=1234&pwd=56+78&app_package=com.wiyun.pay&"));
    }

    @Test
    public void cardRechargeShowsWhatWentWrong() throws Exception {
        Activity a = open(CardRechargeActivity.class, "/recharge?card=%s&pwd=%s");
        // An empty field is rejected on the page, before any request.
        submit(a, "", "5678");
        assertTrue(texts(a).contains("充值卡卡号不能为空"));
        submit(a, "1234", "");
        assertTrue(texts(a).contains("充值卡密码不能为空"));
        assertTrue(server.requests().isEmpty());

        server.body = "{\"err_msg\":\"card used\"}";
        submit(a, "1234", "5678");
        waitForText(a, "card used");
        // An empty body and a body that is not JSON both get the generic network message.
        for (String body : new String[] { "", "<html>" }) {
            server.body = body;
            submit(a, "1234", "5678");
            waitForText(a, "操作失败!请检测网络设置");
        }
        // A 500 answer gets the same message, and the page stays open for another try.
        server.status = 500;
        submit(a, "1234", "5678");
        waitForText(a, "操作失败!请检测网络设置");
        assertFalse(a.isFinishing());

        // With this ipdomain value the request never reaches the server, as the count below shows.
        Activity other = open(CardRechargeActivity.class, "/recharge?card=%s&pwd=%s", "ipdomain", "10.");
        submit(other, "1234", "5678");
        waitForText(other, "网络请求失败");
        // Four answered requests: the err_msg one, the two bad bodies and the 500.
        assertEquals(4, server.requests().size());
    }

    /**
     * Card number, year, month, CVV2 and phone, in the form's field order; the cases below index
     * into this array.
     */
    private static final String[] CARD = { "6222000011112222", "2015", "06", "123", "13800000000" };

    @Test
    public void cardPaymentSendsTheEncryptedCard() throws Exception {
        server.body = "{\"order_id\":\"8\"}";
        Activity a = open(CardPaymentForm.class, "/pay?data=%s");
        submit(a, CARD);
        assertFinishedOk(a);
        assertEquals(server.body, shadowOf(a).getResultIntent().getStringExtra("result"));

        String request = server.requests().get(0);
        // The data parameter ends at the first '&', where the common parameters begin; its value
        // is URL-encoded Base64.
        String data = URLDecoder.decode(request.substring("GET /pay?data=".length(), request.indexOf('&')), "UTF-8");
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // A DESede key is 24 bytes, so only the first 24 characters of the text are used.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("ENCRYPTION_KEY_PLACEHOLDER".substring(0, 24).getBytes("UTF-8"), "DESede"));
        // The plain text is the five fields joined by commas, in field order.
        assertEquals(String.join(",", CARD), new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8"));
    }

    @Test
    public void cardPaymentRejectsEachInvalidField() throws Exception {
        Activity a = open(CardPaymentForm.class, "/pay?data=%s");
        String[][] cases = { { "0", "", "信用卡卡号不能为空" }, { "0", "62220000", "信用卡卡号位数不够" },
                { "1", "1999", "年份输入有误" }, { "2", "13", "月份输入有误" }, { "2", "x", "月份输入有误" },
                { "3", "", "CVV2号不能为空" }, { "3", "12", "CVV2号必须为3位数字" },
                { "4", "", "手机号不能为空" }, { "4", "1380000", "手机号不正确" } };
        for (String[] c : cases) {
            // Each case breaks one field of an otherwise valid card, so its message can only come
            // from that field.
            String[] values = CARD.clone();
            values[Integer.parseInt(c[0])] = c[1];
            submit(a, values);
            // Runs anything the page posted to the main looper before the texts are read.
            idle();
            assertTrue(c[2], texts(a).contains(c[2]));
        }
        // No case sends anything, though each is invalid in a single field only.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void remoteQuerySendsTheTrimmedInput() throws Exception {
        server.body = "{\"balance\":3}";
        Activity a = open(RemoteQueryActivity.class, "/q?id=%s");
        submit(a, " 42 ");
        assertFinishedOk(a);
        assertEquals(server.body, shadowOf(a).getResultIntent().getStringExtra("result"));
        assertTrue(server.requests().get(0).startsWith("GET /q?id=42&"));

        Activity special = open(RemoteQueryActivity.class, "/q?id=%s");
        // Reserved characters are encoded, not passed on: space gives +, & gives %26, = gives %3D
        // and % gives %25.
        submit(special, "a b&c=d%");
        assertFinishedOk(special);
        assertTrue(server.requests().get(1).startsWith("GET /q?id=a+b%26c%3Dd%25&"));
    }

    @Test
    public void remoteQueryShowsWhatWentWrong() throws Exception {
        Activity a = open(RemoteQueryActivity.class, "/q?id=%s");
        // Input of spaces only counts as empty after trimming.
        submit(a, "  ");
        assertTrue(texts(a).contains("输入内容不能为空"));
        assertTrue(server.requests().isEmpty());

        // A 404 whose body holds a JSON msg still shows that msg.
        server.status = 404;
        server.body = "{\"msg\":\"no such id\"}";
        submit(a, "42");
        waitForText(a, "no such id");
        // A 302 gets the generic message, and the page does not finish.
        server.status = 302;
        submit(a, "42");
        waitForText(a, "操作失败!请检测网络设置");
        assertFalse(a.isFinishing());
    }

    /**
     * These IDs are expected back as the imei and imsi headers.
     */
    private static void setPhone() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460000000000002");
    }

    @Test
    public void verifyCodeSendsASignedRequest() throws Exception {
        setPhone();
        // hRet=0 together with status=1800 is the answer that sets wapsuccess.
        server.body = "hRet=0&status=1800";
        Activity a = open(VerifyCodePayActivity.class, "/v?code=%s&b=2&a=1");
        submit(a, "9527");
        assertFinishedOk(a);
        assertEquals("9527", shadowOf(a).getResultIntent().getStringExtra("inputvalue"));
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("wapsuccess", false));

        assertEquals("Android", server.headers.getFirst("platform"));
        assertEquals("860000000000001", server.headers.getFirst("imei"));
        assertEquals("460000000000002", server.headers.getFirst("imsi"));
        // The signed text is the fixed prefix, the method and the query sorted by name:
        // code=9527&b=2&a=1 is signed as a=1&b=2&code=9527.
        String signature = DigestUtils.md5Hex("+Signature-OF-Secret+GET+a=1&b=2&code=9527");
        assertEquals(signature, server.headers.getFirst("X-OF-Signature"));
        // The same signature goes out under both header names.
        assertEquals(signature, server.headers.getFirst("signer"));

        server.body = "hRet=0";
        Activity plain = open(VerifyCodePayActivity.class, "/v?code=%s");
        submit(plain, "95 27");
        assertFinishedOk(plain);
        // This is the whole record: no common parameters are appended here, the space is sent as
        // +, and the trailing space stands for the empty body.
        assertEquals("GET /v?code=95+27 ", server.requests().get(1));
        // hRet=0 alone still finishes with RESULT_OK, but wapsuccess is false.
        assertFalse(shadowOf(plain).getResultIntent().getBooleanExtra("wapsuccess", true));
    }

    @Test
    public void verifyCodeShowsWhatWentWrong() throws Exception {
        // A nonzero hRet is shown as a failed request, and the page stays open.
        server.body = "hRet=1";
        Activity a = open(VerifyCodePayActivity.class, "/v?code=%s");
        submit(a, "9527");
        waitForText(a, "请求失败!请检测您的输入是否正确");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the page refuses before sending, so the request count stays at
        // one.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(a, "9527");
        waitForText(a, "请求失败!本次操作需要联网");
        assertEquals(1, server.requests().size());
        assertFalse(a.isFinishing());
    }
}
