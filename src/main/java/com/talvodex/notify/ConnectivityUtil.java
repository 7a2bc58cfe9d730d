/*
 * Package-private network helpers: whether a connected network is active, the app's version code,
 * and a blocking GET whose URL is built from a meta-data setting. request opens the connection and
 * reads on the calling thread, so it must run off the main thread.
 */
package com.talvodex.notify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

class ConnectivityUtil {

	static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	static int versionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	// GET 设置里的地址（应用的 meta-data）?package=包名&version_code=版本号，返回应答内容
	static String request(Context context, String setting) throws Exception {
		String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString(setting)
				+ "?package=" + context.getPackageName() + "&version_code=" + versionCode(context);
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes the whole body a single token; an empty body makes next()
			// throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}
}
