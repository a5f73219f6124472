/*
 * Stand-in for the ZXing-based QR scanner activity (com.zxing.barcode.activity.CaptureActivity,
 * not served by any registry). There is no camera here, so the scanned text is typed into an
 * EditText (built in code, no resources). Confirming returns RESULT_OK with the text in the
 * "result" extra, which HomeActivity.onActivityResult reads; Back returns RESULT_CANCELED.
 */
package com.zxing.barcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	private EditText etxtResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		etxtResult = new EditText(this);
		etxtResult.setHint("请输入二维码内容");
		layout.addView(etxtResult, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button btnConfirm = new Button(this);
		btnConfirm.setText("确定");
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("result", etxtResult.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(btnConfirm, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}
}
