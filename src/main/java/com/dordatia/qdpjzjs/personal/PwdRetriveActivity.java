/*
 * Runs the password recovery screen, where the user picks recovery by phone or by email. The radio
 * group shows one input section and hides the other. The retrieve button follows whichever radio
 * is checked. On the phone path, the code button first validates the number and stores it in
 * telNum. It then starts a 60-second countdown and requests a code. The later retrieve request
 * sends that stored number with the typed code. The countdown runs on a Timer thread and posts
 * messages to handler, which updates the views on the main thread. Each request shows a progress
 * dialog that only its callbacks dismiss, and the parsed result code picks the toast.
 */
package com.dordatia.qdpjzjs.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.common.util.RegularExpression;
import com.dordatia.qdpjzjs.common.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 找回密码选择方式：邮箱、手机号
 */
public class PwdRetriveActivity extends Activity {
	private Button btnBack;
	private RadioGroup rdgContainer;

	private RadioButton rdbByTel;
	private RadioButton rdbByEmail;
	private LinearLayout llByTel;
	private LinearLayout llByEmail;

	private EditText edtTel;
	private EditText edtVerifyCode;
	private Button btnVerifyCode;
	private Button btnRetrive;
	
	/**
	 * Trimmed text of the code field, read only when the retrieve button is pressed on the phone
	 * path.
	 */
	private String verifyCode;
	private EditText edtEmail;

	/**
	 * Set only by checkTel, so phone retrieval uses the number validated when the code was
	 * requested, not a fresh read of the field.
	 */
	private String telNum;
	private String email;

	/**
	 * A new Timer is created for every countdown; it is cancelled on destroy, by
	 * enableVeryfiyCode, and when the countdown reaches zero.
	 */
	private Timer timer;
	private TimerTask task;

