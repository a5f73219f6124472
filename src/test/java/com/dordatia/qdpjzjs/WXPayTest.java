/*
 * Pays order 100007 through WXPay as a logged-in user and follows the reply. The pre-order the
 * server returned is read back from the "weixin" log tag. Sending it starts the app's
 * WXPayEntryActivity with WeChat's answer, and MyApp.WXPayStatus records each step.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dordatia.qdpjzjs.common.WXPay;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** common.WXPay: asks the server for the WeChat pre-order and sends the PayReq to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WXPayTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@Test
	public void payAsksTheServerForThePreOrderAndSendsItToWeChat() throws Exception {
		OrderListActivityTest.login();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyApp app = (MyApp) activity.getApplication();
		new WXPay(activity).pay("100007");
		Intent reply = OrderListActivityTest.started(activity);
		assertEquals(WXPayEntryActivity.class.getName(), reply.getComponent().getClassName());
		// 1 is the status after the request has gone to WeChat and before any reply is handled.
		assertEquals(1, app.WXPayStatus);
		// The server answered the logged-in user with the order's prepay parameters.
		String answer = ShadowLog.getLogsForTag("weixin").get(0).msg;
		assertTrue(answer, answer.contains("\"prepayid\":\"wx") && answer.contains("\"orderSn\":\"100007\""));
		// WeChat's reply is unpaid unless a test sets it otherwise.
		Robolectric.buildActivity(WXPayEntryActivity.class, reply).setup();
		assertEquals(2, app.WXPayStatus);
	}
}
