/*
 * Checks OrderSuccessActivity as it is opened after a paid order, with the orderSn, payType,
 * totalMoney and isSuccess extras. openSharePanel generates the red packet link and waits for the
 * share panel. share then plays WeChat's reply by building WXEntryActivity from the started intent
 * and pausing and resuming the screen, so that the outcome toast appears. generate presses the
 * same button for cases that the server refuses, and checks each message while the panel stays
 * closed.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.OrderDetailActivity;
import com.dordatia.qdpjzjs.wxapi.OrderSuccessActivity;
import com.dordatia.qdpjzjs.wxapi.WXEntryActivity;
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

/** The order result screen (wxapi/OrderSuccessActivity): red packet link, WeChat share, order detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderSuccessActivityTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@After
	public void tearDown() {
		// The share result is static, so a failure set by one test is undone here before the next
		// test.
		WXAPIFactory.setShareResultForTest(0);
	}

	@Test
	public void redPacketLinkSharedToAFriendShowsSuccess() throws Exception {
		logIn();
		ActivityController<OrderSuccessActivity> controller = openSharePanel("100003");
		OrderSuccessActivity screen = controller.get();
		screen.findViewById(R.id.share_friend).performClick();
		share(controller);

		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.findViewById(R.id.rl_share).isShown());
		assertFalse(screen.findViewById(R.id.rl_redpacket_share).isShown());
		// The detail screen is read with getNextStartedActivity without any wait, so the start
		// must happen during the click itself.
		screen.findViewById(R.id.btn_detail).performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100003", detail.getStringExtra("orderSn"));
	}

	@Test
	public void failedShareToTheTimelineKeepsTheOffer() throws Exception {
		// This is set before login so that the whole flow runs with the failing share result.
		WXAPIFactory.setShareResultForTest(-1);
		logIn();
		ActivityController<OrderSuccessActivity> controller = openSharePanel("100003");
		OrderSuccessActivity screen = controller.get();
		screen.findViewById(R.id.share_friend_circle).performClick();
		share(controller);

		assertEquals("失败", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.findViewById(R.id.rl_share).isShown());
		// A failed timeline share closes the panel but leaves the generate button on screen.
		assertTrue(screen.findViewById(R.id.btn_generate_redpacket).isShown());
	}

	@Test
	public void generateErrorsShowTheirMessages() throws Exception {
		// Before login, any order gets the not-logged-in message. After login, 100002 already has
		// a packet, 100001 does not qualify, and an unknown number gets the generic failure; each
		// call opens a new screen.
		generate("100003", "您还未登录");
		logIn();
		generate("100002", "该订单已经生成过红包");
		generate("100001", "该订单不符合生成红包条件");
		generate("999999", "生成红包链接失败");
	}

	private static ActivityController<OrderSuccessActivity> open(String orderSn) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSuccessActivity.class);
		intent.putExtra("orderSn", orderSn);
		// payType 1 and isSuccess true select the success text that openSharePanel looks for.
		intent.putExtra("payType", 1);
		intent.putExtra("totalMoney", 150.0);
		intent.putExtra("isSuccess", true);
		return Robolectric.buildActivity(OrderSuccessActivity.class, intent).setup();
	}

	private static ActivityController<OrderSuccessActivity> openSharePanel(String orderSn) throws Exception {
		ActivityController<OrderSuccessActivity> controller = open(orderSn);
		OrderSuccessActivity screen = controller.get();
		assertTrue(ShopHost.visibleText(screen.getWindow().getDecorView()).contains("支付成功，感谢您的惠顾"));
		screen.findViewById(R.id.btn_generate_redpacket).performClick();
		ShopHost.waitFor(() -> screen.findViewById(R.id.rl_share).isShown());
		return controller;
	}

	/** WeChat answers through WXEntryActivity, then the screen comes back to the front. */
	private static void share(ActivityController<OrderSuccessActivity> controller) {
		// The share button starts WXEntryActivity directly. Its intent carries the reply, and
		// isFinishing confirms that the entry activity closed itself at once.
		Intent reply = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
		controller.pause().resume();
	}

	private static void generate(String orderSn, String message) throws Exception {
		OrderSuccessActivity screen = open(orderSn).get();
		// Toasts are reset after opening, so that an earlier toast cannot satisfy the wait for
		// this message.
		ShadowToast.reset();
		screen.findViewById(R.id.btn_generate_redpacket).performClick();
		ShopHost.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.findViewById(R.id.rl_share).isShown());
	}

	/**
	 * Same steps as OrderListActivityTest.login: fill in the demo account, press login and wait
	 * until LoginActivity finishes.
	 */
	private static void logIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etxt_account)).setText("13800138000");
		((EditText) login.findViewById(R.id.etxt_pw)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		ShopHost.waitFor(login::isFinishing);
	}
}