	/**
	 * Seconds left in the countdown; decremented on the timer thread and reset to 60 by handler on
	 * the main thread.
	 */
	int second = 60;
	/**
	 * Message codes for handler: a tick that refreshes the button label, and the end that
	 * re-enables input.
	 */
	private final int CATCHA_CUTDOWN = 0;
	private final int RE_OBTAIN_CATCHA = 1;
	private AsyncNetRequest asyncNetRequest;
	/**
	 * One field shared by all three requests; each callback dismisses whichever dialog the field
	 * holds when it runs.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_retrive);
		initView();
		initListener();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, so handler is not asked to update views after the screen
		// is gone.
		super.onDestroy();
		// 离开页面时停止验证码倒计时
		if (timer != null) {
			timer.cancel();
		}
	}

	private void initListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rdgContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Exactly one section stays visible; any other id leaves the views unchanged.
				if (checkedId == R.id.rdb_tel) {
					showTelView();
					hideEmailView();
				} else if (checkedId == R.id.rdb_mail) {
					showEmailView();
					hideTelView();
				}
			}
		});
		btnVerifyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkTel also stores telNum, which obtainVerifyCode needs for its URL, so the
				// check must come first.
				if (checkTel()) {
					obtainVerifyCode();
				}
			}
		});

		btnRetrive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If neither radio is checked, the button does nothing.
				if (rdbByTel.isChecked()) {
					getPwdByTel();
				} else if (rdbByEmail.isChecked()) {
					getPwdByEmail();
				}
			}
		});
	}

	protected void getPwdByEmail() {
		email = edtEmail.getText().toString();
		// An invalid address shows a toast and returns before any dialog or request is created.
		if (email == null || !RegularExpression.checkEmail(email)) {
			ToastUtil.showToast(this, "请输入正确的邮箱");
			return;
		}

		// Not cancelable, so only requestFail or refreshView can close it.
		progressDialog = ProgressDialog.show(this, null, "找回密码...");
		progressDialog.setCancelable(false);

		asyncNetRequest = new AsyncNetRequest(this);
		// Uri.encode escapes reserved characters such as '@' and '+' so the address survives as
		// one query value.
		String url = "http://m.shop.example/user/emailPassRecovery?email="
				+ Uri.encode(email);
		asyncNetRequest.setUrl(url);
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {

			// Filled by handleResult and read by refreshView; if it stays null, the generic
			// failure toast is shown.
			private ErrorResponse errorResponse = null;

			@Override
			public void requestFail() {
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				// 3009 counts as success and closes the screen, 3018 means the address is not
				// registered, and anything else, including no parsed response, is a plain failure.
				if (errorResponse != null && errorResponse.getCode() == 3009) {
					ToastUtil.showToast(PwdRetriveActivity.this,
							"您的密码已发送至邮箱，请注意查收", Toast.LENGTH_LONG);
					finish();
				} else if (errorResponse != null
						&& errorResponse.getCode() == 3018) {
					ToastUtil.showToast(PwdRetriveActivity.this, "邮箱未注册", Toast.LENGTH_LONG);
				} else {
					ToastUtil.showToast(PwdRetriveActivity.this, "操作失败", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void handleResult(String result) {
				errorResponse = JsonParser.parseErrorResponseForRedpacket(result);
			}
		});
	}

	protected void getPwdByTel() {
		// Only the code is read here; the phone number comes from the earlier checkTel call.
		verifyCode = edtVerifyCode.getText().toString().trim();

		progressDialog = ProgressDialog.show(this, null, "获取验证码...");
		progressDialog.setCancelable(false);

		asyncNetRequest = new AsyncNetRequest(this);
		String url = "http://m.shop.example/user/mobilPassRecovery?tel="
				+ telNum + "&verification=" + verifyCode;
		asyncNetRequest.setUrl(url);
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {

			private ErrorResponse errorResponse = null;

			@Override
			public void requestFail() {
				progressDialog.dismiss();
				ToastUtil.showToast(PwdRetriveActivity.this, "请求失败");
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				// Each known code maps to its own toast, and only 3009 closes the screen; a code
				// not listed just dismisses the dialog.
				if (errorResponse.getCode() == 3009) {
					ToastUtil.showToast(PwdRetriveActivity.this, "密码找回成功，请注意查收", Toast.LENGTH_LONG);
					
					finish();

				} else if (errorResponse.getCode() == 3007) {
					ToastUtil.showToast(PwdRetriveActivity.this, "未发送验证码", Toast.LENGTH_LONG);
				} else if (errorResponse.getCode() == 3010) {
					ToastUtil.showToast(PwdRetriveActivity.this, "找回密码验证失败", Toast.LENGTH_LONG);
				} else if (errorResponse.getCode() == 3011) {
					ToastUtil.showToast(PwdRetriveActivity.this, "验证码过期", Toast.LENGTH_LONG);
				} else if (errorResponse.getCode() == 3013) {
					ToastUtil.showToast(PwdRetriveActivity.this, "验证码错误", Toast.LENGTH_LONG);
				} else if (errorResponse.getCode() == 3017) {
					ToastUtil.showToast(PwdRetriveActivity.this, "手机未注册", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void handleResult(String result) {
				errorResponse = JsonParser.parseErrorResponseForRedpacket(result);
			}
		});
	}

	private void obtainVerifyCode() {
		// The countdown starts before the request, so the button is disabled at once; requestFail
		// leaves it running until it reaches zero.
		captchaCountdown();
		progressDialog = ProgressDialog.show(this, null, "获取验证码...");
		progressDialog.setCancelable(false);

		asyncNetRequest = new AsyncNetRequest(this);
		String url = "http://m.shop.example/user/verificationCode?tel=" + telNum;
		asyncNetRequest.setUrl(url);
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {

			private ErrorResponse errorResponse = null;
			@Override
			public void handleResult(String result) {
				errorResponse = JsonParser.parseErrorResponseForRedpacket(result);
			}

			@Override
			public void requestFail() {
				progressDialog.dismiss();
				DisplayUtil.showToast(PwdRetriveActivity.this,
						"获取验证码失败, 请重试");
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				// Only 3005 lets the countdown continue; 3017 and every other code stop it so the
				// user can request again right away.
				if (errorResponse.getCode() == 3005) {
					DisplayUtil.showToast(PwdRetriveActivity.this,
							"验证码已发送, 注意查收");
				} else if (errorResponse.getCode() == 3017) {
					DisplayUtil.showToast(PwdRetriveActivity.this,
							"手机未注册");
					enableVeryfiyCode();
				} else {
					DisplayUtil.showToast(PwdRetriveActivity.this,
							"获取验证码失败");
					enableVeryfiyCode();
				}
			}
		});
	}

	protected void enableVeryfiyCode() {
		// Cancelling first means no later tick can overwrite the reset that the message below
		// applies.
		if (timer != null) {
			timer.cancel();
		}
		handler.sendEmptyMessage(RE_OBTAIN_CATCHA);
	}

	private void captchaCountdown() {
		// The phone field is locked too, so telNum cannot drift from the number the code was sent
		// to.
		btnVerifyCode.setEnabled(false);
		edtTel.setEnabled(false);
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				second--;
				// Starting from 60, the first run decrements to 59 and posts a tick. The sixtieth
				// run, about 59 seconds later, reaches 0 and posts the end message instead.
				int what = (second == 0) ? RE_OBTAIN_CATCHA : CATCHA_CUTDOWN;
				handler.sendEmptyMessage(what);
			}
		};

		// No initial delay, then one run every 1000 ms.
		timer.schedule(task, 0, 1000);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CATCHA_CUTDOWN:
				btnVerifyCode.setText(getContent());
				break;

			case RE_OBTAIN_CATCHA:
				// Resetting here prepares the next countdown; cancelling the timer stops the ticks
				// even when the end came from reaching zero.
				second = 60;
				timer.cancel();
				btnVerifyCode.setEnabled(true);
				edtTel.setEnabled(true);
				btnVerifyCode.setText(R.string.re_obtain_captcha);
				break;

			default:
				break;
			}
		}

	};

	public String getContent() {
		// Fills msg_captcha_cutdown with the current second, e.g. 59 on the first tick.
		return DisplayUtil.getResStrFormat(this, R.string.msg_captcha_cutdown,
				second);
	}

	/**
	 * Stores the trimmed number in telNum even when invalid; an empty field and a bad format get
	 * different toasts, and true is returned only when isMobileNO accepts it.
	 */
	private boolean checkTel() {
		boolean isValid = false;
		telNum = edtTel.getText().toString().trim();
		if (telNum.equals("")) {
			DisplayUtil.showToast(this, "请输入手机号");
		} else if (!RegularExpression.isMobileNO(telNum)) {
			DisplayUtil.showToast(this, "请输入正确的手机号");
		} else {
			isValid = true;
		}
		return isValid;
	}

	private void initView() {
		// Must run before initListener, which attaches listeners to these views.
		btnBack = (Button) findViewById(R.id.btn_back);
		rdgContainer = (RadioGroup) findViewById(R.id.rdg_contariner);
		rdbByTel = (RadioButton) findViewById(R.id.rdb_tel);
		rdbByEmail = (RadioButton) findViewById(R.id.rdb_mail);
		llByTel = (LinearLayout) findViewById(R.id.ll_by_tel);
		llByEmail = (LinearLayout) findViewById(R.id.ll_by_mail);

		edtTel = (EditText) findViewById(R.id.edt_tel);
		edtVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
		btnVerifyCode = (Button) findViewById(R.id.btn_verify_code);

		edtEmail = (EditText) findViewById(R.id.edt_email);
		btnRetrive = (Button) findViewById(R.id.btn_retrive);
	}

	protected void hideTelView() {
		llByTel.setVisibility(View.GONE);
	}

	protected void showEmailView() {
		llByEmail.setVisibility(View.VISIBLE);
	}

	protected void hideEmailView() {
		llByEmail.setVisibility(View.GONE);
	}

	protected void showTelView() {
		llByTel.setVisibility(View.VISIBLE);
	}

}
