/*
 * Inherits WrapListView's full-height measuring unchanged and adds only the XML-inflation
 * constructor.
 */
package com.dordatia.qdpjzjs.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Short form list (register, modify password, order products). Callers read every row with
 * getChildAt(i), so all rows are measured and laid out at once, even inside a ScrollView.
 */
public class CornerListView extends WrapListView {

	/**
	 * Only the attribute constructor exists, so the view can be inflated from layout XML but not
	 * created with a context alone.
	 */
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
