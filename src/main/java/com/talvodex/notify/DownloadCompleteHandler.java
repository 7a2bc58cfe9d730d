/*
 * Tracks downloads started through the system DownloadManager in the push database and opens the
 * package installer for those that succeed. download enqueues a file and records its id, URL and
 * file name. onDownloadComplete and checkDownloads then read the status back, and installing a
 * file or restarting a download removes its row. Both of those methods delete through
 * receiver.database, so the NotifyReceiver's database must be open first.
 */
package com.talvodex.notify;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.talvodex.database.PushDatabase;

import java.io.File;

class DownloadCompleteHandler {

	private final NotifyReceiver receiver;

	DownloadCompleteHandler(NotifyReceiver receiver) {
		this.receiver = receiver;
	}

	// 用 DownloadManager 下载到公共下载目录，并记入 DOWNLOAD_TABLE
	static void download(Context context, String url) {
		// The file is named after the last path segment of the URL, and onDownloadComplete uses
		// that name to find it again.
		String filename = Uri.parse(url).getLastPathSegment();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		ContentValues values = new ContentValues();
		values.put("id", manager(context).enqueue(request));
		values.put("url", url);
		values.put("filename", filename);
		PushDatabase.getInstance(context, PushDatabase.DATABASE_NAME).getWritableDatabase()
				.insert(PushDatabase.DOWNLOAD_TABLE, null, values);
	}

	private static DownloadManager manager(Context context) {
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private static int status(Context context, long id) {
		Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id));
		int status = cursor.moveToFirst() ? cursor.getInt(cursor
				.getColumnIndex(DownloadManager.COLUMN_STATUS)) : 0;
		cursor.close();
		return status;
	}

	void onDownloadComplete(Context context, long id, String filename) {
		// 下载失败的保留记录，等网络恢复时重新下载
		if (status(context, id) != DownloadManager.STATUS_SUCCESSFUL) {
			return;
		}
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), filename);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// The row is removed only after the installer has been started.
		receiver.database.delete(PushDatabase.DOWNLOAD_TABLE, "id=?", new String[] { id + "" });
	}

	void checkDownloads(Context context) {
		Cursor cursor = receiver.database.query(PushDatabase.DOWNLOAD_TABLE,
				new String[] { "id", "url", "filename" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			int status = status(context, id);
			// A failed download is restarted under a new id, so its old row is removed and
			// download adds a fresh one; pending, running and paused downloads keep their rows for
			// a later check.
			if (status == DownloadManager.STATUS_FAILED) {
				receiver.database.delete(PushDatabase.DOWNLOAD_TABLE, "id=?", new String[] { id + "" });
				download(context, cursor.getString(1));
			} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
				onDownloadComplete(context, id, cursor.getString(2));
			}
		}
		cursor.close();
	}
}
