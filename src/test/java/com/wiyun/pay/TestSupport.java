package com.wiyun.pay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.wiyun.common.WiCommon;
import com.wiyun.pay.page.PayPageActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens pages as a host app would, waits for worker threads, and serves HTTP on 127.0.0.1. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Every page opens through PayPageActivity, which is given the page's class name; WiCommon
     * gets the application first because the common request parameters read its package name.
     */
    public static Intent pageIntent(Class<?> page) {
        WiCommon.initialize(RuntimeEnvironment.getApplication());
        return new Intent(RuntimeEnvironment.getApplication(), PayPageActivity.class)
                .putExtra("page", page.getName());
    }

    public static Activity open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist when the test looks.
        return Robolectric.buildActivity(PayPageActivity.class, intent).setup().get();
    }

    public static void idle() {
        // Workers post their results to the main looper, so nothing they report shows until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle, so it sees what was just posted; it is polled
        // every 20 ms, and an exception from it ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The views of the given type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The root itself counts first, then its children depth-first, which gives layout order;
        // tests index into this list.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        for (TextView tv : views(activity.getWindow().getDecorView(), TextView.class)) {
            // Only the view's own visibility is checked: a visible view inside a hidden parent
            // still counts.
            if (tv.getVisibility() == View.VISIBLE) {
                texts.add(tv.getText().toString());
            }
        }
        return texts;
    }

    /** A local HTTP server that answers every request with the set status and body. */
    public static class Server implements AutoCloseable {
        public final HttpServer http;
        public final List<String> requests = new ArrayList<String>();
        public volatile Headers headers;
        public volatile int status = 200;
        public volatile String body = "";
        /** When set, each answer waits for it. */
        public volatile CountDownLatch gate;

        public Server(int port) throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", exchange -> {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The body is read in full so that the record holds it.
                in.transferTo(buf);
                synchronized (requests) {
                    // Each record is method, raw URI and body, separated by spaces; a GET without
                    // a body ends in a space.
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                            + buf.toString(StandardCharsets.UTF_8));
                }
                // Only the latest request's headers are kept.
                headers = exchange.getRequestHeaders();
                // The gate is read once, so setting or clearing it mid-request does not change
                // this answer; after ten seconds the answer goes out anyway.
                CountDownLatch g = gate;
                if (g != null) {
                    try {
                        g.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag for the server thread; the answer is still
                        // sent.
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
                // any length.
                exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        public List<String> requests() {
            synchronized (requests) {
                // Returns a copy, so callers can read it while new requests are still being added.
                return new ArrayList<String>(requests);
            }
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            http.stop(0);
        }
    }
}
