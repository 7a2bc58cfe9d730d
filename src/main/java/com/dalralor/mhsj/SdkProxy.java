/*
 * Singleton that loads the platform SDK adapter named in the app's sdk_interface_class meta-data
 * by reflection and forwards calls to it, moving UI work onto the UI thread or the caller's
 * Handler. When the adapter has no update check of its own, it runs a default one. That check
 * fetches a key=value response, updates GameInfo's charge and launch flags and compares the
 * offered version code. After the user agrees, it downloads the APK, checks its MD5 and signer,
 * and hands it to the installer. Version outcomes reach the Handler as Sdk.kCheckVersion messages.
 * getInstance returns null until init has run.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class SdkProxy {
	private static SdkProxy sInstance;

	/**
	 * Set only by initWith. It stays null if loading the class or its constructor fails, and every
	 * forwarding method dereferences it.
	 */
	private Sdk mImpl;

	public static SdkProxy getInstance() {
		return sInstance;
	}

	public int getPlatformId() {
		return mImpl.getPlatformId();
	}

	public String getDownloadAddress() {
		return mImpl.getDownloadAddress();
	}

	public static void init(Handler handler) {

		String className = FileUtil.getMetaData("sdk_interface_class");
		sInstance = new SdkProxy();
		sInstance.initWith(className, handler);
	}

	/**
	 * True only if the archive at apkPath carries at least one signature, declares this app's
	 * package name, and has a signature array equal element by element to the installed package's.
	 * Any missing data or failed lookup gives false.
	 */
	private static boolean hasSameSigner(String apkPath) {
		PackageManager pm = GameInfo.getCurrentActivity().getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					GameInfo.getPackageName(), PackageManager.GET_SIGNATURES);
			return GameInfo.getPackageName().equals(archive.packageName)
					&& installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Needs a class that extends Sdk and has a public no-argument constructor. Any exception while
	 * loading, constructing or casting the class, or in the adapter's own init, is printed and
	 * reported as false.
	 */
	public boolean initWith(String className, Handler handler) {
		boolean init;
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getConstructor();
			mImpl = (Sdk) ctor.newInstance();
			init = mImpl.init(handler);
		} catch (Exception e) {

			e.printStackTrace();
			init = false;
		}
		return init;
	}

	public void onResume() {
		mImpl.onResume();
	}

	public void onStart() {
		mImpl.onStart();
	}

	public void onRestart() {
		mImpl.onRestart();
	}

	public void onStop() {
		mImpl.onStop();
	}

	public void onPause() {
		mImpl.onPause();
	}

	public void onDestroy() {
		mImpl.onDestroy();
	}

	/**
	 * Adapters that report hasVersionUpdate run their own check; the others get the default HTTP
	 * check against their update URL.
	 */
	public void checkVersion(Handler handler) {
		if (mImpl.hasVersionUpdate()) {
			mImpl.checkVersion(handler);
		} else {

			defaultCheckVersion(mImpl.getVersionUpdateUrl(), handler);
		}
	}

	public void login(final Handler handler) {
		Log.d("mhsj", "call login");
		// Posted rather than called directly, so the adapter's login runs on the handler's thread
		// after its current work finishes.
		handler.post(new Runnable() {

			@Override
			public void run() {
				mImpl.login(handler);
			}
		});
	}

	public void charge(final int index) {

		// canCharge starts true and can be switched off by the fourth field of the version
		// response. When it is off, only a non-cancelable notice is shown and the adapter is never
		// asked to charge.
		if (!GameInfo.canCharge()) {
			GameInfo.getCurrentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(GameInfo.getCurrentActivity())
							.setTitle(R.string.notify)
							.setMessage(R.string.cant_charge).setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}
			});

		} else {

			GameInfo.getCurrentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mImpl.charge(index);

				}
			});

		}
	}

	public boolean hasUserCenter() {
		return mImpl.hasUserCenter();
	}

	public void openUserCenter() {
		if (mImpl.hasUserCenter()) {
			GameInfo.getCurrentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mImpl.openUserCenter();
				}
			});

		}
	}

	public String getResourceUrl() {
		return mImpl.getResourceUrl();
	}

	public boolean canBackToLogin() {
		return mImpl.canBackToLogin();
	}

	public void prepareForRelogin() {
		GameInfo.getCurrentActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mImpl.prepareForRelogin();
			}
		});

	}

	public String getServerListUrl() {
		return mImpl.getServerListUrl();
	}

	public void onLoginToGame(int serverId, String sessionId) {
		mImpl.onLoginToGame(serverId, sessionId);
	}

	public void onCreateRole() {
		mImpl.onCreateRole();
	}

	public void onUpdateLevel(int level) {
		mImpl.onUpdateLevel(level);
	}

	public void onUpdateNickName(String nickName) {
		mImpl.onUpdateNickName(nickName);
	}

	public void onRechargeReceive() {
		mImpl.onRechargeReceive();
	}

	/**
	 * Expects a response of '&'-separated key=value fields read by position: version code, APK
	 * URL, checksum, then optionally the charge and launch flags. No response, or fewer than three
	 * fields, counts as up to date. Example: with "v=12&u=a=b&s=f00" and an installed version code
	 * of 11, version is 12, the URL is "a=b" and a download is offered. With an installed code of
	 * 12, the result is up to date.
	 */
	private void defaultCheckVersion(final String versionUrl, final Handler handler) {

		NetUtil.asyncHttpGet(versionUrl, new NetUtil.HttpGetResultListener() {

			@Override
			public void onResult(String result) {
				Message msg = handler.obtainMessage();
				msg.what = Sdk.kCheckVersion;

				if (null == result) {
					msg.arg1 = Sdk.kVersionUpToDate;
					handler.sendMessage(msg);
				} else {

					Log.d("mhsj", "check version:" + result);

					String[] splits = result.split("&");
					if (splits.length < 3) {
						msg.arg1 = Sdk.kVersionUpToDate;
						handler.sendMessage(msg);

					} else {
						// The flags are read only when both are present. A bad value in either
						// leaves both unchanged, because the setters run only after both parses
						// succeed.
						if (splits.length >= 5) {
							try {
								boolean canCharge = Integer.parseInt(splits[3].split("=")[1]
										.trim()) == 1;

								boolean canLaunch = Integer.parseInt(splits[4].split("=")[1]
										.trim()) == 1;

								Log.d("mhsj", "canCharge:" + canCharge);
								Log.d("mhsj", "canLaunch:" + canLaunch);

								GameInfo.setCharge(canCharge);
								GameInfo.setLaunch(canLaunch);
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
						int version = 0;

						try {
							// An unparsable version stays 0, which makes the comparison below
							// report up to date for any installed version code of 0 or more.
							version = Integer.parseInt(splits[0].split("=")[1]);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						if (version <= GameInfo.getVersionCode()) {
							msg.arg1 = Sdk.kVersionUpToDate;
							handler.sendMessage(msg);

						} else {
							// The limit of 2 keeps any further '=' inside the URL.
							String url = splits[1].split("=", 2)[1];
							String cksum = splits[2].split("=")[1].trim();

							downloadApk(url, cksum, handler);
						}
					}
				}
			}
		});
	}

	private void downloadApk(final String url, final String cksum,
			final Handler handler) {
		// Confirming starts the download; cancelling reports kNewVersionAvailable to the handler
		// without downloading.
		new AlertDialog.Builder(GameInfo.getCurrentActivity())
				.setTitle(R.string.new_version_title)
				.setMessage(R.string.new_version_msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDownloadApk(url, cksum, handler);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = handler.obtainMessage();
						msg.what = Sdk.kCheckVersion;
						msg.arg1 = Sdk.kNewVersionAvailable;
						handler.sendMessage(msg);
					}
				}).show();
	}

	protected void doDownloadApk(String url, String cksum, Handler handler) {

		new AsyncDownloadApkTask(url, cksum, handler).execute();

	}

	/**
	 * Downloads the APK behind a progress dialog, then checks it and either installs it or offers
	 * a retry. The file is named after the expected checksum in the resource directory, so a retry
	 * writes to the same path.
	 */
	private class AsyncDownloadApkTask extends
			AsyncTask<Object, Long, Integer> {

		private static final int kOk = 0;
		private static final int kFailed = 1;
		private static final int kFatalError = 2;

		private String mURL;
		private String mCksum;
		private ProgressDialog mProgressDialog;
		private Handler mHandler;

		public AsyncDownloadApkTask(final String url, final String cksum,
				final Handler handler) {
			mURL = url;
			mCksum = cksum;
			mHandler = handler;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(
					GameInfo.getCurrentActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(R.string.update_apk);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.show();

		}

		@Override
		protected Integer doInBackground(Object... params) {
			URL u;
			try {
				u = new URL(mURL);
			} catch (MalformedURLException e) {

				e.printStackTrace();
				return kFatalError;
			}

			File toFile = new File(FileUtil.getResourceDir() + "/" + mCksum);

			boolean result = NetUtil.httpDownload(u, toFile,
					new NetUtil.HttpDownloadProgressListener() {

						@Override
						public void onProgressUpdate(long downloaded,
								long totalSize) {
							publishProgress(downloaded, totalSize);

						}
					});
			// kFailed has no branch of its own in onPostExecute; the checksum comparison there
			// decides between retry and install.
			return result ? kOk : kFailed;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Percentage of bytes so far: for example, 512 of 2048 gives 25. The multiplication is
			// done in long, so large sizes do not overflow before the division.
			int progress = (int) (values[0] * 100L / values[1]);
			mProgressDialog.setProgress(progress);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			// Only a malformed URL ends here. The user's only choice is to confirm, which closes
			// the app with status 1.
			if (result == kFatalError) {
				new AlertDialog.Builder(GameInfo.getCurrentActivity())
						.setMessage(R.string.download_fatal_error).setPositiveButton(
								R.string.confirm, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										GameInfo.getCurrentActivity().finish();
										System.exit(1);
									}
								}).show();

			} else {
				String cksum = FileUtil.md5DigestOf(
						FileUtil.getResourceDir() + "/" + mCksum, null);
				// A checksum mismatch or a different signer shows a dialog. The user can download
				// again with the same arguments, or cancel, which reports kNewVersionAvailable.
				if (!cksum.equals(mCksum)
						|| !hasSameSigner(FileUtil.getResourceDir() + "/" + mCksum)) {
					new AlertDialog.Builder(GameInfo.getCurrentActivity())
							.setMessage(R.string.notify_download_error)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											doDownloadApk(mURL, mCksum, mHandler);

										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Message msg = mHandler
													.obtainMessage();
											msg.what = Sdk.kCheckVersion;
											msg.arg1 = Sdk.kNewVersionAvailable;
											mHandler.sendMessage(msg);

										}
									}).show();
				} else {
					// The app finishes and exits right after handing the APK to the installer.
					FileUtil.installApk(FileUtil.getResourceDir() + "/" + mCksum);
					GameInfo.getCurrentActivity().finish();
					System.exit(0);
				}
			}

		}

	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		mImpl.handleActivityResult(requestCode, resultCode, data);
	}

	public void onExitGame() {
		mImpl.onExitGame();
	}

	public void openExitPanel() {

		mImpl.openExitPanel();

	}

	public void init2(Handler handler) {
		mImpl.init2(handler);
	}
}
