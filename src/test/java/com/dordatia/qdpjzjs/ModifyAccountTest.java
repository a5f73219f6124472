/*
 * These tests drive the account-editing screens under Robolectric against a local shop server.
 * Each test logs in or registers, opens a screen either directly or from the person centre, types
 * into its fields, clicks a button and reads back the toast it shows. Screens reached from the
 * centre are started for a result, so openFromCentre and backToCentre are used as a pair: the
 * first records the request in `requested`, and the second delivers the closed screen's result
 * code against that same intent. A change is proven by logging in again with the changed
 * credentials.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.common.adapter.ModifyPwAdapter;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.ModifyEmailActivity;
import com.dordatia.qdpjzjs.personal.ModifyMobileActivity;
import com.dordatia.qdpjzjs.personal.ModifyPwActivity;
import com.dordatia.qdpjzjs.personal.PersonCenterActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** ModifyMobileActivity, ModifyEmailActivity and ModifyPwActivity, reached from the person centre. */
@RunWith(RobolectricTestRunner.class)
public class ModifyAccountTest {

	/**
	 * Comes from ShopHost.setUp; tests read the captcha code last sent to a number from it through
	 * lastCode.
	 */
	private ShopServer server;
	/**
	 * Set by openCentre, and read by openFromCentre, backToCentre and the tests' resume calls, so
	 * openCentre must run before any of them.
	 */
	private ActivityController<PersonCenterActivity> centre;
	/**
	 * Intent of the last screen the centre started for a result; receiveResult matches the result
	 * to this request, so it must come from the same click.
	 */
	private Intent requested;
	/**
	 * Activities recorded since setUp, handed to stopCountdowns in tearDown so that their
	 * countdowns are stopped after each test.
	 */
	private List<Activity> screens;

	@Before
	public void setUp() throws Exception {
		server = ShopHost.setUp();
		screens = RegisterActivityTest.recordScreens();
	}

	@After
	public void tearDown() {
		RegisterActivityTest.stopCountdowns(screens);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Resets the toast record first, so the wait ends only on a toast this click caused and not on
	 * one left by an earlier step. The wait blocks until some toast appears, so use it only on
	 * clicks that always show one.
	 */
	private static String click(Activity a, int id) throws Exception {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private PersonCenterActivity openCentre() throws Exception {
		centre = Robolectric.buildActivity(PersonCenterActivity.class).setup();
		// The user info fills in asynchronously; waiting until rel_user_info is shown lets the
		// tests read the name and binding labels.
		ShopHost.waitFor(() -> centre.get().findViewById(R.id.rel_user_info).isShown());
		return centre.get();
	}

	/** Clicks the centre's link and builds the screen it starts for its result. */
	private <T extends Activity> T openFromCentre(int id, Class<T> screen) {
		centre.get().findViewById(id).performClick();
		// Consumes the pending started-for-result intent and asserts it targets the expected
		// screen before building that screen from it.
		requested = shadowOf(centre.get()).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), requested.getComponent().getClassName());
		// Pausing the centre stands for it going behind the new screen; tests later call
		// centre.resume() to see what it reloads.
		centre.pause();
		return Robolectric.buildActivity(screen, requested).setup().get();
	}

	/** Hands the closed screen's result back to the centre and returns to it. */
	private void backToCentre(Activity closed) {
		assertTrue(closed.isFinishing());
		// Only the result code goes back, with no data intent.
		shadowOf(centre.get()).receiveResult(requested, shadowOf(closed).getResultCode(), null);
	}

	private static void assertLogin(String account, String pw) throws Exception {
		LoginActivity login = LoginActivityTest.login(account, pw, true);
		// Waits for either outcome, a finish on success or a toast on refusal, so a wrong password
		// fails the assert instead of waiting for a finish that never comes.
		ShopHost.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		assertTrue(login.isFinishing());
	}

