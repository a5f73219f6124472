/*
 * These tests open the order detail screen against the local server. open builds it with an
 * orderSn extra and waits until the order number is shown or a toast reports a failure. The tests
 * read the fields, follow the logistics button to LogisticsActivity, and drive WeChat pay and
 * share through the WXAPIFactory test hooks. A hook's answer comes back by building
 * WXPayEntryActivity or WXEntryActivity from the intent the screen started, then pausing and
 * resuming the detail screen. tearDown puts both hooks back to -2 and 0, since they are static and
 * would otherwise carry one test's answer into the next.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.common.adapter.OrderListProductAdapter;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.LogisticsActivity;
import com.dordatia.qdpjzjs.personal.OrderDetailActivity;
import com.dordatia.qdpjzjs.wxapi.WXEntryActivity;
import com.dordatia.qdpjzjs.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 订单详情: the order loaded from the server, logistics, WeChat pay and red-packet share. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@After
	public void tearDown() {
		// Both hooks are static, so each test's setting is undone here.
		WXAPIFactory.setPayResultForTest(-2);
		WXAPIFactory.setShareResultForTest(0);
	}

	private static ActivityController<OrderDetailActivity> open(String orderSn) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
		intent.putExtra("orderSn", orderSn);
		ShadowToast.reset(); // only a toast of this screen's own request counts below
		ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
		// Waits for either outcome; because the toast record was just reset, a toast here comes
		// from this screen's own request.
		ShopHost.waitFor(() -> ((TextView) c.get().findViewById(R.id.txt_orderNO)).length() > 0
				|| ShadowToast.getTextOfLatestToast() != null);
		return c;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheOrderAndOpensAllItsLogistics() throws Exception {
		// The order is loaded with the session, so the test logs in first.
		OrderListActivityTest.login();
		OrderDetailActivity a = open("100004").get();
		assertEquals("100004", text(a, R.id.txt_orderNO));
		assertEquals("微信支付", text(a, R.id.txt_payType));
		assertEquals("10.0", text(a, R.id.txt_transport_money));
		assertEquals("108.0", text(a, R.id.txt_totalMoney));
		assertEquals("张三", text(a, R.id.txt_consignee));
		assertEquals("13800138000", text(a, R.id.txt_mobile));
		assertEquals("市南区香港中路10号", text(a, R.id.txt_address));
		assertEquals("到达青岛市南区配送站", text(a, R.id.txt_logistic_content));
		assertEquals(View.GONE, a.findViewById(R.id.txt_no_logistics).getVisibility());
		ListView products = a.findViewById(R.id.wlv_product);
		// The product rows are filled after the order arrives, so the test waits for the single
		// row.
		ShopHost.waitFor(() -> products.getChildCount() == 1);
		assertTrue(ShopHost.visibleText(products).contains("崂山精酿原浆 1L*6桶"));
		// Checks only the shape of the date, four digits, then month, day, hours and minutes, not
		// its value.
		assertTrue(text(a, R.id.txt_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Opens a second order just for its remark.
		assertEquals("请电话联系", text(open("100005").get(), R.id.txt_remark));

		// One button serves both cases: for an order like this one it reads 查看物流 and opens the
		// logistics screen.
		Button logistics = a.findViewById(R.id.btn_show_logistic);
		assertEquals("查看物流", logistics.getText().toString());
		logistics.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		LogisticsActivity l = Robolectric.buildActivity(LogisticsActivity.class, intent).setup().get();
		ListView entries = l.findViewById(R.id.wlv_logis);
		// The logistics screen loads its four entries asynchronously.
		ShopHost.waitFor(() -> entries.getChildCount() == 4);
		String all = ShopHost.visibleText(entries);
		// The entries must be listed with the order's submission before its shipment, and must
		// include the latest entry.
		assertTrue(all, all.indexOf("订单已提交，等待付款") < all.indexOf("商品已发货")
				&& all.contains("到达青岛市南区配送站"));
	}

	@Test
	public void paysAnUnpaidWeChatOrderThroughWeChat() throws Exception {
		OrderListActivityTest.login();
		ActivityController<OrderDetailActivity> c = open("100007");
		OrderDetailActivity a = c.get();
		Button pay = a.findViewById(R.id.btn_show_logistic);
		// The test first pays with answer -2 and then with 0. After -2 the button still offers
		// payment; after 0 it switches to logistics.
		for (int result : new int[] { -2, 0 }) {
			assertEquals("去付款", pay.getText().toString());
			WXAPIFactory.setPayResultForTest(result);
			pay.performClick();
			// The pay request goes to the server first, so the test waits until the WeChat screen
			// is started.
			ShopHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
			Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(a).getNextStartedActivity()).setup();
			// The detail screen picks up the pay answer on resume, which shows the toast.
			c.pause().resume();
			assertEquals(result == 0 ? "支付成功" : "支付失败", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("查看物流", pay.getText().toString());
	}

	@Test
	public void sharesTheOrdersRedPacketOnlyWhenItMayHaveOne() throws Exception {
		OrderListActivityTest.login();
		// Order 100003 shares with answer 0, a success; 100002 shares with answer -1, a failure.
		for (String sn : new String[] { "100003", "100002" }) {
			ActivityController<OrderDetailActivity> c = open(sn);
			OrderDetailActivity a = c.get();
			View button = a.findViewById(R.id.btn_generate_redpacket);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			// Clicking the red-packet button opens the share panel once it has an answer.
			ShopHost.waitFor(() -> a.findViewById(R.id.rl_share).getVisibility() == View.VISIBLE);
			WXAPIFactory.setShareResultForTest(sn.equals("100003") ? 0 : -1);
			a.findViewById(R.id.share_friend_circle).performClick();
			Robolectric.buildActivity(WXEntryActivity.class, shadowOf(a).getNextStartedActivity()).setup();
			c.pause().resume();
			assertEquals(sn.equals("100003") ? "分享成功" : "分享失败", ShadowToast.getTextOfLatestToast());
		}
		// A cash-on-delivery order, and one not yet completed, offer no red packet.
		for (String sn : new String[] { "100001", "100004" }) {
			assertEquals(View.GONE, open(sn).get().findViewById(R.id.rl_redpacket_share).getVisibility());
		}
	}

	@Test
	public void aRecycledProductRowDropsTheOldImageWhileTheNewOneLoads() {
		// The adapter is tested alone, with a bare ListView and no activity.
		ListView lv = new ListView(RuntimeEnvironment.getApplication());
		OrderListProductAdapter adapter = new OrderListProductAdapter(RuntimeEnvironment.getApplication(), lv);
		Product product = new Product();
		product.setImgUrl("http://m.shop.example/images/not-cached-22.png");
		adapter.setProducts(Collections.singletonList(product));
		View row = adapter.getView(0, null, lv);
		ImageView img = row.findViewById(R.id.img_prodt);
		// A red background stands for the image left from the row's previous product.
		img.setBackgroundColor(Color.RED); // the previous product's image
		adapter.getView(0, row, lv);
		// Reusing the row for a new product must clear that background at once, before the new
		// image arrives.
		assertNull(img.getBackground());
	}

	@Test
	public void unknownOrderAndLostSessionShowTheServersMessage() throws Exception {
		// No login yet, so the server refuses the request.
		OrderDetailActivity a = open("100003").get();
		assertEquals("尚未登录或登录失效", ShadowToast.getTextOfLatestToast());
		// The refusal also sends the user to the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		OrderListActivityTest.login();
		ShadowToast.reset();
		OrderDetailActivity none = open("999999").get();
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
		// with no order loaded, the pay/logistics button does nothing
		none.findViewById(R.id.btn_show_logistic).performClick();
		assertNull(shadowOf(none).getNextStartedActivity());
	}
}
