/*
 * Message page whose confirm button finishes successfully at once, sending nothing.
 */
package com.wiyun.pay.page;

public class CommonConfirmDialog extends MessagePage {
	@Override
	protected void sendRequest() {
		finishSuccess();
	}
}
