/*
 * These tests exercise the order screen end to end against the local server. setUp logs in the
 * demo account through LoginActivity, so every test has a session and cart rows belong to user 1.
 * put writes rows straight into the local cart through CartDao, and open builds the screen and
 * waits until the address and price list are filled. Tests then click options, submit, and follow
 * the intent the screen starts to the success screen, the address picker or WXPayEntryActivity.
 * get asks the server what the order stored. Several tests open two screens on one cart to show
 * what happens when one submits first.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.personal.AddressManageActivity;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.wxapi.OrderEditActivity;
import com.dordatia.qdpjzjs.wxapi.OrderSuccessActivity;
import com.dordatia.qdpjzjs.wxapi.SelectAdressActivity;
import com.dordatia.qdpjzjs.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The order screen (wxapi/OrderEditActivity): address, products, red packets, submit and pay. */
@RunWith(RobolectricTestRunner.class)
public class OrderEditActivityTest {

	/**
	 * Works on the local cart for user 1, the id that put writes and the tests read back.
	 */
	private CartDao cartDao;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
		cartDao = new CartDao(RuntimeEnvironment.getApplication());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etxt_account)).setText("13800138000");
		((EditText) login.findViewById(R.id.etxt_pw)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		// Waiting for the login screen to finish makes sure the session exists before any order
		// screen asks for the address or red packets.
		ShopHost.waitFor(login::isFinishing);
	}

	@After
	public void tearDown() {
		// Puts the static pay hook back to its default, so a successful payment does not carry
		// over into the next test.
		WXAPIFactory.setPayResultForTest(-2);
	}

	@Test
	public void cashOnDeliveryOrderWithRedPacketsEndsOnTheSuccessScreen() throws Exception {
		put(101, 1);
		put(103, 1);
		put(104, 1);
		// Deselects product 104 for user 1, so it stays out of the order and is the one row left
		// in the cart afterwards.
		cartDao.updateSelected(1, 104, 0);
		OrderEditActivity order = open();

		String text = ShopHost.visibleText(order.getWindow().getDecorView());
		assertTrue(text, text.contains("张三\n13800138000\n"));
		assertTrue(text, text.contains("香港中路10号"));
		assertTrue(text, text.contains("青岛啤酒经典 500ml*12听\n￥59.0\n×1\n崂山啤酒 330ml*24听\n￥45.0\n×1\n"));
		assertFalse(text, text.contains("百威"));
		// The two selected items at 59 and 45 give 104.0.
		assertEquals("104.0", textOf(order, R.id.order_price_list_total));
		assertEquals("10", textOf(order, R.id.order_price_list_save)); // 99 and over: no freight
		// The amount due equals the 104 total because no freight is added.
		assertEquals("合计：￥104.00", textOf(order, R.id.txv_real_money));

		// the specific packet fits 崂山 (103), the general one the other item
		click(order, R.id.checkbox_redpacket);
		LinearLayout packets = order.findViewById(R.id.ll_redpacket_list);
		ShopHost.waitFor(packets::isShown);
		assertEquals(2, packets.getChildCount());
		text = ShopHost.visibleText(packets);
		assertTrue(text, text.startsWith("专用型8元红包\n") && text.contains("通用型5元红包\n"));
		// The 8 and 5 packets give 13, so 104 - 13 = 91 is due.
		assertEquals("13.0", textOf(order, R.id.order_price_list_readpacket));
		assertEquals("合计：￥91.00", textOf(order, R.id.txv_real_money));

		// Chooses workday-only delivery, which the server stores as the order's sendTime.
		click(order, R.id.rbt_work);
		click(order, R.id.checkbox_invoice);
		click(order, R.id.btn_submit);
		// With the invoice checked but no title, the submit stops at this toast and no order is
		// placed.
		assertEquals("请输入发票户头", ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.etxt_invoice)).setText("七点公司");
		((EditText) order.findViewById(R.id.etxt_leave_msg)).setText("请下午送");
		click(order, R.id.btn_submit);
		Intent done = nextStarted(order);

		assertEquals(OrderSuccessActivity.class.getName(), done.getComponent().getClassName());
		String orderSn = done.getStringExtra("orderSn");
		// payType 0 is cash on delivery, which the success screen shows as 货到付款.
		assertEquals(0, done.getIntExtra("payType", -1));
		assertEquals(91.0, done.getDoubleExtra("totalMoney", 0), 0.001);
		// Ordered items leave the cart, and only the deselected one remains.
		assertEquals(1, cartDao.getCarts(1).size()); // only the unselected 百威 is left
		String detail = get("http://m.shop.example/order/get_detail?orderSn=" + orderSn);
		for (String field : new String[] { "\"totalMoney\":91.0,", "\"payType\":0", "\"consignee\":\"张三\"",
				"\"remark\":\"请下午送\"", "\"sendTime\":\"只工作日送货\"", "\"billAcount\":\"七点公司\"" }) {
			assertTrue(detail, detail.contains(field));
		}
		// Both packets were spent by the order, so none is offered any more for the two products.
		assertEquals("[]", get("http://m.shop.example/red_packet/code/get_red_packet?productIds=101,103"));

		Activity success = Robolectric.buildActivity(OrderSuccessActivity.class, done).setup().get();
		text = ShopHost.visibleText(success.getWindow().getDecorView());
		assertTrue(text, text.contains("订单提交成功，感谢您的惠顾"));
		assertTrue(text, text.contains(orderSn + "\n") && text.contains("￥91.0\n") && text.contains("货到付款\n"));
	}

	@Test
	public void amountIncludesFreightAndPacketsFitOnlyTheirProducts() throws Exception {
		put(108, 1); // promotion item, 98: no packet fits it, 10 freight
		// The recorder must be set up before open, so the amounts shown during loading are caught
		// as well.
		List<String> amounts = recordAmounts();
		OrderEditActivity order = open();
		// shown right after the products are listed, and again after the red packets' answer
		assertEquals(Arrays.asList("合计：￥108.00", "合计：￥108.00"), amounts);
		// The single item at 98 pays the 10 freight, so 108 is due.
		assertEquals("10", textOf(order, R.id.order_price_list_express));
		click(order, R.id.checkbox_redpacket);
		ShopHost.waitFor(() -> order.findViewById(R.id.rl_order_price_list_readpacket).isShown());
		// The empty-packet message shows because no packet fits the promotion item.
		assertTrue(order.findViewById(R.id.txv_redpackt_null).isShown());
		assertEquals("合计：￥108.00", textOf(order, R.id.txv_real_money));

		// Deselects 108 and adds 101, so 59 plus 10 freight is 69, and only the general 5 packet
		// applies, giving 64.
		cartDao.updateSelected(1, 108, 0);
		put(101, 1); // the packet only for 103 does not fit
		OrderEditActivity other = open();
		assertEquals("合计：￥69.00", textOf(other, R.id.txv_real_money));
		click(other, R.id.checkbox_redpacket);
		LinearLayout packets = other.findViewById(R.id.ll_redpacket_list);
		ShopHost.waitFor(packets::isShown);
		assertEquals(1, packets.getChildCount());
		assertTrue(ShopHost.visibleText(packets).startsWith("通用型5元红包\n"));
		assertEquals("合计：￥64.00", textOf(other, R.id.txv_real_money));
	}

	@Test
	public void packetsSpentMeanwhileMakeThePriceWrong() throws Exception {
		put(101, 1);
		put(103, 1);
		OrderEditActivity first = open();
		click(first, R.id.checkbox_redpacket);
		ShopHost.waitFor(() -> first.findViewById(R.id.ll_redpacket_list).isShown());
		// a second order screen spends the same packets first
		OrderEditActivity second = open();
		click(second, R.id.checkbox_redpacket);
		ShopHost.waitFor(() -> second.findViewById(R.id.ll_redpacket_list).isShown());
		click(second, R.id.btn_submit);
		nextStarted(second);

		// The first screen still counts packets the second has already spent, so the server
		// refuses its price.
		click(first, R.id.btn_submit);
		// the progress dialog shows first, then the failure
		ShopHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "价格错误, 请重新结算".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the failure dialog closes the order screen.
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShopHost.waitFor(first::isFinishing);
	}

	@Test
	public void packetsLeftUncheckedStayOutOfTheOrderAndStockSoldMeanwhileShowsTheFailure() throws Exception {
		put(112, 20); // 25 in stock
		OrderEditActivity first = open();
		// the general packet is picked on load, but "使用红包" stays unchecked
		List<NameValuePair> params = ReflectionHelpers.callInstanceMethod(first, "getSubmitParams");
		assertTrue(params.toString(), params.contains(new BasicNameValuePair("redpacketSn", "")));
		// The second screen buys the same 20 first, so the 25 in stock no longer cover the first
		// screen's 20 and its submit fails.
		OrderEditActivity second = open();
		click(second, R.id.btn_submit);
		nextStarted(second);

		click(first, R.id.btn_submit);
		ShopHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "订单提交失败".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	@Test
	public void addressPickerChangesTheAddressAndAGoneAddressBlocksSubmit() throws Exception {
		put(101, 1);
		OrderEditActivity order = open();
		click(order, R.id.rel_address);
		Intent toPicker = shadowOf(order).getNextStartedActivityForResult().intent;
		// The picker is told which address is currently chosen, here address 1.
		assertEquals(1, toPicker.getIntExtra("selectedAddressId", 0));
		SelectAdressActivity picker = Robolectric.buildActivity(SelectAdressActivity.class, toPicker).setup().get();
		ListView list = picker.findViewById(R.id.lv_address);
		ShopHost.waitFor(() -> list.getChildCount() == 2);
		// The manage button starts the address manager for a result; the test only checks its
		// target and does not follow it.
		click(picker, R.id.btn_manage);
		assertEquals(AddressManageActivity.class.getName(),
				shadowOf(picker).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Choosing the second row, index 1, picks the other address and closes the picker.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertTrue(picker.isFinishing());
		returnResult(order, toPicker, picker);
		assertEquals("李四", textOf(order, R.id.txt_consignee));
		assertEquals("13900139000", textOf(order, R.id.txt_mobile));

		// 李四's address is deleted meanwhile; coming back from the picker leaves no address
		assertTrue(get("http://m.shop.example/address/delete_by_id?addressId=2").contains("true"));
		click(order, R.id.rel_address);
		toPicker = shadowOf(order).getNextStartedActivityForResult().intent;
		SelectAdressActivity again = Robolectric.buildActivity(SelectAdressActivity.class, toPicker).setup().get();
		ListView left = again.findViewById(R.id.lv_address);
		ShopHost.waitFor(() -> left.getChildCount() == 1);
		// Leaving with the back button picks nothing, and the order screen then has no valid
		// address.
		click(again, R.id.btn_back);
		returnResult(order, toPicker, again);
		assertEquals(View.VISIBLE, order.findViewById(R.id.txt_no_address).getVisibility());
		assertEquals(View.INVISIBLE, order.findViewById(R.id.txt_consignee).getVisibility());
		click(order, R.id.btn_submit);
		assertEquals("未添加收货地址", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidWeChatOrderEndsOnTheFailureScreen() throws Exception {
		Activity success = payByWeChat();
		String text = ShopHost.visibleText(success.getWindow().getDecorView());
		assertTrue(text, text.contains("订单支付失败, 请到订单中重新支付") && text.contains("微信支付\n"));
		assertFalse(success.findViewById(R.id.btn_generate_redpacket).isShown());
	}

	@Test
	public void paidWeChatOrderEndsOnTheSuccessScreen() throws Exception {
		WXAPIFactory.setPayResultForTest(0);
		Activity success = payByWeChat();
		String text = ShopHost.visibleText(success.getWindow().getDecorView());
		assertTrue(text, text.contains("支付成功，感谢您的惠顾") && text.contains("￥69.0\n"));
		assertTrue(success.findViewById(R.id.btn_generate_redpacket).isShown());
	}

	/** Pays 101 (59 + 10 freight) by WeChat; WeChat's answer comes back through WXPayEntryActivity. */
	private Activity payByWeChat() throws Exception {
		put(101, 1);
		// The controller is kept so the screen can be paused and resumed after WeChat answers.
		ActivityController<OrderEditActivity> controller = Robolectric.buildActivity(OrderEditActivity.class).setup();
		OrderEditActivity order = controller.get();
		waitForProducts(order);
		click(order, R.id.rbt_weixin_pay);
		click(order, R.id.btn_submit);
		Intent reply = nextStarted(order);
		assertEquals(WXPayEntryActivity.class.getName(), reply.getComponent().getClassName());
		// The WeChat reply screen hands the answer on and finishes at once.
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, reply).setup().get().isFinishing());
		// On resume the order screen reads the pay answer and starts the final screen.
		controller.pause().resume();
		Intent done = shadowOf(order).getNextStartedActivity();
		assertEquals(OrderSuccessActivity.class.getName(), done.getComponent().getClassName());
		// payType 1 is WeChat pay.
		assertEquals(1, done.getIntExtra("payType", -1));
		// The cart is emptied once the order is submitted, whether or not the payment then
		// succeeds.
		assertEquals(0, cartDao.getCarts(1).size());
		return Robolectric.buildActivity(OrderSuccessActivity.class, done).setup().get();
	}

	private OrderEditActivity open() throws Exception {
		OrderEditActivity order = Robolectric.buildActivity(OrderEditActivity.class).setup().get();
		waitForProducts(order);
		return order;
	}

	/** Every amount the order screens show, from their creation on. */
	private static List<String> recordAmounts() {
		List<String> amounts = new ArrayList<>();
		// The listener is attached as each order screen is created, so every later change to the
		// amount is recorded in order.
		ShopHost.onScreenCreated(screen -> {
			if (screen instanceof OrderEditActivity) {
				((TextView) screen.findViewById(R.id.txv_real_money)).addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						amounts.add(s.toString());
					}
				});
			}
		});
		return amounts;
	}

	private static void waitForProducts(OrderEditActivity order) throws Exception {
		// Both the address and the total must be filled, since they arrive from separate requests.
		ShopHost.waitFor(() -> textOf(order, R.id.txt_consignee).length() > 0
				&& textOf(order, R.id.order_price_list_total).length() > 0);
	}

	private static Intent nextStarted(Activity screen) throws Exception {
		ShadowActivity shadow = shadowOf(screen);
		// peek leaves the intent in place for the wait; getNextStartedActivity then consumes it.
		ShopHost.waitFor(() -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	private static void returnResult(Activity caller, Intent request, Activity callee) {
		ShadowActivity shadow = shadowOf(callee);
		// Passes both the result code and the data intent, which the address picker uses to carry
		// its choice.
		shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
	}

	/** A GET through the app's request class, with the session the login left. */
	private static String get(String url) throws Exception {
		// A one-slot array lets the callback set the body; it holds "failed" if the request fails,
		// and the wait returns when either callback fires.
		String[] body = new String[1];
		AsyncNetRequest request = new AsyncNetRequest(RuntimeEnvironment.getApplication());
		request.setUrl(url);
		request.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			@Override
			public void handleResult(String result) {
				body[0] = result;
			}

			@Override
			public void refreshView() {
			}

			@Override
			public void requestFail() {
				body[0] = "failed";
			}
		});
		ShopHost.waitFor(() -> body[0] != null);
		return body[0];
	}

	private static String textOf(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks without waiting; tests that need the outcome wait for it separately.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * Adds a row to user 1's local cart; updateSelected is used in the tests to exclude a row from
	 * the order.
	 */
	private void put(int productId, int num) {
		Cart cart = new Cart();
		cart.setUserId(1);
		cart.setProductId(productId);
		cart.setProductNum(num);
		cartDao.addCart(cart);
	}
}
