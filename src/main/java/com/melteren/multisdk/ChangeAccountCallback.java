/*
 * Login listener for an account change that only shows a short toast for each outcome: success
 * with the new uid, failure with the reason, or cancellation.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.widget.Toast;

import com.fgwan.library.R;
import com.fgwansdk.FGwan;

public class ChangeAccountCallback implements FGwan.LoginListener {

	private Activity activity;

	/**
	 * The activity is the context for the toasts and their string resources.
	 */
	public ChangeAccountCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(String uid, String token) {			// 切换账号成功
		Toast.makeText(activity, activity.getString(R.string.fg_change_account_success, uid), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailure(String reason) {						// 切换账号失败
		Toast.makeText(activity, activity.getString(R.string.fg_change_account_failure, reason), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel() {									// 取消切换
		Toast.makeText(activity, R.string.fg_change_account_cancel, Toast.LENGTH_SHORT).show();
	}

}