	private static void loginDemo() throws Exception {
		assertLogin("13800138000", "demo123");
	}

	@Test
	public void emailUserBindsPhone() throws Exception {
		// A user registered by email has no phone, so the centre shows the phone as unbound and
		// offers binding on txt_update_other.
		RegisterActivityTest.register(server, "mail@shop.example", "k9&Pq+2");
		PersonCenterActivity c = openCentre();
		assertEquals("mail@shop.example", text(c, R.id.txt_user_name));
		assertEquals("未绑定", text(c, R.id.txt_has_mobile));
		assertEquals("绑定手机", text(c, R.id.txt_update_other));

		ModifyMobileActivity m = openFromCentre(R.id.txt_update_other, ModifyMobileActivity.class);
		type(m, R.id.etxt_mobile, "13900002222");
		assertEquals("验证码已发送, 注意查收", click(m, R.id.btn_obtain_captcha));
		// The captcha button is disabled once a code is sent, which is why tearDown stops the
		// countdowns.
		assertFalse(m.findViewById(R.id.btn_obtain_captcha).isEnabled());
		type(m, R.id.etxt_msg_captcha, server.lastCode("13900002222"));
		assertEquals("修改成功", click(m, R.id.btn_save));
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		backToCentre(m);
		// The binding label changes as soon as the result arrives, but the user name changes only
		// after the centre resumes.
		assertEquals("已绑定", text(c, R.id.txt_has_mobile));
		centre.resume();
		ShopHost.waitFor(() -> text(c, R.id.txt_user_name).equals("13900002222"));
		// With a phone bound, txt_update also leads to the mobile screen.
		openFromCentre(R.id.txt_update, ModifyMobileActivity.class);
		// Logging in with the new number and the password from registration proves the binding.
		assertLogin("13900002222", "k9&Pq+2");
	}

	@Test
	public void phoneChecksAndRefusals() throws Exception {
		loginDemo();
		ModifyMobileActivity m = Robolectric.buildActivity(ModifyMobileActivity.class).setup().get();
		// The screen starts filled with the logged-in user's number.
		assertEquals("13800138000", text(m, R.id.etxt_mobile));
		// The user's own current number is refused as already taken.
		assertEquals("该账号已存在", click(m, R.id.btn_obtain_captcha)); // 3003
		type(m, R.id.etxt_mobile, "");
		assertEquals("请输入手机号", click(m, R.id.btn_save));
		type(m, R.id.etxt_mobile, "2390000222");
		assertEquals("请输入正确的手机号", click(m, R.id.btn_save));
		type(m, R.id.etxt_mobile, "13900002222");
		assertEquals("请输入验证码", click(m, R.id.btn_save));
		type(m, R.id.etxt_msg_captcha, "123456");
		assertEquals("验证码错误", click(m, R.id.btn_save)); // none sent: 3006

		// A fresh screen, so the failed attempts above leave no state behind.
		m = Robolectric.buildActivity(ModifyMobileActivity.class).setup().get();
		type(m, R.id.etxt_mobile, "13900002222");
		click(m, R.id.btn_obtain_captcha);
		// Types a six-digit code sure to differ from the one sent: if the server sent 000000 the
		// test types 000001, otherwise 000000.
		type(m, R.id.etxt_msg_captcha, server.lastCode("13900002222").equals("000000") ? "000001" : "000000");
		assertEquals("验证码错误", click(m, R.id.btn_save)); // wrong: 3013
		assertFalse(m.isFinishing());
		// After the refusals, the number stored in the app is still the old one.
		assertEquals("13800138000", ((MyApp) RuntimeEnvironment.getApplication()).mobile);
	}

