/*
 * HTTP helpers built on HttpURLConnection with a 15-second connect and read timeout. They offer an
 * asynchronous GET that delivers the body as UTF-8 text on the main thread, a blocking download to
 * a file with byte progress, and a check of the active network type. httpGet and httpDownload
 * share open for connection setup and copy for the byte loop, and each one disconnects in its
 * finally block.
 */
package com.dalralor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {
	private static final int TIMEOUT = 15000;

	public interface HttpGetResultListener {
		void onResult(String result);
	}

	public interface HttpDownloadProgressListener {
		void onProgressUpdate(long downloaded, long totalSize);
	}

	/** GETs url on a worker thread and hands the body, or null on any failure, to the listener on the main thread. */
	public static void asyncHttpGet(final String url, final HttpGetResultListener listener) {
		// The handler is bound to the main looper whichever thread makes the call, so onResult
		// always runs on the main thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Each call starts a new thread, with no pool and no way to cancel it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = httpGet(url);
				if (listener != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onResult(result);
						}
					});
				}
			}
		}).start();
	}

	private static String httpGet(String url) {
		if (url == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(new URL(url));
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(conn.getInputStream(), out, null, 0);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Saves the body of url to toFile; true when all of it arrived. */
	public static boolean httpDownload(URL url, File toFile, HttpDownloadProgressListener listener) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength gives -1 when the server sends no length, and that value is passed
			// on to the listener as the total.
			long total = conn.getContentLength();
			toFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(toFile);
			long got;
			try {
				got = copy(conn.getInputStream(), out, listener, total);
			} finally {
				out.close();
			}
			// A download counts as complete when the byte count matches the declared length; for
			// example, 1000 declared and 800 received returns false, while an unknown length (-1)
			// accepts whatever arrived.
			return total < 0 || got == total;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * Closes only the input stream, since the caller owns and closes out; returns the number of
	 * bytes copied.
	 */
	private static long copy(InputStream in, OutputStream out, HttpDownloadProgressListener listener, long total)
			throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		try {
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (listener != null) {
					listener.onProgressUpdate(done, total);
				}
			}
		} finally {
			in.close();
		}
		return done;
	}

	/** 0: no network; 1: Wi-Fi; 2: another network. */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than Wi-Fi, such as mobile data, maps to 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
