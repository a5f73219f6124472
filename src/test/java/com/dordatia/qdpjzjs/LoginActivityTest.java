/*
 * Tests LoginActivity against the ShopServer returned by ShopHost.setUp. Some inputs are refused
 * locally with a toast and no request. A good login stores the user in MyApp, Session and the
 * cn.qdpjzjs preferences. Server replies that reject the login leave the app logged out. The login
 * helper returns without waiting, so each case waits for finishing or for a toast as its outcome
 * needs.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.qdpjzjs.common.http.Session;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopHost.setUp();
	}

	/** Fills the login form and presses 登录; returns the screen (finished when the login worked). */
	static LoginActivity login(String account, String pw, boolean remember) throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(a, account, pw);
		((CheckBox) a.findViewById(R.id.cbox_rember_pw)).setChecked(remember);
		// Cleared before the click so that a toast from an earlier case cannot satisfy the next
		// assertion or waitToast.
		ShadowToast.reset();
		a.findViewById(R.id.btn_login).performClick();
		// Local validation toasts are already there when this returns, while server outcomes
		// arrive later.
		return a;
	}

	static void fill(LoginActivity a, String account, String pw) {
		((EditText) a.findViewById(R.id.etxt_account)).setText(account);
		((EditText) a.findViewById(R.id.etxt_pw)).setText(pw);
	}

	static void waitToast() throws Exception {
		// A server-side outcome toasts only after the reply arrives, so this polls until any toast
		// exists.
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void loginSavesUserAndNextLoginFillsIt() throws Exception {
		LoginActivity a = login("13800138000", "demo123", true);
		ShopHost.waitFor(a::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// RESULT_OK tells the screen that started the login that it worked.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertEquals(1, app.userId);
		assertNotNull(Session.cookieStore);
		// The login saves userId, point, account and password in this preference file, and a new
		// LoginActivity fills both fields from it when remember was checked.
		SharedPreferences sp = app.getSharedPreferences("cn.qdpjzjs", 0);
		assertEquals(1, sp.getInt("userId", -1));
		assertEquals(154, sp.getInt("point", -1));
		assertEquals("13800138000", sp.getString("userAccount", ""));
		assertEquals("demo123", sp.getString("pw", ""));

		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800138000", ((TextView) next.findViewById(R.id.etxt_account)).getText().toString());
		assertEquals("demo123", ((TextView) next.findViewById(R.id.etxt_pw)).getText().toString());
	}

	@Test
	public void passwordIsForgottenUnlessRemembered() throws Exception {
		LoginActivity a = login("demo@shop.example", "demo123", false);
		ShopHost.waitFor(a::isFinishing);
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("demo@shop.example", ((TextView) next.findViewById(R.id.etxt_account)).getText().toString());
		// Without remember the account is still filled, but the password is left blank and the box
		// starts unchecked.
		assertEquals("", ((TextView) next.findViewById(R.id.etxt_pw)).getText().toString());
		assertFalse(((CheckBox) next.findViewById(R.id.cbox_rember_pw)).isChecked());
	}

	@Test
	public void inputChecksAndWrongPassword() throws Exception {
		// Refused locally: an empty account, a whitespace-only password, an 11-digit-style account
		// one digit short, and a mail-style account with no dot in its domain part.
		String[][] cases = { { "", "demo123", "请输入账号" }, { "13800138000", " ", "请输入密码" },
				{ "1380013800", "demo123", "请输入正确账号" }, { "demo@shop", "demo123", "请输入正确账号" } };
		for (String[] c : cases) {
			LoginActivity a = login(c[0], c[1], true);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
		// A well-formed account with the wrong password reaches the server, and the activity stays
		// open after its error toast.
		LoginActivity a = login("13800138000", "wrong", true);
		waitToast();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// answerNext replaces only the next reply for that path, so even the correct password
		// meets a plain-text body, which the app reports as 登录失败.
		server.answerNext("/user/login_by_ajax", 200, "failure"); // the server's plain failure text
		a = login("13800138000", "demo123", true);
		waitToast();
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// a failed login leaves the app logged out (the cart and person centre key on userId)
		assertEquals(-1, ((MyApp) RuntimeEnvironment.getApplication()).userId);
		assertEquals(-1, RuntimeEnvironment.getApplication().getSharedPreferences("cn.qdpjzjs", 0).getInt("userId", -1));
	}
}
