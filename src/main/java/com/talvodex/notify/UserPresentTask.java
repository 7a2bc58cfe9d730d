/*
 * Runnable that fetches the push response only once PushScheduler reports the push interval has
 * passed. It posts the response as message 1 to the receiver's messageHandler, so the response is
 * handled on that handler's looper thread.
 */
package com.talvodex.notify;

import android.content.Context;

import com.fgwansdk.util.PushScheduler;

class UserPresentTask implements Runnable {

	private final NotifyReceiver receiver;
	private final Context context;

	UserPresentTask(NotifyReceiver receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}

	@Override
	public void run() {
		// 上次推送设定的间隔未到，不请求
		if (!PushScheduler.isPushTime(context)) {
			return;
		}
		try {
			String response = ConnectivityUtil.request(context, "push_url");
			// On a failed request nothing is posted; the exception is only printed.
			receiver.messageHandler.obtainMessage(1, response).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
