/*
 * Handler subclass that adds no behaviour beyond its package-private constructor.
 */
package com.talvodex.notify;

import android.os.Handler;

// NotifyReceiver 保留的 Handler，目前没有消息发给它
class DeferredHandler extends Handler {

	DeferredHandler(NotifyReceiver receiver) {
	}
}
