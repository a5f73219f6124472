/*
 * Holds app-wide values: request codes for the login and share results, the picture folder on
 * external storage, and the app id passed to the WeChat API.
 */
package com.dordatia.qdpjzjs.common;

import android.annotation.SuppressLint;

/**
 * 全局变量类
 */
public class Global {
	/**
	 * 登录的requestCode
	 */
	public static final int LOGIN_ACTIVITY_CODE = 1;

	/**
	 * 分享成功requestCode
	 */
	public static int WXSHARE_OK = 2;
	/**
	 * 分享失败requestCode
	 */
	public static int WXSHARE_FAIL = 3;

	/**
	 * 图片保存路径
	 */
	@SuppressLint("SdCardPath")
	public static final String PIC_PATH = "/sdcard/qdpjzjs/pic/";
	
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
}
