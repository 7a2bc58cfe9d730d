/*
 * Robolectric tests of the static JniHelp calls the engine makes into Java, mostly run after Game
 * has started with up-to-date resources and finished the 1 s login delay. They check what each
 * call changes: dialogs, started activities, toasts, SMS, media, stored package state, the FGwan
 * SDK's recorded calls, and the lines sent back to the engine. Calls that end in System.exit show
 * up as StandIn.Exit thrown from the call or from idling, because GameTestBase traps exits.
 */
package com.dalralor.mhsj;

import static android.os.Looper.getMainLooper;
import static com.dalralor.mhsj.JniHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.media.MediaRecorder;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.android.internal.telephony.ISms;
import com.dalralor.database.PkgPreferences;
import com.dalralor.mhsj.lib.R;
import com.dalralor.testing.StandIn;
import com.fgwansdk.FGwan;

import java.lang.reflect.Field;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JniHelpTest extends GameTestBase {
	/**
	 * Download address the tests expect Game to report; it also appears inside the invite and
	 * share texts.
	 */
	static final String APK = "http://127.0.0.1:18765/mhsj.apk";

	/**
	 * Contacts provider registered for the invite test. Every query returns the same two rows of
	 * two values, so the caller's projection has to have two columns or MatrixCursor.addRow
	 * throws.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "Ann", "111" });
			c.addRow(new Object[] { "Bob", "222" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static void idle() { shadowOf(getMainLooper()).idle(); }

	/**
	 * The extra second after startInGame is the delay after which login completes.
	 */
	Game login() {
		Game g = startInGame();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return g;
	}

	/**
	 * A restart means the call throws the trapped exit, the activity is finishing and the next
	 * started activity is Game again.
	 */
	static void restarts(Game g, ThrowingRunnable r) {
		assertThrows(StandIn.Exit.class, r);
		assertTrue(g.isFinishing());
		assertEquals(Game.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Depth-first search returning the first view that is an instance of c, or null; used to reach
	 * the ListView or WebView inside a dialog.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Idles first so a dialog posted to the main looper is shown before its decor view is taken.
	 */
	static View shown() {
		idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/**
	 * The expected line doubles as the failure message, so a failed assertion names the missing
	 * engine line.
	 */
	static void told(String line) { assertTrue(line, StandIn.Engine.told(line)); }

	@Test
	public void backKeyAsksBeforeLoginAndOpensExitPanelAfter() {
		Game g = login();
		// A fresh empty string, not the same reference as the literal, still counts as not logged
		// in, so back asks exit_game.
		setAccount(new String(""), "p");
		g.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog d = dialog(R.string.exit_game);
		// Confirming exit ends in System.exit, which surfaces here as StandIn.Exit.
		assertThrows(StandIn.Exit.class, () -> click(d, AlertDialog.BUTTON_POSITIVE));
		assertTrue(g.isFinishing());
		// With a real uid, the back key goes to the engine's exit panel instead of the dialog.
		setAccount("u1", "p");
		g.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		told("nativeExitGame()");
	}

	@Test
	public void backToLoginLogsOutAndInAndSwitchAccountRestarts() {
		Game g = login();
		View cover = g.findViewById(R.id.imageview_game);
		assertEquals(1, canBackToLogin());
		// Clears earlier engine lines, so the login success checked below comes from going back to
		// login.
		StandIn.Engine.capture();
		doBackToLogin();
		// One task shows the cover; idling the rest completes the repeated login and hides it
		// again.
		shadowOf(getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, cover.getVisibility());
		idle();
		assertEquals(View.GONE, cover.getVisibility());
		told("nativeLoginSucceed2(0, 10086_");
		restarts(g, () -> { FGwan.last().switchAccount(); idle(); });
	}

	@Test
	public void chargePaysTheProductThroughTheSdk() {
		Game g = login();
		setAccount("u1", "p");
		// Product 1's pay info ends in the order string u1:0:1, which the toast repeats; with the
		// pay answer false from setup, the toast is fg_pay_unpaid.
		doCharge(1);
		assertEquals("60仙玉,60,u1:0:1,1", FGwan.last().payInfo);
		assertEquals(g.getString(com.fgwan.library.R.string.fg_pay_unpaid, "u1:0:1"), ShadowToast.getTextOfLatestToast());
		// A true pay answer switches the toast to fg_pay_paid for product 3's order.
		FGwan.setPayAnswer(true);
		doCharge(3);
		assertEquals(g.getString(com.fgwan.library.R.string.fg_pay_paid, "u1:0:3"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameCenterChangesAccountAndRestarts() {
		Game g = login();
		assertEquals(1, hasGameCenter());
		restarts(g, () -> { openGameCenter(); idle(); });
	}

	@Test
	public void inviteTextsTheTickedContacts() {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Game g = login();
		// Gives SmsManager an isms binder to call; the sent message is then read back from the
		// SmsManager shadow.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { // the phone's SMS service
			public android.os.IBinder asBinder() { return new android.os.Binder(); }
		});
		// A long uid makes the invite text long enough to be split into several SMS parts, which
		// is checked below.
		setAccount("u12345678901234567890", "p");
		inviteMyFriend();
		View v = shown();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SendSMSDialog);
		// Ticks only the first row, Ann with number 111, so that number alone is texted.
		find(v, ListView.class).setItemChecked(0, true);
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowSmsManager.TextMultipartParams p = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		assertEquals("111", p.getDestinationAddress());
		assertTrue(p.getParts().size() > 1);
		assertEquals(g.getString(R.string.sms_invite, APK, "u12345678901234567890"), String.join("", p.getParts()));
		told("nativeSendSMS(1)");
	}

	@Test
	public void announcementShowsThePage() {
		login();
		// The announcement opens a dialog whose WebView loads exactly the given URL.
		announcementWebView("http://x/news");
		assertEquals("http://x/news", shadowOf(find(shown(), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void shareOpensTheChooserWithTheCode() {
		Game g = login();
		// The share call starts a chooser around a send intent whose text holds the code and the
		// download address, then tells the engine nativeUmengShare().
		onCallUmengShareMenu("C42");
		idle();
		Intent i = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(g.getString(R.string.share_text, "C42", APK), send.getStringExtra(Intent.EXTRA_TEXT));
		told("nativeUmengShare()");
	}

	@Test
	public void incrementalUpdateOnSubPackageSwitchesToMainAndRestarts() {
		Game g = login();
		assertEquals(0, getPkgType());
		// With package type 0, incrementalUpdate only reports that the main resources are already
		// updated.
		incrementalUpdate(0);
		dialog(R.string.update_main_resouce_already_update);
		// With type 1 stored, the next call asks to update the main resources with no cancel
		// button; confirming stores type 0 and restarts Game.
		PkgPreferences.getInstance().setPkgType(1);
		incrementalUpdate(1);
		AlertDialog d = dialog(R.string.update_main_resouce);
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		restarts(g, () -> click(d, AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, getPkgType());
		assertEquals(0, getIncrementalUpdateType());
		// The reward callback moves the incremental update type from 0 to 1.
		onIncrementalUpdateRewardGetSuccess();
		assertEquals(1, getIncrementalUpdateType());
	}

	@Test
	public void exitGameEndsThroughTheSdk() {
		Game g = login();
		onExitGame();
		// onExitGame posts its work, so the exit only happens once the looper is idled.
		assertThrows(StandIn.Exit.class, JniHelpTest::idle);
		assertTrue(g.isFinishing());
	}

	@Test
	public void voiceIsRecordedAndPlayed() throws Exception {
		startInGame();
		String file = "/tmp/v.amr";
		startRecord(file);
		// mRecorder is a private static field, read by reflection to reach its shadow.
		Field f = JniHelp.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		ShadowMediaRecorder r = shadowOf((MediaRecorder) f.get(null));
		assertEquals(file, r.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
		stopRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
		// Registers the file as 500 ms of media so the player can prepare it; the second number in
		// each engine line is the id passed to playRecord.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(500, 0));
		playRecord(file, 5);
		// The test expects state 0 when playback starts, 1 once the 500 ms have run, and 2 for a
		// file that has no media info.
		told("nativeOnPlayStateChanged(0, 5)");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		told("nativeOnPlayStateChanged(1, 5)");
		playRecord("/tmp/none.amr", 6);
		told("nativeOnPlayStateChanged(2, 6)");
	}

	@Test
	public void gameFactsAndRoleChangesReachTheSdk() throws Exception {
		login();
		// Build facts expected from the test configuration: version 1.0.10, code 10, platform 7,
		// the apk address and sub zip size "40".
		assertEquals("1.0.10", getVersionName());
		assertEquals(10, getVersionCode());
		assertEquals(7, getPlatformId());
		assertEquals(APK, getDownloadAddress());
		assertEquals("40", getSubZipSize());
		setServerId(4);
		setAccount("u1", "p");
		onUpdateLevel(9);
		// The first 10 characters, "4,4,u1,p,9", cover server id twice, uid, name and level.
		assertEquals("4,4,u1,p,9", String.join(",", FGwan.last().roleInfo).substring(0, 10));
		// Clearing roleInfo shows that onCreateRole submits the role again instead of leaving the
		// earlier value in place.
		FGwan.last().roleInfo = null;
		onCreateRole();
		assertEquals("4,4,u1,p,9", String.join(",", FGwan.last().roleInfo).substring(0, 10));
		onUpdateNickName("N");
		assertEquals("4,4,u1,N,9", String.join(",", FGwan.last().roleInfo).substring(0, 10));
	}

	/**
	 * Sends one progress event, idles, and checks both the bar value and the loading text.
	 */
	void progress(Game g, int what, int a1, int a2, int bar, String text) {
		notifyPackageProgress(what, a1, a2);
		idle();
		assertEquals(bar, ((ProgressBar) g.findViewById(R.id.update_progress_bar)).getProgress());
		assertEquals(text, ((TextView) g.findViewById(R.id.textview_loading_content)).getText().toString());
	}

	@Test
	public void packageProgressMovesTheBarAndText() {
		Game g = startInGame();
		String build = g.getString(R.string.building_package), inc = g.getString(R.string.incremental_update_start),
				defrag = g.getString(R.string.defrag_start);
		// In these expectations 101x codes belong to the incremental update, 102x to defragmenting
		// and 100x to the package build; for example 1011 with 1 of 2 gives 50, and 1001 with 3 of
		// 4 gives 75.
		progress(g, 1010, 0, 0, 0, inc);
		// 1012 with 2048 gives the size that the next two texts show as 2KB, so it has to come
		// before 1011 and 1013.
		notifyPackageProgress(1012, 2048, 0);
		progress(g, 1011, 1, 2, 50, g.getString(R.string.incremental_update_progress_1) + "1/2"
				+ g.getString(R.string.incremental_update_progress_2) + "2KB");
		progress(g, 1013, 0, 0, 100, g.getString(R.string.incremental_update_end) + "2KB");
		progress(g, 1020, 0, 0, 0, defrag);
		// For 1021 the first argument is used as the bar value directly: 40 gives 40.
		progress(g, 1021, 40, 0, 40, defrag);
		progress(g, 1022, 0, 0, 100, defrag);
		progress(g, 1000, 0, 0, 100, build);
		progress(g, 1001, 3, 4, 75, build);
	}

	@Test
	public void lifecycleReachesTheSdkAndTheGameView() {
		startInGame();
		FGwan f = FGwan.last();
		Cocos2dxGLSurfaceView gl = controller.get().findViewById(R.id.game_gl_surfaceview);
		// The count is read after start, because setup has already resumed the activity once.
		int resumes = f.resumes;
		controller.pause().stop();
		// Stopping reaches the SDK once; a later resume raises its count by one and resumes the GL
		// view, and pausing pauses the view again.
		assertEquals(1, f.stops);
		controller.restart().resume();
		assertEquals(resumes + 1, f.resumes);
		assertTrue(gl.isResumed());
		controller.pause();
		assertFalse(gl.isResumed());
	}
}
