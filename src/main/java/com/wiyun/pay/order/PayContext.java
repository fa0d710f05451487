/*
 * Holds the string values that the steps of one payment share and the listener told how it ended.
 * The map is guarded by the instance lock, so steps on their own threads can put and read values.
 * getValues fills {key} templates from that map. reportError stores a message and then shows it as
 * a toast on the main thread.
 */
package com.wiyun.pay.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wiyun.pay.listener.PayListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The values that the steps of one payment share, and its listener.
 */
public class PayContext {
	/**
	 * Matches a brace pair with no brace inside it, and group 1 is the key: in
	 * "/order?id={order_id}" it captures "order_id".
	 */
	private static final Pattern KEY = Pattern.compile("\\{([^{}]*)\\}");

	private final Context context;
	private final PayListener listener;
	private final Map<String, String> values = new HashMap<String, String>();

	public PayContext(Context context, PayListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public Context getContext() {
		return context;
	}

	public PayListener getListener() {
		return listener;
	}

	public synchronized String get(String key) {
		return values.get(key);
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
	}

	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	public synchronized void remove(String key) {
		values.remove(key);
	}

	/**
	 * Each template with every {key} replaced by that value, "" when unset.
	 */
	public synchronized String[] getValues(String... templates) {
		String[] result = new String[templates.length];
		for (int i = 0; i < templates.length; i++) {
			// With order_id = "A1", "/order?id={order_id}" becomes "/order?id=A1"; a template with
			// no braces comes back unchanged.
			Matcher m = KEY.matcher(templates[i]);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = values.get(m.group(1));
				// quoteReplacement keeps '$' and '\' in a value literal, where appendReplacement
				// would otherwise read them as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
			}
			m.appendTail(sb);
			result[i] = sb.toString();
		}
		return result;
	}

	/**
	 * Keeps the message under the key and shows it.
	 */
	public void reportError(String key, String message) {
		put(key, message);
		showMessage(message);
	}

	public void showMessage(final String message) {
		// Steps call this from background threads, and a Toast needs a looper, so the toast is
		// posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
