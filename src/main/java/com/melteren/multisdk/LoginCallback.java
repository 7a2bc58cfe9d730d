/*
 * Login listener that only shows a short toast for each outcome, formatting the uid into the
 * message on success and the reason on failure.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.widget.Toast;

import com.fgwan.library.R;
import com.fgwansdk.FGwan;

public class LoginCallback implements FGwan.LoginListener {

	private Activity activity;

	/**
	 * The activity supplies the toast context and the string resources.
	 */
	public LoginCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(String uid, String token) {			// 登录成功
		Toast.makeText(activity, activity.getString(R.string.fg_login_success, uid), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailure(String reason) {						// 登录失败
		Toast.makeText(activity, activity.getString(R.string.fg_login_failure, reason), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel() {									// 取消登录
		Toast.makeText(activity, R.string.fg_login_cancel, Toast.LENGTH_SHORT).show();
	}

}
