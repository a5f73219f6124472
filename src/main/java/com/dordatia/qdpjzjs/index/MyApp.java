/*
 * Application subclass holding process-wide public fields; MainActivity fills screen size, userId
 * and point at startup and treats userId -1 as no stored user.
 */
package com.dordatia.qdpjzjs.index;

import android.app.Application;

public class MyApp extends Application{

	public int screenWidth;
	public int screenHeight;
	
	public int userId = -1;
	public int point = 0;
	public String grade = "";
	public String mobile = "";
	public String email = "";
	public String password = "";
	
	//分享用
	public int WXShareStatus = -4;
	public int WXPayStatus = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
