/*
 * Lets the user change the password. Three rows of the CornerListView, filled by ModifyPwAdapter,
 * hold the old, new and confirmation passwords. On save, checkInput first reads and validates the
 * three values into pws, and save then sends only the new one to the server. On success the
 * password stored in MyApp is replaced and the screen finishes with RESULT_OK, while back finishes
 * with RESULT_CANCELED.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.adapter.ModifyPwAdapter;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.view.CornerListView;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.ArrayList;
import java.util.List;

/** 修改密码 */

public class ModifyPwActivity extends Activity {

	Button btnBack, btnSave;

	ModifyPwAdapter adapter;

	CornerListView clvPw;

	private MyApp myApp;

	private ProgressDialog progressDialog;

	/**
	 * Trimmed passwords in row order: old, new, confirmation. Every checkInput refills the list,
	 * and save reads it again afterwards.
	 */
	List<String> pws = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_modify_pw);
		myApp = (MyApp) getApplication();
		initView();
	}

	private void initView() {
		clvPw = (CornerListView) findViewById(R.id.lv_pw);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSave = (Button) findViewById(R.id.btn_save);
		adapter = new ModifyPwAdapter(this);
		clvPw.setAdapter(adapter);
		setListener();
	}

	private void setListener() {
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

	/** 检查输入 (旧密码, 新密码, 确认密码) */
	private boolean checkInput() {
		boolean isValid = false;
		pws.clear();
		// Reads the Item tag of the first three child views, so the list must have three rows laid
		// out with ModifyPwAdapter.Item tags when save is pressed.
		for (int i = 0; i < 3; i++) {
			ModifyPwAdapter.Item item = (ModifyPwAdapter.Item) clvPw.getChildAt(i).getTag();
			pws.add(item.etxtPw.getText().toString().trim());
		}
		// Checks run in order and stop at the first failure: empty fields first, then the old
		// password against myApp.password, then the new password against the confirmation. For
		// example, a correct old password with new "abc" and confirmation "abd" shows the mismatch
		// prompt.
		if (pws.get(0).equals("")) {
			showToast("请输入旧密码");
		} else if (pws.get(1).equals("")) {
			showToast("请输入新密码");
		} else if (pws.get(2).equals("")) {
			showToast("请输确认密码");
		} else if (!pws.get(0).equals(myApp.password)) {
			showToast("旧密码输入错误");
		} else if (!pws.get(1).equals(pws.get(2))) {
			Log.i("pws", "new password and confirmation differ");
			showToast("新密码与确认密码不一致");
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
		// Only the new password is sent, URI-encoded; the old one is checked locally against
		// myApp.password and never sent.
		String url = "http://m.shop.example/user/update_user_message?pass="
				+ Uri.encode(pws.get(1));
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result;
			boolean isSuccess = false;

			@Override
			public void handleResult(String inputstr) {
				result = inputstr;
				// A response counts as a failure only when it contains both "error" and "code";
				// anything else is treated as success.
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
					// Storing the new password makes the next checkInput require it as the old
					// password.
					myApp.password = pws.get(1);
					showToast("修改成功");
					back(RESULT_OK);

				} else {
					ErrorCode.showErrorMsg(ModifyPwActivity.this, result);

				}
			}

			@Override
			public void requestFail() {
				progressDialog.dismiss();
			}

		});
	}

	private void showToast(final String aMsg) {
		DisplayUtil.showToast(this, aMsg);
	}

	private void back(int aResultCode) {
		setResult(aResultCode);
		finish();
	}

	/**
	 * The back key finishes with RESULT_CANCELED instead of the default behaviour, and other keys
	 * go to the default handling.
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
