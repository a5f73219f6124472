/*
 * Edits the member's email. The field starts with MyApp.email. Save checks the format and sends
 * the trimmed address to update_user_message; on success it writes the address back to MyApp and
 * finishes with RESULT_OK. The back button and the hardware back key both finish with
 * RESULT_CANCELED, so the caller gets OK only after the server accepts the change.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * 功能：修改邮箱
 *
 */
public class ModifyEmailActivity extends Activity {
	EditText etxtEmail;
	Button btnBack;
	Button btnSave;
	private MyApp myApp;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_modify_email);
		myApp = (MyApp) this.getApplication();
		initView();
	}

	// 初始化界面
	private void initView() {
		etxtEmail = (EditText) findViewById(R.id.etxt_email);
		etxtEmail.setText(myApp.email);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSave = (Button) findViewById(R.id.btn_save);
		// Listeners are attached here, after the buttons are found, because setOnListener uses
		// those fields.
		setOnListener();
	}

	// 监听
	private void setOnListener() {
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

	// 保存
	private void save() {
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
		
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		String url = "http://m.shop.example/user/update_user_message?email=" + Uri.encode(etxtEmail.getText().toString().trim());
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			boolean isSuccess = false;
			String result;

			@Override
			public void handleResult(String result) {
				// The body is kept in every case, so ErrorCode has it when the success test fails.
				this.result = result;
				// A body containing both substrings counts as a server error; any other reply,
				// even an empty one, counts as success.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
				} else {
					isSuccess = true;
				}
			}

			@Override
			public void requestFail() {
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					DisplayUtil.showToast(ModifyEmailActivity.this, "修改成功");
					// MyApp is updated only after the server's reply, using the field's current
					// trimmed text.
					myApp.email = etxtEmail.getText().toString().trim();
					back(RESULT_OK);
				} else {
					ErrorCode.showErrorMsg(ModifyEmailActivity.this, result);
				}
			}
		});
	}

	// 检查输入的合法性
	private boolean checkInput() {
		boolean isValid = false;
		
		// Emptiness is judged after trimming, but checkEmail gets the untrimmed text, while save
		// sends the trimmed value.
		if (etxtEmail.getText().toString().trim().equals("")) {
			DisplayUtil.showToast(this, "请输入邮箱");
		} else if (!RegularExpression.checkEmail(etxtEmail.getText().toString())) {
			DisplayUtil.showToast(this, "请输入正确的邮箱格式");
		} else {
			isValid = true;
		}
		return isValid;
	}

	// 返回
	private void back(int aResultCode) {
		this.setResult(aResultCode);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// The back key is handled here so the result is always RESULT_CANCELED; for this key the
		// method then returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(RESULT_CANCELED);
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
}
