/*
 * Runs payments through PayManager.pay with JSON step lists and records each listener call in
 * events. Each test then checks that the payment ended exactly once with "success" or "failed".
 * setUp gives the telephony shadow fixed ids so that the sign strings can be predicted. Pages and
 * dialogs are opened from the intents the steps start. A local Server answers HTTP, and a fake
 * service stands in for the payment plugin.
 */
package com.wiyun.pay;

import static com.wiyun.pay.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.alipay.android.app.AlixPayService;
import com.alipay.android.app.IAlixPay;
import com.wiyun.common.WiCommon;
import com.wiyun.pay.TestSupport.Server;
import com.wiyun.pay.core.PayManager;
import com.wiyun.pay.listener.PayListener;
import com.wiyun.pay.order.PayContext;
import com.wiyun.sdk.activity.ProgressDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String IMEI = "860000000000001";
    private static final String IMSI = "460000000000002";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener is called from step threads and the main thread, hence the synchronized list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final PayListener listener = new PayListener() {
        @Override
        public void onPaySuccess(PayContext context) {
            events.add("success");
        }

        @Override
        public void onPayFailed(PayContext context) {
            events.add("failed");
        }
    };
    private Server server;

    @Before
    public void setUp() throws Exception {
        // NetworkTypeDetector.getImei reads WiCommon.getContext(), so this must run before any
        // step signs.
        WiCommon.initialize(app);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSubscriberId(IMSI);
        server = new Server(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static JSONObject step(Class<?> type, Object... params) throws Exception {
        JSONObject step = new JSONObject().put("class", type.getName());
        // The params alternate name and value: step(X, "url", "u") gives {"class": X's name,
        // "url": "u"}. An odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            step.put((String) params[i], params[i + 1]);
        }
        return step;
    }

    /** Pays with the steps and waits for the listener; the payment must end exactly once. */
    private String pay(PayContext context, JSONObject... steps) throws Exception {
        events.clear();
        PayManager.pay(context, new JSONArray(Arrays.asList(steps)));
        return awaitEnd();
    }

    private String awaitEnd() throws Exception {
        waitFor(() -> !events.isEmpty());
        // The sleep and the looper drain give a late second callback time to arrive, so that it
        // fails the size check.
        Thread.sleep(100);
        idle();
        assertEquals(1, events.size());
        return events.get(0);
    }

    private PayContext context(String... values) {
        PayContext context = new PayContext(app, listener);
        for (int i = 0; i < values.length; i += 2) {
            context.put(values[i], values[i + 1]);
        }
        return context;
    }

    /**
     * Mirrors makeSign's trimming: the uppercase MD5 hex, characters 8 to 23.
     */
    private static String mid(String s) {
        return DigestUtils.md5Hex(s).toUpperCase().substring(8, 24);
    }

    private static JSONObject orderPay(Object... more) throws Exception {
        JSONObject step = step(com.wiyun.pay.sign.OrderPay.class, "appid", "app1", "appkey", "key1",
                "programid", "p 1", "channelid", "c1", "paycode", "pc1", "magickey", "mk", "signature", "sg");
        // Extra pairs add to the base params or replace them.
        for (int i = 0; i < more.length; i += 2) {
            step.put((String) more[i], more[i + 1]);
        }
        return step;
    }

    @Test
    public void orderPaySignsByVersion() throws Exception {
        PayContext withForward = context("order_id", "O1");
        assertEquals("success", pay(withForward, orderPay("version", "2", "mfsig", "base", "context_key", "sig")));
        String[] parts = withForward.get("sig").split("#");
        String secs = parts[5];
        long expectedSecs = (System.currentTimeMillis()
                - new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2010-01-01").getTime()) / 1000;
        // The expected epoch is also parsed in the default zone, and the check allows 60 seconds
        // of drift.
        assertTrue(Math.abs(Long.parseLong(secs) - expectedSecs) < 60);
        // With a forwarded mfsig, the test expects a different hash input and one more hashed
        // field before the order id.
        String mf = mid("a2#" + secs + "#p+1#c1#pc1#" + IMSI + "#" + IMEI + "#key1#mk");
        assertEquals("a2#p+1#c1#" + IMSI + "#" + IMEI + "#" + secs + "#pc1#" + mf + "#" + mid("sg" + mf + "key1")
                + "#" + mid("base#" + mf + "#key1") + "#O1", withForward.get("sig"));

        PayContext own = context("order_id", "O2");
        assertEquals("success", pay(own, orderPay("version", "2", "context_key", "sig")));
        secs = own.get("sig").split("#")[5];
        // The hash uses the raw "p 1" and puts imei before imsi, while the output carries "p+1"
        // and puts imsi first.
        mf = mid(secs + "#p 1#c1#pc1#" + IMEI + "#" + IMSI + "#key1#mk");
        assertEquals("a2#p+1#c1#" + IMSI + "#" + IMEI + "#" + secs + "#pc1#" + mf + "#" + mid("sg" + mf + "key1")
                + "#O2", own.get("sig"));

        PayContext legacy = context();
        assertEquals("success", pay(legacy, orderPay("context_key", "sig")));
        // The empty time gives the leading '#' in the hashed text. The fields stay unencoded, and
        // there is no trailing '#'.
        assertEquals("p 1#c1#" + IMSI + "#" + IMEI + "#pc1#" + mid("#p 1#c1#pc1#" + IMEI + "#" + IMSI + "#key1#mk"),
                legacy.get("sig"));

        // Without a context_key, the version-2 step is expected to fail.
        assertEquals("failed", pay(context(), orderPay("version", "2")));
    }

    private JSONObject poller(int checks) throws Exception {
        return step(com.wiyun.pay.recharge.OrderPoller.class, "url", server.url("/order?id={order_id}"),
                "check_count", checks, "context_key", "err");
    }

    @Test
    public void orderPollerClosesItsDialogWhenTheOrderIsDone() throws Exception {
        server.body = "{\"status\":\"done\"}";
        // The gate is counted down only after the dialog is checked, so the dialog can be seen
        // while the poll is still waiting.
        server.gate = new CountDownLatch(1);
        events.clear();
        PayManager.pay(context("order_id", "A1"), new JSONArray().put(poller(3)));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProgressDialog.class.getName(), started.getComponent().getClassName());
        assertEquals("正在等待支付确认", started.getStringExtra("hinttext"));
        Activity dialog = Robolectric.buildActivity(ProgressDialog.class, started).setup().get();
        assertFalse(dialog.isFinishing());

        server.gate.countDown();
        assertEquals("success", awaitEnd());
        assertTrue(dialog.isFinishing());
        // The step adds app_package and more query fields after the filled template.
        assertTrue(server.requests().get(0).startsWith("GET /order?id=A1&app_package=com.wiyun.pay&"));
    }

    @Test
    public void orderPollerReportsWhyTheOrderFailed() throws Exception {
        server.body = "{\"status\":\"error\",\"err_msg\":\"denied\"}";
        PayContext denied = context("order_id", "A1");
        assertEquals("failed", pay(denied, poller(3)));
        assertEquals("denied", denied.get("err"));
        assertEquals("denied", ShadowToast.getTextOfLatestToast());

        server.body = "{\"status\":\"waiting\"}";
        PayContext late = context("order_id", "A2");
        assertEquals("failed", pay(late, poller(1)));
        // A "waiting" reply with a single check ends in the timeout message, which carries the
        // order id.
        assertEquals("操作超时，请联系客服电话.订单号:A2", late.get("err"));

        server.status = 500;
        PayContext missing = context("order_id", "A3");
        assertEquals("failed", pay(missing, poller(3)));
        assertEquals("系统错误，订单不存在", missing.get("err"));
        // Three requests in all, one per payment. Neither the error status nor the 500 is retried,
        // even with check_count 3.
        assertEquals(3, server.requests().size());
    }

    private JSONObject verifyCode() throws Exception {
        // "%s" is left for the page to fill with the typed code. The step fills {yxjd_deviceid},
        // and {pid} comes from the context.
        return step(com.wiyun.pay.wap.VerifyCodePay.class, "url", server.url("/v?code=%s&dev={yxjd_deviceid}&p={pid}"),
                "input", true, "context_key", "code", "title", "Verify");
    }

    /** Starts the payment and opens the page that the step asks for, as the platform would. */
    private Activity startVerifyCode(PayContext context) throws Exception {
        events.clear();
        PayManager.pay(context, new JSONArray().put(verifyCode()));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return TestSupport.open(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verifyCodePayTakesTheCodeFromItsPage() throws Exception {
        server.body = "hRet=0&status=1800";
        PayContext context = context("pid", "P9");
        Activity page = startVerifyCode(context);
        Intent intent = page.getIntent();
        assertEquals(com.wiyun.pay.wap.VerifyCodePayActivity.class.getName(), intent.getStringExtra("page"));
        // The device id is expected as URL-safe, unpadded Base64 of the IMEI, as
        // SignEncoder.encode gives it.
        String device = java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(IMEI.getBytes(StandardCharsets.UTF_8));
        assertEquals(server.url("/v?code=%s&dev=" + device + "&p=P9"), intent.getStringExtra("url"));
        assertEquals("Verify", intent.getStringExtra("title"));
        // The device id fills the url but is not left in the context.
        assertFalse(context.contains("yxjd_deviceid"));

        views(page.getWindow().getDecorView(), EditText.class).get(0).setText("9527");
        // Clicks the second button on the page.
        views(page.getWindow().getDecorView(), Button.class).get(1).performClick();
        assertEquals("success", awaitEnd());
        assertEquals("9527", context.get("code"));
        assertEquals("true", context.get("yxjd_wappay"));
        assertTrue(server.requests().get(0).startsWith("GET /v?code=9527&dev=" + device + "&p=P9"));

        // With the context kept from the first run, the step succeeds again without starting any
        // page.
        assertEquals("success", pay(context, verifyCode()));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void verifyCodePayFailsWhenThePageIsCancelled() throws Exception {
        PayContext context = context();
        // Back calls page.cancel, which sends RESULT_CANCELED to the receiver and so fails the
        // payment.
        startVerifyCode(context).onBackPressed();
        assertEquals("failed", awaitEnd());
        assertFalse(context.contains("yxjd_wappay"));
    }

    @Test
    public void stepsRunInOrderUntilOneFails() throws Exception {
        installPlugin();
        AlixPayService.setPaid(true);
        PayContext context = alipayOrder();
        // The first step's result, stored under "sig", fills the alipay step's "{sig}" url.
        assertEquals("success", pay(context, orderPay("context_key", "sig"), alipay().put("url", "{sig}")));
        assertTrue(AlixPayService.getLastOrder().startsWith(context.get("sig") + "&sign="));

        JSONObject poll = step(com.wiyun.pay.recharge.OrderPoller.class, "url", server.url("/order"), "check_count", 1);
        assertEquals("failed", pay(context(), orderPay(), poll));
        // Gives a wrongly started poller time to send a request before the checks that it never
        // ran.
        Thread.sleep(200);
        assertTrue(server.requests().isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private void installPlugin() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.alipay.android.app";
        shadowOf(app.getPackageManager()).installPackage(plugin);
        // Binding this action in the plugin's package reaches the fake service.
        Intent intent = new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.alipay.android.app", AlixPayService.class.getName()),
                new AlixPayService().onBind(intent));
    }

    private JSONObject alipay() throws Exception {
        return step(com.wiyun.pay.alipay.AlipayPay.class, "url", "{order}", "sign", "{sign}", "signtype", "{type}");
    }

    private PayContext alipayOrder() {
        // The sign holds '+', '/' and '=', so that the encoding shows in the order sent to the
        // plugin.
        return context("order", "partner=\"2088\"&out_trade_no=\"N1\"", "sign", "a+b/c=", "type", "RSA");
    }

    @Test
    public void alipayPaysThroughThePlugin() throws Exception {
        installPlugin();
        AlixPayService.setPaid(true);
        assertEquals("success", pay(alipayOrder(), alipay()));
        assertEquals("partner=\"2088\"&out_trade_no=\"N1\"&sign=\"a%2Bb%2Fc%3D\"&sign_type=\"RSA\"",
                AlixPayService.getLastOrder());
    }

    @Test
    public void alipayFailsUnpaidOrWithoutThePlugin() throws Exception {
        // With no plugin installed, the payment fails and the expected message is shown as a
        // toast.
        assertEquals("failed", pay(alipayOrder(), alipay()));
        assertEquals("支付宝服务没有安装", ShadowToast.getTextOfLatestToast());

        installPlugin();
        AlixPayService.setPaid(false);
        assertEquals("failed", pay(alipayOrder(), alipay()));
    }
}
