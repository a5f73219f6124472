/*
 * Pairs a child activity's id with its view as one stack entry; both are set once in the
 * constructor and only read afterwards.
 */
package com.dordatia.qdpjzjs.common.stack;

import android.view.View;

/**
 * One entry of ActivityStack: the LocalActivityManager id of a child activity and its decor view.
 */
public class StackElement {

	private String tag;
	private View view;

	public StackElement(String tag, View view) {
		this.tag = tag;
		this.view = view;
	}

	public String getTag() {
		return tag;
	}

	public View getView() {
		return view;
	}
}
