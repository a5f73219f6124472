/*
 * Drives the home page's red-packet scan from end to end. The scanner is CaptureActivity, which
 * takes typed text. Every screen that HomeActivity starts is built by hand, and its result is
 * handed back with receiveResult. scan taps the scan entry and confirms the text in the scanner.
 * awaitResult then waits for the server's answer to start RedpacketActivity and builds that screen
 * so its texts can be checked. Codes appended to QR pick the server's fixture packets. Tests that
 * expect a grab log in first. The last test shows that a scan while logged out detours through
 * LoginActivity and then reopens the scanner.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.home.HomeActivity;
import com.dordatia.qdpjzjs.home.RedpacketActivity;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.RedpacketListActivity;
import com.zxing.barcode.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Scanning a red packet's QR code on the home page. */
@RunWith(RobolectricTestRunner.class)
public class RedpacketScanTest {

	/**
	 * The scan-link prefix that scanToResult adds codes to. A link without the scan part is
	 * refused in textThatIsNotAPacketLinkIsRefused.
	 */
	private static final String QR = "http://m.shop.example/red_packet/code/scan/";

	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
		// Every scan starts here, and nextForResult and awaitResult read this screen's started
		// intents.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void scannedGeneralPacketIsGrabbedAndListed() throws Exception {
		// A grab needs a logged-in user; an empty Intent builds LoginActivity as if it had been
		// opened directly.
		login(new Intent());
		RedpacketActivity result = scanToResult("RPGEN001");
		assertEquals("恭喜您抢到了10元通用红包", text(result, R.id.txv_result_title));
		assertEquals("通\n用\n型", text(result, R.id.txv_redpacket_type));
		assertEquals("10元", text(result, R.id.txv_redpacket_money));
		// For a general packet, the go-buy button only closes the result screen.
		result.findViewById(R.id.btn_gobuy).performClick();
		assertTrue(result.isFinishing());