	@Test
	public void phoneUserBindsEmail() throws Exception {
		RegisterActivityTest.register(server, "13900003333", "secret1");
		PersonCenterActivity c = openCentre();
		assertEquals("13900003333", text(c, R.id.txt_user_name));
		assertEquals("未绑定", text(c, R.id.txt_has_email));
		assertEquals("绑定邮箱", text(c, R.id.txt_update_other));

		ModifyEmailActivity e = openFromCentre(R.id.txt_update_other, ModifyEmailActivity.class);
		// An empty email is refused before the format is checked.
		assertEquals("请输入邮箱", click(e, R.id.btn_save));
		type(e, R.id.etxt_email, "new@shop");
		assertEquals("请输入正确的邮箱格式", click(e, R.id.btn_save));
		type(e, R.id.etxt_email, "demo@shop.example");
		assertEquals("该账号已存在", click(e, R.id.btn_save)); // 3003
		assertFalse(e.isFinishing());
		// An address with a plus sign passes the format check.
		type(e, R.id.etxt_email, "qiu+lan@mail.example");
		assertEquals("修改成功", click(e, R.id.btn_save));
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		backToCentre(e);
		assertEquals("已绑定", text(c, R.id.txt_has_email));
		// Right after the result the bind link is still visible; it turns INVISIBLE only once the
		// centre resumes and reloads.
		assertEquals(View.VISIBLE, c.findViewById(R.id.txt_update_other).getVisibility());
		centre.resume();
		ShopHost.waitFor(() -> c.findViewById(R.id.txt_update_other).getVisibility() == View.INVISIBLE);
		assertLogin("qiu+lan@mail.example", "secret1");
	}

	/** Fills the old, new and confirmation rows of the password screen. */
	private static void fillPw(ModifyPwActivity p, String... pws) {
		// Runs the main looper's pending work for 50 ms so the list has laid out its rows; before
		// that, getChildAt returns null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ListView lv = p.findViewById(R.id.lv_pw);
		// Rows 0 to 2 are the old, new and confirmation fields, each tagged with a
		// ModifyPwAdapter.Item holding its EditText; pws needs at least three entries.
		for (int i = 0; i < 3; i++) {
			((ModifyPwAdapter.Item) lv.getChildAt(i).getTag()).etxtPw.setText(pws[i]);
		}
	}

	@Test
	public void changePasswordFromCentre() throws Exception {
		loginDemo();
		openCentre().findViewById(R.id.btn_pw).performClick();
		// The password screen is started with a plain startActivity, not for a result, so no
		// result is handed back to the centre.
		Intent intent = shadowOf(centre.get()).getNextStartedActivity();
		ModifyPwActivity p = Robolectric.buildActivity(ModifyPwActivity.class, intent).setup().get();
		fillPw(p, "demo123", "newpw1", "newpw1");
		assertEquals("修改成功", click(p, R.id.btn_save));
		assertTrue(p.isFinishing());
		assertLogin("13800138000", "newpw1");
		// The old password must now be refused.
		LoginActivityTest.login("13800138000", "demo123", true);
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordChecksShowTheirMessages() throws Exception {
		loginDemo();
		ModifyPwActivity p = Robolectric.buildActivity(ModifyPwActivity.class).setup().get();
		// Each row is old, new, confirmation and the expected toast, in the order the checks run:
		// empty old, empty new, empty confirmation, wrong old, mismatch. The same screen is
		// reused, and fillPw overwrites all three fields each time.
		String[][] cases = { { "", "a", "a", "请输入旧密码" }, { "demo123", "", "a", "请输入新密码" },
				{ "demo123", "a", "", "请输确认密码" }, { "demo12", "a", "a", "旧密码输入错误" },
				{ "demo123", "a", "b", "新密码与确认密码不一致" } };
		for (String[] c : cases) {
			fillPw(p, c[0], c[1], c[2]);
			assertEquals(c[3], click(p, R.id.btn_save));
		}
		assertFalse(p.isFinishing());
		// None of the refused attempts changed the password stored in the app.
		assertEquals("demo123", ((MyApp) RuntimeEnvironment.getApplication()).password);
	}
}
