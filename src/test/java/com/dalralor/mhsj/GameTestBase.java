/*
 * Shared setup for the Game tests. Before each test it resets GameInfo's static fields, captures
 * engine output, traps System.exit and starts StandIn with default answers; after each test it
 * releases the trap and stops the server. Subclasses drive Game with start() or startInGame() and
 * wait on it with dialog() and click().
 */
package com.dalralor.mhsj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalralor.testing.StandIn;
import com.fgwansdk.FGwan;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts Game as Android does, against the stand-in server and the engine stand-in. */
public abstract class GameTestBase {
	/**
	 * Version 1 is not above the installed build, and charge and launch are both on, so a default
	 * start goes straight on to the resources.
	 */
	static final String UP_TO_DATE = "version=1&url=http://127.0.0.1:18765/mhsj.apk&cksum=0&charge=1&launch=1";
	static final File ZIP = new File("src/test/assets/mhsj_res.zip");
	/**
	 * The zip's real MD5, computed once for the class; RESOURCES advertises it, so a download of
	 * res.zip verifies.
	 */
	static final String ZIP_MD5 = md5(ZIP);
	static final String RESOURCES = "assets_md5=" + ZIP_MD5
			+ "&meta=http://127.0.0.1:18765/meta.xml&assets_url=http://127.0.0.1:18765/res.zip";

	StandIn server;
	ActivityController<Game> controller;

	@Before
	public void setUpServer() throws Exception {
		// GameInfo keeps these in static fields that outlive a test in the same JVM, so each is
		// reset before every test.
		for (String name : new String[] { "mUid", "mPlayerName", "mInviteCode" }) {
			set(name, "");
		}
		set("mServerId", 0);
		set("mbCanCharge", true);
		set("mbCanLaunch", true);
		FGwan.setPayAnswer(false);
		// capture() also clears earlier lines, so Engine.told only sees what this test's run
		// printed.
		StandIn.Engine.capture();
		// Trapping comes before any start, so a System.exit from Game throws StandIn.Exit instead
		// of ending the test JVM.
		StandIn.Exit.trap();
		server = StandIn.start().answer("/version", UP_TO_DATE).answer("/resource", RESOURCES)
				.answer("/statistics", "ok").answer("/res.zip", Files.readAllBytes(ZIP.toPath()));
	}

	private static void set(String field, Object value) throws Exception {
		Field f = GameInfo.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	@After
	public void stopServer() {
		// Removes the security manager that trap installed, so exits are no longer intercepted
		// once the test is over.
		StandIn.Exit.release();
		server.stop();
	}

	/** Game's stored preferences, as a previous run left them. */
	static android.content.SharedPreferences gamePrefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Game", 0);
	}

	/** Starts Game and lets its splash end. */
	Game start() {
		controller = Robolectric.buildActivity(Game.class).setup();
		// 3 s of main-looper time lets the splash end before the caller looks for dialogs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return controller.get();
	}

	/** Starts Game with its resources up to date and waits until the game view stands. */
	Game startInGame() {
		// Storing the zip's MD5 with DOWNLOADED set gives Game resources that are already up to
		// date.
		gamePrefs().edit().putString("ASSETS_MD5", ZIP_MD5).putBoolean("DOWNLOADED", true).commit();
		Game game = start();
		// StandIn.until keeps idling the main looper and sleeping until the GL surface view is in
		// the layout, or fails after 10 s.
		StandIn.until(() -> game.findViewById(com.dalralor.mhsj.lib.R.id.game_gl_surfaceview) != null);
		return game;
	}

	/** Waits until the latest dialog shows the message, and gives it. */
	static AlertDialog dialog(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		StandIn.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Only a showing dialog with exactly this message counts, so an older dialog still on
			// top doesn't end the wait early.
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the button's handler posted to the main looper before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String md5(File file) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, 32 characters in all; for example
			// byte 0x0a is written "0a".
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any read or digest failure fails the calling test at once.
			throw new AssertionError(e);
		}
	}
}