		RedpacketListActivity list = Robolectric.buildActivity(RedpacketListActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listview_redpacket);
		// Waits until at least three rows have loaded; the first row must then be the grabbed
		// 10-yuan packet.
		ShopHost.waitFor(() -> listView.getAdapter().getCount() >= 3);
		assertTrue(ShopHost.visibleText(listView.getAdapter().getView(0, null, listView)).contains("10元红包(不限商品)"));
	}

	@Test
	public void textThatIsNotAPacketLinkIsRefused() throws Exception {
		// leaving the scanner with Back does nothing
		home.findViewById(R.id.textview_scan).performClick();
		IntentForResult cancelled = nextForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, cancelled.intent).setup().get();
		// Back leaves the scanner without text, and that result is handed to home by hand.
		capture.onBackPressed();
		shadowOf(home).receiveResult(cancelled.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		// Both plain text and a packet link without the scan part get the same refusal and start
		// nothing.
		for (String text : new String[] { "hello", "http://m.shop.example/red_packet/code/RPGEN001" }) {
			scan(text);
			assertEquals("二维码不可用", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void productPacketLoadsItsFirstProductToBuy() throws Exception {
		login(new Intent());
		RedpacketActivity result = scanToResult("RPSPEC01");
		assertEquals("恭喜您抢到了15元专用红包", text(result, R.id.txv_result_title));
		assertTrue(text(result, R.id.txv_redpacket_type).startsWith("专"));
		View image = result.findViewById(R.id.imv_product_image);
		// The product image is set as a background bitmap once it has downloaded.
		ShopHost.waitFor(() -> image.getBackground() instanceof BitmapDrawable);
		result.findViewById(R.id.btn_gobuy).performClick();
		Intent started = shadowOf(result).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), started.getComponent().getClassName());
		// Go-buy opens the packet's first product, id 102, on the detail page.
		assertEquals(102, started.getIntExtra("productId", -1));
	}

	@Test
	public void eachRefusalShowsItsTitle() throws Exception {
		login(new Intent());
		String[][] cases = { { "RPOFF001", "此二维码不可用哦~" }, { "RPSOON01", "此二维码未激活哦~" },
				{ "RPEMPTY1", "红包二维码已被抢空~" }, { "RPOLD001", "此二维码已过期啦~" }, { "RPNEWUSR", "此红包您已领取过哦~" } };
		for (String[] c : cases) {
			RedpacketActivity result = scanToResult(c[0]);
			assertEquals(c[0], c[1], text(result, R.id.txv_result_title));
			// RPNEWUSR is the only case that still shows a packet: the one the user already holds.
			// The four others hide both the button and the info area.
			boolean refused = !c[0].equals("RPNEWUSR");
			assertEquals(c[0], refused ? View.INVISIBLE : View.VISIBLE, result.findViewById(R.id.btn_gobuy).getVisibility());
			assertEquals(c[0], refused ? View.INVISIBLE : View.VISIBLE, result.findViewById(R.id.ll_infoview).getVisibility());
			// The out stamp is shown only for the emptied and the expired packet.
			boolean out = c[0].equals("RPEMPTY1") || c[0].equals("RPOLD001");
			assertEquals(c[0], out ? View.VISIBLE : View.INVISIBLE, result.findViewById(R.id.imv_redpacket_out).getVisibility());
			if (!refused) {
				// the packet already held is shown with its value
				assertEquals("5元", text(result, R.id.txv_redpacket_money));
			}
		}
	}

	@Test
	public void withoutLoginTheScanAsksToLogInAndScansAgain() throws Exception {
		// Scanning while logged out toasts a login request, and home starts LoginActivity for a
		// result.
		scan(QR + "RPGEN001");
		ShopHost.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		IntentForResult toLogin = nextForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		Activity login = login(toLogin.intent);
		// When the login result comes back, home starts the scanner again instead of grabbing from
		// the first scan.
		shadowOf(home).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		IntentForResult toScanner = nextForResult();
		assertEquals(CaptureActivity.class.getName(), toScanner.intent.getComponent().getClassName());
		confirmScan(toScanner, QR + "RPGEN001");
		assertEquals("恭喜您抢到了10元通用红包", text(awaitResult(), R.id.txv_result_title));
	}

	/** Logs the demo user in through LoginActivity; returns it once it has finished. */
	private Activity login(Intent intent) throws Exception {
		// Uses the demo account. The RESULT_OK check below is what makes home continue after a
		// login it started.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.etxt_account)).setText("13800138000");
		((EditText) login.findViewById(R.id.etxt_pw)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		ShopHost.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return login;
	}

	/** Taps 扫红包, types the text into the scanner and hands its result back to HomeActivity. */
	private void scan(String text) {
		home.findViewById(R.id.textview_scan).performClick();
		IntentForResult started = nextForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		confirmScan(started, text);
	}

	/** The screen HomeActivity started for a result, taken off both of Robolectric's lists. */
	private IntentForResult nextForResult() {
		// Robolectric records a for-result start in both queues; taking it from both keeps later
		// getNextStartedActivity calls from returning this intent.
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(started.intent, shadowOf(home).getNextStartedActivity());
		return started;
	}

	private void confirmScan(IntentForResult started, String text) {
		// The scanner's form is the first child of the content view: an EditText at 0 and a
		// confirm button at 1. Confirming finishes the scanner with a result that is passed on to
		// home.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(text);
		form.getChildAt(1).performClick();
		assertTrue(capture.isFinishing());
		shadowOf(home).receiveResult(started.intent, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
	}

	private RedpacketActivity scanToResult(String code) throws Exception {
		scan(QR + code);
		return awaitResult();
	}

	/** Builds the RedpacketActivity HomeActivity starts once the server has answered. */
	private RedpacketActivity awaitResult() throws Exception {
		Intent[] started = new Intent[1];
		// The one-element array lets the polling lambda keep the intent it took off the queue.
		ShopHost.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(RedpacketActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(RedpacketActivity.class, started[0]).setup().get();
	}

	/**
	 * Reads a TextView's text as a plain String for the assertions.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
