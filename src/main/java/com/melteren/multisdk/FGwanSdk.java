/*
 * Adapts the fgwan library to the game's Sdk interface, turning its login, logout and
 * account-switch callbacks into Handler messages and forwarding role data and payments. init must
 * be called first, because it creates the fgwan object and stores the handler that
 * prepareForRelogin and openUserCenter later post to. Role details are resent through
 * submitRoleInfo whenever login, role creation, a nickname change or a level change occurs, using
 * the last known nickname and level.
 */
package com.melteren.multisdk;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.dalralor.mhsj.GameInfo;
import com.dalralor.mhsj.JniHelp;
import com.dalralor.mhsj.Sdk;
import com.dalralor.utils.FileUtil;
import com.fgwan.library.R;
import com.fgwansdk.FGwan;

/** The game's login and pay SDK: FGwan, as SdkProxy reaches it (meta-data sdk_interface_class). */
public class FGwanSdk extends Sdk {
	private FGwan fgwan;
	private Handler mHandler;
	/**
	 * Starts at 1 until onUpdateLevel reports the real level.
	 */
	private int mLevel = 1;
	/**
	 * When null, submitRoleInfo falls back to GameInfo's player name.
	 */
	private String mNickName;

	@Override
	public boolean init(final Handler handler) {
		mHandler = handler;
		fgwan = new FGwan(GameInfo.getCurrentActivity(), FileUtil.getMetaData("fgwan_app_id"),
				FileUtil.getMetaData("fgwan_app_key"));
		fgwan.setSwitchAccountListener(new FGwan.SwitchAccountListener() {
			@Override
			public void onSwitchAccount(String uid, String token) {
				handler.sendEmptyMessage(kSwitchUser);
			}
		});
		// Completion is posted at once, right after setup.
		handler.sendEmptyMessage(kSdkInitComplete);
		return true;
	}

	private void sendLoginResult(Handler handler, int result) {
		Message msg = handler.obtainMessage(kLoginComplete);
		msg.arg1 = result;
		handler.sendMessage(msg);
	}

	@Override
	public void login(final Handler handler) {
		fgwan.login(new FGwan.LoginListener() {
			@Override
			public void onSuccess(String uid, String token) {
				// The native side receives the server id, uid and token before the handler hears
				// of the success.
				JniHelp.nativeLoginSucceed2(GameInfo.getServerId(), uid, token);
				sendLoginResult(handler, kLoginSucceed);
			}

			@Override
			public void onFailure(String reason) {
				sendLoginResult(handler, kLoginFailed);
			}

			@Override
			public void onCancel() {
				sendLoginResult(handler, kLoginCanceled);
			}
		});
	}

	@Override
	public void prepareForRelogin() {
		fgwan.logout(GameInfo.getCurrentActivity(), new FGwan.LogoutListener() {
			@Override
			public void onLogout(boolean success) {
				// kLoginReload is sent whether or not the logout succeeded.
				sendLoginResult(mHandler, kLoginReload);
			}
		});
	}

	@Override
	public boolean canBackToLogin() {
		return true;
	}

	@Override
	public boolean hasUserCenter() {
		return true;
	}

	@Override
	public void openUserCenter() {
		fgwan.changeAccount(GameInfo.getCurrentActivity(), new FGwan.LoginListener() {
			@Override
			public void onSuccess(String uid, String token) {
				mHandler.sendEmptyMessage(kSwitchUser);
			}

			@Override
			public void onFailure(String reason) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	public void charge(int index) {
		Activity activity = GameInfo.getCurrentActivity();
		Resources res = activity.getResources();
		// The order string is uid:serverId:index; for example, uid u1 on server 3 buying item 2
		// gives "u1:3:2". The name and price come from parallel resource arrays at the same index.
		String order = GameInfo.getUid() + ":" + GameInfo.getServerId() + ":" + index;
		fgwan.pay(res.getStringArray(R.array.product_names)[index], res.getIntArray(R.array.product_prices)[index],
				order, String.valueOf(index), new PayCallback(activity));
	}

	private void submitRoleInfo() {
		String serverId = String.valueOf(GameInfo.getServerId());
		// The server id string is passed as both of the first two arguments.
		fgwan.submitRoleInfo(serverId, serverId, GameInfo.getUid(),
				mNickName != null ? mNickName : GameInfo.getPlayerName(),
				String.valueOf(mLevel), "0", "", "0");
	}

	@Override
	public void onLoginToGame(int serverId, String sessionId) {
		// Cleared so that a nickname from an earlier login is not sent for this one.
		mNickName = null;
		submitRoleInfo();
	}

	@Override
	public void onCreateRole() {
		submitRoleInfo();
	}

	@Override
	public void onUpdateNickName(String nickName) {
		mNickName = nickName;
		submitRoleInfo();
	}

	@Override
	public void onUpdateLevel(int level) {
		mLevel = level;
		submitRoleInfo();
	}

	@Override
	public void onResume() {
		fgwan.onResume();
	}

	@Override
	public void onStop() {
		fgwan.onStop();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean hasVersionUpdate() {
		return false;
	}

	@Override
	public void checkVersion(Handler handler) {
		// Always answers up to date, which matches hasVersionUpdate returning false.
		Message msg = handler.obtainMessage(kCheckVersion);
		msg.arg1 = kVersionUpToDate;
		handler.sendMessage(msg);
	}

	@Override
	public String getVersionUpdateUrl() {
		return FileUtil.getMetaData("version_url");
	}

	@Override
	public String getResourceUrl() {
		return FileUtil.getMetaData("resource_url");
	}

	@Override
	public String getServerListUrl() {
		return FileUtil.getMetaData("server_list_url");
	}

	@Override
	public int getPlatformId() {
		// The platform_id meta-data must be present and a decimal integer, otherwise parseInt
		// throws NumberFormatException.
		return Integer.parseInt(FileUtil.getMetaData("platform_id"));
	}
}
