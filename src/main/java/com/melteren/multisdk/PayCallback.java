/*
 * Payment listener that shows a paid or unpaid toast, with the cpOrder string inserted into the
 * message.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.widget.Toast;

import com.fgwan.library.R;
import com.fgwansdk.FGwan;

public class PayCallback implements FGwan.PayListener {

	private Activity activity;

	public PayCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPayResult(boolean paid, String cpOrder) {	// 支付结果
		int text = paid ? R.string.fg_pay_paid : R.string.fg_pay_unpaid;
		Toast.makeText(activity, activity.getString(text, cpOrder), Toast.LENGTH_SHORT).show();
	}

}
