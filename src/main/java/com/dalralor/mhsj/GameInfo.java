/*
 * Holds the game session state in static fields: account uid, player name, server id, invite code,
 * the current Activity, and the charge and launch permissions. The setters are package-private
 * except the two permission flags, which SdkProxy's version check updates. setUid also reports the
 * login to the active SDK. The package and version getters read from whichever Activity was last
 * passed to setCurrentActivity, so that Activity must be set first.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GameInfo {
	private static String mUid = "";
	private static String mPlayerName = "";
	private static int mServerId = 0;
	private static String mInviteCode = "";
	private static Activity mCurrentActivity = null;
	/**
	 * Both flags start true and change only when a version response carries them.
	 */
	private static boolean mbCanCharge = true;
	private static boolean mbCanLaunch = true;

	/**
	 * onLoginToGame receives the server id stored at this moment, so setServerId must run before
	 * setUid for the SDK to see the right server.
	 */
	static void setUid(String uid) {
		mUid = uid;
		SdkProxy.getInstance().onLoginToGame(mServerId, mUid);
	}

	static void setPlayerName(String name) {
		mPlayerName = name;
	}

	static void setInviteCode(String code) {
		mInviteCode = code;
	}

	static void setServerId(int id) {
		mServerId = id;
	}

	static void setCurrentActivity(Activity gameActivity) {
		mCurrentActivity = gameActivity;
	}

	public static String getUid() {
		return mUid;
	}

	public static String getPlayerName() {
		return mPlayerName;
	}

	public static String getInviteCode() {
		return mInviteCode;
	}

	public static int getServerId() {
		return mServerId;
	}

	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public static int getVersionCode() {
		// Stays 0 if the lookup throws for any reason, including a missing current Activity.
		int versionCode = 0;
		try {
			PackageManager pm = mCurrentActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mCurrentActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getPackageName() {
		return mCurrentActivity.getPackageName();
	}

	public static String getVersionName() {
		StringBuilder versionName = new StringBuilder();
		try {
			PackageManager pm = mCurrentActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mCurrentActivity.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			// A null versionName is appended as the text "null".
			versionName.append(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName.toString();
	}

	public static boolean canCharge() {
		return mbCanCharge;
	}

	public static boolean canLaunch() {
		return mbCanLaunch;
	}

	public static void setCharge(boolean canCharge) {
		mbCanCharge = canCharge;
	}

	public static void setLaunch(boolean canLaunch) {
		mbCanLaunch = canLaunch;
	}
}
