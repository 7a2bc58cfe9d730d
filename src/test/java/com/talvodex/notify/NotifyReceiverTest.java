/*
 * Exercises NotifyReceiver by sending it broadcast intents while a local HTTP server on a fixed
 * port answers /push, /update and the icon. Results are read from posted notifications,
 * DownloadManager requests and the download table of PushDatabase. Push work runs off the test
 * thread, so tests poll with StandIn.until before asserting. UserPresentTask and UpdateTask are
 * also run directly, which gives a synchronous path.
 */
package com.talvodex.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralor.testing.StandIn;
import com.fgwan.library.R;
import com.fgwansdk.ResourceUtil;
import com.talvodex.database.PushDatabase;
import com.talvodex.notify.model.PushSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

@RunWith(RobolectricTestRunner.class)
public class NotifyReceiverTest {
	/**
	 * Base URL of the local server; the JSON answers embed it so icon and apk fetches reach the
	 * same server.
	 */
	static final String S = "http://127.0.0.1:18765/";
	/**
	 * push_type 0 with a source object, which the tests expect to open Dx; LINK below uses
	 * push_type 1 with a push_url, expected to open a browser view intent.
	 */
	static final String GAME = "{state:1,data:{push_id:5,push_name:'Tian',push_desc:'Play',push_type:0,push_interval:60,"
			+ "source:{source_id:9,source_name:'Tian',source_desc:'Play',source_detail:'Long',update_time:1,icon:'" + S
			+ "icon.png',sort:'rpg',version_code:2,version_name:'2',platform_code:1,platform_name:'a',size:3,"
			+ "apk_package:'t.g',package_url:'" + S + "t.apk',screenshot:['s']}}}";
	static final String LINK = "{state:1,data:{push_id:6,push_name:'N',push_desc:'D',push_type:1,push_url:'http://x.cn/a'}}";
	Application app = RuntimeEnvironment.getApplication();
	NotifyReceiver receiver = new NotifyReceiver();
	StandIn server;

