/*
 * Logout listener that shows one short toast, picking the success or failure message from the
 * flag.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.widget.Toast;

import com.fgwan.library.R;
import com.fgwansdk.FGwan;

public class LogoutCallback implements FGwan.LogoutListener {

	private Activity activity;

	public LogoutCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onLogout(boolean success) {						// 注销结果
		Toast.makeText(activity, success ? R.string.fg_logout_success : R.string.fg_logout_failure, Toast.LENGTH_SHORT).show();
	}

}
