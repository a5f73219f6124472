/*
 * Hosts the category screen inside the home layout by starting ProductTypeStack as an embedded
 * activity. Its decor view replaces whatever the share container held and fills it.
 */
package com.dordatia.qdpjzjs.classification;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.stack.ProductTypeStack;

public class TypeGroup extends ActivityGroup
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.share);
		Intent intent = new Intent(this, ProductTypeStack.class);
		rel.removeAllViews();
		rel.removeAllViewsInLayout();
		// The activity is started under the id "TypeActivity" with FLAG_ACTIVITY_CLEAR_TOP, and
		// its window's decor view is added to the container.
		rel.addView(
				getLocalActivityManager().startActivity("TypeActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView(), new RelativeLayout
				.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
		);
	}
}
