/*
 * Signs a member in. The screen first fills the account, password and remember box from the
 * cn.qdpjzjs preferences. It checks that the account is a mobile number or an email, then sends
 * both values as query parameters to the login endpoint. When the reply parses as user JSON, its
 * fields go into the shared MyApp object, the cart is handed to the new userId, the preferences
 * are rewritten and the activity finishes with RESULT_OK. The register and password-retrieval
 * screens are started with the same request code, so either one returning RESULT_OK also closes
 * this screen with RESULT_OK.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.RegularExpression;
import com.dordatia.qdpjzjs.index.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：会员登录
 * 
 */
public class LoginActivity extends Activity {
	private EditText etxtAccount;
	private EditText etxtPw;
	private Button btnLogin;
	private Button btnBack;
	private Button btnRegister;
	private TextView txvRetrivePwd;
	private CheckBox cboxRemberPw;
	/**
	 * Holds the keys that initView reads and saveAccount writes: userAccount, pw and remeberPw,
	 * plus userId, point and grade.
	 */
	private SharedPreferences sp;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	private AsyncNetRequest asyncRequest;
	/**
	 * Both the register launch and the retrieve-password launch use this code, so onActivityResult
	 * cannot tell which of them returned.
	 */
	private final int REGISTER_ACTIVITY_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
		myApp = (MyApp) this.getApplication();
		sp = getSharedPreferences("cn.qdpjzjs", MODE_PRIVATE);
		initView();
		setListener();
		asyncRequest = new AsyncNetRequest(this);
	}

	// 初始化界面
	private void initView() {
		etxtAccount = (EditText) findViewById(R.id.etxt_account);
		etxtPw = (EditText) findViewById(R.id.etxt_pw);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnRegister = (Button) findViewById(R.id.btn_register);
		cboxRemberPw = (CheckBox) findViewById(R.id.cbox_rember_pw);
		txvRetrivePwd = (TextView) findViewById(R.id.txv_pwd_forget);

		String userAccount = sp.getString("userAccount", "");
		String pw = sp.getString("pw", "");
		// The remember box starts checked on first launch, before any value has been saved.
		boolean isRremeber = sp.getBoolean("remeberPw", true);
		etxtAccount.setText(userAccount);
		etxtPw.setText(pw);
		cboxRemberPw.setChecked(isRremeber);
	}

	// 监听
	private void setListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					login();
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent, REGISTER_ACTIVITY_CODE);
			}
		});
		txvRetrivePwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, PwdRetriveActivity.class);
				startActivityForResult(intent, REGISTER_ACTIVITY_CODE);
			}
		});
	}

	// 检查输入
	private boolean checkInput() {
		boolean isValid = false;

		// Emptiness is judged on trimmed text, but the format checks below get the untrimmed text,
		// while getUrl sends the trimmed value.
		if (etxtAccount.getText().toString().trim().length() == 0) {
			DisplayUtil.showToast(this, "请输入账号");
		} else if (etxtPw.getText().toString().trim().length() == 0) {
			DisplayUtil.showToast(this, "请输入密码");
		} else if (RegularExpression.isMobileNO(etxtAccount.getText().toString()) || RegularExpression.checkEmail(etxtAccount.getText().toString())) {
			isValid = true;
		} else {
			DisplayUtil.showToast(this, "请输入正确账号");
		}
		return isValid;
	}

	// 与服务器端交互
	private void login() {
		progressDialog = ProgressDialog.show(this, null, "登录...");
		progressDialog.setCancelable(true);

		String url = this.getUrl();
		// A new request object is built on every click, replacing the one created in onCreate.
		asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			boolean isSuccess = false;
			String result;

			@Override
			public void handleResult(String result) {
				// A body that contains both substrings anywhere is treated as a server error and
				// kept for ErrorCode; any other body is parsed as user data.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
					this.result = result;
				} else {
					isSuccess = true;
					// Parsing happens here and fills myApp, while refreshView only reads the
					// isSuccess flag this method leaves behind.
					generateUserInfo(result);
				}
			}

			@Override
			public void requestFail() {
				// A network failure only shows a toast and closes the dialog; no preferences or
				// cart data change.
				DisplayUtil.showToast(LoginActivity.this, "登录失败");
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					handleLoginResult();
				} else {
					ErrorCode.showErrorMsg(LoginActivity.this, result);
				}
			}
		});

	}

	private String getUrl() {
		// Both values are trimmed and URI-encoded, so characters such as & or spaces in a password
		// stay inside their own parameter.
		String url = "http://m.shop.example/user/login_by_ajax?account=" + Uri.encode(etxtAccount.getText().toString().trim()) + "&pass="
				+ Uri.encode(etxtPw.getText().toString().trim());
		return url;
	}

	// 处理登录结果
	private void handleLoginResult() {
		// arrangeCart reads the myApp.userId that generateUserInfo set, so it must run after a
		// successful parse; saveAccount then stores those same values.
		arrangeCart();
		saveAccount();
		DisplayUtil.showToast(this, "登录成功");
		setResult(RESULT_OK);
		finish();
	}

	// 整理购物车
	private void arrangeCart() {
		CartDao cartDao = new CartDao(this);
		// Passes -1 and the userId just parsed; if the reply had no userId, optInt gives 0 here.
		cartDao.moveCart(-1, myApp.userId);
	}

	// 解析用户信息
	private void generateUserInfo(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// optInt and optString return 0 or an empty string for missing keys, so a reply
			// without these fields still counts as success, with blank values.
			myApp.userId = json.optInt("userId");
			myApp.point = json.optInt("credit");
			myApp.grade = json.optString("levelName");
			myApp.mobile = json.optString("mobile");
			myApp.email = json.optString("email");
			myApp.password = json.optString("password");
		} catch (JSONException e) {
			e.printStackTrace();
			// 返回的不是用户信息(如纯文本 "failure")时按登录失败处理
			throw new IllegalArgumentException(e);
		}
	}

	// 保存账号
	private void saveAccount() {
		// Each value is committed through its own editor, so the values reach storage one at a
		// time, in this order.
		sp.edit().putInt("userId", myApp.userId).commit();
		sp.edit().putInt("point", myApp.point).commit();
		sp.edit().putString("grade", myApp.grade).commit();
		sp.edit().putBoolean("remeberPw", cboxRemberPw.isChecked()).commit();
		sp.edit().putString("userAccount", etxtAccount.getText().toString()).commit();
		if (cboxRemberPw.isChecked()) {
			sp.edit().putString("pw", etxtPw.getText().toString()).commit();
		} else {
			// The key is set to an empty string rather than removed, so initView later fills an
			// empty password field.
			sp.edit().putString("pw", "").commit();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Any other result, such as leaving registration without success, keeps the login screen
		// open.
		if (requestCode == REGISTER_ACTIVITY_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
