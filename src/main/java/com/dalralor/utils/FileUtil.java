/*
 * Static helpers for the game's files: reading application meta-data, locating and creating the
 * resource folder on external storage, hashing and unzipping with progress callbacks, launching
 * the package installer, loading asset drawables and measuring free storage. The meta-data lookup
 * and the installer launch go through GameInfo.getCurrentActivity(), so they need a current
 * activity. Hashing reports progress after each chunk and unzipping after each entry, both through
 * ProgressListener.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.dalralor.mhsj.GameInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	/**
	 * Receives progress as bytes done out of a total, called on the thread that runs the
	 * operation.
	 */
	public interface ProgressListener {
		void onProgressUpdate(long current, long total);
	}

	/** The application's meta-data called name, as a string; null when absent. */
	public static String getMetaData(String name) {
		Activity activity = GameInfo.getCurrentActivity();
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			// Any meta-data type is turned into text with String.valueOf, so a numeric value of 3
			// comes back as "3".
			Object value = info.metaData == null ? null : info.metaData.get(name);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The folder on external storage, named after the package, that holds the game's resources. */
	public static String getResourceDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), GameInfo.getPackageName());
		// Created on first use if it does not exist yet.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** The file's MD5 in lower-case hex; "" when it can't be read. */
	public static String md5DigestOf(String path, ProgressListener listener) {
		File file = new File(path);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[64 * 1024];
				long done = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					md5.update(buf, 0, n);
					done += n;
					if (listener != null) {
						// Progress is the number of bytes hashed so far, measured against the
						// file's current length.
						listener.onProgressUpdate(done, file.length());
					}
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				// Masking with 0xff makes each byte unsigned, so byte -1 becomes "ff" and byte 10
				// becomes "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (NoSuchAlgorithmException e) {
			// MD5 is an algorithm every Java platform must provide, so its absence is rethrown as
			// an unchecked error.
			throw new IllegalStateException(e);
		}
	}

	/** Unpacks every entry of the zip stream under folder; false on failure. */
	public static boolean unzipStreamTo(InputStream stream, String folder, ProgressListener listener) {
		try {
			// Total is at least 1 and progress is capped at it, so listeners never see a zero
			// total or a count above the total.
			final long total = Math.max(1, stream.available());
			// CountingStream sits under ZipInputStream and counts the compressed bytes it
			// consumes, which is what drives progress.
			CountingStream counter = new CountingStream(stream);
			ZipInputStream zip = new ZipInputStream(counter);
			byte[] buf = new byte[64 * 1024];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are created here because a file entry can arrive without its
					// directory entry coming first.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						int n;
						while ((n = zip.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
				}
				if (listener != null) {
					listener.onProgressUpdate(Math.min(counter.count, total), total);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Pass-through stream that adds every byte actually read to count; an end-of-stream result
	 * (-1) adds nothing.
	 */
	private static class CountingStream extends java.io.FilterInputStream {
		long count;

		CountingStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) {
				count++;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) {
				count += n;
			}
			return n;
		}
	}

	public static void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GameInfo.getCurrentActivity().startActivity(intent);
	}

	/** The asset called name as a Drawable; null when absent. */
	public static Drawable getDrawableFromAsset(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				return Drawable.createFromStream(in, name);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Free space on external storage, in MB. */
	public static long getSdcardFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Multiplying in long before dividing avoids overflow; for example, 1,000,000 free blocks
		// of 4096 bytes gives 4,096,000,000 / 1,048,576 = 3906 MB, rounded down.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
	}
}
