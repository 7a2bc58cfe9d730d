/*
 * Static bridge between the native game layer and Java: the native methods are implemented in
 * native code, and the public static methods forward requests to the SDK, the session info, the
 * package preferences and voice recording. Each request goes one of three ways: straight through
 * to SdkProxy's singleton, into GameInfo or PkgPreferences, or as a Message posted to the Handler
 * given to setHandler, which then does the work on that handler's thread. setHandler must be
 * called before any method that posts a message. Yes/no answers are returned as 1 or 0 rather than
 * as booleans.
 */
package com.dalralor.mhsj;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.dalralor.database.PkgPreferences;
import com.dalralor.logger.Logger;
import com.dalralor.statistics.DalralorMobileSdk;

public class JniHelp {

	private static final Logger logger = Logger.getLogger(JniHelp.class);

	private static MediaRecorder mRecorder = null;
	private static boolean mIsPlaying = false;
	/**
	 * Guards the single MediaRecorder: true only between a successful start and the next
	 * stopRecord. playRecord is refused while it is set.
	 */
	private static boolean mIsRecording = false;
	/**
	 * Target of every posted message; SdkProxy.login also posts the relogin to it.
	 */
	private static Handler mHandler = null;

	static final int STATE_BEGIN = 0;
	static final int STATE_END = 1;
	static final int STATE_FAILED = 2;

	public static void doCharge(int index) {
		SdkProxy.getInstance().charge(index);
	}

	public static int hasGameCenter() {
		return SdkProxy.getInstance().hasUserCenter() ? 1 : 0;
	}

	public static void openGameCenter() {
		SdkProxy.getInstance().openUserCenter();
	}

	public static int canBackToLogin() {
		return SdkProxy.getInstance().canBackToLogin() ? 1 : 0;
	}

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * prepareForRelogin is queued on the UI thread, then login queues the SDK login on mHandler.
	 */
	public static void doBackToLogin() {
		SdkProxy.getInstance().prepareForRelogin();
		SdkProxy.getInstance().login(mHandler);
	}

	public static void setServerId(int id) {
		GameInfo.setServerId(id);
	}

	public static String getVersionName() {
		return GameInfo.getVersionName();
	}

	public static int getPlatformId() {
		return SdkProxy.getInstance().getPlatformId();
	}

	public static String getDownloadAddress() {
		return SdkProxy.getInstance().getDownloadAddress();
	}

