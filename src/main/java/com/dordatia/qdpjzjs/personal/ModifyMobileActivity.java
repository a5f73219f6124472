/*
 * Lets the user change the phone number held by the app. The number field starts with the value in
 * MyApp. The captcha button checks the number, starts a 60-second countdown and asks the server to
 * send a code. The save button sends the code and the number together. The countdown runs on a
 * Timer thread that only decrements second and posts a message, and handler updates the button on
 * the thread that created it. A successful save writes the new number back to MyApp and finishes
 * with RESULT_OK, while the back paths finish with RESULT_CANCELED.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.RegularExpression;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.Timer;
import java.util.TimerTask;

/** 修改手机 */

public class ModifyMobileActivity extends Activity {

	/**
	 * Seconds left on the captcha countdown; the timer task decrements it and handler resets it to
	 * 60 when it reaches zero.
	 */
	int second = 60;

	Button btnObtainCaptcha, btnBack, btnSave;

	EditText etxtMobile, etxtMsgCaptcha;

	private MyApp myApp;

	private AsyncNetRequest asyncRequest;

	/** 屏显工具 */
	private ProgressDialog progressDialog;

	/** 手机号 */
	String strTel;

	private Timer timer;

	private TimerTask task;

	/**
	 * Message code the timer task posts to handler on each tick while the count is above zero.
	 */
	private final int CATCHA_CUTDOWN = 0;

	/**
	 * Message code posted once, when the count reaches zero, to end the countdown.
	 */
	private final int RE_OBTAIN_CATCHA = 1;

	/** 验证码倒计时: 更新按钮文字, 结束后允许重新获取 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CATCHA_CUTDOWN:
				btnObtainCaptcha.setText(getContent());
				break;

			case RE_OBTAIN_CATCHA:
				// Resetting the count and cancelling the timer lets the next press start a fresh
				// countdown from 60 on a new Timer.
				second = 60;
				timer.cancel();
				btnObtainCaptcha.setEnabled(true);
				btnObtainCaptcha.setText(R.string.re_obtain_captcha);

			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_modify_mobile);
		myApp = (MyApp) getApplication();
		initView();
		asyncRequest = new AsyncNetRequest(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开页面时停止验证码倒计时
		if (timer != null) {
			timer.cancel();
		}
	}

	private void initView() {
		btnObtainCaptcha = (Button) findViewById(R.id.btn_obtain_captcha);
		etxtMobile = (EditText) findViewById(R.id.etxt_mobile);
		etxtMobile.setText(myApp.mobile);
		etxtMsgCaptcha = (EditText) findViewById(R.id.etxt_msg_captcha);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSave = (Button) findViewById(R.id.btn_save);
		setListener();
	}

	private void setListener() {
		btnObtainCaptcha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkTel()) {
					obtainMsgCaptcha();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back(RESULT_CANCELED);
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInput()) {
					save();
				}
			}
		});
	}

	/** 检测本地手机号格式 */
	private boolean checkTel() {
		boolean isValid = false;
		strTel = etxtMobile.getText().toString();
		// An empty field gets its own prompt before the format check, and strTel keeps the entered
		// text for the captcha URL.
		if (strTel.equals("")) {
			DisplayUtil.showToast(this, "请输入手机号");
		} else {
			if (!RegularExpression.isMobileNO(strTel)) {
				DisplayUtil.showToast(this, "请输入正确的手机号");
			} else {
				isValid = true;
			}
		}
		return isValid;
	}

	/** 获得消息验证码 */
	private void obtainMsgCaptcha() {
		// The countdown starts and the button is disabled before the request is sent, so the
		// button stays locked for the full count whether or not the request succeeds.
		captchaCountdown();
		progressDialog = ProgressDialog.show(this, null, "获取验证码...");
		progressDialog.setCancelable(true);
		asyncRequest
				.setUrl("http://m.shop.example/user/verification_code?tel="
						+ strTel);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result = "";

			@Override
			public void handleResult(String str) {
				result = str;
			}

			@Override
			public void requestFail() {
				progressDialog.dismiss();
				DisplayUtil.showToast(ModifyMobileActivity.this, "获取验证码失败, 请重试");

			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				// Success is judged only from the raw response text containing both "success" and
				// "true"; any other text, including the empty initial value, is passed to
				// ErrorCode.
				if (result.contains("success") && result.contains("true")) {
					DisplayUtil.showToast(ModifyMobileActivity.this,
							"验证码已发送, 注意查收");
				} else {
					ErrorCode.showErrorMsg(ModifyMobileActivity.this, result);
				}
			}
		});
	}

	private void captchaCountdown() {
		btnObtainCaptcha.setEnabled(false);
		timer = new Timer();
		task = new TimerTask() {

			@Override
			public void run() {
				second--;
				// With delay 0 and period 1000 the first run comes at once, so the button shows 59
				// straight away, then 58 and so on; on the 60th run second is 0 and the re-obtain
				// message is sent instead of a tick.
				int what = (second == 0 ? RE_OBTAIN_CATCHA : CATCHA_CUTDOWN);
				handler.sendEmptyMessage(what);
			}
		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Builds the button text from the msg_captcha_cutdown format resource, filled with the current
	 * value of second.
	 */
	public String getContent() {
		return DisplayUtil.getResStrFormat(this, R.string.msg_captcha_cutdown,
				second);
	}

	/** 检查输入 */
	private boolean checkInput() {
		boolean isValid = false;
		// Reads the field again instead of using strTel, because the user may have edited the
		// number after requesting the code.
		if (etxtMobile.getText().toString().equals("")) {
			DisplayUtil.showToast(this, "请输入手机号");
		} else if (!RegularExpression.isMobileNO(etxtMobile.getText()
				.toString())) {
			DisplayUtil.showToast(this, "请输入正确的手机号");
		} else if (etxtMsgCaptcha.getText().toString().equals("")) {
			DisplayUtil.showToast(this, "请输入验证码");

		} else {
			isValid = true;
		}
		return isValid;
	}

	private void save() {
		// 展示等待框
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
		// 把当前的对象传进去
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		// The trimmed captcha and the number are both URI-encoded as query values.
		String url = "http://m.shop.example/user/update_user_message?verification="
				+ Uri.encode(etxtMsgCaptcha.getText().toString().trim())
				+ "&tel="
				+ Uri.encode(etxtMobile.getText().toString());
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result;
			boolean isSuccess = false;

			@Override
			public void handleResult(String inputstr) {
				result = inputstr;
				// A response counts as a failure only when it contains both "error" and "code";
				// any other response counts as success.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
				} else {
					isSuccess = true;
				}
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					DisplayUtil.showToast(ModifyMobileActivity.this, "修改成功");
					// Storing the trimmed number in MyApp means initView shows it the next time
					// this screen opens.
					myApp.mobile = etxtMobile.getText().toString().trim();
					back(RESULT_OK);
					
				} else {
					ErrorCode.showErrorMsg(ModifyMobileActivity.this, result);

				}
			}

			@Override
			public void requestFail() {
				progressDialog.dismiss();
			}
		});
	}

	private void back(int aResultCode) {
		setResult(aResultCode);
		finish();
	}

	/**
	 * The back key finishes with RESULT_CANCELED instead of the default behaviour, and every other
	 * key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(RESULT_CANCELED);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
