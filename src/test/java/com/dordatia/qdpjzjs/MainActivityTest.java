/*
 * Covers MainActivity together with the MyApp state it restores, using CartDao, CookieDao and
 * Session directly to seed or inspect storage. The tab cases check the RadioButton bar against
 * TabHost tags and the cart's round trip through startActivityForResult. The start-up cases log in
 * through LoginActivity, clear the in-memory userId, point and cookie store as a new process would
 * have them, then build MainActivity and check what it reloads.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.dao.CookieDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.http.Session;
import com.dordatia.qdpjzjs.index.MainActivity;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.PersonCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher with MyApp: tabs, cart count and button, the person tab, Back, start-up state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MyApp app;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void launcherShowsTabsAndCartAndSwitches() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The bar's texts in layout order; the trailing 0 is the cart count for an empty cart.
		assertEquals("日常小酌\n分类\n今日啤酒\n我的\n购物车\n0\n", ShopHost.visibleText(main.findViewById(R.id.rl_tab)));
		// The first tab is current right after launch.
		assertEquals("DailyDrunk", main.getTabHost().getCurrentTabTag());

		((RadioButton) main.findViewById(R.id.radio_type)).setChecked(true);
		// Checking a radio button switches the TabHost tab directly.
		assertEquals("ProdtType", main.getTabHost().getCurrentTabTag());

		// The cart: opened for a result; coming back re-checks the last tab and shows the new count.
		main.findViewById(R.id.img_cart).performClick();
		ShadowActivity.IntentForResult cart = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CartActivity.class.getName(), cart.intent.getComponent().getClassName());
		assertFalse(((RadioButton) main.findViewById(R.id.radio_type)).isChecked());
		// Rows added while the cart is open are counted on return, and the count sums units: 2 + 1
		// = 3.
		addToCart(-1, 101, 2);
		addToCart(-1, 103, 1);
		shadowOf(main).receiveResult(cart.intent, Activity.RESULT_CANCELED, null);
		// Pausing and resuming after the result reproduces the return to the foreground, after
		// which the previous tab and the new count must show.
		controller.pause().resume();
		assertTrue(((RadioButton) main.findViewById(R.id.radio_type)).isChecked());
		assertEquals("ProdtType", main.getTabHost().getCurrentTabTag());
		assertEquals("3", cartCount(main));

		// A new intent with no extras brings the person tab forward.
		controller.newIntent(new Intent(main, MainActivity.class));
		assertTrue(((RadioButton) main.findViewById(R.id.radio_my)).isChecked());
		assertEquals("PersonCenter", main.getTabHost().getCurrentTabTag());

		// Back is consumed: it returns true and shows a confirm dialog instead of finishing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出？", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The looper is idled before checking, so that the dialog click's effect has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void cartFromTheBarKeepsTheLastTabAndItsPosition() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_today)).setChecked(true);
		((RadioButton) main.findViewById(R.id.radio_cart)).setChecked(true);
		// Checking the cart radio starts the cart for a result while the TabHost stays on the last
		// real tab.
		ShadowActivity.IntentForResult cart = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CartActivity.class.getName(), cart.intent.getComponent().getClassName());
		assertEquals("TodayBeer", main.getTabHost().getCurrentTabTag());
		// On return the bar re-checks the tab that was current and unchecks the cart radio, so
		// that a later tap changes its state again.
		shadowOf(main).receiveResult(cart.intent, Activity.RESULT_OK, null);
		assertTrue(((RadioButton) main.findViewById(R.id.radio_today)).isChecked());
		assertFalse(((RadioButton) main.findViewById(R.id.radio_cart)).isChecked());
		assertEquals("TodayBeer", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void loggedInUserStaysLoggedInAcrossStarts() throws Exception {
		// A guest row of 2 units is added before login; the count of 2 after the restart shows the
		// row now belongs to user 1.
		addToCart(-1, 102, 2);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etxt_account)).setText("13800138000");
		((EditText) login.findViewById(R.id.etxt_pw)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		ShopHost.waitFor(login::isFinishing);

		// A new start: the process's state is gone, only what the app stored is left.
		Session.cookieStore = null;
		app.userId = -1;
		app.point = 0;
		// Building MainActivity restores userId, point and the cookie store from what the login
		// stored.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, app.userId);
		assertEquals(154, app.point);
		assertEquals("2", cartCount(main));
		// The first restored cookie is the session cookie.
		assertEquals("JSESSIONID", Session.cookieStore.getCookies().get(0).getName());

		PersonCenterActivity person = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		ShopHost.waitFor(() -> ShopHost.visibleText(person.getWindow().getDecorView()).contains("13800138000"));
		// The person centre loads the account using the restored cookie and does not log the user
		// out.
		assertEquals(1, app.userId);
	}

	@Test
	public void guestStartRestoresNoCookiesAndCookielessRepliesKeepTheSaved() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etxt_account)).setText("demo@shop.example");
		((EditText) login.findViewById(R.id.etxt_pw)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		ShopHost.waitFor(login::isFinishing);
		String session = Session.cookieStore.getCookies().get(0).getValue();

		// Stored cookies but no stored user (logged out): the start restores none; its version
		// request gets no cookie back and leaves the stored ones as they were.
		Session.cookieStore = null;
		// Only the stored userId is cleared; the cookies saved by the login stay in CookieDao.
		app.getSharedPreferences("cn.qdpjzjs", 0).edit().putInt("userId", -1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the start-up version request has completed before checking what it left.
		UpdateVersionTest.waitForRequests();
		assertEquals(-1, app.userId);
		assertNull(Session.cookieStore);
		assertEquals("0", cartCount(main));
		// The cookieless reply did not overwrite the stored session value.
		assertEquals(session, new CookieDao(main).getCookieStore().getCookies().get(0).getValue());
	}

	private void addToCart(int userId, int productId, int num) {
		Cart cart = new Cart();
		cart.setUserId(userId);
		cart.setProductId(productId);
		cart.setProductNum(num);
		// Unlike CartActivityTest.put, the quantity is set on the row before addCart and no update
		// follows.
		new CartDao(app).addCart(cart);
	}

	private static String cartCount(MainActivity main) {
		return ((TextView) main.findViewById(R.id.txt_cartCount)).getText().toString();
	}
}
