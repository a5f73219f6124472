/*
 * Drives RegisterActivity against the ShopServer from ShopHost.setUp, by phone with an SMS code
 * and by e-mail, and checks the local form checks and the server's refusals. The account and
 * password sit in rows of a ListView that RegisterAdapter builds, so fill waits briefly for layout
 * before it reaches a row's EditText through its tag. click clears the toast, waits 50 ms, clicks,
 * then waits for a new toast, so each assertion sees the message from that click. recordScreens
 * and stopCountdowns are shared with PwdRetriveActivityTest; together they cancel the captcha
 * Timers of every screen a test creates. register is also used by other tests to set up an account
 * that is already logged in.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dordatia.qdpjzjs.common.adapter.RegisterAdapter;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.RegisterActivity;
import com.dordatia.qdpjzjs.personal.RegisterProtocolActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private ShopServer server;
	private RegisterActivity a;
	private List<Activity> screens;

	@Before
	public void setUp() throws Exception {
		// Kept so the tests can read issued codes and expire them.
		server = ShopHost.setUp();
		// Set up before any screen is built, so every screen's Timer is captured.
		screens = recordScreens();
	}

	@After
	public void tearDown() {
		stopCountdowns(screens);
	}

	/** Every screen created from now on (for stopCountdowns). */
	static List<Activity> recordScreens() {
		List<Activity> screens = new ArrayList<>();
		// The list fills as screens are created; it is read only in stopCountdowns.
		ShopHost.onScreenCreated(screens::add);
		return screens;
	}

	/**
	 * Stops the captcha countdowns (a Timer each, register, password recovery and phone screens)
	 * of the screens. Left running they tick for 60 s into later tests; a tick handled while
	 * Robolectric sets up the next test lays out the old screen before the new application is
	 * there, and that test fails with a NullPointerException from ActivityThread.currentApplication.
	 */
	static void stopCountdowns(List<Activity> screens) {
		for (Activity screen : screens) {
			for (Field field : screen.getClass().getDeclaredFields()) {
				// Only fields declared exactly as Timer on the screen's own class are found;
				// superclass fields are not searched.
				if (field.getType() == Timer.class) {
					try {
						field.setAccessible(true);
						Timer timer = (Timer) field.get(screen);
						if (timer != null) {
							timer.cancel();
						}
					} catch (IllegalAccessException e) {
						// The field was just made accessible, so this is not expected; it fails
						// the test rather than leaving a Timer running.
						throw new AssertionError(e);
					}
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle(); // a tick sent meanwhile
	}

	/** Fills row i of the shown form (0 phone or e-mail, 1 password, 2 confirmation). */
	private void fill(int i, String text) {
		// Gives the list 50 ms to lay out its rows; before that, getChildAt(i) may return null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// lv_tel exists only while the phone form is shown; after the switch to mail, the rows are
		// in lv_mail.
		ListView lv = a.findViewById(a.findViewById(R.id.lv_tel) != null ? R.id.lv_tel : R.id.lv_mail);
		((RegisterAdapter.Item) lv.getChildAt(i).getTag()).etxtContent.setText(text);
	}

	/**
	 * Same pattern as fill: clear, then let layout settle, then click and wait for the toast.
	 */
	private String click(int id) throws Exception {
		ShadowToast.reset();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		a.findViewById(id).performClick();
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void setCode(String code) {
		((EditText) a.findViewById(R.id.etxt_msg_captcha)).setText(code);
	}

	private void agree() {
		((CheckBox) a.findViewById(R.id.checkbox_agree_protocol)).setChecked(true);
	}

	/** Registers (and so logs in) a new user by phone or e-mail through the register screen. */
	static void register(ShopServer server, String account, String pw) throws Exception {
		// A bare instance lets this static helper reuse fill and click; only its field a is set.
		RegisterActivityTest t = new RegisterActivityTest();
		t.a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The e-mail route needs no captcha; the phone route gets one from the server first.
		if (account.contains("@")) {
			t.a.findViewById(R.id.radio_mail).performClick();
		} else {
			t.fill(0, account);
			t.click(R.id.btn_obtain_captcha);
			t.setCode(server.lastCode(account));
		}
		// Row 2, the confirmation, stays empty; that passes while show-password keeps its starting
		// state, which eachFieldCheckShowsItsMessage unchecks to make the confirmation required.
		t.fill(0, account);
		t.fill(1, pw);
		t.agree();
		assertEquals("注册成功", t.click(R.id.btn_register));
	}

	@Test
	public void registerByPhoneFromLoginLogsInAndClosesLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		// Taking LoginActivity's for-result intent lets its result be handed back below.
		Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		a = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		fill(0, "13900001111");
		assertEquals("验证码已发送, 注意查收", click(R.id.btn_obtain_captcha));
		Button codeButton = a.findViewById(R.id.btn_obtain_captcha);
		assertFalse(codeButton.isEnabled());
		// The button counts down from 60, so a label in the fifties shows the Timer is ticking.
		ShopHost.waitFor(() -> codeButton.getText().toString().matches("5\\d秒后重新获取"));
		fill(1, "secret1");
		setCode(server.lastCode("13900001111"));
		agree();
		assertEquals("注册成功", click(R.id.btn_register));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// A successful registration logs the user in: MyApp holds the new id and phone, and the
		// account is saved in shared preferences.
		assertTrue(app.userId > 1);
		assertEquals("13900001111", app.mobile);
		assertEquals("13900001111", app.getSharedPreferences("cn.qdpjzjs", 0).getString("userAccount", ""));

		// An OK result from registering makes LoginActivity also finish with OK.
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void registerByEmail() throws Exception {
		a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		a.findViewById(R.id.radio_mail).performClick();
		fill(0, "new@shop.example");
		fill(1, "secret1");
		agree();
		assertEquals("注册成功", click(R.id.btn_register));
		assertTrue(a.isFinishing());
		assertEquals("new@shop.example", ((MyApp) RuntimeEnvironment.getApplication()).email);
	}

	@Test
	public void eachFieldCheckShowsItsMessage() throws Exception {
		a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("请输入手机号", click(R.id.btn_obtain_captcha));
		fill(0, "2390000111");
		assertEquals("请输入正确的手机号", click(R.id.btn_obtain_captcha));
		// A malformed number is refused without a countdown, so the button stays enabled.
		assertTrue(a.findViewById(R.id.btn_obtain_captcha).isEnabled());
		assertEquals("请输入正确的手机号", click(R.id.btn_register));
		fill(0, "13900001111");
		assertEquals("请输入密码", click(R.id.btn_register));
		fill(1, "secret1");
		((CheckBox) a.findViewById(R.id.cbox_show_pw)).setChecked(false);
		assertEquals("请输入确认密码", click(R.id.btn_register));
		fill(2, "secret2");
		assertEquals("两次输入密码不一致", click(R.id.btn_register));
		fill(2, "secret1");
		assertEquals("请输入验证码", click(R.id.btn_register));
		setCode("123456");
		// Each check runs in turn; the last to fail is the agreement checkbox.
		assertEquals("未同意注册协议", click(R.id.btn_register));

		a.findViewById(R.id.radio_mail).performClick();
		assertEquals("请输入邮箱", click(R.id.btn_register));
		// The mail form reuses row 0 for the address; an address with no dot in its domain is
		// refused.
		fill(0, "new@shop");
		assertEquals("请输入正确的邮箱", click(R.id.btn_register));

		a.findViewById(R.id.txt_register_protocal).performClick();
		assertEquals(RegisterProtocolActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.isFinishing());
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(0, "13900001111");
		fill(1, "secret1");
		setCode("123456");
		agree();
		assertEquals("验证码错误", click(R.id.btn_register)); // none sent: 3006
		click(R.id.btn_obtain_captcha);
		String code = server.lastCode("13900001111");
		// Picks a six-digit code that is sure to differ from the issued one.
		setCode(code.equals("000000") ? "000001" : "000000");
		assertEquals("验证码错误", click(R.id.btn_register)); // wrong: 3013
		server.expireCode("13900001111");
		setCode(code);
		assertEquals("验证码错误", click(R.id.btn_register)); // stale: 3006
		a.findViewById(R.id.radio_mail).performClick();
		fill(0, "demo@shop.example");
		fill(1, "secret1");
		assertEquals("该账号已存在", click(R.id.btn_register));
		assertFalse(a.isFinishing());
		// No refusal logs anyone in, so MyApp.userId is still -1.
		assertEquals(-1, ((MyApp) RuntimeEnvironment.getApplication()).userId);

		a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(0, "13800138000");
		// An existing phone number is refused when the captcha is requested, before any code is
		// sent.
		assertEquals("该账号已存在", click(R.id.btn_obtain_captcha));
	}
}
