/*
 * Drives OrderListActivity under Robolectric after logging in through LoginActivity with the demo
 * account. Each test opens the list for one state extra, waits through ShopHost.waitFor until the
 * asynchronous load has bound the expected number of rows, and then reads rows straight from the
 * adapter. The pay and share flows finish by building the WeChat entry activity from the intent
 * the list started, then pausing and resuming the list, which is when the toast and the updated
 * row are expected. The pay and share results are static settings on WXAPIFactory, so tearDown
 * restores them after every test.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.LogisticsActivity;
import com.dordatia.qdpjzjs.personal.OrderDetailActivity;
import com.dordatia.qdpjzjs.personal.OrderListActivity;
import com.dordatia.qdpjzjs.wxapi.WXEntryActivity;
import com.dordatia.qdpjzjs.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 我的订单: the list of each state, "more", WeChat pay, detail, logistics and red-packet share. */
@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {

	/**
	 * Runs ShopHost.setUp before each test, since every test here reaches the shop server through
	 * login and the order requests.
	 */
	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@After
	public void tearDown() {
		// These values are put back so that a result set by one test cannot leak into the next: -2
		// for pay and 0 for share.
		WXAPIFactory.setPayResultForTest(-2);
		WXAPIFactory.setShareResultForTest(0);
	}

	/**
	 * Fills LoginActivity with the demo account and presses login, then waits until the activity
	 * finishes, which the tests take as a successful login. It is package-private and static so
	 * that PointActivityTest can reuse it.
	 */
	static void login() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etxt_account)).setText("13800138000");
		((EditText) a.findViewById(R.id.etxt_pw)).setText("demo123");
		a.findViewById(R.id.btn_login).performClick();
		ShopHost.waitFor(a::isFinishing);
	}

	/**
	 * Passes the order state as an int extra, and setup() takes the activity through create, start
	 * and resume, which starts the first page load. State 0 is the whole list and states 1 to 4
	 * are the filtered lists, as the expected table below shows.
	 */
	private static ActivityController<OrderListActivity> open(int state) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class);
		intent.putExtra("state", state);
		return Robolectric.buildActivity(OrderListActivity.class, intent).setup();
	}

	/** Waits for the list to hold n orders and returns row i as the adapter binds it now. */
	private static View row(Activity a, int n, int i) throws Exception {
		ListView lv = a.findViewById(R.id.lv_order);
		// Footers are subtracted so that the "more" row is not counted as an order.
		ShopHost.waitFor(() -> lv.getCount() - lv.getFooterViewsCount() == n);
		// With a null convertView the adapter builds a new row bound to position i, which is not
		// one of the list's laid-out children; it can be read, and its buttons can be clicked.
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * Casts the found view to TextView; an id that is missing from the row throws a
	 * NullPointerException on getText.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Peeks until a start has been requested, then pops it with getNextStartedActivity, so each
	 * call consumes one started intent and two calls see two different starts.
	 */
	static Intent started(Activity a) throws Exception {
		ShopHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listsOrdersOfEachStateAndLoadsOlderWithMore() throws Exception {
		login();
		// Indexed by state. Entry 0 is empty because state 0 is checked separately below with all
		// of its orders, and each other entry lists order numbers newest first; state 2, for
		// example, expects two rows, 100006 then 100005.
		String[][] expected = { {}, { "100007" }, { "100006", "100005" }, { "100004" }, { "100003", "100002", "100001" } };
		for (int state = 1; state <= 4; state++) {
			OrderListActivity a = open(state).get();
			for (int i = 0; i < expected[state].length; i++) {
				assertEquals(expected[state][i], text(row(a, expected[state].length, i), R.id.txt_orderNO));
			}
		}
		// The full list shows only a first page of five out of seven orders, with a "more" footer
		// for the rest.
		OrderListActivity a = open(0).get();
		View first = row(a, 5, 0);
		assertEquals("100007", text(first, R.id.txt_orderNO));
		assertEquals("268.0", text(first, R.id.txt_totalMoney));
		assertEquals("微信支付", text(first, R.id.txt_payType));
		ListView lv = a.findViewById(R.id.lv_order);
		// the row as laid out, with its own list of products
		ShopHost.waitFor(() -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 1);
		String shown = ShopHost.visibleText(lv.getChildAt(0));
		// visibleText gives one view's text per line in layout order: product name, price,
		// quantity, then the next product's name; the second check finds the count of 2 split
		// across three views.
		assertTrue(shown, shown.contains("福佳白啤酒 330ml*24瓶\n199.0\n×1\n青岛纯生 500ml*12听"));
		assertTrue(shown, shown.contains("共\n2\n件"));
		assertEquals(1, lv.getFooterViewsCount());
		// Position 5 is just past the five orders, where the ListView places its footer.
		lv.getAdapter().getView(5, null, lv).performClick(); // the "more" footer
		ShopHost.waitFor(() -> lv.getCount() == 7);
		// After the second page all seven orders are present and the footer has been removed,
		// meaning there is nothing more to load.
		assertEquals(0, lv.getFooterViewsCount());
		View last = row(a, 7, 6);
		assertEquals("100001", text(last, R.id.txt_orderNO));
		assertEquals("货到付款", text(last, R.id.txt_payType));
	}

	/**
	 * Opening the list before login makes the first load fail with the not-logged-in toast and
	 * leaves no rows, so position 0 is the footer. After login, its click must fetch page one,
	 * starting at 100007, rather than page two.
	 */
	@Test
	public void moreAfterAFailedFirstPageLoadsTheFirstPage() throws Exception {
		OrderListActivity a = open(0).get();
		ShopHost.waitFor(() -> "尚未登录或登录失效".equals(ShadowToast.getTextOfLatestToast()));
		login();
		ListView lv = a.findViewById(R.id.lv_order);
		lv.getAdapter().getView(0, null, lv).performClick(); // the "more" footer of the empty list
		assertEquals("100007", text(row(a, 5, 0), R.id.txt_orderNO));
	}

	/**
	 * Pays twice for the same unpaid order. Result -2 must show the failure toast and keep the pay
	 * label; result 0 must show success and turn the same button into the logistics one, because
	 * the row's state decides the button's text.
	 */
	@Test
	public void payButtonGoesThroughWeChatAndShowsTheResult() throws Exception {
		login();
		ActivityController<OrderListActivity> c = open(1);
		OrderListActivity a = c.get();
		Button pay = row(a, 1, 0).findViewById(R.id.btn_show_logis);
		assertEquals("去付款", pay.getText().toString());
		for (int result : new int[] { -2, 0 }) {
			WXAPIFactory.setPayResultForTest(result);
			pay.performClick();
			// Building WXPayEntryActivity from the started intent delivers the set result, and
			// pause/resume brings the list back to the front.
			Robolectric.buildActivity(WXPayEntryActivity.class, started(a)).setup();
			c.pause().resume();
			assertEquals(result == 0 ? "支付成功" : "支付失败", ShadowToast.getTextOfLatestToast());
			// row() is called again instead of reusing pay, because the view bound before the
			// payment still carries the old label.
			assertEquals(result == 0 ? "查看物流" : "去付款", ((Button) row(a, 1, 0).findViewById(R.id.btn_show_logis)).getText().toString());
		}
	}

	/**
	 * Uses state 4, whose first order 100003 has a logistics button. After the detail screen makes
	 * a red packet for that order and returns, the list must refresh, so that sharing from the row
	 * does not ask for a second packet.
	 */
	@Test
	public void rowOpensDetailAndLogisticsAndRefreshesItsRedPacketOnReturn() throws Exception {
		login();
		OrderListActivity a = open(4).get();
		View row = row(a, 3, 0);
		row.findViewById(R.id.btn_show_logis).performClick();
		Intent logistics = started(a);
		assertEquals(LogisticsActivity.class.getName(), logistics.getComponent().getClassName());
		assertEquals("100003", logistics.getStringExtra("orderSn"));

		ListView lv = a.findViewById(R.id.lv_order);
		// performItemClick at position 0 fires the list's item listener as a tap on the first
		// order would.
		lv.performItemClick(row, 0, 0);
		Intent detailIntent = started(a);
		assertEquals("100003", detailIntent.getStringExtra("orderSn"));
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
		View generate = detail.findViewById(R.id.btn_generate_redpacket);
		ShopHost.waitFor(() -> generate.getVisibility() == View.VISIBLE);
		generate.performClick();
		ShopHost.waitFor(() -> detail.findViewById(R.id.rl_share).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btn_back).performClick();
		// A one-element array lets the anonymous observer set a flag that the lambda below can
		// read, since captured locals must be effectively final.
		boolean[] refreshed = { false };
		// The observer is registered only after the detail screen has finished, so onChanged can
		// only come from the refresh that follows the returned result.
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshed[0] = true;
			}
		});
		// The refresh is expected even though the result is RESULT_CANCELED with no data, as after
		// leaving through the back button.
		shadowOf(a).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
		ShopHost.waitFor(() -> refreshed[0]);

		// The row now shares the packet made in the detail screen instead of asking for another.
		ShadowToast.reset();
		row(a, 3, 0).findViewById(R.id.btn_share_packet).performClick();
		ShopHost.waitFor(() -> a.rlShare.getVisibility() == View.VISIBLE);
		// The absence of any toast shows that the row went straight to the share panel, with no
		// generate request and no error.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Share result 0 goes with row 0 and -1 goes with row 1, so both the success toast and the
	 * failure toast are seen, and each round must end with the share panel closed.
	 */
	@Test
	public void rowSharesRedPacketThroughWeChat() throws Exception {
		login();
		ActivityController<OrderListActivity> c = open(4);
		OrderListActivity a = c.get();
		for (int share : new int[] { 0, -1 }) {
			WXAPIFactory.setShareResultForTest(share);
			// Row 1 (100002) shares its existing packet; row 0 (100003) has one generated first.
			row(a, 3, share == 0 ? 0 : 1).findViewById(R.id.btn_share_packet).performClick();
			ShopHost.waitFor(() -> a.rlShare.getVisibility() == View.VISIBLE);
			// rlShare and llShareFriend are read as fields of the activity, so this test depends
			// on their names and on their visibility from this package.
			a.llShareFriend.performClick();
			Robolectric.buildActivity(WXEntryActivity.class, started(a)).setup();
			// As with payment, the result toast is expected only once the list is resumed.
			c.pause().resume();
			assertEquals(share == 0 ? "分享成功" : "分享失败", ShadowToast.getTextOfLatestToast());
			assertFalse(a.rlShare.getVisibility() == View.VISIBLE);
		}
		// 100001 is cash on delivery: no packet to share.
		assertEquals(View.INVISIBLE, row(a, 3, 2).findViewById(R.id.btn_share_packet).getVisibility());
	}
}
