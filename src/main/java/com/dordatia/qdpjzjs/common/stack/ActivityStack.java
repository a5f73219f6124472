package com.dordatia.qdpjzjs.common.stack;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

/**
 * Shows child activities inside getMainView, only the top one at a time; each element keeps its
 * LocalActivityManager id and its view.
 */
public abstract class ActivityStack extends ActivityGroup {

	Stack<StackElement> stack;
	HashMap<String, View> map;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stack = new Stack<StackElement>();
		map = new HashMap<String, View>();
	}

	/**
	 * A fresh random id per call lets the same activity class sit on the stack more than once.
	 */
	public void addView(Intent intent) {
		// Return a randomly generated UUID
		String id = UUID.randomUUID().toString();
		
		// remove the old views from the main view
		getMainView().removeAllViews();
		// 当前activity的布局加载到栈内activity中,不是覆盖
		// 便于当前activity的信息的传递
		View view = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		// 将当前的activity加载到本地activity中；
		view.setFocusable(true);
		getMainView().addView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		getMainView().requestFocus();
		StackElement element = new StackElement(id, view);
		stack.add(element);
	}

	/**
	 * pop activity from the stack
	 */
	public int pop() {
		// 获取activity栈内activitiy的个数
		int count = stack.size();
		View view = null;
		// Pops only when an element remains below, so the bottom activity is never destroyed here.
		if (count > 1) {
			// 返回并移除当前的activity
			StackElement element = stack.pop();
			// kill the dead activity
			getLocalActivityManager().destroyActivity(element.getTag(), true);
			// 如果栈内存在多个activity
			// 将当前的activity赋值给view；
			view = stack.peek().getView();
			view.onWindowFocusChanged(true);
		} else if (count == 1) {
			// stay current activity
			view = stack.peek().getView();
			view.onWindowFocusChanged(true);
		}

		getMainView().removeAllViews();
		getMainView().addView(view);
		getMainView().requestFocus();
		// Size after popping; 1 means the bottom activity is showing.
		return stack.size();
	}

	/**
	 * remove the top activity of the stack and return the view of the one below it.
	 */
	public View top() {

		// remove the top activity
		StackElement firstElement = stack.pop();
		// at this point, the firstElement is the secondElement;
		StackElement secondElement = stack.peek();
		// Pops without destroying the activity; needs at least two elements, or the stack throws
		// EmptyStackException.
		return secondElement.getView();
	}

	public View getView() {
		return map.get("map");
	}

	abstract RelativeLayout getMainView();

	public int getStackSize() {
		return stack.size();
	}

	/**
	 * Keeps only the bottom element, e.g. 4 elements leave 1; popped activities are destroyed.
	 */
	void clearStack() {
		int count = stack.size();
		if (count > 1) {
			for (int i = 0; i < count - 1; i++) {
				getLocalActivityManager().destroyActivity(stack.pop().getTag(), true);
			}
		} else {
			return;
		}
	}

	/**
	 * Empties the stack, destroying each child activity from the top down.
	 */
	void clearAll() {
		int count = stack.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				StackElement element = stack.pop();
				getLocalActivityManager().destroyActivity(element.getTag(), true);
			}
		}
	}



	protected void onDestroy() {
		super.onDestroy();
		

	};


	/**
	 * Key events go to the current child activity; with none, the event is reported as unhandled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (getCurrentActivity() != null)
			return getCurrentActivity().dispatchKeyEvent(event);
		return false;
	}
}
