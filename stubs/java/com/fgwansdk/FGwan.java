/*
 * Stand-in for the FGwan login and pay SDK (a sign-in and billing service, not rebuilt here).
 * It answers at once, on the caller's thread: login gives a user id and a token, logout and
 * change account succeed, and pay answers unpaid. Only a test's own call can make pay answer
 * paid (setPayAnswer), make the next login fail or be cancelled (setNextLogin), or fire the
 * switch-account listener (switchAccount). It keeps what the game handed it, for a run to see.
 */
package com.fgwansdk;

import android.app.Activity;
import android.util.Log;

public class FGwan {

	public interface LoginListener {
		void onSuccess(String uid, String token);

		void onFailure(String reason);

		void onCancel();
	}

	public interface LogoutListener {
		void onLogout(boolean success);
	}

	public interface PayListener {
		void onPayResult(boolean paid, String cpOrder);
	}

	public interface SwitchAccountListener {
		void onSwitchAccount(String uid, String token);
	}

	public static final int LOGIN_OK = 0;
	public static final int LOGIN_FAIL = 1;
	public static final int LOGIN_CANCEL = 2;

	private static FGwan sLast;
	private static boolean sPaid = false;
	private static int sNextLogin = LOGIN_OK;
	private static int sUserCount = 0;

	private final String mAppId;
	private SwitchAccountListener mSwitchAccountListener;
	private String mUid;

	/** What the game handed to submitRoleInfo last, and to pay last. */
	public String[] roleInfo;
	public String payInfo;
	public int resumes;
	public int stops;

	public FGwan(Activity activity, String appId, String appKey) {
		mAppId = appId;
		sLast = this;
		sendLog("init " + appId);
	}

	public static void sendLog(String msg) {
		Log.d("FGwan", msg);
	}

	/** The FGwan created last. */
	public static FGwan last() {
		return sLast;
	}

	/** A test's call: pay answers paid (true) or unpaid (false, the default). */
	public static void setPayAnswer(boolean paid) {
		sPaid = paid;
	}

	/** A test's call: how the next login ends (LOGIN_FAIL or LOGIN_CANCEL once). */
	public static void setNextLogin(int answer) {
		sNextLogin = answer;
	}

	public void login(LoginListener listener) {
		int answer = sNextLogin;
		sNextLogin = LOGIN_OK;
		if (answer == LOGIN_FAIL) {
			listener.onFailure("login failed");
		} else if (answer == LOGIN_CANCEL) {
			listener.onCancel();
		} else {
			mUid = mAppId + "_" + (++sUserCount);
			listener.onSuccess(mUid, Long.toHexString(mUid.hashCode() * 31L + System.nanoTime()));
		}
	}

	public void changeAccount(Activity activity, LoginListener listener) {
		login(listener);
	}

	public void logout(Activity activity, LogoutListener listener) {
		mUid = null;
		listener.onLogout(true);
	}

	public void pay(String productName, int price, String cpOrder, String extra, PayListener listener) {
		payInfo = productName + "," + price + "," + cpOrder + "," + extra;
		listener.onPayResult(sPaid, cpOrder);
	}

	public void submitRoleInfo(String serverId, String serverName, String roleId, String roleName,
			String roleLevel, String balance, String partyName, String vipLevel) {
		roleInfo = new String[] { serverId, serverName, roleId, roleName, roleLevel, balance, partyName,
				vipLevel };
	}

	public void setSwitchAccountListener(SwitchAccountListener listener) {
		mSwitchAccountListener = listener;
	}

	/** A test's call: the player switched to another account in the SDK's own panel. */
	public void switchAccount() {
		mUid = mAppId + "_" + (++sUserCount);
		mSwitchAccountListener.onSwitchAccount(mUid, Long.toHexString(System.nanoTime()));
	}

	public void onResume() {
		resumes++;
	}

	public void onStop() {
		stops++;
	}
}
