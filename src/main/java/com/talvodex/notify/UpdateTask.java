/*
 * Background check for a newer package that fetches the version JSON named by "update_url" and
 * compares it with the installed version code.
 */
package com.talvodex.notify;

import android.content.Context;

import org.json.JSONObject;

class UpdateTask implements Runnable {

	private final Context context;

	UpdateTask(NotifyReceiver receiver, Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			JSONObject version = new JSONObject(ConnectivityUtil.request(context, "update_url"));
			// Only a strictly higher remote code starts the download, so equal codes do nothing;
			// network or JSON failures are printed and otherwise ignored.
			if (version.getInt("version_code") > ConnectivityUtil.versionCode(context)) {
				DownloadCompleteHandler.download(context, version.getString("package_url"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
