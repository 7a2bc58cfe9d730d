/*
 * Receives unlock, connectivity-change and download-complete broadcasts and turns them into
 * background work and notifications. An unlock, or a network change where a radio is missing or
 * connected, first checks for updates if allowed. If the network is available it then starts a
 * worker thread. Download events are matched against the push database's download table and passed
 * to DownloadCompleteHandler. The two show methods are called by PushMessageHandler and build the
 * game and link notifications from the context stored by the latest onReceive.
 */
package com.talvodex.notify;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.talvodex.database.PushDatabase;
import com.talvodex.notify.model.PushSource;
import com.fgwansdk.ResourceUtil;
import com.fgwansdk.util.ImageLoader;

public class NotifyReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of every onReceive, so the show methods use whatever context the most
	 * recent broadcast delivered.
	 */
	Context context;
	private PushDatabase databaseHelper;
	private NotificationManager notificationManager;
	/**
	 * Opened only in the connectivity and download branches of onReceive; an unlock broadcast
	 * leaves it unset.
	 */
	SQLiteDatabase database;
	private Handler receiverHandler = new DeferredHandler(this);
	Handler messageHandler = new PushMessageHandler(this);

	void showGameNotification(int pushId, String pushName, String pushDesc,
			PushSource pushSource) {
		// 利用一个虚拟的view来找到图片控件
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated only to give ImageLoader a real ImageView to target; the notification itself
		// displays the separate RemoteViews built below.
		View virtualView = inflater.inflate(
				ResourceUtil.getResourceId("fg_notify", "layout", context.getPackageName(),
						context), null);
		ImageView imageView = (ImageView) virtualView.findViewById(ResourceUtil
				.getResourceId("image", "id", context.getPackageName(), context));
		
		RemoteViews contentViews = new RemoteViews(context.getPackageName(),
				ResourceUtil.getResourceId("fg_notify", "layout",
						context.getPackageName(), context));
		contentViews.setImageViewResource(ResourceUtil.getResourceId("image", "id", context.getPackageName(), context), 
				ResourceUtil.getResourceId("icon", "drawable", 
				context.getPackageName(), context));
		contentViews.setTextViewText(ResourceUtil.getResourceId("title", "id", context.getPackageName(), context), pushName);
		contentViews.setTextViewText(ResourceUtil.getResourceId("text", "id", context.getPackageName(), context), pushDesc);
		ImageLoader imageLoader = new ImageLoader(context);
		ImageLoadCallback imageLoadCallback = new ImageLoadCallback(this);
		Bitmap bitmap = imageLoader.loadImage(pushSource.getIcon(), imageView,
				imageLoadCallback);

		// When loadImage returns no bitmap, the method ends here and no notification is posted for
		// this push.
		if (bitmap == null) {
			return;
		}
		
		contentViews.setImageViewBitmap(ResourceUtil.getResourceId("image", "id", context.getPackageName(), context), 
				bitmap);

		Notification notification = new Notification(
				ResourceUtil.getResourceId("fg_icon_app", "drawable",
						context.getPackageName(), context), pushName,
				System.currentTimeMillis());

		Intent intent = new Intent(context, Dx.class);
		intent.putExtra("push_id", pushId);
		intent.putExtra("game", pushSource);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 1 with FLAG_UPDATE_CURRENT makes every game notification share one
		// PendingIntent, and each new push replaces its push_id and game extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, pushName, pushDesc,
				pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = contentViews;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Keyed by source id, so a new push for the same source replaces its earlier notification
		// instead of adding another.
		notificationManager.notify(pushSource.getSourceId(), notification);
	}

	void showUrlNotification(int pushId, String pushName, String pushDesc, String pushUrl) {
		
		Uri webPageUri = Uri.parse(pushUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, webPageUri);
		
		Notification notification = new Notification(
				ResourceUtil.getResourceId("fg_icon_url", "drawable",
						context.getPackageName(), context), pushName,
				System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, pushName, pushDesc, pendingIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager = (NotificationManager) context
        		.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The id is the current time in milliseconds cut to an int, so each link notification
        // normally gets a new id and they pile up instead of replacing each other.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
	}
	
	private void onUserPresent(Context context) {

		// Runs before the network test, so the update check is tried even offline; its only gate
		// is ResourceUtil.shouldCheckUpdate.
		checkUpdate(context);

		// 检测网络状况，如果网络不好直接返回，等待下次调用
		if (!ConnectivityUtil.isNetworkAvailable(context)) {
			return;
		}

		Thread sendUserPresentThread = new Thread(new UserPresentTask(this, context));

		sendUserPresentThread.start();
	}

	private void checkUpdate(Context context) {
		if (!ResourceUtil.shouldCheckUpdate(context)) {
			return;
		}

		Thread thread = new Thread(new UpdateTask(this, context));

		thread.start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_USER_PRESENT)) {

			onUserPresent(context);

		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// 没有对应网络的设备上 getNetworkInfo 返回 null
			NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			NetworkInfo gprsNetworkInfo = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			// A device without that radio gives null info, which becomes a null state instead of
			// an exception.
			NetworkInfo.State wifiNetworkState = wifiNetworkInfo == null ? null
					: wifiNetworkInfo.getState();
			NetworkInfo.State gprsNetworkState = gprsNetworkInfo == null ? null
					: gprsNetworkInfo.getState();

			// Proceeds when either radio is absent or either is connected. For example, Wi-Fi
			// DISCONNECTED with mobile CONNECTED proceeds, while both DISCONNECTED does nothing.
			if (wifiNetworkState == null || gprsNetworkState == null
					|| NetworkInfo.State.CONNECTED == wifiNetworkState
					|| NetworkInfo.State.CONNECTED == gprsNetworkState) {

				onUserPresent(context);
				// DownloadManager exists only from API level 9 (Gingerbread), so older devices
				// skip the pending-download scan.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					databaseHelper = PushDatabase.getInstance(context, PushDatabase.DATABASE_NAME);
					database = databaseHelper.getWritableDatabase();
					new DownloadCompleteHandler(this).checkDownloads(context);
				}
			}

		} else if (action
				.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

			databaseHelper = PushDatabase.getInstance(context, PushDatabase.DATABASE_NAME);
			database = databaseHelper.getWritableDatabase();

			// Defaults to 0 when the extra is absent, and 0 is then looked up like any other id.
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			String filenameString = "";
			Cursor cursor = database.query(PushDatabase.DOWNLOAD_TABLE, new String[] { "filename" }, 
					"id=?", new String[] { downloadId+"" }, null, null, null);
			
			if (cursor.moveToFirst()) {
				filenameString = cursor.getString(0);
			}
			
			cursor.close();
			
			// A download with no row in the table, or with an empty filename, is left alone.
			if (filenameString == null || "".equals(filenameString)) {
				
				return;
			}
			
			// The database is opened above on every version, but only API 9 and later pass the
			// finished download on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				new DownloadCompleteHandler(this).onDownloadComplete(context, downloadId, filenameString);
			}
		}
	}

}