	@Before
	public void setUp() throws Exception {
		// Serves real image bytes so the icon can be decoded; dxShowsGameAndDownloads asserts a
		// non-null drawable.
		server = StandIn.start().answer("/icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		// Empties PushDatabase's static instances map so nothing kept there by an earlier test
		// carries into this one.
		Field f = PushDatabase.class.getDeclaredField("instances");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	@After
	public void tearDown() {
		// Stopping frees the fixed port in S for the next test's server.
		server.stop();
	}

	void receive(Intent intent) {
		receiver.onReceive(app, intent);
	}

	void complete(long id) {
		receive(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Waits until at least one notification is posted, then returns the intent saved in the first
	 * one's content PendingIntent.
	 */
	Intent push(String answer) {
		server.answer("/push", answer);
		receive(new Intent(Intent.ACTION_USER_PRESENT));
		StandIn.until(() -> posted().size() > 0);
		return shadowOf(posted().get(0).contentIntent).getSavedIntent();
	}

	/**
	 * Returns the download id stored for the file name, or -1 when the table has no such row.
	 */
	long recorded(String file) {
		Cursor c = PushDatabase.getInstance(app, PushDatabase.DATABASE_NAME).getReadableDatabase().query(
				PushDatabase.DOWNLOAD_TABLE, new String[] { "id" }, "filename=?", new String[] { file }, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	ShadowRequest request(long id) {
		return shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
	}

	/**
	 * Counts server requests whose request line starts with the prefix, for example "GET
	 * /icon.png".
	 */
	long count(String prefix) {
		return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	@Test
	public void gamePushOpensDxAndHoldsNextRequest() {
		Intent intent = push(GAME);
		Notification n = posted().get(0);
		assertEquals("Tian", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Exactly one icon fetch is expected for the push.
		assertEquals(1, count("GET /icon.png"));
		assertEquals("GET /push?package=com.dalralor.mhsj&version_code=10", server.request("GET /push"));
		assertEquals(Dx.class.getName(), intent.getComponent().getClassName());
		assertEquals("Tian", ((PushSource) intent.getSerializableExtra("game")).getSourceName());
		// With push_interval 60 just set, running the task again at once must not send a second
		// GET /push.
		new UserPresentTask(receiver, app).run();
		assertEquals(1, count("GET /push"));
	}

	@Test
	public void linkPushOpensBrowser() {
		Intent intent = push(LINK);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://x.cn/a", intent.getDataString());
	}

	@Test
	public void noPushOnStateZeroOrWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the receiver must not ask at all, so the check runs at once
		// without waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		receive(new Intent(Intent.ACTION_USER_PRESENT));
		assertNull(server.request("GET /push"));
		shadowOf(cm).setActiveNetworkInfo(network);
		server.answer("/push", "{state:0}");
		receive(new Intent(Intent.ACTION_USER_PRESENT));
		// The state 0 answer is fetched, then LINK is pushed; a total of one notification proves
		// that state 0 posted nothing.
		StandIn.until(() -> server.request("GET /push") != null);
		push(LINK);
		assertEquals(1, posted().size());
	}

	@Test
	public void dxShowsGameAndDownloads() {
		Dx dx = Robolectric.buildActivity(Dx.class, push(GAME)).setup().get();
		assertEquals("Tian", ((TextView) dx.findViewById(R.id.dx_name)).getText().toString());
		assertEquals("Play", ((TextView) dx.findViewById(R.id.dx_desc)).getText().toString());
		assertEquals("Long", ((TextView) dx.findViewById(R.id.dx_detail)).getText().toString());
		assertNotNull(((ImageView) dx.findViewById(R.id.dx_icon)).getDrawable());
		// Clicking download should record t.apk in the table and enqueue a DownloadManager request
		// for its URL.
		dx.findViewById(R.id.dx_download).performClick();
		assertEquals(S + "t.apk", request(recorded("t.apk")).getUri().toString());
	}

	@Test
	public void downloadCompleteInstallsRecordedFile() {
		DownloadCompleteHandler.download(app, S + "g.apk");
		long id = recorded("g.apk");
		// An unknown id is ignored; the row must survive this and the failed completion, so the
		// successful one can still find it.
		complete(id + 99);
		request(id).setStatus(DownloadManager.STATUS_FAILED);
		complete(id);
		assertNull(shadowOf(app).getNextStartedActivity());
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		complete(id);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue(intent.getData().getPath().endsWith("/g.apk"));
		// After the install intent starts, the row for g.apk is gone.
		assertEquals(-1, recorded("g.apk"));
	}

	@Test
	public void networkBackAsksPushAndRetriesFailedDownloads() {
		DownloadCompleteHandler.download(app, S + "g.apk");
		long id = recorded("g.apk");
		request(id).setStatus(DownloadManager.STATUS_FAILED);
		// On a connectivity change the failed download is enqueued again under a new id for the
		// same URL, and a push request follows.
		receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		long again = recorded("g.apk");
		assertNotEquals(id, again);
		assertEquals(S + "g.apk", request(again).getUri().toString());
		StandIn.until(() -> server.request("GET /push") != null);
	}

	@Test
	public void newerVersionDownloadedOnceADay() {
		// version_code 11 is above the 10 that the receiver sends, so new.apk should be fetched.
		server.answer("/update", "{version_code:11,package_url:'" + S + "new.apk'}");
		receive(new Intent(Intent.ACTION_USER_PRESENT));
		StandIn.until(() -> recorded("new.apk") >= 0);
		assertEquals(S + "new.apk", request(recorded("new.apk")).getUri().toString());
		assertEquals("GET /update?package=com.dalralor.mhsj&version_code=10", server.request("GET /update"));
		// shouldCheckUpdate stores the time whenever it returns true, so false here means the
		// receiver already used today's check.
		assertFalse(ResourceUtil.shouldCheckUpdate(app));
	}

	@Test
	public void sameVersionNotDownloaded() {
		server.answer("/update", "{version_code:10,package_url:'" + S + "new.apk'}");
		// Running the task directly is synchronous; an equal version_code leaves no row for
		// new.apk.
		new UpdateTask(receiver, app).run();
		assertEquals(-1, recorded("new.apk"));
	}
}