	/**
	 * Relays progress to mHandler unchanged; what, arg1 and arg2 mean whatever the handler assigns
	 * to them.
	 */
	public static void notifyPackageProgress(int what, int arg1, int arg2) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		mHandler.sendMessage(msg);
	}

	/**
	 * Records from the microphone as AMR narrow-band into fileName, and ignores the call if
	 * recording is already running. If prepare or start throws, the recorder is released and
	 * mIsRecording stays false, so a later call starts over.
	 */
	public static void startRecord(String fileName) {
		if (!mIsRecording) {
			logger.debug("start record file :" + fileName);
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			logger.debug("fileName :" + fileName);
			mRecorder.setOutputFile(fileName);
			try {
				mRecorder.prepare();
				logger.debug("initMedia prepare recorder");
				mRecorder.start();
				mIsRecording = true;
			} catch (Exception e) {
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
			}
		}

	}

	public static void stopRecord() {
		logger.debug("stop Record");
		// Clearing the flag first means a second call does nothing, even if stop throws.
		if (mIsRecording) {
			mIsRecording = false;
			try {
				// stop() can throw a RuntimeException; it is caught, and the finally block still
				// releases the recorder and drops the reference.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				mRecorder.release();
				mRecorder = null;
			}
		}

	}

	/**
	 * Plays fileName with a new MediaPlayer on each call and reports to native code under id. It
	 * sends STATE_BEGIN once playback starts and STATE_FAILED if setup throws. It sends STATE_END
	 * on completion, when the player is also released. Nothing happens while a recording runs.
	 */
	public static void playRecord(String fileName, final int id) {
		if (!mIsRecording) {
			logger.debug("play file " + fileName);
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(fileName);
				mp.prepare();
				mp.start();
				nativeOnPlayStateChanged(STATE_BEGIN, id);
			} catch (Exception e) {
				e.printStackTrace();
				mp.release();
				nativeOnPlayStateChanged(STATE_FAILED, id);
			}
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					logger.debug("play error,what=" + what + ",extra=" + extra);
					mp.release();
					return false;
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					logger.debug("play complete");
					mp.release();
					nativeOnPlayStateChanged(STATE_END, id);
				}
			});
		}

	}

	/**
	 * The player name is stored before setUid, because setUid reports the login to the SDK
	 * straight away. A statistics event then carries the server id, uid and platform id as
	 * strings.
	 */
	public static void setAccount(String account, String playerName) {
		GameInfo.setPlayerName(playerName);
		GameInfo.setUid(account);
		DalralorMobileSdk
				.getInstance()
				.sendStatistics(5,
						String.valueOf(GameInfo.getServerId()),
						GameInfo.getUid(),
						"",
						String.valueOf(SdkProxy.getInstance().getPlatformId()));
	}

	public static int getVersionCode() {

		return GameInfo.getVersionCode();
	}

	public static void onCreateRole() {
		SdkProxy.getInstance().onCreateRole();
	}

	public static void inviteMyFriend() {
		Message msg = mHandler.obtainMessage();
		msg.what = Game.kOpenContacts;
		mHandler.sendMessage(msg);
	}


	public static native void nativeExitGame();

	public static native void nativeLoginSucceed1(int serverId, String uid);

	public static native void nativeLoginSucceed2(int serverId, String uid,
			String token);

	public static native void nativeLoginSucceed3(int serverId, String uid,
			String token, String playerName);
	public static native void nativeLoginSucceed4(int serverId, String uid,
			String token, String playerName,String inviteCode);
	public static native void nativeSendSMS(int state);

	public static native void nativeSetResMode(int mode);

	public static native void nativeInitPackage(boolean force);

	public static native long nativeGetFileOffsetAndSize(String path);

	public static native void nativeSetServerListURL(String url);

	public static native void nativeSetExternalResourcePath(String path);

	public static native void nativeOnPlayStateChanged(int type, int id);

	public static native void nativeUmengShare();

	public static native void nativeSetServerId(int serverId);

	public static native void nativeOnLowMemory();

	public static void onUpdateLevel(int level) {
		SdkProxy.getInstance().onUpdateLevel(level);
	}

	public static void onUpdateNickName(String nickName) {
		SdkProxy.getInstance().onUpdateNickName(nickName);
	}

	public static void onRechargeReceive() {
		SdkProxy.getInstance().onRechargeReceive();
	}

	public static void announcementWebView(String url) {
		Message msg = mHandler.obtainMessage();
		msg.what = Game.kOpenAnnouncement;
		msg.obj = url;
		mHandler.sendMessage(msg);
	}

	public static int getPkgType() {

		return PkgPreferences.getInstance().getPkgType();
	}

	public static void incrementalUpdate(int force) {
		Message msg = mHandler.obtainMessage();
		msg.what = Game.kUpdateIncremental;
		msg.arg1 = force;
		mHandler.sendMessage(msg);
	}

	/**
	 * Returns kTypeUnknown (-1) until some update state has been stored.
	 */
	public static int getIncrementalUpdateType() {
		
		int type = PkgPreferences.getInstance().getPkgTypeUpdate();
		System.out.println("====type="+type);
		return type;
	}
	public static String getSubZipSize() {
		return "40";
	}
	/**
	 * Stores kTypeGetReward, so a later getIncrementalUpdateType returns 1.
	 */
	public static void onIncrementalUpdateRewardGetSuccess(){
		PkgPreferences.getInstance().setPkgTypeUpdate(PkgPreferences.kTypeGetReward);
	}
	public static void onExitGame(){
		Message msg=mHandler.obtainMessage();
		msg.what=Game.kGameExit;
		mHandler.sendMessage(msg);
	}
	/**
	 * The uid is stored as the invite code before the message is posted, so the handler can read
	 * it back from GameInfo.
	 */
	public static void onCallUmengShareMenu(String uid){
		GameInfo.setInviteCode(uid);
		Message msg=mHandler.obtainMessage();
		msg.what=Game.kUmengShareMenu;
		mHandler.sendMessage(msg);
	}
}
