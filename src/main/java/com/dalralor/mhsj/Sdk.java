/*
 * Abstract base for a platform SDK adapter, which SdkProxy instantiates by class name and forwards
 * its calls to. Login, charging, user center, version and URL queries must be implemented, while
 * the lifecycle and game-event hooks default to doing nothing. Results return to the caller's
 * Handler as messages whose what field is one of the k constants here.
 */
package com.dalralor.mhsj;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

public abstract class Sdk {

	public static final int kSwitchUser = 20001;
	public static final int kSdkInitComplete = 20002;

	/**
	 * These values overlap numerically with kVersionUpToDate and kNewVersionAvailable, so the two
	 * sets can only be told apart by the message's what.
	 */
	public static final int kLoginSucceed = 0;
	public static final int kLoginFailed = 1;

	public static final int kLoginCanceled = 2;

	public static final int kLoginReload = 3;

	public static final int kNewVersionAvailable = 1;
	public static final int kVersionUpToDate = 0;

	public static final int kCheckVersion = 10000;
	public static final int kInitFinished = 10001;
	public static final int kLoginComplete = 20000;

	public abstract boolean init(final Handler handler);

	public abstract void onDestroy();

	public void onPause() {

	}

	public void onResume() {

	}

	public void onRestart() {

	}

	public void onStop() {

	}

	public void onStart() {

	}

	public abstract void checkVersion(Handler handler);

	public abstract void login(Handler handler);

	public abstract void charge(int index);

	public abstract boolean hasUserCenter();

	public abstract void openUserCenter();

	public abstract boolean hasVersionUpdate();

	public abstract String getVersionUpdateUrl();

	public abstract String getResourceUrl();

	public abstract int getPlatformId();

	public abstract boolean canBackToLogin();

	public abstract void prepareForRelogin();

	public abstract String getServerListUrl();

	public void onLoginToGame(int serverId, String sessionId) {

	}

	public void onCreateRole() {

	}

	public void onUpdateLevel(int level) {

	}

	public void onUpdateNickName(String nickName) {

	}

	public void onRechargeReceive() {

	}

	/**
	 * Reads the apk_download_address entry from the application's manifest meta-data. If the
	 * package cannot be found, the process exits with status 1.
	 */
	public String getDownloadAddress() {
		ApplicationInfo info = null;
		try {
			info = GameInfo
					.getCurrentActivity()
					.getPackageManager()
					.getApplicationInfo(
							GameInfo.getCurrentActivity().getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}

		return info.metaData.getString("apk_download_address");
	}

	public void handleActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

	}

	/**
	 * By default, exiting ends the whole process after finishing the current Activity.
	 */
	public void onExitGame() {
		GameInfo.getCurrentActivity().finish();
		System.exit(0);
	}

	/**
	 * Without an SDK exit panel, the exit request is handed to native code.
	 */
	public void openExitPanel() {

		JniHelp.nativeExitGame();
	}

	public void init2(Handler handler) {

	}
}
