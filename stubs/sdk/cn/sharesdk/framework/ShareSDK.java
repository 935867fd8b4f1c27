/*
 * Stand-in for the ShareSDK framework (cn.sharesdk.framework), written for this project.
 * Only the calls the app makes are here; sharing itself is OnekeyShare's, so they do nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Does nothing here, unlike ShareSDK's initSDK, which sets up the SDK for the given context.
	 */
	public static void initSDK(Context context) {
	}

	/** context may be null. */
	public static void stopSDK(Context context) {
	}
}
