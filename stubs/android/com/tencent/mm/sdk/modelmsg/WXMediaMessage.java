/*
 * Stand-in for the WeChat SDK's WXMediaMessage (libammsdk.jar, not served by any registry): the
 * shared message (web page object, title, description, thumbnail bytes) carried by
 * SendMessageToWX.Req.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public IMediaObject mediaObject;

	public String title;

	public String description;

	public byte[] thumbData;

	/** What a message can carry; the app only uses WXWebpageObject. */
	public interface IMediaObject {
	}
}
