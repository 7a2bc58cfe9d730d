/*
 * Drives MainActivity under Robolectric by clicking its buttons and reading the latest toast. The
 * FGwan SDK here answers each call at once on the calling thread. Tests steer it through its
 * static setters and read back, through FGwan.last(), what the activity handed it.
 */
package com.melteren.multisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fgwan.library.R;
import com.fgwansdk.FGwan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Order id the activity is expected to pass to pay; it appears both in the toast and inside
	 * payInfo.
	 */
	private static final String ORDER = "108567396:515:44";
	private MainActivity a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * FGwan keeps the pay answer and the next login in static fields, so both go back to their
	 * defaults after each test.
	 */
	@After
	public void tearDown() {
		FGwan.setPayAnswer(false);
		FGwan.setNextLogin(FGwan.LOGIN_OK);
	}

	/**
	 * Because FGwan calls listeners synchronously, the toast for the click is expected to be
	 * recorded already when performClick returns.
	 */
	private String click(int id) {
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginShowsUserId() {
		// The user id is the app id, an underscore and a static counter that is never reset, so
		// only the prefix is stable.
		assertTrue(click(R.id.btnLogin).startsWith(a.getString(R.string.fg_login_success, "YOUR_APP_ID_")));
	}

	@Test
	public void failingLoginShowsFailure() {
		FGwan.setNextLogin(FGwan.LOGIN_FAIL);
		assertEquals(a.getString(R.string.fg_login_failure, "login failed"), click(R.id.btnLogin));
	}

	@Test
	public void changeAccountSaysSo() {
		assertTrue(click(R.id.btnChangeAccount)
				.startsWith(a.getString(R.string.fg_change_account_success, "YOUR_APP_ID_")));
	}

	@Test
	public void payShowsNotPaid() {
		assertEquals(a.getString(R.string.fg_pay_unpaid, ORDER), click(R.id.btnPayInfo));
		assertEquals("10仙玉,10," + ORDER + ",44", FGwan.last().payInfo);
	}

	@Test
	public void paidPayShowsPaid() {
		FGwan.setPayAnswer(true);
		assertEquals(a.getString(R.string.fg_pay_paid, ORDER), click(R.id.btnPayInfo));
	}

	@Test
	public void submitRoleInfoHandsValues() {
		click(R.id.btnSubmitRoleInfo);
		assertArrayEquals(new String[] { "S1", "华南一区", "100007", "江南一枝花", "99", "168", "江湖豪门", "8" },
				FGwan.last().roleInfo);
	}

	@Test
	public void logoutSaysSo() {
		assertEquals(a.getString(R.string.fg_logout_success), click(R.id.btnLogout));
	}

	@Test
	public void switchAccountShowsIt() {
		// FGwan calls the listener that the activity registered during setup; without one this
		// call would throw.
		FGwan.last().switchAccount();
		assertTrue(ShadowToast.getTextOfLatestToast()
				.startsWith(a.getString(R.string.fg_switch_account, "YOUR_APP_ID_")));
	}
}
