/*
 * Shows toasts of short or caller-chosen length; each call builds a new Toast, so rapid calls
 * queue one after another.
 */
package com.dordatia.qdpjzjs.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public class ToastUtil {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param duration Toast.LENGTH_SHORT (0) 或 Toast.LENGTH_LONG (1)
	 */
	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
