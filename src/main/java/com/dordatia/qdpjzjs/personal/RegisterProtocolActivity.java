/*
 * Inflates the registration protocol layout and nothing more: no input, no network call and no
 * result.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.os.Bundle;

import com.dordatia.qdpjzjs.R;

/** 注册协议: shows the protocol text; RegisterActivity reads no result. */
public class RegisterProtocolActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register_protocal);
	}
}
