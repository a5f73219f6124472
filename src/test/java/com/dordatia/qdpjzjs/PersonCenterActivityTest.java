/*
 * Tests PersonCenterActivity in its logged-out and logged-in states against the ShopServer
 * returned by ShopHost.setUp. The logged-in tests log in through LoginActivityTest's helpers and
 * then build the centre, which shows the profile and the unpaid and unshipped order counts.
 * LOGIN_ONLY, OPENS and STATES are parallel arrays read by index: each button id, the activity it
 * must start, and for the first seven buttons the order list's state extra. Other tests cover a
 * failing profile request, the 99+ cap on the badge, the refusal of login-only buttons, the
 * service call and logout through a confirmation dialog.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dordatia.qdpjzjs.common.http.Session;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.AddressManageActivity;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.ModifyEmailActivity;
import com.dordatia.qdpjzjs.personal.ModifyMobileActivity;
import com.dordatia.qdpjzjs.personal.ModifyPwActivity;
import com.dordatia.qdpjzjs.personal.OrderListActivity;
import com.dordatia.qdpjzjs.personal.PersonCenterActivity;
import com.dordatia.qdpjzjs.personal.PointActivity;
import com.dordatia.qdpjzjs.personal.RedpacketListActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PersonCenterActivityTest {

	/**
	 * Buttons that need a login, in the order that OPENS and STATES follow; a change here must be
	 * matched in both arrays.
	 */
	private static final int[] LOGIN_ONLY = { R.id.btn_unPay, R.id.rl_unPay, R.id.btn_unShip, R.id.rl_unShip,
			R.id.btn_shipped, R.id.btn_completed, R.id.btn_all_order, R.id.btn_delivery_address,
			R.id.btn_readpacket, R.id.txt_my_point, R.id.btn_mobile, R.id.btn_email, R.id.btn_pw, R.id.txt_update,
			R.id.txt_update_other };
	/**
	 * The activity each LOGIN_ONLY entry opens, at the same index. Entries 0 to 6 are all
	 * order-list buttons, and the two update texts lead to the same modify screens as the mobile
	 * and email buttons.
	 */
	private static final Class<?>[] OPENS = { OrderListActivity.class, OrderListActivity.class,
			OrderListActivity.class, OrderListActivity.class, OrderListActivity.class, OrderListActivity.class,
			OrderListActivity.class, AddressManageActivity.class, RedpacketListActivity.class, PointActivity.class,
			ModifyMobileActivity.class, ModifyEmailActivity.class, ModifyPwActivity.class,
			ModifyMobileActivity.class, ModifyEmailActivity.class };
	/**
	 * State extras for the first seven entries only: both unpaid views give 1, both unshipped
	 * views give 2, shipped 3, completed 4 and all orders 0.
	 */
	private static final int[] STATES = { 1, 1, 2, 2, 3, 4, 0 };

	/**
	 * The centre under test, which each test sets before text() or shown() reads from it.
	 */
	private PersonCenterActivity a;
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		// The server is kept so that a test can make it answer a chosen path with an error.
		server = ShopHost.setUp();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Checks the view's own visibility only; a hidden parent is not taken into account.
	 */
	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertLoggedOutPanel() {
		assertTrue(shown(R.id.linear_login) && shown(R.id.rl_login_view));
		assertTrue(!shown(R.id.rel_user_info) && !shown(R.id.btn_logout));
	}

	/** Logs the demo user in through LoginActivity, then opens the person centre. */
	private void openLoggedIn() throws Exception {
		// Waits for the LoginActivity returned by LoginActivityTest.login to finish before the
		// centre is built, so that the centre starts logged in.
		ShopHost.waitFor(LoginActivityTest.login("13800138000", "demo123", true)::isFinishing);
		a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		// The wait covers the profile panel and both count badges.
		ShopHost.waitFor(() -> shown(R.id.rel_user_info) && shown(R.id.txv_unship_num) && shown(R.id.txv_unpay_num));
	}

	@Test
	public void loginFromCentreShowsUserAndOrderCounts() throws Exception {
		ActivityController<PersonCenterActivity> centre = Robolectric.buildActivity(PersonCenterActivity.class).setup();
		a = centre.get();
		assertLoggedOutPanel();
		a.findViewById(R.id.btn_login).performClick();
		// Pausing the centre, as it would be behind the login screen, means that the resume
		// further down brings it back to the front.
		centre.pause();
		Intent toLogin = shadowOf(a).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		LoginActivityTest.fill(login, "13800138000", "demo123");
		login.findViewById(R.id.btn_login).performClick();
		ShopHost.waitFor(login::isFinishing);
		// Hands the login's own result code back. The assertions show that this fills the profile
		// at once, while the counts are only awaited after the resume.
		shadowOf(a).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		assertTrue(shown(R.id.rel_user_info) && shown(R.id.btn_logout) && !shown(R.id.rl_login_view));
		assertEquals("13800138000", text(R.id.txt_user_name));
		assertEquals("黄金会员", text(R.id.txt_grade));
		assertEquals("已绑定", text(R.id.txt_has_mobile));
		assertEquals("已绑定", text(R.id.txt_has_email));

		centre.resume(); // back on the screen: counts from the server
		ShopHost.waitFor(() -> shown(R.id.txv_unship_num) && shown(R.id.txv_unpay_num));
		// One unpaid and two unshipped orders match states 1 and 2 in OrderListActivityTest.
		assertEquals("1", text(R.id.txv_unpay_num));
		assertEquals("2", text(R.id.txv_unship_num));
	}

	@Test
	public void failedProfileRequestKeepsTheLogin() throws Exception {
		ShopHost.waitFor(LoginActivityTest.login("13800138000", "demo123", true)::isFinishing);
		ActivityController<PersonCenterActivity> centre = Robolectric.buildActivity(PersonCenterActivity.class).setup();
		a = centre.get();
		ShopHost.waitFor(() -> shown(R.id.txv_unpay_num));
		// The next /user/person request gets a 503 with an empty body; the resume below brings the
		// centre back to the front, after which the profile request fails.
		server.answerNext("/user/person", 503, "");
		centre.pause().resume(); // back on the screen, the profile request fails
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// Waits for either sign of a reaction, hidden badges or a userId cleared to -1. The
		// assertions then require the user to be kept, both in MyApp and in the saved preferences.
		ShopHost.waitFor(() -> !shown(R.id.txv_unpay_num) || app.userId == -1);
		assertEquals(1, app.userId);
		assertEquals(1, a.getSharedPreferences("cn.qdpjzjs", 0).getInt("userId", -1));
		assertTrue(shown(R.id.rel_user_info));
	}

	@Test
	public void unpaidCountPast99Shows99Plus() throws Exception {
		ShopHost.waitFor(LoginActivityTest.login("13800138000", "demo123", true)::isFinishing);
		// Copies the login's session cookie, so that the direct HTTP orders below are placed for
		// the same user.
		String cookie = "JSESSIONID=" + Session.cookieStore.getCookies().get(0).getValue();
		for (int i = 0; i < 99; i++) { // 99 more WeChat orders, unpaid: 100 in all
			HttpURLConnection c = (HttpURLConnection) new URL("http://m.shop.example/order/create").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Cookie", cookie);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("payType=1&consignee=A&mobile=13800138000&address=B&productIds=101&productNums=1"
						+ "&totalMoney=69.00").getBytes(StandardCharsets.UTF_8));
			}
			// Each created order must answer with an orderSn; otherwise the count below would be
			// off.
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("orderSn"));
		}
		a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		ShopHost.waitFor(() -> shown(R.id.txv_unpay_num) && shown(R.id.txv_unship_num));
		// At 100 unpaid orders the badge is capped at 99+, while the unshipped count stays at 2.
		assertEquals("99+", text(R.id.txv_unpay_num));
		assertEquals("2", text(R.id.txv_unship_num));
	}

	@Test
	public void loggedOutButtonsAreRefusedButServiceDials() throws Exception {
		a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		for (int id : LOGIN_ONLY) {
			// Toasts are reset for each button, so the not-logged-in toast must come from that
			// very click, and no activity may start.
			ShadowToast.reset();
			a.findViewById(id).performClick();
			assertEquals("尚未登录", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		// Customer service is the one button that works while logged out, and it starts an
		// ACTION_CALL intent.
		a.findViewById(R.id.btn_online_customer_service).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void loggedInButtonsOpenTheirScreens() throws Exception {
		openLoggedIn();
		for (int k = 0; k < LOGIN_ONLY.length; k++) {
			a.findViewById(LOGIN_ONLY[k]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(OPENS[k].getName(), started.getComponent().getClassName());
			// Only the first seven entries are order lists. The default of -9 makes a missing
			// extra fail the comparison.
			if (k < STATES.length) {
				assertEquals(STATES[k], started.getIntExtra("state", -9));
			}
		}
		a.findViewById(R.id.btn_online_customer_service).performClick();
		assertEquals("tel:4000000000", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutAsksThenForgetsTheUser() throws Exception {
		openLoggedIn();
		a.findViewById(R.id.btn_logout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出登录?", shadowOf(dialog).getMessage().toString());
		// The negative button must leave the user logged in, with the panel still shown and userId
		// still 1.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShopHost.waitFor(() -> !dialog.isShowing());
		assertTrue(shown(R.id.rel_user_info));
		assertEquals(1, ((MyApp) RuntimeEnvironment.getApplication()).userId);

		a.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button the logged-out panel returns and userId becomes -1.
		ShopHost.waitFor(() -> !shown(R.id.btn_logout));
		assertLoggedOutPanel();
		assertEquals(-1, ((MyApp) RuntimeEnvironment.getApplication()).userId);
		// The default here is 0, not -1, so a key that was removed instead of set to -1 fails the
		// check.
		assertEquals(-1, a.getSharedPreferences("cn.qdpjzjs", 0).getInt("userId", 0));
		a.findViewById(R.id.btn_readpacket).performClick();
		assertEquals("尚未登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
