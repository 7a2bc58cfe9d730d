/*
 * Robolectric tests that drive Game from launch through the version check, resource download,
 * verification and unzip, into the game view and login. They use the StandIn HTTP server and the
 * engine lines captured by StandIn.Engine. Each test adjusts server answers, network state or
 * stored preferences before starting, then waits with StandIn.until for dialogs, requests or
 * engine lines. Requests are matched by prefix, so extra query parameters after the checked ones
 * don't matter.
 */
package com.dalralor.mhsj;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalralor.mhsj.lib.R;
import com.dalralor.testing.StandIn;
import com.dalralor.utils.FileUtil;
import com.fgwansdk.FGwan;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends GameTestBase {

	/**
	 * The application's ConnectivityManager; its shadow lets a test set or clear the active
	 * network.
	 */
	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void startShowsSplashThenLoadingAndSendsStatistics() {
		// Builds the activity directly rather than through start(), so the splash can be checked
		// before the 3 s of idling that hides it.
		controller = Robolectric.buildActivity(Game.class).setup();
		Game game = controller.get();
		assertEquals(View.VISIBLE, game.findViewById(R.id.splashview_main).getVisibility());
		assertEquals(game.getString(R.string.message_start),
				((TextView) game.findViewById(R.id.progressview_main)).getText().toString());
		// Advancing the main looper's clock by 3 s is what ends the splash.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, game.findViewById(R.id.splashview_main).getVisibility());
		StandIn.until(() -> server.request("GET /statistics?type=1&") != null);
		// the version is not above the installed one: the start goes on to the resources
		StandIn.until(() -> server.request("GET /resource") != null);
	}

	@Test
	public void wifiSendsCrashDumpsAndDeletesTakenOnes() throws Exception {
		// A connected Wi-Fi network is in place before start, the condition under which the test
		// expects the dump to be uploaded.
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File crash = new File(Environment.getExternalStorageDirectory(), "com.dalralor.mhsj/crash");
		crash.mkdirs();
		File dump = new File(crash, "1.dmp");
		Files.write(dump.toPath(), "dump".getBytes());
		server.answer("/crash", "ok");
		start();
		// Waiting on the file's deletion also orders the check: by then the POST below has been
		// recorded with its body.
		StandIn.until(() -> !dump.exists());
		// The key holds the exact query string, package and version 1.0.10, so it must match
		// Game's request character for character.
		String post = server.request("POST /crash?package=com.dalralor.mhsj&version=1.0.10");
		assertEquals("dump", new String(server.bodies.get(post)));
	}

	@Test
	public void noNetworkOffersSettings() {
		// No active network makes Game show network_error; its positive button is expected to open
		// wireless settings.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Game game = start();
		click(dialog(R.string.network_error), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void newVersionDownloadsApkAndRejectsOneNotSignedAlike() throws Exception {
		// These bytes match the cksum sent in the version answer but are no signed apk, so the
		// download passes and notify_download_error follows.
		byte[] apk = "not a signed apk".getBytes();
		File served = File.createTempFile("apk", null);
		Files.write(served.toPath(), apk);
		String md5 = md5(served);
		// version=99 is above the installed code 10, which brings up new_version_msg.
		server.answer("/mhsj.apk", apk).answer("/version",
				"version=99&url=http://127.0.0.1:18765/mhsj.apk?v=99&cksum=" + md5 + "&charge=1&launch=1");
		start();
		click(dialog(R.string.new_version_msg), AlertDialog.BUTTON_POSITIVE);
		dialog(R.string.notify_download_error);
		// The downloaded file is kept in the resource directory with its own MD5 as its file name.
		assertEquals(md5, md5(new File(FileUtil.getResourceDir(), md5)));
		assertNotNull(server.request("GET /mhsj.apk?v=99"));
		// the update's progress dialog is gone once the error is shown
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void launchAndChargeSwitchedOffByTheVersionAnswer() {
		// charge=0 and launch=0 make Game show cant_play at start and cant_charge when
		// JniHelp.doCharge is called.
		server.answer("/version", "version=1&url=u&cksum=0&charge=0&launch=0");
		start();
		dialog(R.string.cant_play);
		JniHelp.doCharge(0);
		dialog(R.string.cant_charge);
	}

	@Test
	public void aMalformedChargeFlagStillGoesOnToTheResources() {
		// charge is not a number and launch has no value; the only requirement is that the start
		// still reaches the resource request.
		server.answer("/version", "version=1&url=u&cksum=0&charge=x&launch");
		start();
		StandIn.until(() -> server.request("GET /resource") != null);
	}

	@Test
	public void upToDateResourcesEnterTheGameAndLogIn() {
		Game game = startInGame();
		assertTrue(StandIn.Engine.told("nativeInitPackage(0)"));
		// A full bar with building_package text is the state once the package is ready.
		assertEquals(100, ((ProgressBar) game.findViewById(R.id.update_progress_bar)).getProgress());
		assertEquals(game.getString(R.string.building_package),
				((TextView) game.findViewById(R.id.textview_loading_content)).getText().toString());
		StandIn.until(() -> server.request("GET /statistics?type=4&") != null);
		View cover = game.findViewById(R.id.imageview_game);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// One more second of looper time hides the cover, and login success is then sent to the
		// engine.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, cover.getVisibility());
		assertTrue(StandIn.Engine.told("nativeLoginSucceed2(0, 10086_"));
	}

	@Test
	public void failedLoginAsksAgainAndSetAccountSubmitsTheRole() {
		Game game = startInGame();
		// The next SDK login fails, so login_error appears after the 1 s delay; confirming it must
		// leave the cover hidden.
		FGwan.setNextLogin(FGwan.LOGIN_FAIL);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(dialog(R.string.login_error), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, game.findViewById(R.id.imageview_game).getVisibility());

		JniHelp.setServerId(3);
		JniHelp.setAccount("acc1", "player");
		assertEquals("acc1", GameInfo.getUid());
		// Only the first 15 characters are compared: "3,3,acc1,player" is server id twice, uid and
		// player name.
		assertEquals("3,3,acc1,player", String.join(",", FGwan.last().roleInfo).substring(0, 15));
		StandIn.until(() -> server.request("GET /statistics?type=5&server_id=3&uid=acc1&") != null);
	}

	@Test
	public void firstStartDownloadsVerifiesAndUnzipsTheResources() {
		// With no stored ASSETS_MD5, Game asks before downloading res.zip. Accepting leads to
		// statistics types 2 and 3, the unzip, deletion of the zip and the MD5 being stored.
		Game game = start();
		click(dialog(R.string.download_res_dialog_msg), AlertDialog.BUTTON_POSITIVE);
		StandIn.until(() -> StandIn.Engine.told("nativeInitPackage(0)"));
		File dir = new File(FileUtil.getResourceDir());
		assertTrue(new File(dir, "res/version.txt").exists());
		assertFalse(new File(dir, "mhsj_res.zip").exists());
		assertNotNull(server.request("GET /statistics?type=2&"));
		assertNotNull(server.request("GET /statistics?type=3&"));
		assertEquals(ZIP_MD5, gamePrefs().getString("ASSETS_MD5", ""));
	}

	@Test
	public void aWrongMd5FailsVerification() {
		// The resource answer now names an MD5 that res.zip's contents do not have, so checking
		// the downloaded zip fails.
		server.answer("/resource", RESOURCES.replace(ZIP_MD5, "0123456789abcdef0123456789abcdef"));
		start();
		click(dialog(R.string.download_res_dialog_msg), AlertDialog.BUTTON_POSITIVE);
		dialog(R.string.verify_failed);
	}

	@Test
	public void aNewMd5UpdatesIncrementallyAndIsStored() {
		// A stored MD5 unlike the server's, with DOWNLOADED set, leads to the incremental path.
		// Game fetches meta.xml, the engine gets nativeInitPackage(1) and the new MD5 is stored.
		gamePrefs().edit().putString("ASSETS_MD5", "old").putBoolean("DOWNLOADED", true).commit();
		server.answer("/meta.xml", "<meta version=\"2\"/>");
		start();
		StandIn.until(() -> ZIP_MD5.equals(gamePrefs().getString("ASSETS_MD5", "")));
		assertTrue(StandIn.Engine.told("nativeInitPackage(1)"));
		assertTrue(new File(FileUtil.getResourceDir(), "meta.xml").exists());
	}

	@Test
	public void noResourceAnswerStillPreparesThePackageOnCancel() {
		// An empty body with status 500 fails the resource request; choosing the negative button
		// of get_assets_failed must still prepare the package.
		server.answer("/resource", new byte[0]).status("/resource", 500);
		start();
		click(dialog(R.string.get_assets_failed), AlertDialog.BUTTON_NEGATIVE);
		StandIn.until(() -> StandIn.Engine.told("nativeInitPackage(0)"));
	}
}
