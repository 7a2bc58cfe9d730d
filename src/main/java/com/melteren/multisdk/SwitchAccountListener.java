/*
 * Account-switch listener that only shows a toast naming the new uid; the token is not used.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.widget.Toast;

import com.fgwan.library.R;

public class SwitchAccountListener implements com.fgwansdk.FGwan.SwitchAccountListener {

	private Activity activity;

	public SwitchAccountListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onSwitchAccount(String uid, String token) {	// SDK内切换了账号
		Toast.makeText(activity, activity.getString(R.string.fg_switch_account, uid), Toast.LENGTH_SHORT).show();
	}

}
