/*
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare, not served by any registry):
 * show(context) opens the platform's own share chooser with an ACTION_SEND text/plain intent,
 * EXTRA_SUBJECT = title and EXTRA_TEXT = text + " " + url (whichever were set). The other settings
 * have no place in that intent and are accepted and ignored.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

	private String title;

	private String text;

	private String url;

	public OnekeyShare() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		StringBuilder content = new StringBuilder();
		if (text != null) {
			content.append(text);
		}
		if (url != null) {
			if (content.length() > 0) {
				content.append(" ");
			}
			content.append(url);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, content.toString());
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
