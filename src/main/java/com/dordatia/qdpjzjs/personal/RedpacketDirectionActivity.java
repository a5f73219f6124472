/*
 * Shows the static red-packet usage layout; it reads nothing from its intent and sets no result.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.os.Bundle;

import com.dordatia.qdpjzjs.R;

/** 红包使用说明: started from RedpacketListActivity with no extras. */
public class RedpacketDirectionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket_direction);
	}
}
