/*
 * Stand-in for ShareSDK's ShareSDK class (cn.sharesdk.framework, not served by any registry):
 * initSDK needs nothing here, because OnekeyShare hands the content to the platform's own share
 * chooser.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
