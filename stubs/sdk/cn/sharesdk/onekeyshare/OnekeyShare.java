/*
 * Stand-in for the ShareSDK one-key-share UI (cn.sharesdk.onekeyshare), written for this
 * project. Only the setters the app calls are here; show() hands the title, text and link to
 * Android's own share chooser instead of the SDK's platform grid.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String platform;
	private int notificationIcon;
	private String notificationTitle;
	private String title;
	private String address;
	private String titleUrl;
	private String text;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
	private String venueName;
	private String venueDescription;
	private boolean silent;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setNotification(int icon, String title) {
		this.notificationIcon = icon;
		this.notificationTitle = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	public void setVenueDescription(String venueDescription) {
		this.venueDescription = venueDescription;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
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
