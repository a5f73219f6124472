/*
 * Stand-in for the WeChat SDK's WXWebpageObject (libammsdk.jar, not served by any registry): a web
 * page link shared through WXMediaMessage.mediaObject.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
