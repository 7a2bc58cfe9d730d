/*
 * Lazily created singleton that reports game events as GET requests to the statistics_url
 * meta-data address, with the package and version appended. init must run first, because it reads
 * the address and version. Until then mUrl is null and sendStatistics sends nothing.
 */
package com.dalralor.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;

/** Sends the game's statistics to the statistics address of the settings. */
public class DalralorMobileSdk {
	private static DalralorMobileSdk instance;
	private String mUrl;
	private String mPackageName;
	private String mVersionName;

	public static DalralorMobileSdk getInstance() {
		if (null == instance) {
			instance = new DalralorMobileSdk();
		}
		return instance;
	}

	public void init(Context context) {
		mUrl = FileUtil.getMetaData("statistics_url");
		mPackageName = context.getPackageName();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(mPackageName, 0);
			mVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** type 1: start; 2, 3: before and after unzipping (extra: the milliseconds taken); 4: entering the game; 5: account set. */
	public void sendStatistics(int type, String serverId, String uid, String extra, String platformId) {
		if (mUrl == null) {
			return;
		}
		// Each argument becomes one query parameter, so each event is a single GET request that is
		// sent and then forgotten.
		String url = Uri.parse(mUrl).buildUpon()
				.appendQueryParameter("type", String.valueOf(type))
				.appendQueryParameter("server_id", serverId)
				.appendQueryParameter("uid", uid)
				.appendQueryParameter("extra", extra)
				.appendQueryParameter("platform_id", platformId)
				.appendQueryParameter("package", mPackageName)
				.appendQueryParameter("version", mVersionName)
				.build().toString();
		// Because the listener is null, the reply is fetched on a worker thread and then
		// discarded.
		NetUtil.asyncHttpGet(url, null);
	}
}
