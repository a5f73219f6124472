/*
 * Exercises password recovery in PwdRetriveActivity, both by a phone code and by e-mail, against
 * the ShopServer that ShopHost.setUp returns. The tests read the issued codes and the new
 * passwords back from that server. click clears the toast, clicks, then waits for a new toast, so
 * each assertion sees only the message that click produced. recordScreens in setUp and
 * stopCountdowns in tearDown cancel the verify-code countdown Timers of every screen created
 * during a test. Each successful path ends by logging in with the sent password, which proves the
 * password changed.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.PwdRetriveActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PwdRetriveActivityTest {

	private ShopServer server;
	private PwdRetriveActivity a;
	private List<Activity> screens;

	@Before
	public void setUp() throws Exception {
		// Kept so the tests can read issued codes, expire them and script the next reply.
		server = ShopHost.setUp();
		// Recording starts before the screen is built, so this screen's Timer is cancelled too.
		screens = RegisterActivityTest.recordScreens();
		a = Robolectric.buildActivity(PwdRetriveActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		RegisterActivityTest.stopCountdowns(screens);
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String click(int id) throws Exception {
		// Without the reset, the wait below would return at once with the previous toast.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertLoginWorks(String account, String pw) throws Exception {
		// The check rests on the login screen reaching isFinishing with these credentials.
		LoginActivity login = LoginActivityTest.login(account, pw, true);
		ShopHost.waitFor(login::isFinishing);
	}

	@Test
	public void byPhoneFromLoginScreenSendsNewPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The forgot-password link starts the recovery screen for a result; the test then drives
		// its own instance a.
		login.findViewById(R.id.txv_pwd_forget).performClick();
		assertEquals(PwdRetriveActivity.class.getName(),
				shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());

		type(R.id.edt_tel, "13800138000");
		assertEquals("验证码已发送, 注意查收", click(R.id.btn_verify_code));
		// While the countdown runs, both the send button and the phone field stay disabled.
		assertFalse(a.findViewById(R.id.btn_verify_code).isEnabled());
		assertFalse(a.findViewById(R.id.edt_tel).isEnabled());
		// The code the server issued for this number is typed back in.
		type(R.id.edt_verify_code, server.lastCode("13800138000"));
		assertEquals("密码找回成功，请注意查收", click(R.id.btn_retrive));
		assertTrue(a.isFinishing());
		// The server records the new password it sent; logging in with it proves the old one was
		// replaced.
		assertLoginWorks("13800138000", server.lastSentPassword("13800138000"));
	}

	@Test
	public void byEmail() throws Exception {
		// The address must be registered first, or recovery answers that the mailbox is unknown.
		RegisterActivityTest.register(server, "lan+bar@post.example", "secret1");
		// Choosing mail shows the e-mail layout and hides the phone one.
		a.findViewById(R.id.rdb_mail).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_by_mail).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_by_tel).getVisibility());
		type(R.id.edt_email, "demo@shop");
		assertEquals("请输入正确的邮箱", click(R.id.btn_retrive));
		type(R.id.edt_email, "nobody@shop.example");
		assertEquals("邮箱未注册", click(R.id.btn_retrive));
		type(R.id.edt_email, "lan+bar@post.example");
		assertEquals("您的密码已发送至邮箱，请注意查收", click(R.id.btn_retrive));
		assertTrue(a.isFinishing());
		assertLoginWorks("lan+bar@post.example", server.lastSentPassword("lan+bar@post.example"));
	}

	@Test
	public void byPhoneEachResultCodeShowsItsMessage() throws Exception {
		// With no number typed, the send button reports the missing number.
		assertEquals("请输入手机号", click(R.id.btn_verify_code));
		type(R.id.edt_tel, "2380013800");
		assertEquals("请输入正确的手机号", click(R.id.btn_verify_code));
		type(R.id.edt_tel, "13900009999");
		assertEquals("手机未注册", click(R.id.btn_verify_code)); // 3017
		// After a refusal, the button and the phone field are enabled again, so the next attempt
		// is possible.
		ShopHost.waitFor(() -> a.findViewById(R.id.btn_verify_code).isEnabled());
		assertTrue(a.findViewById(R.id.edt_tel).isEnabled());
		type(R.id.edt_tel, "13800138000");
		// Scripts the next verification-code reply to carry result code 3012, so that message is
		// checked.
		server.answerNext("/user/verificationCode", 200, "{\"code\":3012}");
		assertEquals("获取验证码失败", click(R.id.btn_verify_code));
		ShopHost.waitFor(() -> a.findViewById(R.id.btn_verify_code).isEnabled());

		// This request yields a real code, used by the steps below.
		click(R.id.btn_verify_code);
		String code = server.lastCode("13800138000");
		assertEquals("找回密码验证失败", click(R.id.btn_retrive)); // no code typed: 3010
		// Picks a six-digit code that is sure to differ from the issued one.
		type(R.id.edt_verify_code, code.equals("000000") ? "000001" : "000000");
		assertEquals("验证码错误", click(R.id.btn_retrive)); // 3013
		// Expiring the code makes the correct code fail with the expiry message.
		server.expireCode("13800138000");
		type(R.id.edt_verify_code, code);
		assertEquals("验证码过期", click(R.id.btn_retrive)); // 3011
		assertFalse(a.isFinishing());
		// After all these failures, the account's original password still logs in.
		assertLoginWorks("13800138000", "demo123");
	}
}
