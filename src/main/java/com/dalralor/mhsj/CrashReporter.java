/*
 * Uploads crash dump files one at a time to the address in the crash_report_url meta-data, tagging
 * each request with the package, version and file name. sendReports walks the dumps and calls post
 * for each one. A dump is deleted only after the server answers with HTTP 200, so any upload that
 * fails stays on disk for a later call.
 */
package com.dalralor.mhsj;

import android.net.Uri;

import com.dalralor.logger.Logger;
import com.dalralor.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends the crash dumps that the engine leaves in the resource folder's crash/ subfolder. */
public class CrashReporter {
	private final Logger logger = Logger.getLogger(CrashReporter.class);

	public void sendReports(String packageName, String versionName) {
		String address = FileUtil.getMetaData("crash_report_url");
		File[] dumps = new File(FileUtil.getResourceDir(), "crash").listFiles();
		// With no address configured, or no crash folder (listFiles then gives null), nothing is
		// sent.
		if (address == null || dumps == null) {
			return;
		}
		for (File dump : dumps) {
			String url = Uri.parse(address).buildUpon()
					.appendQueryParameter("package", packageName)
					.appendQueryParameter("version", versionName)
					.appendQueryParameter("file", dump.getName())
					.build().toString();
			if (post(url, dump)) {
				dump.delete();
			}
		}
	}

	/** POSTs the file; true when the server took it (HTTP 200). */
	private boolean post(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// The body length is declared up front from the file size, so the request is streamed
			// as it is written rather than buffered first.
			conn.setFixedLengthStreamingMode(file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			logger.debug("crash report not sent: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
