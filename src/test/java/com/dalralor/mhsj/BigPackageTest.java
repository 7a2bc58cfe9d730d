/*
 * Robolectric tests of the install path where the resource package comes from the apk assets or
 * from an obb file instead of a download. Each test starts Game through GameTestBase and then
 * expects one of two outcomes. Either the free-space dialog appears, or the package is prepared:
 * the engine gets nativeInitPackage(0), the version request is made, res/version.txt exists and
 * the stored ASSETS_MD5 equals the zip's MD5.
 */
package com.dalralor.mhsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalralor.mhsj.lib.R;
import com.dalralor.testing.StandIn;
import com.dalralor.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Runs with the resources apk built from src/test/assets: mhsj_res.zip, mhsj_res.md5, mhsj_res_obb.md5. */
@RunWith(RobolectricTestRunner.class)
public class BigPackageTest extends GameTestBase {

	/**
	 * source only labels the MD5 assertion's failure message with where the package came from.
	 */
	private void waitForPackagePreparedFrom(String source) {
		StandIn.until(() -> StandIn.Engine.told("nativeInitPackage(0)"));
		assertTrue(server.request("GET /version") != null);
		assertTrue(new File(FileUtil.getResourceDir(), "res/version.txt").exists());
		assertEquals(source, ZIP_MD5, gamePrefs().getString("ASSETS_MD5", ""));
	}

	@Test
	public void tooLittleSpaceStopsTheInstall() {
		start();
		dialog(R.string.no_space_notify);
	}

	@Test
	public void firstStartUnzipsThePackageFromTheAssets() {
		// Registers enough free blocks on external storage; the test above starts without this and
		// expects the no-space dialog instead.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		start();
		waitForPackagePreparedFrom("assets");
	}

	@Test
	public void obbPackageIsVerifiedAndUnzipped() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The obb file name carries version 10, the value asserted as OBB_VERSION once the package
		// is prepared.
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.dalralor.mhsj/main.10.com.dalralor.mhsj.obb");
		obb.getParentFile().mkdirs();
		Files.copy(ZIP.toPath(), obb.toPath());
		// DOWNLOADED is stored before start because Game reads its preferences while starting.
		gamePrefs().edit().putBoolean("DOWNLOADED", true).commit();
		start();
		waitForPackagePreparedFrom("obb");
		assertEquals(10, gamePrefs().getInt("OBB_VERSION", 0));
	}
}
