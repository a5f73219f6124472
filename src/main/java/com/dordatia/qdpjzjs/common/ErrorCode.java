/*
 * Turns a server JSON reply into a user-facing error message. getErrorCode reads the "code" field,
 * getMsg maps it to text, and showErrorMsg shows that text as a toast. For code 3001 the lookup
 * also opens the login screen, so on that path the Context passed in must be an Activity.
 */
package com.dordatia.qdpjzjs.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.personal.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误码管理类
 */
public class ErrorCode {

	public static void showErrorMsg(Context context, String result) {
		String msg = getError(context, result);
		DisplayUtil.showToast(context, msg);
	}

	public static String getError(Context context, String result) {
		// 解析错误码
		String code = getErrorCode(result);
		return getMsg(context, code);
	}

	/**
	 * Returns the "code" field as a string, or "" when the reply is not valid JSON or has no such
	 * field; optString turns a numeric code such as 3001 into "3001".
	 */
	public static String getErrorCode(String result) {
		String code = "";
		try {
			JSONObject json = new JSONObject(result);
			code = json.optString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Codes with no branch, including "", fall through every comparison and return "".
	 */
	private static String getMsg(Context context, String code) {
		String msg = "";
		if (code.equals("3001")) {
			msg = "尚未登录或登录失效";
			turnToLogin(context);
		} else if (code.equals("3002")) {
			msg = "用户名或密码错误";
		} else if (code.equals("3003")) {
			msg = "该账号已存在";
		} else if (code.equals("3006")) {
			msg = "验证码错误";
		} else if (code.equals("3010")) {
			msg = "注册失败";
		} else if (code.equals("3012")) {
			msg = "验证码发送失败";
		} else if (code.equals("3013")) {
			msg = "验证码错误";
		} else if (code.equals("4001")) {
			msg = "订单不存在";
		} else if (code.equals("4005")) {
			msg = "商品价格错误";
		} else if (code.equals("5001")) {
			msg = "暂无收货地址";
		} else if (code.equals("5002")) {
			msg = "操作失败";
		} else if (code.equals("5003")) {
			msg = "删除失败";
		} else if (code.equals("6001")) {
			msg = "积分不足";
		}
		return msg;
	}

	/**
	 * Starts LoginActivity for a result with Global.LOGIN_ACTIVITY_CODE, so the calling Activity
	 * can recognise the login reply; the cast throws ClassCastException if context is not an
	 * Activity.
	 */
	private static void turnToLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		((Activity) context).startActivityForResult(intent,
				Global.LOGIN_ACTIVITY_CODE);
	}

}
