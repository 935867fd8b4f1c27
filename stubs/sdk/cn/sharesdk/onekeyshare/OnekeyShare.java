/*
 * Stand-in for the ShareSDK one-key-share UI (cn.sharesdk.onekeyshare), written for this
 * project. Only the setters the app calls are here; show() hands the title, text and link to
 * Android's own share chooser instead of the SDK's platform grid.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

/**
 * Builds one text/plain ACTION_SEND from the stored fields, joining text and link with a space,
 * and uses the title both as the subject and as the chooser heading.
 */
public class OnekeyShare {
	// show() uses the title, text and link; the other settings are taken and not used.
	private String title;
	private String text;
	private String url;

	public void setPlatform(String platform) {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAddress(String address) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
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

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setSilent(boolean silent) {
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		String body = text == null ? "" : text;
		if (url != null) {
			body = body + " " + url;
		}
		send.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(send, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
