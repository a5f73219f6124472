/*
 * Exercises the cart screen on top of a real CartDao in the Robolectric application, with product
 * data served by ShopHost. Each case seeds rows with put before building CartActivity, then reads
 * the rendered list and the footer totals. Cart row i is ListView position i+1 because position 0
 * is a header, and row() and rowAt do that conversion. The checkout case chains CartActivity,
 * OrderEditActivity and LoginActivity by rebuilding each screen from the intent the previous one
 * recorded.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.wxapi.OrderEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart (CartActivity with CartAdapter and CartDao) and its way to the order screen. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

	/**
	 * The userId used for cart rows owned by no logged-in user; -1 is also the userId a logged-out
	 * app holds.
	 */
	private static final int GUEST = -1;

	private CartDao cartDao;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
		// The DAO is built on the test application, so its reads and writes see the rows
		// CartActivity works with.
		cartDao = new CartDao(RuntimeEnvironment.getApplication());
	}

	@Test
	public void emptyCartShowsItsPanelWhoseButtonClosesTheCart() {
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();

		// The empty panel shows and the content is INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_cart_null).getVisibility());
		assertEquals(View.INVISIBLE, cart.findViewById(R.id.rel_cart_content).getVisibility());
		cart.findViewById(R.id.btn_casual_look).performClick();
		assertTrue(cart.isFinishing());
	}

	@Test
	public void rowsAndTotalsFollowSelectionAndQuantity() throws Exception {
		put(GUEST, 101, 2);
		put(GUEST, 103, 1);
		put(GUEST, 107, 1); // sold out
		CartActivity cart = open();

		String text = ShopHost.visibleText(cart.getWindow().getDecorView());
		// Only the two in-stock products are rendered, in insertion order; the sold-out product
		// 107 is absent.
		assertTrue(text, text.contains("青岛啤酒经典 500ml*12听\n59.0元\n－\n2\n＋\n崂山啤酒 330ml*24听\n45.0元\n－\n1\n"));
		assertFalse(text, text.contains("鹅岛"));
		// Opening the cart also removed the sold-out row from storage: 3 rows were seeded and 2
		// remain.
		assertEquals(2, cartDao.getCarts(GUEST).size());
		// All rows start selected: 2×59 + 45 = 163.0 over 3 units. The saved figures here and
		// below fit 13 per unit of product 101 and 10 per unit of product 103 (2×13 + 10 = 36).
		assertTotals(cart, "163.0", 3, "36.0", "满足活动");

		// tapping a row deselects it
		ListView list = cart.findViewById(R.id.listview_cart_content);
		// List position 2 is cart row 1. Tapping it deselects row 1, which takes off 45 and 10
		// saved: 118.0 and 26.0.
		list.performItemClick(row(cart, 1), 2, 0);
		assertTotals(cart, "118.0", 2, "26.0", "满足活动");
		// Increasing a selected row updates the totals at once: 3×59 = 177.0 and 3×13 = 39.0.
		row(cart, 0).findViewById(R.id.btn_increase).performClick();
		assertEquals("3", num(cart, 0));
		assertTotals(cart, "177.0", 3, "39.0", "满足活动");

		// the quantity dialog keeps to 1..stock (120), and so does +
		setNumByDialog(cart, "500");
		// 500 is clamped to the stock of 120 and + does nothing at that limit; the DAO also holds
		// 120, so the clamped value is what gets stored.
		assertEquals("120", num(cart, 0));
		row(cart, 0).findViewById(R.id.btn_increase).performClick();
		assertEquals("120", num(cart, 0));
		assertEquals(120, cartDao.getProductNum(cart(GUEST, 101)));
		// 0 is raised to the minimum of 1, which disables − and enables + again.
		setNumByDialog(cart, "0");
		assertEquals("1", num(cart, 0));
		assertFalse(row(cart, 0).findViewById(R.id.btn_reduce).isEnabled());
		assertTrue(row(cart, 0).findViewById(R.id.btn_increase).isEnabled()); // below stock again
		assertEquals(1, cartDao.getProductNum(cart(GUEST, 101)));
		// under 99 each item costs 10 freight
		assertTotals(cart, "69.0", 1, "13.0", "不满足活动，每件商品需支付10元运费");
		// The 69.0 above is 59 plus 10 freight for one unit, while the gap to 99 uses goods alone:
		// 99 − 59 = 40.0.
		assertEquals("仅需再消费40.0元即可参与", textOf(cart, R.id.txt_diff));
		// + then − brings the row back to 1, which shows that − came back on after the increase.
		row(cart, 0).findViewById(R.id.btn_increase).performClick();
		row(cart, 0).findViewById(R.id.btn_reduce).performClick();
		assertEquals("1", num(cart, 0));

		// The first check_all selects both rows again (59 + 45 = 104.0, saved 13 + 10 = 23.0); the
		// second clears them all.
		click(cart, R.id.check_all);
		assertTotals(cart, "104.0", 2, "23.0", "满足活动");
		click(cart, R.id.check_all);
		// With nothing selected the sum is 0, which is below 99, so the freight message still
		// shows.
		assertTotals(cart, "0.0", 0, "0.0", "不满足活动，每件商品需支付10元运费");
		click(cart, R.id.btn_to_pay);
		assertEquals("请选中要购买的商品", ShadowToast.getTextOfLatestToast());
		// Checkout with an empty selection only toasts and starts no activity.
		assertEquals(null, shadowOf(cart).getNextStartedActivity());
		click(cart, R.id.btn_del);
		assertEquals("请选中要删除的商品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingTheSelectedKindsKeepsTheOtherRowsQuantity() throws Exception {
		put(GUEST, 101, 3);
		put(GUEST, 103, 1);
		CartActivity cart = open();
		ListView list = cart.findViewById(R.id.listview_cart_content);
		// Tapping cart row 0 (position 1) deselects it, so only the product 103 row stays
		// selected.
		list.performItemClick(row(cart, 0), 1, 0);

		click(cart, R.id.btn_del);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message counts the selected kinds, not units.
		assertEquals("确认删除这1种商品", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShopHost.waitFor(() -> true);

		String text = ShopHost.visibleText(cart.getWindow().getDecorView());
		assertTrue(text, text.contains("青岛啤酒经典 500ml*12听\n59.0元\n－\n3\n＋\n"));
		assertFalse(text, text.contains("崂山"));
		// The unselected row keeps its quantity of 3 in storage, and it stays deselected, so the
		// totals read zero.
		assertEquals(3, cartDao.getProductNum(cart(GUEST, 101)));
		assertTotals(cart, "0.0", 0, "0.0", "不满足活动，每件商品需支付10元运费");
		click(cart, R.id.btn_to_pay);
		assertEquals("请选中要购买的商品", ShadowToast.getTextOfLatestToast());

		// check_all now selects the one remaining row; deleting it empties both the screen and the
		// DAO.
		click(cart, R.id.check_all);
		click(cart, R.id.btn_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShopHost.waitFor(() -> true);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_cart_null).getVisibility());
		assertEquals(0, cartDao.getCarts(GUEST).size());
	}

	@Test
	public void checkoutLogsInFirstAndMergesTheGuestCart() throws Exception {
		// User 1 already owns 2 + 1 units and the guest owns 3 + 4. Before login only the guest
		// rows show: 3×59 + 4×45 = 357.0 over 7 units, saved 3×13 + 4×10 = 79.0.
		put(1, 101, 2);
		put(1, 103, 1);
		put(GUEST, 101, 3);
		put(GUEST, 103, 4);
		ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
		CartActivity cart = controller.get();
		waitForRows(cart);
		assertTotals(cart, "357.0", 7, "79.0", "满足活动");

		click(cart, R.id.btn_to_pay);
		Intent toOrder = shadowOf(cart).getNextStartedActivity();
		assertEquals(OrderEditActivity.class.getName(), toOrder.getComponent().getClassName());
		OrderEditActivity guestOrder = Robolectric.buildActivity(OrderEditActivity.class, toOrder).setup().get();
		// A logged-out order screen finishes right away and starts LoginActivity for a result
		// instead.
		assertTrue(guestOrder.isFinishing());
		Intent toLogin = shadowOf(guestOrder).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.etxt_account)).setText("13800138000");
		((EditText) login.findViewById(R.id.etxt_pw)).setText("demo123");
		click(login, R.id.btn_login);
		ShopHost.waitFor(login::isFinishing);

		// Login moves the guest rows into user 1 by adding the quantities: 2+3 = 5 and 1+4 = 5,
		// and leaves no guest rows.
		assertEquals(0, cartDao.getCarts(GUEST).size());
		assertEquals(2, cartDao.getCarts(1).size());
		assertEquals(5, cartDao.getProductNum(cart(1, 101)));
		assertEquals(5, cartDao.getProductNum(cart(1, 103)));

		// Pausing and resuming makes the cart reload for user 1: 5×59 + 5×45 = 520.0 over 10
		// units, saved 5×13 + 5×10 = 115.0.
		controller.pause().resume();
		ShopHost.waitFor(() -> textOf(cart, R.id.txv_real_money).equals("合计：￥520.0"));
		assertTotals(cart, "520.0", 10, "115.0", "满足活动");
		click(cart, R.id.btn_to_pay);
		OrderEditActivity order = Robolectric
				.buildActivity(OrderEditActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
		// Logged in, the order screen stays open and loads the default consignee and the same
		// total as the cart.
		assertFalse(order.isFinishing());
		ShopHost.waitFor(() -> textOf(order, R.id.txt_consignee).equals("张三"));
		ShopHost.waitFor(() -> textOf(order, R.id.order_price_list_total).equals("520.0"));
	}

	private CartActivity open() throws Exception {
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		waitForRows(cart);
		return cart;
	}

	private static void waitForRows(CartActivity cart) throws Exception {
		ListView list = cart.findViewById(R.id.listview_cart_content);
		// Ready means cart row 0 is laid out and its product name is already filled from the
		// server's product data.
		ShopHost.waitFor(() -> list.getAdapter() != null && rowAt(list, 1) != null
				&& ((TextView) rowAt(list, 1).findViewById(R.id.txt_prodtName)).length() > 0);
	}

	/** The view of cart row i (the list's position 0 is its header). */
	private static View row(CartActivity cart, int i) throws Exception {
		ListView list = cart.findViewById(R.id.listview_cart_content);
		ShopHost.waitFor(() -> true);
		return rowAt(list, i + 1);
	}

	/** The list's child that shows the position now (the row a user taps). */
	private static View rowAt(ListView list, int position) {
		// getChildAt counts only the children on screen, so the first visible position is
		// subtracted; without scrolling it is 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String num(CartActivity cart, int i) throws Exception {
		return ((TextView) row(cart, i).findViewById(R.id.btn_num)).getText().toString();
	}

	private static void setNumByDialog(CartActivity cart, String num) throws Exception {
		// Tapping the number opens the quantity dialog, whose input field reuses the id etxt_pw.
		row(cart, 0).findViewById(R.id.btn_num).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etxt_pw)).setText(num);
		dialog.findViewById(R.id.btn_ok).performClick();
		// The dialog must close on OK even when the value typed in was clamped.
		assertFalse(dialog.isShowing());
	}

	private static void assertTotals(CartActivity cart, String sum, int count, String saved, String offer) {
		// Idles the main looper so that posted total updates are applied before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("合计：￥" + sum, textOf(cart, R.id.txv_real_money));
		assertEquals("共" + count + "件商品", textOf(cart, R.id.txt_total_num));
		// The selected unit count appears both in the footer text and on the checkout button.
		assertEquals("去结算(" + count + ")", textOf(cart, R.id.btn_to_pay));
		assertEquals("共节省：￥" + saved, textOf(cart, R.id.txt_less_pay));
		assertEquals(offer, textOf(cart, R.id.txt_is_satisfied));
	}

	private static String textOf(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(android.app.Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private void put(int userId, int productId, int num) {
		cartDao.addCart(cart(userId, productId));
		// Seeds the row with addCart and then sets its quantity with a separate update, because
		// cart() always builds rows with productNum 0.
		cartDao.updateProductNum(userId, productId, num);
	}

	private static Cart cart(int userId, int productId) {
		Cart cart = new Cart();
		cart.setUserId(userId);
		cart.setProductId(productId);
		cart.setProductNum(0);
		return cart;
	}
}
