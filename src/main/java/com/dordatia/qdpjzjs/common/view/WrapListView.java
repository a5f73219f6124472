/*
 * Measures the list with a very large AT_MOST height, so every row is laid out and the list takes
 * their total height instead of scrolling.
 */
package com.dordatia.qdpjzjs.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView placed inside another list's row: it is as tall as all its rows together.
 */
public class WrapListView extends ListView {

	public WrapListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by 2 because a measure spec keeps its mode in the top two bits, and a
		// larger size would spill into them.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
