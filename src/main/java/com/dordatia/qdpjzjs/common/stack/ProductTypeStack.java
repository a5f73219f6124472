/*
 * Activity group that shows TypeActivity inside the R.id.share container of the home layout and
 * publishes itself through a static field.
 */
package com.dordatia.qdpjzjs.common.stack;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.classification.TypeActivity;

//栈内activity视图覆盖栈外activity；类似标签管理
public class ProductTypeStack extends ActivityStack {

	public static ProductTypeStack instanse;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 加载布局文件“首页”
		setContentView(R.layout.home);
		instanse = this;
		// intent用于保存两个activity的信息
		Intent intent = new Intent(this, TypeActivity.class);
		// Must follow setContentView, because addView finds its container through getMainView and
		// findViewById.
		addView(intent);
	}

	@Override
	RelativeLayout getMainView() {
		return ((RelativeLayout) findViewById(R.id.share));
	}
}
